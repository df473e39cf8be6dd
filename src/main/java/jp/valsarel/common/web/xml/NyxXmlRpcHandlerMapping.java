/*
 * Builds the name-to-handler table that the XML-RPC server consults to dispatch each call. The
 * constructor takes the SSO manager and SSO data source beans from the Spring root web context,
 * creates nine handlers and keys each by its getMethodName() value. getHandler then resolves an
 * incoming call by that name. No NyxManager exists at construction, so setNyxManager must be
 * called afterwards to hand it to the registered handlers before calls are served.
 */
package jp.valsarel.common.web.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.util.TextUtility;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NyxXmlRpcHandlerMapping implements XmlRpcHandlerMapping
{
  /* Fields -------------------------------------------------------------------------------- */
  protected static TextUtility textUtil = new TextUtility();

  /**
   * Keyed by RPC method name; a later put with the same name replaces the earlier handler.
   */
  private Map<String, NxyXmlRpcHandler> handlers = new HashMap<String, NxyXmlRpcHandler>();
  private NyxManager nyxManager = null;


  /* Constructor */
  public NyxXmlRpcHandlerMapping(ServletContext context)
  {
    // Spring returns null here when no root web application context is registered on this
    // ServletContext, so construction must happen after Spring has started.
    WebApplicationContext appCtx = WebApplicationContextUtils.getWebApplicationContext(context);

    // Handlers that work through the SsoManager get the manager; the check handlers get the
    // DataSource, which they pass to AccessValidaterUtility on each call.
    SsoManager ssoManager = (SsoManager) appCtx.getBean("ssoManager");
    DataSource ssoDatasource = (DataSource) appCtx.getBean("ssoDataSource");

    // NyxXmlRpcGetNyxHandler
    NyxXmlRpcGetNyxHandler handler = new NyxXmlRpcGetNyxHandler();
    handlers.put(handler.getMethodName(), handler);

    // NyxXmlRpcSetNyxHandler
    NyxXmlRpcSetNyxHandler setNyxHandler = new NyxXmlRpcSetNyxHandler();
    handlers.put(setNyxHandler.getMethodName(), setNyxHandler);

    // SsoXmlRpcGetUserHandler
    SsoXmlRpcGetUserHandler getUserHandler = new SsoXmlRpcGetUserHandler(ssoManager);
    handlers.put(getUserHandler.getMethodName(), getUserHandler);

    // SsoXmlRpcCheckAuthHandler
    SsoXmlRpcCheckAuthHandler checkAuthHandler = new SsoXmlRpcCheckAuthHandler(ssoDatasource);
    handlers.put(checkAuthHandler.getMethodName(), checkAuthHandler);

    // SsoXmlRpcGetPortalSettingHandler
    SsoXmlRpcGetPortalSettingHandler getPortalSettingHandler = new SsoXmlRpcGetPortalSettingHandler(ssoManager);
    handlers.put(getPortalSettingHandler.getMethodName(), getPortalSettingHandler);

    // SsoXmlRpcGetContextHandler
    SsoXmlRpcGetContextHandler getContextHandler = new SsoXmlRpcGetContextHandler(ssoManager);
    handlers.put(getContextHandler.getMethodName(), getContextHandler);

    // SsoXmlRpcCheckContextUserHandler
    SsoXmlRpcCheckContextUserHandler checkContextUserHandler = new SsoXmlRpcCheckContextUserHandler(ssoDatasource);
    handlers.put(checkContextUserHandler.getMethodName(), checkContextUserHandler);

    // SsoXmlRpcCheckUserHandler
    SsoXmlRpcCheckUserHandler checkUserHandler = new SsoXmlRpcCheckUserHandler(ssoDatasource);
    handlers.put(checkUserHandler.getMethodName(), checkUserHandler);

    // SsoXmlRpcLogImportHandler
    SsoXmlRpcLogImportHandler logImportHandler = new SsoXmlRpcLogImportHandler(ssoManager);
    handlers.put(logImportHandler.getMethodName(), logImportHandler);
  }

  /* Methods ------------------------------------------------------------------------------- */
  public XmlRpcHandler getHandler(String method)
  {
    // An unknown method name yields null from the map.
    return handlers.get(method);
  }

  public NyxManager getNyxManager()
  {
    return this.nyxManager;
  }

  public void setNyxManager(NyxManager nyxManager)
  {
    Iterator<String> it = handlers.keySet().iterator();

    this.nyxManager = nyxManager;

    // Pushes the manager into each registered handler; the check handlers also rebuild their
    // AccessValidaterUtility from it, so calling this again replaces their validators.
    while (it.hasNext())
    {
      String name = it.next();
      NxyXmlRpcHandler handler = handlers.get(name);
      handler.setNyxManager(nyxManager);
    }
  }
}
