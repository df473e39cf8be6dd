/*
 * Searches and maintains log rows. It first builds one ConditionList from the search parameters
 * and echoes each applied value into res so the form keeps it. The "mode" parameter then picks one
 * action: delete selected rows, delete every matching row, or import log files from the logs
 * directory. Each of these actions returns right after setting status. Without a mode, an allowed
 * "group" column adds a grouped count, and the request ends with the row count and page of
 * matching logs.
 */
package jp.valsarel.pkg.sso.web;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.db.model.Log;

import org.springframework.web.servlet.ModelAndView;

public class LogController extends SsoController {

	/**
	 * The allowed "group" values. The group parameter reaches loadLogGroup as a column expression
	 * only if it is in this set.
	 */
	private static final Set<String> GROUP_COLUMNS = new HashSet<String>(Arrays.asList(
			"log_date", "log_level", "act", "auth_type", "auth_use", "auth_user_id",
			"client_ip", "trigger_method", "trigger_url", "valid_url", "cause", "session"));

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);
		Map<String, Object> res = super.getRes(mv);
		// The page size comes from "limit", with 100 passed to parseInt as the fallback.
		res.put("limit", webUtil.numUtil.parseInt(request.getParameter("limit"), 100));

		SsoManager ssoManager = super.getSsoManager();
		String group = request.getParameter("group");
		String log_date_start_search = request.getParameter("log_date_start_search");
		String log_date_end_search = request.getParameter("log_date_end_search");
		String log_level_search = request.getParameter("log_level_search");
		String act_search = request.getParameter("act_search");
		String auth_type_search = request.getParameter("auth_type_search");
		String auth_use_search = request.getParameter("auth_use_search");
		String auth_user_id_search = request.getParameter("auth_user_id_search");
		String client_ip_search = request.getParameter("client_ip_search");
		String trigger_method_search = request.getParameter("trigger_method_search");
		String trigger_url_search = request.getParameter("trigger_url_search");
		String valid_url_search = request.getParameter("valid_url_search");
		String cause_search = request.getParameter("cause_search");
		String session_search = request.getParameter("session_search");

		// This one condition list is shared by the row count, the page query, the grouped query
		// and searchdeldo.
		ConditionList cond = new ConditionList(super.getPersonalAccess(request));

		// The start date is cut to the start of its day and matched inclusively with >=.
		if(webUtil.calUtil.canParseCalendar(log_date_start_search, "yyyy/MM/dd")) {
			Calendar cal = webUtil.calUtil.parseCalendar(log_date_start_search, "yyyy/MM/dd");
			webUtil.calUtil.chopDay(cal);
			cond.add(new Condition("log_date", new Timestamp(cal.getTimeInMillis()), ">="));
			res.put("log_date_start_search", log_date_start_search);

		} else {
			// no valid start date: default to two days ago
			Calendar cal = webUtil.calUtil.getCalendar();
			webUtil.calUtil.chopDay(cal);
			cal.add(Calendar.DAY_OF_YEAR, -2);
			cond.add(new Condition("log_date", new Timestamp(cal.getTimeInMillis()), ">="));
			// The default start is echoed as text so the form shows the date actually applied.
			res.put("log_date_start_search", webUtil.calUtil.formatCalendar(cal, "yyyy/MM/dd"));
		}
		// The end is made inclusive by moving to the start of the next day and matching with <.
		// For example, day N covers rows up to but not including day N+1 at 00:00.
		if(webUtil.calUtil.canParseCalendar(log_date_end_search, "yyyy/MM/dd")) {
			Calendar cal = webUtil.calUtil.parseCalendar(log_date_end_search, "yyyy/MM/dd");
			cal.add(Calendar.DAY_OF_YEAR, 1);
			webUtil.calUtil.chopDay(cal);
			cond.add(new Condition("log_date", new Timestamp(cal.getTimeInMillis()), "<"));
			res.put("log_date_end_search", log_date_end_search);
		}

		// Level, auth type, auth use and trigger method are matched exactly, while the remaining
		// text fields are matched by pattern.
		if(!webUtil.textUtil.isEmpty(log_level_search)) {
			cond.add(new Condition("log_level", log_level_search));
			res.put("log_level_search", log_level_search);
		}

		if(!webUtil.textUtil.isEmpty(act_search)) {
			// On PostgreSQL the value is used as a regular expression with ~. Elsewhere it goes to
			// like unchanged, so no % is added and the user must supply wildcards.
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("act", act_search, "~"));

			} else {
				cond.add(new Condition("act", act_search, "like"));
			}
			res.put("act_search", act_search);
		}

		if(!webUtil.textUtil.isEmpty(auth_type_search)) {
			cond.add(new Condition("auth_type", auth_type_search));
			res.put("auth_type_search", auth_type_search);
		}

		if(!webUtil.textUtil.isEmpty(auth_use_search)) {
			cond.add(new Condition("auth_use", auth_use_search));
			res.put("auth_use_search", auth_use_search);
		}

		if(!webUtil.textUtil.isEmpty(auth_user_id_search)) {
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("auth_user_id", auth_user_id_search, "~"));

			} else {
				cond.add(new Condition("auth_user_id", auth_user_id_search, "like"));
			}
			res.put("auth_user_id_search", auth_user_id_search);
		}

		if(!webUtil.textUtil.isEmpty(client_ip_search)) {
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("client_ip", client_ip_search, "~"));

			} else {
				cond.add(new Condition("client_ip", client_ip_search, "like"));
			}
			res.put("client_ip_search", client_ip_search);
		}

		if(!webUtil.textUtil.isEmpty(trigger_method_search)) {
			cond.add(new Condition("trigger_method", trigger_method_search));
			res.put("trigger_method_search", trigger_method_search);
		}

		if(!webUtil.textUtil.isEmpty(trigger_url_search)) {
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("trigger_url", trigger_url_search, "~"));

			} else {
				cond.add(new Condition("trigger_url", trigger_url_search, "like"));
			}
			res.put("trigger_url_search", trigger_url_search);
		}

		if(!webUtil.textUtil.isEmpty(valid_url_search)) {
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("valid_url", valid_url_search, "~"));

			} else {
				cond.add(new Condition("valid_url", valid_url_search, "like"));
			}
			res.put("valid_url_search", valid_url_search);
		}

		if(!webUtil.textUtil.isEmpty(cause_search)) {
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("cause", cause_search, "~"));

			} else {
				cond.add(new Condition("cause", cause_search, "like"));
			}
			res.put("cause_search", cause_search);
		}

		if(!webUtil.textUtil.isEmpty(session_search)) {
			if(ssoManager.isPostgreSQL()) {
				cond.add(new Condition("session", session_search, "~"));

			} else {
				cond.add(new Condition("session", session_search, "like"));
			}
			res.put("session_search", session_search);
		}

		// Rows are deleted one seq at a time. If a later delete throws, the earlier rows stay
		// deleted and status reports a failure.
		if("deldo".equals(request.getParameter("mode"))) {
			Map<String, String> status = super.getStatus(mv);

			try {
				String[] seq = request.getParameterValues("seq");
				for(int i = 0; seq != null && i < seq.length; i++) {
					ssoManager.deleteLog(webUtil.numUtil.parseInt(seq[i]));
				}

				status.put("status", "Successed");
				status.put("message", "削除処理が完了しました。");

			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "削除処理に失敗しました。");
				NyxException.logger.error("削除処理に失敗しました。", e);
			}

			return mv;

		} else if("searchdeldo".equals(request.getParameter("mode"))) {
			Map<String, String> status = super.getStatus(mv);

			try {
				// Deletes every row matching the current filters, including the default two-day
				// start bound when no start date was given.
				ssoManager.deleteLog(cond);
				status.put("status", "Successed");
				status.put("message", "削除処理が完了しました。");

			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "削除処理に失敗しました。");
				NyxException.logger.error("削除処理に失敗しました。", e);
			}

			return mv;

		} else if("importdo".equals(request.getParameter("mode"))) {
			Map<String, String> status = super.getStatus(mv);

			try {
				// A relative path, resolved against the process working directory.
				File logDir = new File("logs");
				File[] logFiles = logDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File f, String fn) {
						if(fn == null) {
							return false;
						}

						// Accepts names such as nyx.kernel.log.YYYY-MM-DD with an optional "-N"
						// suffix. The dots are unescaped, so each one matches any character.
						return fn.matches("nyx.kernel.log.[0-9]{4}-[0-9]{2}-[0-9]{2}-?[0-9]*");
					}
				});

				// If the directory cannot be listed, listFiles returns null and this loop throws,
				// which ends in the Failed branch.
				for(File f : logFiles) {
					// Only writable files are imported, and each file is deleted after import so
					// the next run does not load it again.
					if(f.canWrite()) {
						ssoManager.saveLog(f);
						f.delete();
					}
				}

				status.put("status", "Successed");
				status.put("message", "インポート処理が完了しました。");

			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "インポート処理に失敗しました。");
				NyxException.logger.error("インポート処理に失敗しました。", e);
			}

			return mv;

		} else if(!webUtil.textUtil.isEmpty(group) && GROUP_COLUMNS.contains(group)) {
			// Grouping by log_date groups by calendar day and orders newest day first. Other
			// columns are ordered by descending count.
			group = "log_date".equals(group) ? "cast(log_date as date)" : group;
			String order = "cast(log_date as date)".equals(group) ? "cast(log_date as date) desc" : "\"cnt\" desc";

			// The grouped rows are added to the model, and the normal paged list is still built
			// below.
			List<Map<String, Object>> recode = ssoManager.loadLogGroup(group, "\"cnt\"", order, getOffset(mv), getLimit(mv), cond);
			mv.getModel().put("recode", recode);
		}

		ssoManager.deleteLog(getNyx(mv));

		// The count uses the same filters on t_log so the pager total matches the listed page.
		this.setRowcount(mv, ssoManager.loadDataCount("t_log", cond));

		List<Log> logs = ssoManager.loadLog(super.getOffset(mv), super.getLimit(mv), cond);
		mv.getModel().put("logs", logs);

		return mv;
	}

}
