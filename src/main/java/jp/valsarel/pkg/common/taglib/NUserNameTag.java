/*
 * Looks up a user's name by id and prints it, or stores it in a request attribute named by to.
 * Without a user_id attribute it uses the current user.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

import jp.valsarel.common.db.model.User;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (ユーザIDから名前を取得して出力)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NUserNameTag extends NTag{

	/** 出力先のリクエスト属性名。指定がない場合はページに出力 */
	private String to = null;

	/** ユーザ・ID。データ指定がない場合は、ログインユーザ */
	private String user_id = null;

	public int doStartTag() throws JspException {
		super.doStartTag();
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		// The local variable shadows the field, so the tag's attribute is left untouched while an
		// empty one falls back to getUserId().
		String user_id = webUtil.textUtil.isEmpty(this.user_id) ? getUserId() : this.user_id;

		if(!webUtil.textUtil.isEmpty(to)){
			ServletRequest req = pageContext.getRequest();
			User user = loadUser(user_id);
			// An unknown user yields an empty string in both paths rather than an error; only the
			// printed name goes through quate.
			req.setAttribute(to, user==null?"":user.getUserName());
		}else{
			User user = loadUser(user_id);
			out(user==null?"":quate(user.getUserName()));
		}
		return EVAL_PAGE;
	}

	protected String getInitJs() {
		return "";
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void reset() {
		to = null;
		user_id = null;
		super.reset();
	}
}
