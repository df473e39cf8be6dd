/*
 * JSP tag that renders one setting value between a prefix and a suffix, then prints it or stores
 * it in a request attribute. doStartTag skips the body, doEndTag builds and delivers the text, and
 * reset is called before the tag returns.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * nyxタグの設定値出力タグです。<br />
 * 指定した設定値を前後の文字列と共に出力するか、リクエスト属性に格納します。
 * 
 */
public class NSettingTag extends NTag {

	
	/****************************** 属性 */
	/**
	 * 設定名
	 */
	private String name = "";
	/**
	 * 設定値の前後に付与する文字列
	 */
	private String prefix = "";
	private String suffix = "";
	
	/**
	 * 格納先のリクエスト属性名(nullの場合は出力)
	 */
	private String to = null;
	
	
	
	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();
		// Any content between the opening and closing tags is never evaluated.
		return SKIP_BODY;
	}
	
	/**
	 * 設定値を取得し、出力またはリクエスト属性に格納します。<br />
	 */
	@Override
	public int doEndTag() throws JspException {		
		
		//タグの実行
		StringBuilder sb = new StringBuilder(prefix);
		// For example, prefix "(", value "5" and suffix ")" give "(5)".
		sb.append(webUtil.textUtil.nvl(getSettingValue(name)));
		sb.append(suffix);
		
		ServletRequest req = pageContext.getRequest();
		// Only a null target means printing; any non-null name, even empty, stores the text
		// instead.
		if(to != null){
			req.setAttribute(to, sb.toString());
		}else{
			out(sb.toString());
		}

		//ここまで来たらresetで初期化して終了
		reset();
		// EVAL_PAGE lets the rest of the page keep rendering.
		return EVAL_PAGE;
	}
	
	
	/****************************************************/

	@Override
	protected String getInitJs() {
		// This tag contributes no initialization script.
		return "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
	
}
