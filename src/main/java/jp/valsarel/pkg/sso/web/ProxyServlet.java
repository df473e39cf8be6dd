/*
 * Acts as the gateway's proxy step. It reads an authenticated request's target from request
 * attributes set upstream, then either redirects to the target (the forward mode) or relays the
 * request itself over pooled raw sockets. Before the main relay, it sends a request to each inform
 * site; headers in their responses can replace reserved parameters of the valid site. It then
 * writes the valid site's reply back to the client, rewriting Location and Set-Cookie so the
 * client stays on the trigger host. All outgoing header blocks are built by RequestHeaders, and
 * every socket is closed and its pool key cleared after one use.
 */
package jp.valsarel.pkg.sso.web;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;
import jp.valsarel.pkg.sso.spec.ClientSocketParam;
import jp.valsarel.pkg.sso.spec.ClientSocketPool;

import org.apache.commons.io.output.NullOutputStream;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ProxyServlet extends HttpServlet {

	private final static WebUtility webUtil = new WebUtility();

	/**
	 * Finds the first run of three digits in a status line, e.g. "HTTP/1.1 302 Found" yields
	 * "302".
	 */
	private final static Pattern pattern = Pattern.compile("[0-9]{3}");

	/**
	 * Shared by all requests and built in init, so service relies on init having run.
	 */
	private ClientSocketPool sockets = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(super.getServletContext());
		try {
			NyxManager nyxMrg = (NyxManager) appContext.getBean("nyxManager");
			// The pool is built from the Spring context and the settings loaded by the nyxManager
			// bean; any failure here is rethrown as a ServletException with the original cause, so
			// the servlet fails to start.
			this.sockets = new ClientSocketPool(20, 5, appContext, nyxMrg.loadSetting());
		} catch (Exception e) {
			ServletException se = new ServletException(e.getMessage());
			se.initCause(e);
			throw se;
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// Start time; every log line reports the elapsed milliseconds since this point.
		long tm = System.currentTimeMillis();
		@SuppressWarnings("unchecked")
		Map<String, Setting> nyx = (Map<String, Setting>) request.getAttribute("nyxSetting");

		// Verbose debug output is driven by this setting, not by the logger's level.
		boolean verbose = "on".equals(nyx.get("kernel_log_verbose").getValue());

		AccessValidaterUtility.AuthValue authValue = (AccessValidaterUtility.AuthValue) request
				.getAttribute("authValue");
		if (authValue == null) {
			webUtil.redirectError(request, response, HttpServletResponse.SC_BAD_REQUEST,
					"No filtered request, from SSOFilter.", null);
			return;
		}

		URL site = authValue.getValidSite().getUrl();

		if (site == null) {
			warmLog(tm, System.currentTimeMillis(), authValue, "Valid site is null.");
			webUtil.sendAuthenticate(request, response, null);
			return;
		}

		int port = site.getPort();
		port = port <= 0 ? site.getDefaultPort() : port;

		String host = request.getServerName();
		// A target with the same host and port as this request would send the request back to this
		// servlet, so it is refused.
		if (request.getServerPort() == port && site.getHost().equals(host)) {
			webUtil.redirectError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"This request is reflexive.See SSO log.", null);
			return;
		}

		String use = authValue.getAuthUse();

		// In the forward mode the client is redirected to the target instead of being relayed
		// through a socket.
		if (Auth.AuthUse.FORWARD.getValue().equals(use)) {
			debugLog(verbose, tm, System.currentTimeMillis(), authValue, "Request dispatch to '" + site + "'.");
			webUtil.sendRedirect(this.getServletContext(), request, response, webUtil.createQueryPath(site));
			return;
		}

		ClientSocketParam socketParam = new ClientSocketParam(site.getHost(), getPort(site));
		socketParam.setSsl("https".equals(site.getProtocol()));

		Socket socket = null;
		boolean socketClose = false;
		try {
			// The valid site's block gets the request line built from the trigger method and the
			// valid site URL, plus the client's headers copied below.
			RequestHeaders validSiteHeaders = new RequestHeaders(authValue, authValue.getValidSite().getUrl());

			Enumeration<?> headNames = request.getHeaderNames();

			//コンテントレングスの取得
			String contentLength = "0";
			while (headNames.hasMoreElements()) {
				String n = ((String) headNames.nextElement()).toLowerCase();
				// Hop-by-hop headers, Host and If-None-Match are not copied; Host is rebuilt below
				// for the target.
				if (n.equals("host") || n.equals("if-none-match") || n.equals("connection")
						|| n.equals("keep-alive") || n.equals("proxy-authenticate")
						|| n.equals("proxy-authorization") || n.equals("transfer-encoding") || n.equals("upgrade")
						|| n.equals("trailers") || n.equals("te")
				) { //送っては駄目な非エンドヘッダ
					continue;
				}else if(n.equals("content-length")) {
					// Content-Length is kept aside so that makeParam can replace it with the
					// length of injected parameters when needed.
					contentLength = request.getHeader(n);
					continue;
				}else if (n.equalsIgnoreCase("NyxAuthGate")) { //ループ回避
					continue;
				}

				Enumeration<?> values = request.getHeaders(n);
				while (values.hasMoreElements()) {
					String v = (String) values.nextElement();
					// Blank header values are skipped; a header with several values adds one entry
					// per value.
					if (webUtil.textUtil.isEmpty(v)) {
						continue;
					}
					validSiteHeaders.add(n, v);
				}
			}

			//通知・転送サイトのヘッダを作成
			validSiteHeaders.add("NyxAuthGate", "xmlrpc=" + nyx.get("kernel_xmlrpc_url").getValue()); //無限ループ回避
			validSiteHeaders.add("Connection", "close");
			// Host carries the port only when the URL states one explicitly.
			if (site.getPort() > 0) {
				validSiteHeaders.add("Host", site.getHost() + ":" + site.getPort());
			} else {
				validSiteHeaders.add("Host", site.getHost());
			}

			// Falls back to the configured proxy charset when the client sent no encoding; it is
			// used both to encode injected parameters and to decode logged responses.
			String charEnc = webUtil.textUtil.nvl(request.getCharacterEncoding(), authValue.getProxyCharset());
			for (AccessValidaterUtility.AuthSite inform : authValue.getInformSite()) {
				URL url = inform.getUrl();
				ClientSocketParam sp = new ClientSocketParam(url.getHost(), getPort(url));
				sp.setSsl("https".equals(url.getProtocol()));

				RequestHeaders informSiteHeaders = new RequestHeaders(authValue, url);
				// Each inform site gets the valid site's header set under its own request line;
				// its Content-Length is "0" unless makeParam computes one.
				informSiteHeaders.headers.putAll(validSiteHeaders.headers);

				String line;
				boolean informSockClose = false;
				Socket sc = null;
				try {
					sc = (Socket) this.sockets.borrowObject(sp);
					byte[] queryParamValue = makeParam(charEnc, inform.getParam(), informSiteHeaders, "0", authValue.getTriggerMethod(), authValue.isLoadedRequestParam());

					debugLog(verbose, tm, System.currentTimeMillis(), authValue, "\n[inform]\n"
							+ informSiteHeaders.toString());

					OutputStream out = sc.getOutputStream();
					out.write(informSiteHeaders.toString().getBytes());
					out.write(queryParamValue);
					out.flush();

					BufferedInputStream bin = new BufferedInputStream(sc.getInputStream());

					// The inform site's status line is read and discarded; only its headers
					// matter.
					line = this.readLine(bin);
					Map<String, Object> vParam = authValue.getValidSite().getParam();
					while (!webUtil.textUtil.isEmpty(line = this.readLine(bin))) {
						int i = line.indexOf(":");
						// Skips lines with no colon (-1) or with a name of one character or less.
						if (i <= 1) {
							continue;
						}
						String n = line.substring(0, i);
						String nl = n.toLowerCase();
						String v = line.substring(i + 1).trim();

						if (nl.equals("connection")) { //現時点ではあるかないか
							if (v.equalsIgnoreCase("close")) {
								informSockClose = true;
							}
						}

						// A response header whose lowercased name matches a reserved
						// INFORMHEADER2PARAM entry replaces that entry with the header's value
						// under the parameter name. Inform sites therefore must run before the
						// valid site's parameters are encoded below.
						Object vp = vParam.get(nl);
						if (vp instanceof AccessValidaterUtility.AuthSiteParamReserve) {
							AccessValidaterUtility.AuthSiteParamReserve avp = (AccessValidaterUtility.AuthSiteParamReserve) vp;
							if (avp.getType() == Site.SiteParamType.INFORMHEADER2PARAM) {
								vParam.put(avp.getParamName(), v);
								vParam.remove(nl);
							}
						}
					}
					// The rest of the inform reply is always drained; it is kept only for the
					// verbose log.
					if (verbose) {
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						this.webUtil.pipe(bin, bo);
						debugLog(verbose, tm, System.currentTimeMillis(), authValue, "\n[inform-res]\n"
								+ new String(bo.toString(charEnc)));
					} else {
						this.webUtil.pipe(bin, new NullOutputStream());
					}
				} finally {
					// The socket is closed, returned, and its pool key cleared, so each connection
					// serves one request.
					if (sc != null) {
						sc.close();
						this.sockets.returnObject(sp, sc);
						this.sockets.clear(sp);
					}
				}
			}

			socket = (Socket) this.sockets.borrowObject(socketParam);

			// Built after the inform loop so that parameters filled from inform headers are
			// included.
			byte[] queryParamValue = makeParam(charEnc, authValue.getValidSite().getParam(), validSiteHeaders, contentLength, authValue.getTriggerMethod(), authValue.isLoadedRequestParam());
			debugLog(verbose, tm, System.currentTimeMillis(), authValue, "\n[上り]\n" + validSiteHeaders);
			//in(リクエスト、GET POST)を転記する
			OutputStream out = socket.getOutputStream();
			out.write(validSiteHeaders.toString().getBytes());
			out.write(queryParamValue);

			// The client's request body follows the injected parameters on the same stream.
			this.webUtil.pipe(request.getInputStream(), out);

			StringBuilder remoteResponce = new StringBuilder();
			BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
			try {
				//ステータス行からステータスコードを取得する
				String line = this.readLine(bin);
				Matcher m = pattern.matcher(line);
				if (m.find()) {
					// With no three-digit match the response status is left as the container
					// default.
					response.setStatus(Integer.parseInt(m.group()));
				}

				while (!webUtil.textUtil.isEmpty(line = this.readLine(bin))) {
					int i = line.indexOf(":");
					if (i <= 1) {
						continue;
					}
					String n = line.substring(0, i);
					String nl = n.toLowerCase();
					String v = line.substring(i + 1);
					v = v.trim();

					if (nl.equals("location")) {
						URL tu = authValue.getTriggerSite().getUrl();
						try {
							String ph = webUtil.createQueryPath(new URL(v));
							v = new URL(tu.getProtocol(), tu.getHost(), tu.getPort(), ph).toString();

						} catch (MalformedURLException e) {
							// A root-relative value such as "/a" is placed directly on the trigger
							// host.
							if (v.startsWith("/")) {
								v = new URL(tu.getProtocol(), tu.getHost(), tu.getPort(), v).toString();
							} else {
								URL u = new URL(request.getRequestURL().toString());
								String ph = u.getPath();
								String qu = u.getQuery();

								// Other relative values are resolved against the directory of this
								// request's path. For example, path "/app/x/page" with "next"
								// gives "/app/x/next", and this request's query is appended.
								ph = ph.substring(0, ph.lastIndexOf("/")) + '/' + v.trim();
								if (!webUtil.textUtil.isEmpty(qu)) {
									ph += '?' + qu;
								}

								v = new URL(tu.getProtocol(), tu.getHost(), tu.getPort(), ph).toString();
							}
						}
					} else if (nl.equals("set-cookie")) {
						StringBuilder sb = new StringBuilder();
						String[] pt = v.split(";");
						for (int j = 0; j < pt.length; j++) {
							if (!webUtil.textUtil.isEmpty(pt[j])) {
								if (j > 0) {
									sb.append(";");
								}
								// Any Domain attribute is replaced by the base_host setting. For
								// example, "id=1; Domain=back; Path=/" becomes "id=1;domain=" plus
								// base_host plus "; Path=/".
								if (pt[j].trim().toLowerCase().startsWith("domain")) {
									sb.append("domain=");
									sb.append(nyx.get("base_host").getValue());
								} else {
									sb.append(pt[j]);
								}
							}
						}
						v = sb.toString();
					} else if (nl.equals("connection")) {
						if (v.equalsIgnoreCase("close")) {
							socketClose = true;
						}
					} else if (nl.equals("transfer-encoding")) {
						// Transfer-Encoding is not passed on to the client.
						continue;
					}
					remoteResponce.append(n).append(":").append(v).append("\r\n");
					response.addHeader(n, v);
				}
				// The body is copied only after every header has been added, since headers cannot
				// change once the body is written.
				debugLog(verbose, tm, System.currentTimeMillis(), authValue, "\n[下り]\n"
						+ remoteResponce.toString());
				//通信が終わってから本文を送る
				this.webUtil.pipe(bin, response.getOutputStream());
			} catch (SocketTimeoutException e) {
				warmLog(tm, System.currentTimeMillis(), authValue, e.getMessage());
				// A read timeout sends the client to the failure site with 504.
				webUtil.redirectError(request, response, HttpServletResponse.SC_GATEWAY_TIMEOUT, e.getMessage(),
						authValue.getFailerSite().getUrl());
			} catch (SocketException e) {
				// The message logged here says the connection closed while content was being sent
				// to the client; it is only logged.
				warmLog(tm, System.currentTimeMillis(), authValue,"クライアントにコンテンツ送信中に接続が閉じられました。" + e.getMessage());
			}
			bin.close();
		} catch (ConnectException e) {
			warmLog(tm, System.currentTimeMillis(), authValue, e.getMessage());
			webUtil.redirectError(request, response, HttpServletResponse.SC_GATEWAY_TIMEOUT, e.getMessage(),
					authValue.getFailerSite().getUrl());
		} catch (Exception e) {
			// Other failures are logged and rethrown with the original cause.
			ServletException ex = new ServletException(e);
			ex.initCause(e);
			warmLog(tm, System.currentTimeMillis(), authValue, e.getMessage());
			throw ex;
		} finally {
			// Cleanup errors are logged instead of thrown so they do not replace an exception
			// already in flight.
			try {
				socket.close();
				this.sockets.returnObject(socketParam, socket);
				this.sockets.clear(socketParam);
			} catch (Exception e) {
				warmLog(tm, System.currentTimeMillis(), authValue, e.getMessage());
			}
		}
		debugLog(verbose, tm, System.currentTimeMillis(), authValue, "Proxy complate.");
	}

	private byte[] makeParam(String charEnc, Map<String, Object> param, RequestHeaders headers, String contentLength, String method, boolean loadedRequestParam)
			throws UnsupportedEncodingException {
		// The parameter map becomes a query string, and it is sent as body bytes only when
		// loadedRequestParam is true.
		String queryParam = webUtil.makeQueryString(param);
		byte[] queryParamValue = new byte[]{};
		if (loadedRequestParam) {
			queryParamValue = queryParam.toString().getBytes(charEnc);
			// For non-GET methods, Content-Length becomes the encoded byte count. For example,
			// "a=1&b=2" gives "7". Otherwise the given value is kept.
			if(!"GET".equals(method)){
				contentLength = String.valueOf(queryParamValue.length);
			}
		}
		headers.add("Content-Length", contentLength);
		return queryParamValue;
	}

	/**
	 * Writes one warn line with timing and auth details, and does nothing when the warn level is
	 * off.
	 */
	private void warmLog(long proxyStart, long proxyEnd, AccessValidaterUtility.AuthValue value, String message) {
		if (!NyxException.logger.isWarnEnabled()) {
			return;
		}
		long proxyTime = proxyEnd - proxyStart;
		StringBuffer sb = new StringBuffer("転送:");
		URL tu = value.getTriggerSite().getUrl();

		NyxException.logger.warn(sb.append(proxyTime).append("ms")
				.append(" Type=").append(value.getAuthType())
				.append(" Use=").append(value.getAuthUse())
				.append(" User=").append(value.getUserId())
				.append(" Client=").append(value.getClientAddress())

				.append(" Trigger=[").append(value.getTriggerMethod()).append("]").append(tu.getPath())
				.append(" ValidSite=").append(value.getValidSite().getUrl())
				.append(" Cause=").append(value.getLog())
				.append(" Message=").append(message)
				.append(" Session=").append(value.getSessionId())
		);
	}

	/**
	 * Builds the same detail line as warmLog, but is gated by the caller's verbose flag.
	 */
	private void debugLog(boolean debugEnabled, long proxyStart, long proxyEnd, AccessValidaterUtility.AuthValue value, String message) {
		if (!debugEnabled) {
			return;
		}
		long proxyTime = proxyEnd - proxyStart;
		URL tu = value.getTriggerSite().getUrl();
		StringBuffer sb = new StringBuffer("転送:");
		sb.append(proxyTime).append("ms");
		sb.append(" Type=").append(value.getAuthType());
		sb.append(" Use=").append(value.getAuthUse());
		sb.append(" User=").append(value.getUserId());
		sb.append(" Client=").append(value.getClientAddress());
		sb.append(" Trigger=[").append(value.getTriggerMethod()).append("]").append(tu.getPath());
		sb.append(" ValidSite=").append(value.getValidSite().getUrl());
		sb.append(" Cause=").append(value.getLog());
		sb.append(" Message=").append(message);
		sb.append(" Session=").append(value.getSessionId());
		NyxException.logger.debug(sb.toString());
	}

	/**
	 * Uses the explicit port when there is one; otherwise 443 for https and 80 for http or any
	 * other protocol.
	 */
	private int getPort(URL site) {
		int port = site.getPort();
		if (port > 0) {
			return port;
		}

		if ("http".equals(site.getProtocol())) {
			return 80;
		} else if ("https".equals(site.getProtocol())) {
			return 443;
		}
		return 80;
	}

	/**
	 * Reads bytes up to a CR LF pair, dropping every CR. Reading also stops at end of stream or at
	 * a zero byte, and an empty string means the header block has ended. Bytes are decoded with
	 * the platform default charset.
	 */
	private String readLine(BufferedInputStream bin) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		boolean r = false;
		int i = -1;
		while ((i = bin.read()) > 0) {
			if (i == 13) {
				r = true;
				continue;
			} else if (r && i == 10) {
				break;
			}
			b.write(i);
		}
		b.close();
		return new String(b.toByteArray());
	}

	/**
	 * The TreeMap orders and matches entries by key alone, case-sensitively. A second add with the
	 * same key leaves the first Header in place, so the first value wins.
	 */
	private class Header implements Comparable<Header> {
		private String key = "";
		private String value = "";

		/**
		 * Hash and equality use key and value together, unlike compareTo.
		 */
		public int hashCode() {
			return (this.key + this.value).hashCode();
		}

		public boolean equals(Object obj) {
			return obj == null ? false : hashCode() == obj.hashCode();
		}

		public int compareTo(Header o) {
			return this.key.compareTo(o.key);
		}
	}

	/**
	 * Collects headers for one outgoing request and renders them, including the request line, as
	 * raw HTTP/1.0 text.
	 */
	private class RequestHeaders {

		private final Map<Header, Object> headers = new TreeMap<Header, Object>();

		private AccessValidaterUtility.AuthValue authValue = null;
		private URL triggerUrl = null;

		private RequestHeaders(AccessValidaterUtility.AuthValue authValue, URL triggerUrl) {
			this.authValue = authValue;
			this.triggerUrl = triggerUrl;
		}

		public void add(String key, String value) {
			Header h = new Header();
			h.key = key;
			h.value = value;
			this.headers.put(h, null);
		}

		/**
		 * Output is the request line when authValue is set, then headers sorted by key, skipping
		 * any with an empty key or value, then a blank line that ends the block.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (this.authValue != null) {
				sb.append(authValue.getTriggerMethod());
				sb.append(" ");
				sb.append(webUtil.createQueryPath(triggerUrl));
				sb.append(" HTTP/1.0\r\n");
			}

			Set<String> hd = new HashSet<String>();

			for (Header h : this.headers.keySet()) {
				if (h == null || webUtil.textUtil.isEmpty(h.key) || webUtil.textUtil.isEmpty(h.value)) {
					continue;
				}

				if (hd.contains(h.key)) {
					sb.append(",");
				} else {
					sb.append(h.key);
					sb.append(":");
				}
				sb.append(h.value);
				sb.append("\r\n");
			}

			sb.append("\r\n");
			return sb.toString();
		}
	}

}
