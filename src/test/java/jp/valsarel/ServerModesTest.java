/*
 * Copies the configuration of the Tomcat under nyx-home/servlet into a fresh catalina.base with
 * the HTTP and shutdown ports rewritten to free ones. It writes a nyx.properties that tells the
 * start and stop modes how to launch Bootstrap, then runs start and stop through SecureSwitch.
 * After each one it polls a static page, first until the page answers and then until it no longer
 * does.
 */
package jp.valsarel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * start and stop run Tomcat (laid out under target/nyx-home/servlet by the build) in a child JVM,
 * with a catalina.base of the test's own on free ports.
 */
public class ServerModesTest {

	@Test
	public void startBringsTomcatUpAndStopBringsItDown() throws Exception {
		File tomcat = new File("nyx-home/servlet").getAbsoluteFile();
		File home = Files.createTempDirectory(Paths.get("."), "server").toFile();
		// Each port is free when it is probed, since freePort binds port 0 and then closes the
		// socket.
		int http = freePort();
		int shutdown = freePort();
		// Only the quoted "8080" and "8005" values are replaced, so the copied server.xml must
		// contain those literals.
		String serverXml = new String(Files.readAllBytes(new File(tomcat, "conf/server.xml")
				.toPath()), StandardCharsets.UTF_8).replace("\"8080\"", "\"" + http + "\"")
				.replace("\"8005\"", "\"" + shutdown + "\"");
		write(home, "base/conf/server.xml", serverXml);
		for (String conf : new String[] { "web.xml", "logging.properties", "tomcat-users.xml" }) {
			write(home, "base/conf/" + conf, new String(Files.readAllBytes(new File(tomcat,
					"conf/" + conf).toPath()), StandardCharsets.UTF_8));
		}
		write(home, "base/webapps/ROOT/index.html", "nyx test page");
		for (String dir : new String[] { "logs", "temp", "work" }) {
			new File(home, "base/" + dir).mkdirs();
		}
		String tomcatPath = tomcat.getPath().replace('\\', '/');
		// ${servlet.container.home} refers to a key in this same file, so the boot libraries and
		// catalina.home follow the Tomcat path written on the first line.
		write(home, "conf/nyx.properties", "servlet.container.home=" + tomcatPath + "\n"
				+ "servlet.container.class=org.apache.catalina.startup.Bootstrap\n"
				+ "servlet.container.command.start=start\n"
				+ "servlet.container.command.stop=stop\n"
				+ "servlet.container.boot.libs.bootstrap=${servlet.container.home}/bin/bootstrap.jar\n"
				+ "servlet.container.boot.libs.juli=${servlet.container.home}/bin/tomcat-juli.jar\n"
				+ "servlet.container.property.catalina.home=${servlet.container.home}\n"
				+ "servlet.container.property.catalina.base=${nyx.home}/base\n"
				+ "servlet.container.extends.heap=mx256m\n");
		System.setProperty("nyx.home", home.getPath());
		// the loader pumps the console into each child; give it none
		System.setIn(new ByteArrayInputStream(new byte[0]));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		SecureSwitchUtility.setOut(new PrintStream(output, true, "UTF-8"));
		// Standard output and standard error share one buffer, so a failing assertion shows both.
		SecureSwitchUtility.setErr(new PrintStream(output, true, "UTF-8"));

		URL page = new URL("http://127.0.0.1:" + http + "/index.html");
		try {
			SecureSwitch.main(new String[] { "start" });
			// The captured output becomes the failure message if the page never answers.
			assertTrue(output.toString("UTF-8"), waitFor(page, true));
		} finally {
			// Stop runs in finally, so the child JVM is asked to stop even when the start
			// assertion fails.
			SecureSwitch.main(new String[] { "stop" });
		}
		assertTrue(waitFor(page, false));
	}

	private static boolean waitFor(URL page, boolean up) throws Exception {
		// Polls at most 120 × 500 ms = 60 seconds.
		for (int i = 0; i < 120; i++) {
			boolean answered;
			try {
				HttpURLConnection con = (HttpURLConnection) page.openConnection();
				// Only a 200 counts as answered; a refused connection or other I/O error counts as
				// not answered.
				answered = con.getResponseCode() == 200;
				con.disconnect();
			} catch (java.io.IOException e) {
				answered = false;
			}
			// With up true this waits for a 200; with up false it waits for anything else.
			if (answered == up) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static void write(File home, String path, String text) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
