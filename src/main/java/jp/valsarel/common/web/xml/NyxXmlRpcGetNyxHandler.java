/*
 * Answers the XML-RPC call NyxSetting.getNyx by returning whatever the injected NyxManager loads
 * as its setting; request parameters are ignored.
 */
package jp.valsarel.common.web.xml;

import java.sql.SQLException;

import jp.valsarel.common.db.NyxManager;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;

public class NyxXmlRpcGetNyxHandler implements NxyXmlRpcHandler
{
  /* Fields -------------------------------------------------------------------------------- */
  private NyxManager nyxManager;


  /* Constructor */
  public NyxXmlRpcGetNyxHandler()
  {
  }


  /* Methods ------------------------------------------------------------------------------- */
  public Object execute(XmlRpcRequest req) throws XmlRpcException
  {
    Object retVal;
    try
    {
      // nyxManager must have been set through setNyxManager before the first call, which the
      // handler mapping does for each handler it registers.
      retVal = nyxManager.loadSetting();
    }
    catch (SQLException e)
    {
      // SQL failures become an XmlRpcException with the same message, keeping the SQLException as
      // its cause.
      XmlRpcException xe = new XmlRpcException(e.getMessage());
      xe.initCause(e);
      throw xe;
    }

    return retVal;
  }

  public String getMethodName()
  {
    return "NyxSetting.getNyx";
  }

  public NyxManager getNyxManager()
  {
    return this.nyxManager;
  }

  public void setNyxManager(NyxManager nyxManager)
  {
    this.nyxManager = nyxManager;
  }
}
