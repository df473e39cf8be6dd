/*
 * Base for Spring JDBC DAOs. It builds SQL text from table and column names passed by callers,
 * binds values through SimpleJdbcTemplate, and branches on getNyxManager().isPostgreSQL() for
 * paging and sequences. initTemplateConfig creates three row mappers; each fills the shared audit
 * columns through DefaultParameterizedRowMapper, then its type's own columns. genWhereString turns
 * a ConditionList into a where clause plus a matching parameter list for the load methods. The
 * save methods write child rows and then the shared columns through saveSsoDefault.
 */
package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * <p>
 * 説明 : JDBC DAO基底クラス
 * </p>
 */
public abstract class BaseDao extends JdbcDaoSupport {

	// ユーティリティー
	/** カレンダーユーティリティー */
	protected final static CalendarUtility calUtil;
	/** テキストユーティリティー */
	protected final static TextUtility txtUtil;

	// DAO
	/** シンプルJDBCテンプレート */
	protected SimpleJdbcTemplate simpleTemplate;
	/** 名前付きパラメーターJDBCテンプレート */
	protected NamedParameterJdbcTemplate namedTemplate;

	static {
		// These are shared by every subclass instance: saveSsoDefault and saveExt take timestamps
		// from calUtil, and genWhereString uses txtUtil.
		calUtil = new CalendarUtility();
		txtUtil = new TextUtility();
	}

	/**
	 * コンストラクター
	 */
	protected BaseDao() {
	}

	/**
	 * コンストラクター
	 */
	protected BaseDao(final SimpleJdbcTemplate simpleTemplate,
			final NamedParameterJdbcTemplate namedTemplate) {
		this.simpleTemplate = simpleTemplate;
		this.namedTemplate = namedTemplate;
		// Called here so the mappers exist when a DAO is built through this constructor; Spring's
		// JdbcDaoSupport also calls this hook when its data source or template is set.
		this.initTemplateConfig();
	}

