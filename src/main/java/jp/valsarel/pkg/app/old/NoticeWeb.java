/*
 * Extends the content base with three data sources (auth, notice, address book), the signed-in
 * user and a shared settings map, and uses them to write notices and mail them. init must run
 * first: it looks up the sources, reads the user from the request and loads the settings. The
 * begin methods hand out connections with auto-commit off, so callers commit or roll back.
 * sendNotice checks the display dates, inserts one notice row per recipient and can pass the
 * gathered user ids to sendNoticeMail. The mail reads each recipient's address and the SMTP and
 * portal settings from the shared map.
 */
package jp.valsarel.pkg.app.old;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

/**
 * お知らせモジュール用のユーザ情報追加提供クラス。<br />
 * このクラスを継承する場合は、unique_user = NoticeWeb 以降に<br />
 * なる場合の利用を想定しています。<br />
 */
public class NoticeWeb extends SwitchContentsWeb {

	/** 認証情報ＤＳ。 */
	private DataSource authDb;
	/** お知らせＤＢ。 */
	private DataSource noticeDb;
	/** アドレス帳ＤＢ。 */
	private DataSource adrDb;
	/** ＳＳＯユーザ。 */
	private String remoteUser;
	/** 共通設定。 */
	private Map<String, String> conf = null;

	/**
	 * 初期化。
	 * @param context サーブレットコンテキスト。
	 * @param request リクエスト。
	 * @param authDsName 認証情報ＤＳ・ルックアップ名。
	 * @param noticeDsName お知らせＤＢ・ルックアップ名。
	 * @param adrDsName アドレス情報ＤＳ・ルックアップ名。
	 * @throws NamingException ＤＳ情報未設定。
	 * @throws IOException プロパティファイル入出力エラー。
	 * @throws SQLException 初期化データ取得前にコミット失敗。
	 */
	public void init(ServletContext context, HttpServletRequest request,
		String authDsName, String noticeDsName, String adrDsName)
		throws NamingException, IOException, SQLException {

		// The lookups below use the context set up by the parent init, so it has to run first.
		super.init(context);
		this.authDb = super.lookup(authDsName);
		this.noticeDb = super.lookup(noticeDsName);
		this.adrDb = super.lookup(adrDsName);
		this.remoteUser = SwitchContentsWeb.loadRemoteUser(request);

		Connection authCon = authBegin();
		// conf is loaded before the PORTAL_URL check and stays on the instance for getConfData and
		// sendNoticeMail.
		this.conf = loadPotalSetting(authCon);

		Connection con = authBegin();
		boolean cf = false;
		// The portal URL is taken from the current request only when no setting exists yet; it is
		// then saved and committed, so later inits reuse the stored value.
		if(!conf.containsKey("PORTAL_URL")) {
			conf.put("PORTAL_URL", getPotalURL(request));
			cf = true;
		}

		if(cf) {
			savePotalSetting(con, conf);
			commit(con);
		} else {
			rollback();
		}

		authCon = authBegin();
		rollback(authCon);
	}

	/**
	 * 初期化済み判定。<br>
	 * @return true/false true初期化済み。
	 */
	@Override
	public boolean isInit() {
		// remoteUser and conf are not part of this check, only the three data sources.
		return authDb != null && noticeDb != null && adrDb != null;
	}

	/**
	 * ＳＳＯユーザ取得。
	 * @return リモートユーザ。
	 */
	public String getRemoteUser() {
		return remoteUser;
	}

	/**
	 * 認証情報ＤＢコネクション取得。
	 * @throws SQLException コネクションＮＧ。
	 */
	public Connection authBegin() throws SQLException {

		// Auto-commit is turned off, so nothing written on this connection persists until the
		// caller commits.
		Connection con = getConnection(authDb);
		con.setAutoCommit(false);

		return con;
	}

	/**
	 * アドレス帳ＤＢコネクション取得。
	 * @throws SQLException コネクションＮＧ。
	 */
	public Connection adrBegin() throws SQLException {

		Connection con = getConnection(adrDb);
		con.setAutoCommit(false);
	
		return con;
	}

	/**
	 * お知らせＤＢコネクション取得。
	 * @throws SQLException コネクションＮＧ。
	 */
	public Connection noticeBegin() throws SQLException {

		Connection con = getConnection(noticeDb);
		con.setAutoCommit(false);

		return con;
	}

	/**
	 * 共通設定取得。
	 * @param name 設定名称。
	 * @return 設定値。
	 */
	public String getConfData(String name) throws SQLException {

		return conf.get(name);
	}

