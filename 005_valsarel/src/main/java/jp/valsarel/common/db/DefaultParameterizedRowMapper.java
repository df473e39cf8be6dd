/*
 * Base for row mappers that fill the common audit columns of any DefaultModel; each concrete
 * mapper creates its object, calls this overload, then reads its own columns.
 */
package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import jp.valsarel.common.db.model.DefaultModel;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 *
 * <p>
 * 説明 : Default用マッパー
 * </p>
 */
public abstract class DefaultParameterizedRowMapper<T> implements
		ParameterizedRowMapper<T> {

	/**
	 * 共通カラムをマッピングします。
	 */
	protected void mapRow(DefaultModel obj, ResultSet rs, int rowNum)
			throws SQLException {
		obj.setVerifyStartdate(rs.getTimestamp("verify_startdate"));
		obj.setVerifyEnddate(rs.getTimestamp("verify_enddate"));
		obj.setRegistUid(rs.getString("regist_uid"));
		obj.setUpdateUid(rs.getString("update_uid"));
		obj.setLastUpdate( rs.getTimestamp("last_update"));
		// Only the text "t" gives true; any other value, or null, gives false.
		obj.setEnable("t".equals(rs.getString("enable")));
	}
}
