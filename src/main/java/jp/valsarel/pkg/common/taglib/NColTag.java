package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;

/**
 *  カラムの設定。
 * 
 * NTableに対して、各カラムの指定を行います。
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
 * <td>width</td><td>int</td><td>カラムの幅</td><td>無し</td>
 * </tr>
 * <tr>
 * </table>
 * 
 * <p/>
 * 
 */
public class NColTag extends NTag {

	public NColTag() {
		//デフォルトは60px
		setWidth(60);
	}

	public int doStartTag() throws JspException {

		//親タグがないとＮｇ
		findTag(NTableTag.class,"table");

		// The parent check runs before the common start, so a col outside a table fails without
		// reading the user.
		super.doStartTag();
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		out("<col" + createBaseAttribute() + "/>");

		// reset clears the default width too, so a pooled instance reused after this emits no
		// width.
		reset();

		return EVAL_PAGE;
	}

	@Override
	protected String getInitJs() {
		return "";
	}

}
