/*
 * Calls remote XML-RPC methods on a server whose address is read from a comma-separated key=value
 * header string. Each public rpc method passes a fixed method name and its arguments to xmlrpc.
 * xmlrpc uses parseNyxHeader to pick out the xmlrpc entry, builds a fresh client with the current
 * timeouts and runs the call. The result is cast to the expected model type; for yes/no calls it
 * counts as true only when it is Boolean.TRUE. No client is kept between calls, so the timeout
 * setters take effect on the next call.
 */
package jp.valsarel.common.rpc.client;

import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.TextUtility;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;

public class NyxXmlClient {
	
	public static final String NYX_XML_HEADER = "NyxAuthGate";
	
	private final TextUtility txtUtil = new TextUtility();
	private Pattern pattern = Pattern.compile("([^=]+)=([^,]+),*");
	
	/**
	 * Both timeouts are in milliseconds and default to 15000; retryTimeout is applied as the reply
	 * timeout.
	 */
	private int connectionTimeout = 15*1000;
	private int retryTimeout = 15*1000;
	
	private Object xmlrpc(String nyxHeader, String method, Object[] param) throws NyxException{
		try{
			
			String xmlrpc = parseNyxHeader(nyxHeader, "xmlrpc");
			// A null header or a missing xmlrpc entry means no call is made and null is returned,
			// which the boolean wrappers report as false.
			if (txtUtil.isEmpty(xmlrpc)) return null;
			
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL(xmlrpc));
			// Extensions allow types outside plain XML-RPC, such as the long passed by
			// rpcGetContext.
			config.setEnabledForExtensions(true);
			config.setConnectionTimeout(connectionTimeout);
			config.setReplyTimeout(retryTimeout);
			
			XmlRpcClient client = new XmlRpcClient();
			client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client));
			client.setConfig(config);
			
			return client.execute(method, param);
			
		}catch(Exception e){
			// Any failure, including a malformed URL, is rethrown as NyxException with the
			// original exception kept as its cause.
			NyxException ne = new NyxException(e.getMessage());
			ne.initCause(e);
			throw ne;
		}		
	}
	
	public String parseNyxHeader(String nyxHeader, String key){
		
		if(nyxHeader == null){
			return null;
		}
		
		Matcher matcher = pattern.matcher(nyxHeader);

		while(matcher.find()){
			String k = matcher.group(1);
			String v = matcher.group(2);
			if(key.equals(k)){
				return v;
			}
		}

		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Setting> rpcGetNyx(String nyxHeader) throws NyxException{
		// The cast sits outside the try in xmlrpc, so a reply of the wrong type escapes as
		// ClassCastException rather than NyxException; the map's value types are not checked here.
		return (Map<String, Setting>)xmlrpc(nyxHeader, "NyxSetting.getNyx", new Object[]{});
	}
	
	public String rpcSetNyx(String nyxHeader, String name, String value) throws NyxException{
		return (String)xmlrpc(nyxHeader, "NyxSetting.setNyx", new Object[]{name, value});
	}
	
	public String rpcSetNyx(String nyxHeader, String name, String value, String editMode) throws NyxException{
		return (String)xmlrpc(nyxHeader, "NyxSetting.setNyx", new Object[]{name, value, editMode});
	}
	
	public PortalSetting rpcGetPortalSetting(String nyxHeader, String key) throws NyxException{
		return (PortalSetting)xmlrpc(nyxHeader, "Sso.getPortalSetting", new Object[]{key});
	}
	
	public User rpcGetUser(String nyxHeader, String selfId, String loadId) throws NyxException{
		return (User)xmlrpc(nyxHeader, "Sso.getUser", new Object[]{selfId, loadId});
	}
	
	public boolean rpcCheckAuth(String nyxHeader, String requestUrl, String requestUri, String queryString) throws NyxException{
		return Boolean.TRUE.equals(xmlrpc(nyxHeader, "Sso.checkAuth", new Object[]{requestUrl, requestUri, queryString}));
	}
	
	public boolean rpcCheckUser(String nyxHeader, String userId, String password) throws NyxException{
		return Boolean.TRUE.equals(xmlrpc(nyxHeader, "Sso.checkUser", new Object[]{userId, password}));
	}
	
	public boolean rpcCheckContextUser(String nyxHeader, String userId, String password, String contextCodes) throws NyxException{
		return Boolean.TRUE.equals(xmlrpc(nyxHeader, "Sso.checkContextUser", new Object[]{userId, password ,contextCodes}));
	}
	
	public Context rpcGetContext(String nyxHeader, String selfId, long contextCode) throws NyxException{
		return (Context)xmlrpc(nyxHeader, "Sso.getContext", new Object[]{selfId, contextCode});
	}
	
	public Context rpcGetContext(String nyxHeader, String selfId, long contextCode, boolean bridgeUser) throws NyxException{
		return (Context)xmlrpc(nyxHeader, "Sso.getContext", new Object[]{selfId, contextCode, bridgeUser});
	}
	
	public boolean rpcLogImport(String nyxHeader) throws NyxException{
		return Boolean.TRUE.equals(xmlrpc(nyxHeader, "Sso.logImport", new Object[]{}));
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getRetryTimeout() {
		return retryTimeout;
	}

	public void setRetryTimeout(int retryTimeout) {
		this.retryTimeout = retryTimeout;
	}
}
