/*
 * Renders the doctype and html element and collects script fragments from tags inside it, such as
 * NHeaderTag's debug log line. Fragments queued with addCompJs are written in the order received,
 * in one script block just before the closing html tag. They therefore run after the rest of the
 * page has been parsed, and reset then empties the list.
 */
package jp.valsarel.pkg.common.taglib;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (HTML)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NHtmlTag extends NTag{

	/** 画面初期JavaScript */
	private ArrayList<String> htmlJs = new ArrayList<String>();

	/**
	 * JavaScriptを追加
	 */
	public void addCompJs(String htmlJs) {
		this.htmlJs.add(htmlJs);
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#getInitJs()
	 */
	protected String getInitJs() {
		
		StringBuffer js = new StringBuffer();
		// Fragments are concatenated with no separator, so each must end with its own semicolon or
		// newline.
		for (String j : htmlJs) {
			js.append(j);
		}
		return js.toString();
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		super.doStartTag();
		enableTitle=false;
		out("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
		out("<html lang=\"ja\"" + createBaseAttribute() + ">\n");

		return EVAL_BODY_INCLUDE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doEndTag()
	 */
	public int doEndTag() throws JspException {

		out("<script type=\"text/javascript\"><!--\n");
		out(getInitJs());

		out("\n//--></script>");
		out("</html>");
		reset();
		return EVAL_PAGE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#reset()
	 */
	public void reset() {
		super.reset();
		htmlJs.clear();
	}
}
