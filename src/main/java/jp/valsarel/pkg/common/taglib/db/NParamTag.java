/*
 * Appends a parameter with the given type and val to the enclosing NMacroSqlTag's list and skips
 * its own body. type defaults to string.
 */
package jp.valsarel.pkg.common.taglib.db;

import javax.servlet.jsp.JspException;

public class NParamTag extends NdbTag {

    private String type;
    private Object val;

    public NParamTag() {
        super();
        this.type = NParam.TYPE_STRING;
        this.val = null;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        NMacroSqlTag sql = (NMacroSqlTag) super.findTag(NMacroSqlTag.class, "sql");

        NParam p = new NParam();
        p.type = type;
        // val is stored unconverted. NMacroSqlTag converts it by type when the statement runs, and
        // a null val becomes a null parameter.
        p.val = val;
        sql.getParams().add(p);

        return EVAL_PAGE;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
