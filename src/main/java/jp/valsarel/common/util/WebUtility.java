/*
 * Servlet-side helpers for one web application: a guarded request forward, an HTML error page
 * writer, Basic authentication header building and parsing, request URL rebuilding, form and
 * multipart parameter collection, stream copying, ISO-2022-JP mail sending and query string
 * building. sendRedirect and sendAuthenticate both finish through redirectError, so all their
 * error output shares one page layout. Instance state is limited to the helper utilities and the
 * authRealm used in the 401 challenge. The static initializer and the static uploadEncoding apply
 * to every instance, and the system property reaches the whole JVM.
 */
package jp.valsarel.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.spec.SimpleEmailJapanese;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.mail.EmailException;

/**
 * このクラスは、Portal側とProvider側で共通して使用するWebユーティリティを提供します。
 */
public class WebUtility {

	/**
	 * Read by parseAuth to find the Basic credentials in the request headers.
	 */
	public static final String HTTP_REQ_AUTHORIZATION_HEADER = "Authorization";
	/**
	 * 1024 * 1024 * 2 = 2,097,152 bytes, the total request limit used by the one-argument
	 * uploadFile.
	 */
	public static final long DEFAULT_MAX_FILE_UPLOAD_SIZE = 1024 * 1024 * 2;
	/**
	 * Per-instance helpers: textUtil supplies the nvl, isEmpty and base64 calls below, and calUtil
	 * builds the mail Date header.
	 */
	public final TextUtility textUtil = new TextUtility();
	public final NumberUtility numUtil = new NumberUtility();
	public final CalendarUtility calUtil = new CalendarUtility();
	public final DomUtility domUtil = new DomUtility();

	/**
	 * 書き込まれたデータを受け取るだけで、すべて破棄するOutputStreamです。
	 */
	public class NullOutputStream extends OutputStream {
		/**
		 * Only the single-byte write is overridden, but OutputStream's array writes fall back to
		 * it byte by byte, so every write is discarded.
		 */
		public void write(int b) throws IOException {
		}
	}

	static {
		// Runs once when the class is first loaded; as a system property it applies to the whole
		// JVM, not only to this class.
		System.setProperty("sun.nio.cs.map", "x-windows-iso2022jp/ISO-2022-JP");
	}

	/**
	 * Multipart header encoding, so field names and file names are decoded as Windows-31J while
	 * form field values are decoded as UTF-8.
	 */
	private static String uploadEncoding = "Windows-31J";
	/**
	 * Used as both the attribute key and its value; only whether the attribute is non-null
	 * matters.
	 */
	private static final String REDIRECT_ROOP_CHECK = "REDIRECT_ROOP_CHECK";

	/**
	 * Provider側でレンダリングする際、リダイレクトを行う機能を提供します。
	 * リダイレクトを制限する為にHttpServletRequestに対してフラグを書き込むので、
	 * HttpServletRequest中に存在する
	 * REDIRECT_ROOP_CHECK属性を消去しないで下さい。
	 * （同一リクエストで２回目のリダイレクトが実行された時点で400のエラーを返して処理が終わります。）
	 * @param context redirect元のContext
	 * @param request HttpServletRequestオブジェクト
	 * @param response HttpServletResponseオブジェクト
	 * @param path redirectさせたいパス
	 * @throws ServletException
	 * @throws IOException
	 */
	public void sendRedirect(ServletContext context,
			HttpServletRequest request, HttpServletResponse response, String path)
			throws ServletException, IOException {
		// The flag lives on the request, so it is seen by any later call on the same request,
		// including one made by the forwarded target.
		Object ch = request.getAttribute(REDIRECT_ROOP_CHECK);
		if (ch == null) {
			// Set before forwarding so that a second call during the forward finds it and ends
			// with a 400 instead of forwarding again.
			request.setAttribute(REDIRECT_ROOP_CHECK, REDIRECT_ROOP_CHECK);
			// This is a server-side forward through the RequestDispatcher, not an HTTP redirect,
			// so the browser URL is not changed.
			RequestDispatcher d = context.getRequestDispatcher(path);
			d.forward(request, response);
		} else {
			// 再度recursive
			redirectError(request, response, 400,
					"Redirect roop.", null);
		}
	}

