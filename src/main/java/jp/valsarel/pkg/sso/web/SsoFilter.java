/*
 * Servlet filter that authenticates requests before they reach the SSO services. init reads the
 * excluded servlet paths, sets up the "ssoDataSource" bean and the ORM factory from stored
 * settings, and initialises the SSO manager. doFilter passes excluded paths through the parent
 * filter alone. It refuses sessions marked as logged off, validates the rest through
 * AccessValidaterUtility, and on success publishes the user id, admin flags and AuthValue as
 * request attributes before continuing the chain. If validation throws, only a user parsed from
 * the request who is an admin is let through. Successful and failed checks are logged, throttled
 * per AuthValue by completeLog.
 */
package jp.valsarel.pkg.sso.web;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.web.DefaultFilter;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility.AuthSite;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility.AuthValue;

/**
 * NyxのSSOフィルタです。除外リストに含まれないパスへのリクエストをこのフィルタで認証します。
 * SSOの認証情報はリクエスト属性に格納され（属性名 : authValue）、後続のサービスが利用できます。
 * 
 */
public class SsoFilter extends DefaultFilter {
	/**
	 * Request attribute under which later handlers find the AuthValue of a passed check.
	 */
	public static final String ATTR_AUTHVALUE = "authValue";
	public static final String ATTR_SSODATASOURCE = "ssoDataSource";
	/**
	 * Boolean session attribute; when true, every filtered request gets a 401 error page.
	 */
	public static final String SESSION_LOGOFF = "logoff";
	public static final String REQUEST_PARAM_RELOGIN = "ssorelogin";
	/**
	 * Minimum gap, in milliseconds, between two log lines for the same AuthValue.
	 */
	private static final int LOG_LIMITED = 10000;

	private AccessValidaterUtility util = null;
	private DataSource ssoDs = null;
	/**
	 * Holds whole servlet paths; a request is excluded only on an exact match, not a prefix.
	 */
	private HashSet<String> excludes = new HashSet<String>();

