/*
 * Base class for servlet-side content handlers. It keeps a JNDI context to look up data sources
 * and hands out JDBC connections. Each PreparedStatement made through createStatement(con, sql) is
 * recorded under its connection in statementMap, so commit or rollback can close those statements
 * together with the connection. It also reads and writes the m_portal_setting name/value table,
 * builds server and portal URLs, and extracts the Basic-auth user name. Further helpers turn a
 * request into a parameter/upload map, send ISO-2022-JP mail and render exception chains as HTML.
 * The expected order is init, then lookup and getConnection, then statements, then commit or
 * rollback for each connection.
 */
package jp.valsarel.pkg.app.old;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.NumberUtility;
import jp.valsarel.common.util.TextUtility;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import java.util.Base64;

/**
 * Contents Template
 */
public abstract class SwitchContentsWeb implements Serializable {

  /** コンフィグ名：BASEURL */
  public static final String CONF_NAME_BASE_URL = "BASE_URL";

  /** コンフィグ名：SMTP Server のIPアドレス */
  protected static final String CONF_NAME_SMTPSV_IP = "SMTPSV_IP";

  /** コンフィグ名：SMTP Server のポート番号 */
  protected static final String CONF_NAME_SMTPSV_PORT = "SMTPSV_PORT";

  /** コンフィグ名：Portal のURL */
  protected static final String CONF_NAME_PORTAL_URL = "PORTAL_URL";

  /** {@link DatabaseMetaData#getDatabaseProductName} の戻り値である「PostgreSQL」を表す定数 */
  private static final String DB_PRODUCT_NAME_PGSQL = "PostgreSQL";

  /** {@link DatabaseMetaData#getDatabaseProductName} の戻り値である「MySQL」を表す定数 */
  private static final String DB_PRODUCT_NAME_MYSQL = "MySQL";

  /** {@link DatabaseMetaData#getDatabaseProductName} の戻り値である「Apache Derby」を表す定数 */
  private static final String DB_PRODUCT_NAME_DERBY = "Apache Derby";

  /** ファイルアップロード時のエンコーディング名 */
  private static String uploadEncoding = "Windows-31J";

  /** サーブレットがロードしたPreparedStatementのリスト */
  private HashMap<Connection, ArrayList<PreparedStatement>> statementMap = new HashMap<Connection, ArrayList<PreparedStatement>>();

  /** データソースのルートコンテキスト */
  private Context dsContext = null;

  /** 日付関係ユーティリティ */
  private CalendarUtility calUtil = null;

  /** 数字関係ユーティリティ */
  private NumberUtility numUtil = null;

  /** 文字列関係ユーティリティ */
  private TextUtility textUtil = null;

  /** アップロードファイルの最大サイズ */
  public static final long DEFAULT_MAX_FILE_UPLOAD_SIZE = 1024 * 500;

  /** {@link #getConnection(DataSource)}でDB接続を試行するための試行回数 */
  private static final int CONNECTION_RETRY_COUNT = 5;

  /** base64デコーダ */
  public static final Base64.Decoder base64Decoder = Base64.getMimeDecoder();

  /**
   * コンストラクタ
   */
  public SwitchContentsWeb() {
    super();
  }

  /**
   * サーブレット初期化
   * 
   * @param servlet コンテキスト
   */
  public void init(ServletContext servlet) {

    try {
      String encoding = servlet.getInitParameter("UPLOAD_ENCODING");
      // A missing init parameter keeps the current value. The field is static, so the last init
      // call on any instance sets the encoding that every uploadFile call uses.
      uploadEncoding = encoding != null ? encoding : uploadEncoding;

    } catch (Exception e) {
      // The failure is only logged, so init still goes on to create the InitialContext below.
      servlet.log("web.xml loading failed.", e);
    }

    try {
      // lookup depends on this context; if construction fails, dsContext stays null.
      dsContext = new InitialContext();

    } catch (Exception e) {
      servlet.log("InitialContext failed", e);
    }
  }

  /** @return アップロードファイルのエンコーディング名を返す */
  public static String getUploadEncoding() {
    return uploadEncoding;
  }

