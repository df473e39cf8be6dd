/*
 * Checks the kernel settings manager of the shared embedded web app. The tests read its nyxManager
 * bean and query the nyxDataSource tables directly with JdbcTemplate to compare what the manager
 * reports with what the table holds. They cover placeholder replacement in loaded settings, which
 * rows a save writes, a save, load and delete round trip for tie-ups, and the admin checks in both
 * instance and static form.
 */
package jp.valsarel.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jp.valsarel.NyxLicense;
import jp.valsarel.WebApp;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Tieup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The kernel settings database as the web app creates it at start, through its nyxManager bean.
 */
public class NyxManagerTest {

	private static NyxManager nyxManager;
	private static JdbcTemplate db;

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebApp.start();
		// The beans exist only after WebApp.start has brought up the web app.
		nyxManager = (NyxManager) WebApp.beans().getBean("nyxManager");
		db = new JdbcTemplate((DataSource) WebApp.beans().getBean("nyxDataSource"));
	}

	@Test
	public void loadedSettingsHaveTheirPlaceholdersReplaced() throws Exception {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		assertEquals("Nyx Kernel " + NyxLicense.KERNEL_VERSION, nyx.get("kernel_version").getValue());
		assertEquals("admin", nyxManager.loadSettingValue("base_admin_main"));
		// The table may hold rows that loadSetting leaves out, so the count only needs to be at
		// least the map size.
		assertTrue(db.queryForInt("select count(*) from nyx_setting") >= nyx.size());
	}

	@Test
	public void savedSettingReachesTheTableOnlyForWritableRows() throws Exception {
		nyxManager.setSettingValue("base_app_title", "Saved title");
		// kernel_lastboot is expected to be skipped by saveSetting, unlike base_app_title.
		nyxManager.setSettingValue("kernel_lastboot", "not saved");
		nyxManager.saveSetting();
		assertEquals("Saved title", db.queryForObject(
				"select value from nyx_setting where name=?", String.class, "base_app_title"));
		// The stored value is not known in advance, so the test checks only that the new value did
		// not reach the table.
		assertFalse("not saved".equals(db.queryForObject(
				"select value from nyx_setting where name=?", String.class, "kernel_lastboot")));
	}

	@Test
	public void tieupIsSavedLoadedAndDeleted() throws Exception {
		Tieup tieup = new Tieup();
		tieup.setTieupName("partner");
		tieup.setTieupType("QUERY");
		tieup.setTieupServer("http://127.0.0.1:1/portal/xmlrpc");
		nyxManager.saveTieup(tieup);
		// saveTieup is expected to set the generated code on the object it was given.
		long code = tieup.getTieupCode();
		assertTrue(code > 0);

		assertEquals("partner", nyxManager.loadTieup(code).getTieupName());
		// Loads the first 20 tie-ups with no conditions and a null access; exactly one is
		// expected, the one just saved in the shared database.
		List<Tieup> list = nyxManager.loadTieup(0, 20, new ConditionList(null));
		assertEquals(1, list.size());

		nyxManager.deleteTieup(code);
		assertTrue(nyxManager.loadTieup(0, 20, new ConditionList(null)).isEmpty());
	}

	@Test
	public void adminChecksReadTheAdminSettings() throws Exception {
		assertTrue(nyxManager.isAdmin("admin"));
		assertFalse(nyxManager.isAdmin("guest"));
		// The admin user is expected not to count as a personal admin.
		assertFalse(nyxManager.isPersonalAdmin("admin"));
		Map<String, Setting> nyx = nyxManager.loadSetting();
		// The static overloads take an already loaded settings map instead of reading the
		// database.
		assertTrue(NyxManager.isAdmin(nyx, "admin"));
		assertFalse(NyxManager.isPersonalAdmin(nyx, "guest"));
	}
}
