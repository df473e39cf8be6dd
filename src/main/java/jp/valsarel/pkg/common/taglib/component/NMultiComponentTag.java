/*
 * Base for tags such as NSelectTag that hold child entries. It collects the children's script
 * strings in compJs and joins them in arrival order in getInitJs. It adds a multiple attribute
 * when that flag is set and keeps size and maxlength at -1. reset restores those defaults but
 * leaves compJs alone; resetCompJs empties it separately.
 */
package jp.valsarel.pkg.common.taglib.component;

import java.util.ArrayList;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * selectタグなどの複数のコンポーネントを持つタグ<br>
 * の基底タグ
 *
 * selectタグはsizeをもたないが、combobox化した場合、<br>
 * 挙動を定義する必要があるので、
 * 仕様上サイズは-1
 *
 */
public abstract class NMultiComponentTag extends NComponentTag {

    /**
     * コンストラクタ<br>
     */
    public NMultiComponentTag() {
        // -1 is the default here for both values, and reset sets it again after each use.
        setSize(-1);
        setMaxlength(-1);
    }

    /**
     * タグオプション<br>
     * multiple属性を付加する
     */
    @Override
    protected String createBaseAttribute() {
        StringBuffer sb = new StringBuffer(super.createBaseAttribute());
        if(isMultiple()) {
            // The attribute is written only when the flag is true; false writes nothing.
            sb.append(" multiple=\"true\"");
        }

        return sb.toString();
    }


    @Override
    protected String getInitJs() {
        StringBuffer js = new StringBuffer();
        // The joined string starts with the children's scripts, and subclasses append their own
        // script after it.
        for(String j : compJs) {
            js.append(j);
        }
        return js.toString();
    }


    /**
     * タグをデフォルトに戻す
     */
    @Override
    public void reset() {
        super.reset();
        setSize(-1);
        setMaxlength(-1);
        // compJs is not cleared here; resetCompJs does that.
        this.multiple = false;
    }

    /**
     * 内部コンポーネント設定ArrayListを初期化
     */
    public void resetCompJs() {
        this.compJs.clear();
    }

    private ArrayList<String> compJs = new ArrayList<String>();
    private boolean multiple = false;


    //-----------------------------------------------------------------------
    // Property Getter/Setter
    //-----------------------------------------------------------------------
    /**
     * multiple を取得。
     * @return multiple
     */
    public boolean isMultiple() {
        return multiple;
    }
    /**
     * multipleを設定。
     * @param multiple multipleを設定。
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }
    /**
     * 内部コンポーネントArrayListを取得。
     * @return 内部コンポーネントを戻します。
     */
    public ArrayList<String> getCompJs() {
        // Returns the live list itself, so callers such as NOptionTag add to it directly.
        return this.compJs;
    }

}
