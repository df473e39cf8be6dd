/*
 * Serves the address book. view shows one user's record with hidden fields masked, editdo rewrites
 * a user's eight extension fields and access lists from the form, and searchdo lists enabled users
 * with paging. Every mode first requires the caller's own record and otherwise returns an
 * informational status. Unknown modes return the bare view, while view without a user_id falls
 * through into the search.
 */
package jp.valsarel.pkg.portal.web.app;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class AddressController extends SsoController {
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);

		SsoManager ssoManager = super.getSsoManager();
		Access access = super.getPersonalAccess(request);
		Map<String, String> status = getStatus(mv);
		Map<String, Object> res = getRes(mv);
		String mode = request.getParameter("mode");
		// A missing self record is reported as an uninitialized SSO database, and nothing below
		// runs.
		if (access.getSelf() == null) {
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		if ("view".equals(mode)) {
			//詳細画面
			String user_id = request.getParameter("user_id");
			if (! webUtil.textUtil.isEmpty(user_id)) {
				User user = ssoManager.loadUser(user_id, access);
				// disable tells the view the caller may not access this user; the same check
				// decides the masking below.
				res.put("disable", !access.canAccess(user));
				res.put("user", user);
				res.put("visibleContextType", Context.ContextType.getVisibleMap());
				
				Map<String, Ext> exts = user.getExt();
				boolean canAccess = access.canAccess(user);
				Calendar now = webUtil.calUtil.getCalendar();
				String selfId = super.getRemoteUser(mv);
				
				// A key gets a placeholder only when the user lacks that field and the caller
				// lacks access; fields that exist are left as loaded.
				setExtDisable(user, exts, "self", canAccess, now, selfId);
				setExtDisable(user, exts, "email", canAccess, now, selfId);
				setExtDisable(user, exts, "subemail", canAccess, now, selfId);
				setExtDisable(user, exts, "telephone", canAccess, now, selfId);
				setExtDisable(user, exts, "mobaile", canAccess, now, selfId);
				setExtDisable(user, exts, "sex", canAccess, now, selfId);
				setExtDisable(user, exts, "birthday", canAccess, now, selfId);
				setExtDisable(user, exts, "address", canAccess, now, selfId);

				return mv;
			}
		} else if ("editdo".equals(mode)) {
			//変更
			String user_id = request.getParameter("user_id");
			User user = ssoManager.loadUser(user_id);
			if (! webUtil.textUtil.isEmpty(user_id)) {
				// Each of the eight keys is read from the form as value plus key_check. A missing
				// extension field is created, and a key absent from the form stores a null value.
				Calendar now = webUtil.calUtil.getCalendar();
				String selfId = super.getRemoteUser(mv);
				
				//拡張情報の取得
				setExtValue(user, "self", request, now, selfId);
				setExtValue(user, "email", request, now, selfId);
				setExtValue(user, "subemail", request, now, selfId);
				setExtValue(user, "telephone", request, now, selfId);
				setExtValue(user, "mobaile", request, now, selfId);
				setExtValue(user, "sex", request, now, selfId);
				setExtValue(user, "birthday", request, now, selfId);
				setExtValue(user, "address", request, now, selfId);

				//アクセスの取得
				String[] auser = request.getParameterValues("user");
				String[] acontext = request.getParameterValues("context");
				// Missing arrays become empty, so a form sending no user or context entries leaves
				// both access lists empty after the save.
				auser = auser == null ? new String[0] : auser;
				acontext = acontext == null ? new String[0] : acontext;
				Set<AccessUser> accessUser = user.getAccessUser();
				Set<AccessContext> accessContext = user.getAccessContext();
				// The access sets are emptied and rebuilt rather than merged, so the saved lists
				// hold exactly what the form sent.
				accessUser.clear();
				accessContext.clear();
				for (String ui : auser) {
					AccessUser au = new AccessUser();
					au.setVerifyUserId(ui);
					accessUser.add(au);
				}
				for (String cc : acontext) {
					AccessContext ac = new AccessContext();
					ac.setVerifyContextCode(webUtil.numUtil.parseInt(cc));
					accessContext.add(ac);
				}
				
				//更新実行
				ssoManager.saveUser(user, access);
				status.put("message", "変更処理が完了しました。");
			} else {
				// Only a message is set in editdo, never a status value, on success or failure
				// alike.
				status.put("message", "変更処理に失敗しました。");
			}
			return mv;
		} else if (! "searchdo".equals(request.getParameter("mode"))) return mv;
		
		//一覧の検索処理
		ConditionList cond = new ConditionList(access);
		String user_name_search = request.getParameter("user_name_search");
		String context_name_search = request.getParameter("context_name_search");
		// The name filter is always added, wrapped in % for a LIKE match, while the context filter
		// appears only when a context name was entered. Only users with enable set to t are
		// listed.
		cond.add(new Condition("user_name", '%'+webUtil.textUtil.nvl(user_name_search)+'%', "like"));
		if (!webUtil.textUtil.isEmpty(context_name_search)) {
			cond.add(new Condition("context_name", '%'+context_name_search+'%', "like"));
		}
		cond.add(new Condition("enable", "t"));
		cond.setAccess(access);
		// The page uses offset and limit, but the row count is the size of the full id list for
		// the same conditions, so totals cover all matches.
		List<User> users = ssoManager.loadUser(super.getOffset(mv), super.getLimit(mv), cond);
		res.put("users", users);
		res.put("visibleContextType", Context.ContextType.getVisibleMap());
		setRowcount(mv, ssoManager.loadUserIds(cond).size());
		return mv;
	}

	/**
	 * Masks a field the viewer may not see. It adds a placeholder Ext with the fixed
	 * private-information text and sessionDisable set, stamped with the viewer as updater and
	 * registrant and with the user's validity dates. Only the map passed in is changed.
	 */
	private void setExtDisable(User user, Map<String, Ext> exts, String key, boolean access, Calendar now, String selfId) throws NyxException {
		Ext ex = exts.get(key);
		if (ex == null && !access) {
			ex = new Ext();
			ex.setFieldName(key);
			ex.setFieldValue("[ 非公開情報 ]");
			ex.setSessionDisable(true);
			ex.setUpdateUid(selfId);
			if (webUtil.textUtil.isEmpty(ex.getRegistUid())) {
				ex.setRegistUid(selfId);
			}
			ex.setLastUpdate(now);
			ex.setVerifyStartdate(user.getVerifyStartdate());
			ex.setVerifyEnddate(user.getVerifyEnddate());
			exts.put(key, ex);
		}
	}

	/**
	 * Copies one form field onto the target's extension. The value comes from parameter key and
	 * the modify flag from key_check through nvl, the display name is the key itself, and the
	 * validity dates come from the user. The updater always becomes the caller, while the
	 * registrant is set only when empty, so an existing field keeps its original one.
	 */
	private void setExtValue(User target, String key, HttpServletRequest request, Calendar now, String selfId) throws NyxException {
		String value = request.getParameter(key);
		String check = request.getParameter(key+"_check");
		Ext ext = getExtValue(target, key);
		ext.setFieldValue(value);
		ext.setFieldModify(webUtil.textUtil.nvl(check));
		ext.setFieldDisplay(key);
		ext.setUpdateUid(selfId);
		if (webUtil.textUtil.isEmpty(ext.getRegistUid())) {
			ext.setRegistUid(selfId);
		}
		ext.setVerifyStartdate(target.getVerifyStartdate());
		ext.setVerifyEnddate(target.getVerifyEnddate());
		ext.setLastUpdate(now);
	}

	/**
	 * Returns the user's extension for key, inserting a new Ext into the user's map when absent,
	 * and always sets its field name to the key.
	 */
	private Ext getExtValue(User target, String key) {
		Map<String, Ext> exts = target.getExt();
		Ext ext = exts.get(key);
		if (ext == null) {
			ext = new Ext();
			exts.put(key, ext);
		}
		ext.setFieldName(key);
		return ext;
	}
}
