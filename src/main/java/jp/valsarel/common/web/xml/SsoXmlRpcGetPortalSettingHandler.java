/*
 * Answers Sso.getPortalSetting by loading the PortalSetting stored under a non-empty key through
 * SsoManager and returning it.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcGetPortalSettingHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private NyxManager nyxManager;
  private SsoManager ssoManager = null;


  /* Constructors */
  public SsoXmlRpcGetPortalSettingHandler(SsoManager ssoManager)
  {
    this.ssoManager = ssoManager;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    // Only the first parameter is read; any extra parameters are ignored.
    if (req.getParameterCount() < 1)
      throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 1.");

    String key = (String) req.getParameter(0);
    // The key is rejected before any lookup when TextUtility reports it empty. A non-String key
    // has already failed the cast above.
    if (NyxXmlRpcHandlerMapping.textUtil.isEmpty(key))
      throw new XmlRpcException("The RPC is IllegalArgument. PortalSetting key is empty.");

    try
    {
      // Only NyxException is caught, so runtime exceptions from loadPortalSetting pass through
      // unwrapped.
      PortalSetting setting = ssoManager.loadPortalSetting(key);
      return setting;
    }
    catch (NyxException e)
    {
      // The XmlRpcException keeps the message and carries the NyxException as its cause.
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
  }

  public String getMethodName()
  {
    return "Sso.getPortalSetting";
  }
}
