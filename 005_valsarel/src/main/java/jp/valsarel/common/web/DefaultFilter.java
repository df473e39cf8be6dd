/*
 * Servlet filter that, at init, gets the "nyxManager" bean from the Spring web context, calls its
 * init and loads its settings map into fields. On each request it puts that manager and map on the
 * request, sets both admin flags to false, then continues the chain. The fields are written once
 * in init and only read per request, so init must complete before doFilter or the attributes are
 * null.
 */
package jp.valsarel.common.web;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DefaultFilter implements Filter {

	public static final String ATTR_ADMINISTRATOR = "nyxAdmin";

	public static final String ATTR_PERSONAL_ADMINISTRATOR = "nyxPersonalAdmin";

	public static final String ATTR_USERID = "nyxUserId";

	public static final String ATTR_NYXMANAGER = "nyxManager";

	public static final String ATTR_NYXSETTING = "nyxSetting";

	protected WebApplicationContext appCtx = null;

	protected Map<String, Setting> nyx = null;

	protected NyxManager nyxMrg = null;

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Runs before the chain so later filters and controllers can read these attributes; if it
		// throws, the chain is never called.
		filtering(request, response, chain);

		chain.doFilter(request, response);
	}

	protected NyxManager filtering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest)) {
			throw new ServletException("Unsupported Request." + request);
		}

		request.setAttribute(ATTR_NYXMANAGER, nyxMrg);

		request.setAttribute(ATTR_NYXSETTING, nyx);

		// Each request starts with both flags false, whatever a previous request had.
		request.setAttribute(ATTR_ADMINISTRATOR, Boolean.FALSE);
		request.setAttribute(ATTR_PERSONAL_ADMINISTRATOR, Boolean.FALSE);

		return nyxMrg;
	}

	public void init(FilterConfig config) throws ServletException {
		// Throws IllegalStateException when no root web application context is registered, which
		// fails filter startup.
		appCtx = WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext());

		try {
			nyxMrg = (NyxManager) appCtx.getBean("nyxManager");
			nyxMrg.init();

			nyx = nyxMrg.loadSetting();
		} catch (Exception e) {
			// Any failure from bean lookup, init or loading is turned into a ServletException,
			// keeping the original as its cause.
			ServletException se = new ServletException("Load setting failed.");
			se.initCause(e);
			throw se;
		}
	}
}
