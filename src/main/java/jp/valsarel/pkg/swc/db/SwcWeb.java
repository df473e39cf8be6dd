/*
 * Base for web-facing business classes: the first init on an instance fetches the "swcManager"
 * bean from the Spring web application context, initializes it with that context and records the
 * user parsed from the request. Later init calls return at once. Subclasses then reach the
 * manager, user and utilities through the getters. redirectError answers with a small HTML page
 * whose script shows an alert and steps back in history.
 */
package jp.valsarel.pkg.swc.db;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.NumberUtility;
import jp.valsarel.common.util.TextUtility;
import jp.valsarel.common.util.WebUtility;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 業務Web基底クラス
 * 概要:<br/>
 * <ul>
 * <li>パッケージ初回実行
 * <li>付与ツールの取得
 * </ul>
 * 
 */
public abstract class SwcWeb {
	/** パッケージ管理 */
	private SwcManager swcManager = null;
	/** Webユーティリティ */
	private WebUtility webUtil = new WebUtility();

	/** リモートユーザ */
	private String remoteUser = "";

	/**
	 * パッケージ環境の準備<br/>
	 * Pseudo
	 * <p>Singletonのinit発行
	 * @param httpReq [in]
	 * @param ctx [in]
	 * @throws NyxException
	 * @throws IOException
	 */
	public void init(HttpServletRequest httpReq, ServletContext ctx) throws NyxException, IOException {
		// The remote user is recorded only from the request of the first call on this instance.
		if (swcManager != null) {
			return;
		}
		WebApplicationContext appCtx = WebApplicationContextUtils.getWebApplicationContext(ctx);
		swcManager = (SwcManager)appCtx.getBean("swcManager");
		swcManager.init(appCtx);
		
		remoteUser = webUtil.parseRequestUser(httpReq);	
	}

	/**
	 * エラーリダイレクト<br/>
	 * サーブレットステータスは正常とし、レスポンスに直接スクリプト(alert/back)を出力する<br/>
	 * @param res [in] HttpServletResponse
	 * @throws IOException
	 */
	public void redirectError(HttpServletResponse res, String title, String message) throws IOException {
		PrintWriter out = res.getWriter();
		out.write("<html><script>\n");
		// The escaped "\\n" reaches the script as \n inside the literal, so the alert shows the
		// title and the message on separate lines.
		out.write("alert('"+escapeJs(title)+"\\n"+escapeJs(message)+"');\n");
		out.write("history.back();\n");
		out.write("</script><body></body></html>\n");
	}

	/** JavaScript文字列リテラル用のエスケープ */
	private static String escapeJs(String s) {
		if (s == null) {
			// A null argument yields the text "null", so the alert shows it literally.
			return String.valueOf(s);
		}
		// Backslashes are doubled first so the backslashes added later are not doubled again; for
		// example, a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
	}

	/** システムマネージャの取得 */
	public SwcManager getAppManager() { return swcManager; }
	/** リモートユーザ取得 */
	public String getRemoteUser() { return remoteUser; }
	/** Webユーティリティの取得 */
	public WebUtility getWebUtil() { return webUtil; }
	/** 文字列ユーティリティの取得 */
	public TextUtility getTextUtil() { return this.webUtil.textUtil; }
	/** 数値ユーティリティの取得 */
	public NumberUtility getNumUtil() { return this.webUtil.numUtil; }
}
