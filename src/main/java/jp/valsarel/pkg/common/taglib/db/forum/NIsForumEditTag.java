/*
 * JSP tag that asks ForumWeb.isForumEditUser whether the current user owns the category or the
 * forum. The body is skipped when that check succeeds; otherwise doStartTag returns 2. The rest of
 * the page is always evaluated.
 */
package jp.valsarel.pkg.common.taglib.db.forum;

import javax.servlet.jsp.JspException;

public class NIsForumEditTag  extends NForumInitTag {
	private int category_id = -1;
	private int forum_id = -1;

	@Override
	public int doStartTag() throws JspException {
		init();
		if(web.isForumEditUser(category_id,forum_id)){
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
	public int getForum_id() {
		return forum_id;
	}
	public void setForum_id(int forum_id) {
		this.forum_id = forum_id;
	}
}
