/*
 * Serves a paged admin screen for portal settings. Every request first loads a page of settings,
 * filtered by name when one is given. The "mode" parameter then picks one action: show a blank
 * form, show an edit form, or add, update or delete one setting by name. Add and edit both call
 * save, which copies request fields into the entity and writes any validation failure into the
 * status map. The entity is persisted only when save returns true. End dates are stored one day
 * later than entered, and the edit form takes that day back off for display.
 */
package jp.valsarel.pkg.sso.web;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

public class PortalSettingController extends SsoController {
	
	/**
	 * リクエスト処理
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws Exception
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();
		Access access = super.getPersonalAccess(request);
		// The access is marked as personal admin before the condition list is built from it, so
		// the count and list queries below run with that access.
		access.setPersonalAdmin(true);
		
		// 検索条件の取得
		String name_search = request.getParameter( "name_search" );
		ConditionList cond = new ConditionList(access);
		if(!webUtil.textUtil.isEmpty(name_search)){
			// Substring match: name_search "abc" becomes "%abc%". An empty or absent value adds no
			// condition, so every row is counted and listed.
			cond.add(new Condition("name", "%"+name_search+"%", "like"));
		}
		
		// リスト情報を読み込む
		setRowcount(mv, ssoManager.loadDataCount("m_portal_setting", cond));
		List<PortalSetting> settings = ssoManager.loadPortalSetting(getOffset(mv), getLimit(mv), cond);
		mv.getModel().put("settings", settings);

		// The list above was loaded before any add, update or delete below, so in those modes it
		// shows the rows as they were before the change.
		if ("add".equals(request.getParameter("mode"))) {
			// 追加用
			PortalSetting setting = new PortalSetting();
			mv.getModel().put("setting", setting);
		} else if ("adddo".equals(request.getParameter("mode"))) {
			// 追加用の処理
			Map<String, String> status = getStatus(mv);
			try {
				PortalSetting setting = new PortalSetting();
				// For a new row, the current user is recorded as both creator and updater.
				setting.setRegistUid(getRemoteUser(mv));
				setting.setUpdateUid(getRemoteUser(mv));
				// When save returns false it has already written "Failed" and a message into
				// status, so nothing is persisted and no success message overwrites it.
				if(save(setting, request, status)){
					ssoManager.savePortalSetting(setting);
					status.put("status", "Successed");
					status.put("message", "新規登録処理が完了しました。");
				}
			} catch(Exception e) {
				// Exceptions from validation or persistence end up here, so the page still renders
				// with a failure message instead of an error.
				status.put("status", "Failed");
				status.put("message", "新規登録処理に失敗しました。");
				NyxException.logger.error("新規登録処理に失敗しました。", e);
			}
		} else if ("edit".equals(request.getParameter("mode"))) {
			// 詳細情報を読み込む
			PortalSetting setting = ssoManager.loadPortalSetting(request.getParameter("name"));
			// 利用終了日は保存時に１日を足しているので、画面表示用に１日を引く
			setting.setVerifyEnddate(webUtil.calUtil.addDay(setting.getVerifyEnddate(), -1));
			mv.getModel().put("setting", setting);
		} else if ("editdo".equals(request.getParameter("mode"))) {
			// 編集内容を保存する
			Map<String, String> status = getStatus(mv);
			try {
				// The row is reloaded by the "name" parameter, and save then sets the same
				// parameter as its name, so an edit cannot rename a setting.
				PortalSetting setting = ssoManager.loadPortalSetting(request.getParameter("name"));
				if(save(setting, request, status)){
					setting.setUpdateUid(getRemoteUser(mv));
					ssoManager.savePortalSetting(setting);
					status.put("status", "Successed");
					status.put("message", "更新処理が完了しました。");
				}
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "更新処理に失敗しました。");
				NyxException.logger.error("更新処理に失敗しました。", e);
			}
		} else if ("deldo".equals(request.getParameter("mode"))) {
			// 対象オブジェクトの削除処理
			Map<String, String> status = getStatus(mv);
			try {
				ssoManager.deletePortalSetting(request.getParameter("name"));
				status.put("status", "Successed");
				status.put("message", "削除処理が完了しました。");
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "削除処理に失敗しました。");
				NyxException.logger.error("削除処理に失敗しました。", e);
			}
		}

		return mv;
	}

	// 追加と編集時の共通保存処理
	private boolean save(PortalSetting setting, HttpServletRequest request, Map<String, String> status) throws NoSuchAlgorithmException, MessagingException, IOException {
		String name = request.getParameter("name");
		String value = request.getParameter("value");
		
		// 値設定
		if(webUtil.textUtil.isEmpty(name)) {
			status.put("status", "Failed");
			status.put("message", "設定名が入力されていません。");
			return false;
		} else {
			setting.setName(name);
		}
		
		if(webUtil.textUtil.isEmpty(value)) {
			status.put("status", "Failed");
			status.put("message", "設定値が入力されていません。");
			return false;
		} else {
			setting.setValue(value);
		}
		
		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");
		if (!webUtil.textUtil.isEmpty(verify_startdate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
				setting.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}
		} else {
			// An empty start date clears any stored date rather than keeping the previous one.
			setting.setVerifyStartdate(null);
		}
		
		if (!webUtil.textUtil.isEmpty(verify_enddate)) {
			try {
				// 同じ日付の23:59:59までにしたいので、終了日の24時を設定（１日を足す）
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate, "yyyy/MM/dd");
				// Entering day D stores midnight at the start of D+1, so the setting stays valid
				// through all of D. Calendar.add carries over month and year boundaries.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				setting.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}
		} else {
			setting.setVerifyEnddate(null);
		}
		
		// Any value other than exactly "true", including an absent parameter, disables the
		// setting.
		setting.setEnable("true".equals(request.getParameter("enable")));

		return true;
	}

}
