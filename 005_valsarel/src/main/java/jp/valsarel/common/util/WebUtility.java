/*
 * Servlet helpers that forward requests, write HTML error pages, copy streams, rebuild the request
 * URL with collapsed slashes, read Basic credentials, turn a form or multipart request into a
 * sorted map, and send plain-text mail over SMTP in ISO-2022-JP. The auth and URL methods rely on
 * the shared TextUtility for empty checks, entity escaping and Base64 decoding, and mail sending
 * takes its Date header from the CalendarUtility. Apart from the static upload header charset, the
 * methods keep no state between calls, and each builds what it needs from its arguments.
 */
package jp.valsarel.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Webアプリケーション関連のユーティリティ関数クラスです。
 *
 */
public class WebUtility {

	/**
	 * アップロード時の最大サイズ(バイト)。既定値は2048KBまで。
	 */
	public static final long DEFAULT_MAX_FILE_UPLOAD_SIZE = 2048*1024;

	/**
	 * Shared helper used for empty checks, HTML entity escaping and Base64 decoding by the URL,
	 * error page and auth methods.
	 */
	public final TextUtility textUtil = new TextUtility();

	public final NumberUtility numUtil = new NumberUtility();

	/**
	 * Supplies the current time and its formatting for the mail Date header.
	 */
	public final CalendarUtility calUtil = new CalendarUtility();

	/**
	 * Charset used to decode multipart part headers, so field and file names sent in that encoding
	 * come out right; being static, it is shared by every instance.
	 */
	private static String uploadEncoding = "Windows-31J";

	/**
	 * Performs a server-side forward through the context's dispatcher rather than sending a
	 * redirect to the client, so path is resolved from the context root and the browser's URL does
	 * not change.
	 */
	public void sendRedirect(ServletContext context, HttpServletRequest request, HttpServletResponse response, String path)
	throws ServletException, IOException {
		//転送
		RequestDispatcher d = context.getRequestDispatcher(path);
		// The forward replaces whatever output was buffered, so it has to happen before the
		// response is committed.
		d.forward(request, response);
	}

	/**
	 * 認証失敗時に認証要求のレスポンスを返す
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void sendAuthenticate(HttpServletRequest request, HttpServletResponse response, URL failer_site) throws IOException {

		// Set on the request for any later view; the page written by redirectError does not read
		// it.
		request.setAttribute("error_msg", "入力されたID又はPWが正しくありません。");
		// This header makes browsers prompt for Basic credentials, and it must be added before
		// redirectError takes the writer and starts the body.
		response.addHeader("WWW-Authenticate", "Basic realm=\"Please input your user account or OpenID.\"");
		redirectError(request, response, 401, "Authoritation failed. This is portal error.", failer_site);
	}

	/**
	 * サーブレットのエラーレスポンス発行関数
	 */
	public void redirectError(HttpServletRequest request, HttpServletResponse response, int code, String msg, URL failer_site) throws IOException {

		// Status, type and encoding are set before getWriter so that the writer encodes the page
		// as UTF-8.
		response.setStatus(code);
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();

		out.println("<html><head><title>SecureSwitch - Error report</title><style>");
		out.println("<!--");
		out.println("H1{color:white;background-color:#525D76;font-size:22px;}");
		out.println("H2{font-size:16px;}");
		out.println("H3{color:white;background-color:#525D76;font-size:14px;}");
		out.println("BODY{color:#525D76;background-color:white;}");
		out.println("--></style>");

		//エラー処理
		if(failer_site != null){
			// With a failure URL, a zero-second meta refresh sends the browser there at once; the
			// URL is entity-escaped so quotes or ampersands cannot break the attribute.
			out.println("<meta http-equiv=\"refresh\" content=\"0;URL="+textUtil.encodeEntityRef(failer_site.toString())+"\">");
		}

		out.println("</head><body>");
		out.println("<h1>HTTP Status " + code + "</h1><br/>");
		out.println("<h2>" + msg +"</h2>");
		out.println("<hr size=\"1\" noshade=\"noshade\">");
		// The server name comes from the request's Host information, so it is escaped before it
		// goes into the page.
		out.println("<h3>SecureSwitch, Powered by Nyx kernel.(Host:"+textUtil.encodeEntityRef(request.getServerName())+")</h3>");
		out.println("</body></html>");

	}