  /**
   * 新しい接続を生成して返す
   * 
   * @param ds このインスタンスを生成するドライバのConnectionを生成するデータソース
   * @return データベース接続インスタンス
   * @throws SQLException 接続に失敗した
   */
  protected Connection getConnection(DataSource ds) throws SQLException {
    Connection con = null;
    Exception e = null;

    // 対応ドライバへのDB接続の取得を試みる
    for (int i = 0; con == null && i < CONNECTION_RETRY_COUNT; i++) {
      try {
        // Up to CONNECTION_RETRY_COUNT (5) attempts are made, stopping at the first non-null
        // connection. Only the last exception is kept.
        con = ds.getConnection();

        // An empty list is registered up front so that commit(con), rollback(con) and rollback()
        // all find the connection even if no statement is created. The containsKey check keeps an
        // existing list if the pool returns the same Connection object again.
        if (!statementMap.containsKey(con)) {
          statementMap.put(con, new ArrayList<PreparedStatement>());
        }

      } catch (Exception ex) {
        // スタックトレースを保存
        e = ex;
      }
    }

    // ループ後にも失敗している場合は接続エラーとみなす
    if (con == null && e != null) {
      // Reached only when all five attempts threw. The last failure is chained as the cause, so
      // toExceptionHtml prints it under "Cause by".
      SQLException se = new SQLException(e.getMessage());
      se.initCause(e);
      throw se;
    }

    // If every attempt returned null without throwing, e stays null and null is returned instead
    // of an exception.
    return con;
  }

  /**
   * サーバ上の既定のデータソースを取得する
   * 
   * @param dsName ルートコンテキストからの相対JNDI名
   * @return データソース
   * @throws NamingException ネーミングに失敗した
   */
  protected DataSource lookup(String dsName) throws NamingException {
    // The name is resolved against the InitialContext made in init. A bound object that is not a
    // DataSource fails the cast with ClassCastException.
    return (DataSource) dsContext.lookup(dsName);
  }

  /**
   * DBメタデータの取得
   * 
   * @param con コネクション
   * @return コネクションのDBメタデータ
   * @throws SQLException 以下の場合にスローされます。
   *           <ul>
   *           <li>DatabaseMetaDataの取得に失敗した」</li>
   *           </ul>
   */
  protected DatabaseMetaData loadDbMeta(Connection con) throws SQLException {
    return con.getMetaData();
  }

  /**
   * 利用DBがPostgreSQLか判定する
   * 
   * @param dbMeta DatabaseMetaData のインスタンス
   * @return Databaseがpostgresの場合は true
   * @throws SQLException 以下の場合にスローされます。
   *           <ul>
   *           <li>DatabaseMetaData#getProductNameが失敗した」</li>
   *           </ul>
   */
  protected boolean isDbProductPgSQL(DatabaseMetaData dbMeta) throws SQLException {
    // Exact, case-sensitive comparison with the driver-reported product name. The MySQL and Derby
    // checks below work the same way.
    return DB_PRODUCT_NAME_PGSQL.equals(dbMeta.getDatabaseProductName());
  }

  /**
   * 利用DBがMySQLか判定する
   * 
   * @param dbMeta DatabaseMetaData のインスタンス
   * @return Databaseがmysqlの場合は true
   * @throws SQLException 以下の場合にスローされます。
   *           <ul>
   *           <li>DatabaseMetaData#getProductNameが失敗した」</li>
   *           </ul>
   */
  protected boolean isDbProductMySQL(DatabaseMetaData dbMeta) throws SQLException {
    return DB_PRODUCT_NAME_MYSQL.equals(dbMeta.getDatabaseProductName());
  }

  /**
   * 利用DBがDerbyか判定する
   * 
   * @param dbMeta DatabaseMetaData のインスタンス
   * @return Databaseがderbyの場合は true
   * @throws SQLException 以下の場合にスローされます。
   *           <ul>
   *           <li>DatabaseMetaData#getProductNameが失敗した」</li>
   *           </ul>
   */
  protected boolean isDbProductDerby(DatabaseMetaData dbMeta) throws SQLException {
    return DB_PRODUCT_NAME_DERBY.equals(dbMeta.getDatabaseProductName());
  }

