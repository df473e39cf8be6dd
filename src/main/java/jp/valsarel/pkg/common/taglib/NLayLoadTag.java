/*
 * Renders a link whose javascript: href calls layUpdate to load the result of a request into a
 * named layout area. The request parameters come from a literal string, a serialized form or both.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (画面エリアにクエリ結果読み込み)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NLayLoadTag extends NComponentTag{

	/** リクエストパラメータ */
	private String param=null;

	/** リクエストパラメータを取得するフォーム */
	private String paramform=null;

	/** レイアウト名 */
	private String layname=null;

	/** アクセスパス */
	private String path=null;

	/** call back */
	private String callback=null;

	public int doStartTag() throws JspException {
		super.doStartTag();

		// Width and height are null only while the link's attributes are built, then put back, so
		// they stay off the link without changing the tag's values.
		String w=getWidth();
		String h=getHeight();
		setWidth(null);
		setHeight(null);

		out("<a " + createBaseAttribute() + " href=\"javascript:");
		// When both are given, the param assignment is written last and wins; for example
		// paramform f1 and param a=1 give "p=Form.serialize('f1');p='a=1';", so a=1 is what gets
		// sent.
		if(!webUtil.textUtil.isEmpty(paramform))out("p=Form.serialize('" + paramform + "');");
		if(!webUtil.textUtil.isEmpty(param))out("p='" + param + "';");
		// callback is inserted as a raw script expression rather than a quoted string, and when
		// unset it prints as the word null.
		out("layUpdate('" + layname + "','" + path + "', p, " + callback + ");\"");

		out(" style=\"display:inline;\">");

		setWidth(w);
		setHeight(h);

		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		out("</a>");
		reset();
		return EVAL_PAGE;
	}

	protected String getInitJs() {
		return "";
	}

	public String getParamform() {
		return paramform;
	}

	public void setParamform(String paramform) {
		this.paramform = paramform;
	}

	public String getLayname() {
		return layname;
	}

	public void setLayname(String layname) {
		this.layname = layname;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
