/*
 * Serves the admin screen for authorization records. One handler reads the mode parameter and
 * either answers a search for users, contexts or sites, or lists records filtered by name and
 * type. Depending on mode, it then prepares a blank or loaded record with its choice lists, or
 * creates, updates or deletes one. Create and update share a save routine that copies request
 * parameters onto the record and returns false, with a message in the status map, when validation
 * fails. The record is persisted only on true, and outcomes reach the page through the status map
 * rather than exceptions.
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
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

public class AuthController extends SsoController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The base class supplies the view and model. Every later step writes into this model, and
		// the list step reads its paging offset and limit back from mv.
		ModelAndView mv = super.handleRequestInternal(request, response);

		SsoManager ssoManager = super.getSsoManager();
		Access access = super.getPersonalAccess(request);
		// Every query below runs through this access object, so the flag applies to all of them.
		access.setPersonalAdmin(true);// パーソナルアカウントアデミンの権限をつける

		String mode = request.getParameter("mode");
		mv.getModel().put("authTypes", Auth.AuthType.values());
		mv.getModel().put("authTypeMap", Auth.AuthType.getMap());
		mv.getModel().put("authUses", Auth.AuthUse.values());
		mv.getModel().put("authExtNames", Auth.AuthExtNames.values());

		// Search modes return at once with at most 100 rows and skip the record list. The keyword
		// is wrapped in % for a LIKE match, so a missing keyvalue becomes the literal text null
		// inside the pattern.
		if ("user_search".equals(mode)) {
			ConditionList uc = new ConditionList(access);
			uc.add(new Condition("user_name", '%'
					+ request.getParameter("keyvalue") + '%', " like "));
			List<User> users = ssoManager.loadUser(0, 100, uc);
			mv.getModel().put("users", users);
			return mv;
		} else if ("context_search".equals(mode)) {
			ConditionList cc = new ConditionList(access);
			cc.add(new Condition("context_name", '%'
					+ request.getParameter("keyvalue") + '%', " like "));
			List<Context> contexts = ssoManager.loadContext(0, 100, cc);
			mv.getModel().put("contexts", contexts);
			return mv;
		} else if ("app_search".equals(mode)) {
			// Application and operation sites are fetched by two separate queries and merged, so
			// the result can hold up to 200 sites, applications first.
			ConditionList scapp = new ConditionList(access);
			scapp.add(new Condition("site_name", '%'
					+ request.getParameter("keyvalue") + '%', " like "));
			scapp.add(new Condition("site_type", Site.SiteType.APP.getValue()));
			List<Site> apps = ssoManager.loadSite(0, 100, scapp);

			ConditionList scope = new ConditionList(access);
			scope.add(new Condition("site_name", '%'
					+ request.getParameter("keyvalue") + '%', " like "));
			scope.add(new Condition("site_type", Site.SiteType.OPERATION.getValue()));
			apps.addAll(ssoManager.loadSite(0, 100, scope));
			
			mv.getModel().put("apps", apps);
			return mv;
		} else {
			// Every non-search mode first builds the filtered record list, so the add, edit and do
			// modes also render the table.
			ConditionList cond = new ConditionList(access);
			String auth_name_search = request.getParameter("auth_name_search");
			if (!webUtil.textUtil.isEmpty(auth_name_search))
				cond.add(new Condition("auth_name", "%" + auth_name_search
						+ "%", "like"));

			String auth_type_search = request.getParameter("auth_type_search");
			// With no type chosen the list defaults to BASIC_AUTH, while the value all drops the
			// type condition so every type is listed.
			auth_type_search = webUtil.textUtil.isEmpty(auth_type_search) ? "BASIC_AUTH"
					: auth_type_search;
			if (!"all".equals(auth_type_search))
				cond
						.add(new Condition("auth_type",
								auth_type_search
										));

			// The row count for the same conditions is set first, then one page is loaded with the
			// offset and limit taken from mv.
			setRowcount(mv, ssoManager.loadDataCount("m_auth", cond));
			List<Auth> auths = ssoManager.loadAuth(getOffset(mv),
					getLimit(mv), cond);
			mv.getModel().put("auths", auths);

			if ("add".equals(mode)) {
				Auth auth = new Auth();
				mv.getModel().put("auth", auth);

				ConditionList triggerCond = new ConditionList(access);
				// Each site type fills its own choice list of up to 1000 entries for the form.
				triggerCond.add(new Condition("site_type", Site.SiteType.TRIGGER
						.getValue()));
				List<Site> triggers = ssoManager.loadSite(0, 1000,
						triggerCond);
				mv.getModel().put("triggers", triggers);
				ConditionList validCond = new ConditionList(access);
				validCond.add(new Condition("site_type", Site.SiteType.VALID
						.getValue()));
				List<Site> valids = ssoManager.loadSite(0, 1000, validCond);
				mv.getModel().put("valids", valids);
				ConditionList failerCond = new ConditionList(access);
				failerCond.add(new Condition("site_type", Site.SiteType.FAILER
						.getValue()));
				List<Site> failers = ssoManager.loadSite(0, 1000,
						failerCond);
				mv.getModel().put("failers", failers);
				ConditionList informCond = new ConditionList(access);
				informCond.add(new Condition("site_type", Site.SiteType.INFORM
						.getValue()));
				List<Site> informs = ssoManager.loadSite(0, 1000,
						informCond);
				mv.getModel().put("informs", informs);
				boolean hasInform = false;
				// Only the first site the set's iterator yields is exposed, or null when the set
				// is empty. save likewise keeps at most one inform site.
				for (Site inf : auth.getInformSiteId()) {
					mv.getModel().put("informSiteId", inf.getSiteId());
					hasInform = true;
					break;
				}
				if (!hasInform)
					mv.getModel().put("informSiteId", null);

				ConditionList tieupCond = new ConditionList(access);
				tieupCond.add(new Condition("tieup_type",
						Tieup.TiupType.QUERY.getValue()));
				// Only tieups of the QUERY type are offered as choices.
				mv.getModel().put("tieups",
						getNyxManager(request).loadTieup(0, 1000, tieupCond));
			} else if ("adddo".equals(mode)) {
				Map<String, String> status = getStatus(mv);
				
				try {
					Auth auth = new Auth();
					// Both user ids are set before save, because save copies the update uid onto
					// every Ext entry it builds.
					auth.setRegistUid(getRemoteUser(mv));
					auth.setUpdateUid(getRemoteUser(mv));
					// When save returns false it has already written the failure status and
					// message, so nothing is persisted and no success is reported.
					if (save(auth, request, status, ssoManager, access)) {
						ssoManager.saveAuth(auth);
						status.put("status", "Successed");
						status.put("message", "新規登録処理が完了しました。");
					}
				} catch (Exception e){
					status.put("status", "Failed");
					status.put("message", "新規登録処理に失敗しました。");
					NyxException.logger.error("新規登録処理に失敗しました。", e);
				}
			} else if ("edit".equals(mode)) {
				Auth auth = ssoManager.loadAuth(webUtil.numUtil.parseInt(request.getParameter("auth_id")), access);
				
				// save stores the end date one day after the date entered, so subtracting a day
				// here shows what the user typed. For example, an entry for day N is stored as day
				// N+1 and displayed as day N.
				auth.setVerifyEnddate(webUtil.calUtil.addDay(auth.getVerifyEnddate(), -1));
				mv.getModel().put("auth", auth);
				// The extension map's keys give the form one row per existing field.
				mv.getModel().put("extKeies", auth.getExt().keySet());
				
				ConditionList triggerCond = new ConditionList(access);
				triggerCond.add(new Condition("site_type", Site.SiteType.TRIGGER
						.getValue()));
				List<Site> triggers = ssoManager.loadSite(0, 1000,
						triggerCond);
				mv.getModel().put("triggers", triggers);
				ConditionList validCond = new ConditionList(access);
				validCond.add(new Condition("site_type", Site.SiteType.VALID
						.getValue()));
				List<Site> valids = ssoManager.loadSite(0, 1000, validCond);
				mv.getModel().put("valids", valids);
				ConditionList failerCond = new ConditionList(access);
				failerCond.add(new Condition("site_type", Site.SiteType.FAILER
						.getValue()));
				List<Site> failers = ssoManager.loadSite(0, 1000,
						failerCond);
				mv.getModel().put("failers", failers);
				ConditionList informCond = new ConditionList(access);
				informCond.add(new Condition("site_type", Site.SiteType.INFORM
						.getValue()));
				List<Site> informs = ssoManager.loadSite(0, 1000,
						informCond);
				mv.getModel().put("informs", informs);
				boolean hasInform = false;
				for (Site inf : auth.getInformSiteId()) {
					mv.getModel().put("informSiteId", inf.getSiteId());
					hasInform = true;
					break;
				}
				if (!hasInform)
					mv.getModel().put("informSiteId", null);
				
				ConditionList tieupCond = new ConditionList(access);
				tieupCond.add(new Condition("tieup_type",
						Tieup.TiupType.QUERY.getValue()));
				mv.getModel().put("tieups",
						getNyxManager(request).loadTieup(0, 1000, tieupCond));
			} else if ("editdo".equals(mode)) {
				Map<String, String> status = getStatus(mv);
				
				try {
					// save modifies the loaded record in place. If validation fails part-way,
					// earlier changes remain on this object, but saveAuth is not called.
					Auth auth = ssoManager.loadAuth(webUtil.numUtil.parseInt(request.getParameter("auth_id")), access);
					if (save(auth, request, status, ssoManager, access)) {
						// The new update uid is set only after save, so Ext entries built inside
						// save carry the uid the record had when it was loaded.
						auth.setUpdateUid(this.getRemoteUser(mv));
						ssoManager.saveAuth(auth);
						status.put("status", "Successed");
						status.put("message", "更新処理が完了しました。");
					}
				} catch (Exception e) {
					status.put("status", "Failed");
					status.put("message", "更新処理に失敗しました。");
					NyxException.logger.error("更新処理に失敗しました。", e);
				}
			} else if ("deldo".equals(mode)) {
				Map<String, String> status = getStatus(mv);
				
				try {
					// Deletion needs only auth_id, and no record is loaded first.
					ssoManager.deleteAuth(webUtil.numUtil.parseInt(request.getParameter("auth_id")));
					status.put("status", "Successed");
					status.put("message", "削除処理が完了しました。");
				} catch (Exception e) {
					status.put("status", "Failed");
					status.put("message", "削除処理に失敗しました。");
					NyxException.logger.error("削除処理に失敗しました。", e);
				}
			}
		}

		return mv;
	}

	/**
	 * Copies the form onto auth in a fixed order. The name check comes first, so an empty name
	 * changes nothing; then come scalar fields, the inform, user, context and app sets, the
	 * validity dates, the flags and finally the extension fields. Returns false with status filled
	 * on a missing name or an unparsable date, otherwise true.
	 */
	private boolean save(Auth auth, HttpServletRequest request,
			Map<String, String> status, SsoManager ssoManager, Access access) throws NoSuchAlgorithmException, MessagingException, IOException, NyxException {
		String auth_name = request.getParameter("auth_name");
		if (webUtil.textUtil.isEmpty(auth_name)) {
			status.put("status", "Failed");
			status.put("message", "権限名が入力されていません。");
			return false;
		}
		auth.setAuthName(auth_name);
		auth.setAuthType(request.getParameter("auth_type"));
		auth.setAuthUse(request.getParameter("auth_use"));
		auth.setTieupCode(webUtil.numUtil.parseLong(request.getParameter("tieup_code")));
		auth.setTriggerSiteIdInt(webUtil.numUtil.parseInt(request.getParameter("trigger_site_id")));
		auth.setValidSiteIdInt(webUtil.numUtil.parseInt(request.getParameter("valid_site_id")));
		auth.setFailerSiteIdInt(webUtil.numUtil.parseInt(request.getParameter("failer_site_id")));
		
		String inform_site_id = request.getParameter("inform_site_id");
		// Each related set is cleared and rebuilt from the request, so omitting a parameter
		// removes every existing link of that kind.
		Set<Site> informSet = auth.getInformSiteId();
		informSet.clear();
		if (!webUtil.textUtil.isEmpty(inform_site_id)) {
			informSet.add(ssoManager.loadSite(webUtil.numUtil.parseInt(inform_site_id)));
		}
		
		String[] users = request.getParameterValues("user");
		Set<User> userSet = auth.getUser();
		userSet.clear();
		for (int i=0; users!=null && i<users.length; i++) {
			// Users are looked up by the raw string value, whereas contexts and apps are parsed to
			// int ids first.
			userSet.add(ssoManager.loadUser(users[i]));
		}
		
		String[] contexts = request.getParameterValues("context");
		Set<Context> contextSet = auth.getContext();
		contextSet.clear();
		for (int i=0; contexts!=null && i<contexts.length; i++) {
			contextSet.add(ssoManager.loadContext(webUtil.numUtil.parseInt(contexts[i]), access));
		}
		
		String[] apps = request.getParameterValues("app");
		Set<Site> appSet = auth.getAppSiteId();
		appSet.clear();
		for (int i=0; apps!=null && i<apps.length; i++) {
			appSet.add(ssoManager.loadSite(webUtil.numUtil.parseInt(apps[i])));
		}
		
		// Dates use the pattern yyyy/MM/dd, and an empty field clears the stored date rather than
		// keeping the old one.
		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");
		if (!webUtil.textUtil.isEmpty(verify_startdate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
				auth.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e){
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}
		} else {
			auth.setVerifyStartdate(null);
		}
		if (!webUtil.textUtil.isEmpty(verify_enddate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate, "yyyy/MM/dd");
				// The end date is stored as the start of the following day, an exclusive bound,
				// and edit mode subtracts that day again for display.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				auth.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e){
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}
		} else {
			auth.setVerifyEnddate(null);
		}
		// These flags are set only for the exact text true; an absent parameter means false.
		auth.setValidTicket("true".equals(request.getParameter("valid_ticket")));
		auth.setEnable("true".equals(request.getParameter("enable")));
		
		
		// Extension fields are rebuilt from scratch. Each name in field_name[] selects its value,
		// type, display and delete flag through parameters keyed as field_value[name] and so on.
		// Blank names are skipped, and a repeated name overwrites the earlier entry because the
		// map is keyed by name.
		String[] field_name = request.getParameterValues("field_name[]");
		Map<String, Ext> ext = auth.getExt();
		ext.clear();
		for (int i=0; field_name!=null && i<field_name.length; i++) {
			if (!webUtil.textUtil.isEmpty(field_name[i])) {
				String field_del = request.getParameter("field_del["+field_name[i]+"]");
				String field_value = request.getParameter("field_value["+field_name[i]+"]");
				String field_type = request.getParameter("field_type["+field_name[i]+"]");
				String field_display = request.getParameter("field_display["+field_name[i]+"]");
				
				Ext extItem = new Ext();
				// A field marked for deletion is still stored, only with sessionDisable set.
				if ("true".equals(field_del)) {
					extItem.setSessionDisable(true);
				}
				save(auth, ext, extItem, field_name[i], field_value, field_type, field_display);
			}
		}
		// One new field can be added per request, and if its name matches an existing field it
		// replaces that entry.
		String field_name_new = request.getParameter("field_name_new");
		if (!webUtil.textUtil.isEmpty(field_name_new)) {
			String field_value_new = request.getParameter("field_value_new");
			String field_type_new = request.getParameter("field_type_new");
			String field_display_new = request.getParameter("field_display_new");
			
			Ext extItem = new Ext();
			save(auth, ext, extItem, field_name_new, field_value_new, field_type_new, field_display_new);
		}
		
		return true;
	}

	/**
	 * Fills one Ext from the given values and puts it into extMap under its field name. It copies
	 * the auth's update uid and verify dates, so it must run after those are settled, and it
	 * always marks the entry enabled.
	 */
	private void save(Auth auth, Map<String, Ext> extMap, Ext ext,
			String field_name, String field_value, String field_type,
			String field_display) {
		ext.setFieldName(field_name);
		ext.setFieldType(webUtil.textUtil.nvl(field_type));
		ext.setFieldValue(webUtil.textUtil.nvl(field_value));
		ext.setFieldDisplay(webUtil.textUtil.nvl(field_display));
		ext.setRegistUid(auth.getUpdateUid());
		ext.setUpdateUid(auth.getUpdateUid());
		ext.setVerifyStartdate(auth.getVerifyStartdate());
		ext.setVerifyEnddate(auth.getVerifyEnddate());
		ext.setEnable(true);
		
		extMap.put(ext.getFieldName(), ext);
	}
}