  /**
   * マクロ置換済みのコマンドからSQLステートメントを生成する
   * 
   * @param macroedSql マクロ置換ずみコマンド文字列
   * @param con コネクション
   * @return SQLステートメント
   * @throws SQLException SQL実行に失敗した。
   */
  public PreparedStatement createStatement(Connection con, String macroedSql) throws SQLException {
    // The statement is recorded under its connection so commit or rollback closes it. Callers may
    // close it earlier through closeStatement, which also drops it from the list.
    PreparedStatement ret = con.prepareStatement(macroedSql);

    if (statementMap.containsKey(con)) {
      ArrayList<PreparedStatement> list = statementMap.get(con);
      list.add(ret);

    } else {
      ArrayList<PreparedStatement> list = new ArrayList<PreparedStatement>();
      list.add(ret);
      statementMap.put(con, list);
    }

    return ret;
  }

  /**
   * 通常のSQLステートメント(非準備文)を生成する
   * 
   * @param con コネクション
   * @return SQLステートメント
   * @throws SQLException SQL実行に失敗した。
   */
  public Statement createStatement(Connection con) throws SQLException {
    // Plain statements are not recorded in statementMap, so the caller must close them.
    return con.createStatement();
  }
  /**
   * コミットしてコネクションを閉じる。
   * 
   * @param con クローズするデータベース接続オブジェクト
   * @throws SQLException SQL実行に失敗した。
   */
  public void commit(Connection con) throws SQLException {

    // Commit runs first. If it throws, nothing below runs, and the connection and its statements
    // stay tracked for rollback() to clean up.
    con.commit();

    if (statementMap.containsKey(con)) {

      ArrayList<PreparedStatement> list = statementMap.get(con);
      int n = list.size();

      for (int i = 0; i < n; i++) {
        PreparedStatement st = list.get(i);
        // A close failure here propagates, skipping the map removal and con.close.
        st.close();
      }

      // Removing the entry ends tracking, so rollback() will not touch this connection again.
      statementMap.remove(con);
    }

    con.close();
  }

  /**
   * ロールバックしてコネクションを閉じる。
   * 
   * @param con クローズするデータベース接続オブジェクト
   * @throws SQLException SQL実行に失敗した。
   */
  public void rollback(Connection con) throws SQLException {

    try {
      // Unlike commit, every step here swallows its exception so that statement and connection
      // cleanup always continues.
      con.rollback();
    } catch (Exception e) {
    }

    if (statementMap.containsKey(con)) {

      ArrayList<PreparedStatement> list = statementMap.get(con);
      int n = list.size();

      for (int i = 0; i < n; i++) {
        PreparedStatement st = list.get(i);
        try {
          st.close();
        } catch (Exception e) {
        }
      }

      statementMap.remove(con);
    }

    try {
      con.close();
    } catch (Exception e) {
    }
  }

  /**
   * 管理している全ての接続をロールバックしてクローズする。
   * 
   * @throws SQLException SQL実行に失敗した。
   */
  public void rollback() throws SQLException {

    // For each tracked connection, its statements are closed first, then it is rolled back and
    // closed. Each step's errors are ignored so one broken connection does not stop the rest.
    Iterator<Connection> it = statementMap.keySet().iterator();

    while (it.hasNext()) {
      Connection con = it.next();

      ArrayList<PreparedStatement> list = statementMap.get(con);
      if (list == null) {
        continue;
      }

      int n = list.size();

      for (int i = 0; i < n; i++) {
        PreparedStatement st = list.get(i);
        try {
          st.close();
        } catch (Exception e) {
        }
      }

      try {
        con.rollback();
      } catch (Exception e) {
      }

      try {
        con.close();
      } catch (Exception e) {
      }
    }

    // Cleared after the loop instead of removing inside it, which would make the iterator throw
    // ConcurrentModificationException.
    statementMap.clear();
  }

  /**
   * ステートメントを管理リストから外してクローズする
   * 
   * @param st 開いているSQLステートメント
   * @throws SQLException SQL実行に失敗した。
   */
  public void closeStatement(PreparedStatement st) throws SQLException {
    try {

      // If the connection has no tracked list, list.remove throws NullPointerException. The catch
      // still closes the statement, and an error from that second close propagates.
      Connection con = st.getConnection();

      ArrayList<PreparedStatement> list = statementMap.get(con);
      list.remove(st);

      st.close();

    } catch (Exception e) {
      st.close();
    }
  }

