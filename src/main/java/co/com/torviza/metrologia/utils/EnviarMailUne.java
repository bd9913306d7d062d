package co.com.torviza.metrologia.utils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EnviarMailUne {

	/**
	 * Envia un correo HTML por JavaMail al servidor SMTP del fileConfig (elemento smtp, atributos host y port).
	 * @param user Usuario de correo
	 * @param pass Contraseña de user
	 * @param from Direccion de origen
	 * @param to Correo(s) de destino, separados por coma
	 * @param cc Correo(s) con copia, separados por coma, o null
	 * @param subject Asunto del mensaje
	 * @param mensaje Cuerpo del mensaje en HTML
	 * @param pathAttachment Ruta del archivo adjunto, o null si no hay adjunto
	 * @throws IOException si el mensaje no se pudo enviar
	 */
	public static void enviarMailUneJavaMail(String user, String pass, String from, String to, String cc,
			String subject, String mensaje, String pathAttachment) throws UnknownHostException, IOException {
		Properties props = new Properties();
		props.put("mail.smtp.host", FileConfigManager.getChildValue("smtp", "host"));
		props.put("mail.smtp.port", FileConfigManager.getChildValue("smtp", "port"));
		props.put("mail.smtp.auth", "true");
		// Session.getInstance builds a new, unshared session on each call, so each call uses its
		// own credentials and the current smtp host and port.
		Session session = Session.getInstance(props, new miAutenticador(user, pass));
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			// A malformed address throws a MessagingException, which is rethrown below as
			// IOException.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			if (cc != null) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			message.setSubject(subject);

			Multipart multipart = new MimeMultipart();
			MimeBodyPart cuerpo = new MimeBodyPart();
			// The HTML body is always the first part and the attachment, if any, the second.
			cuerpo.setContent(mensaje, "text/html");
			multipart.addBodyPart(cuerpo);
			if (pathAttachment != null) {
				MimeBodyPart adjunto = new MimeBodyPart();
				// An unreadable file throws IOException straight out, not wrapped by the catch
				// below.
				adjunto.attachFile(pathAttachment);
				multipart.addBodyPart(adjunto);
			}
			message.setContent(multipart);
			Transport.send(message);
		} catch (MessagingException e) {
			// The cause is kept, so callers catch only IOException but can still reach the
			// JavaMail error.
			throw new IOException("[ERROR]Imposible enviar mensaje: " + e, e);
		}
	}
}
