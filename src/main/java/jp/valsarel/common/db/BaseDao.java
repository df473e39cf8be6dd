package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * DAOの規定クラス。 This class is the DAO which settles.
 */
public abstract class BaseDao extends JdbcDaoSupport {
	/** カレンダー用ユーティリティ Privilege for the calendar */
	protected final static CalendarUtility calUtil = new CalendarUtility();

	/** テキスト共通処理ユーティリティ Text common processing utility */
	protected final static TextUtility txtUtil = new TextUtility();

	/** 簡易実装 Simplemente implementation */
	protected SimpleJdbcTemplate simpleTemplate = null;

	/** 名前付き実装 Named implementation */
	protected NamedParameterJdbcTemplate namedTemplate = null;

	/** 文字列マッパー String mapper */
	protected ParameterizedRowMapper<String> stringMapper = null;

	/** 拡張フィールドマッパー Expansion field mapper */
	protected ParameterizedRowMapper<Ext> extMapper = null;

	/** アクセス制限マッパー Privilege mapper */
	protected ParameterizedRowMapper<AccessUser> accessUserMapper = null;

	/** アクセスコンテキストマッパー Access context mapper */
	protected ParameterizedRowMapper<AccessContext> accessContextMapper = null;

	/** ログ出力 log output */
	public boolean verbose = false;

	/**
	 * 標準コンストラクタ Standard constructor
	 */
	protected BaseDao() {
	}

	/**
	 * コンストラクタ Standard constructor
	 *
	 * @param simpleTemplate 簡易実装 Simplemente implementation
	 * @param namedTemplate  名前付き実装 Named implementation
	 */
	protected BaseDao(SimpleJdbcTemplate simpleTemplate, NamedParameterJdbcTemplate namedTemplate) {
		// The templates must be in place before initTemplateConfig runs, since overrides of that
		// hook may read or replace them.
		this.simpleTemplate = simpleTemplate;
		this.namedTemplate = namedTemplate;
		initTemplateConfig();
	}

	/**
	 * テンプレートの初期化処理 Initialization processing of the template
	 */
	@Override
	protected void initTemplateConfig() {
		// JdbcDaoSupport also calls this hook when a data source or template is set, so the
		// mappers below are rebuilt each time it runs.
		super.initTemplateConfig();

		// Reads the first column by index, whatever its name.
		this.stringMapper = new DefaultParameterizedRowMapper<String>() {
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
		};

		this.extMapper = new DefaultParameterizedRowMapper<Ext>() {
			public Ext mapRow(ResultSet rs, int rowNum) throws SQLException {
				Ext ret = new Ext();
				// The inherited mapRow overload fills the shared columns before the table-specific
				// ones are read. The mappers below do the same.
				mapRow(ret, rs, rowNum);
				ret.setFieldName(rs.getString("field_name"));
				ret.setFieldValue(rs.getString("field_value"));
				ret.setFieldType(rs.getString("field_type"));
				ret.setFieldModify(rs.getString("field_modify"));
				ret.setFieldDisplay(rs.getString("field_display"));
				return ret;
			}
		};

		this.accessUserMapper = new DefaultParameterizedRowMapper<AccessUser>() {
			public AccessUser mapRow(ResultSet rs, int rowNum) throws SQLException {
				AccessUser ret = new AccessUser();
				mapRow(ret, rs, rowNum);
				ret.setVerifyUserId(rs.getString("verify_user_id"));
				ret.setVerifyUserName(rs.getString("verify_user_name"));
				return ret;
			}
		};

		this.accessContextMapper = new DefaultParameterizedRowMapper<AccessContext>() {
			public AccessContext mapRow(ResultSet rs, int rowNum) throws SQLException {
				AccessContext ret = new AccessContext();
				mapRow(ret, rs, rowNum);
				ret.setVerifyContextCode(rs.getInt("verify_context_code"));
				ret.setVerifyContextName(rs.getString("verify_context_name"));
				return ret;
			}
		};
	}

	/**
	 * 更新処理 Update processing
	 *
	 * @param sql マクロ付きSQL SQL with macro
	 * @return 更新件数 Update number of items
	 * @throws SQLException SQLエラー SQLerror
	 */
	public int update(String sql) throws SQLException {
		// The statement runs as given, with no parameters bound. verbose only adds a debug log of
		// it.
		if (verbose) {
			NyxException.logger.debug(sql);
		}
		return this.simpleTemplate.update(sql);
	}

