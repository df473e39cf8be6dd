/*
 * JSP tag driven only by its status attribute. When status is "hidden" or "viewonly", doStartTag
 * returns 2. For any other value, including the default "false" and null, the body is skipped.
 */
package jp.valsarel.pkg.common.taglib.db.forum;

import javax.servlet.jsp.JspException;

public class NIsStikeTag extends NForumInitTag {
	private String status = "false";
	@Override
	public int doStartTag() throws JspException {
		init();
		boolean ret = false;
		ret = "hidden".equals(status)?true:ret;
		ret = "viewonly".equals(status)?true:ret;
		if(!ret){
			return SKIP_BODY;
		}else{
			return 2;
		}
	}
	@Override
	public int doEndTag() throws JspException {
        return EVAL_PAGE;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