	public SsoFilter() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/*
	 * SSOフィルタの処理です。
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// アクセス確認時間を設定
		long tm = System.currentTimeMillis();

		if (!(request instanceof HttpServletRequest))
			throw new ServletException("Unsupported Request." + request);

		// Excluded paths skip the SSO check and the extra parent filtering below.
		if (excludes.contains(((HttpServletRequest) request).getServletPath())) {
			// 除外リストに含まれる場合はDefaultFilterのみを実行
			super.doFilter(request, response, chain);
			return;
		}

		// Nyx処理を挟む
		super.filtering(request, response, chain);

		HttpSession session = ((HttpServletRequest) request)
				.getSession(true);

		// ログオフ要求による強制的な再認証が必要か確認する
		boolean logoff = false;
		Object o = session.getAttribute(SESSION_LOGOFF);
		if (o != null)
			logoff = ((Boolean) o).booleanValue();
		// Created outside the try so the fallback in the catch can still read its failing site and
		// set its last access.
		AuthValue authValue = util.new AuthValue();
		try {
			if (logoff) {
				util.redirectError(((HttpServletRequest) request),
						((HttpServletResponse) response), 401,
						"Your logged out.", null);
				return;
			}

			authValue.setSessionId(session.getId());

			// 認証を行う
			boolean auth = util.valid(ssoDs, (HttpServletRequest) request,
					authValue);
			// On failure the challenge points at the failing site's URL, or at null when none was
			// recorded, and the chain is not continued.
			if (!auth) {
				// 認証エラーだった場合
				AuthSite failer = authValue.getFailerSite();
				util.sendAuthenticate((HttpServletRequest) request,
						(HttpServletResponse) response, failer == null ? null
								: failer.getUrl());

				// ログ取得
				completeLog(tm, System.currentTimeMillis(), authValue);
				return;
			}

			// 認証が通った場合は認証ユーザーIDをリクエスト属性にセットする
			String uid = authValue.getUserId();
			// Admin flags are looked up only for a known user, while nyxUserId is set even when it
			// is null.
			if (uid != null) {
				request.setAttribute("nyxAdmin", nyxMrg.isAdmin(uid));
				request.setAttribute("nyxPersonalAdmin", nyxMrg
						.isPersonalAdmin(uid));
			}
			request.setAttribute("nyxUserId", uid);
			request.setAttribute(ATTR_AUTHVALUE, authValue);

			// ログ取得
			completeLog(tm, System.currentTimeMillis(), authValue);
		} catch (Exception e) {
			// 例外発生時は再判定
			authValue.setLastAccess(tm);
			NyxException.logger.warn("No init SSO database yet.("
					+ e.getMessage() + ")", e);

			String uid = util.parseRequestUser((HttpServletRequest) request);
			if (uid == null) {
				AuthSite failer = authValue.getFailerSite();
				util.sendAuthenticate((HttpServletRequest) request,
						(HttpServletResponse) response, failer == null ? null
								: failer.getUrl());
				return;
			}

			request.setAttribute("nyxUserId", uid);
			boolean admin = false;
			// A database error during the admin check counts as not admin.
			try {
				admin = nyxMrg.isAdmin(uid);
			} catch (SQLException e1) {
				// NOP
			}
			if (!admin) {
				AuthSite failer = authValue.getFailerSite();
				util.sendAuthenticate((HttpServletRequest) request,
						(HttpServletResponse) response, failer == null ? null
								: failer.getUrl());
				return;
			}

			// Only admins reach the chain on this path, and neither the AuthValue nor the
			// personal-admin attribute is set here.
			request.setAttribute("nyxAdmin", admin);
		}

		chain.doFilter(request, response);
	}

	private void completeLog(long authStart, long authEnd, AuthValue value) {
		// Throttle: with last access 50000 and a start of 55000, 60000 >= 55000 so nothing is
		// logged; a start of 61000 logs and moves the last access to 61000.
		if (value.getLastAccess() + LOG_LIMITED >= authStart)
			return;

		value.setProxyLogWrite(true);
		value.setLastAccess(authStart);
		long authTime = authEnd - authStart;

		StringBuffer sb = new StringBuffer("認証:");
		// One line per logged check, with the elapsed time, auth type and use, user, client,
		// trigger method and path, validated site, cause and session id.
		NyxException.logger.info(sb.append(authTime).append("ms").append(
				" Type=").append(value.getAuthType()).append(" Use=").append(
				value.getAuthUse()).append(" User=").append(value.getUserId())
				.append(" Client=").append(value.getClientAddress()).append(
						" Trigger=[").append(value.getTriggerMethod()).append(
						"]").append(value.getTriggerSite().getUrl().getPath())
				.append(" ValidSite=").append(value.getValidSite().getUrl())
				.append(" Cause=").append(value.getLog()).append(" Session=")
				.append(value.getSessionId()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.valsarel.common.web.DefaultFilter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
		// Runs first; nyxMrg, appCtx and nyx used below come from the parent filter.
		super.init(config);
		util = new AccessValidaterUtility(nyxMrg);

		ssoDs = (DataSource) appCtx.getBean("ssoDataSource");
		Enumeration<?> params = config.getInitParameterNames();
		while (params.hasMoreElements()) {
			String k = params.nextElement().toString();
			// Every init parameter whose name starts with "exclude" adds its value, so several can
			// be listed, for example exclude1 and exclude2.
			if (k.startsWith("exclude")) {
				String v = config.getInitParameter(k);
				System.out.println("SsoFilter : " + k + " = " + v);
				excludes.add(v);
			}
		}

		System.out.println("============================================================");
		System.out.println("[ Nyx Auth Gate version 0.5.9.e ]");
		System.out.println("  Powered by Nyx Kernel ver 0.5.9.e");
		System.out.println("  Copyright (C) 2005-2008 Nyx Project. All right reserved.");
		System.out.println("============================================================");

		// The setters are called by name through reflection because the DataSource interface
		// declares none; a missing method or setting fails init through the wrapper below.
		try {
			Method m = ssoDs.getClass().getMethod("setDriverClassName",
					new Class[] { String.class });
			m.invoke(ssoDs, new Object[] { ((Setting) nyx
					.get("sso_jdbc_driver")).getValue() });
			Method m1 = ssoDs.getClass().getMethod("setUrl",
					new Class[] { String.class });
			m1.invoke(ssoDs, new Object[] { ((Setting) nyx.get("sso_jdbc_url"))
					.getValue() });
			Method m2 = ssoDs.getClass().getMethod("setUsername",
					new Class[] { String.class });
			m2.invoke(ssoDs, new Object[] { ((Setting) nyx.get("sso_jdbc_user"))
					.getValue() });
			Method m3 = ssoDs.getClass().getMethod("setPassword",
					new Class[] { String.class });
			m3.invoke(ssoDs, new Object[] { ((Setting) nyx.get("sso_jdbc_pass"))
					.getValue() });

			// the ORM models of the SSO database (documents, contexts) use the same settings
			NManagerFactory.getInstance("ssoDataSource").init(
					nyx.get("sso_jdbc_driver").getValue(), nyx.get("sso_jdbc_url").getValue(),
					nyx.get("sso_jdbc_user").getValue(), nyx.get("sso_jdbc_pass").getValue());

			// Initialises the manager only if it is not already initialised.
			SsoManager ssoManager = (SsoManager) appCtx.getBean("ssoManager");
			if (!ssoManager.isInit(appCtx))
				ssoManager.init(appCtx);
		} catch (Exception e) {
			// Wraps the cause so a failed setup stops the filter from starting and keeps the
			// original exception.
			ServletException se = new ServletException(e.getMessage());
			se.initCause(e);
			throw se;
		}
	}
}
