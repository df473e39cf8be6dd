package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (テーブル)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NTableTag extends NTag{

	/** 行間隔 */
	private int cellspacing=0;

	/** セル内パディング */
	private int cellpadding=0;

	/** ボーダー サイズ */
	private int border=1;

	/** レイアウトを自動調整 (ボーダー・スタイルを無視する) */
	private boolean uselayout=false;

	/** 水平方向の配置 (left, center, right) */
	private String align=null;

	/**
	 * デフォルトでは CSSの class属性に"table" を設定
	 */
	public NTableTag(){
		super();
		setClazz("table");
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		super.doStartTag();
		if(uselayout){
			// Only the default "table" class is dropped; a class set by the page is kept.
			if("table".equals(getClazz()))setClazz(null);
			setBorder(0);
			// The width rule is appended with no separating semicolon, so an existing style must
			// already end in one.
			setStyle(webUtil.textUtil.nvl(getStyle())+"width:100%");
		}

		out("<table" + createBaseAttribute());

		if(!webUtil.textUtil.isEmpty(getAlign())){
			out(" align=\"" + getAlign() + "\"");
		}
		// Negative values suppress the attribute, leaving the browser default.
		if(getBorder()>=0){
			out(" border=\"" + getBorder() + "\"");
		}
		if(getCellspacing()>=0){
			out(" cellspacing=\"" + getCellspacing() + "\"");
		}
		if(getCellpadding()>=0){
			out(" cellpadding=\"" + getCellpadding() + "\"");
		}
		out(">\n");

		return EVAL_BODY_INCLUDE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		out("</table>");
		reset();
		return EVAL_PAGE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#reset()
	 */
	public void reset() {
		super.reset();
		cellspacing=0;
		cellpadding=0;
		border=1;
		// uselayout is not reset here, so it stays set on a reused instance until set again.
		align=null;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#getInitJs()
	 */
	protected String getInitJs() {
		return "";
	}

	/** ボーダー サイズ */
	public int getBorder() {
		return border;
	}
	/** ボーダー サイズ */
	public void setBorder(int border) {
		this.border = border;
	}
	/** セル内パディング */
	public int getCellpadding() {
		return cellpadding;
	}
	/** セル内パディング */
	public void setCellpadding(int cellpadding) {
		this.cellpadding = cellpadding;
	}
	/** 行間隔 */
	public int getCellspacing() {
		return cellspacing;
	}
	/** 行間隔*/
	public void setCellspacing(int cellspacing) {
		this.cellspacing = cellspacing;
	}
	/** 水平方向の配置 (left, center, right) */
	public String getAlign() {
		return align;
	}
	/** 水平方向の配置 (left, center, right) */
	public void setAlign(String align) {
		this.align = align;
	}
	/** レイアウトを自動調整 (ボーダー・スタイルを無視する) */
	public boolean isUselayout() {
		return uselayout;
	}
	/** レイアウトを自動調整 (ボーダー・スタイルを無視する) */
	public void setUselayout(boolean uselayout) {
		this.uselayout = uselayout;
	}
}
