/*
 * Renders a button as a div with inline display and builds an Ext.Button script that targets the
 * tag's id. When selfinit is false, doStartTag first checks for an enclosing NFormTag, and
 * doEndTag hands the script to that form through addCompJs. When selfinit is true, the script is
 * written in its own script element right after the div. reset runs last in doEndTag, so every
 * attribute set for one button is cleared before the instance is used again.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * 
 * Buttonを生成するタグ
 * 
 *
 */
public class NButtonTag extends NComponentTag {

    /**
     * nyx:buttonタグ開始処理<br>
     * bodyの開始処理<br>
     * 
     * ・divで囲う
     */
    @Override
    public int doStartTag() throws JspException {
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のformタグ検索
            findTag(NFormTag.class, "form");
        }
        // baseの開始処理実施
        super.doStartTag();
        // Width and height are saved here and set to null only while the div's base attributes are
        // built. They are put back right after, so the rest of the tag still sees them.
        String w = getWidth();
        String h = getHeight();
        setWidth(null);
        setHeight(null);

        out("<div" + createBaseAttribute() + " style=\"display:inline;\">");
        setWidth(w);
        setHeight(h);
        // The body is skipped; the button's caption comes only from value, written into the script
        // as text.
        return SKIP_BODY;
    }

    /**
     * nyx:buttonタグ終了処理<br>
     * 
     * divを閉じる<br>
     *
     * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
     */
    @Override
    public int doEndTag() throws JspException {
        // The div is closed before the script is queued or written, so in the selfinit case the
        // inline script always follows the finished element.
        out("</div>");
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
            // Queued script is output later by the form, in the order in which its components end.
            html.addCompJs(getInitJs());
        }
        else {
            out("<script type=\"text/javascript\">\n");
            out(getInitJs());
            out("\n</script>");
            
        }
        // Clearing happens after all output, because getInitJs above still reads value, id, style
        // and the handlers.
        reset();
        return EVAL_PAGE;
    }

    /**
     * 初期化jsを作成する
     */
    @Override
    protected String getInitJs() {
        StringBuffer js = new StringBuffer();
        js.append("{var bot = new Ext.Button({");
        js.append("text:'");
        // The value lands inside a single-quoted JS literal, so it is escaped. A null value stays
        // null, and StringBuffer then appends the four letters null.
        js.append(escapeJsString(getValue()));
        js.append("',applyTo:'");
        js.append(getId());
        js.append("',style:'display:inline;");
        js.append(getStyle());
        js.append("'});");
        // Handlers are attached only while the button is not disabled. The handler text is
        // inserted as the body of a function taking e, exactly as given.
        if(!webUtil.textUtil.isEmpty(getOnclick()) && !isDisabled()) {
            js.append("bot.on('click', function(e){");
            js.append(getOnclick());
            js.append("});");
        }
        if(!webUtil.textUtil.isEmpty(getOnchange()) && !isDisabled()) {
            js.append("bot.on('change', function(e){");
            js.append(getOnchange());
            js.append("});");
        }
        js.append("};\n");
        return js.toString();
    }

    /**
     * js文字列リテラル内に埋め込む値をエスケープする
     */
    private static String escapeJsString(String s) {
        // Null passes straight through, so callers get null back rather than an empty string.
        if(s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int)c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
