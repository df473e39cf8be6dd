/*
 * Writes one option element inside an enclosing NSelectTag, marking it selected when its value
 * equals then. Its empty init script is added straight to the select's compJs list, not to the
 * form's list. size and maxlength always read as -1, and the id starts as null. reset clears the
 * text, the selected flag and then.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * 
 * Selectタグ内で使用するコンポーネント<br>
 * Selectタグが出力された時点で選択されたかは判断されない<br>
 * 
 *
 */
public class NOptionTag extends NComponentTag {

    /**
     * コンストラクタ
     */
    public NOptionTag() {
        // Options start without an id.
        setId(null);
        setMaxlength(-1);
        setSize(-1);
    }

    @Override
    public int getMaxlength() {
        // Always -1, whatever was set, so an option never reports a maxlength.
        return -1;
    }

    @Override
    public int getSize() {
        // Always -1, whatever was set, so an option never reports a size.
        return -1;
    }

    /**
     * nyx:optionタグ開始処理<br>
     * optionの開始処理
     */
    @Override
    public int doStartTag() throws JspException {
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のselectタグ検索
            findTag(NSelectTag.class, "select");
        }

        // baseの開始処理実施
        super.doStartTag();

        out("<option" + this.createBaseAttribute());
        String value = getValue();
        // With a null value, no value attribute is written and the option is never selected. An
        // empty string still writes value="".
        if(value != null) {
            out(" value=\"" + quate(value) + "\"");
            // This is an exact, case-sensitive match. For example, value 2 with then 2 selects the
            // option, while then 02 does not.
            if(value.equals(getThen())) {
                out(" selected=\"true\"");
                // The flag records that this option was rendered as selected. It stays set until
                // reset.
                selected = true;
            }
        }
        out(">");

        if(!webUtil.textUtil.isEmpty(getText())) {
            // Empty text leaves the option without a visible label.
            out(quate(getText()));
        }

        return SKIP_BODY;
    }

    /**
     * nyx:optionタグ終了処理<br>
     * 
     * optionを閉じる<br>
     *
     * 基本的なjsを親のselectタグのjsに追加する<br>
     */
    @Override
    public int doEndTag() throws JspException {
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のselectタグ検索
            NSelectTag html = (NSelectTag)findTag(NSelectTag.class, "select");
            // The script is added to the select's list, which NSelectTag puts ahead of its own
            // combo script.
            html.getCompJs().add(getInitJs());
            // In this branch the closing tag is written without a newline, after the script has
            // been queued.
            out("</option>");
        }
        else {
            out("</option>\n");
            out("<script type=\"text/javascript\">\n");
            out(getInitJs());
            out("\n</script>");
        }
        // The next option reusing this instance starts with no text, no then, and not selected.
        reset();
        return EVAL_PAGE;
    }

    /**
     * タグをデフォルトに戻す
     */
    @Override
    public void reset() {
        super.reset();
        text = null;
        selected = false;
        then = null;
    }

    /*
     * selectタグ内に表示するテキスト
     */
    private String text = null;
    /*
     * selectが生成された時に選択されているかどうか
     */
    private boolean selected = false;

    private String then = null;

    /**
     * @return selected を戻します。
     */
    public boolean isSelected() {
        return this.selected;
    }
    /**
     * @param selected selected を設定。
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    /**
     * @return text を戻します。
     */
    public String getText() {
        return this.text;
    }
    /**
     * テキストを設定。
     * @param text selectタグ内に表示するテキスト
     */
    public void setText(String text) {
        this.text = text;
    }
    /**
     * 初期化jsを作成する<br>
     * コンポーネントとして出力されないので、無処理
     */
    @Override
    protected String getInitJs() {
        return "";
    }

    public String getThen() {
        return then;
    }
    public void setThen(String then) {
        this.then = then;
    }
}
