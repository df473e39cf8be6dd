/*
 * Outputs the current user's id, or stores it in a request attribute when the to attribute names
 * one.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (自ユーザID出力)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NSelfIdTag extends NTag{
	
	private String to = null;
	
	public int doStartTag() throws JspException {
		super.doStartTag();
		return SKIP_BODY;
	}
	
	public int doEndTag() throws JspException {
		// With to set, nothing is printed and the raw id goes into that request attribute;
		// otherwise the id is printed through quate.
		if(!webUtil.textUtil.isEmpty(to)){
			ServletRequest req = pageContext.getRequest();
			req.setAttribute(to, getUserId());
		}else{
			out(quate(getUserId()));
		}
		return EVAL_PAGE;
	}

	protected String getInitJs() {
		return "";
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void reset() {
		super.reset();
		to = null;
	}
}
