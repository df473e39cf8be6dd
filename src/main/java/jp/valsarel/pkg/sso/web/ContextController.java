/*
 * Serves the context administration screen, choosing its work by the "mode" request parameter. It
 * can run a user or owner lookup, list candidate bridge contexts, or show the paged context list
 * together with add, edit and delete actions, putting each result into the model. save copies the
 * submitted form onto a Context: name, type, user and owner sets, validity dates, enable flag and
 * bridges. When a field is invalid, save writes a failure message into the status map and returns
 * false, so the caller skips saveContext.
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
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.ContextBridge;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

public class ContextController extends SsoController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The base handler builds the model first, and every branch below adds its results to that
		// model.
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();
		Access access = super.getPersonalAccess(request);
		// The access is marked as personal admin before any ConditionList is built from it.
		access.setPersonalAdmin(true);
		String mode = request.getParameter("mode");
		mv.getModel().put("contextTypes", Context.ContextType.values());

		// Both lookup modes run the same partial-match query on user_name, returning at most 100
		// rows from offset 0.
		if("user_search".equals(mode)
				|| "owner_search".equals(mode)) {
			ConditionList uc = new ConditionList(access);
			uc.add(new Condition("user_name", '%' + request.getParameter("keyvalue") + '%', " like "));
			List<User> users = ssoManager.loadUser(0, 100, uc);
			mv.getModel().put("users", users);

		} else if("bridge_search".equals(mode)) {
			ConditionList cc = new ConditionList(access);
			// Selects contexts of the opposite kind. A NESTED request lists non-nested contexts,
			// and any other type lists nested ones.
			if(Context.ContextType.NESTED.getValue().equals(request.getParameter("context_type"))) {
				cc.add(new Condition("context_type", Context.ContextType.NESTED.getValue(), "!="));

			} else {
				cc.add(new Condition("context_type", Context.ContextType.NESTED.getValue()));
			}

			cc.add(new Condition("context_name", '%' + request.getParameter("keyvalue") + '%', " like "));
			cc.setAccess(access);
			List<Context> bridge = ssoManager.loadContext(0, 100, cc);
			mv.getModel().put("bridges", bridge);

		} else {
			ConditionList cond = new ConditionList(access);

			// The same filters feed both the row count and the page query, so the pager total
			// matches the listed rows.
			String context_code_search = request.getParameter("context_code_search");
			if(!webUtil.textUtil.isEmpty(context_code_search)) {
				cond.add(new Condition("context_code", webUtil.numUtil.parseLong(context_code_search)));
			}

			String context_name_search = request.getParameter("context_name_search");
			if(!webUtil.textUtil.isEmpty(context_name_search)) {
				cond.add(new Condition("context_name", "%" + context_name_search + "%", "like"));
			}

			String context_type_search = request.getParameter("context_type_search");
			// An empty value or "all" means no type filter.
			if(!webUtil.textUtil.isEmpty(context_type_search) && !"all".equals(context_type_search)) {
				cond.add(new Condition("context_type", context_type_search));
			}

			// The total is counted on m_context before the page is loaded, so that paging uses the
			// filtered count.
			this.setRowcount(mv, ssoManager.loadDataCount("m_context", cond));

			List<Context> contexts = ssoManager.loadContext(super.getOffset(mv), super.getLimit(mv), cond);
			mv.getModel().put("contexts", contexts);

			// A blank Context gives the add form empty fields.
			if("add".equals(mode)) {
				Context context = new Context();
				mv.getModel().put("context", context);

			} else if("adddo".equals(mode)) {
				Map<String, String> status = super.getStatus(mv);

				try {
					Context context = new Context();
					context.setRegistUid(super.getRemoteUser(mv));
					context.setUpdateUid(super.getRemoteUser(mv));
					// saveContext runs only if validation passes. On false, save has already put
					// the failure message into status.
					if(this.save(context, request, status, ssoManager)) {
						ssoManager.saveContext(context);
						status.put("status", "Successed");
						status.put("message", "新規登録処理が完了しました。");
					}

				} catch(Exception e) {
					status.put("status", "Failed");
					status.put("message", "新規登録処理に失敗しました。<br/>" + e.getMessage());
					NyxException.logger.error("新規登録処理に失敗しました。", e);
				}

			} else if("edit".equals(mode)) {
				// The stored end date is one day past the entered one, so it is moved back a day
				// for display. For example, day N entered is stored as N+1 and shown again as N.
				Context context = ssoManager.loadContext(webUtil.numUtil.parseInt(request.getParameter("context_code")), access);
				context.setVerifyEnddate(webUtil.calUtil.addDay(context.getVerifyEnddate(), -1));
				mv.getModel().put("context", context);

			} else if("editdo".equals(mode)) {
				Map<String, String> status = super.getStatus(mv);

				try {
					Context context = ssoManager.loadContext(webUtil.numUtil.parseInt(request.getParameter("context_code")), access);
					// On update only the update uid is set, and only after validation passes. The
					// registering uid is left as loaded.
					if(this.save(context, request, status, ssoManager)) {
						context.setUpdateUid(super.getRemoteUser(mv));
						ssoManager.saveContext(context);
						status.put("status", "Successed");
						status.put("message", "更新処理が完了しました。");
					}

				} catch(Exception e) {
					status.put("status", "Failed");
					status.put("message", "更新処理に失敗しました。<br/>" + e.getMessage());
					NyxException.logger.error("更新処理に失敗しました。", e);
				}

			} else if("deldo".equals(mode)) {
				Map<String, String> status = super.getStatus(mv);

				try {
					// Deletes by the submitted context_code. Any exception is reported as a
					// failure and logged.
					ssoManager.deleteContext(webUtil.numUtil.parseInt(request.getParameter("context_code")));
					status.put("status", "Successed");
					status.put("message", "削除処理が完了しました。");

				} catch(Exception e) {
					status.put("status", "Failed");
					status.put("message", "削除処理に失敗しました。");
					NyxException.logger.error("削除処理に失敗しました。", e);
				}

			}

		}

		return mv;
	}

	/**
	 * Fills the context from request parameters and validates them, returning false with status
	 * set on the first invalid field. The name is checked first, so a missing name leaves the
	 * context untouched.
	 */
	private boolean save(Context context, HttpServletRequest request,
			Map<String, String> status, SsoManager ssoManager) throws NoSuchAlgorithmException, MessagingException, IOException, NyxException {
		String context_name = request.getParameter("context_name");
		if(webUtil.textUtil.isEmpty(context_name)) {
			status.put("status", "Failed");
			status.put("message", "コンテキスト名が入力されていません。");
			return false;
		}
		context.setContextName(context_name);
		context.setContextType(request.getParameter("context_type"));

		String[] users = request.getParameterValues("user");
		Set<User> ref = context.getUser();
		// Clearing before adding makes the set hold exactly the submitted users. If no "user"
		// parameter is sent, the set ends up empty.
		ref.clear();
		for(int i = 0; users != null && i < users.length; i++) {
			ref.add(ssoManager.loadUser(users[i]));
		}

		String[] owner = request.getParameterValues("owner");
		Set<User> ref1 = context.getOwner();
		ref1.clear();
		for(int i = 0; owner != null && i < owner.length; i++) {
			ref1.add(ssoManager.loadUser(owner[i]));
		}

		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");

		// The parsed dates are kept in locals so each bridge built below gets the same window.
		Timestamp startdate = null;
		Timestamp enddate = null;
		if(!webUtil.textUtil.isEmpty(verify_startdate) ) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
				startdate = new Timestamp(cal.getTimeInMillis());
				context.setVerifyStartdate(startdate);

			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}

		} else {
			// An empty field clears any stored start date.
			context.setVerifyStartdate(null);
		}

		if(!webUtil.textUtil.isEmpty(verify_enddate) ) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate, "yyyy/MM/dd");
				// stored as the exclusive end: the day after the entered date
				cal.add(Calendar.DAY_OF_YEAR, 1);
				enddate = new Timestamp(cal.getTimeInMillis());
				context.setVerifyEnddate(enddate);

			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}

		} else {
			context.setVerifyEnddate(null);
		}

		// Only the literal "true" enables the context. A missing checkbox parameter disables it.
		context.setEnable("true".equals(request.getParameter("enable")) ? true : false);

		String[] bridge = request.getParameterValues("bridge");
		Set<ContextBridge> ref2 = context.getBridge();
		ref2.clear();
		// For a NESTED context, this context is the parent of each listed bridge code. Otherwise
		// each listed code becomes a parent of this context.
		boolean nexted = Context.ContextType.NESTED.getValue().equals(context.getContextType());

		for(int i = 0; bridge != null && i < bridge.length; i++) {
			ContextBridge cb = new ContextBridge();

			if(nexted) {
				cb.setParentContextCode(context.getContextCode());
				cb.setContextCode(webUtil.numUtil.parseLong(bridge[i]));

			} else {
				cb.setParentContextCode(webUtil.numUtil.parseLong(bridge[i]));
				cb.setContextCode(context.getContextCode());
			}

			// Bridges share the context's validity window, including the exclusive end date, or
			// null when a date was left empty.
			cb.setVerifyStartdate(startdate);
			cb.setVerifyEnddate(enddate);

			ref2.add(cb);
		}

		return true;
	}

}