	/**
	 * 入力ストリームの内容を出力ストリームへ書き出す。
	 */
	public void pipe(InputStream in, OutputStream out) throws IOException {
		// 64 KB is used for both buffered streams and for the copy array.
		int bufsize = 1024 * 64;
		BufferedInputStream bin = new BufferedInputStream(in, bufsize);
		BufferedOutputStream bout = new BufferedOutputStream(out, bufsize);
		byte[] b = new byte[bufsize];
		int n = -1;
		// Read blocks until at least one byte is available, so the loop ends only when read
		// returns -1 at end of stream.
		while((n = bin.read(b, 0, bufsize)) > 0){
			bout.write(b, 0, n);
		}
		// The flush pushes the last buffered bytes to out; neither stream is closed, because the
		// caller owns both.
		bout.flush();
	}

	/**
	 * Keeps the scheme, host and port of requestUrl and builds a normalised path from requestUri.
	 * Example: "//a///b/" with query "x=1" has the non-empty segments "a" and "b", which give
	 * "/a/b"; the trailing slash is restored to give "/a/b/", and the query makes it "/a/b/?x=1".
	 */
	public URL createRequestURL(String requestUrl, String requestUri, String queryString) throws IOException {
		URL reqUrl = new URL(requestUrl);
		String pathStr = requestUri;
		//trim "/"
		StringBuffer sb = new StringBuffer();
		//今現在"/"は圧縮されてしまう。
		String[] sp = pathStr.split("/");
		for(int i = 0; i < sp.length; i++){
			if(!textUtil.isEmpty(sp[i])){
				sb.append("/");
				sb.append(sp[i]);
			}
		}
		//最後が/の場合、/がなくなっているので、/をつける。
		if(pathStr.lastIndexOf('/') == pathStr.length()-1){
			// split drops trailing empty strings, so a final slash is added back here; for "/" the
			// loop adds nothing and this yields "/", and an empty requestUri also gives "/"
			// because -1 equals length-1.
			sb.append("/");
		}
		String path = sb.toString();

		if(!textUtil.isEmpty(queryString)){
			path += '?' + queryString;
		}

		// getPort returns -1 when the source URL has no explicit port, and passing -1 keeps the
		// protocol's default port.
		return new URL(reqUrl.getProtocol(), reqUrl.getHost(), reqUrl.getPort(), path);
	}

	public URL createRequestURL(HttpServletRequest request) throws IOException {
		// The scheme, host and port are taken from the full request URL, the path from the URI,
		// and the query is passed separately because getRequestURL does not include it.
		return createRequestURL(request.getRequestURL().toString(), request.getRequestURI(), request.getQueryString());
	}

	/**
	 * Authハンドラ
	 */
	private String parseAuth(HttpServletRequest request) throws IOException {
		String authHeader = request.getHeader("Authorization");
		if(authHeader == null) return null;
		//Basic user
		String auth = authHeader.substring(authHeader.indexOf("Basic ") + "Basic ".length());
		// Decodes the Base64 text after "Basic " with the platform default charset, giving
		// "user:password".
		return new String(textUtil.base64Decode(auth));
	}

	/**
	 * Authハンドラ
	 */
	public String parseRequestUser(HttpServletRequest request) throws IOException {
		// Returns null when there is no header or the decoded text is empty, and "" when the colon
		// is missing or comes first; otherwise the text before the first colon, for example "bob"
		// from "bob:pw".
		String auth = parseAuth(request);
		if(textUtil.isEmpty(auth)) return null;
		int i = auth.indexOf(':');
		if(i <= 0) return "";
		return auth.substring(0, i);
	}

	/**
	 * Authハンドラ
	 */
	public String parseRequestPasswd(HttpServletRequest request) throws IOException, NoSuchAlgorithmException {
		String auth = parseAuth(request);
		if(textUtil.isEmpty(auth)) return null;
		// Takes everything after the first colon, so "a:b:c" gives "b:c"; with no colon, indexOf
		// gives -1 and the whole decoded string is returned.
		return auth.substring(auth.indexOf(':') + 1);
	}

