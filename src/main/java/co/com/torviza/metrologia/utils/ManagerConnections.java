/*
 * Opens JDBC connections to five databases, each described by one element of the XML configuration
 * that FileConfigManager loaded, so FileConfigManager.inicializar must run first. Each method
 * reads the driver, url, user and pwd attributes of its element, loads the driver class, and asks
 * DriverManager for a connection.
 */
package co.com.torviza.metrologia.utils;

import java.sql.Connection;
import java.sql.DriverManager;

public class ManagerConnections {

	/**
	 * Returns null instead of throwing when loading the driver or connecting fails, and only
	 * prints the exception, so callers must check for null. A missing driver attribute comes back
	 * as null, which makes Class.forName fail inside the try.
	 */
	public static Connection getConnectionSape()
	{

		String driver = FileConfigManager.getChildValue("db-sape", "driver");
		String url = FileConfigManager.getChildValue("db-sape", "url");
		String user = FileConfigManager.getChildValue("db-sape", "user");
		String pwd = FileConfigManager.getChildValue("db-sape", "pwd");
		// Prints the settings but not the password. Only this method prints them.
		System.out.println("driver: "+driver+" url: "+url+" user: "+user);
		Connection conn = null;
		try
		{
			// Loading the driver class lets a JDBC driver register itself with DriverManager. The
			// created instance is discarded.
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(url, user,
					pwd);
		}
		catch (Exception e)
		{
			System.out.println("<ERROR>"+e);
		}
		return conn;
	}
	
	/**
	 * Works like getConnectionSape but reads the db-gestor element and prints no settings.
	 */
	public static Connection getConnectionGestor()
	{

		String driver = FileConfigManager.getChildValue("db-gestor", "driver");
		String url = FileConfigManager.getChildValue("db-gestor", "url");
		String user = FileConfigManager.getChildValue("db-gestor", "user");
		String pwd = FileConfigManager.getChildValue("db-gestor", "pwd");
		Connection conn = null;
		try
		{
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(url, user,
					pwd);
		}
		catch (Exception e)
		{
			System.out.println("<ERROR>"+e);
		}
		return conn;
	}	
	
	/**
	 * Works like getConnectionSape but reads the db-fenix element and prints no settings.
	 */
	public static Connection getConnectionFenix()
	{

		String driver = FileConfigManager.getChildValue("db-fenix", "driver");
		String url = FileConfigManager.getChildValue("db-fenix", "url");
		String user = FileConfigManager.getChildValue("db-fenix", "user");
		String pwd = FileConfigManager.getChildValue("db-fenix", "pwd");
		Connection conn = null;
		try
		{
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(url, user,
					pwd);
		}
		catch (Exception e)
		{
			System.out.println("<ERROR>"+e);
		}
		return conn;
	}

	/**
	 * Works like getConnectionSape but reads the db-pluton element and prints no settings.
	 */
	public static Connection getConnectionPluton()
	{

		String driver = FileConfigManager.getChildValue("db-pluton", "driver");
		String url = FileConfigManager.getChildValue("db-pluton", "url");
		String user = FileConfigManager.getChildValue("db-pluton", "user");
		String pwd = FileConfigManager.getChildValue("db-pluton", "pwd");
		Connection conn = null;
		try
		{
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(url, user,
					pwd);
		}
		catch (Exception e)
		{
			System.out.println("<ERROR>"+e);
		}
		return conn;
	}

	/**
	 * Works like getConnectionSape but reads the db-metro element and prints no settings.
	 */
	public static Connection getConnectionMetro()
	{

		String driver = FileConfigManager.getChildValue("db-metro", "driver");
		String url = FileConfigManager.getChildValue("db-metro", "url");
		String user = FileConfigManager.getChildValue("db-metro", "user");
		String pwd = FileConfigManager.getChildValue("db-metro", "pwd");
		Connection conn = null;
		try
		{
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(url, user,
					pwd);
		}
		catch (Exception e)
		{
			System.out.println("<ERROR>"+e);
		}
		return conn;
	}
	
}
