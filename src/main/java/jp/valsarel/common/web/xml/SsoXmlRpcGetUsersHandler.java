/*
 * Answers Sso.getUsers by fetching one page of users that match a ConditionList from SsoManager,
 * with offset and limit taken from the request.
 */
package jp.valsarel.common.web.xml;

import java.util.List;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class SsoXmlRpcGetUsersHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private NyxManager nyxManager;
  private SsoManager ssoManager = null;
  private WebUtility webUtil = new WebUtility();


  /* Constructors */
  public SsoXmlRpcGetUsersHandler(SsoManager ssoManager)
  {
    this.ssoManager = ssoManager;
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    if (req.getParameterCount() < 3)
      throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 3.");

    // The cast requires the first parameter to be a ConditionList; a null value passes the cast
    // and is rejected below.
    ConditionList conditions = (ConditionList) req.getParameter(0);
    // Offset and limit are read through toString(), so both an Integer and a numeric String are
    // accepted.
    int offset = webUtil.numUtil.parseInt(req.getParameter(1).toString());
    int limit = webUtil.numUtil.parseInt(req.getParameter(2).toString());

    // These checks run after parsing; offset 0 with limit 1 is the smallest request that passes.
    if (conditions == null)
      throw new XmlRpcException("The RPC is IllegalArgument. ConditionList is null.");
    if (offset < 0)
      throw new XmlRpcException("The RPC is IllegalArgument. offset < 0");
    if (limit < 1)
      throw new XmlRpcException("The RPC is IllegalArgument. limit < 1");

    try
    {
      // SsoManager.loadUser receives offset before limit, followed by the conditions.
      List<User> users = ssoManager.loadUser(offset, limit, conditions);

      return users;
    }
    catch (NyxException e)
    {
      // Only NyxException is converted; other exceptions reach the server unwrapped.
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
    return "Sso.getUsers";
  }
}
