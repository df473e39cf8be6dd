/*
 * Serves a user administration screen built on the SSO controller. On every request it lists users
 * that match optional partial-match filters on ID, name and group name, pages the list with the
 * base class's offset and limit, and tags each user "on" or "off" by whether now lies inside its
 * validity period. The "mode" parameter then picks one action: a blank form, register, load for
 * edit, update or delete. Register and update pass the form through the three-argument save. That
 * save fills the User and returns false after writing a failure message into the status map, and
 * saveUser runs only when it returns true.
 */
package jp.valsarel.pkg.unification.web;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.ContextLink;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class UnifiedUserController extends SsoController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The base call builds the view whose model receives every result below; getOffset,
		// getLimit and getStatus later read from this same mv.
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();

		Access access = super.getPersonalAccess(request);
		access.setPersonalAdmin(true);

		String id_search = request.getParameter("id_search");
		String user_name_search = request.getParameter("user_name_search");
		String context_name_search = request
				.getParameter("context_name_search");

		// Two lists are needed because the count query runs over the aliased join below (u., c.),
		// while loadUser filters on unaliased columns and users.context_name. Each filter must go
		// into both, or the row count and the page would disagree. For example, id_search "ab"
		// becomes like "%ab%".
		ConditionList countCond = new ConditionList(access);
		ConditionList resCond = new ConditionList(access);
		if (!webUtil.textUtil.isEmpty(id_search)) {
			countCond.add(new Condition("u.user_id", "%" + id_search + "%",
					"like"));
			resCond.add(new Condition("user_id", "%" + id_search + "%", "like"));
		}
		if (!webUtil.textUtil.isEmpty(user_name_search)) {
			countCond.add(new Condition("u.user_name", "%" + user_name_search
					+ "%", "like"));
			resCond.add(new Condition("user_name", "%" + user_name_search
					+ "%", "like"));
		}
		if (!webUtil.textUtil.isEmpty(context_name_search)) {
			countCond.add(new Condition("c.context_name", "%"
					+ context_name_search + "%", "like"));
			resCond.add(new Condition("users.context_name", "%"
					+ context_name_search + "%", "like"));
		}

		countCond.setAccess(access);
		resCond.setAccess(access);

		// Left joins keep users with no group in the count, and only groups whose enable is 't'
		// are joined.
		String table = "(m_user u left join m_context_user cu on (u.user_id=cu.user_id) left join m_context c on (cu.context_code=c.context_code and c.enable='t'))";

		setRowcount(mv, ssoManager.loadDataCount(table, "u.user_id", countCond));

		List<User> users = ssoManager.loadUser(getOffset(mv), getLimit(mv),
				resCond);
		mv.getModel().put("users", users);
		mv.getModel().put("visibleContextType", Context.ContextType.getVisibleMap());

		// A stored end is midnight after the entered end date (see save). So for an entered end of
		// the 10th, the flag stays "on" through the 10th and turns "off" once now is after
		// midnight starting the 11th.
		Calendar now = webUtil.calUtil.getCalendar();
		for (User user : users) {
			Calendar start = Calendar.getInstance();
			start.setTime(user.getVerifyStartdate());
			Calendar end = Calendar.getInstance();
			end.setTime(user.getVerifyEnddate());
			Ext color = new Ext();
			color.setFieldName("color");
			// 利用開始前または利用終了後であれば利用不可(off)
			if (now.before(start)) {
				color.setFieldValue("off");
			} else if (now.after(end)) {
				color.setFieldValue("off");
			} else {
				color.setFieldValue("on");
			}
			user.getExt().put(color.getFieldName(), color);
		}

		// The listing above has already been loaded, so the users shown with an action's result
		// reflect the state before that action.
		if ("add".equals(request.getParameter("mode"))) {
			User user = new User();
			mv.getModel().put("user", user);
		} else if ("adddo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				String userId = request.getParameter("user_id");

				// A duplicate is detected by comparing the ID with the stored unix group name,
				// which save sets to the user ID.
				User userCheck = ssoManager.loadUser(userId);
				if (webUtil.textUtil.isEmpty(userId)) {
					status.put("status", "Failed");
					status.put("message", "ユーザーIDが入力されていません。");
					return mv;
				} else if (userId.equals(userCheck.getUnixGname())) {
					status.put("status", "Failed");
					status.put("message", "ユーザーIDが重複しています。");
					return mv;
				}

				User user = new User();
				user.setUserId(userId);
				user.setRegistUid(super.getRemoteUser(mv));
				user.setUpdateUid(super.getRemoteUser(mv));

				// A password is required only here; on update, save treats two blank password
				// fields as "keep the stored one".
				String password = request.getParameter("password");
				if (webUtil.textUtil.isEmpty(password)) {
					status.put("status", "Failed");
					status.put("message", "パスワードが入力されていません。");
					return mv;
				}

				if (save(user, request, status)) {
					// save leaves -1 when the form field is blank or unparsable, and then the next
					// number after the column maximum is taken, e.g. a maximum unix_uid of 1005
					// gives 1006.
					if (user.getUnixUid() < 0) {
						user.setUnixUid((int) ssoManager.loadMaxLong("unix_uid",
								"m_user") + 1);
					}
					if (user.getUnixGid() < 0) {
						user.setUnixGid((int) ssoManager.loadMaxLong("unix_gid",
								"m_user") + 1);
					}

					ssoManager.saveUser(user, access, true);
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
			// The stored end is the day after the entered date, so one day is subtracted to show
			// the inclusive date in the form, e.g. a stored 11th shows as the 10th; save adds the
			// day back.
			Timestamp endTime = webUtil.calUtil.addDay(
					user.getVerifyEnddate(), -1);
			user.setVerifyEnddate(endTime);
			mv.getModel().put("user", user);
			mv.getModel().put("extKeies", user.getExt().keySet());
			Map<String, Ext> ext = user.getExt();
			Ext mailExt = ext.get("email");
			if (mailExt != null) {
				// The form's mail field is filled from the "email" extension entry written by the
				// four-argument save.
				mv.getModel().put("email", mailExt.getFieldValue());
			}
		} else if ("editdo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				User user = ssoManager.loadUser(request.getParameter("user_id"));
				int uid = user.getUnixUid();
				int gid = user.getUnixGid();
				if (save(user, request, status)) {
					// save()で上書きされたUID/GIDを元の値に戻す
					user.setUnixUid(uid);
					user.setUnixGid(gid);

					user.setUpdateUid(super.getRemoteUser(mv));
					ssoManager.saveUser(user, access, true);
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
				User user = ssoManager.loadUser(request.getParameter("user_id"));
				// The links are cleared and saved first, so the user is persisted with no groups
				// before deleteUser runs.
				user.getContextLink().clear();
				user.setUpdateUid(super.getRemoteUser(mv));
				ssoManager.saveUser(user, access, true);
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
	 * Checks run in order and the first failure writes status and returns false. The user may
	 * already be partly modified at that point, but the caller saves nothing then. Exceptions from
	 * hashing or parsing propagate to the caller's catch.
	 */
	private boolean save(User user, HttpServletRequest request,
			Map<String, String> status) throws NoSuchAlgorithmException,
			MessagingException, IOException {

		String user_name = request.getParameter("user_name");
		if (webUtil.textUtil.isEmpty(user_name)) {
			status.put("status", "Failed");
			status.put("message", "ユーザー名が入力されていません。");
			return false;
		}
		user.setUserName(user_name);

		String password = request.getParameter("password");
		String password2 = request.getParameter("password2");
		// The digest is replaced only when either field is filled; both blank keeps the existing
		// password on update.
		if (!webUtil.textUtil.isEmpty(password)
				|| !webUtil.textUtil.isEmpty(password2)) {
			if (!webUtil.textUtil.isEquals(password, password2)) {
				status.put("status", "Failed");
				status.put("message", "パスワードが一致しません。");
				return false;
			}
			user.setPasswd(DigestUtility.md5(password));
		}

		// matches() requires the whole string to fit, so "abc123" passes and "abc-123" fails.
		// Registration always checks, while update checks only when a password was entered. The
		// check follows setPasswd, but a failed user is never saved.
		Pattern ptn = Pattern.compile("^[0-9a-zA-Z]+");
		Matcher mc = ptn.matcher(password);
		if ("adddo".equals(request.getParameter("mode")) && !mc.matches()) {
			status.put("status", "Failed");
			status.put("message", "パスワードは半角英数字で入力してください。");
			return false;
		} else if ("editdo".equals(request.getParameter("mode"))) {
			if ((!webUtil.textUtil.isEmpty(password) || !webUtil.textUtil
					.isEmpty(password2)) && !mc.matches()) {
				status.put("status", "Failed");
				status.put("message", "パスワードは半角英数字で入力してください。");
				return false;
			}

		}

		user.setUnixUid(webUtil.numUtil.parseInt(
				request.getParameter("unix_uid"), -1));
		user.setUnixGid(webUtil.numUtil.parseInt(
				request.getParameter("unix_gid"), -1));
		// The unix group name mirrors the user ID, which is what the register branch's duplicate
		// check compares against.
		user.setUnixGname(request.getParameter("user_id"));

		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");

		// Dates use yyyy/MM/dd, and a blank field sets the date to null.
		if (!webUtil.textUtil.isEmpty(verify_startdate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate,
						"yyyy/MM/dd");
				user.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}
		} else {
			user.setVerifyStartdate(null);
		}
		if (!webUtil.textUtil.isEmpty(verify_enddate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate,
						"yyyy/MM/dd");
				// 終了日の翌日0時を利用終了時刻とする
				cal.add(Calendar.DAY_OF_YEAR, 1);
				user.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}
		} else {
			user.setVerifyEnddate(null);
		}
		// 利用開始日が利用終了日より後になっていないかチェック
		if (user.getVerifyStartdate().getTime() >= user.getVerifyEnddate()
				.getTime()) {
			status.put("status", "Failed");
			status.put("message", "利用開始日が利用終了日より後の日付になっています。");
			return false;
		}

		// The link list is rebuilt from scratch, and at least one "context" value is required.
		String[] acontext = request.getParameterValues("context");
		user.getContextLink().clear();
		if (acontext != null) {
			for (String contextCode : acontext) {
				ContextLink cl = new ContextLink();
				cl.setContextCode(webUtil.numUtil.parseLong(contextCode));
				user.getContextLink().add(cl);
			}
		} else {
			status.put("status", "Failed");
			status.put("message", "グループが選択されていません。");
			return false;
		}

		// Hidden context values are appended with the same parsing and are not required.
		String[] acontext_hidden = request.getParameterValues("context_hidden");
		if (acontext_hidden != null) {
			for (String contextCode_hidden : acontext_hidden) {
				ContextLink hiddenContextLink = new ContextLink();
				hiddenContextLink.setContextCode(webUtil.numUtil
						.parseLong(contextCode_hidden));
				user.getContextLink().add(hiddenContextLink);
			}
		}

		// Only the exact value "true" enables the user, so an absent field disables it.
		user.setEnable("true".equals(request.getParameter("enable")));

		Map<String, Ext> ext = user.getExt();

		// The mail address is kept as the extension field "email" with modify flag "open".
		String field_value_new = request.getParameter("mail");
		String field_name_new = "email";
		String field_modify_new = "open";
		Ext fieldExt = new Ext();
		save(user, ext, fieldExt, field_name_new, field_value_new,
				field_modify_new);

		return true;
	}

	/**
	 * Stamps the entry with the user's update ID for both register and update IDs and copies the
	 * user's validity dates. Putting it under its field name replaces any earlier entry with that
	 * name.
	 */
	private void save(User user, Map<String, Ext> ext, Ext fieldExt,
			String field_name, String field_value, String field_modify) {
		fieldExt.setFieldName(field_name);
		fieldExt.setFieldModify(field_modify);
		fieldExt.setFieldValue(field_value);
		fieldExt.setRegistUid(user.getUpdateUid());
		fieldExt.setUpdateUid(user.getUpdateUid());
		fieldExt.setVerifyStartdate(user.getVerifyStartdate());
		fieldExt.setVerifyEnddate(user.getVerifyEnddate());
		fieldExt.setEnable(true);
		ext.put(fieldExt.getFieldName(), fieldExt);
	}
}
