/*
 * Serves the portal page and its small dialogs, chosen by the mode request parameter. passdo
 * changes the signed-in user's password, pass and version only return the base view, logoff flags
 * the session, and any other mode builds the portal itself. The portal is built only when the SSO
 * store reports it is initialized. It loads the visible application and operation menus and fills
 * each entry's launch query string through fillAppParam. It then picks the start page and hands
 * pending notices to the view after marking them received.
 */
package jp.valsarel.pkg.portal.web;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.common.web.DefaultController;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.db.model.PortalMenu;
import jp.valsarel.pkg.sso.db.model.PortalNotice;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

public class PortalController extends DefaultController {
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);

		WebApplicationContext appCtx = super.getWebApplicationContext();
		SsoManager ssoManager = (SsoManager)appCtx.getBean("ssoManager");
		// The user id comes from a request attribute, not a parameter, and every branch below acts
		// on this id.
		String uid = (String)request.getAttribute("nyxUserId");
		if ("passdo".equals(request.getParameter("mode"))) {
			//パスワード変更処理
			Map<String, String> status = getStatus(mv);
			// Failures are reported through the status map rather than thrown. An empty password
			// or a mismatch returns early with Failed, and any exception from loading, digesting
			// or saving is logged and also ends as Failed, so the view always gets a status and
			// message.
			try {
				User user = ssoManager.loadUser(uid);
				String password = request.getParameter("password");
				String password2 = request.getParameter("password2");
				if (webUtil.textUtil.isEmpty(password)) {
					status.put("status", "Failed");
					status.put("message", "パスワードが入力されていません。");
					return mv;
				}
				if (! webUtil.textUtil.isEquals(password, password2)) {
					status.put("status", "Failed");
					status.put("message", "パスワードが一致しません。");
					return mv;
				}
				// The user receives the MD5 digest of the entered password, not the entered text
				// itself.
				user.setPasswd(DigestUtility.md5(password));
				user.setUpdateUid(uid);

				// self is loaded separately from user, so the access description is built from an
				// unmodified record of the caller while user carries the pending password change.
				User self = ssoManager.loadUser(uid);
				Access access = AccessFactory.createAccess(PersonalAccess.class);
				access.setSelf(self);
				access.setAdmin(super.isAdminUser(request));
				access.setPersonalAdmin(super.isPersonalAdminUser(request));
				ssoManager.saveUser(user, access);
				status.put("status", "Successed");
				status.put("message", "パスワードが変更されました。<br/>ポータルの再読込を行ないます。<br/>再ログインのダイアログが表示されますので、<br/>新しいパスワードでログインしてください。");
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "パスワード変更に失敗しました。");
				NyxException.logger.error("パスワード変更に失敗しました。", e);
			}
			return mv;
		} else if ("pass".equals(request.getParameter("mode"))) {
			//パスワード変更フォーム表示
			return mv;
		} else if ("version".equals(request.getParameter("mode"))) {
			//バージョン表示
			return mv;
		} else if ("logoff".equals(request.getParameter("mode"))) {
			//ログオフ
			HttpSession session = request.getSession(true);
			// Creating the session if absent lets the logoff flag always be stored; the portal is
			// not built for this request.
			session.setAttribute("logoff", true);
			return mv;
		}

		// When the SSO store is not initialized, the model keeps only what the base controller
		// set: no menu, self, startPath or notice entries.
		if (ssoManager.isInit(appCtx)) {
			List<PortalMenu> menu = ssoManager.loadPortalMenu(uid, "visible", Site.SiteType.APP.getValue());
			List<PortalMenu> opemenu = ssoManager.loadPortalMenu(uid, "visible", Site.SiteType.OPERATION.getValue());
			User self = ssoManager.loadUser(uid);
			Access access = AccessFactory.createAccess(PersonalAccess.class);
			access.setSelf(self);
			access.setAdmin(isAdminUser(request));
			access.setPersonalAdmin(isPersonalAdminUser(request));

			// fillAppParam rewrites each menu entry's param in place, so the lists put into the
			// model below already carry their query strings.
			AccessValidaterUtility.AuthValue authValue = getAuthValue(request);
			fillAppParam(ssoManager, menu, authValue, access);
			fillAppParam(ssoManager, opemenu, authValue, access);
			mv.getModel().put("menu", menu);
			mv.getModel().put("opemenu", opemenu);
			mv.getModel().put("self", self);
			
			Map<String, Setting> nyx = getNyx(mv);
			// Start page choice: blank.html under base_app_url by default. The first application
			// menu entry replaces it when its site path is non-empty, as site path plus filled
			// param, so path /app with param ?a=1 gives /app?a=1. The last notice's URL can still
			// override this below.
			String sp = nyx.get("base_app_url").getValue() + "/blank.html";
			if (menu.size() > 0) {
				PortalMenu m = menu.get(0);
				if (! webUtil.textUtil.isEmpty(m.getSitePath())) {
					sp = m.getSitePath() + m.getParam();
				}
			}
			mv.getModel().put("startPath", sp);
			
			Timestamp tim = new Timestamp(webUtil.calUtil.getCalendar().getTimeInMillis());
			List<PortalNotice> notice = ssoManager.loadPortalNotice(uid, "one", tim, tim, "visible");
			int notice_size = notice.size();
			// Each loaded notice is switched to hidden, with the current time as its receive date,
			// and saved before it is shown.
			if (notice_size > 0) {
				for (int i=0; i<notice_size; i++) {
					PortalNotice n = notice.get(i);
					n.setDisplayMode("hidden");
					n.setReceiveDate(tim);
				}
				ssoManager.savePortalNotice(notice, false);
				// Escaping runs only after the save, so the stored title and message stay as
				// entered while the view gets entity-encoded text, with the message also passed
				// through encodeBR.
				for (int i=0; i<notice_size; i++) {
					PortalNotice n = notice.get(i);
					n.setMessage(webUtil.textUtil.encodeEntityRef(n.getMessage()));
					n.setMessage(webUtil.textUtil.encodeBR(n.getMessage()));
					n.setTitle(webUtil.textUtil.encodeEntityRef(n.getTitle()));
				}
				// The last notice in the list decides the start path when it has a non-empty URL,
				// overriding the menu-based choice.
				PortalNotice n = notice.get(notice_size-1);
				if (n != null && ! webUtil.textUtil.isEmpty(n.getUrl())) {
					mv.getModel().put("startPath", n.getUrl());
				}
			}
			mv.getModel().put("notice", notice);
			mv.getModel().put("notice_size", notice_size);
		}
		return mv;
	}

	/**
	 * Builds a query string per menu entry from its site's parameter definitions. VALUE copies the
	 * defined value, and UID and UPW take the caller's authenticated id and password. USEREXT and
	 * AUTHEXT look up the extension field named by the defined value on the user or the auth
	 * record. Any other type adds nothing.
	 */
	private void fillAppParam(SsoManager ssoManager, List<PortalMenu> menus, AccessValidaterUtility.AuthValue authValue, Access access) throws NyxException {
		for ( PortalMenu m : menus) {
			Site site = ssoManager.loadSite(m.getSiteId());
			Map<String, Object> paramMap = new HashMap<String, Object>();
			for (Ext ext : site.getParam().values()) {
				Site.SiteParamType type = Site.SiteParamType.getSiteParamType(ext.getFieldType());
				if (Site.SiteParamType.VALUE.equals(type)) {
					paramMap.put(ext.getFieldName(), ext.getFieldValue());
				} else if (Site.SiteParamType.UID.equals(type)) {
					paramMap.put(ext.getFieldName(), authValue.getUserId());
				} else if (Site.SiteParamType.UPW.equals(type)) {
					paramMap.put(ext.getFieldName(), authValue.getPasswd());
				} else if (Site.SiteParamType.USEREXT.equals(type)) {
					// A failed lookup drops only this parameter, while a missing extension field
					// still adds the name with a null value.
					try {
						User self = ssoManager.loadUser(authValue.getUserId());
						Ext ue = self.getExt().get(ext.getFieldValue());
						paramMap.put(ext.getFieldName(), ue == null ? null : ue.getFieldValue());
					} catch (NyxException ne) {
						//ユーザがみつからない場合はこのパラメータは不要
					}
				} else if (Site.SiteParamType.AUTHEXT.equals(type)) {
					try {
						Auth auth = ssoManager.loadAuth(authValue.getAuthId(), access);
						Ext ae = auth.getExt().get(ext.getFieldValue());
						paramMap.put(ext.getFieldName(), ae == null ? null : ae.getFieldValue());
					} catch (NyxException ne) {
						//グループがみつからない場合はこのパラメータは不要
					}
				}
			}
			String param = webUtil.makeQueryString(paramMap);
			// The question mark is added only when the query string is non-empty, so a site
			// without parameters gets an empty param and starts at its bare site path.
			param = param.length() > 0 ? "?"+param : param;
			m.setParam(param);
		}
	}
}
