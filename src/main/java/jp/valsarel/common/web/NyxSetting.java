/*
 * Holds settings by name in a map; setNyx stores the caller's map itself, not a copy.
 */
package jp.valsarel.common.web;

import java.util.HashMap;
import java.util.Map;

import jp.valsarel.common.db.Setting;

/**
 * Nyx設定保持
 */
public class NyxSetting {
	private Map<String, Setting> nyx = new HashMap<String, Setting>();

	public Map<String, Setting> getNyx() {
  	return this.nyx;
  }

	public void setNyx(Map<String, Setting> nyx) {
  	this.nyx = nyx;
  }
}
