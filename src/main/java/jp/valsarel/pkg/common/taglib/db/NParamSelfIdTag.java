/*
 * Adds the current user's id as a string parameter to the enclosing sql tag, at the position where
 * this tag appears among its param tags.
 */
package jp.valsarel.pkg.common.taglib.db;

import javax.servlet.jsp.JspException;

public class NParamSelfIdTag extends NdbTag {

    public NParamSelfIdTag() {
        super();
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        return SKIP_BODY;
    }

    /**
     * The value is added in doEndTag, so it must be nested inside the body of an NMacroSqlTag,
     * which reads params in its own doEndTag.
     */
    public int doEndTag() throws JspException {
        NMacroSqlTag sql = (NMacroSqlTag) super.findTag(NMacroSqlTag.class, "sql");

        NParam p = new NParam();
        p.type = NParam.TYPE_STRING;
        p.val = getUserId();
        sql.getParams().add(p);
        return EVAL_PAGE;
    }
}
