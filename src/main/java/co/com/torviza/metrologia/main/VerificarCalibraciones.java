/*
 * Opens a calibration event for ACTIVO devices whose next calibration date falls within the coming
 * dias days, then emails the list. For each matching row it sets the device to PROGRAMADO, reads
 * its next and last calibration dates back, and inserts an evento_por_dispositivo row linking it
 * to the event. The event itself is inserted once, on the first row that obtains an id from the
 * sec_eventos sequence, and every later device reuses that id. With no matching rows no event is
 * created, and the email carries a not-found notice instead of the table.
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

public class VerificarCalibraciones {
	public VerificarCalibraciones(String[] args){
		System.out.println("[VerificarCalibraciones]");
		Connection conn = ManagerConnections.getConnectionMetro();
		Connection conn2 = ManagerConnections.getConnectionMetro();
		String mail="responsable2@metrologia.example";
		String dias="35";
		String responsable="PERSONA RESPONSABLE";
		
		// Both mail and dias are required, so the fallback values only apply when the argument is
		// given empty, as in "mail="; responsable is optional and is stored on the event.
		mail = Main.readArgs(args, "mail",true);
		dias = Main.readArgs(args, "dias",true);
		responsable = Main.readArgs(args, "responsable",false);
		
		if (mail==null || mail.equals("")) mail="responsable2@metrologia.example";
		if (dias==null || dias.equals("")) dias="35";
		if (responsable==null || responsable.equals("")) responsable = "PERSONA RESPONSABLE";
		
		try {
			Statement st = conn.createStatement();
			//Formato de fecha --> YYYY-MM-DD --> u-M-d --> 2010-05-29
			//CURRENT_DATE --> Fecha actual del Sistema
			//La resta de dos fechas retorna el numero de DIAS entre estas...
			String SQL="select id,serial,nombre,proxima_fecha_calibracion,responsable_disp,responsable_revisiones,ciudad from dispositivo where proxima_fecha_calibracion is not null and proxima_fecha_calibracion <> '' and date(proxima_fecha_calibracion) - date(now()) between 0 and CAST(? AS numeric) and estado='ACTIVO';";
			
			System.out.println("[DEBUG]: SQL: "+SQL);
			PreparedStatement psDias = conn.prepareStatement(SQL);
			// The window is inclusive at both ends and excludes past dates: with dias 35, a date
			// today (0) or 35 days ahead qualifies, while one 36 days ahead or yesterday (-1) does
			// not. Null and empty dates are filtered out before date() is applied.
			psDias.setString(1, dias);
			ResultSet rs = psDias.executeQuery();
			// Stays false until an event row is inserted; it limits the run to one event and later
			// decides whether the table or the not-found notice is mailed.
			boolean eventoCreado = false;
			String id_evento = "";
			// st2 serves the sequence, update and date queries in turn, and each execute on it
			// closes its previous result; rs belongs to psDias, so it survives these calls.
			Statement st2 = conn.createStatement();
			String mensajeEquipos = "";
			int j = 0;
			while(rs.next()){
				//Esto lo hago para que no me cree un evento de Mantenimiento
				//Si no hay ningun equipo proximo a cumplir su calibracion.
				String id = rs.getString(1);
				String serial = rs.getString(2);
				String nombre = rs.getString(3);
				String proximaFechaCalibracion = rs.getString(4);
				String responsable_disp = rs.getString(5);
				String responsable_rev = rs.getString(6);
				String ciudad = rs.getString(7);

				if(!eventoCreado){
					//Obtengo el proximo ID para el evento de calibracion...
					id_evento = "select nextval('sec_eventos')";
					ResultSet rs_id_evento = st2.executeQuery(id_evento);
					// If the sequence returns no row, this device is skipped entirely (no update,
					// link or table row), and the next device tries again to create the event.
					if(rs_id_evento.next()){
						id_evento = rs_id_evento.getString(1);
						st2.clearBatch();
					}else{
						System.out.println("No se pudo obtener un id para el evento. Equipo: "+id);
						continue;
					}
					
					String observacion = "Evento de Calibracion generado automaticamente.";
					//Creo el evento
					String insert = "insert into eventos(id,responsable_evento,observaciones) values("+id_evento+",?,?)";
					
					PreparedStatement psEvento = conn.prepareStatement(insert);
					psEvento.setString(1, responsable);
					psEvento.setString(2, observacion);
					psEvento.execute();
					System.out.println("[1] EVENTO GENERADO!");
					
					eventoCreado = true;
				}
				
				//UPDATE en la tabla de dispositivo
				String actualizacion = "update dispositivo set estado='PROGRAMADO' where id="+id;
				st2.execute(actualizacion);
				
				//El evento x dispositivo lo genero ahora en la tabla pivote EVENTO_POR_DISPOSITIVO
				
				//To obtener los valores de Ultima y Proxima fecha calibracion consulto la tabla dispositivo,
				//ya que puede variar en la fecha con respecto en la fecha de CURRENT_DATE
				String SQL2 = "select proxima_fecha_calibracion,fecha_ultima_calibracion from dispositivo where id="+id+";";
				// Dates are read back from the table rather than reused from rs; when no row comes
				// back, both stay empty strings and are still inserted.
				ResultSet rs_fechas = st2.executeQuery(SQL2);
				String proxima_fecha="";
				String ultima_fecha="";
				if(rs_fechas.next()){
					proxima_fecha = rs_fechas.getString(1);
					ultima_fecha = rs_fechas.getString(2);
				}else{
					System.out.println("OCURRIO UN ERROR: NO NI PROXIMA NI ULTIMA FECHA PARA EL EQUIPO: "+id);
				}
				
				
				// Every link row carries the same id_evento, so all devices found in this run hang
				// off one event.
				String insert= "insert into evento_por_dispositivo(id_evento,id_dispositivo,proxima_fecha_calibracion,ultima_fecha_calibracion) " +
					"values (" +
					id_evento+","+
					id+",?,?)";
				PreparedStatement psRelacion = conn.prepareStatement(insert);
				psRelacion.setString(1, proxima_fecha);
				psRelacion.setString(2, ultima_fecha);
				psRelacion.execute();
				
				String bgcolor = "white";
				if(j%2==0){
					bgcolor="#D2D2D2";
				}
				j++;
				//Construimos el mensajito del equipo 
				mensajeEquipos += 
				"<tr bgcolor='"+bgcolor+"'>" +
					"<td align='center'> "+nombre+"</td>"+
					"<td align='center'> "+serial+"</td>" +
					"<td align='center'> "+proximaFechaCalibracion+"</td>"+
					"<td align='center'>"+responsable_disp+"</td>" +
					"<td align='center'>"+responsable_rev+"</td>"+
					"<td align='center'>"+ciudad+"</td>"+
				"</tr>";
			}
			
			//Armo el mensaje para el mail (Inician o Cabecera del Mensaje)
			String mensajeEncabezado = "<br><center><h2>A continuacion se listan los equipos que estan proximos a cumplir con su fecha de calibracion en los siguientes "+dias+" dias: </h2></center> ";
			//Footer para el mensaje...
			String mensajeFooter = "<br><br><center><h2>Luego de realizar el procedimiento por favor actualizar el reporte del evento en el sistema.</h2></center> " +
					"<br><center><h3>REPORTE AUTOMATICO - SISTEMA DE CONTROL METROLOGICO</h3></center>";
			
			String encabezadoTabla = 
			"<tr bgcolor='red'>"+
				"<td align='center'><b><font color='white'>Nombre</font></b></td>"+
				"<td align='center'><b><font color='white'>Serial</font></b></td>" +
				
				"<td align='center'><b><font color='white'>Proxima Fecha" +
				"<br>de Calibracion</font></b></td>" +
				"<td align='center'><b><font color='white'>Area Responsable</font></b></td>" +
				
				"<td align='center'><b><font color='white'>Persona o Contrato Responsable del Elemento</font></b></td>"+
				"<td align='center'><b><font color='white'>Ciudad</font></b></td>"+
			"</tr>";
			
			//Arma Mensaje Completo
			String mensajeCompleto = mensajeEncabezado + "<table align='center' width='550'>"+encabezadoTabla + mensajeEquipos + "</table>" +mensajeFooter;
			// eventoCreado is false both when no row matched and when every nextval attempt
			// failed; either way, the notice and a short footer replace the whole table message.
			if(!eventoCreado){
				mensajeCompleto="<br><center><h2><font color='red'>No se encontraron equipos que cumplan su fecha de calibracion en los proximos "+dias+" dias.</font></h2></center>"
					+"<br><center><h3>REPORTE AUTOMATICO - SISTEMA DE CONTROL METROLOGICO</h3></center>";
			}
			
			System.out.println("\n\n[METRO]\n"+mensajeCompleto+"\n[/METRO]\n\n");
			
			//Enviamos el mail a los destinatarios
			EnviarMailUne.enviarMailUneJavaMail("usuario_notificaciones",
					"PASSWORD_PLACEHOLDER",
					"notificaciones@metrologia.example",
					mail,null,
					"Calibraciones de Dispositivos ::: METROUNE",
					mensajeCompleto,null);
			System.out.println("[MAIL SENT!!!]");
			
		} catch (SQLException e) {
			// Errors are printed and swallowed. An exception before the send means no email, and
			// inserts or updates already made for earlier devices are not reversed here.
			System.out.println("[ERROR DE SQL/BASE DE DATOS]");
			e.printStackTrace();
		} catch (UnknownHostException e) {
			System.out.println("[ERROR DE HOST DESCONOCIDO]");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("[ERROR DE I/O]");
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds interval text from a length and a unit code: ("3", "M") gives "3 month". Codes are
	 * matched case-sensitively, and any other code yields an empty string.
	 */
	private String doInterval(String len, String unit){
		String interval = "";
		if(unit.equals("D")){
			interval = len+ " day";
		}else if(unit.equals("M")){
			interval = len+ " month";
		}else if(unit.equals("Y")){
			interval = len+" year";
		}
		return interval;
	}
	
}
