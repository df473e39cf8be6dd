/*
 * Writes a hidden input, doing so in doEndTag rather than in doStartTag. Its empty init script is
 * queued on the enclosing NFormTag, or written as an empty script element when selfinit is true.
 * Clearing after use comes from the inherited reset.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * hiddenを生成するタグ
 *
 */
public class NHiddenTag extends NComponentTag {

    /**
     * nyx:hiddenタグ開始処理
     *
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
        // Nothing is written at start, so the input is built from the attributes as they stand
        // when the tag ends.
        return SKIP_BODY;
    }

    /**
     * nyx:hiddenタグ終了処理<br>
     * 
     * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
     */
    @Override
    public int doEndTag() throws JspException {
        // The hidden input is output here, before the script step.
        out("<input type=\"hidden\"" + this.createBaseAttribute() + "/>");

        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のformタグ検索
            NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
            // An empty string is added to the form's script list.
            html.addCompJs(getInitJs());
        }
        else {
            out("<script type=\"text/javascript\">\n");
            out(getInitJs());
            out("\n</script>");
        }
        reset();
        return EVAL_PAGE;
    }

    /**
     * 初期化jsを作成する
     * 処理がないので空文字を返す
     */
    @Override
    protected String getInitJs() {
        return "";
    }

}
