/*
 * Renders the HTML body element inside an enclosing NHtmlTag and collects JavaScript fragments
 * that child tags register through addFormJs. doStartTag writes the opening tag with an optional
 * scroll attribute, and the body content follows. doEndTag wraps the collected fragments into an
 * init function run on Ext's document-ready event, adds a hidden element for submissions, then
 * resets the instance.
 */
package jp.valsarel.pkg.common.taglib;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (画面)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NBodyTag extends NTag{

	/**
	 * Id of the hidden one-pixel element written just before the closing body tag; it is public so
	 * other code can locate that element.
	 */
	public final static String SUBMIT_ELEM_ID = "jp_valsarel_pkg_common_taglib_NBodyTag_ELEM";

	/**
	 * BODYタグ スクロール表示
	 */
	private String scroll = null;

	/** 画面初期JavaScript */
	private ArrayList<String> formJs = new ArrayList<String>();

	/**
	 * スクロール表示
	 */
	public String getScroll() {
		return scroll;
	}
	/**
	 * スクロール表示
	 */
	public void setScroll(String scroll) {
		this.scroll = scroll;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		findTag(NHtmlTag.class, "html");

		super.doStartTag();
		enableTitle = false;

		out("<body" + createBaseAttribute());
		if (!webUtil.textUtil.isEmpty(scroll)) {
			out(" scroll=\"" + quate(scroll) + "\"");
		}
		out(">\n");

		return EVAL_BODY_INCLUDE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		findTag(NHtmlTag.class, "html");

		out("<script type=\"text/javascript\">\n");
		out(getInitJs());
		// Registering init here means the fragments run only once the DOM is ready, so they can
		// reach elements anywhere in the body.
		out("Ext.EventManager.onDocumentReady(init, null, false);");
		out("\n</script>\n");

		// 非表示の送信用要素
		out("<div id=\"" + SUBMIT_ELEM_ID + "\" style=\"position:absolute;visibility:hidden;left:0px;top:0px;width:1px;height:1px;overflow:clip;\">"
		+"</div>\n");

		out("</body>");
		// Clearing scroll and formJs after output keeps a reused handler instance from carrying
		// one page's scripts into the next.
		reset();
		return EVAL_PAGE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#reset()
	 */
	public void reset() {
		super.reset();
		scroll = null;
		formJs.clear();
	}

	/**
	 * JavaScriptを追加
	 */
	public void addFormJs(String formJs) {
		this.formJs.add(formJs);
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#getInitJs()
	 */
	protected String getInitJs() {

		// Fragments are joined with no separator, so each must end its own statements; for example
		// "a();" and "b();" become "a();b();" inside the function body.
		StringBuffer js = new StringBuffer();
		js.append("var init = function(){\n");
		for (String j : formJs) {
			js.append(j);
		}
		js.append("};\n");

		return js.toString();
	}
}
