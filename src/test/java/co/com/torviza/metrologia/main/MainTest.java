/*
 * Runs each request through Main.main the way a user would, against the metrologia database and an
 * in-process GreenMail SMTP server, then checks table contents and delivered mail. Before every
 * test the configuration is loaded, one shared connection is opened and the three tables are
 * emptied, so each test seeds only the rows it needs. ejecutar captures standard output in this
 * JVM, while ejecutarAparte starts a new JVM for argument errors that end the process.
 */
package co.com.torviza.metrologia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.com.torviza.metrologia.utils.FileConfigManager;
import co.com.torviza.metrologia.utils.ManagerConnections;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Cada requerimiento corrido por Main.main como lo corre un usuario, contra la base metrologia
 * real y un servidor GreenMail en el puerto del fileConfig.xml.
 */
public class MainTest {

	/**
	 * Authentication is disabled so no mailbox account has to be created for the login the sender
	 * passes; the rule starts a fresh server for every test, so received messages never carry
	 * over.
	 */
	@Rule
	public final GreenMailRule correo = new GreenMailRule(ServerSetupTest.SMTP)
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	private Connection conn;

	@Before
	public void limpiarBase() throws Exception {
		// Loaded before the connection is opened and before Main runs, because the mail sender
		// reads its smtp host and port through FileConfigManager.
		FileConfigManager.inicializar("fileConfig.xml");
		conn = ManagerConnections.getConnectionMetro();
		// One statement clears all three tables, so events and links left by an earlier test
		// cannot change the counts asserted later.
		sql("truncate dispositivo, eventos, evento_por_dispositivo");
	}

	@Test
	public void verificarCalibracionesProgramaLosEquiposProximosYEnviaLaLista() throws Exception {
		// With dias=35, devices 1 (due in 20 days) and 2 (due in 5) fall inside the window, device
		// 3 (60 days) does not, and device 4 has empty dates.
		sql("insert into dispositivo(id,serial,estado,proxima_fecha_calibracion,fecha_ultima_calibracion) values "
				+ "(1,'S-1','ACTIVO',(current_date+20)::varchar,'2025-12-01'),"
				+ "(2,'S-2','ACTIVO',(current_date+5)::varchar,'2025-11-01'),"
				+ "(3,'S-3','ACTIVO',(current_date+60)::varchar,'2025-12-01'),"
				+ "(4,'S-4','ACTIVO','','')");
		// Two addresses in mail means GreenMail stores one copy per recipient, which is why two
		// messages are expected.
		ejecutar("request=verificarCalibraciones", "fileConfig=fileConfig.xml", "mail=a@lab.example,b@lab.example", "dias=35");

		assertEquals("PROGRAMADO,PROGRAMADO,ACTIVO,ACTIVO", consultar("select string_agg(estado, ',' order by id) from dispositivo"));
		assertEquals("1", consultar("select count(*) from eventos"));
		// Both links must belong to the single event and copy the device's next and last
		// calibration dates.
		assertEquals("2", consultar("select count(*) from evento_por_dispositivo e join dispositivo d on d.id=e.id_dispositivo "
				+ "and d.proxima_fecha_calibracion=e.proxima_fecha_calibracion and d.fecha_ultima_calibracion=e.ultima_fecha_calibracion "
				+ "where e.id_evento=(select id from eventos)"));
		MimeMessage[] recibidos = correo.getReceivedMessages();
		assertEquals(2, recibidos.length);
		for (MimeMessage recibido : recibidos) {
			String cuerpo = cuerpo(recibido);
			assertTrue(cuerpo.contains("S-1") && cuerpo.contains("S-2"));
			assertFalse(cuerpo.contains("S-3") || cuerpo.contains("S-4"));
		}

		//Ya no queda ningun equipo ACTIVO por vencer
		correo.purgeEmailFromAllMailboxes();
		// Devices 1 and 2 are already PROGRAMADO, so the second run creates no event and the mail
		// reports that none were found.
		ejecutar("request=verificarCalibraciones", "fileConfig=fileConfig.xml", "mail=a@lab.example", "dias=35");
		assertEquals("1", consultar("select count(*) from eventos"));
		assertTrue(cuerpo(correo.getReceivedMessages()[0]).contains("No se encontraron equipos"));
	}

