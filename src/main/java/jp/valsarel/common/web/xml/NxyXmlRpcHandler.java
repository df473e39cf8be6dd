/*
 * Contract shared by the XML-RPC handlers in this package: each reports its dispatch name and
 * accepts a shared NyxManager.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.common.db.NyxManager;

import org.apache.xmlrpc.XmlRpcHandler;

public interface NxyXmlRpcHandler extends XmlRpcHandler
{
  /* Methods ------------------------------------------------------------------------------- */
  NyxManager getNyxManager();
  void       setNyxManager(NyxManager manager);
  String     getMethodName();
}
