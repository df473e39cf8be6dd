package jp.valsarel.common.db;

/**
 *
 * <p>
 * 説明 : Accessインスタンス生成クラス
 * </p>
 */
public class AccessFactory {
	/**
	 * 特定のAccessを生成する。
	 * @param clazz クラス
	 * @return 生成したアクセスインスタンス
	 */
	public static Access createAccess(Class clazz) {
		try {
			// The class needs a no-argument constructor and must implement Access. Any failure,
			// including a failed cast, is rethrown as IllegalArgumentException with the original
			// cause.
			return (Access) clazz.newInstance();
		} catch (Exception e) {
			IllegalArgumentException ex = new IllegalArgumentException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
}
