/*
 * Includes its body when the current user is a personal admin, or, with not set, when they are not
 * one. A request with no user id sees nothing.
 */
package jp.valsarel.pkg.common.taglib.control;

import javax.servlet.jsp.JspException;

public class NIsPersonalAdminTag extends NControlTag {

    private boolean not;

    public NIsPersonalAdminTag() {
        this.not = false;
    }

    /**
     * An empty user id skips the body; a non-personal-admin sees it only when not is true.
     */
    public int doStartTag() throws JspException {
        super.doStartTag();
        String selfId = getUserId();
        if (webUtil.textUtil.isEmpty(selfId)) {
            return SKIP_BODY;
        }
        // For a known user the two branches are exact opposites. Example: a personal admin with
        // not=true gets SKIP_BODY, and a non-admin with not=true gets EVAL_BODY_INCLUDE.
        if (isPersonalAdmin(selfId)) {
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
        // EVAL_PAGE lets the rest of the page run.
        return EVAL_PAGE;
    }

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }
}
