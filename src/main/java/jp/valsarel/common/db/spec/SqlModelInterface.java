package jp.valsarel.common.db.spec;

/**
 * システム内に存在する全てのTO型Interface.
 */
public interface SqlModelInterface {
	/**
	 * テーブル名を取得.
	 * @return テーブル名
	 */
	String getTableName();
}
