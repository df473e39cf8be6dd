/*
 * Gives the rest of the program one entry point to NyxDao. init creates and upgrades the schema
 * from statements in a resource bundle unless isInit reports it is already done. The setting
 * getters and setters all work on the cached map returned by loadSetting, so changes stay in
 * memory until saveSetting writes them. The admin checks compare a user id with three named
 * setting values each.
 */
package jp.valsarel.common.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.WebUtility;

public class NyxManager {

	/**
	 * Injected through setNyxDao; every method here relies on it.
	 */
	private NyxDao dao;

	public void setNyxDao(NyxDao dao) {
		this.dao = dao;
	}

	public final WebUtility webUtil = new WebUtility();

	/**
	 * Runs every sql.create.* statement, then every sql.update.* statement. Each is skipped when
	 * its sql.check.<key> query reports c above zero. For the key sql.create.user, ck is "user":
	 * the check key becomes sql.check.user, and ${_key} in both texts becomes "user".
	 */
	public void init() throws SQLException {

		if (dao.isInit()) {
			return;
		}

		ResourceBundle conf = ResourceBundle.getBundle("jp.valsarel.common.db.nyx_sql");
		Set<String> keys = conf.keySet();
		// find searches anywhere in the key, and group 1 takes the rest of the key after the
		// match. Within one pass, the order follows the bundle's key set, which sets no order.
		Pattern create = Pattern.compile("sql\\.create\\.(.+)");
		Pattern update = Pattern.compile("sql\\.update\\.(.+)");
		Matcher m;
		String ck;
		int c;
		List<Map<String, Object>> line;

		for (String k : keys) {

			m = create.matcher(k);
			if (!m.find()) {
				continue;
			}

			ck = m.group(1);

			try {
				// <semicolon> stands for ";" in the bundle text and is put back before running.
				line = dao.query(conf.getString("sql.check." + ck).replaceAll("<semicolon>", ";").replaceAll("\\$\\{_key\\}", ck));
				c = webUtil.numUtil.parseInt(line.get(0).get("c").toString(), 0);
				if (c > 0) {
					continue;
				}
			}
			catch (Exception e) {
			}

			// A failing statement throws and stops init for the keys not yet run.
			dao.update(conf.getString(k).replaceAll("<semicolon>", ";").replaceAll("\\$\\{_key\\}", ck));
		}

		for (String k : keys) {

			m = update.matcher(k);
			if (!m.find()) {
				continue;
			}

			ck = m.group(1);

			try {
				line = dao.query(conf.getString("sql.check." + ck).replaceAll("<semicolon>", ";").replaceAll("\\$\\{_key\\}", ck));
				c = webUtil.numUtil.parseInt(line.get(0).get("c").toString(), 0);
				if (c > 0) {
					continue;
				}
			}
			catch (Exception e) {
			}

			dao.update(conf.getString(k).replaceAll("<semicolon>", ";").replaceAll("\\$\\{_key\\}", ck));
		}
	}

	public Map<String, Setting> loadSetting() throws SQLException {
		return this.dao.loadSetting();
	}

	/**
	 * Returns null both for an unknown name and for a failed load.
	 */
	public String loadSettingValue(String name) {
		Setting setting;
		try {
			setting = this.dao.loadSetting().get(name);
		}
		catch (SQLException e) {
			return null;
		}
		if (setting == null) {
			return null;
		}
		return setting.getValue();
	}

	public String loadSettingMode(String name) {
		Setting setting;
		try {
			setting = this.dao.loadSetting().get(name);
		}
		catch (SQLException e) {
			return null;
		}
		if (setting == null) {
			return null;
		}
		return setting.getMode();
	}

	public void setSettingValue(String name, String value) throws SQLException {
		Setting setting = this.dao.loadSetting().get(name);
		// Changes only the cached Setting; the database sees it after saveSetting, and only if its
		// mode is "rw".
		setting.setValue(value);
	}

	public void setSettingDisplay(String name, String display) throws SQLException {
		Setting setting = this.dao.loadSetting().get(name);
		setting.setDisplay(display);
	}

	public void setSettingMode(String name, String mode) throws SQLException {
		Setting setting = this.dao.loadSetting().get(name);
		setting.setMode(mode);
	}

	public void setSettingParent(String name, String parent) throws SQLException {
		Setting setting = this.dao.loadSetting().get(name);
		setting.setParent(parent);
	}

	public void setSettingModify(String name, String modify) throws SQLException {
		Setting setting = this.dao.loadSetting().get(name);
		setting.setModify(modify);
	}

	public void removeSetting(String name) throws SQLException {
		// Only the cache loses the entry; saveSetting never deletes rows, so the row remains in
		// the table.
		this.dao.loadSetting().remove(name);
	}

	public boolean addSettingValue(Setting setting) throws SQLException {
		Map<String, Setting> nyx = this.dao.loadSetting();
		// A duplicate name returns false and keeps the existing entry.
		if (nyx.containsKey(setting.getName())) {
			return false;
		}
		nyx.put(setting.getName(), setting);
		return true;
	}

	public void saveSetting() {
		try {
			// Writes the cached map; a load failure is logged, not thrown.
			this.dao.saveSetting(this.dao.loadSetting());
		}
		catch (SQLException e) {
			NyxException.logger.error(e.getMessage(), e);
		}
	}

	public void saveSetting(Map<String, Setting> setting) {
		this.dao.saveSetting(setting);
	}

	public Tieup loadTieup(long tieupCode) throws NyxException {
		return this.dao.loadTieup(tieupCode);
	}

	public List<Tieup> loadTieup(int offset, int limit, ConditionList conditions) throws SQLException, NyxException {
		return this.dao.loadTieup(offset, limit, conditions);
	}

	public void saveTieup(Tieup tieup) throws SQLException {
		this.dao.saveTieup(tieup);
	}

	public void deleteTieup(long tieupCode) {
		this.dao.deleteTieup(tieupCode);
	}

	public boolean isAdmin(String userId) throws SQLException {
		return isAdmin(this.dao.loadSetting(), userId);
	}

	public boolean isPersonalAdmin(String userId) throws SQLException {
		return isPersonalAdmin(this.dao.loadSetting(), userId);
	}

	/**
	 * The same check on a loaded setting map.
	 */
	public static boolean isAdmin(Map<String, Setting> nyx, String userId) {
		// A missing setting gives null, which never equals userId, so absent slots never match.
		if (userId.equals(value(nyx, "base_admin_main"))) {
			return true;
		}
		if (userId.equals(value(nyx, "base_admin_sub1"))) {
			return true;
		}
		if (userId.equals(value(nyx, "base_admin_sub2"))) {
			return true;
		}
		return false;
	}

	public static boolean isPersonalAdmin(Map<String, Setting> nyx, String userId) {
		if (userId.equals(value(nyx, "base_padmin_main"))) {
			return true;
		}
		if (userId.equals(value(nyx, "base_padmin_sub1"))) {
			return true;
		}
		if (userId.equals(value(nyx, "base_padmin_sub2"))) {
			return true;
		}
		return false;
	}

	private static String value(Map<String, Setting> nyx, String name) {
		Setting setting = nyx.get(name);
		return setting == null ? null : setting.getValue();
	}
}
