/*
 * Answers Sso.getUser by loading one user, identified by the second parameter, on behalf of the
 * caller named by the first. It builds a PersonalAccess from the caller's admin flags and user
 * record. That access is passed with the target ID to SsoManager.loadUser, and the resulting User
 * is returned.
 */
package jp.valsarel.common.web.xml;

import java.sql.SQLException;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcGetUserHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private NyxManager nyxManager;
  private SsoManager ssoManager = null;


  /* Constructors */
  public SsoXmlRpcGetUserHandler(SsoManager ssoManager)
  {
    this.ssoManager = ssoManager;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    // The first parameter is the caller's ID and the second is the ID of the user to load.
    if (req.getParameterCount() < 2)
      throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 2.");

    String selfId = (String) req.getParameter(0);
    String loadId = (String) req.getParameter(1);
    // Both IDs are checked for emptiness before any database work is started.
    if (NyxXmlRpcHandlerMapping.textUtil.isEmpty(selfId))
      throw new XmlRpcException("The RPC is IllegalArgument. Self UserID is empty.");
    if (NyxXmlRpcHandlerMapping.textUtil.isEmpty(loadId))
      throw new XmlRpcException("The RPC is IllegalArgument. Load UserID is empty.");

    // The access object describes the caller, not the user being loaded.
    Access access = AccessFactory.createAccess(PersonalAccess.class);
    try
    {
      // Both flags are looked up through the injected NyxManager by the caller's ID, so
      // setNyxManager must have run first.
      access.setAdmin(nyxManager.isAdmin(selfId));
      access.setPersonalAdmin(nyxManager.isPersonalAdmin(selfId));

      // The caller's own record is loaded without an access object, while the target below is
      // loaded with one.
      User self = ssoManager.loadUser(selfId);
      access.setSelf(self);

      User user = ssoManager.loadUser(loadId, access);

      return user;
    }
    catch (SQLException e)
    {
      // SQL and Nyx failures are each wrapped the same way; other exceptions are not caught.
      XmlRpcException xe = new XmlRpcException(e.getMessage());
      xe.initCause(e);
      throw xe;
    }
    catch (NyxException e)
    {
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
    return "Sso.getUser";
  }
}
