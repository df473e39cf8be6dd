/*
 * Sets the click script of a button so that it opens a dialog and submits a form from it through
 * doDialog. doStartTag builds the script from the fields, the width, height and value, and the
 * disabled state. It stores the script with setOnclick and then defers to NButtonTag.doStartTag,
 * so the fields must be set before the start tag. Unlike the anchor variant, the OK callback
 * always calls doDialog, and offCancel and scroll pass through unchanged. reset clears the paths,
 * form, confirm text, afterJs and fileUp.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.component.NButtonTag;

public class NDialogButtonTag extends NButtonTag {
    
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
    /** ファイルアップロード */
    private boolean         fileUp          = false;
    /** キャンセルOFF */
    private boolean         offCancel      = false;
    /** スクロール */
    private boolean         scroll          = false;
    /** AfterJsコード */
    private String          afterJs      = "";
    
    /** タグ開始 */
    @Override
    public int doStartTag() throws JspException {
        // onclick is captured before it is replaced and is appended after the openDialog call only
        // when the button is enabled. A disabled button gets just {};.
        String onclick = getOnclick();
        StringBuffer js = new StringBuffer();
        
        js.append("{");
        
        if (this.isDisabled() == false) {            
            
            // The arguments go caption, path, query string, width, height, OK callback, second
            // callback, offCancel, scroll. With width "250px" and an empty height, the size part
            // is 250,100.
            js.append("openDialog('");
            js.append(getValue());
            js.append("','");
            js.append(openPath);
            js.append("','");
            js.append(openParam);
            js.append("',");
            
            // 大きさ
            String w = webUtil.textUtil.nvl(getWidth());
            String h = webUtil.textUtil.nvl(getHeight());
            
            // Size is the leading digits of width or height; a value not starting with digits
            // falls back to 100.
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
            js.append(",function(dialog){return doDialog(dialog,'");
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
            // fileUp is written as the JavaScript literal true or false, which closes the doDialog
            // call.
            js.append(fileUp);
            js.append(");},function(oElement, bSuccess){},");
            // offCancel and scroll are passed as given, so their defaults yield false,false.
            js.append(offCancel);
            js.append(",");
            js.append(scroll);
            js.append(");");
            

            if (! webUtil.textUtil.isEmpty(onclick)) {
                js.append(onclick);
            }
        }
        
        js.append("};");
        
        setOnclick(js.toString());
        
        // The generated script stays as onclick until the button binds it at the end tag; reset
        // clears it for the next use.
        return super.doStartTag();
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

	public boolean isOffCancel() {
		return offCancel;
	}

	public void setOffCancel(boolean offCancel) {
		this.offCancel = offCancel;
	}

	public boolean isScroll() {
		return scroll;
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}

}
