/*
 * Sends one XML-RPC call per invocation. The server URL is read from the header string, with a
 * localhost address as the fallback, and each call builds a new client with extensions enabled and
 * the configured timeouts. Any failure is rethrown as a JspException that carries the original
 * exception as its cause.
 */
package jp.valsarel.common.rpc.client;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;

public class NyxXmlClient
{
  public static final String NYX_XML_HEADER = "NyxAuthGate";
  private int connectionTimeout = 30000;

  private int retryTimeout = 30000;

  public Object xmlrpc(HttpServletRequest request, String nyxHeader, String method, Object[] param)
    throws JspException
  {
    try
    {
      // header is a comma separated list of key=value pairs; "xmlrpc" gives the server URL
      Pattern pattern = Pattern.compile("([^=,]+)=([^,]+)");
      Matcher matcher = pattern.matcher(nyxHeader);
      String xmlrpc = "http://localhost/portal/xmlrpc";
      while (matcher.find())
      {
        String k = matcher.group(1);
        String v = matcher.group(2);
        if ("xmlrpc".equals(k))
        {
          xmlrpc = v;
        }
      }

      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

      URL url = new URL(xmlrpc);
      config.setServerURL(url);
      config.setEnabledForExtensions(true);
      config.setConnectionTimeout(this.connectionTimeout);
      // The value held in retryTimeout becomes the reply timeout; like the connection timeout, it
      // is in milliseconds.
      config.setReplyTimeout(this.retryTimeout);

      XmlRpcClient client = new XmlRpcClient();
      client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client));
      client.setConfig(config);

      return client.execute(method, param);
    }
    catch (Exception e)
    {
      JspException je = new JspException(e.getMessage());
      je.initCause(e);
      throw je;
    }
  }

  public int getConnectionTimeout()
  {
    return this.connectionTimeout;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getRetryTimeout() {
    return this.retryTimeout;
  }

  public void setRetryTimeout(int retryTimeout) {
    this.retryTimeout = retryTimeout;
  }
}
