/*
 * Holds settings in a TreeMap keyed by name, so the names stay sorted. It offers the same lookups,
 * edits and admin checks as NyxManager, but on its own map rather than the DAO cache. Getters
 * return null for unknown names, while the setters throw NyxException naming the missing setting.
 */
package jp.valsarel.common.db;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(datasource = "nyxDataSource")
public class NyxSetting extends AbstractOnDemandLoad<NyxSetting> {

	private Map<String, Setting> settingMap = new TreeMap<String, Setting>();

	/**
	 * Returns the live map, so changes made through it edit this object's settings.
	 */
	@ReleatedColumn(name = "settingMap", queryTableName = "", mapKeyMethodName = "getName")
	public Map<String, Setting> getSettingMap() {
		return this.settingMap;
	}

	public String getSettingValue(String name) {

		Setting s = getSettingMap().get(name);
		if (s == null) {
			return null;
		}
		return s.getValue();
	}

	public String getSettingMode(String name) {

		Setting s = getSettingMap().get(name);
		if (s == null) {
			return null;
		}
		return s.getMode();
	}

	public String getSettingParent(String name) {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			return null;
		}
		return s.getParent();
	}

	/**
	 * Unknown names throw instead of creating a Setting.
	 */
	public void setSettingValue(String name, String value) throws NyxException {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			throw new NyxException(name + " setting not found.");
		}
		s.setValue(value);
	}

	public void setSettingDisplay(String name, String display) throws NyxException {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			throw new NyxException(name + " setting not found.");
		}
		s.setDisplay(display);
	}

	public void setSettingMode(String name, String mode) throws NyxException {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			throw new NyxException(name + " setting not found.");
		}
		s.setMode(mode);
	}

	public void setSettingParent(String name, String parent) throws NyxException {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			throw new NyxException(name + " setting not found.");
		}
		s.setParent(parent);
	}

	public void setSettingModify(String name, String modify) throws NyxException {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			throw new NyxException(name + " setting not found.");
		}
		s.setModify(modify);
	}

	public void removeSetting(String name) {
		// Removing an absent name does nothing.
		getSettingMap().remove(name);
	}

	public boolean addSettingValue(Setting setting) throws SQLException {

		// Returns false and keeps the stored entry when the name is already present.
		if (getSettingMap().containsKey(setting.getName())) {
			return false;
		}
		getSettingMap().put(setting.getName(), setting);
		return true;
	}

	/**
	 * True when userId equals any of base_admin_main, base_admin_sub1 or base_admin_sub2. A
	 * missing setting reads as null and so never matches.
	 */
	public boolean isAdmin(String userId) {
		if (userId.equals(this.getSettingValue("base_admin_main"))) {
			return true;
		}
		if (userId.equals(this.getSettingValue("base_admin_sub1"))) {
			return true;
		}
		if (userId.equals(this.getSettingValue("base_admin_sub2"))) {
			return true;
		}
		return false;
	}

	/**
	 * Same three-slot match as isAdmin, but against the base_padmin_* settings.
	 */
	public boolean isPersonalAdmin(String userId) {
		if (userId.equals(this.getSettingValue("base_padmin_main"))) {
			return true;
		}
		if (userId.equals(this.getSettingValue("base_padmin_sub1"))) {
			return true;
		}
		if (userId.equals(this.getSettingValue("base_padmin_sub2"))) {
			return true;
		}
		return false;
	}
}