	/**
	 * Realm shown in the Basic challenge; a null value set through the setter falls back to the
	 * default in sendAuthenticate.
	 */
	private String authRealm = DEFAULT_AUTH_REALM;

	public String getAuthRealm() {
		return authRealm;
	}

	public void setAuthRealm(String authRealm) {
		this.authRealm = authRealm;
	}

	private final static String DEFAULT_AUTH_REALM = "Please input your user account or OpenID.";

	/**
	 * 「その処理を行う為の認証が不足しているので認証要求を行い失敗した」
	 * HTTP/401のStatusを返します。
	 * @param request HttpServletRequestのオブジェクト
	 * @param response HttpServletResponseのオブジェクト
	 * @param failer_site Authentication失敗時に飛ばす先のサイト。nullはノーリダイレクト。
	 * @throws IOException
	 */
	public void sendAuthenticate(HttpServletRequest request,
			HttpServletResponse response, URL failer_site) throws IOException {

		request.setAttribute("error_msg",
				"入力されたID又はPWが正しくありません。");
		// Added before redirectError writes the body, because headers added after the response is
		// committed would be ignored.
		response.addHeader("WWW-Authenticate", "Basic realm=\""
				+ textUtil.nvl(authRealm, DEFAULT_AUTH_REALM) + "\"");
		redirectError(request, response, HttpServletResponse.SC_UNAUTHORIZED,
				"Authoritation failed. This is portal error.", failer_site);
	}

	/**
	 * 400や500等の有る一種の状態が発生した時に、一定ステータスを指定して
	 * エラーページを表示させます。
	 * 認証失敗は401になるので別のメソッドが用意されます。
	 * @param request HttpServletRequestのオブジェクト
	 * @param response HttpServletResponseのオブジェクト
	 * @param code HTTP ステータスコードに合わせた値
	 * @param msg ブラウザに表示するエラーメッセージ
	 * @param failer_site エラー表示後に飛ばす先のサイト。nullはノーリダイレクト。
	 * @throws IOException
	 */
	public void redirectError(HttpServletRequest request,
			HttpServletResponse response, int code, String msg, URL failer_site)
			throws IOException {
		// setCharacterEncoding comes before getWriter because the encoding has to be set before
		// the writer is obtained to take effect.
		response.setStatus(code);
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();

		out.println("<html><head><title>SecureSwitch - Error report</title><style>");
		out.println("<!--");
		out
				.println("H1{color:white;background-color:#525D76;font-size:22px;}");
		out.println("H2{font-size:16px;}");
		out
				.println("H3{color:white;background-color:#525D76;font-size:14px;}");
		out.println("BODY{color:#525D76;background-color:white;}");
		out.println("--></style>");
		// A refresh delay of 0 sends the browser to failer_site as soon as the page loads; with
		// null the page just stays.
		if (failer_site != null) {
			out.println("<meta http-equiv=\"refresh\" content=\"0;URL="
					+ failer_site + "\">");
		}
		out.println("</head><body>");

		// The page body shows the numeric status and the caller's message, and the footer shows
		// the host name taken from the request.
		out.println("<h1>HTTP Status " + code + "</h1><br/>");
		out.println("<h2>" + msg + "</h2>");

		out.println("<hr size=\"1\" noshade=\"noshade\">");
		out.println("<h3>SecureSwitch, Powered by Nyx kernel.(Host:"
				+ request.getServerName() + ")</h3>");
		out.println("</body></html>");
	}