	/**
	 * 更新処理 Update processing
	 *
	 * @param macroSql マクロ付きSQL SQL with macro
	 * @param params   パラメータ parameter
	 * @return 更新件数 Update number of items
	 */
	public int update(String macroSql, Object... params) {
		// params are bound positionally to the ? marks of macroSql.
		if (verbose) {
			NyxException.logger.debug(macroSql);
		}
		return this.simpleTemplate.update(macroSql, params);
	}

	/**
	 * [文字列] 一覧読み込み
	 *
	 * @param conditions  条件リスト condition list
	 * @param offset      オフセット offset
	 * @param limit       読み込み数 限度値 read number,  the limit value
	 * @param orderColoum 順序指定カラム order column
	 * @return 一覧を返す Returns the list.
	 * @throws SQLException SQLエラー SQLerror
	 */
	protected List<String> loadString(
		String coloum,
		String table,
		ConditionList conditions,
		final int offset,
		final int limit,
		String orderColoum
	) throws SQLException {
		String where;
		final ArrayList<Object> cond = new ArrayList<Object>();
		where = genWhereString(conditions, cond);
		if (isPostgreSQL()) {
			// offset and limit go after the condition values because their ? marks come last in
			// the statement.
			cond.add(offset);
			cond.add(limit);
			return this.simpleTemplate.query(
				"select "
					+ coloum
					+ " from "
					+ table
					+ where
					+ " order by "
					+ orderColoum
					+ " offset ? limit ?",
				new ParameterizedRowMapper<String>() {
					// Reads by the name that was selected, so coloum must match a column label of
					// the result.
					public String mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getString(coloum);
					}
				},
				cond.toArray());
		} else {
			// Other databases fetch the whole ordered result and cut the page out in memory. A
			// non-positive limit or a negative offset returns an empty list without querying.
			if (limit <= 0) {
				return Collections.<String> emptyList();
			}
			if (offset < 0) {
				return Collections.<String> emptyList();
			}
			List<String> ret = this.simpleTemplate.query(
				"select " + coloum + " from " + table + where + " order by " + orderColoum,
				new ParameterizedRowMapper<String>() {
					public String mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getString(coloum);
					}
				},
				cond.toArray());
			int count = ret.size();
			// Worked example: 25 rows, offset 20, limit 10 gives subList(20, 25), five rows.
			// Offset 25 gives an empty list. The page is a subList view of the fetched list.
			if (
				!(offset > count)
					&& count > 0
			) {
				if (offset + limit >= count) {
					return ret.subList(offset, count);
				} else {
					return ret.subList(offset, offset + limit);
				}
			} else {
				return Collections.<String> emptyList();
			}
		}
	}

	/**
	 * [文字列] 一覧読み込み
	 *
	 * @param whereKey WHERE句キー名 Where Section key names
	 * @param whereVal WHERE句キーの値 The value of the Where section key
	 * @return 一覧を返す Returns the list.
	 */
	public List<String> loadString(String coloum, String table, String whereKey, final long whereVal) {
		List<String> ret = this.simpleTemplate.query(
			"select " + coloum + " from " + table + " where " + whereKey + "=?",
			new ParameterizedRowMapper<String>() {
				public String mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString(coloum);
				}
			},
			new Object[] { whereVal });
		return ret;
	}

	/**
	 * [文字列] 一覧読み込み
	 *
	 * @param whereKey WHERE句キー名 Where Section key names
	 * @param whereVal WHERE句キーの値 The value of the Where section key
	 * @param offset   オフセット offset
	 * @param limit    読み込み数 限度値 read number,  the limit value
	 * @return 一覧を返す Returns the list.
	 */
	public List<String> loadString(
		String coloum,
		String table,
		String whereKey,
		final long whereVal,
		final int offset,
		final int limit
	) throws SQLException {
		List<String> ret = null;
		// No order by is sent, so which rows fall in a page follows the database's own row order.
		if (isPostgreSQL()) {
			ret = this.simpleTemplate.query(
				"select " + coloum + " from " + table + " where " + whereKey + "=? offset ? limit ?",
				new ParameterizedRowMapper<String>() {
					public String mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getString(coloum);
					}
				},
				new Object[] {
					whereVal,
					offset,
					limit });
		} else {
			ret = this.simpleTemplate.query(
				"select " + coloum + " from " + table + " where " + whereKey + "=?",
				new ParameterizedRowMapper<String>() {
					public String mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getString(coloum);
					}
				},
				new Object[] { whereVal });
			// Same in-memory paging as the ConditionList overload.
			int count = ret.size();
			if (
				!(offset > count)
					&& count > 0
			) {
				if (offset + limit >= count) {
					return ret.subList(offset, count);
				} else {
					return ret.subList(offset, offset + limit);
				}
			} else {
				return Collections.<String> emptyList();
			}
		}
		// Reached only from the PostgreSQL branch, because the other branch returns inside.
		return ret;
	}

	/**
	 * [長整数] 一覧読み込み
	 *
	 * @param conditions  条件リスト condition list
	 * @param offset      オフセット offset
	 * @param limit       読み込み数 限度値 read number,  the limit value
	 * @param orderColoum 順序指定カラム order column
	 * @return 一覧を返す Returns the list.
	 * @throws SQLException SQLエラー SQLerror
	 */
	protected List<Long> loadLong(
		String coloum,
		String table,
		ConditionList conditions,
		final int offset,
		final int limit,
		String orderColoum
	) throws SQLException {
		String where;
		final ArrayList<Object> cond = new ArrayList<Object>();
		where = genWhereString(conditions, cond);
		// Same parameter order and paging rules as loadString with a ConditionList.
		if (isPostgreSQL()) {
			cond.add(offset);
			cond.add(limit);
			return this.simpleTemplate.query(
				"select "
					+ coloum
					+ " from "
					+ table
					+ where
					+ " order by "
					+ orderColoum
					+ " offset ? limit ?",
				new ParameterizedRowMapper<Long>() {
					public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
						// getLong returns 0 for SQL NULL, so a null column value becomes 0 in the
						// list.
						return rs.getLong(coloum);
					}
				},
				cond.toArray());
		} else {
			if (limit <= 0) {
				return Collections.<Long> emptyList();
			}
			if (offset < 0) {
				return Collections.<Long> emptyList();
			}
			List<Long> ret = this.simpleTemplate.query(
				"select " + coloum + " from " + table + where + " order by " + orderColoum,
				new ParameterizedRowMapper<Long>() {
					public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getLong(coloum);
					}
				},
				cond.toArray());
			int count = ret.size();
			if (
				!(offset > count)
					&& count > 0
			) {
				if (offset + limit >= count) {
					return ret.subList(offset, count);
				} else {
					return ret.subList(offset, offset + limit);
				}
			} else {
				return Collections.<Long> emptyList();
			}
		}
	}

	/**
	 * [長整数] 一覧読み込み
	 *
	 * @param table    テーブル名 Table name
	 * @param whereKey WHERE句キー名 Where Section key names
	 * @param whereVal WHERE句キーの値 The value of the Where section key
	 * @return 一覧を返す Returns the list.
	 */
	public List<Long> loadLong(String coloum, String table, String whereKey, final Object whereVal) {
		List<Long> ret = this.simpleTemplate.query(
			"select " + coloum + " from " + table + " where " + whereKey + "=?",
			new ParameterizedRowMapper<Long>() {
				public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getLong(coloum);
				}
			},
			new Object[] { whereVal });
		return ret;
	}

	/**
	 * [長整数] 一覧読み込み
	 *
	 * @param table    テーブル名 Table name
	 * @param whereKey WHERE句キー名 Where Section key names
	 * @param whereVal WHERE句キーの値 The value of the Where section key
	 * @param offset   オフセット offset
	 * @param limit    読み込み数 限度値 read number,  the limit value
	 * @return 一覧を返す Returns the list.
	 */
	public List<Long> loadLong(
		String coloum,
		String table,
		String whereKey,
		final Object whereVal,
		final int offset,
		final int limit
	) throws SQLException {
		List<Long> ret = null;
		// No order by here either, so page contents follow the database's row order.
		if (isPostgreSQL()) {
			ret =
				this.simpleTemplate.query(
					"select " + coloum + " from " + table + " where " + whereKey + "=? offset ? limit ?",
					new ParameterizedRowMapper<Long>() {
						public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
							return rs.getLong(coloum);
						}
					},
					new Object[] {
						whereVal,
						offset,
						limit });
		} else {
			ret = this.simpleTemplate.query(
				"select " + coloum + " from " + table + " where " + whereKey + "=?",
				new ParameterizedRowMapper<Long>() {
					public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
						return rs.getLong(coloum);
					}
				},
				new Object[] { whereVal });
			int count = ret.size();
			if (
				!(offset > count)
					&& count > 0
			) {
				if (offset + limit >= count) {
					return ret.subList(offset, count);
				} else {
					return ret.subList(offset, offset + limit);
				}
			} else {
				return Collections.<Long> emptyList();
			}
		}
		return ret;
	}

	/**
	 * [長整数] 最大値読み込み
	 *
	 * @param coloum 読み込みカラム read column
	 * @param table  テーブル名 Table name
	 * @return 取得した最大値を返す Returns maximum value obtained in
	 */
	public long loadMaxLong(String coloum, String table) {
		// max() over an empty table is NULL, which queryForLong turns into 0.
		return this.simpleTemplate.queryForLong("select max(" + coloum + ") from " + table);
	}

	/**
	 * [全体] 件数取得
	 *
	 * @param table      テーブル名 Table name
	 * @param conditions 条件リスト condition list
	 * @return 件数 number of cases
	 */
	public int loadDataCount(String table, ConditionList conditions) {
		String where;
		final ArrayList<Object> cond = new ArrayList<Object>();
		where = genWhereString(conditions, cond);
		// Uses the same WHERE text and values as the list loaders, so for the same conditions the
		// count matches the rows they page through.
		return this.simpleTemplate.queryForInt("select count(*) from " + table + where, cond.toArray());
	}

	/**
	 * [全体] 件数取得
	 *
	 * @param table      テーブル名 Table name
	 * @param conditions 条件リスト condition list
	 * @param coloum     読み込みカラム read column
	 * @return 件数 number of cases
	 */
	public int loadDataCount(String table, String coloum, ConditionList conditions) {
		String where;
		final ArrayList<Object> cond = new ArrayList<Object>();
		where = genWhereString(conditions, cond);
		// Counts distinct values of coloum among matching rows. For example, values a, a, b give
		// 2.
		return this.simpleTemplate.queryForInt("select count(*) from (select distinct " + coloum + " from " + table + where + ") counts", cond.toArray());
	}

	/**
	 * 検索用条件式生成
	 *
	 * @param conditions 条件リスト condition list
	 * @param cond       条件
	 * @return 検索条件 Search Criteria
	 */
	protected static String genWhereString(ConditionList conditions, List<Object> cond) {
		// Builds the WHERE text and appends one value to cond for each ? it writes, in the same
		// order, so cond must come before any parameters the caller adds later. A null list, null
		// entries and conditions with an empty column name add nothing, and with none left the
		// result is the empty string. Otherwise it starts with a space. For example, two macro
		// conditions a = 1 and b = 2 give " where a = ? and b = ?" with cond [1, 2].
		StringBuffer where = new StringBuffer();
		if (conditions != null) {
			Iterator<Condition> conditionItr = conditions.iterator();
			while (conditionItr.hasNext()) {
				Condition condition = conditionItr.next();
				if (condition == null) {
					continue;
				}
				String columnName = condition.getColoumName();
				if (txtUtil.isEmpty(columnName)) {
					continue;
				}
				if (where.length() <= 0) {
					where.append(" where ");
				} else {
					where.append(" and ");
				}
				where.append(columnName);
				where.append(" ");
				where.append(condition.getOperate());
				// Without the macro flag, the value's text goes straight after the operator with
				// no space between, and nothing is added to cond.
				if (condition.isUseMacro()) {
					where.append(" ?");
					cond.add(condition.getColoumValue());
				} else {
					where.append(condition.getColoumValue());
				}
			}
		}
		return where.toString();
	}

	/**
	 * リスト読み込み処理 List read processing
	 *
	 * @param macroSql マクロ付きSQL SQL with macro
	 * @param params   パラメータ parameter
	 * @return リスト List
	 */
	public List<Map<String, Object>> loadList(String macroSql, Object... params) {
		if (verbose) {
			NyxException.logger.debug(macroSql);
		}
		return this.simpleTemplate.queryForList(macroSql, params);
	}

	/**
	 * 単一レコード読み込み処理 Read the processing of the single record
	 *
	 * @param macroSql マクロ付きSQL SQL with macro
	 * @param params   パラメータ parameter
	 * @return 単一レコード A single record
	 */
	public Map<String, Object> loadMap(String macroSql, Object... params) {
		if (verbose) {
			NyxException.logger.debug(macroSql);
		}
		// queryForMap expects exactly one row. Spring throws if the query returns none or more
		// than one.
		return this.simpleTemplate.queryForMap(macroSql, params);
	}

	/**
	 * 次のシーケンス番号を取得
	 * 
	 * @param sequenceName シーケンス名
	 * @return 次のシーケンス
	 * @throws SQLException SQL例外
	 */
	public long nextSequence(String sequenceName) throws SQLException {
		if(isPostgreSQL()) {
			// PostgreSQL uses a real sequence whose name is bound as the parameter of nextval.
			return this.simpleTemplate.queryForInt("select nextval(?)", sequenceName);
		} else {
			// Elsewhere sequenceName names a table with a seq column. Every row is incremented and
			// then the maximum is returned, so 41 becomes 42. With no row, nothing is updated and
			// the result is 0.
			update("update "+sequenceName+" set seq=seq+1");
			return this.simpleTemplate.queryForLong("select max(seq) from "+sequenceName);
		}
	}

	/**
	 * 現在のシーケンス番号を取得
	 * 
	 * @param sequenceName シーケンス名
	 * @return 現在のシーケンス
	 * @throws SQLException SQL例外
	 */
	public long currSequence(String sequenceName) throws SQLException {
		if(isPostgreSQL()) {
			// PostgreSQL's currval fails unless nextval was called for that sequence earlier in
			// the same session.
			return this.simpleTemplate.queryForInt("select currval(?)", sequenceName);
		} else {
			// Reads the counter table without changing it.
			return this.simpleTemplate.queryForLong("select max(seq) from "+sequenceName);
		}
	}

	/**
	 * キーを指定して既定クラスを保存 Save the default classes for specified key
	 *
	 * @param table      テーブル名 Table name
	 * @param whereKey   キー名 key name
	 * @param whereValue キーの値 The value of the key
	 * @param def        既定クラス The default class
	 */
	protected void saveSsoDefault(String table, String whereKey, Object whereValue, DefaultModel<?> def) {
		Calendar cal = calUtil.getCalendar();
		// lastUpdate is stamped on the caller's bean and then bound as :lastUpdate. def must
		// expose getters for every named parameter, including enableString.
		def.setLastUpdate(cal);

		StringBuilder sql = new StringBuilder();
		sql.append("update ");
		sql.append(table);
		sql.append(" set verify_startdate=:verifyStartdate,verify_enddate=:verifyEnddate,regist_uid=:registUid,update_uid=:updateUid,last_update=:lastUpdate,enable=:enableString");
		sql.append(" where ");
		sql.append(whereKey);
		sql.append("=");
		// A String key is quoted with single quotes doubled, so it's becomes 'it''s'. Any other
		// value is appended as its text, and null becomes the word null, which matches no row.
		if (whereValue instanceof String) {
			sql.append("'");
			sql.append(((String) whereValue).replace("'", "''"));
			sql.append("'");
		} else {
			sql.append(whereValue);
		}

		this.namedTemplate.update(sql.toString(), new BeanPropertySqlParameterSource(def));
	}

	/**
	 * キーを指定して既定クラスを保存 Save the default classes for specified key
	 *
	 * @param table       テーブル名 Table name
	 * @param whereKey1   キー名 key name
	 * @param whereValue1 キーの値 The value of the key
	 * @param whereKey2   第二キー名 second key name
	 * @param whereParam  第二キーのパラメータ名 parameter name of the second key
	 * @param def         既定クラス The default class
	 */
	protected void saveSsoDefault(String table, String whereKey1, Object whereValue1, String whereKey2, String whereParam, DefaultModel<?> def) {
		Calendar cal = calUtil.getCalendar();
		def.setLastUpdate(cal);

		StringBuilder sql = new StringBuilder();
		sql.append("update ");
		sql.append(table);
		sql.append(" set verify_startdate=:verifyStartdate,verify_enddate=:verifyEnddate,regist_uid=:registUid,update_uid=:updateUid,last_update=:lastUpdate,enable=:enableString");
		sql.append(" where ");
		sql.append(whereKey1);
		sql.append("=");
		if (whereValue1 instanceof String) {
			sql.append("'");
			sql.append(((String) whereValue1).replace("'", "''"));
			sql.append("'");
		} else {
			sql.append(whereValue1);
		}
		sql.append(" and ");
		sql.append(whereKey2);
		// The second key is a named parameter, so whereParam must be a property of def, e.g.
		// field_name with fieldName.
		sql.append("=:");
		sql.append(whereParam);

		this.namedTemplate.update(sql.toString(), new BeanPropertySqlParameterSource(def));
	}

	/**
	 * 拡張フィールドの保存処理 Storage processing of expansion fields
	 *
	 * @param table      テーブル名 Table name
	 * @param whereKey   キー名 key name
	 * @param whereValue キーの値 The value of the key
	 * @param ext        拡張フィールド Expansion field
	 * @param base       既定クラス The default class
	 */
	protected void saveExt(String table, String whereKey, Object whereValue, Map<String, Ext> ext, DefaultModel<?> base) {
		// Entries are written under the Ext's own field name. The map key is used only to look the
		// entry up.
		Iterator<String> keys = ext.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Ext ex = ext.get(key);

			// The Ext keeps its own registUid and updateUid when set. The remaining shared fields
			// always come from base.
			ex.setRegistUid(txtUtil.nvl(ex.getRegistUid(), base.getRegistUid()));
			ex.setUpdateUid(txtUtil.nvl(ex.getUpdateUid(), base.getUpdateUid()));
			ex.setLastUpdate(base.getLastUpdate());
			ex.setVerifyStartdate(base.getVerifyStartdate());
			ex.setVerifyEnddate(base.getVerifyEnddate());
			ex.setEnable(base.isEnable());

			// Marked entries are deleted and skip the shared-column update.
			if (ex.isSessionDisable()) {
				// 削除
				this.simpleTemplate.update("delete from " + table + " where " + whereKey + "=? and field_name=?",
					new Object[] {
						whereValue,
						ex.getFieldName() });
			} else {
				// add or updateモード
				int count = this.simpleTemplate.update("update " + table + " set field_value=?, field_type=?, field_modify=?, field_display=? where " + whereKey + "=? and field_name=?",
					new Object[] {
						ex.getFieldValue(),
						ex.getFieldType(),
						ex.getFieldModify(),
						ex.getFieldDisplay(),
						whereValue,
						ex.getFieldName() });
				// No row updated means the field is new. The insert must come before
				// saveSsoDefault, which is an update and only fills the shared columns of an
				// existing row.
				if (count <= 0) {
					// 追加
					this.simpleTemplate.update("insert into " + table + "(" + whereKey + ", field_name, field_value, field_type, field_modify, field_display) values(?, ?, ?, ?, ?, ?)",
						new Object[] {
							whereValue,
							ex.getFieldName(),
							ex.getFieldValue(),
							ex.getFieldType(),
							ex.getFieldModify(),
							ex.getFieldDisplay() });
				}
				saveSsoDefault(table, whereKey, whereValue, "field_name", "fieldName", ex);
			}
		}
	}

	/**
	 * アクセス許可ユーザーの保存処理 Storage processing of access permission user
	 *
	 * @param table      テーブル名 Table name
	 * @param whereKey   キー名 key name
	 * @param whereValue キーの値 The value of the key
	 * @param accessUser アクセス許可ユーザー Access permission user
	 */
	protected void saveAccessUser(String table, String whereKey, Object whereValue, Set<AccessUser> accessUser) {
		// Replaces the whole set for whereValue. All its rows are deleted first, so an empty set
		// leaves none.
		this.simpleTemplate.update("delete from " + table + " where " + whereKey + "=?", new Object[] { whereValue });
		Iterator<AccessUser> accessUsers = accessUser.iterator();
		while (accessUsers.hasNext()) {
			AccessUser user = accessUsers.next();
			this.simpleTemplate.update("insert into " + table + "(" + whereKey + ", verify_user_id) values(?, ?)",
				new Object[] {
					whereValue,
					user.getVerifyUserId() });
			// The shared columns come from each AccessUser as it is, apart from lastUpdate, which
			// saveSsoDefault stamps. Nothing is copied from a base model here.
			saveSsoDefault(table, whereKey, whereValue, "verify_user_id", "verifyUserId", user);
		}
	}

	/**
	 * アクセスコンテキストの保存処理 Storage processing of access context
	 *
	 * @param table         テーブル名 Table name
	 * @param whereKey      キー名 key name
	 * @param whereValue    キーの値 The value of the key
	 * @param accessContext アクセスコンテキスト Access request
	 */
	protected void saveAccessContext(String table, String whereKey, Object whereValue, Set<AccessContext> accessContext) {
		// Same delete-then-insert replacement as saveAccessUser.
		this.simpleTemplate.update("delete from " + table + " where " + whereKey + "=?", new Object[] { whereValue });
		Iterator<AccessContext> accessContexts = accessContext.iterator();
		while (accessContexts.hasNext()) {
			AccessContext context = accessContexts.next();
			this.simpleTemplate.update("insert into " + table + "(" + whereKey + ", verify_context_code) values(?, ?)",
				new Object[] {
					whereValue,
					context.getVerifyContextCode() });
			saveSsoDefault(table, whereKey, whereValue, "verify_context_code", "verifyContextCode", context);
		}
	}

	/**
	 * それぞれを交差保存処理 Cross save processing respectively
	 *
	 * @param table      テーブル名 Table name
	 * @param upKey      更新キー名 Update key name
	 * @param upParam    更新パラメータ名 Updated parameter name
	 * @param whereKey   保存キー名 Save key name
	 * @param whereValue 保存キーの値 The value of the stored key
	 * @param ref        交差インターフェイス交差実装 Cross interface cross implementation
	 * @param base       既定クラス The default class
	 */
	protected void saveRef(String table, String upKey, String upParam, String whereKey, Object whereValue,
		Set<? extends DefaultModel<?>> ref, DefaultModel<?> base) {
		// Delete-then-insert, so an empty ref clears every row for whereValue.
		this.simpleTemplate.update("delete from " + table + " where " + whereKey + "=?",
			new Object[] { whereValue });
		for (DefaultModel<?> refModel : ref) {
			// Long and Integer keys are inlined as numbers. Any other value is quoted as text with
			// single quotes doubled.
			if (whereValue instanceof Long || whereValue instanceof Integer) {
				this.namedTemplate.update(
					"insert into "
						+ table
						+ "("
						+ whereKey
						+ ", "
						+ upKey
						+ ") values("
						+ whereValue
						+ ", :"
						+ upParam
						+ ")",
					new BeanPropertySqlParameterSource(refModel));
			} else {
				this.namedTemplate.update(
					"insert into "
						+ table
						+ "("
						+ whereKey
						+ ", "
						+ upKey
						+ ") values('"
						+ String.valueOf(whereValue).replace("'", "''")
						+ "', :"
						+ upParam
						+ ")",
					new BeanPropertySqlParameterSource(refModel));
			}

			// Shared fields are copied from base after the insert, which writes only the two key
			// columns, and before saveSsoDefault writes them. registUid keeps the model's own
			// value when set.
			refModel.setRegistUid(this.txtUtil.nvl(refModel.getRegistUid(), base.getRegistUid()));
			refModel.setUpdateUid(base.getUpdateUid());
			refModel.setLastUpdate(base.getLastUpdate());
			refModel.setVerifyStartdate(base.getVerifyStartdate());
			refModel.setVerifyEnddate(base.getVerifyEnddate());
			refModel.setEnable(base.isEnable());

			saveSsoDefault(table, whereKey, whereValue, upKey, upParam, refModel);
		}
	}

	/**
	 * PostgreSQLの判定処理
	 * PostgreSQL's judging process
	 *
	 * @return PostgreSQLデータベースだとtrueを返す
	 * True is returned if it is PostgreSQL database.
	 * @throws SQLException SQL例外 SQLexception
	 */
	public abstract boolean isPostgreSQL() throws SQLException;

	/**
	 * Apache Derbyの判定処理
	 * Decision processing of Apache Derby
	 *
	 * @return Apache Derbyデータベースだとtrueを返す
	 * True is returned if Apache Derby database
	 * @throws SQLException SQL例外
	 * SQLexception
	 */
	public abstract boolean isDerby() throws SQLException;

	/**
	 * キャッシュをクリアする
	 * Cache is cleared
	 */
	public abstract void clearCashe();
}
