/*
 * Writes an HTML checkbox, wrapped with a label in a two-column table when a label is given. It
 * returns an empty init script, so on end it queues an empty string on the enclosing NFormTag, or
 * writes an empty script element when selfinit is true. The checked state comes either from the
 * checked property or from value matching then. Width and height are forced to 15 only while the
 * input is written.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * 
 * CheckBoxを生成するタグ
 * 
 *
 */
public class NCheckboxTag extends NComponentTag {

	/**
	 * Once set to true, either by the page or by the value/then match, it stays on until reset.
	 */
	private boolean checked = false;

	private String label = null;
	private String then = null;

	/**
	 * nyx:checkboxタグ開始処理
	 *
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

		// An empty value defaults to the string true, so the box still has a value to submit and
		// to compare with then.
		if(webUtil.textUtil.isEmpty(getValue())) {
			setValue("true");
		}

		// The caller's width and height are saved and restored after output, so the 15 by 15 size
		// applies only to the input written here.
		String w = getWidth();
		String h = getHeight();
		setWidth("15");
		setHeight("15");

		// The box is checked when value equals then; for example, value true with then true checks
		// it. A false result does not clear a checked flag the page set itself.
		if(webUtil.textUtil.isEquals(getValue(), getThen())) {
			this.setChecked(true);
		}

		// With a label, the box sits in a fixed 15-wide first column, and the label sits in the
		// second column without wrapping.
		if(!webUtil.textUtil.isEmpty(getLabel())) {
			out("<table border=\"0\" style=\"width:100%\" cellspacing=\"0\" cellpadding=\"0\"/><tr>");
			out("<col width=\"15\"/><col width=\"*\"/>");
			out("<td><input type=\"checkbox\"" + this.createBaseAttribute());
			if(isChecked()) {
				// At this point isChecked is true, so the attribute is always written as
				// checked="true".
				out(" checked=\"" + isChecked() + "\"");
			}
			if(!webUtil.textUtil.isEmpty(getOnclick())) {
				// Handler text goes through quate because it sits inside a double-quoted
				// attribute.
				out(" onclick=\"" + quate(getOnclick()) + "\"");
			}
			if(!webUtil.textUtil.isEmpty(getOnchange())) {
				out(" onchange=\"" + quate(getOnchange()) + "\"");
			}
			out("/></td>");
			out("<td><nobr><label for=\"");
			out(quate(getId()));
			out("\"/>");
			out(quate(getLabel()));
			out("</label></nobr></td></tr></table>");
		}
		else {
			out("<input type=\"checkbox\"" + this.createBaseAttribute());
			if(isChecked()) {
				out(" checked=\"" + isChecked() + "\"");
			}
			if(!webUtil.textUtil.isEmpty(getOnclick())) {
				out(" onclick=\"" + quate(getOnclick()) + "\"");
			}
			if(!webUtil.textUtil.isEmpty(getOnchange())) {
				out(" onchange=\"" + quate(getOnchange()) + "\"");
			}
			out("/>");
		}

		setWidth(w);
		setHeight(h);

		return SKIP_BODY;
	}

	/**
	 * nyx:checkboxタグ終了処理<br>
	 * 
	 * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
	 */
	@Override
	public int doEndTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
			// getInitJs returns an empty string, so nothing but an empty entry is added to the
			// form's script.
			html.addCompJs(getInitJs());
		}
		else {
			out("<script type=\"text/javascript\">\n");
			out(getInitJs());
			out("\n</script>");
		}

		// Clearing runs after output so the next use of the instance starts unchecked and without
		// a label.
		reset();
        return EVAL_PAGE;
	}

	/**
	 * 初期化jsを作成する
	 * 処理がないので空文字を返す
	 */
	@Override
	protected String getInitJs() {
		return "";
	}
	/**
	 * タグをデフォルトに戻す
	 */
	@Override
	public void reset() {
		super.reset();
		this.checked = false;
		this.label = null;
	}
	//-----------------------------------------------------------------------
	// Property Getter/Setter
	//-----------------------------------------------------------------------
	/**
	 * label を取得
	 * @return label を戻します。
	 */
	public String getLabel() {
		return this.label;
	}
	/**
	 * label を設定。
	 * @param label label を設定。
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return checked を戻します。
	 */
	public boolean isChecked() {
		return this.checked;
	}
	/**
	 * @param checked checked を設定。
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * @return then を戻します。
	 */
	public String getThen() {
		return this.then;
	}
	/**
	 * @param then then を設定。
	 */
	public void setThen(String then) {
		this.then = then;
	}
}
