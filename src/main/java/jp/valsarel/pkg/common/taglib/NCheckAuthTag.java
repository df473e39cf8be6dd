/*
 * Enforces login on a page that has no authentication of its own. When the base tag reports no
 * user id, doEndTag asks the auth server over RPC whether this request needs authenticating. If it
 * does, the tag sends the authentication response and stops the rest of the page.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import jp.valsarel.NyxException;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (認証チェック)<br>
 * <br>
 * 認証機能を持たない画面にこのタグを追加すると、<br>
 * Nyx認証設定に従って認証サーバーから認証を受けるように動作する。<br>
 * すでに認証済みの場合は何も動作しない。
 * <br>
 * @category WEB標準ライブラリ
 */
public class NCheckAuthTag extends NTag{

	/**
	 * @throws JspException
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		super.doStartTag();

		return SKIP_BODY;
	}

	/**
	 * @throws JspException
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		super.doEndTag();
		// A non-empty user id means the request is already authenticated, so the page renders
		// normally without any server call.
		if(!webUtil.textUtil.isEmpty(getUserId())){
			return EVAL_PAGE;
		}

		HttpServletRequest req =  (HttpServletRequest)pageContext.getRequest();
		String header = req.getHeader("NyxAuthGate"); 
		// A missing gateway header is passed on as an empty string rather than null.
		if(webUtil.textUtil.isEmpty(header))header="";

		boolean check = false;
		try {
			// The server gets the gateway header, the full request URL, the URI and the query
			// string, which is null when the request has none.
			check = Boolean.valueOf(client.rpcCheckAuth(header, req.getRequestURL().toString(), req.getRequestURI(),req.getQueryString()));
		} catch (NyxException e) {
			JspException je=new JspException(e.getMessage());
			je.initCause(e);
			throw je;
		}
		if(check){
			try {
				webUtil.sendAuthenticate(req,(HttpServletResponse)pageContext.getResponse(),null);
				// SKIP_PAGE stops the JSP from evaluating anything after this tag once the
				// authentication response has been sent.
				return SKIP_PAGE;
			} catch (IOException e) {
				JspException je=new JspException(e);
				je.initCause(e);
				throw je;
			}
		}
		return EVAL_PAGE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#getInitJs()
	 */
	protected String getInitJs() {
		return "";
	}
}
