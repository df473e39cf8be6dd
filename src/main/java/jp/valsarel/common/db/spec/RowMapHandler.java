package jp.valsarel.common.db.spec;

import jp.valsarel.NyxException;

/**
 * 登録、更新のときに登録するテーブルに指定するカラムがない場合やSelect時に条件のカラムでは登録設定の無いカラムを使って検索したい時などのため拡張するためのインターフェイス。
 */
public interface RowMapHandler<T>{

    /**
     * 拡張処理
     * @param model 取り出したオブジェクト(初期化したもの)
     * @exception NyxException
     */
    public void mapRowExtention(T model) throws NyxException;

    /**
     * 読み取り専用かのフラグセット用のメソッド
     * @param flag
     */
    public void setReadOnly(boolean flag);

    /**
     * アクセスの権限をセットするメソッド
     * @param access
     */
    public void setAccess(Access access);
}
