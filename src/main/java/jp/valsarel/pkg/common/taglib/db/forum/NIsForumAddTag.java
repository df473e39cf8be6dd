/*
 * JSP tag that asks ForumWeb.isForumAddUser whether the current user may add forums to
 * category_id. doStartTag skips the body when the check passes and otherwise returns 2, and the
 * page always continues.
 */
package jp.valsarel.pkg.common.taglib.db.forum;

import javax.servlet.jsp.JspException;

public class NIsForumAddTag  extends NForumInitTag {
	/**
	 * Stays -1 if the attribute is never set.
	 */
	private int category_id = -1;

	@Override
	public int doStartTag() throws JspException {
		init();
		if(web.isForumAddUser(category_id)){
			return SKIP_BODY;
		}else{
			return 2;
		}
	}
	@Override
	public int doEndTag() throws JspException {
        return EVAL_PAGE;
	}

	public int getCategory_id() {
		return category_id;
	}
	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}
}