	/**
	 * マルチパートのアップロード時のハンドリングを行う。
	 *
	 * @param request サーブレットリクエスト
	 * @return 最終的に、TreeMap<String, Object> で返される。
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> uploadFile(HttpServletRequest request) {
		// The default limit is 2048*1024 = 2,097,152 bytes.
		return uploadFile(request, DEFAULT_MAX_FILE_UPLOAD_SIZE);
	}

	/**
	 * マルチパートのアップロード時のハンドリングを行う。
	 *
	 * @param request サーブレットリクエスト
	 * @return 最終的に、TreeMap<String, Object> で返される。
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public Map<String, Object> uploadFile(HttpServletRequest request, long maxUploadSize) {
		try {
    		RequestContext rcontext = new ServletRequestContext(request);
        	// A request that is not multipart is read through the normal parameter API and
        	// returned in the same map shape.
        	if(!FileUploadBase.isMultipartContent(rcontext)){
        		//マルチパートじゃなかったら、通常のフォームとして処理
        		TreeMap<String, Object> ret = new TreeMap<String, Object>();
        		Enumeration<String> keys = request.getParameterNames();
        		while(keys.hasMoreElements()){
        			String k = keys.nextElement();
        			String[] vs = request.getParameterValues(k);
        			if(vs == null){
        				ret.put(k, request.getParameter(k));
        				continue;
        			}
        			// Names ending in "[]" keep the whole String[], while any other name keeps
        			// only its first value, so later values of a repeated plain name are dropped.
        			if(k.endsWith("[]") || (k.endsWith("[]") && vs.length > 1)){
        				ret.put(k, vs);
        				continue;
        			} else {
        				ret.put(k, vs[0]);
        				continue;
        			}
        		}
        		return ret;
        	} else {
        		//マルチパートだったら
	            DiskFileItemFactory factory = new DiskFileItemFactory();
	            // Parts up to 2 MB stay in memory; larger ones are written to the JVM temp
	            // directory.
	            factory.setSizeThreshold(2048 * 1024);
	            factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
	            ServletFileUpload upload = new ServletFileUpload(factory);
	            // Going over the size limit throws an exception, which the catch below rethrows
	            // unchecked.
	            upload.setSizeMax(maxUploadSize);

	            // ヘッダの文字コードを指定する。
	            upload.setHeaderEncoding(uploadEncoding);

				Iterator it = upload.parseRequest(rcontext).iterator();

				// マップをつくる。
				TreeMap<String, Object> ret = new TreeMap<String, Object>();

				while(it.hasNext()){
					FileItem fi = (FileItem)it.next();

					// File parts are stored as FileItem for uploadFilePipe and form fields as
					// Strings decoded from UTF-8; a later part with the same name replaces an
					// earlier one.
					if(!fi.isFormField()) {
						ret.put(fi.getFieldName(), fi);
						continue;
					}

					if(fi.isFormField()) {
						ret.put(fi.getFieldName(), fi.getString("UTF-8"));
						continue;
					}
				}
				return ret;
			}
		} catch (Exception e){
			NyxException.logger.warn("アップロードファイル受信中にエラーが発生しました。", e);
			// Every failure, including going over the size limit, is logged and then passed on
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fileアップロードリクエストの入力ストリームをターゲットとなる
	 * 出力ストリームに書き出します。
	 *
	 * @param source Fileアップロードリクエスト
	 * @param target 書き込み先
	 */
	public void uploadFilePipe(FileItem source, OutputStream target){
		try {
			// Copies in 1 KB chunks until read returns -1.
			BufferedInputStream bin = new BufferedInputStream(source.getInputStream());
			byte[] b = new byte[1024];
			int n = 0;
			// Neither stream is closed here; errors are logged and then passed on to the caller
			// as an unchecked exception.
			while((n = bin.read(b, 0, b.length)) > 0){
				target.write(b, 0, n);
			}
			target.flush();
		} catch (Exception e){
			NyxException.logger.warn("アップロードファイル書出し中にエラーが発生しました。", e);
			throw new RuntimeException(e);
		}
    }

	/**
	 * メール送信を行います(TO指定のみ)
	 *
	 * @param smtpIp SMTPサーバーのIP
	 * @param smtpPort SMTPサーバーのポート
	 * @param from 送信元のメールアドレス
	 * @param to 送信先メールアドレス(複数可能)
	 * @param subject メール件名
	 * @param body メール本文
	 */
    public void sendmail(String smtpIp,String smtpPort, String from, String[] to,
              String subject, String body)
        throws AddressException, MessagingException, UnsupportedEncodingException{
    	// Passes null for cc and bcc, and the address loops skip null arrays.
    	sendmail(smtpIp, smtpPort, from, to, null, null, subject, body);
    }

