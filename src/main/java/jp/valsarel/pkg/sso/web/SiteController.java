/*
 * Serves the site-management screen: each request first builds a filtered, paged list of site
 * records, then acts on the "mode" parameter to show an empty or loaded form, or to insert, update
 * or delete a site. The base SsoController handler must run first, because it fills the model's
 * paging and remote-user values and the request's Access attribute, which this class reads back.
 * Form input is copied onto a Site by save(Site, request, status), which checks the name, dates
 * and parameter types and rebuilds the site's parameter map through the smaller save overload.
 * Results go back to the page through the status map, not through exceptions.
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
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.Site.SiteParamType;
import jp.valsarel.common.db.model.Site.SiteType;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

/**
 * サイト認証情報のサイト編集サービスです。
 * 
 */
public class SiteController extends SsoController {

	public SiteController() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.valsarel.pkg.sso.web.SsoController#handleRequestInternal(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Must come first: it puts offset, limit and remote user into the model and stores the
		// Access attribute that getPersonalAccess reads on the next lines.
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();
		Access access = super.getPersonalAccess(request);
		// Overrides the personal-admin flag the base handler just set, so this screen always works
		// with personal-admin rights.
		access.setPersonalAdmin(true);

		String site_name_search = request.getParameter("site_name_search");
		String site_path_search = request.getParameter("site_path_search");
		String site_type_search = request.getParameter("site_type_search");
		// Enum arrays feed the type selectors on the form.
		mv.getModel().put("siteTypes", SiteType.values());
		mv.getModel().put("siteParamTypes", SiteParamType.values());

		// サイト一覧
		ConditionList cond = new ConditionList(access);
		// Search text is wrapped in % on both sides, so it matches anywhere in the column.
		if (!webUtil.textUtil.isEmpty(site_name_search))
			cond.add(new Condition("site_name", "%" + site_name_search + "%",
					"like"));
		if (!webUtil.textUtil.isEmpty(site_path_search))
			cond.add(new Condition("site_path", "%" + site_path_search + "%",
					"like"));
		// With no type filter the list defaults to trigger sites; only the literal "all" drops the
		// type condition so that every type is listed.
		if (webUtil.textUtil.isEmpty(site_type_search))
			site_type_search = SiteType.TRIGGER.getValue();
		if (!"all".equals(site_type_search))
			cond.add(new Condition("site_type", site_type_search, "="));
		// The count uses the same conditions as the page load, so the page count computed by
		// setRowcount matches the filtered list.
		setRowcount(mv, ssoManager.loadDataCount("m_site", cond));
		List<Site> sites = ssoManager.loadSite(getOffset(mv), getLimit(mv),
				cond);
		mv.getModel().put("sites", sites);

