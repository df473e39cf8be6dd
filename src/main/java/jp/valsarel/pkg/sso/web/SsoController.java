/*
 * Base controller for the SSO screens. Its handleRequestInternal fills the model's res map with
 * paging values from the request (offset 0, limit 20 and rowcount 0 by default, pagecount 0), and
 * with the user id the SSO filter left in the "nyxUserId" request attribute. It then builds a
 * fresh Access, stores it as a request attribute and fills in the current user and admin flags.
 * Subclasses call it first and then use the protected getters, which only read back what it
 * stored. setRowcount keeps the page count consistent with the limit.
 */
package jp.valsarel.pkg.sso.web;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.web.DefaultController;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * SSOのWebコントローラです。このクラスを継承した各Webコントローラの元になります。
 * 
 */
public class SsoController extends DefaultController {
	/**
	 * Names used both as request parameters and as keys in the res map.
	 */
	public static final String PARAM_KEY_OFFSET = "offset";
	public static final String PARAM_KEY_LIMIT = "limit";
	public static final String PARAM_KEY_ROWCOUNT = "rowcount";
	public static final String PARAM_KEY_PAGECOUNT = "pagecount";
	public static final String PARAM_KEY_REMOTEUSERID = "remote_user";
	/**
	 * Request attribute that carries this request's Access to subclasses.
	 */
	public static final String ATTR_PERSONAL_ACCESS = "personal_access";

	public SsoController() {
		super();
	}

	/**
	 * @see jp.valsarel.common.web.DefaultController#handleRequestInternal(javax.servlet.http
	 *      .HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);

		Map<String, Object> res = getRes(mv);
		res.put(PARAM_KEY_OFFSET, webUtil.numUtil.parseInt(request
				.getParameter(PARAM_KEY_OFFSET), 0));
		res.put(PARAM_KEY_LIMIT, webUtil.numUtil.parseInt(request
				.getParameter(PARAM_KEY_LIMIT), 20));
		res.put(PARAM_KEY_ROWCOUNT, webUtil.numUtil.parseInt(request
				.getParameter(PARAM_KEY_ROWCOUNT), 0));
		res.put(PARAM_KEY_PAGECOUNT, 0);

		// Set by SsoFilter after authentication; it may be null.
		String uid = (String) request.getAttribute("nyxUserId");
		res.put(PARAM_KEY_REMOTEUSERID, uid);

		// ユーザーのアクセス権限を作成
		Access access = AccessFactory.createAccess(PersonalAccess.class);
		request.setAttribute(ATTR_PERSONAL_ACCESS, access);

		// SSOの管理モデルを取得し、初期化済みの場合は自身ユーザーを取得
		SsoManager ssoManager = getSsoManager();
		// The user is resolved only once the SSO database is initialised; a User cached in the
		// session under "self_user_object" is preferred, and otherwise it is loaded by id without
		// caching it.
		if (ssoManager.isInit(super.getApplicationContext())) {
			HttpSession sesson = request.getSession(true);
			Object u = sesson.getAttribute("self_user_object");
			if (u != null && u instanceof User)
				access.setSelf((User) u);
			else {
				User self = ssoManager.loadUser(uid);
				access.setSelf(self);
			}
		}

		// ユーザーの管理権限を設定
		access.setAdmin(isAdminUser(request));
		access.setPersonalAdmin(isPersonalAdminUser(request));

		return mv;
	}

	/**
	 * SSOの管理モデルを取得します。この管理モデルにより、SSO独自のデータ検索を行います。
	 * 
	 * @return SSO管理モデル
	 */
	protected SsoManager getSsoManager() {
		// The manager bean is looked up by name on every call, not cached.
		WebApplicationContext appCtx = super.getWebApplicationContext();
		return (SsoManager) appCtx.getBean("ssoManager");
	}

	/**
	 * ユーザーの個人用アクセス権限を返します。取得できない場合はnullを返します。
	 * 
	 * @param request
	 *            HTTPリクエスト
	 * @return 個人用アクセス権限
	 */
	protected Access getPersonalAccess(HttpServletRequest request) {
		// Null unless the base handleRequestInternal already ran for this request.
		return (Access) request.getAttribute(ATTR_PERSONAL_ACCESS);
	}

	/**
	 * データの開始位置を取得します。
	 * 
	 * @param mv
	 *            レンダリング用データ
	 * @return 開始位置
	 */
	protected int getOffset(ModelAndView mv) {
		Map<String, Object> res = getRes(mv);
		return (Integer) res.get(PARAM_KEY_OFFSET);
	}

	/**
	 * データ取得件数を取得します。
	 * 
	 * @param mv
	 *            レンダリング用データ
	 * @return 取得件数
	 */
	protected int getLimit(ModelAndView mv) {
		Map<String, Object> res = getRes(mv);
		return (Integer) res.get(PARAM_KEY_LIMIT);
	}

	/**
	 * リモートユーザーを取得します。
	 * 
	 * @param mv
	 *            レンダリング用データ
	 * @return リモートユーザーID
	 */
	protected String getRemoteUser(ModelAndView mv) {
		Map<String, Object> res = getRes(mv);
		return (String) res.get(PARAM_KEY_REMOTEUSERID);
	}

	/**
	 * データの全取得件数を取得します。
	 * 
	 * @param mv
	 *            レンダリング用データ
	 * @return 全取得件数
	 */
	protected int getRowcount(ModelAndView mv) {
		Map<String, Object> res = getRes(mv);
		return (Integer) res.get(PARAM_KEY_ROWCOUNT);
	}

	/**
	 * データの全取得件数を設定します。
	 * 
	 * @param mv
	 *            レンダリング用データ
	 * @param rowcount
	 *            全取得件数
	 */
	protected void setRowcount(ModelAndView mv, int rowcount) {
		Map<String, Object> res = getRes(mv);
		res.put(PARAM_KEY_ROWCOUNT, rowcount);
		int limit = (Integer) res.get(PARAM_KEY_LIMIT);
		// Rounds up: 45 rows with limit 20 gives 45/20 = 2 with remainder 5, so 3 pages; exactly
		// 40 rows gives 2.
		int pc = rowcount / limit;
		pc = rowcount % limit > 0 ? pc + 1 : pc;
		res.put(PARAM_KEY_PAGECOUNT, pc);
	}
}
