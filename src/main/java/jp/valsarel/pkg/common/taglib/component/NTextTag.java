/*
 * Writes a text input and builds an Ext TextField script that attaches to it by id and carries the
 * allowBlank flag. When selfinit is false, the script is added to the enclosing NFormTag through
 * addCompJs; when true, it is written in its own script element after the input. NCalendarTag
 * reuses this start and end handling and replaces the script with a date field. reset sets
 * allowBlank back to true after the parent's reset.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * 
 * Textboxを生成するタグ<br>
 * 
 *
 */
public class NTextTag extends NComponentTag {

	/**
	 * Defaults to true, so an empty field is accepted unless the page sets it to false.
	 */
	private boolean allowBlank = true;

	/**
	 * nyx:textタグ開始処理<br>
	 */
	@Override
	public int doStartTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			findTag(NFormTag.class, "form");
		}
		// baseの開始処理実施
		super.doStartTag();
		// The body is skipped; the whole input is written here.
		out("<input type=\"text\"" + this.createBaseAttribute() + "/>\n");
		return SKIP_BODY;
	}

	/**
	 * nyx:textタグ終了処理<br>
	 * 
	 * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
	 */
	@Override
	public int doEndTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
			// The form outputs this script later, together with those of its other components.
			html.addCompJs(getInitJs());
		}
		else {
			out("<script type=\"text/javascript\">\n");
			out(getInitJs());
			out("\n</script>");
		}
		reset();
        return EVAL_PAGE;
	}

	/**
	 * html生成する初期化jsを取得する
	 */
	@Override
	protected String getInitJs() {
		StringBuffer js = new StringBuffer();

		js.append("{var cmb = new Ext.form.TextField({");

		js.append("allowBlank:");
		// Appended as the bare word true or false.
		js.append(this.allowBlank);

		js.append(",applyTo:'");
		js.append(getId());
		js.append("',style:'display:inline;");
		js.append(getStyle());
		js.append("'});");

		// The handler text is inserted as the body of a function taking e, with no check on
		// disabled.
		if(!webUtil.textUtil.isEmpty(getOnclick())) {
			js.append("cmb.on('click', function(e){");
			js.append(getOnclick());
			js.append("});");
		}
		if(!webUtil.textUtil.isEmpty(getOnchange())) {
			js.append("cmb.on('change', function(e){");
			js.append(getOnchange());
			js.append("});");
		}
		js.append("};\n");
		return js.toString();
	}

	/**
	 * タグをデフォルトに戻す
	 */
	@Override
	public void reset() {
		super.reset();
		// Restores the default so a reused instance does not keep an earlier false.
		this.allowBlank = true;
	}

	//-----------------------------------------------------------------------
	// Property Getter/Setter
	//-----------------------------------------------------------------------

	/**
	 * @return allowBlank を戻します。
	 */
	public boolean isAllowBlank() {
		return this.allowBlank;
	}

	/**
	 * @param allowBlank allowBlank を設定。
	 */
	public void setAllowBlank(boolean allowBlank) {
		this.allowBlank = allowBlank;
	}

}
