package co.com.torviza.metrologia.main;

import co.com.torviza.metrologia.utils.EnviarEmail;
import co.com.torviza.metrologia.utils.ManagerConnections;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * 
 * Programa hecho para verificar los recordatorios "programados por usuarios", y sus recordatorios del sistema:
 * genera los eventos que vencen hoy, envia los recordatorios por correo y termina las programaciones vencidas.
 *
 */
public class VerificarRecordatorios {
	
	/**
	 * Solo hay un constructor, que realiza toda la verificacion
	 * @param args no se usa
	 */
	public VerificarRecordatorios(String args[]){
		System.out.println("[VerificarRecordatorios]");
		Connection conn= ManagerConnections.getConnectionMetro();
		// A second connection runs the inserts, updates and commits, so the result set still being
		// read from conn is left alone.
		Connection conn2= ManagerConnections.getConnectionMetro();
		try {
			Statement st= conn.createStatement();
			
			// falta and fecha_final are whole days from today, because date() drops the time; a
			// fecha_proxima of tomorrow gives 1.
			String SQL= "select (date(fecha_proxima) - date(now())) as falta,recordatorio,correos,id,fecha_proxima,dispositivo_id,evento, responsable, " +
					"frecuencia, unidad_frecuencia, (date(fecha_fin) - date(now())) as fecha_final from programacion_automatica where estado='ACTIVO'";
			ResultSet rs=st.executeQuery(SQL);
			while(rs.next()){
				String falta=rs.getString(1);
				String rec=rs.getString(2);
				String mails=rs.getString(3);
				String id=rs.getString(4); 
				String fecha=rs.getString(5);
				String dispositivo=rs.getString(6);
				String evento= rs.getString(7);
				String responsable=rs.getString(8);
				String frecuencia= rs.getString(9);
				String unidad_f= rs.getString(10);
				String fecha_final= rs.getString(11);
				int falt=0;
				int recordatorio=0;
				// Only "no" skips the reminder; a null recordatorio or falta fails parseInt, and
				// that row is skipped entirely.
				boolean sinRecordatorio= rec!=null && rec.equals("no");//"no" es una programacion sin recordatorio
				try{
					falt=Integer.parseInt(falta);
					if(!sinRecordatorio){
						recordatorio=Integer.parseInt(rec);
					}
					
				}catch(NumberFormatException err){
					System.out.println("[ERROR] ID programacion: "+id);
					err.printStackTrace();
					continue;
				}
				
				System.out.println("Falta: "+falt+", Recordatorio "+recordatorio+", ID="+dispositivo+", id de programacion: "+id);
				
				// The event is generated only on the exact day. On a later day the row gets no
				// event and its fecha_proxima is not moved.
				if(falt==0){
					System.out.println("[INFO] SE GENERA EVENTO");
						String descripcion="[Evento Automatico], "+evento;
						String insert="INSERT INTO itinerario_eventos (fecha, dispositivo_id, evento, descripcion, responsable)" +
								" VALUES (?, ?, ?, ?, ?)";
						PreparedStatement st2= conn2.prepareStatement(insert);
						// The insert is committed on its own, before the date update runs.
						conn2.setAutoCommit(false);
						st2.setObject(1, fecha, Types.OTHER);
						st2.setObject(2, dispositivo, Types.OTHER);
						st2.setObject(3, evento, Types.OTHER);
						st2.setObject(4, descripcion, Types.OTHER);
						st2.setObject(5, responsable, Types.OTHER);
						st2.execute();
						System.out.println("[PRIMER INSERT]");
						conn2.commit();
						
						
						String intervalo=doInterval(frecuencia, unidad_f);
						
						// In the SET clause fecha_proxima still holds the old value, so
						// ultima_fecha gets the date just used. With intervalo "3 month",
						// 2024-01-31 moves to 2024-04-30.
						SQL="update programacion_automatica set ultima_fecha=fecha_proxima, fecha_proxima=(date(fecha_proxima)+cast(? as interval) )::date where id=?";
						PreparedStatement st3= conn2.prepareStatement(SQL);
						st3.setString(1, intervalo);
						st3.setObject(2, id, Types.OTHER);
						st3.execute();
						System.out.println("[SEGUNDO INSERT]");
						conn2.commit();
						conn2.setAutoCommit(true);
						
				}
					// falt is still the value read before the update, so a reminder set to 0 sends
					// its mail in the same run as the event.
					if(sinRecordatorio){
						//saltamos la evaluacion si la programacion no tiene recordatorio
					}else if(falt==recordatorio){
						System.out.println("[INFO] SE ENVIA RECORDATORIO");
						//enviamos el recordatorio
						
						PreparedStatement st2= conn2.prepareStatement("SELECT d.modelo,d.serial FROM dispositivo d where d.id=?");
						// dispositivo holds ids separated by ";". An id with no row is logged and
						// left out of the mail.
						StringTokenizer stt= new StringTokenizer(dispositivo, ";");
						String nombres="";
						while(stt.hasMoreElements()){
							String id_dispositivo= stt.nextToken();
							System.out.println(id_dispositivo);
							st2.setObject(1, id_dispositivo, Types.OTHER);
							ResultSet rs_dispositivo=st2.executeQuery();
							if(rs_dispositivo.next()){
								nombres+=rs_dispositivo.getString(1)+" - "+rs_dispositivo.getString(2)+", \n";
							}else{
								System.out.println("el id "+id_dispositivo+"no retorno nombre...");
							}
							
						}
						String mensaje="Mensaje Automatico:\nRecordatorio para evento de "+evento+" que se llevara a cabo el "+fecha+", para este " +
								"evento el responsable sera "+responsable+'.' +
										"\nLos dispositivos asociados a este evento son: \n\n"+nombres+
										"\nPor favor, luego de realizar el procedimiento actualizar el reporte del " +
										"evento en el sistema. ";
			
						mensaje+="\n\nREPORTE AUTOMATICO.";
						System.out.println(mensaje);
						EnviarEmail.enviarMail(mails, "Recordatorio: "+evento+" de Dispositivos", mensaje);
					}
					
					// The default of 1 keeps a programacion with a null or non-numeric fecha_final
					// active.
					int fecha_fin=1;
					try{
						fecha_fin=Integer.parseInt(fecha_final);
					}catch(NumberFormatException e){
					}
					// This runs after the event and the reminder, so the last day still produces
					// both.
					if(fecha_fin<=0){//marcamos la programacion como terminada
						System.out.println("[INFO] INHABILITANDO PROGRAMACION");
						SQL= "update programacion_automatica set estado='TERMINADO' where id=?";
						PreparedStatement st2= conn2.prepareStatement(SQL);
						conn2.setAutoCommit(false);
						st2.setObject(1, id, Types.OTHER);
						st2.executeUpdate();
						conn2.commit();
						conn2.setAutoCommit(true);
					}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * dado la frecuencia y al unidad devuele un string con la frecuencia y unidad correspondiente a un interval de postgres como tal
	 * @param len cantidad de la frecuencia
	 * @param unit unidad: "D" dias, "M" meses, "Y" años
	 * @return el intervalo, o vacio si la unidad no se reconoce
	 */
	private String doInterval(String len, String unit) {
		String interval="";
		// A null unit throws here.
		if(unit.equals("D")){
			interval=len+ " day";
		}else if(unit.equals("M")){
			interval=len+ " month";
		}else if(unit.equals("Y")){
			interval=len+ " year";
		}
		return interval;
	}
	
	
}
