/*
 * Holds the NyxDao and caches the settings map. init creates the schema from the nyx_sql resource
 * bundle when nyx_setting cannot yet be queried, and loadSetting reads the settings once and then
 * serves the cached map.
 */
package jp.valsarel.common.db;

import java.sql.SQLException;
import java.util.Map;
import java.util.ResourceBundle;

import jp.valsarel.common.util.WebUtility;

public class NyxManager {

    private NyxDao dao;
    private Map<String, Setting> nyx;
    public final WebUtility webUtil = new WebUtility();

    public void setNyxDao(NyxDao dao) {
        this.dao = dao;
    }

    public void init() throws SQLException {

        if (dao.isInit()) {
            return;
        }

        ResourceBundle conf = ResourceBundle.getBundle("jp.valsarel.common.db.nyx_sql");
        // The bundle's sql entry holds all statements separated by ';'. A literal semicolon inside
        // a statement is written as <semicolon>, so "a<semicolon>b;c" runs "a;b" and then "c".
        String[] sql = conf.getString("sql").split(";");
        for (int i = 0; i < sql.length; i++) {
            if (sql[i] == null || sql[i].trim().length() <= 0) {
                continue;
            }
            dao.update(sql[i].replaceAll("<semicolon>", ";"));
        }
    }

    public Map<String, Setting> loadSetting() throws SQLException {
        // Cached after the first load and returned as is on every later call.
        if (nyx != null) {
            return nyx;
        }
        nyx = dao.loadSetting();
        return nyx;
    }

    public void saveSetting(Map<String, Setting> setting) {
        dao.saveSetting(setting);
    }

    public boolean isPostgreSQL() throws SQLException {
        Map<String, Setting> nyx = loadSetting();
        return "postgresql".equals(nyx.get("ca_jdbc_type").getValue());
    }

    public boolean isDerby() throws SQLException {
        Map<String, Setting> nyx = loadSetting();
        // Any ca_jdbc_type other than postgresql, including a missing value, counts as Derby.
        return "postgresql".equals(nyx.get("ca_jdbc_type").getValue()) ? false : true;
    }
}