	/**
	 * InputStream inから、OutputStream outへProxy通信をさせる関数。
	 * （inが終了するまで）
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public void pipe(InputStream in, OutputStream out)
			throws IOException {
		// A 64 KiB buffer serves both sides; an in-memory ByteArrayInputStream is read directly
		// rather than wrapped.
		int bufsize = 65536;
		InputStream bin;
		if (in instanceof ByteArrayInputStream) {
			bin = in;
		} else {
			bin = new BufferedInputStream(in, bufsize);
		}

		BufferedOutputStream bout = new BufferedOutputStream(out, bufsize);
		byte[] b = new byte[bufsize];
		int n = -1;
		// The loop stops when read returns -1 or 0; neither stream is closed, only the output
		// buffer is flushed, so the caller owns both streams.
		while ((n = bin.read(b, 0, bufsize)) > 0) {
			bout.write(b, 0, n);
		}
		bout.flush();
	}

	/**
	 * URLを作成します。
	 * @param requestUrl HttpServletRequest#getRequestURL
	 * @param requestUri HttpServletRequest#getRequestUri
	 * @param queryString HttpServletRequest#getQueryString
	 * @return URLオブジェクト
	 * @throws IOException
	 */
	public URL createRequestURL(String requestUrl, String requestUri,
			String queryString) throws IOException {

		URL reqUrl = new URL(requestUrl);

		String pathStr = requestUri;

		StringBuffer sb = new StringBuffer();
		// Empty segments are dropped, which collapses repeated slashes: "//a//b/" splits to "",
		// "", "a", "", "b" and rebuilds as "/a/b".
		String[] sp = pathStr.split("/");
		for (int i = 0; i < sp.length; i++) {
			if (!textUtil.isEmpty(sp[i])) {
				sb.append("/");
				sb.append(sp[i]);
			}
		}
		// Keeps a trailing slash, so "//a//b/" ends as "/a/b/"; for "/" and also for "" this gives
		// "/".
		if (pathStr.lastIndexOf('/') == (pathStr.length() - 1)) {
			sb.append("/");
		}
		String path = sb.toString();

		if (!textUtil.isEmpty(queryString)) {
			path += '?' + queryString;
		}
		// Protocol, host and port come from the full request URL and only the path is replaced; a
		// port of -1 means the protocol default.
		return new URL(reqUrl.getProtocol(), reqUrl.getHost(), reqUrl.getPort(),
				path);
	}

	public URL createRequestURL(HttpServletRequest request)
			throws IOException {
		return createRequestURL(request.getRequestURL().toString(), request
				.getRequestURI(), request.getQueryString());
	}

	private String parseAuth(HttpServletRequest request) throws IOException {
		String authHeader = request
				.getHeader(WebUtility.HTTP_REQ_AUTHORIZATION_HEADER);
		if (authHeader == null)
			return null;
		// The text after "Basic " is base64-decoded into the "user:password" string that the two
		// parsers below split.
		String auth = authHeader
				.substring(authHeader.indexOf("Basic ") + "Basic ".length());
		return new String(textUtil.base64Decode(auth));
	}

