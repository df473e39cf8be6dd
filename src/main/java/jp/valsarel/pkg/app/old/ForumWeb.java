package jp.valsarel.pkg.app.old;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * 掲示板モジュール用のユーザ情報追加提供クラス。<br />
 * t_category 以下の掲示板データが unique_user となるモジュールは<br />
 * このクラスを利用すること。
 */
public class ForumWeb extends NoticeWeb {
	/* ＤＢ情報 */

	/**
	 * ＨＯＴ・カウント・値。
	 */
	public static final int HOT_COUNT_VALUE = 100;
	/** 掲示板DB。 */
	private DataSource forumDb;

	/**
	 * 初期化。
	 * @param context サーブレットコンテキスト。
	 * @param request リクエスト。
	 * @param authDsName 認証情報ＤＳ・ルックアップ名。
	 * @param noticeDsName お知らせＤＢ・ルックアップ名。
	 * @param forumDsName 掲示板情報ＤＳ・ルックアップ名。
	 * @param adrDsName アドレス情報ＤＳ・ルックアップ名。
	 * @throws NamingException ＤＳ情報未設定。
	 * @throws IOException プロパティファイル入出力エラー。
	 * @throws SQLException 初期化データ取得前にコミット失敗。
	 */
	public void init(ServletContext context, HttpServletRequest request,
		String authDsName, String noticeDsName,	String forumDsName,
		String adrDsName) throws NamingException, IOException, SQLException {

		// The parent initialises the auth, notice and address sources and the remote user first;
		// the forum source is looked up only after that.
		super.init(context, request, authDsName, noticeDsName, adrDsName);

		forumDb = super.lookup(forumDsName);
	}

	/**
	 * 掲示板ＤＢコネクション取得。
	 * @throws SQLException コネクションＮＧ。
	 */
	public Connection forumBegin() throws SQLException {

		// Auto-commit is switched off, so every write made through this connection stays pending
		// until the caller commits or rolls back.
		Connection con = getConnection(forumDb);
		con.setAutoCommit(false);
	
		return con;
	}

	/* ＤＢ情報取得処理 */