		// The list above is loaded before any add, edit or delete below, so a change made in this
		// request shows in "sites" only on the next request; an unknown or missing mode just shows
		// the list.
		if ("add".equals(request.getParameter("mode"))) {
			// 登録
			Site site = new Site();
			mv.getModel().put("site", site);
		} else if ("adddo".equals(request.getParameter("mode"))) {
			// 登録処理
			Map<String, String> status = getStatus(mv);
			try {
				Site site = new Site();
				// Both user ids are the remote user; the parameter overload later copies the
				// update id into each parameter's user ids.
				site.setRegistUid(getRemoteUser(mv));
				site.setUpdateUid(getRemoteUser(mv));
				// A false result means validation failed and status already holds the reason, so
				// nothing is written.
				if (save(site, request, status)) {
					ssoManager.saveSite(site);
					status.put("status", "Successed");
					status.put("message", "新規登録処理が完了しました。");
				}
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "新規登録処理に失敗しました。");
				NyxException.logger.error("新規登録処理に失敗しました。", e);
			}
		} else if ("edit".equals(request.getParameter("mode"))) {
			// 変更
			Site site = ssoManager.loadSite(webUtil.numUtil
					.parseInt(request.getParameter("site_id")));
			// Stored end dates are exclusive (save adds a day), so one day is taken off for
			// display: a stored start of day D+1 appears on the form as day D.
			site.setVerifyEnddate(webUtil.calUtil.addDay(site
					.getVerifyEnddate(), -1));
			mv.getModel().put("site", site);
			mv.getModel().put("paramKeies", site.getParam().keySet());
		} else if ("editdo".equals(request.getParameter("mode"))) {
			// 変更処理
			Map<String, String> status = getStatus(mv);
			try {
				// The existing record is reloaded so fields not on the form keep their stored
				// values; only the update user changes, and the registering user stays.
				Site site = ssoManager.loadSite(webUtil.numUtil
						.parseInt(request.getParameter("site_id")));
				site.setUpdateUid(getRemoteUser(mv));
				if (save(site, request, status)) {
					ssoManager.saveSite(site);
					status.put("status", "Successed");
					status.put("message", "更新処理が完了しました。");
				}
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "更新処理に失敗しました。");
				NyxException.logger.error("更新処理に失敗しました。", e);
			}
		} else if ("deldo".equals(request.getParameter("mode"))) {
			// 削除処理
			Map<String, String> status = getStatus(mv);
			try {
				ssoManager.deleteSite(webUtil.numUtil.parseInt(request
						.getParameter("site_id")));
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
	 * サイト認証情報のデータを保存します。
	 * 
	 * @param site
	 *            サイト認証情報
	 * @param request
	 *            HTTPリクエスト
	 * @param status
	 *            表示メッセージ
	 * @return 処理結果のBoolean値
	 * @throws NoSuchAlgorithmException
	 * @throws MessagingException
	 * @throws IOException
	 */
	private boolean save(Site site, HttpServletRequest request,
			Map<String, String> status) throws NoSuchAlgorithmException,
			MessagingException, IOException {
		// The name is required; it is checked before anything is written to the Site, so a missing
		// name leaves the object untouched.
		String site_name = request.getParameter("site_name");
		if (webUtil.textUtil.isEmpty(site_name)) {
			status.put("status", "Failed");
			status.put("message", "サイト名が入力されていません。");
			return false;
		} else
			site.setSiteName(site_name);
		site.setSiteType(request.getParameter("site_type"));
		site.setSiteProtocol(request.getParameter("site_protocol"));
		site.setSiteHost(request.getParameter("site_host"));
		// Port and priority fall back to -1 and 5 when the value is absent or not a number.
		site.setSitePort(webUtil.numUtil.parseInt(request
				.getParameter("site_port"), -1));
		site.setSitePath(request.getParameter("site_path"));
		site.setSitePriority(webUtil.numUtil.parseInt(request
				.getParameter("site_priority"), 5));
		// Empty protocol and host default to "http" and "localhost".
		if (webUtil.textUtil.isEmpty(site.getSiteProtocol()))
			site.setSiteProtocol("http");
		if (webUtil.textUtil.isEmpty(site.getSiteHost()))
			site.setSiteHost("localhost");

		String verify_startdate = request.getParameter("verify_startdate");
		String verify_enddate = request.getParameter("verify_enddate");
		// Dates use yyyy/MM/dd; any parse failure stops the save with a message, and an empty
		// field clears the stored date to null.
		if (!webUtil.textUtil.isEmpty(verify_startdate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate,
						"yyyy/MM/dd");
				site.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用開始日が正しく入力されていません。");
				return false;
			}
		} else
			site.setVerifyStartdate(null);
		if (!webUtil.textUtil.isEmpty(verify_enddate)) {
			try {
				Calendar cal = webUtil.calUtil.parseCalendar(verify_enddate,
						"yyyy/MM/dd");
				// Moving to the next day makes the end an exclusive bound that still covers the
				// whole entered day; edit mode subtracts the day again.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				site.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "利用終了日が正しく入力されていません。");
				return false;
			}
		} else
			site.setVerifyEnddate(null);

		// Only the exact value "true" enables the site; an unchecked box sends nothing, so the
		// site is disabled.
		site.setEnable("true".equals(request.getParameter("enable")));

		// Each listed name keys the other per-field inputs; for a name foo, the value comes from
		// field_value[foo] and the type from field_type[foo].
		String[] field_name = request.getParameterValues("field_name[]");
		Map<String, Ext> param = site.getParam();
		// The map is emptied and rebuilt, so any parameter not submitted again is dropped from the
		// site.
		param.clear();
		// The type is resolved from the value just submitted, so the parameter type checks use the
		// new site type.
		SiteType siteType = SiteType.getSiteType(site.getSiteType());
		for (int i = 0; field_name != null && i < field_name.length; i++) {
			if (webUtil.textUtil.isEmpty(field_name[i]))
				continue;
			String field_del = request.getParameter("field_del["
					+ field_name[i] + "]");
			String field_value = request.getParameter("field_value["
					+ field_name[i] + "]");
			String field_type = request.getParameter("field_type["
					+ field_name[i] + "]");
			String field_display = request.getParameter("field_display["
					+ field_name[i] + "]");
			Ext p = new Ext();
			// The delete box does not remove the entry; it keeps the parameter with
			// session-disable set.
			if ("true".equals(field_del))
				p.setSessionDisable(true);

			SiteParamType siteParamType = SiteParamType
					.getSiteParamType(field_type);
			// The first parameter type the site type does not support aborts the whole save, with
			// a message naming both types.
			if (!siteParamType.isSupportSiteType(siteType)) {
				status.put("status", "Failed");
				status.put("message", "サイトタイプ『" + siteType.getText()
						+ "』で<br/>パラメータ型『" + siteParamType.getText()
						+ "』は<br/>選択できません。");
				return false;
			}

			// Entries are keyed by name, so a repeated name replaces the earlier entry.
			save(site, param, p, field_name[i], field_value, field_type,
					field_display);
		}
		// The optional new row is added after the existing ones, so reusing an existing name
		// replaces that entry, this time without session-disable.
		String field_name_new = request.getParameter("field_name_new");
		if (!webUtil.textUtil.isEmpty(field_name_new)) {
			String field_value_new = request.getParameter("field_value_new");
			String field_type_new = request.getParameter("field_type_new");
			String field_display_new = request.getParameter("field_display_new");
			Ext p = new Ext();
			SiteParamType siteParamType = SiteParamType
					.getSiteParamType(field_type_new);
			if (!siteParamType.isSupportSiteType(siteType)) {
				status.put("status", "Failed");
				status.put("message", "サイトタイプ『" + siteType.getText()
						+ "』で<br/>パラメータ型『" + siteParamType.getText()
						+ "』は<br/>選択できません。");
				return false;
			}
			save(site, param, p, field_name_new, field_value_new,
					field_type_new, field_display_new);
		}
		return true;
	}

	/**
	 * Fills one parameter entry from raw form values and puts it into the map under its field
	 * name. It copies the site's update user into both user ids and the site's validity dates onto
	 * the entry, so the caller must set those dates first; that is why dates are parsed before the
	 * parameter loop. Each entry is enabled.
	 */
	private void save(Site site, Map<String, Ext> param, Ext p,
			String field_name, String field_value, String field_type,
			String field_display) {
		p.setFieldName(field_name);
		p.setFieldType(webUtil.textUtil.nvl(field_type));
		p.setFieldValue(webUtil.textUtil.nvl(field_value));
		p.setFieldDisplay(webUtil.textUtil.nvl(field_display));
		p.setRegistUid(site.getUpdateUid());
		p.setUpdateUid(site.getUpdateUid());
		p.setVerifyStartdate(site.getVerifyStartdate());
		p.setVerifyEnddate(site.getVerifyEnddate());
		p.setEnable(true);
		param.put(p.getFieldName(), p);
	}
}
