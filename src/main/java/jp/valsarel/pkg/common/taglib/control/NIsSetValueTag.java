/*
 * Stores val as a request attribute named by to, but only when test is true. The tag's body is
 * never evaluated.
 */
package jp.valsarel.pkg.common.taglib.control;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

public class NIsSetValueTag extends NControlTag {

    private boolean test;
    private String to;
    private Object val;

    public NIsSetValueTag() {
        this.test = false;
        this.to = null;
        // val defaults to an empty string, so test=true without val stores "" rather than null.
        this.val = "";
    }

    public int doStartTag() throws JspException {
        super.doStartTag();

        ServletRequest req = pageContext.getRequest();
        if (test) {
            // Any attribute already stored under that name on the request is replaced.
            req.setAttribute(to, val);
        }

        // SKIP_BODY is returned in both cases, so body content never reaches the output.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
