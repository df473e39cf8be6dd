/*
 * Shows its body according to whether the current user has a context link of type operator, with
 * not inverting that result. The user is loaded by id; if loading fails, the error is logged and
 * the request is treated as having no user, which skips the body.
 */
package jp.valsarel.pkg.common.taglib.control;

import javax.servlet.jsp.JspException;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.ContextLink;
import jp.valsarel.common.db.model.User;

public class NIsOperatorTag extends NControlTag {

    private boolean not;

    public NIsOperatorTag() {
        this.not = false;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();

        User self = null;
        try {
            self = loadUser(getUserId());

        } catch (JspException e) {
            // The exception is logged and not rethrown, so the page keeps rendering with self
            // still null.
            NyxException.logger.error(
                    "Failed load user information." +
                    "Perhaps, the URL setting of NYX-RPC is not correct.",
                    e);
        }

        // A missing user skips the body whatever not says.
        if (self == null) {
            return SKIP_BODY;
        }

        // The first operator context link decides the result; a user with no such link shows the
        // body only when not is true.
        for (ContextLink cl : self.getContextLink()) {
            if ("operator".equals(cl.getContextType())) {
                if (!not) {
                    return EVAL_BODY_INCLUDE;
                } else {
                    return SKIP_BODY;
                }
            }
        }
        return not ? EVAL_BODY_INCLUDE : SKIP_BODY;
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
