/*
 * Sets the click script of a button that opens a user search dialog and copies the chosen users
 * into the element whose id is targetId. The script reads that element into opUs, defines a helper
 * under a random name, and opens user_choice.sv at 380 by 280 with targetMulti as its only
 * parameter. The OK callback runs the helper. The second callback hands opUs to setItems against
 * #NUserChoiceTag_TARGET. The script is stored with setOnclick before NButtonTag.doStartTag runs.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.component.NButtonTag;

public class NUserChoiceTag extends NButtonTag {
    
    /** 選択アイテムへの転送先 */
    private String          targetId      = null;
    /** 複数選択の可否 */
    private boolean         targetMulti   = true;
  

    /** タグ開始 */
    @Override
    public int doStartTag() throws JspException {
        String onclick = getOnclick();
        StringBuffer js = new StringBuffer();
        
        String rd = webUtil.textUtil.random();
        // 転送先指定
        js.append("{var opUs = $('#");
        js.append(targetId);
        js.append("');");    
        
        js.append(rd);
        js.append(" = function(d){");
        js.append("var tgt=$('#NUserChoiceTag_TARGET');");
        // When targetMulti is false and more than one user is picked, an alert is shown and the
        // target is left unchanged.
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
        
        if (this.isDisabled() == false) {            
            js.append("openDialog('ユーザー検索','");
            js.append(getSetting("base_app_url").getValue());
            js.append("/app/dialog/user_choice.sv','");
            js.append("targetMulti=");
            js.append(targetMulti);
            js.append("',");
            js.append(380);
            js.append(",");
            js.append(280);
            js.append(",function(dialog){");
            js.append(rd);
            js.append("(dialog);return true;},function(oElement, bSuccess){");
            js.append("setItems('#NUserChoiceTag_TARGET', opUs);");
            js.append("},false,false);");
            // The original onclick runs after openDialog and only for an enabled button. A
            // disabled button still defines the helper but never opens the dialog.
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

}
