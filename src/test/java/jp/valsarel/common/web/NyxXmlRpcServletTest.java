/*
 * Runs the XML-RPC endpoint and the cli boot mode against one started web app. The setup seeds a
 * group context holding admin and a portal_title setting through the SSO manager. It then appends
 * cli keys to conf/nyx.properties so the cli mode can load its command class from the web app's
 * lib and classes folders. The RPC tests pass the shared header to each client call. The cli tests
 * launch SecureSwitch.main with output captured in a buffer and poll that buffer for the end
 * marker. All tests share the nyx and sso databases and the gate log files, so a setting that one
 * test changes stays changed for the rest unless the test puts it back.
 */
package jp.valsarel.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import jp.valsarel.SecureSwitch;
import jp.valsarel.SecureSwitchUtility;
import jp.valsarel.WebApp;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The XML-RPC servlet at /portal/xmlrpc, called through NyxXmlClient and through the cli boot
 * mode, against the seeded databases of the web app.
 */
public class NyxXmlRpcServletTest {

	private static final NyxXmlClient client = new NyxXmlClient();
	/**
	 * Set once in startServer as "xmlrpc=" followed by the endpoint URL. Each RPC call takes it as
	 * its target, and run appends it after -nyxheader.
	 */
	private static String header;
	private static SsoManager sso;
	private static long contextCode;

	@BeforeClass
	public static void startServer() throws Exception {
		// the loader's stdin pump reads this instead of surefire's channel
		System.setIn(new ByteArrayInputStream(new byte[0]));
		// The server must be up before url() and beans() are used below.
		WebApp.start();
		header = "xmlrpc=" + WebApp.url("/portal/xmlrpc");
		sso = (SsoManager) WebApp.beans().getBean("ssoManager");
		Context context = new Context();
		context.setContextName("staff");
		context.setContextType("group");
		User admin = new User();
		admin.setUserId("admin");
		context.getUser().add(admin);
		sso.saveContext(context);
		contextCode = context.getContextCode();
		PortalSetting setting = new PortalSetting();
		setting.setName("portal_title");
		setting.setValue("Staff portal");
		sso.savePortalSetting(setting);
		// Backslashes are turned into slashes because a backslash is an escape character in a
		// properties file, so a Windows path would lose its separators.
		String webInf = new File("nyx-home/servlet/webapps/ROOT/WEB-INF").getAbsolutePath()
				.replace('\\', '/');
		// The leading newline keeps the first appended key on a line of its own even when the file
		// does not end in one. The ${nyx.home} text is written literally.
		Files.write(new File(WebApp.home, "conf/nyx.properties").toPath(), ("\nnyx.cli.home=${nyx.home}\n"
				+ "nyx.cli.class=jp.valsarel.pkg.cli.RpcCommandManager\n"
				+ "nyx.cli.libs.webapp=" + webInf + "/lib\n"
				+ "nyx.cli.dirs.webapp=" + webInf + "/classes\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
	}

	@Test
	public void ssoMethodsAnswerFromTheSsoDatabase() throws Exception {
		// Expects the seeded admin account: id admin, password admin, user name Administrator.
		assertEquals("Administrator", client.rpcGetUser(header, "admin", "admin").getUserName());
		assertTrue(client.rpcCheckUser(header, "admin", "admin"));
		assertFalse(client.rpcCheckUser(header, "admin", "wrong"));
		assertEquals("Staff portal", client.rpcGetPortalSetting(header, "portal_title").getValue());
		assertEquals("staff", client.rpcGetContext(header, "admin", contextCode).getContextName());
		// The context code goes as a string, so it is concatenated onto the empty string.
		assertTrue(client.rpcCheckContextUser(header, "admin", "admin", "" + contextCode));
		assertFalse(client.rpcCheckContextUser(header, "admin", "admin", "" + (contextCode + 1)));
	}

	@Test
	public void checkAuthIsTrueOnlyWhereARuleGates() throws Exception {
		// Seeded site 1 is given the path /gated/ so that a rule covers /gated/page, while
		// /open/page matches no site.
		Site seeded = sso.loadSite(1);
		seeded.setSitePath("/gated/");
		sso.saveSite(seeded);
		assertTrue(client.rpcCheckAuth(header, WebApp.url("/"), "/gated/page", "a=1"));
		assertFalse(client.rpcCheckAuth(header, WebApp.url("/"), "/open/page", ""));
	}

	@Test
	public void callerOutsideTheAccessListGets403() throws Exception {
		NyxManager nyx = (NyxManager) WebApp.beans().getBean("nyxManager");
		// The current list is kept and restored in the finally block, because every later RPC and
		// cli call would otherwise be refused as well.
		String allowed = nyx.loadSettingValue("kernel_xmlrpc_access");
		nyx.setSettingValue("kernel_xmlrpc_access", "192.0.2.1");
		try {
			// Sends no credentials and an empty body, expecting the access list to answer 403
			// before any login check.
			assertEquals(403, WebApp.request("/portal/xmlrpc", null, null, "").code);
		} finally {
			nyx.setSettingValue("kernel_xmlrpc_access", allowed);
		}
	}

	@Test
	public void cliReadsAndChangesSettingsAndImportsTheLog() throws Exception {
		// a rolled gate log in the server's working directory
		File log = new File("logs/nyx.kernel.log.2000-01-01");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), ("[INFO ] " + new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date())
				+ " : 認証:12ms Type=BASIC_AUTH Use=sso_forward User=admin Client=127.0.0.1"
				+ " Trigger=[GET]http://localhost/x ValidSite=http://localhost/y Cause=ok Session=s1\n")
				.getBytes(StandardCharsets.UTF_8));

