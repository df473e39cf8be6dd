package jp.valsarel.pkg.common.taglib.db.forum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.control.NControlTag;

/**
 * Base for forum tags; subclasses call init() at the start of doStartTag before touching web.
 */
public abstract class NForumInitTag extends NControlTag{
	protected ForumWeb web = new ForumWeb();

	protected void init() throws JspException{
		try {
			// A fresh ForumWeb per use, so a reused handler checks the current request's user.
			web = new ForumWeb();
			web.init(
				(HttpServletRequest)pageContext.getRequest()
				,pageContext.getServletContext()
			);
		} catch (Exception e) {
			// Wraps any init failure, including NyxException and IOException, so the tag only
			// throws JspException.
			JspException je = new JspException(e);
			je.initCause(e);
			throw je;
		}
	}
}
