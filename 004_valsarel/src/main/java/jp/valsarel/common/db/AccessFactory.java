/*
 * Creates an Access implementation from its class by reflection and turns any failure during
 * creation into an IllegalArgumentException.
 */
package jp.valsarel.common.db;

import jp.valsarel.common.db.spec.Access;

/**
 * 動的にデータベースのスキーマアクセス機能を返すファクトリ。
 */
public class AccessFactory {

    /**
     * 定義クラスから機能を抽出し、返します。
     * @param clazz 実装クラス
     * @return スキーマアクセス機能
     * @throws IllegalArgumentException 情報アクセス用の実装クラスが実装できません。
     */
    public static Access createAccess(
            Class<? extends Access> clazz) {
        try {
            // Needs an accessible no-argument constructor; otherwise the failure goes to the catch
            // below.
            return clazz.newInstance();
        } catch (Exception e) {
            // The original exception's message is copied and the exception is attached as the
            // cause, so its stack trace is kept.
            IllegalArgumentException ex = new IllegalArgumentException(e
                    .getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

}
