package co.com.torviza.metrologia.main;

import co.com.torviza.metrologia.utils.ManagerConnections;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Computes, for each responsable_disp area, the share of EN CALIBRACION devices against PROGRAMADO
 * devices. Results are printed and kept in indicadores under the area name.
 */
public class CalculoIndicador1 {
	
	public CalculoIndicador1(){
		Connection conn = ManagerConnections.getConnectionMetro();
		
		//Debemos encontrar las areas o centros de costos
		// para encontrar el numerador del indicador
		
		//el map en donde guardamos todos los indicadorpor area
		HashMap<String,String> indicadores= new HashMap<String,String>();
		
		try {
			Statement st = conn.createStatement();
			String SQL="";
			
			SQL = "select distinct responsable_disp from dispositivo";
			ResultSet rs = st.executeQuery(SQL);
			
			//Por cada departamento unico de los discpositivos encontrados ...
			while(rs.next()){
				String area = rs.getString(1);
				// Counts devices per estado for one area. Only devices with an
				// evento_por_dispositivo row whose fecha_salida_operacion falls in the fixed
				// range, and whose id_evento is not '2', are counted. Ordering by estado ASC
				// matters because the code below reads rows by position.
				SQL = "select count(*),estado,responsable_disp from dispositivo where (estado='PROGRAMADO' or estado='EN CALIBRACION') " +
						"and responsable_disp=? " +
						"and id in (select id_dispositivo from evento_por_dispositivo where fecha_salida_operacion between '2011-01-01' and '2011-03-31' " +
						"and id_evento != '2') group by responsable_disp,estado " +
						"order by responsable_disp,estado ASC";
				System.out.println(SQL);
				PreparedStatement st2 = conn.prepareStatement(SQL);
				st2.setString(1, area);
				ResultSet rs2 = st2.executeQuery();
				String indicadorFinalString = "";
				double valorEnCalibracion = 0, valorProgramado = 0,indicadorFinal=0;
				//Hallamos los indicadores por cada area o centro de costo...
				if(rs2.next()){
					String estado = rs2.getString(2);
					int valor = rs2.getInt(1);
					// With two rows, the first is EN CALIBRACION and the second PROGRAMADO, since
					// it sorts first. For example, 3 and 12 give (3/12)*100 = 25.0.
					if(rs2.next()){
						valorEnCalibracion = valor;
						valorProgramado = rs2.getInt(1);
						indicadorFinal = (valorEnCalibracion/valorProgramado)*100;
						indicadorFinalString = String.valueOf(indicadorFinal);
					}else{
						//revisamos si en el primer registro hay un EN CALIBRACION o un Programado
						if(estado.equals("EN CALIBRACION")){
							valorEnCalibracion = valor;
							valorProgramado = 0;
							// Double division by zero does not throw. A positive count over 0
							// gives Infinity, stored as "Infinity".
							indicadorFinal = (valorEnCalibracion/valorProgramado)*100;
							indicadorFinalString = String.valueOf(indicadorFinal);
						}else{
							valorEnCalibracion = 0;
							valorProgramado = valor;
							// With only PROGRAMADO rows the result is 0.0.
							indicadorFinal = (valorEnCalibracion/valorProgramado)*100;
							indicadorFinalString = String.valueOf(indicadorFinal);
						}
					}
					//Los datos los guardo en el map
					indicadores.put(area, indicadorFinalString);
					System.out.println("Area: "+area+", Valor Indicador: "+indicadorFinalString);
				}else{
					System.out.println("Area: "+area+", NO HAY DATOS");
					// Areas with no matching rows get "NO HAY DATOS." rather than a number.
					indicadores.put(area, "NO HAY DATOS.");
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	public static void main(String[] args) {
		new CalculoIndicador1();
	}

}