    /**
	 * メール送信を行います(TO、CC指定)
	 *
	 * @param smtpIp SMTPサーバーのIP
	 * @param smtpPort SMTPサーバーのポート
	 * @param from 送信元のメールアドレス
	 * @param to 送信先メールアドレス(複数可能)
	 * @param cc CCのメールアドレス(複数可能)
	 * @param subject メール件名
	 * @param body メール本文
	 */
    public void sendmail(String smtpIp, String smtpPort, String from, String[] to,
    		String[] cc, String subject, String body)
        throws AddressException, MessagingException, UnsupportedEncodingException {
    	sendmail(smtpIp, smtpPort, from, to, cc, null, subject, body);
    }

    /**
	 * メール送信を行います(TO、CC、BCC指定)
	 *
	 * @param smtpIp SMTPサーバーのIP
	 * @param smtpPort SMTPサーバーのポート
	 * @param from 送信元のメールアドレス
	 * @param to 送信先メールアドレス(複数可能)
	 * @param cc CCのメールアドレス(複数可能)
	 * @param bcc BCCのメールアドレス(複数可能)
	 * @param subject メール件名
	 * @param body メール本文
	 */
    public void sendmail(String smtpIp, String smtpPort, String from, String[] to,
    		String[] cc, String[] bcc, String subject, String body)
        throws AddressException, MessagingException, UnsupportedEncodingException{

    	Properties conf = new Properties();
        conf.put("mail.host", smtpIp);
        conf.put("mail.smtp.host", smtpIp);
        conf.put("mail.smtp.port", smtpPort);
        // Both values are in milliseconds: 60 s to connect and 180 s for socket reads.
        conf.put("mail.smtp.conectiontimeout", "60000");
        conf.put("mail.smtp.timeout", "180000"); //3min
        // getDefaultInstance creates the JVM-wide default session on its first call and returns
        // that same session afterwards, so the SMTP settings from the first call stay in force for
        // later calls.
        Session session = Session.getDefaultInstance(conf, null);
        MimeMessage mimeMessage = new MimeMessage(session);

        // "from"対策
        InternetAddress fromAddr = new InternetAddress(from, "", "iso-2022-jp");
        // The sender gets an empty personal name, encoded as ISO-2022-JP.
        mimeMessage.setFrom(fromAddr);

        // "to"対策
        for(int i = 0; to != null && i < to.length; i++){
        	// Each address is parsed on its own, and bad syntax throws AddressException before
        	// anything is sent.
        	InternetAddress toAddr = new InternetAddress(to[i]);
        	mimeMessage.addRecipient(Message.RecipientType.TO, toAddr);
        }

        // "cc"対策
        for(int i = 0; cc != null && i < cc.length; i++){
        	InternetAddress toAddr = new InternetAddress(cc[i]);
        	mimeMessage.addRecipient(Message.RecipientType.CC, toAddr);
        }

        // "bcc"対策
        for(int i = 0; bcc != null && i < bcc.length; i++){
        	InternetAddress toAddr = new InternetAddress(bcc[i]);
        	mimeMessage.addRecipient(Message.RecipientType.BCC, toAddr);
        }

        // subject対策
        mimeMessage.setSubject(subject, "ISO-2022-JP");
        // Sets an RFC 822 style Date header with English day and month names, because the format
        // pattern depends on the locale.
        mimeMessage.setHeader("Date", calUtil.formatCalendar(calUtil.getCalendar(), "EEE, d MMM yyyy H:m:s Z", Locale.ENGLISH));
        mimeMessage.setHeader("X-Mailer", "JavaMailer");
        mimeMessage.setHeader("Content-Type", "text/plain; charset=\"ISO-2022-JP\"");
        mimeMessage.setText(body, "ISO-2022-JP");

        // Connects to the SMTP host from the session properties, sends to every recipient and
        // closes the connection.
        Transport.send(mimeMessage);
    }

    /**
	 * /path?query=val の形式で、URLのパスとクエリを返します。
     */
    public String createQueryPath(URL site) {
    	StringBuffer sb = new StringBuffer(site.getPath());
    	String query = site.getQuery();
    	if(!textUtil.isEmpty(query)){
    		sb.append("?");
    		sb.append(query);
    	}
    	return sb.toString();
    }

}
