/*
 * Runs SecureSwitch boot modes in the test's own JVM against a temporary nyx home and a local
 * HttpServer. The server answers any path ending in .xml with an encoded package listing and every
 * other path with the text "downloaded". Setup runs once: console input becomes a pipe the tests
 * write answers into, all output goes to one shared buffer that is cleared before each test, and
 * nyx.properties places the work, update and download directories under ${nyx.home}. Each test
 * runs one mode through run and then checks the captured text or the files the mode left in the
 * home.
 */
package jp.valsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.valsarel.update.NyxDownloadBean;
import jp.valsarel.update.NyxDownloadItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The in-process boot modes of SecureSwitch on a nyx home laid out by the test.
 */
public class SecureSwitchTest {

	private static File home;
	private static PipedOutputStream input;
	/**
	 * The buffer is shared by every test, so run returns everything printed since the last reset.
	 */
	private static ByteArrayOutputStream output = new ByteArrayOutputStream();
	private static HttpServer server;

	@BeforeClass
	public static void layOut() throws Exception {
		input = new PipedOutputStream();
		// Standard input is replaced before any mode runs, so prompts read the lines that answer
		// writes.
		System.setIn(new PipedInputStream(input));
		SecureSwitchUtility.setOut(new PrintStream(output, true, "UTF-8"));

		home = Files.createTempDirectory(Paths.get("."), "loader").toFile();
		// Port 0 lets the system choose a free port; url reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The choice depends only on the path suffix, so /update.list.xml gets the listing
				// and /files/b.txt gets the plain text.
				byte[] body = ex.getRequestURI().getPath().endsWith(".xml") ? listing()
						: "downloaded".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();

		// catalina.base is never set here, so the env test can check that an unknown macro is
		// printed unchanged.
		write("conf/nyx.properties", "nyx.clean.work=${nyx.home}/work\n"
				+ "nyx.update.base=${nyx.home}/update\n"
				+ "nyx.download.dir=${nyx.home}/download\n"
				+ "nyx.download.urls.test=" + url("/update.list.xml") + "\n"
				+ "other.base=${catalina.base}/x\n");
		new File(home, "download").mkdirs();
		System.setProperty("nyx.home", home.getPath());
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	@Before
	public void clearOutput() {
		// Clearing the buffer before each test keeps the output of earlier tests out of its
		// assertions.
		output.reset();
	}

	@Test
	public void helpListsTheModes() throws Exception {
		String out = run("help");
		assertTrue(out.contains("<BOOT_MODE>"));
		// Each mode must appear as two spaces, the mode, a tab and a colon.
		for (String mode : new String[] { "start", "stop", "update", "download", "edit", "clean",
				"env", "cli", "help" }) {
			assertTrue(mode, out.contains("  " + mode + "\t: "));
		}
	}

	@Test
	public void typoInTheModePrintsTheHelp() throws Exception {
		// An unknown mode such as "strat" is expected to fall back to the help mode.
		String out = run("strat");
		assertTrue(out.contains("Boot mode : HELP"));
		assertTrue(out.contains("-- Command Usage"));
	}

	@Test
	public void envPrintsResolvedSettingsAndKeepsUnknownMacros() throws Exception {
		String out = run("env");
		String base = home.getAbsolutePath().replace('\\', '/');
		// The expected text escapes ':' as the printed properties do; for example, C:/tmp appears
		// as C\:/tmp.
		assertTrue(out, out.contains("nyx.update.base=" + base.replace(":", "\\:") + "/update"));
		assertTrue(out, out.contains("other.base=${catalina.base}/x"));
		assertTrue(out.contains("-- Servlet Boot jar files"));
	}

	@Test
	public void cleanDeletesTheCleanPaths() throws Exception {
		write("work/Catalina/localhost/a.txt", "x");
		run("clean");
		assertFalse(new File(home, "work").exists());
	}

	@Test
	public void updateAppliesAPackageWhoseWindowStartsAtTheRunningVersion() throws Exception {
		// The start, current and end versions of the package are all the running kernel version,
		// so the package window begins exactly at that version.
		double version = NyxLicense.KERNEL_VERSION_VALUE;
		// The file to apply sits under update/<version>/ at the same relative path as its
		// destination under the home.
		write("update/" + version + "/installed/new/a.txt", "updated");
		// a file in a folder that does not exist yet
		NyxDownloadBean bean = bean(version, version, version, "${nyx.home}/installed/new/a.txt", "");
		XMLEncoder encoder = new XMLEncoder(Files.newOutputStream(new File(home, "update/"
				+ version + "/update.list.xml").toPath()));
		encoder.writeObject(bean);
		encoder.close();

		// The answer is queued before run so the confirmation prompt finds "yes" in the pipe.
		answer("yes");
		String out = run("update");
		assertFalse(out, out.contains("Unmatch version"));
		assertEquals("updated", read("installed/new/a.txt"));
	}

	@Test
	public void downloadFetchesTheListingAndItsFiles() throws Exception {
		// The listing's current version is 0.7, so the download is expected to be stored under
		// download/0.7.
		run("download");
		assertTrue(new File(home, "download/0.7/update.list.xml").isFile());
		assertEquals("downloaded", read("download/0.7/installed/b.txt"));
	}

	private static byte[] listing() {
		double version = NyxLicense.KERNEL_VERSION_VALUE;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(bout);
		// The single item points at /files/b.txt on this server, which answers with "downloaded".
		encoder.writeObject(bean(version, 0.7, version, "${nyx.home}/installed/b.txt",
				url("/files/b.txt")));
		encoder.close();
		return bout.toByteArray();
	}

	/**
	 * Builds a package with one item and the given version window and paths.
	 */
	private static NyxDownloadBean bean(double start, double crt, double end, String to,
			String from) {
		NyxDownloadBean bean = new NyxDownloadBean();
		bean.setStartVar(start);
		bean.setCrtVar(crt);
		bean.setEndVar(end);
		bean.setTitle("test package");
		NyxDownloadItem item = new NyxDownloadItem();
		item.setFrom(from);
		item.setTo(to);
		bean.setItems(new NyxDownloadItem[] { item });
		return bean;
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String run(String mode) throws Exception {
		SecureSwitch.main(new String[] { mode });
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void answer(String line) throws Exception {
		// Writing goes to the pipe's output end, and flush makes the line readable at once.
		OutputStream in = input;
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(home, path);
		// Parent folders are created first so nested paths such as work/Catalina/localhost can be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()),
				StandardCharsets.UTF_8);
	}
}