	/**
	 * お知らせＤＢ・ユーザ所持判定。<br />
	 * @param seq お知らせＤＢ・シーケンス。
	 * @param con お知らせＤＢコネクション。
	 * @return true 自身のお知らせ。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	public boolean isMyData(String seq, Connection con) throws SQLException {

		String ru = getRemoteUser();
		PreparedStatement st = createStatement(con,
		"select seq from m_portal_notice where seq=? and user_id=?");
		st.setString(1, seq);
		st.setString(2, ru);

		ResultSet rs = st.executeQuery();
		// True only when a notice with this seq exists and belongs to the current user; an unknown
		// seq gives false.
		boolean ret = rs.next();
		closeStatement(st);
	
		return ret;
	}

	/**
	 * メール情報補足。<br />
	 * 指定の社員コードに於けるメールアドレスを取得。<br />
	 * @param member_id 社員コード。
	 */
	public String loadMemberEMail(String member_id, Connection adrCon) throws SQLException {

		PreparedStatement st = createStatement(adrCon,
		"select email from t_memberinfo where member_id=?");
		st.setString(1, member_id);

		ResultSet rs = st.executeQuery();
		// A member with no row gives null rather than an exception; sendNoticeMail treats that as
		// an address error.
		if(!rs.next()) {
			closeStatement(st);
			return null;
		}

		String email = rs.getString("email");
		closeStatement(st);

		return email;
	}

	/**
	 * お知らせ送信。
	 * @param title 通知・件名。
	 * @param url 通知・url/見出し。
	 * @param display_start 掲載開始日。
	 * @param display_end 掲載終了日。
	 * @param message メール・メッセージ本文。
	 * @param cds 通知対象コンテキストのコード配列。null 可。
	 * @param uids 通知対象ユーザ（オペレーションユーザ）のuid配列。null 可。
	 * @param isSendmail メール送信有無。true でメール送信する。
	 * @param authCon 認証情報ＤＢコネクション。コンテキスト/ユーザ参照用に利用。
	 * @param adrCon アドレス帳ＤＢコネクション。ユーザメール取得用に利用。
	 * @return エラーメッセージ（エラー時のみ非NULL）。
	 * @throws SQLException SQL例外。
	 * @throws ParseException 日付に関する書式が不正。
	 */
	public String sendNotice(String title,	String url,
		String display_start, String display_end, String message,
		String[] cds, String[] uids, boolean isSendmail, Connection authCon, Connection adrCon)
		throws SQLException, ParseException {

		CalendarUtility calUtil = getCalUtil();
		TextUtility textUtil = getTextUtil();

		/* データ準備 */

		Calendar start = textUtil.isEmpty(display_start) ? null : calUtil.parseCalendar(display_start, "yyyy/MM/dd");
		Calendar end = textUtil.isEmpty(display_end) ? null : calUtil.parseCalendar(display_end, "yyyy/MM/dd");

		String cdSql =
		"select user_id from m_context_user where context_code=? and enable='t'";
		String insSql =
		"insert into m_portal_notice" +
		"(seq, user_id, from_user_id, display_type, display_start, display_end" +
		", display_mode, notice_date, url, title, message ) values" +
		"(nextval('m_portal_notice_seq'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement insSt = createStatement(authCon, insSql);
		// index starts at 1 and is incremented before each set, so the fixed values fill
		// parameters 2 to 10. Parameter 1, the recipient, is set per row in the loops below.
		int index = 1;

		// Today and both display dates all pass through chopDay before the comparisons, so the
		// three are compared on the same footing.
		Calendar c = calUtil.getCalendar();
		calUtil.chopDay(c);
		if(start != null) { calUtil.chopDay(start); }
		if(end != null) { calUtil.chopDay(end); }

		// Checks run in this order and the first failure wins: a start of yesterday returns the
		// start-date message even if the end is also wrong. Nothing has been inserted at this
		// point.
		if(start != null && start.before(c)) {
			return "通知期間が不正です。\\n" + "開始日が現在日より前です。";

		} else if(end != null && end.before(c)) {
			return "通知期間が不正です。\\n" + "終了日が現在日より前です。";

		} else if(start != null && end != null && end.before(start)) {
			return "通知期間が不正です。\\n" + "終了日が開始日より前です。";
		}

		/* お知らせデータ送信 */

		Timestamp ts = new Timestamp(calUtil.getCalendar().getTimeInMillis());
		Timestamp startTs = start == null ? null : new Timestamp(start.getTimeInMillis());
		Timestamp endTs = end == null ? null : new Timestamp(end.getTimeInMillis());

		index++; insSt.setString(index, getRemoteUser());
		index++; insSt.setString(index, "one");
		index++; insSt.setTimestamp(index, startTs);
		index++; insSt.setTimestamp(index, endTs);
		index++; insSt.setString(index, "visible");
		index++; insSt.setTimestamp(index, ts);
		index++; insSt.setString(index, url);
		index++; insSt.setString(index, title);
		
		// Carriage returns are dropped first. The mail body keeps real line feeds, while the
		// stored copy has each line feed replaced by the escaped text.
		message = textUtil.replace(message, "\r", "");
		String mailBody = message;
		message = textUtil.replace(message, "\n", "\\\\n");
		index++; insSt.setString(index, message);

		/* 通知対象ユーザ処理 */

		HashSet<String> toSet = new HashSet<String>();
		PreparedStatement cdSt = createStatement(authCon, cdSql);
		for(int i=0; cds != null && i<cds.length; i++) {

			cdSt.setString(1, cds[i]);
			ResultSet rs = cdSt.executeQuery();
			// A user found under two context codes gets two notice rows, one per match. The set
			// still holds the id only once, so the user receives one mail.
			while(rs.next()) {

				String uid = rs.getString("user_id");
				if(uid == null) continue;

				insSt.setString(1, uid);
				insSt.executeUpdate();
				toSet.add(uid);
			}
		}

		for(int i=0; uids != null && i<uids.length; i++) {

			// Null entries are skipped. An id that also came from a context code is inserted
			// again, but toSet keeps one copy.
			if(uids[i] == null) continue;

			insSt.setString(1, uids[i]);
			toSet.add(uids[i]);
			insSt.executeUpdate();
		}

		/* メール送信 */
		if(isSendmail) {
			// Rows already inserted stay on authCon; committing or rolling them back is up to the
			// caller. Any mail error, including an empty recipient set, becomes the returned
			// message.
			try {
				String[] to = toSet.toArray(new String[0]);
				sendNoticeMail(title, url, mailBody, to, authCon, adrCon);
			} catch(Exception e) {
				return "メール送信に失敗しました。\\n"
					 + "送信元又は送信先ユーザーのメールアドレスが正しく設定されていません。\\n"
					 + "社員情報一覧にてメールアドレスを確認してください。";
			}
		}

		closeStatement(insSt);
		closeStatement(cdSt);

		// null signals success; every error path returns a message string instead.
		return null;
	}