  /**
   * ユーザID からユーザ名 を引く
   * 
   * @param user_id ユーザID
   * @param con コネクション
   * @return ユーザ名
   * @throws SQLException 失敗した。
   */
  public String loadUserName(String user_id, Connection con) throws SQLException {

    // The ResultSet is released through closeStatement. When no row matches, the user_id itself is
    // returned as the name.
    PreparedStatement st = createStatement(con, "select user_name from m_user where user_id=?");
    st.setString(1, user_id);
    ResultSet rs = st.executeQuery();

    if (!rs.next()) {
      closeStatement(st);
      return user_id;
    }

    String uname = rs.getString("user_name");
    closeStatement(st);
    return uname;
  }

  /**
   * コード から コンテキスト名 を引く
   * 
   * @param context_code コンテキストコード
   * @param con コネクション
   * @return コンテキスト名
   * @throws SQLException 失敗した。
   */
  public String loadContextName(int context_code, Connection con) throws SQLException {

    PreparedStatement st = createStatement(con, "select context_name from m_context where context_code=?");
    st.setInt(1, context_code);
    ResultSet rs = st.executeQuery();

    if (!rs.next()) {
      closeStatement(st);
      // A missing code falls back to its decimal text, e.g. 12 gives "12".
      return String.valueOf(context_code);
    }

    String context_name = rs.getString("context_name");
    closeStatement(st);
    return context_name;
  }

  /**
   * データベースに格納された設定をロードする
   * 
   * @param con データベース接続オブジェクト
   * @return コンフィグ
   * @throws SQLException SQL実行に失敗した。
   */
  public Map<String, String> loadPotalSetting(Connection con) throws SQLException {

    HashMap<String, String> conf = new HashMap<String, String>();

    PreparedStatement st = createStatement(con, "select * from m_portal_setting");
    ResultSet rs = st.executeQuery();
    TextUtility textUtil = getTextUtil();

    while (rs.next()) {

      String name = rs.getString("name");
      String value = rs.getString("value");

      // 名称が設定されていないのはおかしいのでスキップ
      if (textUtil.isEmpty(name)) {
        continue;
      }

      conf.put(name, value);
    }

    closeStatement(st);

    return conf;
  }

  /**
   * データベースに現在のコンフィグを保存する
   * 
   * @param con データベース接続オブジェクト
   * @param conf コンフィグ
   * @throws SQLException SQL実行に失敗した。
   */
  protected void savePotalSetting(Connection con, Map<String, String> conf) throws SQLException {

    Iterator<String> keys = conf.keySet().iterator();
    // Both statements are prepared once and reused with new parameters for every key.
    PreparedStatement upSt = createStatement(con, "update m_portal_setting set value=? where name=?");
    PreparedStatement inSt = createStatement(con, "insert into m_portal_setting values(?, ?)");

    while (keys.hasNext()) {

      String k = keys.next();
      String v = conf.get(k);

      upSt.setString(1, v);
      upSt.setString(2, k);

      // Works as an upsert: for example, a key not yet in the table updates 0 rows, so the insert
      // below adds it.
      int n = upSt.executeUpdate();

      // 更新対象の行が無い場合は追加する
      if (n <= 0) {

        // The insert passes name then value by position, so it relies on the table's column order
        // being name, value.
        inSt.setString(1, k);
        inSt.setString(2, v);

        inSt.executeUpdate();
      }
    }

    closeStatement(upSt);
    closeStatement(inSt);
  }

  /**
   * サーバへの接続に使われたURLを生成する
   * 
   * @param request パラメータリクエスト
   * @return フォワードするURL
   */
  public String getServerURL(HttpServletRequest request) {

    StringBuffer url = new StringBuffer();
    String schema = request.getScheme();
    int port = request.getServerPort();

    if (("http".equals(schema) && port == 80) || ("https".equals(schema) && port == 443)) {
      url.append(schema);
      url.append("://");
      url.append(request.getServerName());

    } else {
      url.append(schema);
      url.append("://");
      url.append(request.getServerName());
      url.append(":");
      url.append(port);
    }

    return url.toString();
  }