	/**
	 * (オーバーライドしたらsuper付けること！)
	 */
	@Override
	protected void initTemplateConfig() {
		// Runs the superclass setup first; a subclass override that skips super leaves extMapper,
		// accessUserMapper and accessContextMapper null.
		super.initTemplateConfig();
		///////////////////////////////////////////////////////////////////////
		// Ext
		///////////////////////////////////////////////////////////////////////
		extMapper = new DefaultParameterizedRowMapper<Ext>() {
			public Ext mapRow(ResultSet rs, int rowNum) throws SQLException {
				Ext ret = new Ext();
				// Fills the audit columns shared by all models before the Ext-specific field
				// columns.
				super.mapRow(ret, rs, rowNum);
				ret.setFieldName(rs.getString("field_name"));
				ret.setFieldValue(rs.getString("field_value"));
				ret.setFieldType(rs.getString("field_type"));
				ret.setFieldModify(rs.getString("field_modify"));
				ret.setFieldDisplay(rs.getString("field_display"));
				return ret;
			}
		};
		///////////////////////////////////////////////////////////////////////
		// AccessUser
		///////////////////////////////////////////////////////////////////////
		accessUserMapper = new DefaultParameterizedRowMapper<AccessUser>() {
			public AccessUser mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				AccessUser ret = new AccessUser();
				super.mapRow(ret, rs, rowNum);
				ret.setVerifyUserId(rs.getString("verify_user_id"));
				ret.setVerifyUserName(rs.getString("verify_user_name"));
				return ret;
			}
		};
		///////////////////////////////////////////////////////////////////////
		// AccessContext
		///////////////////////////////////////////////////////////////////////
		accessContextMapper = new DefaultParameterizedRowMapper<AccessContext>() {
			public AccessContext mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				AccessContext ret = new AccessContext();
				super.mapRow(ret, rs, rowNum);
				ret.setVerifyContextCode(rs.getInt("verify_context_code"));
				ret.setVerifyContextName(rs.getString("verify_context_name"));
				return ret;
			}
		};

	}

	/** Extマッパー */
	protected ParameterizedRowMapper<Ext> extMapper;
	/** アクセスユーザーマッパー */
	protected ParameterizedRowMapper<AccessUser> accessUserMapper;
	/** アクセスコンテキストマッパー */
	protected ParameterizedRowMapper<AccessContext> accessContextMapper;

	/**
	 * SQLアップデートを実行します。
	 */
	public int update(String sql) throws SQLException {
		// Only the SQL text is logged, and only at debug level; bound values are not logged.
		if (NyxException.logger.isDebugEnabled()) {
			NyxException.logger.debug(sql);
		}

		return this.simpleTemplate.update(sql);
	}

	/**
	 * パラメーター付きSQLアップデートを実行します。
	 */
	public int update(String macroSql, Object... params) {
		if (NyxException.logger.isDebugEnabled()) {
			NyxException.logger.debug(macroSql);
		}

		return this.simpleTemplate.update(macroSql, params);
	}

	/**
	 * カラムを文字列リストで読み込みます。
	 */
	protected List<String> loadString(final String coloum, String table,
			ConditionList conditions, int offset, int limit, String orderColoum) throws SQLException {
		ArrayList<Object> cond = new ArrayList<Object>();
		// cond first receives one value per where placeholder, so offset and limit appended next
		// line up with the two trailing placeholders. For example, one condition yields [v,
		// offset, limit] for "... where c = ? order by o offset ? limit ?".
		String where = genWhereString(conditions, cond);
		if (this.getNyxManager().isPostgreSQL()) {
			cond.add(offset);
			cond.add(limit);
			return this.simpleTemplate.query("select " + coloum + " from " + table
							+ where + " order by " + orderColoum
							+ " offset ? limit ?", new ParameterizedRowMapper<String>() {
						public String mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							// getString reads by column label, so coloum must name a column the
							// result set exposes under that label.
							return rs.getString(coloum);
						}

					}, cond.toArray());
		} else {
			// Other databases get no paging clause, so all matching rows come back regardless of
			// offset and limit.
			return this.simpleTemplate.query("select " + coloum + " from " + table
					+ where + " order by " + orderColoum, new ParameterizedRowMapper<String>() {
				public String mapRow(ResultSet rs, int rowNum)
				throws SQLException {
					return rs.getString(coloum);
				}
			}, cond.toArray());
		}
	}

	/**
	 * カラムを文字列リストで読み込みます。
	 */
	public List<String> loadString(final String coloum, String table,
										   String whereKey, int whereVal) {
		// Only whereVal is bound; the column, table and key names go into the SQL text as given.
		return this.simpleTemplate.query("select " + coloum + " from " + table
						+ " where " + whereKey + "=?",
						new ParameterizedRowMapper<String>() {
							public String mapRow(ResultSet rs, int rowNum)
									throws SQLException {
								return rs.getString(coloum);
							}

						}, whereVal);
	}

	/**
	 * カラムを整数値リストで読み込みます。
	 */
	protected List<Integer> loadInt(final String coloum, String table,
	ConditionList conditions, int offset, int limit, String orderColoum) throws SQLException {
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = genWhereString(conditions, cond);
		if (this.getNyxManager().isPostgreSQL()) {
			cond.add(offset);
			cond.add(limit);
			return this.simpleTemplate.query("select " + coloum + " from " + table
							+ where + " order by " + orderColoum
							+ " offset ? limit ?", new ParameterizedRowMapper<Integer>() {
						public Integer mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							// rs.getInt returns 0 for SQL NULL, so null cells appear as 0 in the
							// list.
							return rs.getInt(coloum);
						}

					}, cond.toArray());
		} else {
			return this.simpleTemplate.query("select " + coloum + " from " + table
							+ where + " order by " + orderColoum, new ParameterizedRowMapper<Integer>() {
						public Integer mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							return rs.getInt(coloum);
						}

					}, cond.toArray());
		}
	}

	/**
	 * カラムを整数値リストで読み込みます。
	 */
	public List<Integer> loadInt(final String coloum, String table,
			String whereKey, int whereVal) {
		return this.simpleTemplate.query("select " + coloum + " from " + table
						+ " where " + whereKey + "=?",
						new ParameterizedRowMapper<Integer>() {
							public Integer mapRow(ResultSet rs, int rowNum)
									throws SQLException {
								return rs.getInt(coloum);
							}

						}, whereVal);
	}

	/**
	 * カラムの最大値を読み込みます。
	 */
	public int loadMaxInt(final String coloum, String table) {
		return this.simpleTemplate.queryForInt("select max(" + coloum
						+ ") from " + table);
	}

	/**
	 * 指定条件に該当するデータのカウントを取得します。
	 */
	public int loadDataCount(String table, ConditionList conditions) {
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = genWhereString(conditions, cond);
		// With no usable conditions, where is empty and the count covers the whole table.
		return this.simpleTemplate.queryForInt("select count(*) from " + table
						+ where, cond.toArray());
	}

	/**
	 * 検索文字列を生成します。
	 */
	protected static String genWhereString(ConditionList conditions,
			List<Object> cond) {
		// For example, conditions (name, "=", "a"), null, (age, ">", 3) give " where name = ? and
		// age > ?" and add "a" then 3 to cond. The null entry is skipped, and the leading space
		// lets callers append the result straight after the table name.
		StringBuffer where = new StringBuffer();
		if (conditions != null) {
			for (Condition c : conditions) {
				if (c == null) {
					continue;
				}
				String k = c.getColoumName();
				// A condition with an empty column name adds neither text nor a value, which keeps
				// the placeholders and cond aligned.
				if(txtUtil.isEmpty(k)){
					continue;
				}
				// The first kept condition opens the clause; each later one is joined with and.
				if (where.length() <= 0) {
					where.append(" where ");
				} else {
					where.append(" and ");
				}
				where.append(k).append(" ").append(c.getOperate()).append(" ?");
				cond.add(c.getColoumValue());
			}
		}
		// Null or fully skipped conditions return an empty string, so no where clause is added.
		return where.toString();
	}

	/**
	 * queryForListを実行します。
	 */
	public List<Map<String, Object>> loadList(String macroSql, Object... params) {
		if (NyxException.logger.isDebugEnabled()) {
			NyxException.logger.debug(macroSql);
		}

		// queryForList returns one map per row, keyed by column name.
		return this.simpleTemplate.queryForList(macroSql, params);
	}

	/**
	 * queryForMapを実行します。
	 */
	public Map<String, Object> loadMap(String macroSql, Object... params) {
		if (NyxException.logger.isDebugEnabled()) {
			NyxException.logger.debug(macroSql);
		}

		// queryForMap expects exactly one row; Spring throws
		// IncorrectResultSizeDataAccessException otherwise.
		return this.simpleTemplate.queryForMap(macroSql, params);
	}

	/**
	 * 次のシーケンス値を取得します。
	 */
	public int nextSequence(String sequenceName) throws SQLException {
		// On PostgreSQL the sequence name is bound as a string to nextval; other databases treat
		// sequenceName as a table with a seq column.
		if (this.getNyxManager().isPostgreSQL()) {
			return this.simpleTemplate.queryForInt("select nextval(?)",
					sequenceName);
		} else {
			// Increments seq in every row of the table, then reads the largest value as the new
			// number; for example, seq 41 becomes 42 and 42 is returned.
			this.update("update " + sequenceName + " set seq=seq+1");
			return this.simpleTemplate.queryForInt("select max(seq) from " + sequenceName);
		}
	}

	/**
	 * 現在のシーケンス値を取得します。
	 */
	public int currSequence(String sequenceName) throws SQLException {
		if (this.getNyxManager().isPostgreSQL()) {
			// currval reports the value this session last got from nextval, so on PostgreSQL
			// nextSequence must run first in the same session.
			return this.simpleTemplate.queryForInt("select currval(?)", sequenceName);
		} else {
			// Reads the current maximum without incrementing it.
			return this.simpleTemplate.queryForInt("select max(seq) from " + sequenceName);
		}
	}

	/**
	 * 認証用のデータを保存します。
	 */
	protected void saveSsoDefault(String table, String whereKey,
			Object whereValue, DefaultModel def) {
		// The model's lastUpdate is set to now before the write, so the object and the stored
		// last_update match.
		Calendar cal = calUtil.getCalendar();
		def.setLastUpdate(cal);
		// The update matches on whereKey alone, so every row for whereValue receives these common
		// values.
		this.simpleTemplate.update("update " + table+ " set "
						+ "verify_startdate=? ,verify_enddate=? "
						+ ",regist_uid=? ,update_uid=? ,last_update=? ,enable=? where "
						+ whereKey + "=?",
						new Object[] { def.getVerifyStartdate(),
								def.getVerifyEnddate(), def.getRegistUid(),
								def.getUpdateUid(), def.getLastUpdate(), def.getEnableString(), whereValue });
	}

	/**
	 * Ext情報を保存します。
	 */
	protected void saveExt(String table, String whereKey, Object whereValue,
			Map<String, Ext> ext) {
		// Each map entry becomes one row, keyed by whereValue and field name.
		for (Iterator<String> keys = ext.keySet().iterator(); keys.hasNext();) {
			String k = keys.next();
			Ext ex = ext.get(k);
            // Entries flagged by isSessionDisable are neither updated nor inserted.
            if (ex.isSessionDisable()) {
                continue;
            }
			int n = this.simpleTemplate.update("update " + table
							+ " set field_value=?, field_type=?, field_modify=?,"
							+ " field_display=? where " + whereKey + "=? and field_name=?",
							new Object[] { ex.getFieldValue(),
									ex.getFieldType(), ex.getFieldModify(),
									ex.getFieldDisplay(), whereValue, ex.getFieldName() });
			// A count of zero means no row exists yet for this key and field name, so one is
			// inserted; together the two statements act as an upsert.
			if (n <= 0) {
				this.simpleTemplate.update("insert into " + table
								+ "(" + whereKey + ", field_name, field_value,"
								+ " field_type, field_modify, field_display)"
								+ " values(?, ?, ?, ?, ?, ?)",
								new Object[] { whereValue,
										ex.getFieldName(), ex.getFieldValue(),
										ex.getFieldType(), ex.getFieldModify(),
										ex.getFieldDisplay() });
			}
			// Writes the common columns to this entry's row only.
			ex.setLastUpdate(calUtil.getCalendar());
			// Runs after the update or insert above, so the row exists when its audit columns are
			// written.
			this.simpleTemplate.update("update " + table + " set "
							+ "verify_startdate=? ,verify_enddate=? "
							+ ",regist_uid=? ,update_uid=? ,last_update=? ,enable=? where "
							+ whereKey + "=? and field_name=?",
							new Object[] { ex.getVerifyStartdate(),
									ex.getVerifyEnddate(), ex.getRegistUid(),
									ex.getUpdateUid(), ex.getLastUpdate(), ex.getEnableString(),
									whereValue, ex.getFieldName() });
		}
	}

	/**
	 * アクセス可能ユーザーを保存します。
	 */
	protected void saveAccessUser(String table, String whereKey,
			Object whereValue, java.util.Set<AccessUser> accessUser) {
		// Deleting first makes the stored rows match the set exactly; an empty set leaves no rows
		// for whereValue.
		this.simpleTemplate.update("delete from " + table+ " where " + whereKey + "=?", whereValue);
		Iterator<AccessUser> ac = accessUser.iterator();
		while (ac.hasNext()) {
			AccessUser a = ac.next();
			this.simpleTemplate.update("insert into " + table+ "(" + whereKey + ", verify_user_id)"
							+ " values(?, ?)",
							new Object[] { whereValue, a.getVerifyUserId() });
			// Fills the audit columns for whereValue after each insert.
			saveSsoDefault(table, whereKey, whereValue, a);
		}
	}

	/**
	 * アクセス可能コンテキストを保存します。
	 */
	protected void saveAccessContext(String table, String whereKey,
			Object whereValue, java.util.Set<AccessContext> accessContext) {
		// Uses the same replace-all pattern as saveAccessUser, storing each context's code.
		this.simpleTemplate.update("delete from " + table + " where " + whereKey + "=?", whereValue);
		Iterator<AccessContext> ac = accessContext.iterator();
		while (ac.hasNext()) {
			AccessContext a = ac.next();
			this.simpleTemplate.update("insert into " + table + "(" + whereKey + ", verify_context_code)"
							+ " values(?, ?)", new Object[] { whereValue, a.getVerifyContextCode() });
			saveSsoDefault(table, whereKey, whereValue, a);
		}
	}

	/**
	 * リレーション情報を保存します。
	 */
	protected void saveRef(String table, String upKey,
			String upParam, String whereKey, Object whereValue,
			java.util.Set<? extends DefaultModel> ref) {
		this.simpleTemplate.update("delete from " + table + " where " + whereKey + "=?", whereValue);
		for (DefaultModel r : ref) {
			// Reads the upParam property from each model bean, together with its SQL type, so the
			// JDBC type is set explicitly on the inserted value.
			BeanPropertySqlParameterSource src = new BeanPropertySqlParameterSource(r);
			// upKey is the column name and upParam the bean property name; the two can differ.
			this.simpleTemplate.update("insert into " + table + "(" + whereKey + ", " + upKey + ")"
					+ " values(?, ?)", whereValue,
					new SqlParameterValue(src.getSqlType(upParam), src.getValue(upParam)));
			this.saveSsoDefault(table, whereKey, whereValue, r);
		}
	}

	/**
	 * マネージャーを取得します。
	 */
	protected abstract NyxManager getNyxManager();

}