	/**
	 * お知らせメール送信。<br />
	 * @param to_member_id 送信社員Id。
	 * @param adrCon アドレス帳ＤＢ。
	 * @throws SQLException アドレスＤＢアクセス異常。
	 * @throws UnsupportedEncodingException 日本語コーディング
	 * @throws AddressException メールアドレス書式異常。
	 * @throws MessagingException メール送信障害。
	 */
	protected void sendNoticeMail(String title, String url, String message,
		String[] to_member_id, Connection authCon, Connection adrCon) throws SQLException,
		UnsupportedEncodingException, AddressException, MessagingException {

		// An empty list is an error, so sendNotice with mail on and no recipients reports a mail
		// failure.
		if(to_member_id == null || to_member_id.length <= 0) {
			throw new AddressException("to_member_id is null or empty.");
		}

		String[] to = new String[to_member_id.length];
		TextUtility textUtil = getTextUtil();
	
		// The whole send stops at the first member with an empty id or no email address. Nothing
		// is sent to the others.
		for(int i=0; i<to.length; i++) {

			if(textUtil.isEmpty(to_member_id[i])) {
				throw new AddressException("to_member_id's collection " + i + " is null or empty.");
			}

			to[i] = loadMemberEMail(to_member_id[i], adrCon);

			if(textUtil.isEmpty(to[i])) {
				throw new AddressException("member_id='" + to_member_id[i] + "' email not found.");
			}
		}

		String from = loadMemberEMail(getRemoteUser(), adrCon);

		StringBuilder body = new StringBuilder();
		body.append(loadUserName(getRemoteUser(), authCon));
		body.append("さんより通知があります。\n");
		body.append("===============================================================\n");
		body.append("[ ");
		body.append(url);
		body.append(" ]\n");
		body.append("---------------------------------------------------------------\n");
		body.append(message);
		body.append("\n\n===============================================================\nSecure-Switch Portal : ");
		body.append(conf.get("PORTAL_URL"));
		body.append("\n");

		// The SMTP host, port and portal URL come from the settings map loaded in init.
		super.sendmail(conf.get("SMTPSV_IP"), conf.get("SMTPSV_PORT"),
			from, to, "[SWC-Portal-Notice] " + title, body.toString());
	}
}
