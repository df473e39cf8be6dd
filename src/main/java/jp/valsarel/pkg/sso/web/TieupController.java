/*
 * Serves the admin screen for tieup records. Each request loads a page of tieups and the type and
 * use enum values into the model, then the mode parameter picks one action. Modes add and edit
 * only put a blank or loaded Tieup into the model for the form. Modes adddo, editdo and deldo
 * write through NyxManager and report the outcome as status and message entries, and both write
 * modes first run save, which checks and copies the form.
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
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Tieup;

import org.springframework.web.servlet.ModelAndView;

public class TieupController extends SsoController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The base class builds the view and its model; getOffset, getLimit, getStatus and
		// getRemoteUser below all take this mv, so it has to exist before them.
		ModelAndView mv = super.handleRequestInternal(request, response);
		NyxManager nyxManager = getNyxManager(request);
		
		mv.getModel().put("tiupType", Tieup.TiupType.values());
		mv.getModel().put("tiupUse", Tieup.TiupUse.values());
		
		// The list is loaded before the mode is handled, so after an adddo, editdo or deldo the
		// page still shows the rows as they were before that change.
		ConditionList cond = new ConditionList(getPersonalAccess(request));
		List<Tieup> tieups = nyxManager.loadTieup(getOffset(mv), getLimit(mv), cond);
		mv.getModel().put("tieups", tieups);
		
		mv.getModel().put("tiupTypes", Tieup.TiupType.values());
		mv.getModel().put("tiupUses", Tieup.TiupUse.values());
		
		// An absent or unknown mode only shows the list; add puts an empty Tieup in the model so
		// the form starts blank.
		if ("add".equals(request.getParameter("mode"))) {
			Tieup tieup = new Tieup();
			mv.getModel().put("tieup", tieup);
		} else if ("adddo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				Tieup tieup = new Tieup();
				tieup.setRegistUid(getRemoteUser(mv));
				tieup.setUpdateUid(getRemoteUser(mv));
				
				// On false, save has already written a Failed status with the reason, so nothing
				// is stored and no success message replaces it.
				if (save(tieup, request, status)) {
					nyxManager.saveTieup(tieup);
					status.put("status", "Successed");
					status.put("message", "新規登録処理が完了しました。");
				}
			} catch (Exception e) {
				// Any exception from save or the manager becomes a Failed status plus a log entry
				// instead of an error page, and the list loaded above is still returned.
				status.put("status", "Failed");
				status.put("message", "新規登録処理に失敗しました。");
				NyxException.logger.error("新規登録処理に失敗しました。", e);
			}
		} else if ("edit".equals(request.getParameter("mode"))) {
			Tieup tieup = nyxManager.loadTieup(webUtil.numUtil.parseInt(request.getParameter("tieup_code")));
			mv.getModel().put("tieup", tieup);
		} else if ("editdo".equals(request.getParameter("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				Tieup tieup = nyxManager.loadTieup(webUtil.numUtil.parseInt(request.getParameter("tieup_code")));
				if (save(tieup, request, status)) {
					tieup.setUpdateUid(getRemoteUser(mv));
					
					nyxManager.saveTieup(tieup);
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
				nyxManager.deleteTieup(webUtil.numUtil.parseInt(request.getParameter("tieup_code")));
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
	 * Checks the required fields in a fixed order and stops at the first empty one, so only one
	 * message is shown; with both name and server blank, only the site-name message is set. Fields
	 * are copied onto the tieup only after all five checks pass, but a bad date below can still
	 * return false after that copy.
	 */
	private boolean save(Tieup tieup, HttpServletRequest request, Map<String, String> status) 
	throws NoSuchAlgorithmException, MessagingException, IOException {
		String tieupName = request.getParameter("tieup_name");
		String tieupType = request.getParameter("tieup_type");
		String tieupUse = request.getParameter("tieup_use");
		String tieupProtocol = request.getParameter("tieup_protocol");
		String tieupModify = request.getParameter("tieup_modify");
		String tieupServer = request.getParameter("tieup_server");
		String tieupNote = request.getParameter("tieup_note");
		
		if (webUtil.textUtil.isEmpty(tieupName)) {
			status.put("status", "Failed");
			status.put("message", "サイト名が入力されていません。");
			return false;
		}
		if (webUtil.textUtil.isEmpty(tieupType)) {
			status.put("status", "Failed");
			status.put("message", "連携型が入力されていません。");
			return false;
		}
		if (webUtil.textUtil.isEmpty(tieupUse)) {
			status.put("status", "Failed");
			status.put("message", "連携の用法が入力されていません。");
			return false;
		}
		if (webUtil.textUtil.isEmpty(tieupProtocol)) {
			status.put("status", "Failed");
			status.put("message", "連携プロトコルが入力されていません。");
			return false;
		}
		if (webUtil.textUtil.isEmpty(tieupServer)) {
			status.put("status", "Failed");
			status.put("message", "連携サーバーが入力されていません。");
			return false;
		}
		
		tieup.setTieupName(tieupName);
		tieup.setTieupType(tieupType);
		tieup.setTieupUse(tieupUse);
		tieup.setTieupProtocol(tieupProtocol);
		// tieup_modify and tieup_note are optional and are copied as given, even when empty or
		// null.
		tieup.setTieupModify(tieupModify);
		tieup.setTieupServer(tieupServer);
		tieup.setTieupNote(tieupNote);
		
		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");
		
		// Dates are optional: an empty field clears the stored value to null, while text that
		// makes parseCalendar throw for yyyy/MM/dd fails the whole save.
		if (!webUtil.textUtil.isEmpty(verify_startdate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
				tieup.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}
		} else {
			tieup.setVerifyStartdate(null);
		}
		if (!webUtil.textUtil.isEmpty(verify_enddate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate, "yyyy/MM/dd");
				tieup.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}
		} else {
			tieup.setVerifyEnddate(null);
		}
		
		// Only the exact string true enables the record; an absent parameter, as from an unchecked
		// box, or any other value disables it.
		tieup.setEnable("true".equals(request.getParameter("enable")));
		
		return true;
	}

}
