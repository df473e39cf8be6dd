/*
 * Includes its body when val is an empty String or an empty Object array, or, with not set, when
 * it is non-empty. Any other value skips the body.
 */
package jp.valsarel.pkg.common.taglib.control;

import javax.servlet.jsp.JspException;

public class NIsEmptyTag extends NControlTag {

    private boolean not;
    private Object val;

    public NIsEmptyTag() {
        this.not = false;
        this.val = null;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();

        // Only String and Object[] values are examined, and emptiness for strings is decided by
        // textUtil.isEmpty.
        if (val instanceof String) {
            String v = (String) val;
            if (webUtil.textUtil.isEmpty(v)) {
                if (!not) {
                    return EVAL_BODY_INCLUDE;
                } else {
                    return SKIP_BODY;
                }
            } else {
                if (not) {
                    return EVAL_BODY_INCLUDE;
                } else {
                    return SKIP_BODY;
                }
            }

        } else if (val instanceof Object[]) {
            Object[] v = (Object[]) val;
            // An array counts as empty when it has no elements. Example: val = new Object[0] with
            // not=false gives EVAL_BODY_INCLUDE.
            if (v == null || v.length <= 0) {
                if (!not) {
                    return EVAL_BODY_INCLUDE;
                } else {
                    return SKIP_BODY;
                }
            } else {
                if (not) {
                    return EVAL_BODY_INCLUDE;
                } else {
                    return SKIP_BODY;
                }
            }
        } else {
            // Any other value, including null or a List, reaches this branch and skips the body
            // even when not is true.
            return SKIP_BODY;
        }
    }

    public int doEndTag() throws JspException {
        // EVAL_PAGE keeps rendering the rest of the page.
        return EVAL_PAGE;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public boolean isNot() {
        return not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }
}
