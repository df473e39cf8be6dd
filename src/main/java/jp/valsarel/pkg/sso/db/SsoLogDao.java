/*
 * Reads, groups, inserts and deletes rows of t_log, turning each row into a Log through one row
 * mapper. Paged listing works in two steps: it first fetches the seq values of matching rows
 * newest first, then loads each row by seq with its own query. The database type read from
 * settings decides whether the grouped query is paged in SQL. New rows take their seq from
 * t_log_seq.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.pkg.sso.db.model.Log;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * ログDAO
 */
public class SsoLogDao extends BaseDao {
	/** ログ用ROW MAPPER */
	private ParameterizedRowMapper<Log> logMapper;
	
	/**
	 * Source of the sso_jdbc_type setting read by isDerby and isPostgreSQL.
	 */
	private NyxManager nyxManager;

	protected SsoLogDao(final NyxManager nyxManager, final SimpleJdbcTemplate simpleTemplate, final NamedParameterJdbcTemplate namedTemplate) {
		super(simpleTemplate, namedTemplate);
		
		this.nyxManager = nyxManager;
		
		// Reads every t_log column by name from a select *. A SQL NULL in seq or act_ms comes back
		// as 0 from getInt.
		logMapper = new DefaultParameterizedRowMapper<Log>() {
			@Override
			public Log mapRow(ResultSet rs, int rowNum) throws SQLException {
				Log ret = new Log();
				ret.setSeq(rs.getInt("seq"));
				ret.setLogDate(rs.getTimestamp("log_date"));
				ret.setLogLevel(rs.getString("log_level"));
				ret.setAct(rs.getString("act"));
				ret.setActMs(rs.getInt("act_ms"));
				ret.setAuthType(rs.getString("auth_type"));
				ret.setAuthUse(rs.getString("auth_use"));
				ret.setAuthUserId(rs.getString("auth_user_id"));
				ret.setClientIp(rs.getString("client_ip"));
				ret.setTriggerMethod(rs.getString("trigger_method"));
				ret.setTriggerUrl(rs.getString("trigger_url"));
				ret.setValidUrl(rs.getString("valid_url"));
				ret.setCause(rs.getString("cause"));
				ret.setSession(rs.getString("session"));
				return ret;
			}
		};
	}
	
	/**
	 * ログデータを取得する
	 * @param offset 開始位置
	 * @param limit 取得件数
	 * @param conditions 検索条件
	 * @return ログのリスト
	 * */
	public List<Log> loadLog(final int offset, final int limit, final ConditionList conditions) throws SQLException {
		// Asks the inherited loadLong for the seq values matching conditions, passing the page
		// bounds and the log_date desc order, so the result stays newest first.
		List<Long> ids = loadLong("seq", "t_log", conditions, offset, limit, "log_date desc");
		if (ids.size() <= 0)
			return new ArrayList<Log>();
		List<Log> ret = new ArrayList<Log>();
		for (Long i : ids)
			ret.add(loadLog(i));
		return ret;
	}
	/**
	 * ログデータを取得する
	 * @param seq シーケンス
	 * @return ログ
	 * */
	public Log loadLog(final long seq) {
		// Spring's queryForObject requires exactly one row and throws when seq matches none.
		Log ret = simpleTemplate.queryForObject("select * from t_log where seq=?", logMapper, seq);
		return ret;
	}
	/**
	 * ログデータを集計する
	 * @param coloum 集計カラム
	 * @param cntName 件数の別名
	 * @param order 並び順
	 * @param offset 開始位置
	 * @param limit 取得件数
	 * @param conditions 検索条件
	 * @return 集計結果
	 * */
	public List<Map<String, Object>> loadLogGroup(final String coloum, final String cntName, final String order, final int offset, final int limit, final ConditionList conditions) throws SQLException {
		ArrayList<Object> cond = new ArrayList<Object>();
		// The returned clause is bound with the values collected in cond, in the order they were
		// added.
		String where = genWhereString(conditions, cond);
		if (isPostgreSQL()) {
			// Offset and limit are appended after the condition values to fill the last two
			// placeholders. For example, two condition values with offset 20 and limit 10 give
			// [v1, v2, 20, 10].
			cond.add(offset);
			cond.add(limit);
			return simpleTemplate.queryForList("select " + coloum + " as col, count(*) as " + cntName + " from t_log" + where + " group by " + coloum + " order by " + order + " offset ? limit ?", cond.toArray());
		} else {
			// Other databases get every group with no paging, so offset and limit are not used.
			// Quoting "col" keeps the lower-case key that Derby would otherwise upper-case.
			return simpleTemplate.queryForList("select " + coloum + " as \"col\", count(*) as " + cntName + " from t_log" + where + " group by " + coloum + " order by " + order, cond.toArray());
		}
	}
	/**
	 * ログデータを保存する
	 * @param log ログ
	 * @throws SQLException 
	 * */
	public void saveLog(Log log) throws SQLException {
		// The new seq is written into the caller's Log before the insert, so after saving the
		// object carries its key.
		long seq = nextSequence("t_log_seq");
		log.setSeq(seq);
		// Each :name placeholder is filled from the Log getter of the same name.
		namedTemplate.update(
			"insert into t_log(seq," +
				" log_date, log_level, act, act_ms," +
				" auth_type, auth_use, auth_user_id," +
				" client_ip, trigger_method," +
				" trigger_url, valid_url," +
				" cause, session)" +
				" values(:seq," +
				" :logDate, :logLevel, :act, :actMs," +
				" :authType, :authUse, :authUserId," +
				" :clientIp, :triggerMethod," +
				" :triggerUrl, :validUrl," +
				" :cause, :session)",
			new BeanPropertySqlParameterSource(log));
	}
	/**
	 * ログデータを削除する
	 * @param seq シーケンス
	 * */
	public void deleteLog(long seq) {
		// A seq with no matching row deletes nothing and raises no error.
		simpleTemplate.update("delete from t_log where seq=?", seq);
	}
	/**
	 * ログデータを削除する
	 * @param conditions 削除条件
	 * */
	public void deleteLog(ConditionList conditions) {
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = genWhereString(conditions, cond);
		simpleTemplate.update("delete from t_log" + where, cond.toArray());
	}
	
	/**
	 * No cache is held here; the empty body lets SsoDao reset every DAO the same way.
	 */
	public void clearCashe() {
	}
	
	/**
	 * Reads settings on each call; any value other than "postgresql" counts as Derby.
	 */
	public boolean isDerby() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return !"postgresql".equals(nyx.get("sso_jdbc_type").getValue());
	}

	public boolean isPostgreSQL() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return "postgresql".equals(nyx.get("sso_jdbc_type").getValue());
	}
}
