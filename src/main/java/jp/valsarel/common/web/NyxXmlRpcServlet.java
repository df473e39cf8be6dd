/*
 * Serves XML-RPC over HTTP and limits callers by IP address. init loads the settings through the
 * Spring NyxManager bean, configures the SSO data source bean by reflection from the sso_*
 * settings, and initializes SsoManager unless it already reports being initialized. Only then does
 * it run the parent initialization, during which newXmlRpcHandlerMapping hands the same NyxManager
 * to the handler mapping. doPost passes a request on to the parent only when its remote address is
 * listed in kernel_xmlrpc_access.
 */
package jp.valsarel.common.web;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.common.web.xml.NyxXmlRpcHandlerMapping;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Nyx拡張XMLRPCサーブレット.
 */
public class NyxXmlRpcServlet extends XmlRpcServlet {
	private NyxXmlRpcHandlerMapping mapping = null;
	private WebUtility              webUtil = new WebUtility();
	/**
	 * Loaded once in init; while it is null, doPost skips the IP check.
	 */
	private Map<String, Setting>    nyx     = null;
	private NyxManager              nyxManager  = null;
	private WebApplicationContext   appCtx  = null;

	/**
	 * サーブレット初期化.
	 * 
	 * @param config コンフィグ
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			System.out.println("============================================================");
			System.out.println("[ Nyx Auth Agent RPC Server　version 0.5.9.e ]");
			System.out.println("  Powered by Nyx Kernel ver 0.5.9.e");
			System.out.println("  Copyright (C) 2005-2008 Nyx Project. All right reserved.");
			System.out.println("============================================================");
			// Spring WebApplicationContext取得
			this.appCtx = WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext());
			// NyxManager設定
			this.nyxManager = (NyxManager)appCtx.getBean("nyxManager");
			// Nyx設定の読み込み
			this.nyx = this.nyxManager.loadSetting();
			//-------------------------------------
			// SSOデータソースの設定
			//-------------------------------------
			DataSource ssoDs = (DataSource)appCtx.getBean("ssoDataSource");
			Method driverSetter = ssoDs.getClass().getMethod("setDriverClassName", String.class);
			// A missing sso_* key or setter throws here; the catch wraps the error in
			// ServletException, so the servlet fails to start.
			driverSetter.invoke(ssoDs, this.nyx.get("sso_jdbc_driver").getValue());
			Method urlSetter = ssoDs.getClass().getMethod("setUrl", String.class);
			urlSetter.invoke(ssoDs, this.nyx.get("sso_jdbc_url").getValue());
			Method userSetter = ssoDs.getClass().getMethod("setUsername", String.class);
			userSetter.invoke(ssoDs, this.nyx.get("sso_jdbc_user").getValue());
			Method passwordSetter = ssoDs.getClass().getMethod("setPassword", String.class);
			passwordSetter.invoke(ssoDs, this.nyx.get("sso_jdbc_pass").getValue());
			//-------------------------------------
			// SSOオブジェクト初期化
			//-------------------------------------
			SsoManager ssoManager = (SsoManager)appCtx.getBean("ssoManager");
			// 初期化済みの場合は初期化処理を省略
			if (!ssoManager.isInit(this.appCtx)) {
				ssoManager.init(this.appCtx);
			}
			// Called last because newXmlRpcHandlerMapping reads nyxManager, which must be assigned
			// by then.
			super.init(config);
		} catch (Exception e) {
			ServletException          se = new ServletException(e);
			se.initCause(e);
			throw se;
		}
	}

	/**
	 * 拡張POSTメソッド
	 * 
	 * @param request
	 * @param response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		if (this.nyx != null) {
			/*
			 * XMLRPCへの接続IP判定
			 */
			String[] ips = this.webUtil.textUtil.nvl(this.nyx.get("kernel_xmlrpc_access").getValue()).split(",");
			boolean ipauth = false;
			for (String ip : ips) {
  			// Empty entries, such as one between two adjacent commas, are skipped.
  			if (!this.webUtil.textUtil.isEmpty(ip) && ip.equals(request.getRemoteAddr())) {
  				ipauth = true;
  			}
      }
			if (!ipauth) {
				// Refused callers get a 403, and the request body is never handed to the XML-RPC
				// server.
				this.webUtil.redirectError(request, response, HttpServletResponse.SC_FORBIDDEN, "It is connection client IP that has not been permitted.", null);
				return;
			}
		}
		super.doPost(request, response);
	}

	/**
	 * Apache xml-rpcのマッピング.
	 * @see org.apache.xmlrpc.webserver.XmlRpcServlet#newXmlRpcHandlerMapping()
	 */
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		// Builds a new mapping on each call and keeps it in the field, giving it the NyxManager
		// loaded in init.
		this.mapping = new NyxXmlRpcHandlerMapping(this.getServletContext());
		this.mapping.setNyxManager(this.nyxManager);
		return this.mapping;
	}
}
