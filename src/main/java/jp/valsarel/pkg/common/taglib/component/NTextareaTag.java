/*
 * Writes a textarea, using the tag body as its initial text and adding rows and cols when they are
 * positive. It builds an Ext TextArea script that attaches by id and carries allowBlank. The
 * script goes to the enclosing NFormTag through addCompJs, or is written inline after the closing
 * tag when selfinit is true. reset restores rows to 3 and cols to 20.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * Textareaを生成するタグ
 */
public class NTextareaTag extends NComponentTag {

    /**
     * nyx:textareaタグ開始処理<br>
     * textareaの開始処理<br>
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

        // The base attributes are written before rows and cols, and the opening tag is closed only
        // after them.
        out("<textarea" + this.createBaseAttribute());

        // size、maxlengthを一時的にバックアップ
        int size = getSize();
        // Size and maxlength are set to -1 while rows and cols are written, then restored before
        // returning.
        int maxlength = getMaxlength();
        setSize(-1);
        setMaxlength(-1);
        // Only positive values are written; the defaults give rows="3" cols="20", and 0 or less
        // leaves the attribute out.
        if(getRows() > 0) {
            out(" rows=\"" + getRows() + "\"");
        }
        if(getCols() > 0) {
            out(" cols=\"" + getCols() + "\"");
        }
        out(">");
        setSize(size);
        setMaxlength(maxlength);
        // The body is evaluated, so page content between the tags becomes the textarea's initial
        // text.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * nyx:textareaタグ終了処理<br>
     * 
     * textareaを閉じる<br>
     *
     * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
     */
    @Override
    public int doEndTag() throws JspException {
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のformタグ検索
            NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
            html.addCompJs(getInitJs());
            // The closing tag comes after the body and after the script has been queued.
            out("</textarea>");
        }
        else {
            out("</textarea>");
            out("<script type=\"text/javascript\">\n");
            out(getInitJs());
            out("\n</script>");
        }

        reset();
        return EVAL_PAGE;
    }

    /**
     * 初期化jsを作成する
     */
    @Override
    protected String getInitJs() {
        StringBuffer js = new StringBuffer();

        js.append("{var cmb = new Ext.form.TextArea({");
        js.append("allowBlank:");
        // Appended as the bare word true or false.
        js.append(this.allowBlank);
        js.append(",applyTo:'");
        js.append(getId());
        js.append("',style:'display:inline;");
        js.append(getStyle());
        js.append("'});");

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
        js.append("};\n");

        return js.toString();
    }
    /**
     * タグをデフォルトに戻す
     */
    @Override
    public void reset() {
        super.reset();
        // Rows and cols go back to their declared defaults of 3 and 20 after the parent's reset.
        rows = 3;
        cols = 20;
    }
    //-----------------------------------------------------------------------
    // Property Getter/Setter
    //-----------------------------------------------------------------------
    /*
     * テキスト行数
     */
    private int rows = 3;
    /*
     * 横幅
     */
    private int cols = 20;
    /*
     * 空欄許容するかどうか
     */
    private boolean allowBlank = true;

    /**
     * rows を取得
     * @return rows
     */
    public int getRows() {
        return rows;
    }
    /**
     * rows を設定。
     * @param rows rows を設定。
     */
    public void setRows(int rows) {
        this.rows = rows;
    }
    /**
     * cols を取得。
     * @return cols
     */
    public int getCols() {
        return cols;
    }
    /**
     * cols を設定。
     * @param cols cols を設定。
     */
    public void setCols(int cols) {
        this.cols = cols;
    }
    /**
     * @return allowBlank を戻します。
     */
    public boolean isAllowBlank() {
        return this.allowBlank;
    }
    /**
     * @param allowBlank allowBlank を設定。
     */
    public void setAllowBlank(boolean allowBlank) {
        this.allowBlank = allowBlank;
    }
}
