/*
 * Builds the click script for a button that opens a context search dialog and copies the chosen
 * items into the element whose id is targetId. doStartTag builds the script and stores it with
 * setOnclick before handing control to NButtonTag.doStartTag, so every attribute must be set
 * before the start tag runs. The script reads the target element into opCs and defines a helper
 * under a random name. It then opens context_choice.sv at 380 by 280, with targetMulti and the
 * four launch flags as query parameters. reset restores targetId and targetMulti.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.component.NButtonTag;

public class NContextChoiceTag extends NButtonTag {
    
    /** 選択アイテムへの転送先 */
    private String          targetId      = null;
    /** 複数選択の可否 */
    private boolean         targetMulti   = true;
    /** ※PARAMETER:画面起動パラメータ(グループ表示) */
    private boolean group           = true;
    /** ※PARAMETER:画面起動パラメータ(オペレータ表示) */
    private boolean operator        = true;
    /** ※PARAMETER:画面起動パラメータ(アプリ表示) */
    private boolean app             = false;
    /** ※PARAMETER:画面起動パラメータ(入れ子表示) */
    private boolean nested          = false;
  

    /** タグ開始 */
    @Override
    public int doStartTag() throws JspException {
        // The onclick attribute is read before it is overwritten, so the page's own script
        // survives. It is appended after the dialog call, but only when the button is enabled.
        String onclick = getOnclick();
        StringBuffer js = new StringBuffer();
        
        // The helper is assigned under this random name without var, so each tag on a page gets
        // its own name rather than sharing one.
        String rd = webUtil.textUtil.random();
        // 転送先指定
        js.append("{var opCs = $('#");
        js.append(targetId);
        js.append("');");    
        
        js.append(rd);
        js.append(" = function(d){");
        js.append("var tgt=$('#NContextChoiceTag_TARGET');");
        // With targetMulti false, picking more than one item shows an alert and returns before
        // setItems, so the target keeps its old items.
        if (!targetMulti) {
            js.append("if(tgt.size()>1){alert('複数件選択できません。');return;}");
        }
        js.append("setItems('#");
        js.append(targetId);
        js.append("', tgt);");
        js.append("};");
        
        js.append("var bot = $('#");
        js.append(this.getId());
        js.append("');");
        
        if (!this.isDisabled()) {            
            js.append("openDialog('コンテキスト検索','");
            js.append(getSetting("base_app_url").getValue());
            js.append("/app/dialog/context_choice.sv','");
            // With the default fields the query string is
            // targetMulti=true&group=true&operator=true&app=false&nested=false.
            js.append("targetMulti=");
            js.append(targetMulti);
            js.append("&group=");
            js.append(group);
            js.append("&operator=");
            js.append(operator);
            js.append("&app=");
            js.append(app);
            js.append("&nested=");
            js.append(nested);
            js.append("',");
            js.append(380);
            js.append(",");
            js.append(280);
            js.append(",function(dialog){");
            js.append(rd);
            // The first callback copies the dialog's selection into the target and returns true.
            // The second passes the current target items, opCs, to setItems against the dialog's
            // own target list.
            js.append("(dialog);return true;},function(oElement, bSuccess){");
            js.append("setItems('#NContextChoiceTag_TARGET', opCs);");
            js.append("},false,false);");
            if (!webUtil.textUtil.isEmpty(onclick)) {
                js.append(onclick);
            }
        }
        
        js.append("};");
        
        setOnclick(js.toString());
        
        // The generated script stays as onclick until the button binds it at the end tag; reset
        // clears it for the next use.
        return super.doStartTag();
    }
    
    /** リセット */
    @Override
    public void reset() {
        super.reset();
        targetId      = null;
        targetMulti   = true;
    }

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public boolean isTargetMulti() {
		return targetMulti;
	}

	public void setTargetMulti(boolean targetMulti) {
		this.targetMulti = targetMulti;
	}
	
	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public boolean isOperator() {
		return operator;
	}

	public void setOperator(boolean operator) {
		this.operator = operator;
	}

	public boolean isApp() {
		return app;
	}

	public void setApp(boolean app) {
		this.app = app;
	}

	public boolean isNested() {
		return nested;
	}

	public void setNested(boolean nested) {
		this.nested = nested;
	}
}
