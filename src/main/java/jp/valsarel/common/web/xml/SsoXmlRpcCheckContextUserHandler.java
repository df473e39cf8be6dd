/*
 * Answers Sso.checkContextUser by checking a user ID, a plain password and a context-code string
 * through AccessValidaterUtility against the SSO data source. It returns true when the password is
 * accepted in either its MD5 or its SHA-1 digest form.
 */
package jp.valsarel.common.web.xml;

import javax.sql.DataSource;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcCheckContextUserHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private AccessValidaterUtility util;
  private NyxManager nyxManager;
  private DataSource ssoDs = null;


  /* Constructors */
  public SsoXmlRpcCheckContextUserHandler(DataSource ssoDs)
  {
    this.ssoDs = ssoDs;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    // Requires at least three parameters: user ID, plain password and context codes. All three are
    // cast to String outside the try.
    if (req.getParameterCount() < 3)
      throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 2.");

    String userId = (String) req.getParameter(0);
    String passwd = (String) req.getParameter(1);
    String contextCodes = (String) req.getParameter(2);

    try
    {
      // MD5 digest first, then SHA-1
      boolean ret = util.checkContextUser(ssoDs, userId, DigestUtility.md5(passwd), contextCodes);
      // A match on the MD5 form returns at once; otherwise the SHA-1 result decides. A rejected
      // password therefore costs two validator calls.
      if (ret)
        return true;
      else
        return util.checkContextUser(ssoDs, userId, DigestUtility.sha1(passwd), contextCodes);
    }
    catch (Exception e)
    {
      // Any failure, including one from the digest helpers, is wrapped with its message and cause.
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
    // The validator is built from the manager, so setNyxManager must be called before execute.
    this.util = new AccessValidaterUtility(this.nyxManager);
  }

  public String getMethodName()
  {
    return "Sso.checkContextUser";
  }
}
