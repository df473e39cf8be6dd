/*
 * Includes its body when the current user is an admin, or, with not set, when they are not. A
 * request with no user id always skips the body.
 */
package jp.valsarel.pkg.common.taglib.control;

import javax.servlet.jsp.JspException;

public class NIsAdminTag extends NControlTag {

    private boolean not;

    public NIsAdminTag() {
        this.not = false;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        String selfId = getUserId();
        // The empty-id check comes before not is consulted, so not=true still hides the body when
        // there is no user id.
        if (webUtil.textUtil.isEmpty(selfId)) {
            return SKIP_BODY;
        }
        if (isAdmin(selfId)) {
            if (!not) {
                return EVAL_BODY_INCLUDE;
            } else {
                return SKIP_BODY;
            }
        } else {
            return not ? EVAL_BODY_INCLUDE : SKIP_BODY;
        }
    }

    public int doEndTag() throws JspException {
        super.doEndTag();
        // EVAL_PAGE lets the rest of the JSP keep rendering after this tag.
        return EVAL_PAGE;
    }

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }
}
