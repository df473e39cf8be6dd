/*
 * Renders a table cell as an HTML td element whose style depends on the enclosing tags. A disabled
 * enclosing row adds a line-through, and the enclosing table chooses between a borderless layout
 * style and a bordered one. The start tag writes the opening element with the shared attributes
 * plus align, valign, colspan and rowspan, the body is included directly, and the end tag closes
 * the cell and resets the fields.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;

/**
 * tdタグクラス。
 * <p>
 * 親のtrが無効の場合、取り消し線を付ける。<br>
 * 親のtableがレイアウト用の場合、枠線なしとなる。<br>
 * </p>
 */
public class NTdTag extends NTag {
    /**  col-span属性 */
    private int colspan = -1;
    /** row-span属性 */
    private int rowspan = -1;
    /** align属性 */
    private String align = null;
    /** valign属性 */
    private String valign = null;

    public NTdTag() {
        super();
        setClazz("ui-dialog ui-dialog-content font-content-black");
    }

    @Override
    public int doStartTag() throws JspException {
        //inherit tr
        NTrTag tr = (NTrTag) findTag(NTrTag.class, "tr");
        // findTag is called with throwing enabled, so a td outside a tr or a table ends in a
        // JspException. The style additions are prepended to any style the page set.
        if (tr != null && tr.isDisable()) {
            setStyle("text-decoration:line-through;"
                + webUtil.textUtil.nvl(getStyle()));
        }

        //inherit table
        NTableTag html = (NTableTag) findTag(NTableTag.class, "table");
        // A layout table gets border:0px; any other table gets the default cursor, middle
        // alignment and a 1px border.
        if (html.isUselayout()) {
            setStyle("border:0px;" + webUtil.textUtil.nvl(getStyle()));
        } else {
            setStyle("cursor:default;vertical-align:middle;border:1px;"
                + webUtil.textUtil.nvl(getStyle()));
        }
        // Called after the style is built so that the user id is resolved; its return value is
        // ignored in favour of EVAL_BODY_INCLUDE below.
        super.doStartTag();

        //add
        out("<td"
            + createBaseAttribute());

        if (!webUtil.textUtil.isEmpty(getAlign())) {
            out(" align=\"" + getAlign() + "\"");
        }

        if (!webUtil.textUtil.isEmpty(getValign())) {
            out(" valign=\"" + getValign() + "\"");
        }

        // The default of -1 leaves the attribute out, while 0 and above are written, e.g. 2 gives
        // colspan="2".
        if (getColspan() >= 0) {
            out(" colspan=\"" + getColspan() + "\"");
        }

        if (getRowspan() >= 0) {
            out(" rowspan=\"" + getRowspan() + "\"");
        }

        out(">");
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        out("</td>");
        // Resetting clears the prepended style, so a reused instance does not stack the same
        // prefix again.
        reset();
        return EVAL_PAGE;
    }

    /* (non-Javadoc)
     * @see jp.valsarel.pkg.common.taglib.NTag#reset()
     */
    @Override
    public void reset() {
        // Restores the default td class, because the base reset clears it to null.
        super.reset();

        colspan = -1;
        rowspan = -1;
        align = null;
        setClazz("ui-dialog ui-dialog-content font-content-black");
    }

    /* (non-Javadoc)
     * @see jp.valsarel.pkg.common.taglib.NTag#getInitJs()
     */
    @Override
    protected String getInitJs() {
        return "";
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getValign() {
        return valign;
    }

    public void setValign(String valign) {
        this.valign = valign;
    }
}