	public String generateBasicAuthHeader(String userId, String passwd) {
		// With no user id the header is just "Basic " and the password is ignored.
		if (textUtil.isEmpty(userId)) {
			return "Basic ";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(textUtil.nvl(userId));
		sb.append(':');
		sb.append(textUtil.nvl(passwd));
		// Null user or password becomes empty through nvl, and any CR or LF in the encoding is
		// stripped so the header stays on one line.
		return "Basic " + textUtil.base64Encode(sb.toString().getBytes()).replaceAll("\r|\n", "");
	}

	public String parseRequestUser(HttpServletRequest request)
			throws IOException {
		String auth = parseAuth(request);
		if (textUtil.isEmpty(auth)) {
			return null;
		}
		// The user is the text before the first colon: "alice:secret" gives "alice"; a leading
		// colon or no colon gives an empty string.
		int i = auth.indexOf(':');
		if (i <= 0) {
			return TextUtility.EMPTY;
		}
		return auth.substring(0, i);
	}

	/**
	 * Provider側でBASIC認証情報を復号化して、ユーザのパスワードを取り出します。
	 * @param request Provider側に対するHttpServletRequest
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public String parseRequestPasswd(HttpServletRequest request)
			throws IOException, NoSuchAlgorithmException {
		String auth = parseAuth(request);
		if (textUtil.isEmpty(auth)) {
			return null;
		}
		// Everything after the first colon is returned: "alice:secret" gives "secret"; with no
		// colon indexOf is -1, so the whole decoded text is returned.
		return auth.substring(auth.indexOf(':') + 1);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> uploadFile(HttpServletRequest request) {
		return uploadFile(request, DEFAULT_MAX_FILE_UPLOAD_SIZE);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> uploadFile(HttpServletRequest request, long maxUploadSize) {
		try {
			RequestContext rcontext = new ServletRequestContext(request);
			// Plain forms are read through the servlet parameters; only multipart bodies go
			// through the file upload parser.
			if (!FileUploadBase.isMultipartContent(rcontext)) {
				TreeMap<String, Object> ret = new TreeMap<String, Object>();
				Enumeration<String> keys = request.getParameterNames();
				while (keys.hasMoreElements()) {
					String k = keys.nextElement();

					String[] vs = request.getParameterValues(k);
					if (vs != null) {
						// Keys ending in "[]" always get the full String[] value, even with one
						// element; all other keys get only their first value.
						if ( (!k.endsWith("[]")) &&
								((!k.endsWith("[]")) || (vs.length <= 1))) {
							ret.put(k, vs[0]);
						} else {
							ret.put(k, vs);
						}
					} else {
						ret.put(k, request.getParameter(k));
					}
				}
				return ret;
			}
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// Items up to 2 MiB are held in memory and larger ones are written to the JVM temp
			// directory.
			factory.setSizeThreshold(1024 * 1024 * 2);
			factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
			ServletFileUpload upload = new ServletFileUpload(factory);
			// The limit covers the whole request; a larger request makes parseRequest throw, which
			// is logged and rethrown unchecked below.
			upload.setSizeMax(maxUploadSize);
			upload.setHeaderEncoding(uploadEncoding);
			Iterator it = upload.parseRequest(rcontext).iterator();
			TreeMap<String, Object> ret = new TreeMap<String, Object>();
			while (it.hasNext()) {
				FileItem fi = (FileItem) it.next();
				if (!fi.isFormField()) {
					// File parts are stored as FileItem objects so the caller can stream them, for
					// example through uploadFilePipe.
					ret.put(fi.getFieldName(), fi);
					continue;
				}
				if (fi.isFormField()){
					// The result is a TreeMap sorted by field name, so when a field name repeats,
					// the last part overwrites the earlier ones.
					ret.put(fi.getFieldName(), fi.getString("UTF-8"));
				}
			}
			return ret;
		} catch (Exception e) {
			NyxException.logger.warn("アップロードファイル受信中にエラーが発生しました。", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies through the FileItem's own input stream in 1 KiB chunks whether the item is held in
	 * memory or on disk; target is flushed but not closed.
	 */
	public void uploadFilePipe(FileItem source, OutputStream target) {
		try {
			BufferedInputStream bin = new BufferedInputStream(source.getInputStream());
			byte[] b = new byte[1024];
			int n = 0;
			// The source stream is never closed. Errors are logged and rethrown unchecked, since
			// target may hold partial data.
			while ((n = bin.read(b, 0, b.length)) > 0) {
				target.write(b, 0, n);
			}
			target.flush();
		} catch (Exception e) {
			NyxException.logger.warn("アップロードファイル書出し中にエラーが発生しました。", e);
			throw new RuntimeException(e);
		}
	}

	public void sendmail(String smtpIp, String smtpPort, String from,
			String[] to, String subject, Map<String, String> headerMap, String body)
			throws EmailException {

		// The shorter overloads all pass null for the cc list, bcc list or headers they lack; the
		// full method below skips any null list.
		sendmail(smtpIp, smtpPort, from, to, null, null, subject, headerMap, body);

	}

	public void sendmail(String smtpIp, String smtpPort, String from,
			String[] to, String subject, String body)
			throws EmailException {

		sendmail(smtpIp, smtpPort, from, to, null, null, subject, null, body);

	}


	public void sendmail(String smtpIp, String smtpPort, String from,
			String[] to, String[] cc, String subject, Map<String, String> headerMap, String body)
			throws EmailException {

		sendmail(smtpIp, smtpPort, from, to, cc, null, subject, headerMap, body);

	}

	public void sendmail(String smtpIp, String smtpPort, String from,
			String[] to, String[] cc, String subject, String body)
			throws EmailException {

		sendmail(smtpIp, smtpPort, from, to, cc, null, subject, null, body);

	}

	public void sendmail(String smtpIp, String smtpPort, String from,
			String[] to, String[] cc, String[] bcc, String subject,
			Map<String, String> headerMap, String body)
			throws EmailException {

		SimpleEmailJapanese simpleEmail = new SimpleEmailJapanese();
		simpleEmail.setHostName(smtpIp);
		// The port arrives as text, so a non-numeric value throws NumberFormatException before any
		// mail is built.
		simpleEmail.setSmtpPort(Integer.parseInt(smtpPort));
		simpleEmail.setSubject(subject);
		simpleEmail.setContent(body, "text/plain; charset=iso-2022-jp");
		simpleEmail.setCharset("ISO-2022-JP");
		// The from address is also used as its own display name.
		simpleEmail.setFrom(from, from);
		for (int i = 0; to != null && i < to.length; i++) {
			simpleEmail.addTo(to[i]);
		}
		for (int i = 0; cc != null && i < cc.length; i++) {
			simpleEmail.addCc(cc[i]);
		}
		for (int i = 0; bcc != null && i < bcc.length; i++) {
			simpleEmail.addBcc(bcc[i]);
		}
		// A caller's map is used and changed in place, so its Date and X-Mailer entries are
		// overwritten by the two headers added next.
		if (headerMap == null) {
			headerMap = new HashMap<String, String>();
		}
		// DateヘッダとX-Mailerヘッダを付与する。
		headerMap.put("Date", calUtil.formatCalendar(
				calUtil.getCalendar(), "EEE, d MMM yyyy H:m:s Z", Locale.ENGLISH));
		headerMap.put("X-Mailer", "JavaMailer");
		simpleEmail.setHeaders(headerMap);
		simpleEmail.send();
	}

	// ---------------------------------------------
	// URL, preference
	// ---------------------------------------------

	/**
	 * Provider要求URLを作成する。
	 * @param site
	 * @return
	 */
	public String createQueryPath(URL site) {
		StringBuffer sb = new StringBuffer(site.getPath());
		String query = site.getQuery();
		if (!textUtil.isEmpty(query)) {
			sb.append("?");
			sb.append(query);
		}
		return sb.toString();
	}

	/**
	 * クエリアレイを作る
	 * @param param { zzz=[1, 2], wdfkhfe=201210311743 }
	 * @return zzz=1&zzz=2&wdfkhfe=201210311743
	 */
	@SuppressWarnings("unchecked")
	public String makeQueryString(Map<String, Object> param) {
		StringBuilder queryParam = new StringBuilder();
		if (param.size() > 0) {
			for(String k: param.keySet()){
				Object val = param.get(k);
				// An array adds one pair per element, so an empty array adds nothing; other values
				// go through append(Object), so null becomes "null".
				if(val instanceof String[]){
					for(String v: (String[])val){
						queryParam.append(k);
						queryParam.append('=');
						// Keys and values are appended exactly as given, in the map's iteration
						// order.
						queryParam.append(v);
						queryParam.append('&');
					}
				}else{
					queryParam.append(k);
					queryParam.append('=');
					queryParam.append(val);
					queryParam.append('&');
				}
			}
		}
		String p = queryParam.toString();
		// Drops the one trailing "&", so {a="x"} gives "a=x" and an empty map gives "".
		if (p.endsWith("&")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}
}
