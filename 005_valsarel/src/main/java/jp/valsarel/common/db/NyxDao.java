/*
 * Gives direct JDBC access to the nyx_setting table and runs raw SQL for the rest of the db
 * package. Spring calls initTemplateConfig once the data source is set. That hook wraps the
 * inherited JdbcTemplate in a SimpleJdbcTemplate, which update, isInit and loadSetting share, so
 * none of them works before it has run. loadSetting reads every row, fills placeholder tokens in
 * each value with runtime library and kernel details, and returns a map keyed by setting name.
 * saveSetting writes back only settings whose mode is the default rw, updating by name and
 * inserting when no row matched.
 */
package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.NyxLicense;
import jp.valsarel.common.util.PkiUtility;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.postgresql.Driver;
import org.springframework.core.SpringVersion;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * DBダイレクトアクセス用
 * 
 */
public class NyxDao extends JdbcDaoSupport {

	/**
	 * Created in initTemplateConfig from the inherited JdbcTemplate; it is null until that hook
	 * has run.
	 */
	private SimpleJdbcTemplate simpleTemplate;

	/**
	 * Jdbcの初期設定
	 * 
	 * @see org.springframework.jdbc.core.support.JdbcDaoSupport#initTemplateConfig()
	 */
	protected void initTemplateConfig() {
		super.initTemplateConfig();
		// Must follow the super call, which prepares the JdbcTemplate that this wrapper delegates
		// to.
		this.simpleTemplate = new SimpleJdbcTemplate(this.getJdbcTemplate());
	}

	/**
	 * SQL文を実行するのみ
	 * 
	 * @param sql
	 */
	public int update(String sql) throws SQLException {
		if (NyxException.logger.isDebugEnabled()) {
			NyxException.logger.debug(sql);
		}
		return simpleTemplate.update(sql);
	}

	/**
	 * 初期状態か否かを返す
	 * 
	 * @return
	 */
	public boolean isInit() {
		try {
			// The condition 1=0 returns no rows, so the query only tests that nyx_setting can be
			// queried; any exception, such as a missing table, yields false.
			String sql = "select * from nyx_setting where 1=0";
			simpleTemplate.queryForList(sql);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * nyx_settingから全てのデータを読み込み(非公開フィールドも含む)
	 * 
	 * @return
	 */
	public Map<String, Setting> loadSetting() throws SQLException {

		/* 変換値はここで行う */
		String sql = "select * from nyx_setting order by parent,name";
		ParameterizedRowMapper<Setting> mapper = new ParameterizedRowMapper<Setting>() {
			private EmbeddedDriver derby = new EmbeddedDriver();
			private Driver pgsql = new Driver();
			// Driver versions are read once per loadSetting call, when this mapper is built, and
			// formatted as v<major>.<minor>; for example, major 10 and minor 4 give "v10.4".
			private String derby_version = "v" + derby.getMajorVersion() + "."
					+ derby.getMinorVersion();
			private String pgsql_version = "v" + pgsql.getMajorVersion() + "."
					+ pgsql.getMinorVersion();
			private String spring_version = SpringVersion.getVersion();

			public Setting mapRow(ResultSet rs, int rowNum) throws SQLException {
				String value = rs.getString("value");

				// A null column becomes an empty string so the replace chain below never sees
				// null; each token is replaced everywhere it occurs in the value.
				value = value == null ? "" : value;
				value = value.replace("${spring_version}", spring_version);
				value = value.replace("${derby_version}", derby_version);
				value = value.replace("${pgsql_version}", pgsql_version);
				value = value.replace("${crypt_version}", PkiUtility
						.getProviderVersion());
				value = value.replace("${license_limit}", NyxLicense
						.getLicenseLimit());
				value = value.replace("${kernel_title}", "Nyx Kernel");
				value = value.replace("${kernel_version}", "0.5.5");
				value = value.replace("${kernel_copy}",
						"Copyright (C) 2005-2008 Nyx Project. All right reserved.");
				value = value.replace("${kernel_owner}", "J.Doe at 2005-th");
				value = value.replace("${kernel_extjs}", "Ext 2.0 by extjs.com");

				Setting ret = new Setting(rs.getString("name"), rs
						.getString("parent"), rs.getString("mode"), rs
						.getString("modify"), value, rs.getString("display"));
				return ret;
			}

		};
		List<Setting> res = simpleTemplate.query(sql, mapper);
		// Rows are keyed by name, so if two rows share a name the later one in parent,name order
		// replaces the earlier; the TreeMap then orders keys by name alone.
		SettingMap<String, Setting> ret = new SettingMap<String, Setting>();

		int count = res.size();
		for (int i = 0; i < count; i++) {
			Setting setting = (Setting) res.get(i);
			ret.put(setting.getName(), setting);
		}

		return ret;
	}

	/**
	 * nyx_settingへpublicフィールドを全て書き込み
	 * 
	 * @param setting
	 */
	public void saveSetting(Map<String, Setting> setting) {

		Iterator<String> keys = setting.keySet().iterator();
		JdbcTemplate template = getJdbcTemplate();
		while (keys.hasNext()) {

			String key = keys.next();
			Setting s = setting.get(key);

			// UPDATE
			String updateSql = "update nyx_setting set value=? where name=?";
			// Only read-write settings are written; rows of any other mode are skipped entirely.
			if (Setting.DEFAULT_MODE.equals(s.getMode())) {
				int cnt = template.update(updateSql, new Object[] {
						s.getValue(), s.getName() }, new int[] { Types.VARCHAR,
						Types.VARCHAR });
				if (NyxException.logger.isDebugEnabled()) {
					StringBuffer sql = new StringBuffer("update nyx_setting");
					sql.append(" set value='").append(s.getValue()).append("'");
					sql.append(" where name='").append(s.getName()).append("'");
					NyxException.logger.debug(sql.toString());
				}

				// INSERT
				if (cnt <= 0) {
					String insertSql = "insert into nyx_setting(name, parent, mode, modify, value, display) values(?, ?, ?, ?, ?, ?)";
					template.update(insertSql, new Object[] { s.getName(),
							s.getParent(), s.getMode(), s.getModify(),
							s.getValue(), s.getDisplay() }, new int[] {
							Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
							Types.VARCHAR, Types.VARCHAR, Types.VARCHAR });
					if (NyxException.logger.isDebugEnabled()) {
						StringBuffer sql = new StringBuffer(
								"insert into nyx_setting(name, parent, mode, modify, value, display) values(");
						sql.append("'").append(s.getName()).append("'");
						sql.append(",'").append(s.getParent()).append("'");
						sql.append(",'").append(s.getMode()).append("'");
						sql.append(",'").append(s.getModify()).append("'");
						sql.append(",'").append(s.getValue()).append("'");
						sql.append(",'").append(s.getDisplay()).append("'");

						NyxException.logger.debug(sql.toString());
					}
				}
			}
		}
	}
}
