/*
 * Serves the user admin screen. Each request builds a search condition from the optional id and
 * name filters, stores the total row count, loads one page of users, and then the mode parameter
 * picks an action. The condition uses the caller's Access with personal-admin set, and the same
 * Access is passed to saveUser and deleteUser. Modes adddo and editdo run save, which validates
 * the form, hashes a new password, copies dates and rebuilds the user's Ext map from the field
 * parameters before SsoManager stores the user.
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
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

public class UserController extends SsoController {
	
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();
		
		Access access = super.getPersonalAccess(request);
		access.setPersonalAdmin(true);
		
		mv.getModel().put("userTypes", User.UserType.values());
		
		String user_id_search = request.getParameter("user_id_search");
		String user_name_search = request.getParameter("user_name_search");
		
		ConditionList cond = new ConditionList(access);
		
		if (!webUtil.textUtil.isEmpty(user_id_search)) {
			// Both filters match substrings: a user_id_search of abc becomes the like pattern
			// %abc%.
			cond.add(new Condition("user_id", "%"+user_id_search+"%", "like"));
		}
		if (!webUtil.textUtil.isEmpty(user_name_search)) {
			cond.add(new Condition("user_name", "%"+user_name_search+"%", "like"));
		}
		
		// The count uses the same filters as the list, so paging matches the filtered result
		// rather than the whole table.
		super.setRowcount(mv, ssoManager.loadDataCount("m_user", cond));
		
		cond.setAccess(access);
		
		List<User> users = ssoManager.loadUser(getOffset(mv), getLimit(mv), cond);
		mv.getModel().put("users", users);
		
		// The list is loaded before the mode is handled, so a change made in this request shows
		// only on the next one.
		if ("add".equals(request.getParameter("mode"))) {
			User user = new User();
			mv.getModel().put("user", user);
		} else if ("adddo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				User user = new User();
				user.setUserId(request.getParameter("user_id"));
				user.setRegistUid(getRemoteUser(mv));
				user.setUpdateUid(getRemoteUser(mv));
				
				String password = request.getParameter("password");
				// A password is required only on add; save itself accepts both password fields
				// empty and then leaves passwd untouched, which lets editdo keep the existing
				// hash.
				if (webUtil.textUtil.isEmpty(password)) {
					status.put("status", "Failed");
					status.put("message", "パスワードが入力されていません。");
					return mv;
				}
				if (save(user, request, status)) {
					
					// A value below zero, including the -1 that save passes as parseInt's default,
					// is replaced by the column's current maximum plus one; with a highest
					// unix_uid of 1005 the new user gets 1006. Only adddo does this.
					if (user.getUnixUid() < 0) 
						user.setUnixUid((int) ssoManager.loadMaxLong("unix_uid", "m_user") + 1);
					if (user.getUnixGid() < 0) 
						user.setUnixGid((int) ssoManager.loadMaxLong("unix_gid", "m_user") + 1);
					
					ssoManager.saveUser(user, access);
					status.put("status", "Successed");
					status.put("message", "新規登録処理が完了しました。");
				}
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "新規登録処理に失敗しました。");
				NyxException.logger.error("新規登録処理に失敗しました。", e);
			}
		} else if ("edit".equals(request.getParameter("mode"))) {
			User user = ssoManager.loadUser(request.getParameter("user_id"));
			// One day is taken off the stored end date so the form shows the day the admin
			// entered; saving the form adds it back.
			user.setVerifyEnddate(webUtil.calUtil.addDay(user.getVerifyEnddate(), -1));
			mv.getModel().put("user", user);
			// These keys are the field names the form posts back as field_name[] rows, which save
			// reads to rebuild the map.
			mv.getModel().put("extKeies", user.getExt().keySet());
		} else if ("editdo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				User user = ssoManager.loadUser(request.getParameter("user_id"));
				if (save(user, request, status)) {
					
					// updateUid is set after save has copied the user's uid into each Ext, so in
					// editdo the Ext entries carry the uid already on the loaded user.
					user.setUpdateUid(getRemoteUser(mv));
					
					ssoManager.saveUser(user, access);
					status.put("status", "Successed");
					status.put("message", "更新処理が完了しました。");
				}
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "更新処理に失敗しました。");
				NyxException.logger.error("更新処理に失敗しました。", e);
			}
		} else if ("deldo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				ssoManager.deleteUser(request.getParameter("user_id"), access);
				status.put("status", "Successed");
				status.put("message", "削除処理が完了しました。");
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "削除処理に失敗しました。");
				NyxException.logger.error("削除処理に失敗しました。", e);
			}
		}
		
		return mv;
	}
	
	/**
	 * Validates and copies the form onto user, returning false with a Failed status at the first
	 * problem; by then the user may already be partly changed, but neither caller stores it in
	 * that case.
	 */
	private boolean save(User user, HttpServletRequest request, Map<String, String> status) 
	throws NoSuchAlgorithmException, MessagingException, IOException {
		
		String user_name = request.getParameter("user_name");
		if (webUtil.textUtil.isEmpty(user_name)) {
			status.put("status", "Failed");
			status.put("message", "ユーザー名が入力されていません。");
			return false;
		}
		user.setUserName(user_name);
		
		String password = request.getParameter("password");
		String password2 = request.getParameter("password2");
		// The check runs when either field is filled, so one filled and one empty fails as a
		// mismatch; only the md5 digest from DigestUtility is set on the user.
		if (!webUtil.textUtil.isEmpty(password) || !webUtil.textUtil.isEmpty(password2)) {
			if(webUtil.textUtil.isEquals(password, password2)) {
				user.setPasswd(DigestUtility.md5(password));
			} else {
				status.put("status", "Failed");
				status.put("message", "パスワードが一致しません。");
				return false;
			}
		}
		user.setUserType(request.getParameter("user_type"));
		user.setModificationId(request.getParameter("modification_id"));
		user.setModificationValue(request.getParameter("modification_value"));
		
		user.setUnixUid(webUtil.numUtil.parseInt(request.getParameter("unix_uid"), -1));
		user.setUnixGid(webUtil.numUtil.parseInt(request.getParameter("unix_gid"), -1));
		user.setUnixGname(request.getParameter("unix_gname"));
		
		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");
		
		if (!webUtil.textUtil.isEmpty(verify_startdate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
				user.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}
		} else {
			user.setVerifyStartdate(null);
		}
		if (!webUtil.textUtil.isEmpty(verify_enddate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate, "yyyy/MM/dd");
				// the end date is stored as the day after the entered date
				cal.add(Calendar.DAY_OF_YEAR, 1);
				user.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}
		} else {
			user.setVerifyEnddate(null);
		}
		
		user.setEnable("true".equals(request.getParameter("enable")));
		
		String[] field_name = request.getParameterValues("field_name[]");
		Map<String,Ext> ext = user.getExt();
		// The map is rebuilt from scratch, so any field not posted in field_name[] or as the new
		// field is dropped. Rows marked field_del=true are still kept, with sessionDisable set.
		// Since entries are keyed by name, a later row with the same name replaces an earlier one,
		// and a new field named like an existing row replaces that row.
		ext.clear();
		for (int i=0; field_name!=null && i<field_name.length; i++) {
			if (!webUtil.textUtil.isEmpty(field_name[i])) {
				String field_del = request.getParameter("field_del[" + field_name[i] + "]");
				String field_value = request.getParameter("field_value[" + field_name[i] + "]");
				String field_modify = request.getParameter("field_modify[" + field_name[i] + "]");
				Ext p = new Ext();
				if ("true".equals(field_del)) {
					p.setSessionDisable(true);
				}
				save(user, ext, p, field_name[i], field_value, field_modify);
			}
		}
		
		String field_name_new = request.getParameter("field_name_new");
		if (!webUtil.textUtil.isEmpty(field_name_new)) {
			String field_value_new = request.getParameter("field_value_new");
			String field_modify_new = request.getParameter("field_modify_new");
			Ext p = new Ext();
			save(user, ext, p, field_name_new, field_value_new, field_modify_new);
		}
		
		return true;
	}
	
	/**
	 * Each Ext takes the user's current updateUid for both uids and the user's verify dates, so
	 * the dates have to be set on the user before this runs; every entry is stored enabled.
	 */
	private void save(User user, Map<String, Ext> ext, Ext p, String field_name, String field_value, String field_modify) {
		p.setFieldName(field_name);
		p.setFieldModify(field_modify);
		p.setFieldValue(field_value);
		p.setRegistUid(user.getUpdateUid());
		p.setUpdateUid(user.getUpdateUid());
		p.setVerifyStartdate(user.getVerifyStartdate());
		p.setVerifyEnddate(user.getVerifyEnddate());
		p.setEnable(true);
		ext.put(p.getFieldName(), p);
	}

}
