/*
 * Drives /app/setting.sv over HTTP on the shared embedded web app with BASIC credentials. Setup
 * points the kernel URLs at this server and adds a guest user. It also adds an auth rule for the
 * page that covers admin and guest. Each test then sends a GET or a form POST as admin and checks
 * the page text or the database rows the chosen mode left behind.
 */
package jp.valsarel.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sql.DataSource;

import jp.valsarel.WebApp;
import jp.valsarel.WebApp.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The kernel settings screen (/app/setting.sv) through the gate, as the seeded admin.
 */
public class BaseSettingControllerTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebApp.start();
		// Points the kernel URLs at this server, which is why the page is expected to link nyx.js
		// under WebApp.url.
		WebApp.useOwnUrl();
		WebApp.user("guest", "Guest");
		WebApp.rule("/app/setting.sv", "admin", "guest");
	}

	private static Response post(String form) throws Exception {
		// Every post is made as the admin user that the web app seeds, with the password "admin".
		return WebApp.request("/app/setting.sv", "admin", "admin", form);
	}

	@Test
	public void screenShowsTheSettingsTableWithItsFormsAndButtons() throws Exception {
		// A null form makes this a GET of the screen.
		Response res = post(null);
		assertEquals(200, res.code);
		assertTrue(res.body.contains("<table"));
		assertTrue(res.body.contains("name=\"value\" value=\"Nyx Auth Gate\""));
		assertTrue(res.body.contains("new Ext.Button({text:'"));
		assertTrue(res.body.contains("applyTo:'b_base_app_title'"));
		assertTrue(res.body.contains(WebApp.url("/libs/nyx.js")));
	}

	@Test
	public void userWhoIsNotAnAdminGets401WithoutTheSettings() throws Exception {
		Response res = WebApp.request("/app/setting.sv", "guest", "guest", null);
		// The guest passes authentication through the rule but is not an admin, so the screen is
		// expected to answer 401 without the settings.
		assertEquals(401, res.code);
		assertFalse(res.body.contains("Nyx Auth Gate\""));
	}

	@Test
	public void updateSavesTheValueThatTheNextPageShows() throws Exception {
		Response res = post("mode=update&name=base_app_title&value=Renamed");
		assertTrue(res.body.contains("設定が保存されました。"));
		// The following GET must show the new title at the start of the page title.
		assertTrue(post(null).body.contains("<title>Renamed - "));
		JdbcTemplate db = new JdbcTemplate((DataSource) WebApp.beans().getBean("nyxDataSource"));
		assertEquals("Renamed", db.queryForObject(
				"select value from nyx_setting where name='base_app_title'", String.class));
	}

	@Test
	public void connectModesReportTheDatabaseProductAndDriver() throws Exception {
		// Each of the sso, ca and app connect modes must report the embedded Derby product and
		// driver.
		for (String db : new String[] { "sso", "ca", "app" }) {
			String body = post("mode=" + db + "_connect").body;
			assertTrue(body, body.contains("DatabaseProductName:Apache Derby"));
			assertTrue(body, body.contains("DriverName:Apache Derby Embedded JDBC Driver"));
		}
	}

	@Test
	public void caInitCreatesTheRootCertificate() throws Exception {
		assertTrue(post("mode=ca_init").body.contains("CAデータベース初期化が完了しました。"));
		JdbcTemplate db = new JdbcTemplate((DataSource) WebApp.beans().getBean("caDataSource"));
		// After ca_init, exactly one row in ca_cert is expected to have key_entry 't'.
		assertEquals(1, db.queryForInt("select count(*) from ca_cert where key_entry='t'"));
	}

	@Test
	public void caResetAndSsoInitSaveTheSettings() throws Exception {
		// Each mode is expected to answer with its own completion message.
		assertTrue(post("mode=ca_reset").body.contains("CAデータベース再設定が完了しました。"));
		assertTrue(post("mode=sso_init").body.contains("SSOデータベース初期化が完了しました。"));
	}
}