  /**
   * ポータルページへのリンク先
   * 
   * @param request パラメータリクエスト
   * @return フォワードするURL
   */
  public String getPotalURL(HttpServletRequest request) {
    return getServerURL(request) + "/portal/";
  }

  /**
   * @return ユーティリティを遅延ロードして返却する
   */
  public CalendarUtility getCalUtil() {

    // Created on the first call and then reused for the life of this instance. The number and text
    // getters work the same way.
    if (calUtil != null) {
      return calUtil;
    }

    calUtil = new CalendarUtility();
    return calUtil;
  }

  /**
   * @return ユーティリティを遅延ロードして返却する
   */
  public NumberUtility getNumUtil() {

    if (numUtil != null) {
      return numUtil;
    }

    numUtil = new NumberUtility();
    return numUtil;
  }

  /**
   * @return ユーティリティを遅延ロードして返却する
   */
  public TextUtility getTextUtil() {

    if (textUtil != null) {
      return textUtil;
    }

    textUtil = new TextUtility();
    return textUtil;
  }

  /**
   * 初期化済みか
   * 
   * @return 初期化済みの場合は <code>true</code>
   */
  public abstract boolean isInit();

  /**
   * Basic 認証されたユーザ名を取得する
   * 
   * @param request リクエストインスタンス
   * @return ユーザ名
   * @throws IOException セキュリティトークンが不正な形式
   */
  public static String loadRemoteUser(HttpServletRequest request) throws IOException {

    // 認証ヘッダ情報の取得
    String authHeader = request.getHeader("Authorization");

    // The check uses contains rather than startsWith, so the text after the first "Basic " is
    // taken wherever it occurs. Requests without the header return null.
    if (authHeader == null || !authHeader.contains("Basic ")) {

      // 認証してない場合は nullを返す
      return null;
    }

    // Basic 認証の場合は「ユーザ名:パスワード」をデコードする
    String auth = authHeader.substring(authHeader.indexOf("Basic ") + "Basic ".length());
    // The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks. The
    // bytes become a String in the platform default charset.
    auth = new String(base64Decoder.decode(auth));

    // The user name is the text before the first colon; decoded "user:pass" gives "user".
    return auth.substring(0, auth.indexOf(':'));
  }

  /**
   * ファイルアップロードを行うユーティリティメソッド
   * 
   * @param servlet サーブレットコンテキスト（ログ出力、実パス取得に使用）
   * @param request パラメータリクエスト
   * @return アップロードファイルのFileItemインスタンス（0件の場合はサイズ0件のコレクション）
   */
  public static Map<String, Object> uploadFile(ServletContext servlet, HttpServletRequest request) {
    // Uses the default limit of 1024 * 500 = 512000 bytes for the whole request.
    return uploadFile(servlet, request, DEFAULT_MAX_FILE_UPLOAD_SIZE);
  }

