/*
 * Writes one HTML table row inside an enclosing NTableTag. The start step opens the tr with the
 * base attributes and an optional hidden class, then the body is included. The end step closes the
 * row and resets the tag.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;

/**
 * TRデータの作成。
 * 
 * NTableTagの子要素でのみ利用可。
 * 
 * <p/>
 * 
 * <hr>
 * <b>属性一覧(*は必須)</b>
 * <p/>
 * <table border="1">
 * <tr bgcolor="#bbbbbb">
 * <td>属性名</td><td>Java型</td><td>説明</td><td>必須</td>
 * </tr>
 * <tr>
 * <td>disable</td><td>boolean</td><td>trueの場合、CSS「hidden」で表示する</td><td>無し</td>
 * </tr>
 * <tr>
 * </table>
 * 
 * <p/>
 * 
 */
public class NTrTag extends NTag {

	private boolean disable = false;

	public int doStartTag() throws JspException {

		final NTableTag html = (NTableTag) findTag(NTableTag.class, "table");
		// In layout mode, border:0px is appended to the existing style before the base attributes
		// are built at the tr output, so the rule appears on the row.
		if (html.isUselayout()) {
			setStyle(webUtil.textUtil.nvl(getStyle()) + "border:0px");
		}

		super.doStartTag();

		out("<tr" + createBaseAttribute());
		// A disabled row is still rendered but is marked with the CSS class hidden.
		if (isDisable()) {
			out(" class=\"hidden\"");
		}
		out(">");

		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		out("</tr>");
		reset();

		return EVAL_PAGE;
	}

	@Override
	protected String getInitJs() {
		return "";
	}

	/**
	 * jspアノテーションによる属性設定
	 */
	public boolean isDisable() {
		return disable;
	}

	/**
	 * 無効化の設定。
	 * 
	 * @param disable
	 *            trueの場合、無効になります。CSS「hidden」をアノテートする。
	 */
	public void setDisable(boolean disable) {
		this.disable = disable;

	}

}