	@Test
	public void recordatoriosMarcaVencimientoCercanoYEntregaVencida() throws Exception {
		// With dias=10, device 1 (+5) is near expiry, device 2 (-5) is overdue, device 3 (+30) is
		// outside the window, and device 4 is skipped because it is ACTIVO.
		sql("insert into dispositivo(id,serial,estado,proxima_fecha_calibracion) values "
				+ "(1,'S-1','PROGRAMADO',(current_date+5)::varchar),"
				+ "(2,'S-2','PROGRAMADO',(current_date-5)::varchar),"
				+ "(3,'S-3','PROGRAMADO',(current_date+30)::varchar),"
				+ "(4,'S-4','ACTIVO',(current_date-5)::varchar)");
		ejecutar("request=Recordatorios", "fileConfig=fileConfig.xml", "mail=a@lab.example", "dias=10");

		assertEquals("VENCIMIENTO CERCANO,ENTREGA VENCIDA,PROGRAMADO,ACTIVO", consultar("select string_agg(estado, ',' order by id) from dispositivo"));
		MimeMessage[] recibidos = correo.getReceivedMessages();
		assertEquals(1, recibidos.length);
		String cuerpo = cuerpo(recibidos[0]);
		int vencidos = cuerpo.indexOf("tienen vencida");
		// S-1 must appear before the overdue heading and S-2 after it, proving each device lands
		// in its own section.
		assertTrue(cuerpo.indexOf("S-1") < vencidos && cuerpo.lastIndexOf("S-2") > vencidos);
		assertFalse(cuerpo.contains("S-3") || cuerpo.contains("S-4"));
	}

	@Test
	public void indicador1PorArea() throws Exception {
		sql("insert into dispositivo(id,estado,responsable_disp) values (1,'PROGRAMADO','LAB'),(2,'PROGRAMADO','LAB'),"
				+ "(3,'EN CALIBRACION','LAB'),(4,'EN CALIBRACION','LAB'),(5,'EN CALIBRACION','LAB'),(6,'ACTIVO','BODEGA')");
		//El 4 sale fuera del primer trimestre de 2011 y el 5 en el evento 2: no cuentan
		sql("insert into evento_por_dispositivo(id_evento,id_dispositivo,fecha_salida_operacion) values "
				+ "(7,1,'2011-01-10'),(7,2,'2011-03-31'),(7,3,'2011-02-10'),(7,4,'2011-04-01'),(2,5,'2011-02-10'),(7,6,'2011-02-10')");
		String salida = ejecutar("request=Indicador1", "fileConfig=fileConfig.xml");

		assertTrue(salida.contains("Area: LAB, Valor Indicador: 50.0"));
		assertTrue(salida.contains("Area: BODEGA, NO HAY DATOS"));
	}

	@Test
	public void sinParametrosObligatoriosTerminaConAyuda() throws Exception {
		// With no arguments Main prints the help text and exits with code 1, which ejecutarAparte
		// asserts.
		assertTrue(ejecutarAparte().contains("No se especifico ningun parametro."));
		assertTrue(ejecutarAparte("request=verificarCalibraciones", "fileConfig=fileConfig.xml", "dias=35")
				.contains("Debe especificar el parametro 'mail'"));
	}

	@Test
	public void sinServidorDeCorreoNoDaPorEnviadoElMail() throws Exception {
		// With the server stopped, the send fails and its MessagingException reaches Main as an
		// IOException, so no success line may be printed.
		correo.stop();
		String salida = ejecutar("request=verificarCalibraciones", "fileConfig=fileConfig.xml", "mail=a@lab.example", "dias=35");

		assertTrue(salida.contains("[ERROR DE I/O]"));
		assertFalse(salida.contains("[MAIL SENT!!!]"));
	}

	private void sql(String sql) throws Exception {
		conn.createStatement().execute(sql);
	}

	private String consultar(String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		// Reads only the first column of the first row; the queries used here are aggregates, so
		// they always return one row.
		rs.next();
		return rs.getString(1);
	}

	private static String cuerpo(MimeMessage mensaje) throws Exception {
		// Assumes the HTML body is part 0 of a multipart message, which is how EnviarMailUne
		// builds it.
		return (String) ((MimeMultipart) mensaje.getContent()).getBodyPart(0).getContent();
	}

	/** Corre Main.main en este proceso y devuelve lo que imprime. */
	private static String ejecutar(String... args) {
		PrintStream original = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(salida, true));
		try {
			Main.main(args);
		} finally {
			// Restored in finally so a failing Main does not leave later tests printing into this
			// buffer.
			System.setOut(original);
		}
		return salida.toString();
	}

	/** Corre Main en otra JVM, pues termina con System.exit; espera el codigo 1 y devuelve lo que imprime. */
	private static String ejecutarAparte(String... args) throws Exception {
		// Uses the test JVM's own java binary and classpath so Main and its dependencies resolve
		// the same way.
		List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		comando.addAll(List.of(args));
		// Standard error is merged into the output and fully read before waitFor, so the child
		// cannot stall on a full pipe.
		Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String salida = new String(proceso.getInputStream().readAllBytes());
		assertEquals(1, proceso.waitFor());
		return salida;
	}
}