		// -getnyx prints one row per setting: group, name and value, each after a pipe and ended
		// by a tab, with a newline after the row.
		assertTrue(cli("-getnyx").contains("|base\t|base_app_title\t|Nyx SecureSwitch\n"));
		// base_app_title is not set back, so later reads in this class see "Gate X".
		assertTrue(cli("-setnyx", "-name", "base_app_title", "-value", "Gate X").contains("Set Value Successed."));
		assertTrue(cli("-getnyx").contains("|base\t|base_app_title\t|Gate X\n"));
		JdbcTemplate nyxDb = new JdbcTemplate((DataSource) WebApp.beans().getBean("nyxDataSource"));
		// Counts the rows by name directly in nyx_setting, so add and delete are checked in the
		// database and not only in the cli output.
		String count = "select count(*) from nyx_setting where name='cli_added'";
		assertTrue(cli("-setnyx", "-mode", "addname", "-name", "cli_added", "-value", "v").contains("Add Name Successed."));
		assertEquals(1, nyxDb.queryForInt(count));
		assertTrue(cli("-setnyx", "-mode", "delname", "-name", "cli_added", "-value", "v").contains("Del Name Successed."));
		assertFalse(cli("-getnyx").contains("cli_added"));
		assertEquals(0, nyxDb.queryForInt(count));
		// Expects the import to consume the rolled file and write its entry to t_log, where it is
		// found by Session=s1.
		assertTrue(cli("-logimport").contains("Import nyxlog to database. : success"));
		assertFalse(log.exists());
		JdbcTemplate ssoDb = new JdbcTemplate((DataSource) WebApp.beans().getBean("ssoDataSource"));
		assertEquals(1, ssoDb.queryForInt("select count(*) from t_log where session='s1'"));
	}

	@Test
	public void refusedCliCallsKeepTheGateLogInItsFile() throws Exception {
		// The live gate log under WebApp.home; dated has the name a roll made today would use.
		File log = new File(WebApp.home, "logs/nyx.kernel.log");
		File dated = new File(log.getPath() + new SimpleDateFormat(".yyyy-MM-dd").format(new Date()));
		// Seeding the dated file with "earlier" shows afterwards whether anything rolled over or
		// overwrote it.
		Files.write(dated.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
		// An unknown user gets 401, and the gate writes User=logbefore into the live log.
		assertEquals(401, WebApp.request("/", "logbefore", "x", null).code);
		for (int i = 0; i < 2; i++) {
			// Uses run, not cli, because cli asserts success. Changing kernel_version is expected
			// to end with "Command failed.", and two calls are made.
			assertTrue(run("-setnyx", "-name", "kernel_version", "-value", "x").contains("Command failed."));
		}
		assertEquals(401, WebApp.request("/", "logafter", "x", null).code);
		String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Both the entry before and the entry after the refused calls must still be in the live
		// file, and the dated file must be unchanged, so the refusals did not roll the log.
		assertTrue(lines, lines.contains("User=logbefore") && lines.contains("User=logafter"));
		assertEquals("earlier\n", new String(Files.readAllBytes(dated.toPath()), StandardCharsets.UTF_8));
	}

	/** runs SecureSwitch cli with the test server's header and returns what the child printed */
	private static String cli(String... args) throws Exception {
		// run also returns when it times out, so this assertion is what fails a cli call that
		// never printed the success marker.
		String out = run(args);
		assertTrue(out, out.contains("Command successed."));
		return out;
	}

	/**
	 * Redirects the cli output, starts SecureSwitch.main and polls every 500 ms, up to 120 times
	 * (about 60 s), until "Command successed." or "Command failed." appears. If neither appears,
	 * it returns whatever was captured.
	 */
	private static String run(String... args) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Both streams go to one buffer with autoflush on, so error text appears in the returned
		// output in the order it was printed.
		SecureSwitchUtility.setOut(new PrintStream(output, true, "UTF-8"));
		SecureSwitchUtility.setErr(new PrintStream(output, true, "UTF-8"));
		// For args {"-getnyx"} the command line becomes {"cli", "-getnyx", "-nyxheader", header},
		// which is args.length + 3 = 4 entries.
		String[] line = new String[args.length + 3];
		line[0] = "cli";
		System.arraycopy(args, 0, line, 1, args.length);
		line[args.length + 1] = "-nyxheader";
		line[args.length + 2] = header;
		SecureSwitch.main(line);
		String out = "";
		// The (?s) flag lets .* cross newlines, so the marker is found on any line of the output.
		for (int i = 0; i < 120 && !out.matches("(?s).*Command (successed|failed)\\..*"); i++) {
			Thread.sleep(500);
			out = output.toString("UTF-8");
		}
		return out;
	}
}