	/**
	 * カテゴリ・オーナーフラグ取得。<br />
	 * アプリケーション・カテゴリは掲示板の最上位で、<br />
	 * 全ての掲示板データ(フォーラム)を内包します。<br />
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param category_id アプリケーション・カテゴリＩＤ。
	 * @return true/false オーナーか否か。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	public boolean loadCategoryOwner(Connection forumCon, String category_id) throws SQLException {

		PreparedStatement catOwnBLSt = createStatement(forumCon,
		"select * from t_category_owner where category_id=? and user_id=?");
		catOwnBLSt.setString(1, category_id);
		// Membership is always checked for the remote user captured at init, never for a user
		// passed in, so a null remote user matches no row.
		catOwnBLSt.setString(2, getRemoteUser());
		ResultSet catOwnBLRs = catOwnBLSt.executeQuery();
		// Any matching row counts as ownership; the selected columns are never read and duplicate
		// rows give the same answer.
		boolean catOwnBL = catOwnBLRs.next();
		catOwnBLSt.close();

		return catOwnBL;
	}

	/**
	 * フォーラム・オーナーフラグ取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @return true/false オーナーか否か。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	protected boolean loadForumOwner(Connection forumCon, String forum_id) throws SQLException {

		PreparedStatement forumOwnBLSt = createStatement(forumCon,
		"select * from t_forum_owner where forum_id=? and user_id=?");
		forumOwnBLSt.setString(1, forum_id);
		forumOwnBLSt.setString(2, getRemoteUser());
		ResultSet forumOwnBLRs = forumOwnBLSt.executeQuery();
		boolean forumOwnBL = forumOwnBLRs.next();
		forumOwnBLSt.close();
	
		return forumOwnBL;
	}

	/**
	 * フォーラム・メンバーフラグ取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @return true/false メンバーか否か。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	protected boolean loadForumMember(Connection forumCon, String forum_id) throws SQLException {

		PreparedStatement forumMemBLSt = createStatement(forumCon,
		"select * from t_forum_member where forum_id=? and user_id=?");
		forumMemBLSt.setString(1, forum_id);
		forumMemBLSt.setString(2, getRemoteUser());
		ResultSet forumMemBLRs = forumMemBLSt.executeQuery();
		boolean forumMemBL = forumMemBLRs.next();
		forumMemBLSt.close();
	
		return forumMemBL;
	}

	/**
	 * トピック・オーナーフラグ取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @return true/false オーナーか否か。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	protected boolean loadTopicOwner(Connection forumCon, String topic_id) throws SQLException {

		PreparedStatement topicOwnBLSt = createStatement(forumCon,
		"select * from t_topic_owner where topic_id=? and user_id=?");
		topicOwnBLSt.setString(1, topic_id);
		topicOwnBLSt.setString(2, getRemoteUser());
		ResultSet topicOwnBLRs = topicOwnBLSt.executeQuery();
		boolean topicOwnBL = topicOwnBLRs.next();
		topicOwnBLSt.close();
	
		return topicOwnBL;
	}

	/**
	 * トピック・メンバーフラグ取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @return true/false メンバーか否か。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	protected boolean loadTopicMember(Connection forumCon, String topic_id) throws SQLException {

		PreparedStatement topicMemBLSt = createStatement(forumCon,
		"select * from t_topic_member where topic_id=? and user_id=?");
		topicMemBLSt.setString(1, topic_id);
		topicMemBLSt.setString(2, getRemoteUser());
		ResultSet topicMemBLRs = topicMemBLSt.executeQuery();
		boolean topicMemBL = topicMemBLRs.next();
		topicMemBLSt.close();
	
		return topicMemBL;
	}

	/**
	 * アプリケーション・カテゴリ情報取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param category_id カテゴリＩＤ。
	 * @return 掲示板・カテゴリ情報行。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	public ResultSet loadCategory(Connection forumCon,
		String category_id) throws SQLException {

		PreparedStatement catSt =
		createStatement(forumCon, "select * from t_category where category_id=?");
		catSt.setString(1, category_id);
		return catSt.executeQuery();
	}

	/**
	 * フォーラム情報取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @return 掲示板・フォーラム情報行。
	 * @throws SQLException アクセス障害。
	 */
	public ResultSet loadForum(Connection forumCon,
		String forum_id) throws SQLException {

		PreparedStatement forumSt =
		createStatement(forumCon, "select * from t_forum where forum_id=?");
		forumSt.setString(1, forum_id);
		return forumSt.executeQuery();
	}

	/**
	 * トピック情報取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @return 掲示板・トピック情報行。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	public ResultSet loadTopic(Connection forumCon,
		String topic_id) throws SQLException {

		PreparedStatement topicSt =
		createStatement(forumCon, "select * from t_topic where topic_id=?");
		topicSt.setString(1, topic_id);
		return topicSt.executeQuery();
	}

	/**
	 * 投稿情報取得。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param post_id 投稿ＩＤ。
	 * @return 掲示板・投稿情報行。
	 * @throws SQLException ＤＢアクセス障害。
	 */
	public ResultSet loadPost(Connection forumCon,
		String post_id) throws SQLException {

		PreparedStatement postSt =
		createStatement(forumCon, "select * from t_post where post_id=?");
		postSt.setString(1, post_id);
		return postSt.executeQuery();
	}

	/* パーミッション・ユーザー判定処理 */

