/*
 * Answers Sso.checkAuth by passing a request URL, URI and query string, together with the SSO data
 * source, to AccessValidaterUtility.checkAuth and returning its result.
 */
package jp.valsarel.common.web.xml;

import javax.sql.DataSource;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcCheckAuthHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private AccessValidaterUtility util;
  private NyxManager nyxManager;
  private DataSource ssoDs = null;


  /* Constructors */
  public SsoXmlRpcCheckAuthHandler(DataSource ssoDs)
  {
    this.ssoDs = ssoDs;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    // Fewer than three parameters is rejected and extra ones are ignored. The String casts below
    // sit outside the try, so a non-String parameter escapes as ClassCastException, not
    // XmlRpcException.
    if (req.getParameterCount() < 3)
      throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 3.");

    String requestUrl = (String) req.getParameter(0);
    String requestUri = (String) req.getParameter(1);
    String queryString = (String) req.getParameter(2);

    try
    {
      // util is only created in setNyxManager, so that must run before the first call or this line
      // fails on null.
      return util.checkAuth(ssoDs, requestUrl, requestUri, queryString);
    }
    catch (Exception e)
    {
      // Any exception from the validator is wrapped with its message and kept as cause.
      XmlRpcException xe = new XmlRpcException(e.getMessage());
      xe.initCause(e);
      throw xe;
    }
  }

  public NyxManager getNyxManager()
  {
    return nyxManager;
  }

  public void setNyxManager(NyxManager nyxManager)
  {
    this.nyxManager = nyxManager;
    // The validator is rebuilt each time the manager changes so that it always wraps the current
    // one.
    this.util = new AccessValidaterUtility(this.nyxManager);
  }

  public String getMethodName()
  {
    return "Sso.checkAuth";
  }
}
