/*
 * Keeps the settings table and the tie-up records in the database, reading and writing them
 * through Spring JDBC templates. initTemplateConfig builds the templates and the Tieup row mapper
 * that the tie-up queries use. loadSetting reads every setting once into a map held in the nyx
 * field and hands out that same map, so callers change it in place and saveSetting writes it back.
 * clearCashe drops the map so the next load reads the table again. Tie-ups are read together with
 * their ext rows and saved by trying an update first, then inserting under a new sequence code.
 */
package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valsarel.NyxException;
import jp.valsarel.NyxLicense;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.common.util.WebUtility;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.postgresql.Driver;
import org.springframework.core.SpringVersion;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class NyxDao extends BaseDao {

	/**
	 * Row mapper for nyx_tieup rows; it is assigned only in initTemplateConfig, so both loadTieup
	 * variants rely on that having run.
	 */
	private ParameterizedRowMapper<Tieup> tieupMapper;

	private WebUtility webUtil = new WebUtility();

	@Override
	protected void initTemplateConfig() {
		// The inherited setup runs first, and then both templates below wrap the JdbcTemplate from
		// getJdbcTemplate, so they share its data source.
		super.initTemplateConfig();

		this.simpleTemplate = new SimpleJdbcTemplate(getJdbcTemplate());
		this.namedTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());

		// Builds a plain Tieup, which XML-RPC clients can deserialize. The inherited mapRow fills
		// the common columns first, and then the tieup_* columns are copied.
		tieupMapper = new DefaultParameterizedRowMapper<Tieup>() {

			@Override
			public Tieup mapRow(ResultSet rs, int rowNum) throws SQLException {
				Tieup ret = new Tieup();

				mapRow(ret, rs, rowNum);
				ret.setTieupCode(rs.getLong("tieup_code"));
				ret.setTieupName(rs.getString("tieup_name"));
				ret.setTieupType(rs.getString("tieup_type"));
				ret.setTieupUse(rs.getString("tieup_use"));
				ret.setTieupProtocol(rs.getString("tieup_protocol"));
				ret.setTieupModify(rs.getString("tieup_modify"));
				ret.setTieupServer(rs.getString("tieup_server"));
				ret.setTieupNote(rs.getString("tieup_note"));
				return ret;
			}
		};
	}

	@Override
	public int update(String sql) throws SQLException {
		if (verbose) {
			NyxException.logger.debug(sql);
		}
		// Runs the statement with no bind arguments, so any values must already be inside the
		// text.
		return this.simpleTemplate.update(sql);
	}

	/**
	 * Binds args to the ? markers in order and returns one map per row, keyed by column label;
	 * NyxManager.init reads the check counts through this.
	 */
	protected List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
		if (verbose) {
			NyxException.logger.debug(sql);
		}
		return this.simpleTemplate.queryForList(sql, args);
	}

	/**
	 * Returns true only when the stored kernel_lastboot time is not earlier than now. Otherwise it
	 * stamps the current time and returns false. For example, a stored time one minute ago makes
	 * now.after(last) true, so the row is rewritten and the result is false.
	 */
	public boolean isInit() {
		try {
			List<Map<String, Object>> line = this.simpleTemplate.queryForList("select VALUE from nyx_setting where name='kernel_lastboot'");
			Calendar now = webUtil.calUtil.getCalendar();
			// An update changes nothing when the row is missing, so this branch stamps no time and
			// does not create the row.
			if (line.size() <= 0) {
				String lastStr = webUtil.calUtil.formatCalendar(now, "yyyy/MM/dd HH:mm:ss");
				this.simpleTemplate.update("update nyx_setting set value=? where name=?", lastStr, "kernel_lastboot");
				return false;
			}
			else {
				// A null VALUE throws here; the catch below then returns false.
				String lastStr = line.get(0).get("VALUE").toString();
				if (webUtil.textUtil.isEmpty(lastStr)) {
					lastStr = webUtil.calUtil.formatCalendar(now, "yyyy/MM/dd HH:mm:ss");
					this.simpleTemplate.update("update nyx_setting set value=? where name=?", lastStr, "kernel_lastboot");
					return false;
				}
				else {
					Calendar last = webUtil.calUtil.parseCalendar(lastStr, "yyyy/MM/dd HH:mm:ss");
					// True when the stored time equals or follows now.
					if (!now.after(last)) {
						return true;
					}
					else {
						lastStr = webUtil.calUtil.formatCalendar(now, "yyyy/MM/dd HH:mm:ss");
						this.simpleTemplate.update("update nyx_setting set value=? where name=?", lastStr, "kernel_lastboot");
						return false;
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure, including a text that cannot be parsed, yields false, possibly without
			// a new stamp.
			return false;
		}
	}

	/**
	 * Cached settings keyed by name; null means not loaded yet.
	 */
	private Map<String, Setting> nyx;

	public Map<String, Setting> loadSetting() throws SQLException {

		// Returns the same instance each time, so edits made through it stay visible until
		// clearCashe.
		if (nyx != null) {
			return nyx;
		}

		List<Setting> res = this.simpleTemplate.query("select * from nyx_setting order by parent,name", new ParameterizedRowMapper<Setting>() {

			// These fields are built once per mapper, that is, once per table read. A driver with
			// major 10 and minor 4 gives "v10.4".
			private EmbeddedDriver derby		= new EmbeddedDriver();
			private Driver		  pgsql			= new Driver();
			private String		  derby_version = "v" + derby.getMajorVersion() + "." + derby.getMinorVersion();
			private String		  pgsql_version	= "v" + pgsql.getMajorVersion() + "." + pgsql.getMinorVersion();
			private String		  spring_version= SpringVersion.getVersion();

			@Override
			public Setting mapRow(ResultSet rs, int rowNum) throws SQLException {

				// The Setting stores the value with its placeholders replaced.
				String v = rs.getString("value");
				v = webUtil.textUtil.nvl(v);
				// String.replace is literal and replaces every occurrence; placeholders not listed
				// here stay in the text as written.
				v = v.replace("${spring_version}", spring_version);
				v = v.replace("${derby_version}", derby_version);
				v = v.replace("${pgsql_version}", pgsql_version);
				v = v.replace("${crypt_version}", PkiUtility.getProviderVersion());
				v = v.replace("${license_limit}", NyxLicense.getLicenseLimit());
				v = v.replace("${kernel_title}", "Nyx Kernel");
				v = v.replace("${kernel_version}", "0.6.2");
				v = v.replace("${kernel_copy}", "Copyright (c) 2009 Example Corp Powered by NyxKernel., All right reserved.");
				v = v.replace("${kernel_owner}", "J.Doe at 2005-th");
				v = v.replace("${kernel_extjs}", "no use");
				v = v.replace("${kernel_jquery}", "jQuery 1.3.2 by jquery.com");

				Setting ret = new Setting();
				ret.setName(rs.getString("name"));
				ret.setParent(rs.getString("parent"));
				ret.setMode(rs.getString("mode"));
				ret.setModify(rs.getString("modify"));
				ret.setDisplay(rs.getString("display"));
				ret.setValue(v);
				return ret;
			}
		});

		// The map is created only after all rows are mapped, so a failed query leaves nyx null and
		// the next call tries again.
		nyx = new SettingMap<String, Setting>();

		for (int i = 0, n = res.size(); i < n; i++) {
			Setting c = res.get(i);
			// Rows with the same name replace one another; the last one read wins.
			nyx.put(c.getName(), c);
		}
		return nyx;
	}

	/**
	 * Writes back only entries whose mode is "rw". Each is updated by its Setting name rather than
	 * by the map key, and when no row matches, the whole row is inserted.
	 */
	public void saveSetting(Map<String, Setting> setting) {

		Set<String> ready = setting.keySet();
		Iterator<String> ki = ready.iterator();
		int r;
		JdbcTemplate t = getJdbcTemplate();
		while (ki.hasNext()) {
			String k = ki.next();
			Setting v = setting.get(k);
			if (!"rw".equals(v.getMode())) {
				continue;
			}
			// Explicit VARCHAR types let null values bind.
			r = t.update("update nyx_setting set value=? where name=?", new Object[]{ v.getValue(), v.getName() }, new int[]{ Types.VARCHAR, Types.VARCHAR });
			if (verbose) {
				// The logged text inlines the values for reading only; the statement itself ran
				// with bound parameters.
				String sql = new StringBuffer().append("update nyx_setting set value='").append(v.getValue()).append("'").append(" where name='").append(v.getName()).append("'").toString();
				NyxException.logger.debug(sql);
			}
			// Zero rows updated means no row carries that name yet.
			if (r <= 0) {
				t.update("insert into nyx_setting(name, parent, mode, modify, value, display) values(?, ?, ?, ?, ?, ?)"
					, new Object[]{ v.getName(), v.getParent(), v.getMode(), v.getModify(), v.getValue(), v.getDisplay() }
					, new int[]{ Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR });

				if (verbose) {
					String sql = new StringBuffer().append("insert into nyx_setting(name, parent, mode, modify, value, display) values(")
					.append("'").append(v.getName())
					.append("'").append(",'").append(v.getParent())
					.append("'").append(",'").append(v.getMode())
					.append("'").append(",'").append(v.getModify())
					.append("'").append(",'").append(v.getValue())
					.append("'").append(",'").append(v.getDisplay())
					.append("'").toString();
					NyxException.logger.debug(sql);
				}
			}
		}
	}

	/**
	 * Reads the ext rows, then the main row. queryForObject throws when there is no row, and any
	 * failure leads to an empty Tieup carrying only the given code, so callers never get null.
	 */
	protected Tieup loadTieup(long tieupCode) throws NyxException {

		Tieup ret = null;
		try {
			List<Ext> ext = this.simpleTemplate.query(
					"select * from nyx_tieup_ext where tieup_code=?"
					, extMapper
					, new Object[]{ tieupCode });

			ret = this.simpleTemplate.queryForObject(
					"select * from nyx_tieup where tieup_code=?"
					, tieupMapper
					, new Object[]{ tieupCode });

			// Ext entries are keyed by field name; a later entry with the same name replaces an
			// earlier one.
			Map<String, Ext> extMap = ret.getExt();
			for (Ext ex : ext) {
				extMap.put(ex.getFieldName(), ex);
			}
		}
		catch (Exception e) {
			ret = new Tieup();
			ret.setTieupCode(tieupCode);
		}

		return ret;
	}

	/**
	 * Fetches one page of codes sorted by tieup_name, then loads each code on its own at two
	 * queries per code. A page of 20 codes costs 40 more queries and keeps the page order.
	 */
	protected List<Tieup> loadTieup(int offset, int limit, ConditionList conditions) throws SQLException, NyxException {

		List<Long> ids = loadLong("tieup_code", "nyx_tieup", conditions, offset, limit, "tieup_name");

		if (ids.size() <= 0) {
			return new ArrayList<Tieup>();
		}

		List<Tieup> ret = new ArrayList<Tieup>();
		Tieup t;

		for (Long id : ids) {
			t = loadTieup(id);
			ret.add(t);
		}

		return ret;
	}

	/**
	 * Updates by tieupCode. If no row matched, it takes a new code from the sequence and inserts.
	 * Either way it then saves the ext rows and the SSO defaults.
	 */
	protected void saveTieup(Tieup tieup) throws SQLException {

		int r = this.namedTemplate.update(
			"update nyx_tieup set "
			+ "tieup_name=:tieupName, tieup_type=:tieupType, tieup_use=:tieupUse, "
			+ "tieup_protocol=:tieupProtocol, tieup_modify=:tieupModify, "
			+ "tieup_server=:tieupServer, tieup_note=:tieupNote"
			+ " where tieup_code=:tieupCode"
			, new BeanPropertySqlParameterSource(tieup));

		if (r > 0) {
			saveExt("nyx_tieup_ext", "tieup_code", tieup.getTieupCode(), tieup.getExt(), tieup);
			saveSsoDefault("nyx_tieup", "tieup_code", tieup.getTieupCode(), tieup);
		}
		else {
			long seq = nextSequence("nyx_tieup_tieup_code_seq");
			// The caller's object gets the new code, replacing any code it held that had no row.
			tieup.setTieupCode(seq);

			this.namedTemplate.update(
				"insert into nyx_tieup"
					+ "(tieup_code,tieup_name,tieup_type,tieup_use,tieup_protocol,tieup_modify,tieup_server,tieup_note)"
					+ " values(:tieupCode,:tieupName,:tieupType,:tieupUse,:tieupProtocol,:tieupModify,:tieupServer,:tieupNote)"
				, new BeanPropertySqlParameterSource(tieup));

			saveExt("nyx_tieup_ext", "tieup_code", tieup.getTieupCode(), tieup.getExt(), tieup);
			saveSsoDefault("nyx_tieup", "tieup_code", tieup.getTieupCode(), tieup);
		}
	}

	protected void deleteTieup(long tieupCode) {
		// Ext rows go first, so no ext row is left pointing at a deleted tie-up.
		this.simpleTemplate.update("delete from nyx_tieup_ext where tieup_code=?", tieupCode);
		this.simpleTemplate.update("delete from nyx_tieup where tieup_code=?", tieupCode);
	}

	@Override
	public void clearCashe() {
		// The next loadSetting reads the table again; edits to the old map that were never saved
		// are lost.
		this.nyx = null;
	}

	@Override
	public boolean isPostgreSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean isDerby() throws SQLException {
		return true;
	}

}
