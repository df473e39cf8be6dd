/*
 * Handles the authentication-rule administration screen. Each request runs the base input
 * handling, enables personal-admin access and puts the type and use lists into the model, then
 * branches on the mode parameter. The three search modes return early with up to 100 matching
 * users, contexts or app sites. Other modes build filters, load the row count and one page of
 * rules, and then either load the trigger, valid and failer site lists for the add and edit forms,
 * or create, update or delete a rule and record the outcome in the status map. save copies form
 * fields into an Auth and reports bad input through that map.
 */
package jp.valsarel.pkg.sso.web;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

/**
 * 認証管理一覧画面のControllerクラス
 * 
 */
public class AuthController extends jp.valsarel.pkg.sso.web.SsoController {

	@SuppressWarnings("unchecked")
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// 共通の入力処理
		ModelAndView mv = super.handleRequestInternal(request, response);

		// グローバルを取得
		SsoManager ssoManager = super.getSsoManager();
		// Called on every request, before any manager query below.
		ssoManager.init(getWebApplicationContext());

		// アクセス権を取得
		Access access = super.getPersonalAccess(request);
		// This access object is attached only to the user search conditions through setAccess;
		// every other condition list here creates its own access.
		access.setPersonalAdmin(true);

        String mode = request.getParameter("mode");

        //
        // 画面に表示するリストを取得
        //

        mv.getModel().put("authTypes", Auth.AuthType.values());
        mv.getModel().put("authTypeMap", Auth.AuthType.getMap());
        mv.getModel().put("authUses", Auth.AuthUse.values());

        // 利用者_検索
        if ("user_search".equals(mode)) {
            ConditionList uc = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            // The keyword is wrapped in % on both sides so that it matches anywhere in the name.
            uc.add(new Condition("user_name", '%' + request.getParameter("keyvalue") + '%', " like "));
            uc.setAccess(access);
            List<User> users = ssoManager.loadUser(0, 100, uc);
            mv.getModel().put("users", users);
            return mv;
        }
        // 区画_検索
        if ("context_search".equals(mode)) {
            ConditionList cc = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            cc.add(new Condition("context_name", '%' + request.getParameter("keyvalue") + '%', " like "));
            List<Context> contexts = ssoManager.loadContext(0, 100, cc);
            mv.getModel().put("contexts", contexts);
            return mv;
        }
        // アプリ_検索
        if ("app_search".equals(mode)) {
            ConditionList sc = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            sc.add(new Condition("site_name", '%' + request.getParameter("keyvalue") + '%', " like "));
            // Restricts the app search to sites whose type is app.
            sc.add(new Condition("site_type", "app"));
            List<Site> apps = ssoManager.loadSite(0, 100, sc);
            mv.getModel().put("apps", apps);
            return mv;
        }

		// 検索条件を取得
		ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
		String auth_name_search = request.getParameter("auth_name_search");
		if (!webUtil.textUtil.isEmpty(auth_name_search)) {
		    cond.add(new Condition("auth_name", "%"+auth_name_search+"%", "like"));
		}
        String auth_type_search = request.getParameter("auth_type_search");
        // An empty type filter defaults to BASIC_AUTH, and the value "all" drops the type
        // condition altogether, so the first visit lists only BASIC_AUTH rules.
        auth_type_search = webUtil.textUtil.isEmpty(auth_type_search) ? "BASIC_AUTH" : auth_type_search;
        if (!"all".equals(auth_type_search)) {
            cond.add(new Condition("auth_type", auth_type_search));
        }

		// 行数を取得
        this.setRowcount(mv, ssoManager.loadDataCount("m_auth", cond));

		// 認証一覧情報を取得
		List<Auth> auths = ssoManager.loadAuth(getOffset(mv),getLimit(mv), cond);
		// The list is loaded before the adddo, editdo and deldo branches run, so the rows shown in
		// that response reflect the state before the write.
		mv.getModel().put("auths", auths);

