/*
 * Sends one reminder email about calibration dates and moves devices along their states. A first
 * query picks PROGRAMADO devices whose next calibration date is at most dias days from today, sets
 * each to VENCIMIENTO CERCANO and adds a table row. A second query then picks devices in
 * PROGRAMADO or VENCIMIENTO CERCANO that are more than one day past that date, sets them to
 * ENTREGA VENCIDA and fills a second table. Because the first pass updates rows before the second
 * query runs on the same connection, an already overdue device can be marked VENCIMIENTO CERCANO
 * and then ENTREGA VENCIDA in one run.
 */
package co.com.torviza.metrologia.main;

import co.com.torviza.metrologia.utils.EnviarMailUne;
import co.com.torviza.metrologia.utils.ManagerConnections;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Recordatorios10Dias {
	public Recordatorios10Dias(String[] args){
		System.out.println("[Recordatorios10Dias]");
		Connection conn = ManagerConnections.getConnectionMetro();
		Connection conn2 = ManagerConnections.getConnectionMetro();
		String mail="responsable1@metrologia.example,responsable2@metrologia.example";
		String dias="10";
		String responsable="PERSONA RESPONSABLE";
		
		// mail and dias are required, so readArgs exits when they are absent; the defaults below
		// only replace a value that is present but empty, such as "dias=".
		mail = Main.readArgs(args, "mail",true);
		dias = Main.readArgs(args, "dias",true);
		responsable = Main.readArgs(args, "responsable",false);
		
		if (mail==null || mail.equals("")) mail="responsable1@metrologia.example,responsable2@metrologia.example";
		if (dias==null || dias.equals("")) dias="10";
		if (responsable==null || responsable.equals("")) responsable = "PERSONA RESPONSABLE";
		
		try {
			Statement st = conn.createStatement();
			//Formato de fecha --> YYYY-MM-DD --> u-M-d --> 2010-05-29
			//CURRENT_DATE --> Fecha actual del Sistema
			//La resta de dos fechas retorna el numero de DIAS entre estas...
			//DONDE EL ESTADO ES 'PROGRAMADO' y yyyy-MM-dd
			String SQL="select id, nombre, serial,proxima_fecha_calibracion,responsable_disp,responsable_revisiones,ciudad from dispositivo where date(proxima_fecha_calibracion) - CURRENT_DATE <= CAST(? AS numeric) and estado='PROGRAMADO';";
			
			
			System.out.println("[DEBUG]: SQL: "+SQL);
			// dias is bound as text and cast to numeric, and subtracting the dates gives whole
			// days. With dias 10, a date four days ahead (4 <= 10) is selected, and so is any date
			// already past, since there is no lower bound.
			PreparedStatement psDias = conn.prepareStatement(SQL);
			psDias.setString(1, dias);
			ResultSet rs = psDias.executeQuery();
			
			// Updates go through a separate statement because executing another query on psDias
			// would close rs while it is still being iterated.
			Statement st2 = conn.createStatement();
			
			//SE DEBE CONSTRUIR EL MENSAJE DE EQUIPOS PROXIMOS A VENCER POR CALIBRACION
			String mensajeEquipos = "", headerMensajeEquipos="";
			//Construyo la cabecera de la tabla de los equipos...
			headerMensajeEquipos = "<table align='center' width='550'>";
				// Header row of the near-due table; the overdue table repeats the same six columns
				// in the same order as the data rows.
				headerMensajeEquipos += 
				"<tr bgcolor='red'>"+
					"<td align='center'><b><font color='white'>Nombre</font></b></td>"+
					"<td align='center'><b><font color='white'>Serial</font></b></td>" +
					
					"<td align='center'><b><font color='white'>Proxima Fecha" +
					"<br>de Calibracion</font></b></td>" +
					"<td align='center'><b><font color='white'>Area Responsable</font></b></td>" +
					
					"<td align='center'><b><font color='white'>Persona o Contrato Responsable del Elemento</font></b></td>"+
					"<td align='center'><b><font color='white'>Ciudad</font></b></td>"+
				"</tr>";
			
			int j = 0;
			while(rs.next()){
				
				String id = rs.getString(1);
				String nombre = rs.getString(2);
				String serial = rs.getString(3);
				String proximaFechaCalibracion = rs.getString(4);
				String responsable_disp = rs.getString(5);
				String responsable_rev = rs.getString(6);
				String ciudad = rs.getString(7);
				
				String actualizacion = "update dispositivo set estado='VENCIMIENTO CERCANO' where id="+id;
				st2.execute(actualizacion);
				//Armamos el mensaje del dispositivo proximo a Vencer
				String bgcolor = "white";
				// Rows alternate shading by position: even counts (the first row is 0) are gray
				// and odd ones white.
				if(j%2==0){
					bgcolor="#D2D2D2";
				}
				j++;
				//Construimos el mensajito del equipo 
				mensajeEquipos += 
				"<tr bgcolor='"+bgcolor+"'>" +
					"<td align='center'>"+nombre+"</td>"+
					"<td align='center'>"+serial+"</td>" +
					"<td align='center'>"+proximaFechaCalibracion+"</td>"+
					"<td align='center'>"+responsable_disp+"</td>" +
					"<td align='center'>"+responsable_rev+"</td>"+
					"<td align='center'>"+ciudad+"</td>"+
				"</tr>";
				
			}
			
			String mensajeEncabezado = "<br><center><h2>A continuacion se listan los equipos que estan proximos a cumplir con su fecha de calibracion: </h2></center><br>";
			mensajeEncabezado += headerMensajeEquipos;
			
			//Footer para el mensaje...
			String mensajeFooter = "<br><center><h3>REPORTE AUTOMATICO - SISTEMA DE CONTROL METROLOGICO</h3></center>";
			
			//EL mensaje completo se arma a partir de los fragmentos anteriores:
			String mensajeCompleto = mensajeEncabezado +mensajeEquipos+ "</table>"+
			"<br><center><h2>NOTA: Tener especial cuidado con estos equipos ya que les falta menos de <font color='red'>"+dias+" dias</font> para que sean calibrados.</h2></center>";
			
			//Si el mensaje de equipos esta vacio significa que no se encontraron equipos proximos a su fecha de calibracion...
			if(mensajeEquipos==""){
				// mensajeEquipos keeps its initial empty value only when no row was read, and then
				// the whole near-due section, table and note included, is replaced by a single
				// notice; the overdue section may still be appended below.
				mensajeCompleto="<br><center><h2><font color='red'>No se encontraron equipos que cumplan su fecha de calibracion en los proximos "+dias+" dias.</font></h2></center>";
			}
			
			//SE DEBE REVISAR QUE EQUIPOS ESTAN VENCIDOS DE ENTREGAR
			String mensajeEquiposVencidos= "", headEquiposVencidos="";
			// This selects devices strictly more than one day overdue: with today on the 10th, a
			// date on the 8th (difference 2) qualifies, but one on the 9th (difference 1) does
			// not.
			SQL ="select id, nombre,serial,proxima_fecha_calibracion,responsable_disp,responsable_revisiones,ciudad from dispositivo where "+
				" estado IN ('PROGRAMADO', 'VENCIMIENTO CERCANO') and  CURRENT_DATE - date(proxima_fecha_calibracion) > 1";
			
			st.clearBatch();
			st2.clearBatch();
			// Runs on st, which has been idle until now, while st2 keeps handling the per-row
			// updates.
			ResultSet rs2 = st.executeQuery(SQL);
			j=0;
			while(rs2.next()){
				String id = rs2.getString(1);
				String nombre = rs2.getString(2);
				String serial = rs2.getString(3);
				String proximaFechaCalibracion = rs2.getString(4);
				String responsable_disp = rs2.getString(5);
				String responsable_rev = rs2.getString(6);
				String ciudad = rs2.getString(7);
				
				String update ="update dispositivo set estado='ENTREGA VENCIDA' where id="+id;
				st2.executeUpdate(update);
				
				String bgcolor = "white";
				if(j%2==0){
					bgcolor="#D2D2D2";
				}
				j++;
				//Construimos el mensajito del equipo en estado ENTREGA VENCIDA
				mensajeEquiposVencidos += 
				"<tr bgcolor='"+bgcolor+"'>" +
					"<td align='center'>"+nombre+"</td>"+
					"<td align='center'>"+serial+"</td>" +
					"<td align='center'>"+proximaFechaCalibracion+"</td>"+
					"<td align='center'>"+responsable_disp+"</td>" +
					"<td align='center'>"+responsable_rev+"</td>"+
					"<td align='center'>"+ciudad+"</td>"+
				"</tr>";
			}
			
			headEquiposVencidos = "<br><br><h2><center>Los Siguientes equipos tienen vencida su fecha de Calibracion: </center></h2>";
			headEquiposVencidos += "<table align='center' width='550'>";
			headEquiposVencidos += 
			"<tr bgcolor='red'>"+
				"<td align='center'><b><font color='white'>Nombre</font></b></td>"+
				"<td align='center'><b><font color='white'>Serial</font></b></td>" +
				
				"<td align='center'><b><font color='white'>Proxima Fecha" +
				"<br>de Calibracion</font></b></td>" +
				"<td align='center'><b><font color='white'>Area Responsable</font></b></td>" +
				
				"<td align='center'><b><font color='white'>Persona o Contrato Responsable del Elemento</font></b></td>"+
				"<td align='center'><b><font color='white'>Ciudad</font></b></td>"+
			"</tr>";
			
			//Solo si el mensaje de equipos no es vació adiciono la cabecera relacionada a los equipos en estado ENTREGA VENCIDA
			if(mensajeEquiposVencidos!=""){
				// The footer is always appended; the overdue heading and table are added only when
				// at least one overdue row was built.
				mensajeCompleto=mensajeCompleto+headEquiposVencidos+mensajeEquiposVencidos+"</table>"+mensajeFooter;
			}else{
				mensajeCompleto=mensajeCompleto+mensajeFooter;
			}
			
			//Enviamos el mail a los destinatarios
			EnviarMailUne.enviarMailUneJavaMail("usuario_notificaciones",
					"PASSWORD_PLACEHOLDER",
					"notificaciones@metrologia.example",
					mail,null,
					"Calibraciones de Dispositivos ::: METROUNE",
					mensajeCompleto,null);
			System.out.println("[MAIL SENT!!!]");
			
			
		} catch (SQLException e) {
			// Any database, host or I/O exception is printed and the constructor returns normally.
			// If it happens before the send, no email goes out, and updates already executed for
			// earlier rows are not undone here.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
