/*
 * Renders an anchor whose href runs a script that opens a dialog and, when doMethod is true,
 * submits a form from it through doDialog. doStartTag lets the parent run first, writes the
 * opening a tag with the base attributes, appends the script from getClickJs and returns
 * EVAL_BODY_BUFFERED. doEndTag writes the closing tag and calls reset. Width and height set the
 * dialog size rather than the tag's attributes. getInitJs returns an empty string, so this tag
 * adds no initialization script of its own.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

public class NDialogAnchorTag extends NComponentTag {
    
    /** パス */
    private String          openPath      = "";
    /** パラメータ */
    private String          openParam    = "";
    /** Doパス */
    private String          doPath       = "";
    /** Doフォーム */
    private String          doForm       = "";
    /** Do前JSコード */
    private String          doPreJs        = "";
    /** DO確認 */
    private String          doConfirm     = "";
    /** Do方式フラグ */
    private boolean         doMethod = true;
    /** ファイルアップロード */
    private boolean         fileUp          = false;
    /** スクロール */
    private boolean         scroll          = false;
    /** AfterJsコード */
    private String          afterJs      = "";
    
    /** タグ開始 */
    @Override
    public int doStartTag() throws JspException {

        super.doStartTag();
        
        // Width and height are saved and cleared, along with size and maxlength, so
        // createBaseAttribute is built without them. Width and height are restored before
        // getClickJs, which reads them for the dialog size.
        String w = getWidth();
        String h = getHeight();        
        setWidth(null);
        setHeight(null);
        setSize(-1);
        setMaxlength(-1);
        
        out("<a " + createBaseAttribute() + " href=\"javascript:");
        
        setWidth(w);
        setHeight(h);
        out(getClickJs());
        out("\" class=\"anchor\">");

        // EVAL_BODY_BUFFERED has the JSP container collect the tag body into a buffer instead of
        // writing it straight to the page.
        return EVAL_BODY_BUFFERED;
    }

    /** タグ終了 */
    @Override
    public int doEndTag() throws JspException {

        // 終了タグを出力
        out("</a>");
        
        // リセット処理
        reset();
        
        // Because reset runs at every end tag, a reused instance starts its next use with empty
        // paths, form and confirm text, an empty afterJs, and fileUp false.
        return EVAL_PAGE;
    }

    /** JS：初期化を抑止 */
    @Override
    protected String getInitJs() {
        return "";
    }
    // JS：クリック処理
    protected String getClickJs() {
        // When the tag is disabled the script is only void(0);, so the link does nothing and the
        // onclick attribute is dropped.
        StringBuffer js = new StringBuffer();
        // 無効化でない場合
        if (isDisabled() == false) {
            
            // ダイアログ起動
            js.append("openDialog('");
            // The arguments are caption, path, query string, width, height, an OK callback, an
            // empty second callback and two flags. For value "Edit", openPath "/a/edit.sv", an
            // empty openParam, width "400px" and height "auto", the script starts
            // openDialog('Edit','/a/edit.sv','',400,100.
            js.append(getValue());
            js.append("','");
            js.append(openPath);
            js.append("','");
            js.append(openParam);
            js.append("',");
            
            // 大きさ
            String w = webUtil.textUtil.nvl(getWidth());
            String h = webUtil.textUtil.nvl(getHeight());
            
            // A value starting with digits gives its leading digits, as in "300px" giving 300;
            // anything else gives the default of 100.
            if (w.matches("[0-9].*")) {
                js.append(webUtil.textUtil.getPart("([0-9]+).*", w, 1));
            }
            else {
                js.append(100);
            }
            js.append(",");                    
            if (h.matches("[0-9].*")) {
                js.append(webUtil.textUtil.getPart("([0-9]+).*", h, 1));
            }
            else {
                js.append(100);
            }
            // Do処理
            js.append(",function(dialog){");
            if (doMethod) {
                // doDialog receives the confirm text, the fixed
                // #jp_valsarel_pkg_common_taglib_NBodyTag_ELEM selector, #doForm, doPath, a pre
                // callback and an after callback. An empty doPreJs becomes return true; and an
                // empty afterJs becomes a bare ;, so both callbacks always get a body.
                js.append("return doDialog(dialog,'");        
                js.append(doConfirm);
                js.append("','#");
                js.append("jp_valsarel_pkg_common_taglib_NBodyTag_ELEM");
                js.append("','#");
                js.append(doForm);
                js.append("','");
                js.append(doPath);
                js.append("',function(dialog){");
                js.append(webUtil.textUtil.isEmpty(doPreJs) ? "return true;" : doPreJs);
                js.append("},function(){");
                js.append(webUtil.textUtil.isEmpty(afterJs) ? ";" : afterJs);
                js.append("},");
                js.append(fileUp);
                js.append(");");
            }
            // Doをしない場合
            else {
                // Without a do step, the OK callback closes, destroys and empties the dialog
                // itself.
                js.append("dialog.dialog('close');");
                js.append("dialog.dialog('destroy');");
                js.append("dialog.html('');");
            }
            js.append("},function(oElement, bSuccess){},");
            // The first trailing flag is true only when no do step runs. The second is the inverse
            // of scroll, so the default scroll false passes true.
            js.append(!doMethod);
            js.append(",");
            js.append(!scroll);
            js.append(");");

            if (! webUtil.textUtil.isEmpty(getOnclick())) {
                js.append(getOnclick());
            }
        }
        
        js.append("void(0);");
        
        return js.toString();
    }

    
    /** do Path */
    public String getDoPath() {
        return doPath;
    }
    
    /** do Path */
    public void setDoPath(String doPath) {
        this.doPath = doPath;
    }
    
    /** リセット */
    @Override
    public void reset() {
        super.reset();
        openPath = "";
        openParam = "";
        doPath   = "";
        doForm   = "";
        doConfirm = "";
        afterJs = "";
        fileUp = false;
    }

    public String getDoForm() {
        return doForm;
    }

    public void setDoForm(String doForm) {
        this.doForm = doForm;
    }

    public String getOpenParam() {
        return openParam;
    }

    public void setOpenParam(String openParam) {
        this.openParam = openParam;
    }

	public String getOpenPath() {
		return openPath;
	}

	public void setOpenPath(String openPath) {
		this.openPath = openPath;
	}

	public String getDoConfirm() {
		return doConfirm;
	}

	public void setDoConfirm(String doConfirm) {
		this.doConfirm = doConfirm;
	}

	public String getAfterJs() {
		return afterJs;
	}

	public void setAfterJs(String afterJs) {
		this.afterJs = afterJs;
	}

	public String getDoPreJs() {
		return doPreJs;
	}

	public void setDoPreJs(String doPreJs) {
		this.doPreJs = doPreJs;
	}

	public boolean isFileUp() {
		return fileUp;
	}

	public void setFileUp(boolean fileUp) {
		this.fileUp = fileUp;
	}

	public boolean isDoMethod() {
		return doMethod;
	}

	public void setDoMethod(boolean doMethod) {
		this.doMethod = doMethod;
	}

	public boolean isScroll() {
		return scroll;
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}
}
