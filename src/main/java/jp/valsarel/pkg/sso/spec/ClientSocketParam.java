/*
 * A host, port and SSL flag that act as one value: equals and hashCode cover all three fields, so
 * two instances with the same values find the same entry in a hash map.
 */
package jp.valsarel.pkg.sso.spec;

/**
 * 接続先ソケットの指定(ホスト、ポート、SSL)です。ソケットプールのキーになります。
 */
public class ClientSocketParam {

	private String host;

	private int port;

	private boolean ssl = false;

	public ClientSocketParam(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientSocketParam)) {
			return false;
		}
		ClientSocketParam p = (ClientSocketParam) obj;
		// A null host matches only another null host.
		return port == p.port && ssl == p.ssl
				&& (host == null ? p.host == null : host.equals(p.host));
	}

	@Override
	public int hashCode() {
		// A null host counts as 0; for example, null host, port 443 and ssl true give 0 + 886 + 1
		// = 887.
		return (host == null ? 0 : host.hashCode()) * 31 + port * 2 + (ssl ? 1 : 0);
	}
}
