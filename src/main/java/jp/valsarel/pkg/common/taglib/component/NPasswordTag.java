/*
 * Writes a password input and builds an Ext TextField script that attaches to it by id. When
 * selfinit is false, the script is added to the enclosing NFormTag through addCompJs; when true,
 * it is written in its own script element after the input. Both handlers are attached when set,
 * with no check on disabled. reset is inherited and runs last.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * 
 * Passwordを生成するタグ
 * 
 *
 */
public class NPasswordTag extends NComponentTag {

    /**
     * nyx:passwordタグ開始処理<br>
     * baseの処理を行う。<br>
     * タグ内容が存在しないのでSKIP_BODYを返す。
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
        // The body is skipped; the whole input is written here.
        out("<input type=\"password\"" + this.createBaseAttribute() + "/>\n");
        return SKIP_BODY;
    }


    /**
     * nyx:passwordタグ終了処理<br>
     * 
     * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
     */
    @Override
    public int doEndTag() throws JspException {
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のformタグ検索
            NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
            // The form outputs this script later, together with those of its other components.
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
     * 初期化jsを作成する<br>
     * 設定されているので作成する
     */
    @Override
    protected String getInitJs() {
        StringBuffer js = new StringBuffer();
        js.append("{var cmb = new Ext.form.TextField({");
        js.append("applyTo:'");
        // The id ties the script to the input written in doStartTag.
        js.append(getId());
        js.append("',style:'display:inline;");
        js.append(getStyle());
        // style is appended after display:inline, so a page style can add to or override it.
        js.append("'});");

        // The handler text is inserted as the body of a function taking e, exactly as given.
        if(!webUtil.textUtil.isEmpty(getOnclick())) {
            js.append("cmb.on('click', function(e){");
            js.append(getOnclick());
            js.append("});");
        }
        if(!webUtil.textUtil.isEmpty(getOnchange())) {
            js.append("cmb.on('change', function(e){");
            js.append(getOnchange());
            js.append("});");
        }
        // The trailing semicolon and newline keep this block apart from the next one when the form
        // joins them.
        js.append("};\n");
        return js.toString();
    }
}