	/**
	 * カテゴリ単位・追加パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param category_id アプリケーション・カテゴリＩＤ。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadForumAddUser(Connection forumCon,
		String category_id) throws SQLException {

		return loadCategoryOwner(forumCon, category_id);
	}

	/**
	 * フォーラム単位・追加パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @param forum_status フォーラム・ステータス。
	 * @param topic_newmode 新規作成モード。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadTopicAddUser(Connection forumCon, String forum_id,
		String forum_status, String topic_newmode) throws SQLException {

		boolean ret = true;
		boolean own = loadForumOwner(forumCon, forum_id);
		boolean mem = loadForumMember(forumCon, forum_id);

		// The rules are applied in order and each later line can override earlier ones: status and
		// mode can only clear the flag, and the final owner check restores it.
		ret = "viewonly".equals(forum_status) ? false : ret;
		ret = "hidden".equals(forum_status) ? false : ret;
		ret = "owner".equals(topic_newmode) ? false : ret;
		// A "member" mode blocks only non-members; any other mode value, including null, leaves
		// the flag as it was.
		ret = !mem && "member".equals(topic_newmode) ? false : ret;
		// Forum owners may always add topics, even in a "viewonly" or "hidden" forum or under the
		// "owner" mode.
		ret = own ? true : ret;

		return ret;
	}

	/**
	 * トピック単位・追加パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @param topic_status トピック・ステータス。
	 * @param post_newmode 投稿モード。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadPostAddUser(Connection forumCon, String topic_id,
		String topic_status, String post_newmode) throws SQLException {

		boolean ret = true;
		boolean own = loadTopicOwner(forumCon, topic_id);
		boolean mem = loadTopicMember(forumCon, topic_id);

		ret = "viewonly".equals(topic_status) ? false : ret;
		ret = "hidden".equals(topic_status) ? false : ret;
		ret = "owner".equals(post_newmode) ? false : ret;
		// Same rule order as topic creation, with the topic's owner and member tables in place of
		// the forum's.
		ret = !mem && "member".equals(post_newmode) ? false : ret;
		ret = own ? true : ret;

		return ret;
	}

	/**
	 * フォーラム単位・編集パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param category_id アプリケーション・カテゴリＩＤ。
	 * @param forum_id フォーラムＩＤ。
	 * @param forum_status フォーラム・ステータス。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadForumEditUser(Connection forumCon, String category_id,
		String forum_id, String forum_status) throws SQLException {

		// Editing a forum starts from false, and the status argument is never consulted; only
		// category or forum ownership grants the right.
		boolean ret = false;
		boolean catOwn = loadCategoryOwner(forumCon, category_id);
		boolean forOwn = loadForumOwner(forumCon, forum_id);

		ret = catOwn ? true : ret;
		ret = forOwn ? true : ret;

		return ret;
	}

	/**
	 * トピック単位・編集パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @param topic_id トピックＩＤ。
	 * @param topic_status トピック・ステータス。
	 * @param topic_editmode 編集モード。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadTopicEditUser(Connection forumCon, String forum_id,
		String topic_id, String topic_status, String topic_editmode) throws SQLException {

		boolean ret = true;

		boolean forOwn = loadForumOwner(forumCon, forum_id);
		boolean topOwn = loadTopicOwner(forumCon, topic_id);
		boolean mem = loadTopicMember(forumCon, topic_id);
		ret = "viewonly".equals(topic_status) ? false : ret;
		ret = "hidden".equals(topic_status) ? false : ret;
		ret = "owner".equals(topic_editmode) ? false : ret;
		ret = !mem && "member".equals(topic_editmode) ? false : ret;
		// An owner of the enclosing forum overrides any topic status or mode, as does the topic's
		// own owner.
		ret = forOwn || topOwn ? true : ret;
		return ret;
	}

	/**
	 * 投稿単位・編集パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @param post_user_id 投稿作成者ユーザＩＤ。
	 * @param post_status 投稿・ステータス。
	 * @param post_editmode 投稿編集モード。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadPostEditUser(Connection forumCon, String topic_id,
		String post_user_id, String post_status, String post_editmode) throws SQLException {

		boolean ret = true;
		boolean topOwn = loadTopicOwner(forumCon, topic_id);
		// Authorship is decided by comparing the remote user with the stored author id; this
		// throws NullPointerException when the remote user is null.
		boolean postOwn = getRemoteUser().equals(post_user_id);
		boolean mem = loadTopicMember(forumCon, topic_id);

		ret = "viewonly".equals(post_status) ? false : ret;
		ret = "hidden".equals(post_status) ? false : ret;
		ret = "owner".equals(post_editmode) ? false : ret;
		// Both "owner" and "user" modes deny non-owners here, and the author check below restores
		// the right for the post's writer.
		ret = "user".equals(post_editmode) ? false : ret;
		ret = !mem && "member".equals(post_editmode) ? false : ret;
		ret = topOwn || postOwn ? true : ret;

		return ret;
	}

	/**
	 * フォーラム単位・表示パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param category_id アプリケーション・カテゴリＩＤ。
	 * @param forum_id フォーラムＩＤ。
	 * @param forum_status フォーラム・ステータス。
	 * @param forum_viewmode フォーラム・表示モード。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadForumViewUser(Connection forumCon, String category_id,
		String forum_id, String forum_status, String forum_viewmode)
		throws SQLException {

		boolean ret = true;

		boolean catOwn = loadCategoryOwner(forumCon, category_id);
		boolean forOwn = loadForumOwner(forumCon, forum_id);
		boolean mem = loadForumMember(forumCon, forum_id);
		ret = "hidden".equals(forum_status) ? false : ret;
		// Viewing is only restricted by "hidden" and member-only modes; "viewonly" still allows
		// viewing.
		ret = !mem && "member".equals(forum_viewmode) ? false : ret;
		ret = catOwn || forOwn ? true : ret;

		return ret;
	}

	/**
	 * トピック単位・表示パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @param topic_id トピックＩＤ。
	 * @param topic_status トピック・ステータス。
	 * @param topic_viewmode トピック・表示モード。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadTopicViewUser(Connection forumCon, String forum_id,
		String topic_id, String topic_status, String topic_viewmode)
		throws SQLException {

		boolean ret = true;
		boolean forOwn = loadForumOwner(forumCon, forum_id);
		boolean topOwn = loadTopicOwner(forumCon, topic_id);
		boolean mem = loadTopicMember(forumCon, topic_id);

		ret = "hidden".equals(topic_status) ? false : ret;
		ret = !mem && "member".equals(topic_viewmode) ? false : ret;
		ret = forOwn || topOwn ? true : ret;

		return ret;
	}

	/**
	 * 投稿単位・表示パーミッション判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @param post_user_id 投稿作成者ユーザＩＤ。
	 * @param post_status 投稿・ステータス。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadPostViewUser(Connection forumCon,
		String topic_id, String post_user_id, String post_status) throws SQLException {

		boolean ret = true;
		boolean topOwn = loadTopicOwner(forumCon, topic_id);
		boolean postOwn = getRemoteUser().equals(post_user_id);

		ret = "hidden".equals(post_status) ? false : ret;
		// Post visibility has no member check: a hidden post stays visible to its author and to
		// the topic owner only.
		ret = topOwn || postOwn ? true : ret;

		return ret;
	}

	/**
	 * トピック単位・未参照投稿有無判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピックＩＤ。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadViewPostForTopic(Connection forumCon, String topic_id) throws SQLException {

		// The anti-join keeps posts with no 'view' row for this user; any row found means the
		// topic has at least one unread post.
		PreparedStatement st = createStatement(forumCon,
		"select p1.post_id as post_id from t_post p1 left join (select post_id from t_post_viewinfo where user_id=? and view_status='view' )"
		+ " p2 on (p1.post_id=p2.post_id) where p2.post_id is null and p1.topic_id=?");
		st.setString(1, getRemoteUser());
		st.setString(2, topic_id);
		ResultSet rs = st.executeQuery();
		boolean ret = rs.next();
		st.close();

		return ret;
	}

	/**
	 * フォーラム単位・未参照投稿有無判定。
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @return true/false 可否判定結果。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public boolean loadViewPostForForum(Connection forumCon, String forum_id) throws SQLException {

		// Same unread test across every topic whose forum_id matches, so one unread post anywhere
		// in the forum returns true.
		PreparedStatement st = createStatement(forumCon, "select t.topic_id, p.post_id from t_topic t,"
		+ " (select p1.topic_id as topic_id, p1.post_id as post_id from t_post p1 left join"
		+ " (select post_id from t_post_viewinfo where user_id=? and view_status='view' )"
		+ " p2 on (p1.post_id=p2.post_id) where p2.post_id is null) p where t.topic_id=p.topic_id and forum_id=?");
		st.setString(1, getRemoteUser());
		st.setString(2, forum_id);
		ResultSet rs = st.executeQuery();
		boolean ret = rs.next();
		st.close();

		return ret;
	}

	/**
	 * 掲示板フォーラムの最終更新ユーザ更新。<br>
	 * 基本的にトピック投稿時に利用する。<br>
	 * 更新可否判定はメソッド・リクエスタレベルで。<br>
	 * 本メソッドはパラメータＤＢテーブルリフレッシュまで。<br>
	 * 更新に於いての事前・事後処理はメソッド・リクエスタレベルで。<br>
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param forum_id フォーラムＩＤ。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public void updateForumLastUpUser(Connection forumCon, String forum_id) throws SQLException {

		// The timestamp comes from the database clock through now(), not from the application
		// server.
		PreparedStatement st = createStatement(forumCon,
		"update t_forum set last_update=now(), last_update_user_id=? where forum_id=?");
		st.setString(1, getRemoteUser());
		st.setString(2, forum_id);
		st.executeUpdate();
		st.close();
	}

	/**
	 * 掲示板のトピックの最終更新ユーザ更新。<br>
	 * 基本的に投稿時に利用する。<br>
	 * 更新可否判定はメソッド・リクエスタレベルで。<br>
	 * 本メソッドはパラメータＤＢテーブルリフレッシュまで。<br>
	 * 更新に於いての事前・事後処理はメソッド・リクエスタレベルで。<br>
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id トピック。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public void updateTopicLastUpUser(Connection forumCon, String topic_id) throws SQLException {

		PreparedStatement st = createStatement(forumCon,
		"update t_topic set last_update=now(), last_update_user_id=? where topic_id=?");
		st.setString(1, getRemoteUser());
		st.setString(2, topic_id);
		st.executeUpdate();
		st.close();
	}

	/**
	 * ユーザの未参照投稿に対する掲示板情報更新。<br>
	 * 確認モジュール上でトピックを参照状態とした際に利用する。<br>
	 * 確認対象トピック内の全投稿は無条件で既読とする。<br>
	 * 更新可否判定はメソッド・リクエスタレベルで。<br>
	 * 本メソッドはパラメータＤＢテーブルリフレッシュまで。<br>
	 * 更新に於いての事前・事後処理はメソッド・リクエスタレベルで。<br>
	 * @param forumCon 掲示板ＤＢコネクション。
	 * @param topic_id 対象トピックＩＤ。
	 * @throws SQLException ＤＢアクセス不具合。
	 */
	public void updatePostViewInfo(Connection forumCon, String topic_id) throws SQLException {

		PreparedStatement selSt = createStatement(forumCon,
		"select post_id from t_post where topic_id=?");
		PreparedStatement delSt = createStatement(forumCon,
		"delete from t_post_viewinfo where post_id=? and user_id=?");
		PreparedStatement inSt = createStatement(forumCon,
		"insert into t_post_viewinfo(post_id, user_id) values(?, ?)");

		selSt.setString(1, topic_id);
		ResultSet selRs = selSt.executeQuery();
		// The user parameter is bound once before the loop; only the post id changes for each row.
		delSt.setString(2, getRemoteUser());
		inSt.setString(2, getRemoteUser());
		while(selRs.next()) {
			int post_id = selRs.getInt(1);
			delSt.setInt(1, post_id);
			inSt.setInt(1, post_id);
			// The delete runs before the insert so that a post already marked is not left with
			// duplicate view rows for this user.
			delSt.executeUpdate();
			inSt.executeUpdate();
		}

		selSt.close();
		delSt.close();
		inSt.close();
	}

	/**
	 * ステータスが非公開または投稿不可か判定。
	 * @param status ステータス。
	 * @return true 非公開または投稿不可。
	 */
	public boolean isStike(String status) throws SQLException {

		// The check is case-sensitive and null yields false.
		boolean ret = false;
		ret = "hidden".equals(status) ? true : ret;	//	非公開
		ret = "viewonly".equals(status) ? true : ret;	//	投稿不可

		return ret;
	}
}
