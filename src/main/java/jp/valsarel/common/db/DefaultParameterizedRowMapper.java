package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import jp.valsarel.common.db.model.DefaultModel;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * デフォルトのマッピング・クラス
 * Default mapping class
 */
public abstract class DefaultParameterizedRowMapper<T> implements ParameterizedRowMapper<T> {
	
	/**
	 * デフォルトのマッピング処理 Default mapping process
	 * 
	 * @param obj 既定クラス Default class
	 * @param rs 検索結果 Search Results
	 * @param rowNum 行番号 row number
	 * @throws SQLException 例外 exception
	 */
	protected void mapRow(
			DefaultModel<?> obj,
			ResultSet rs,
			int rowNum
	) throws SQLException {
		// The query must return all six columns by these names, or SQLException is thrown.
		obj.setVerifyStartdate(rs.getTimestamp("verify_startdate"));
		obj.setVerifyEnddate(rs.getTimestamp("verify_enddate"));
		obj.setRegistUid(rs.getString("regist_uid"));
		obj.setUpdateUid(rs.getString("update_uid"));
		obj.setLastUpdate(rs.getTimestamp("last_update"));
		// Only the exact string "t" counts as enabled; NULL or any other value gives false.
		obj.setEnable("t".equals(rs.getString("enable")));
	}
}
