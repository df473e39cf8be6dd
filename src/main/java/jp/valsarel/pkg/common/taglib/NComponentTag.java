package jp.valsarel.pkg.common.taglib;

/**
 * Nyx共通コンポーネントタグクラス。
 * <p>
 * フォーム部品のスーパークラス。 name, value, size, maxlength, disabled の属性と、
 * onclick, onchange のスクリプト、自動初期化(selfinit)の指定を持つ。<br>
 * onclick, onchange は各タグの初期化jsでバインドする。
 * </p>
 */
public abstract class NComponentTag extends NTag {
    /** 自動初期化するか(formタグの外で使う) */
    private boolean selfinit = false;

    /** name。未指定ならid */
    private String name = null;

    /** value */
    private String value = null;

    /** onclickスクリプト */
    private String onclick = null;

    /** onchangeスクリプト */
    private String onchange = null;

    /** 無効化 */
    private boolean disabled = false;

    /** サイズ。-1は出力しない */
    private int size = -1;

    /** 最大長。-1は出力しない */
    private int maxlength = -1;

    /**
     * コンストラクタ。Extの部品はidに適用するため、既定のidを付ける。
     */
    public NComponentTag() {
        // Every component starts with a random id, so the name fallback in createBaseAttribute has
        // a value unless setId clears it.
        setId(webUtil.textUtil.random());
    }

    /**
     * 共通の基礎属性に、name, value, size, maxlength, disabled を加えて生成。
     */
    @Override
    protected String createBaseAttribute() {
        StringBuilder sb = new StringBuilder(super.createBaseAttribute());

        // An unset or empty name falls back to the id, e.g. no name and id "abc" gives name="abc".
        String n = webUtil.textUtil.isEmpty(name) ? getId() : name;
        if (!webUtil.textUtil.isEmpty(n)) {
            sb.append(" name=\"");
            sb.append(quate(n));
            sb.append("\"");
        }

        // Only null leaves the attribute out; an empty string still writes value="".
        if (value != null) {
            sb.append(" value=\"");
            sb.append(quate(value));
            sb.append("\"");
        }

        // Zero and the -1 default are both left out; only positive numbers are written, and
        // maxlength below follows the same rule.
        if (getSize() > 0) {
            sb.append(" size=\"");
            sb.append(getSize());
            sb.append("\"");
        }

        if (getMaxlength() > 0) {
            sb.append(" maxlength=\"");
            sb.append(getMaxlength());
            sb.append("\"");
        }

        if (disabled) {
            sb.append(" disabled=\"disabled\"");
        }

        return sb.toString();
    }

    /**
     * プロパティ初期化。
     */
    @Override
    public void reset() {
        super.reset();
        // super.reset() clears the id, so a fresh random one is drawn and a reused tag instance
        // does not carry over its previous id.
        setId(webUtil.textUtil.random());
        selfinit = false;
        name = null;
        value = null;
        onclick = null;
        onchange = null;
        disabled = false;
        size = -1;
        maxlength = -1;
    }

    /**
     * 自動初期化するか。
     * @return selfinit
     */
    public boolean isSelfinit() {
        return selfinit;
    }

    /**
     * 自動初期化するか。
     * @param selfinit selfinit
     */
    public void setSelfinit(boolean selfinit) {
        this.selfinit = selfinit;
    }

    /**
     * name。
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * name。
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * value。
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * value。
     * @param value value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * onclickスクリプト。
     * @return onclick
     */
    public String getOnclick() {
        return onclick;
    }

    /**
     * onclickスクリプト。
     * @param onclick onclick
     */
    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }

    /**
     * onchangeスクリプト。
     * @return onchange
     */
    public String getOnchange() {
        return onchange;
    }

    /**
     * onchangeスクリプト。
     * @param onchange onchange
     */
    public void setOnchange(String onchange) {
        this.onchange = onchange;
    }

    /**
     * 無効化。
     * @return disabled
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * 無効化。
     * @param disabled disabled
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * サイズ。
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     * サイズ。
     * @param size size
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * 最大長。
     * @return maxlength
     */
    public int getMaxlength() {
        return maxlength;
    }

    /**
     * 最大長。
     * @param maxlength maxlength
     */
    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }
}
