/*
 * JSP tag that runs ForumWeb.isViewPostForForum for forum_id. When the forum has at least one post
 * the current user has not viewed, the body is skipped; otherwise doStartTag returns 2.
 */
package jp.valsarel.pkg.common.taglib.db.forum;

import javax.servlet.jsp.JspException;

public class NIsViewPostForForumTag  extends NForumInitTag {
	private int forum_id = -1;

	@Override
	public int doStartTag() throws JspException {
		init();
		if(web.isViewPostForForum(forum_id)){
			return SKIP_BODY;
		}else{
			return 2;
		}
	}
	@Override
	public int doEndTag() throws JspException {
        return EVAL_PAGE;
	}

	public int getForum_id() {
		return forum_id;
	}
	public void setForum_id(int category_id) {
		this.forum_id = category_id;
	}
}
