/*
 * Builds a temporary nyx home holding a Derby database with one nyx_setting row, plus a
 * nyx.properties that sets the edit mode to run ij against that database. It then runs
 * SecureSwitch with "edit", types a query and "exit" through a pipe that replaces the console, and
 * polls the captured output. The test passes when the output shows the ij banner and the seeded
 * row.
 */
package jp.valsarel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * edit opens Derby's ij on the kernel database in a child JVM and feeds it the console.
 */
public class EditModeTest {

	@Test
	public void editOpensIjOnTheKernelDatabase() throws Exception {
		File home = Files.createTempDirectory(Paths.get("."), "edit").toFile();
		// Backslashes become slashes so the same path works in the JDBC URL and in the properties
		// text on Windows.
		String db = new File(home, "db/nyx").getAbsolutePath().replace('\\', '/');
		Connection con = DriverManager.getConnection("jdbc:derby:" + db + ";create=true");
		con.createStatement().execute("create table nyx_setting (name varchar(64))");
		con.createStatement().execute("insert into nyx_setting values ('kernel_title')");
		con.close();
		try {
			// Stops the embedded engine in this JVM so the database files are released before the
			// child process opens them.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException e) {
			// Derby reports a clean shutdown as an exception
		}
		File conf = new File(home, "conf/nyx.properties");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), ("nyx.edit.home=${nyx.home}\n"
				+ "nyx.edit.class=org.apache.derby.tools.ij\n"
				+ "nyx.edit.libs.derby=" + new File("nyx-home/lib").getAbsolutePath()
						.replace('\\', '/') + "\n"
				+ "nyx.edit.property.ij.database=jdbc:derby:${nyx.home}/db/nyx\n")
				.getBytes(StandardCharsets.UTF_8));
		// The ${nyx.home} macros in the written properties are expected to resolve to this
		// directory.
		System.setProperty("nyx.home", home.getPath());
		PipedOutputStream input = new PipedOutputStream();
		// Standard input is replaced before main runs, so the edit mode reads from this pipe.
		System.setIn(new PipedInputStream(input));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		SecureSwitchUtility.setOut(new PrintStream(output, true, "UTF-8"));

		SecureSwitch.main(new String[] { "edit" });
		input.write("select name from nyx_setting;\nexit;\n".getBytes(StandardCharsets.UTF_8));
		input.close();
		String out = "";
		// Waits at most 120 × 500 ms = 60 seconds and stops early once ij reports the query
		// result.
		for (int i = 0; i < 120 && !out.contains("1 row selected"); i++) {
			Thread.sleep(500);
			out = output.toString("UTF-8");
		}
		assertTrue(out, out.contains("ij version"));
		assertTrue(out, out.contains("kernel_title"));
	}
}
