/*
 * Sets the click script of a button that opens the access ticket dialog for issueUrl. After a
 * confirmation, the dialog submits #NTicketTag_FORM back to the same ticket.sv path under the
 * base_app_url setting. doStartTag first checks that issueUrl is a well-formed URL, then builds
 * the script, stores it with setOnclick and defers to NButtonTag.doStartTag.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.component.NButtonTag;

public class NTicketButtonTag extends NButtonTag {
    
    /** URL */
    private String          issueUrl      = "";
    
    /** タグ開始 */
    @Override
    public int doStartTag() throws JspException {
        
		// URL形式の検証
		try {
			// The URL is built only to check its form. The default empty issueUrl has no protocol
			// and fails, so the tag throws unless issueUrl is set, and the JspException keeps the
			// MalformedURLException as its cause.
			new URL(issueUrl);
		} catch (MalformedURLException e) {
			JspException je = new JspException(e.getMessage());
			je.initCause(e);
			throw je;
		}
		
        String onclick = getOnclick();
        StringBuffer js = new StringBuffer();
        
        js.append("{var bot = $('#");
        js.append(this.getId());
        js.append("');");
        
        if (this.isDisabled() == false) {            
            
            js.append("openDialog('アクセスチケット発行','");
            js.append(getSetting("base_app_url").getValue());
            js.append("/app/dialog/ticket.sv','");
            
            js.append("issueUrl=");
            try {
				// The URL is URL-encoded so that its own ?, & and = do not split the dialog's
				// query string. If encoding fails, nothing follows issueUrl=.
				js.append(webUtil.textUtil.urlEncode(issueUrl));
			} catch (UnsupportedEncodingException e) {}
            
            js.append("',500,260,function(dialog){return doDialog(dialog,'実行しますか？','");
            js.append("#jp_valsarel_pkg_common_taglib_NBodyTag_ELEM");
            js.append("','#NTicketTag_FORM','");
            js.append(getSetting("base_app_url").getValue());
            js.append("/app/dialog/ticket.sv',function(dialog){;},function(){;},false,false);},function(oElement, bSuccess){});");
            
            if (! webUtil.textUtil.isEmpty(getOnclick())) {
                js.append(getOnclick());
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
        issueUrl   = "";
    }

	public String getIssueUrl() {
		return issueUrl;
	}

	public void setIssueUrl(String issueUrl) {
		this.issueUrl = issueUrl;
	}
}