		if ("add".equals(mode)) {
			// An empty Auth backs the blank form in add mode.
			Auth auth = new Auth();
			mv.getModel().put("auth", auth);
            // トリガーサイト一覧を取得
            ConditionList c = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            c.add(new Condition("site_type", "trigger"));
            // The three site lists are filtered by site type, trigger, valid and failer, for the
            // form selects, at most 1000 of each.
            List<Site> triggers = ssoManager.loadSite(0, 1000, c);
            mv.getModel().put("triggers", triggers);
            // 認証成功時のサイト一覧を取得
            ConditionList c1 = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            c1.add(new Condition("site_type", "valid"));
            List<Site> valids = ssoManager.loadSite(0, 1000, c1);
            mv.getModel().put("valids", valids);
            // 認証失敗時のサイト一覧を取得
            ConditionList c2 = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            c2.add(new Condition("site_type", "failer"));
            List<Site> failers = ssoManager.loadSite(0, 1000, c2);
            mv.getModel().put("failers", failers);

		}
		// 新規登録処理
		else if ("adddo".equals(mode)) {
			Map<String, String> status = getStatus(mv);
			try {
				Auth auth = new Auth();
				// On creation both the register uid and the update uid are the current remote
				// user.
				auth.setRegistUid(getRemoteUser(mv));
				auth.setUpdateUid(getRemoteUser(mv));
				// When save returns false it has already written its own Failed status, and
				// nothing is stored.
				boolean valid = save(auth,request,status,ssoManager);
				if (valid) {
					ssoManager.saveAuth(auth);
					status.put("status", "Successed");
					status.put("message", "新規登録処理が完了しました。");
				}
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "新規登録処理に失敗しました。");
				NyxException.logger.error("新規登録処理に失敗しました。",e);
			}
		}
		// 更新画面
		else if ("edit".equals(mode)) {
			// Edit mode loads the rule to prefill the form by its auth_id parameter.
			Auth auth = ssoManager.loadAuth(webUtil.numUtil.parseInt(request.getParameter("auth_id")));
			mv.getModel().put("auth",auth);
            // トリガーサイト一覧を取得
            ConditionList c = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            c.add(new Condition("site_type", "trigger"));
            List<Site> triggers = ssoManager.loadSite(0, 1000, c);
            mv.getModel().put("triggers", triggers);
            // 認証成功時のサイト一覧を取得
            ConditionList c1 = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            c1.add(new Condition("site_type", "valid"));
            List<Site> valids = ssoManager.loadSite(0, 1000, c1);
            mv.getModel().put("valids", valids);
            // 認証失敗時のサイト一覧を取得
            ConditionList c2 = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
            c2.add(new Condition("site_type", "failer"));
            List<Site> failers = ssoManager.loadSite(0, 1000, c2);
            mv.getModel().put("failers", failers);
		}
		// 更新処理
		else if ("editdo".equals(mode)) {
			Map<String, String> status = getStatus(mv);
			try{
				// Starting from the stored rule keeps fields that save does not touch, such as the
				// register uid. The update uid changes only after validation passes.
				Auth auth = ssoManager.loadAuth(webUtil.numUtil.parseInt(request.getParameter("auth_id")));
                boolean valid = save(auth,request,status,ssoManager);
                if (valid) {
                	auth.setUpdateUid(getRemoteUser(mv));
                    ssoManager.saveAuth(auth);
	                status.put("status", "Successed");
					status.put("message", "更新処理が完了しました。");
                }
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "更新処理に失敗しました。");
				NyxException.logger.error("更新処理に失敗しました。",e);
			}
        }
        // 削除処理
		else if ("deldo".equals(mode)) {
			Map<String, String> status = getStatus(mv);
			try{
				// Deletion goes straight to the manager by id with no further checks in this
				// class.
				ssoManager.deleteAuth(webUtil.numUtil.parseInt(request.getParameter("auth_id")));
				status.put("status", "Successed");
				status.put("message", "削除処理が完了しました。");
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "削除処理に失敗しました。");
				NyxException.logger.error("削除処理に失敗しました。",e);
			}
        }
		return mv;
	}

    /**
     * The name is checked first, and an empty name fails before anything is copied. Other fields
     * are copied before the dates are checked, so a bad date returns false after the Auth has
     * already been partly changed; the caller then does not save it.
     */
    @SuppressWarnings("unchecked")
    private boolean save(Auth auth, HttpServletRequest request,
            Map<String, String> status, SsoManager ssoManager) throws NoSuchAlgorithmException, MessagingException, IOException, NyxException {
        
        // 認証名を取得
        String auth_name = request.getParameter("auth_name");
        if (webUtil.textUtil.isEmpty(auth_name)) {
            status.put("status", "Failed");
            status.put("message", "権限名が入力されていません。");
            return false;
        }
        auth.setAuthName(auth_name);
        auth.setAuthType(request.getParameter("auth_type"));
        auth.setAuthUse(request.getParameter("auth_use"));

        auth.setTriggerSiteIdInt(webUtil.numUtil.parseInt(request.getParameter("trigger_site_id")));
        auth.setValidSiteIdInt(webUtil.numUtil.parseInt(request.getParameter("valid_site_id")));
        auth.setFailerSiteIdInt(webUtil.numUtil.parseInt(request.getParameter("failer_site_id")));

        // 利用者
        String[] users = request.getParameterValues("user");
        // Each linked set is cleared and rebuilt from the request, so a parameter that is absent
        // removes every link of that kind.
        Set<User> ref = auth.getUser();
        ref.clear();
        for (int i=0; users!=null && i<users.length; i++) {
        	ref.add(ssoManager.loadUser(users[i]));
        }
        // 区画
        String[] contexts = request.getParameterValues("context");
        Set<Context> ref1 = auth.getContext();
        ref1.clear();
        for (int i=0; contexts!=null && i<contexts.length; i++) {
        	ref1.add(ssoManager.loadContext(webUtil.numUtil.parseInt(contexts[i])));
        }
        // アプリ
        String[] apps = request.getParameterValues("app");
        Set<Site> ref2 = auth.getAppSiteId();
        ref2.clear();
        for (int i=0; apps!=null && i<apps.length; i++) {
        	ref2.add(ssoManager.loadSite(webUtil.numUtil.parseInt(apps[i])));
        }

        //利用開始日/利用終了日
        String verify_startdate = request.getParameter("verify_startdate");
        String verify_enddate = request.getParameter("verify_enddate");

        // 利用開始日
        if (!webUtil.textUtil.isEmpty(verify_startdate)) {
            try {
                // Dates must be in yyyy/MM/dd form; any parse failure sets a Failed status with
                // its own message and returns false.
                Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
                auth.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
            } catch (Exception e) {
                 // 入力された利用開始日が正しくありません
                status.put("status", "Failed");
                status.put("message", "利用開始日が正しく入力されていません。");
                return false;
            }
        } else {
            // An empty field stores null in place of a date.
            auth.setVerifyStartdate(null);
        }

        // 利用終了日
        if (!webUtil.textUtil.isEmpty(verify_enddate)) {
            try {
                Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate, "yyyy/MM/dd");
                auth.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
            } catch (Exception e) {
                 // 入力された利用終了日が正しくありません
                status.put("status", "Failed");
                status.put("message", "利用終了日が正しく入力されていません。");
                return false;
            }
        } else {
            auth.setVerifyEnddate(null);
        }
        // Only the exact value "true" turns the flag on; an absent parameter gives false.
        auth.setValidTicket("true".equals(request.getParameter("valid_ticket")));


        // Same rule for enable: an unchecked or missing value disables the rule.
        auth.setEnable("true".equals(request.getParameter("enable")));

        return true;
    }
}