  /**
   * ファイルアップロードを行うユーティリティメソッド
   * 
   * @param servlet サーブレットコンテキスト（ログ出力、実パス取得に使用）
   * @param request パラメータリクエスト
   * @param maxUploadSize 想定最大ファイルサイズ
   * @return アップロードファイルのFileItemインスタンス（0件の場合はサイズ0件のコレクション）
   */
  public static Map<String, Object> uploadFile(ServletContext servlet, HttpServletRequest request, long maxUploadSize) {

    try {
      // リクエストがマルチパートでない場合、通常のリクエストとして処理する
      RequestContext rcontext = new ServletRequestContext(request);

      // For a non-multipart request, the map holds ordinary request parameters as String or
      // String[] values.
      if (!ServletFileUpload.isMultipartContent(rcontext)) {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        Enumeration<String> keys = request.getParameterNames();
        while (keys.hasMoreElements()) {
          String k = keys.nextElement();
          String[] vs = request.getParameterValues(k);
          if (vs != null) {
            // Names ending in "[]" keep the whole value array; any other name keeps only its first
            // value. For example, tag[]=a&tag[]=b gives {"a","b"}, while id=1&id=2 gives "1".
            if (k.endsWith("[]") || (k.endsWith("[]") && vs.length > 1)) {
              ret.put(k, vs);
            } else {
              ret.put(k, vs[0]);
            }
          } else {
            // Fallback used when getParameterValues returns null for a listed name.
            ret.put(k, request.getParameter(k));
          }
        }
        return ret;
      }

      // 以下、ファイルのアップロード処理を実行
      DiskFileItemFactory factory = new DiskFileItemFactory();

      // テンポラリファイルに保存
      factory.setSizeThreshold(1024 * 1024 * 2);

      // The temp directory comes from the REPOSITORY_PATH init parameter, defaulting to
      // "/WEB-INF/upfile", and is mapped to a disk path with getRealPath. Items larger than 2 MiB
      // (2097152 bytes) go to files there; smaller ones stay in memory.
      String repositoryPath = servlet.getInitParameter("REPOSITORY_PATH");
      repositoryPath = repositoryPath == null ? "/WEB-INF/upfile" : repositoryPath;

      // テンポラリファイル出力ディレクトリを指定
      factory.setRepository(new File(servlet.getRealPath(repositoryPath)));

      ServletFileUpload upload = new ServletFileUpload(factory);
      // A request larger than this limit makes parseRequest throw, which ends in the
      // RuntimeException below.
      upload.setSizeMax(maxUploadSize);
      // Part headers, including file names, are decoded with the static encoding set in init.
      upload.setHeaderEncoding(SwitchContentsWeb.getUploadEncoding());

      Iterator it = upload.parseRequest(rcontext).iterator();
      HashMap<String, Object> ret = new HashMap<String, Object>();

      while (it.hasNext()) {
        FileItem fi = (FileItem) it.next();

        // File parts are stored as FileItem and form fields as UTF-8 strings. A repeated field
        // name keeps only its last item, unlike the array handling in the non-multipart branch.
        if (!fi.isFormField()) {

          // ファイルが選択されている場合
          ret.put(fi.getFieldName(), fi);

        } else if (fi.isFormField()) {

          // Text の文字列を取得して格納
          ret.put(fi.getFieldName(), fi.getString("UTF-8"));
        }
      }

      return ret;

    } catch (Exception e) {
      servlet.log("アップロードファイル受信中にエラーが発生しました。", e);
      // The error is logged, then rethrown unchecked, so callers receive a RuntimeException that
      // wraps the cause.
      throw new RuntimeException(e);
    }
  }

  /**
   * アップロードされたファイルを出力先に書き出すユーティリティメソッド
   * 
   * @param servlet サーブレットコンテキスト（ログ出力に使用）
   * @param source アップロードされたFSデータのFileItem
   * @param target 書き出し先のOutputStream
   */
  public void uploadFilePipe(ServletContext servlet, FileItem source, OutputStream target) {

    try {

      BufferedInputStream bin = new BufferedInputStream(source.getInputStream());
      byte[] b = new byte[1024];
      int n = 0;

      // ファイルデータの読み込みと書き出し
      while ((n = bin.read(b, 0, b.length)) > 0) {
        // Copies in 1024-byte chunks until read returns -1, which ends the loop at end of stream.
        target.write(b, 0, n);
      }

      // The target is flushed but left open for the caller.
      target.flush();

    } catch (Exception e) {
      // Errors are only logged, so the caller receives no exception even after a partial copy.
      servlet.log("アップロードファイル書出し中にエラーが発生しました。", e);
    }
  }

