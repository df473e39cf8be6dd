package jp.valsarel.common.db;

import jp.valsarel.common.db.model.User;

/**
 * <p>
 * アクセス権利インタフェース
 *
 * </p>
 */
public interface Access extends jp.valsarel.common.db.spec.Access {
	/**
	 * システム管理者権限
	 */
	boolean isAdmin();

	/**
	 * システム管理者権限
	 */
	void setAdmin(boolean admin);

	/**
	 * 個人管理者権限
	 */
	boolean isPersonalAdmin();

	/**
	 * 個人管理者権限
	 */
	void setPersonalAdmin(boolean personalAdmin);

	/**
	 * マスク設定
	 */
	boolean isMask();

	/**
	 * マスク設定
	 */
	void setMask(boolean mask);

	/**
	 * ユーザーを取得
	 */
	public User getSelf();

	/**
	 * ユーザーを設定
	 */
	public void setSelf(User self);

	/**
	 * アクセス権の確認
	 */
	boolean canAccess(User level);
}
