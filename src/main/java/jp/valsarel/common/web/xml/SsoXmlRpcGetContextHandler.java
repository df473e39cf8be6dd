/*
 * Answers Sso.getContext by loading one context on behalf of a calling user. The caller's admin
 * and personal-admin flags and user record are gathered into a PersonalAccess.
 * SsoManager.loadContext receives that access together with the context code and a bridge-user
 * flag, and the loaded Context is returned as is.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcGetContextHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private NyxManager nyxManager;
  private SsoManager ssoManager = null;
  private WebUtility webUtil = new WebUtility();


  /* Constructors */
  public SsoXmlRpcGetContextHandler(SsoManager ssoManager)
  {
    this.ssoManager = ssoManager;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    // Two parameters are required, caller ID and context code, and a third bridge flag is
    // optional.
    if (req.getParameterCount() < 2)
      throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 2 or 3.");

    String selfId = (String) req.getParameter(0);
    Object context_code = req.getParameter(1);
    if (NyxXmlRpcHandlerMapping.textUtil.isEmpty(selfId))
      throw new XmlRpcException("The RPC is IllegalArgument. Self UserID is empty.");
    // The code must arrive as a Long object; an int-typed XML-RPC value arrives as Integer and is
    // rejected here.
    if (!(context_code instanceof Long))
      throw new XmlRpcException("The RPC is IllegalArgument. Context Code is empty or isn't java.lang.Long type.");

    // Only the String "true" as third parameter sets the flag; a Boolean true, "TRUE" or a missing
    // third parameter all give false.
    boolean bridgeUser = (req.getParameterCount() > 2 && "true".equals(req.getParameter(2)));

    Access access = AccessFactory.createAccess(PersonalAccess.class);
    try
    {
      // Both flags come from the injected NyxManager, which must be set before the first call.
      access.setAdmin(nyxManager.isAdmin(selfId));
      access.setPersonalAdmin(nyxManager.isPersonalAdmin(selfId));

      User self = ssoManager.loadUser(selfId);
      access.setSelf(self);

      // The Long code goes through parseLong, with -1L passed as its fallback value.
      Context context = ssoManager.loadContext(webUtil.numUtil.parseLong(context_code, -1L), access, bridgeUser);

      return context;
    }
    catch (Exception e)
    {
      // Every exception from the flag lookups, the user load or the context load is wrapped with
      // its cause.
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
    return "Sso.getContext";
  }
}