  /**
   * SMTPサーバにプロパティ設定の上、mailを送信
   * 
   * @param smtpIp SMTPサーバのIPアドレスまたはFQDN
   * @param smtpPort SMTPサーバのポート番号
   * @param from 送信元のメールアドレス
   * @param to 送信先のメールアドレス
   * @param subject 件名
   * @param body 本文
   * @throws AddressException メールアドレスが不正な場合
   * @throws MessagingException メッセージスロー例外
   * @throws UnsupportedEncodingException 動作しない文字コード
   */
  protected void sendmail(String smtpIp, String smtpPort, String from, String[] to, String subject, String body) throws AddressException, MessagingException,
      UnsupportedEncodingException {

    // The host goes into both mail.host and mail.smtp.host. Timeouts are in milliseconds: 60 s to
    // connect and 180 s per socket read.
    Properties conf = new Properties();
    conf.put("mail.host", smtpIp);
    conf.put("mail.smtp.host", smtpIp);
    conf.put("mail.smtp.port", smtpPort);
    conf.put("mail.smtp.connectiontimeout", "60000");
    conf.put("mail.smtp.timeout", "180000");

    Session session = Session.getInstance(conf, null);
    MimeMessage mimeMessage = new MimeMessage(session);
    // The sender gets an empty personal name, encoded as iso-2022-jp.
    mimeMessage.setFrom(new InternetAddress(from, "", "iso-2022-jp"));

    // Each address is added as a TO recipient. A malformed one throws AddressException before
    // anything is sent.
    for (int i = 0; i < to.length; i++) {
      InternetAddress toAddr = new InternetAddress(to[i]);
      mimeMessage.addRecipient(Message.RecipientType.TO, toAddr);
    }

    CalendarUtility calUtil = getCalUtil();

    mimeMessage.setSubject(subject, "ISO-2022-JP");
    // The pattern writes hour, minute and second without zero padding. The English locale keeps
    // day and month names in English whatever the server locale is.
    mimeMessage.setHeader("Date", calUtil.formatCalendar(calUtil.getCalendar(), "EEE, d MMM yyyy H:m:s Z", Locale.ENGLISH));
    mimeMessage.setHeader("X-Mailer", "JavaMailer");
    mimeMessage.setHeader("Content-Type", "text/plain; charset=\"ISO-2022-JP\"");
    mimeMessage.setText(body, "ISO-2022-JP");
    // Connects to the host and port set in the session properties and sends the message in one
    // call.
    Transport.send(mimeMessage);
  }

  /**
   * エラーを出力してヒストリーを戻る
   * 
   * @param res コンテキストのレスポンス
   * @param title エラーメッセージタイトル
   * @param message エラーメッセージ
   * @throws IOException 例外
   */
  public void redirectError(HttpServletResponse res, String title, String message) throws IOException {

    PrintWriter out = res.getWriter();

    out.write("<html><script>\n");
    // The Java literal "\\n" emits a backslash-n in the script, so the alert shows the title and
    // the message on two lines.
    out.write("alert('" + title + "\\n" + message + "');\n");
    out.write("history.back();\n");
    out.write("</script><body></body></html>\n");
  }

  /**
   * 例外をHTMLに変換する
   * 
   * @param e 例外
   * @return HTML用文字列
   */
  public String toExceptionHtml(Throwable e) {
    // The public overload always wraps the output in a left-aligned div with a pre block.
    return toExceptionHtml(e, true);
  }

  /**
   * 例外をHTMLに変換する
   * 
   * @param e 例外
   * @param isTag タグで包むか
   * @return HTML用文字列
   */
  private String toExceptionHtml(Throwable e, boolean isTag) {

    StringBuffer sb = new StringBuffer();

    if (isTag) {
      sb.append("<div align=\"left\"><pre>\n");
    }

    // Each frame below prints as "\tat pkg.Cls#method(Cls.java:42)", or with "Unknown" in the
    // parentheses when the file name is absent.
    sb.append(e.getClass().toString());
    sb.append(": ");
    sb.append(e.getMessage());
    sb.append("\n");

    StackTraceElement[] elem = e.getStackTrace();

    for (int i = 0; i < elem.length; i++) {

      sb.append("\tat ");
      sb.append(elem[i].getClassName());
      sb.append("#");
      sb.append(elem[i].getMethodName());
      sb.append("(");

      String fn = elem[i].getFileName();

      if (fn != null) {
        sb.append(elem[i].getFileName());
        sb.append(":");
        sb.append(elem[i].getLineNumber());
      } else {
        sb.append("Unknown");
      }

      sb.append(")");
      sb.append("\n");
    }

    // Cause byもあれば書き出し
    Throwable t = e.getCause();

    if (t != null) {
      sb.append("Cause by\n");
      // Recurses with isTag false, so only the outermost call adds the div/pre wrapper. Each cause
      // in the chain is appended after its own "Cause by" line.
      sb.append(toExceptionHtml(t, false));
    }

    if (isTag) {
      sb.append("</pre></div>\n");
    }

    return sb.toString();
  }

}
