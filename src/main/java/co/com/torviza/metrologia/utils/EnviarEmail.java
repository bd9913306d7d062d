package co.com.torviza.metrologia.utils;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EnviarEmail {
	
	/**
	 * Usuario de correo
	 */
	public static String USER_SMTP ="alertas@correo.example";
	/**
	 * Direccion de origen
	 */
	public static String FROM_MAIL ="alertas@notificaciones.example";
	/**
	 * Contreaseña de USER_SMTP
	 */
	public static String PASS_SMTP ="CHANGE_ME";
	/**
	 * Nombre de host de smtp
	 */
	public static String SERVER_SMTP ="203.0.113.25";

	/**
	 * Constructor
	 */
	public EnviarEmail() {
	}

	/**
	 * Envia un correo electrónico usando el servidor SMTP y las credenciales definidas en las
	 * constantes de esta clase. El asunto enviado es siempre el mismo.
	 * @param toMail String con el correo(s) de destino. En caso de que sean varios, deben ir
	 * separados por coma.
	 * @param subject Asunto del mensaje (no se usa).
	 * @param mensaje Cuerpo del mensaje.
	 * @param pathNameAttachment Ruta del archivo adjunto, o null/vacío si no hay adjunto.
	 */
	public static void enviarEmail(String toMail, String subject, String mensaje, String pathNameAttachment) {

	    // Runs on every send. Security.addProvider returns -1 and adds nothing when the provider
	    // is already installed, so repeated calls do not stack copies.
	    Security.addProvider(new Provider());

		// These are the JVM-wide system properties, so the SMTP settings put here stay visible to
		// the whole process after the method returns.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", SERVER_SMTP);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		
		// getDefaultInstance caches the first Session it builds. Later calls reuse that session
		// and its authenticator, even if the SMTP constants have changed since.
		Session session = Session.getDefaultInstance(props, new miAutenticador(USER_SMTP, PASS_SMTP));
		MimeMessage message = new MimeMessage(session);
	
		try {
		    message.setFrom( new InternetAddress(FROM_MAIL));

		    // A comma means several addresses. StringTokenizer skips empty tokens, so "a@x,,b@x"
		    // gives two recipients, and countTokens sizes the array to exactly that count.
		    if (toMail.indexOf(",")!=-1){	        
		        StringTokenizer stt = new StringTokenizer(toMail, ",");
		        InternetAddress direcciones[] = new InternetAddress[stt.countTokens()];
		        int i=0;
		        while (stt.hasMoreTokens()){
			         direcciones[i] = new InternetAddress(stt.nextToken());
			        i++;
		        }
		        message.addRecipients(Message.RecipientType.TO, direcciones);
		    }else {		        
		        message.addRecipient(Message.RecipientType.TO, new InternetAddress(toMail));
		    }
		    
		   		   
		    // The subject is fixed here and the subject argument is never read.
		    String asuntoFinal= "Mensaje de alerta - Requerimiento de calibración";
			message.setSubject(asuntoFinal);
			
			Multipart multipart = new MimeMultipart();
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(mensaje);			
			multipart.addBodyPart(messageBodyPart);
			
			// Both null and "" mean no attachment. Only the text body part is sent then.
			if (pathNameAttachment!=null && !pathNameAttachment.equals("")){
				System.out.println("ENCONTRO UN ATTACHMENT: ["+pathNameAttachment+"]");
				messageBodyPart = new MimeBodyPart();
				DataSource source = new FileDataSource(pathNameAttachment);
				messageBodyPart.setDataHandler(new DataHandler(source));
				// The full path is given as the attachment file name, not just its last segment.
				messageBodyPart.setFileName(pathNameAttachment);
				multipart.addBodyPart(messageBodyPart);
			}else{
				System.out.println("CORREO ELECTRONICO SIN ATTACHMENT: ["+pathNameAttachment+"]");
			}
			
			message.setContent(multipart,"text/html; charset=\"ISO-8859-1\"");
		    message.setSubject(asuntoFinal);
			System.out.println("EL ASUNTO: "+asuntoFinal);
		    
		    System.out.println("ENVIANDO E-MAIL[3]");
			SMTPTransport.send(message);
     	
		    System.out.println("[OSP]OK[OSP]");

		}catch (AddressException  e) {
		    System.out.println("[ERROR]Imposible enviar mensaje [1]:\n" + e.toString());
		} catch (MessagingException e) {
		    System.out.println("[ERROR]Imposible enviar mensaje:[2]\n" + e.toString());
		}

	}
	
	public static void main(String[] argv) {
		
	}
	
	/**
	 * Envia un correo ejecutando mailSender.jar en un proceso externo.
	 * @param destino Direcciones de destino
	 * @param asunto Asunto del mensaje
	 * @param msg Cuerpo del mensaje
	 * @return "OK", el error del proceso o un mensaje de error
	 */
	public static String enviarMail(String destino, String asunto, String msg){
		
		// There are 13 slots, indexes 0 to 12. Resize the array if an argument is added.
		String comandos[] = new String[13];
		comandos[0] = "/usr/java/java/bin/java";
		comandos[1] = "-jar";
		comandos[2] = "/opt/gude/java/mailsender/mailSender.jar";
		comandos[3] = "-medio";
		comandos[4] = "correo";
		comandos[5] = "-config";
		comandos[6] = "/opt/gude/java/mailsender/servicioAlarma.xml";
		comandos[7] = "-msg";
		// exec with an array passes each element as one argument without a shell, so these quote
		// characters reach the jar as part of the value.
		comandos[8] = "\""+msg+"\"";
		comandos[9] = "-subject";
		comandos[10] = "\""+asunto+"\"";
		comandos[11] = "-valormedio";
		comandos[12] = destino;
		
		final int intentos = 20;
		int countNull = 0;

		Process p = null;
		String linea = "";
		String error = null;
		try {

			for (int k = 0; k < comandos.length; k++) {
				System.out.print(comandos[k] + " ");
			}

			p = Runtime.getRuntime().exec(comandos);

			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader bfErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			// Stderr is polled with ready(), which does not block. Stdout is read with readLine(),
			// which blocks until a line arrives or the stream ends.
			while (true) {
				if (bfErr.ready()) {
					while (bfErr.ready()) {
						// Gathers only the stderr lines already buffered, then gives up waiting
						// for OK.
						error += "\n" + bfErr.readLine();
					}
					error = "[ERROR]" + error;
					System.out.println("ERROR: \n" + error);
					break;
				}
				linea = bf.readLine();
				// Se toleran hasta "intentos" lecturas nulas antes de abandonar
				if (linea == null) {
					linea = "Llego un null, ERROR";
					// At end of stream readLine keeps returning null. With intentos = 20 the loop
					// stops on the 21st null.
					if (countNull < intentos) {
						countNull++;
					} else
						break;
				} else if (linea.indexOf("OK") != -1) {
					linea = "OK";
					break;
				}
			}
			
			// The null marker contains "ERROR", so running out of output ends here rather than
			// returning it as a plain line.
			if ((linea.indexOf("TIMEOUT") != -1) || (linea.indexOf("ERROR")!=-1))
				return "Ocurrio un error ejecutando el servicio."+"SALIDA: " + linea;
		} catch (IOException e) {
			// An exec or read failure returns the exception text without the [ERROR] prefix.
			return e.toString();
		}

		if (error != null) {
			return error;
		} else {
			return linea;
		}
	}
	
}
