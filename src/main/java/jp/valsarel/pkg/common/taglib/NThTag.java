/*
 * Header-cell variant of the td tag that only swaps the default class for the title-bar class.
 */
package jp.valsarel.pkg.common.taglib;

/**
 * thタグクラス。
 * <p>
 * NTdTagを継承し、クラス属性のみ異なる。
 * </p>
 */
public class NThTag extends NTdTag {
    public NThTag() {
        super();
        setClazz("ui-dialog-titlebar font-content");
    }

    /**
     * 初期化時、th用のクラスを再設定
     * @see NTag#reset()
     */
    @Override
    public void reset() {
        // The td reset sets the td class, so the th class is applied again after it.
        super.reset();
        setClazz("ui-dialog-titlebar font-content");
    }
}
