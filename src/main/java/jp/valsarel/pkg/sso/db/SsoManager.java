package jp.valsarel.pkg.sso.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.pkg.sso.db.model.Log;
import jp.valsarel.pkg.sso.db.model.PortalMenu;
import jp.valsarel.pkg.sso.db.model.PortalNotice;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

/**
 * Facade over SsoDao that wraps every DAO call in its own transaction taken from the Spring bean
 * "ssoTransactionManager". Reads end in rollback because they write nothing; writes end in commit.
 * Any failure is rolled back and rethrown as NyxException, so callers only ever see that one
 * exception type.
 */
public class SsoManager {

	/** Utility : 数値・日付処理などのユーティリティ */
	public final WebUtility webUtil = new WebUtility();

	/** ApplicationContextの設定情報を定義 ： SsoTransactionManagerの呼び出し */
	private static final String ATTR_SSOTRANSACTION = "ssoTransactionManager";

	private SsoDao dao;

	/**
	 * Stays null until isInit(ApplicationContext) or init(ApplicationContext) stores it. begin(),
	 * commit() and rollback() all look the bean up through it, so one of those two methods must
	 * run before any other public method except isInit(), isDerby() and isPostgreSQL().
	 */
	private ApplicationContext appCtx = null;


	// 構築用
	public void setSsoDao(SsoDao dao) {
		this.dao = dao;
	}

	/**
	 * トランザクション処理の開始を行います。
	 * 
	 * @return : トランザクションの状態
	 */
	private TransactionStatus begin() {
		// 開始
		// ApplicationContextからトランザクションのインスタンスを取得＆設定
		DataSourceTransactionManager ssoTxManager = (DataSourceTransactionManager)appCtx.getBean(ATTR_SSOTRANSACTION);
		// トランザクション開始
		TransactionStatus tx = ssoTxManager.getTransaction(new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_REQUIRED));
		// 新規のトランザクションでない場合はロールバックする
		if (!tx.isNewTransaction()) {
			ssoTxManager.rollback(tx);
		}
		return tx;
	}
	/**
	 * トランザクション処理の取消しを行います。
	 * 
	 * @param tx : トランザクションの状態
	 */
	private void rollback(TransactionStatus tx) {
		// 取り消し
		// ApplicationContextからトランザクションのインスタンスを取得＆設定
		DataSourceTransactionManager ssoTxManager = (DataSourceTransactionManager)appCtx.getBean(ATTR_SSOTRANSACTION);
		// ロールバック
		ssoTxManager.rollback(tx);
	}
	/**
	 * トランザクション処理の確定を行います。
	 * 
	 * @param tx : トランザクションの状態
	 */
	private void commit(TransactionStatus tx) {
		// 確定
		// ApplicationContextからトランザクションのインスタンスを取得＆設定
		DataSourceTransactionManager ssoTxManager = (DataSourceTransactionManager)appCtx.getBean(ATTR_SSOTRANSACTION);
		// コミット
		ssoTxManager.commit(tx);
	}

	// 初期化処理

	/**
	 * ＤＢが初期化されているか確認します。
	 * 
	 * @return : 真 - 初期化済み
	 */
	public boolean isInit() {
		// Needs no transaction, so it can be called before appCtx is set. init() uses it to skip
		// setup that has already been done.
		return dao.isInit();
	}

	/**
	 * ＤＢが初期化されているか確認します。
	 * 
	 * @return : 真 - 初期化済み
	 */
	public boolean isInit(ApplicationContext appCtx) {
		// Stores the context that later begin(), commit() and rollback() calls use to look up the
		// transaction manager.
		this.appCtx = appCtx;
		return dao.isInit();
	}

	/**
	 * データベースの初回セットアップを行います。
	 * 
	 * @param appCtx : アプリケーションコンテキスト
	 * @throws NyxException : 異常終了
	 */
	@SuppressWarnings("unused")
	public void init(ApplicationContext appCtx) throws NyxException {
		this.appCtx = appCtx;

		// The setup script runs only against an uninitialised database. Once the DAO reports it is
		// set up, calling this again changes nothing.
		if (isInit()) {
			return;
		}

		// 開始
		// ApplicationContextからトランザクションのインスタンスを取得＆設定
		TransactionStatus tx = begin();

		// プロパティファイルから取得したSQL文を格納する
		ResourceBundle conf;
		// Only PostgreSQL gets its own SQL bundle. Every other database falls through to the Derby
		// bundle. The SQLException caught below comes from the database type check.
		try {

			// PostgreSQLの場合
			if (dao.isPostgreSQL()) {
				// 読み込み
				conf = PropertyResourceBundle.getBundle("jp.valsarel.pkg.sso.db.sso_sql_pg");
			} else {
				// 読み込み
				conf = PropertyResourceBundle.getBundle("jp.valsarel.pkg.sso.db.sso_sql_derby");
			}
		}
		// エラーの場合は通知してそのまま戻す
		catch (SQLException e) {
			throw new NyxException(e);
		}

		// リソースSQL文を分解する
		/* * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		 * リソースSQL文は内容の区切り文字として ";" を利用している。
		 * この文字がSQL文の中で利用されえている際には文字 <semicolon> を利用する
		 * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
		String[] sql = conf.getString("sql").split(";");
		// The whole script runs inside one transaction. If any statement fails, everything already
		// executed is rolled back together.
		try {
			// セットアップ
			for (int i = 0; i < sql.length; i++) {
				// Splitting on ";" leaves empty or whitespace-only pieces, for example after a
				// trailing ";" or between blank lines. They are skipped so the DAO is never handed
				// an empty statement.
				if (null != sql[i] && sql[i].trim().length() > 0) {
					// 文字列 <semicolon> を有効なセミコロンに変換する
					dao.update(sql[i].replaceAll("<semicolon>", ";"));
				}
			}
			// 確定
			commit(tx);
		}
		// エラーのときは取り消して、通知する
		catch (Exception e) {
			// The rollback happens before the rethrow, so a failed setup leaves the transaction
			// closed.
			rollback(tx);

			NyxException ne = new NyxException(e);
			throw ne;
		}
	}

	// 基本CRUD

	/**
	 * テーブルのデータの量を取得します。
	 * 
	 * @param table : テーブル名
	 * @param conditions : 検索条件
	 * @return : 件数
	 * @throws NyxException : 異常終了
	 */
	public int loadDataCount(String table, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {

			// A count only reads, so the transaction is rolled back instead of committed. The same
			// read pattern repeats in every load method below.
			int ret = dao.loadDataCount(table, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			// The wrapping exception is built before rollback runs, so it holds the original
			// cause. If rollback itself throws, that newer exception replaces this one.
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * テーブルのデータの量を取得します。
	 * 
	 * @param table : テーブル名
	 * @param coloum : 対象の列の名称
	 * @param conditions : 検索条件
	 * @return : 件数
	 * @throws NyxException : 異常終了
	 */
	public int loadDataCount(String table, String coloum, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			int ret = dao.loadDataCount(table, coloum, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 指定した列からList(String)としてデータを取得します。
	 * 
	 * @param coloum : 取得する列の名称
	 * @param table : テーブル名
	 * @param whereKey : WHERE句に用いるフィールド
	 * @param whereVal : WHERE句に用いるフィールドの値
	 * @return : 取得したデータの一覧
	 * @throws NyxException : 異常終了
	 */
	public List<String> loadString(String coloum, String table, String whereKey, int whereVal) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			List<String> ret = dao.loadString(coloum, table, whereKey, whereVal);

			// 確定なし
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 指定した列からList(Long)としてデータを取得します。
	 * 
	 * @param coloum : 取得する列の名称
	 * @param table : テーブル名
	 * @param whereKey : WHERE句に用いるフィールド
	 * @param whereVal : WHERE句に用いるフィールドのパラメータ
	 * @return : 取得したデータの一覧
	 * @throws NyxException : 異常終了
	 */
	public List<Long> loadLong(String coloum, String table, String whereKey, int whereVal) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			List<Long> ret = dao.loadLong(coloum, table, whereKey, whereVal);

			// 確定なし
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * テーブル内の指定列のデータの最大を調べます。
	 * 
	 * @param coloum : 調べる列の名称
	 * @param table : テーブル名
	 * @return : 最大値
	 * @throws NyxException : 異常終了
	 */
	public long loadMaxLong(String coloum, String table) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// The DAO decides what comes back for an empty table; this method only passes the
			// value through.
			long ret = dao.loadMaxLong(coloum, table);

			// 確定なし
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ユーザ

	/**
	 * ユーザ情報をリストとして取得します。
	 * 
	 * @param offset : 先頭のインデックス
	 * @param limit : 件数
	 * @param conditions : 検索条件
	 * @return : ユーザ情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<User> loadUser(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			// The DAO cache is cleared first so the read goes to the database rather than
			// returning rows cached by an earlier call. Every load and save below does the same.
			List<User> ret = dao.ssoUserDao.loadUser(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ユーザのidをリストとして取得します。
	 * 
	 * @param conditions : 検索条件
	 * @return : ユーザidの一覧
	 * @throws NyxException : 異常終了
	 */
	public List<String> loadUserIds(ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<String> ret = dao.ssoUserDao.loadUserIds(conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ユーザ情報を取得します。
	 * 
	 * @param user_id : ユーザコード
	 * @return : ユーザ情報
	 * @throws NyxException : 異常終了
	 */
	public User loadUser(String user_id) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			User ret = dao.ssoUserDao.loadUser(user_id);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ユーザ情報を取得します。
	 * 
	 * @param user_id : ユーザコード
	 * @param access : アクセス制限
	 * @return : ユーザ情報
	 * @throws NyxException : 異常終了
	 */
	public User loadUser(String user_id, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			User ret = dao.ssoUserDao.loadUser(user_id, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// コンテキスト

	/**
	 * コンテキスト情報をリストとして取得します。
	 * 
	 * @param offset : 先頭のインデックス
	 * @param limit : 件数
	 * @return : コンテキスト情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<Context> loadContext(int offset, int limit) throws NyxException {
		// A null condition list is passed to mean no filter. The same holds for the other
		// offset/limit overloads that delegate with null.
		return loadContext(offset, limit, null);
	}

	/**
	 * コンテキスト情報をリストとして取得します。
	 * 
	 * @param offset : 先頭のインデックス
	 * @param limit : 件数
	 * @param conditions : 各条件
	 * @return : コンテキスト情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<Context> loadContext(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<Context> ret = dao.ssoContextDao.loadContext(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * コンテキスト情報を取得します。
	 * 
	 * @param context_code : コンテキストコード
	 * @param access : 可視範囲
	 * @return : コンテキスト情報
	 * @throws NyxException : 異常終了
	 */
	public Context loadContext(long context_code, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Context ret = dao.ssoContextDao.loadContext(context_code, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * コンテキスト情報を取得します。
	 * 
	 * @param context_code : コンテキストコード
	 * @param access : 可視範囲
	 * @param loadBridgedUser : 連携済みユーザを詳細に読み出すかどうか
	 * @return : コンテキスト情報
	 * @throws NyxException : 異常終了
	 */
	public Context loadContext(long context_code, Access access, boolean loadBridgedUser) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Context ret = dao.ssoContextDao.loadContext(context_code, access, loadBridgedUser);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * コンテキスト情報を取得します。
	 * 
	 * @param user_id : ユーザコード
	 * @param offset : 先頭のインデックス
	 * @param limit : 件数
	 * @param access : 各条件
	 * @return : コンテキスト情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Context> loadContextUser(String user_id, int offset, int limit, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Context> ret = dao.ssoContextDao.loadContextUser(user_id, offset, limit, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// サイト

	/**
	 * サイト情報リストを取得します。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @return : サイト情報のリスト
	 * @throws NyxException : 異常終了
	 */
	public List<Site> loadSite(int offset, int limit) throws NyxException {
		return loadSite(offset, limit, null);
	}

	/**
	 * サイト情報リストを取得します。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @param conditions : 各項目の検索条件
	 * @return : サイト情報のリスト
	 * @throws NyxException : 異常終了
	 */
	public List<Site> loadSite(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<Site> ret = dao.ssoSiteDao.loadSite(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイト情報を取得します。
	 * 
	 * @param site_id : サイトID
	 * @return : サイト情報
	 * @throws NyxException : 異常終了
	 */
	public Site loadSite(long site_id) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Site ret = dao.ssoSiteDao.loadSite(site_id);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// 認可

	/**
	 * 認可情報リストを取得します。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @return : 認可情報のリスト
	 * @throws NyxException : 異常終了
	 */
	public List<Auth> loadAuth(int offset, int limit) throws NyxException {
		return loadAuth(offset, limit, null);
	}

	/**
	 * 認可情報リストを取得します。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @param conditions : 各項目の検索条件
	 * @return : 認可情報のリスト
	 * @throws NyxException : 異常終了
	 */
	public List<Auth> loadAuth(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<Auth> ret = dao.ssoAuthDao.loadAuth(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 権限情報を取得します。
	 * 
	 * @param auth_id : 権限ID
	 * @param access : 可視範囲
	 * @return : 権限情報
	 * @throws NyxException : 異常終了
	 */
	public Auth loadAuth(long auth_id, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Auth ret = dao.ssoAuthDao.loadAuth(auth_id, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * コンテキストから権限情報を取得します。
	 * 
	 * @param contextCode : コンテキストコード
	 * @param offset : 開始位置
	 * @param limit : 制限
	 * @param access : 可視範囲
	 * @return : 権限情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Auth> loadAuthContext(long contextCode, int offset, int limit, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Auth> ret = dao.ssoAuthDao.loadAuthContext(contextCode, offset, limit, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ユーザコードから権限情報を取得します。
	 * 
	 * @param userId : ユーザコード
	 * @param offset : 開始位置
	 * @param limit : 制限
	 * @param access : 可視範囲
	 * @return : 権限情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Auth> loadAuthUser(String userId, int offset, int limit, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Auth> ret = dao.ssoAuthDao.loadAuthUser(userId, offset, limit, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイトから関連する権限情報を取得します。
	 * 
	 * @param siteId : サイトコード
	 * @param access : 可視範囲
	 * @return : 権限情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Auth> loadAuthAppSite(long siteId, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Auth> ret = dao.ssoAuthDao.loadAuthAppSite(siteId, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイトから関連する権限情報を取得します。
	 * 
	 * @param siteId : サイトコード
	 * @param access : 可視範囲
	 * @return : 権限情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Auth> loadAuthInformSite(long siteId, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Auth> ret = dao.ssoAuthDao.loadAuthInformSite(siteId, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイトから関連する権限情報を取得します。
	 * 
	 * @param siteId : サイトコード
	 * @param access : 可視範囲
	 * @return : 権限情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Auth> loadAuthValidSite(long siteId, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Auth> ret = dao.ssoAuthDao.loadAuthValidSite(siteId, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイトから関連する権限情報を取得します。
	 * 
	 * @param siteId : サイトコード
	 * @param access : 可視範囲
	 * @return : 権限情報の一覧
	 * @throws NyxException : 異常終了
	 */
	public Set<Auth> loadAuthFailSite(long siteId, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Set<Auth> ret = dao.ssoAuthDao.loadAuthFailSite(siteId, access);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ポータルメニュー用

	/**
	 * ログインユーザのポータルのメニュー部分の設定を取得します。<br>
	 * 
	 * @param userId : ユーザID
	 * @return : メニュー設定の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<PortalMenu> loadPortalMenu(String userId) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<PortalMenu> ret = dao.ssoPortalMenuDao.loadPortalMenu(userId);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ログインユーザのポータルのメニュー部分の設定を取得します。<br>
	 * 
	 * @param userId : ユーザID
	 * @param displayMode : 表示形態
	 * @return : メニュー設定の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<PortalMenu> loadPortalMenu(String userId, String displayMode) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<PortalMenu> ret = dao.ssoPortalMenuDao.loadPortalMenu(userId, displayMode);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ログインユーザのポータルのメニュー部分の設定を取得します。<br>
	 * 
	 * @param userId : ユーザID
	 * @param displayMode : 表示形態
	 * @param siteType : 表示サイト形態
	 * @return : メニュー設定の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<PortalMenu> loadPortalMenu(String userId,  String displayMode, String siteType) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<PortalMenu> ret = dao.ssoPortalMenuDao.loadPortalMenu(userId, displayMode, siteType);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ポータル設定

	/**
	 * ポータル設定リストを取得します。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @return : ポータル設定のリスト
	 * @throws NyxException : 異常終了
	 */
	public List<PortalSetting> loadPortalSetting(int offset, int limit) throws NyxException {
		return loadPortalSetting(offset, limit, null);
	}

	/**
	 * ポータル設定リストを取得します。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @param conditions : 検索条件
	 * @return : ポータル設定のリスト
	 * @throws NyxException : 異常終了
	 */
	public List<PortalSetting> loadPortalSetting(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<PortalSetting> ret = dao.ssoPortalSettingDao.loadPortalSetting(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル設定を取得します。
	 * 
	 * @param name : 項目名
	 * @return : ポータル設定
	 * @throws NyxException : 異常終了
	 */
	public PortalSetting loadPortalSetting(String name) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			PortalSetting ret = dao.ssoPortalSettingDao.loadPortalSetting(name);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル通知の一覧を取得します。<br>
	 * 
	 * 
	 * @param offset : 先頭番号（0ベース）
	 * @param limit : 件数
	 * @param conditions : 各項目の検索条件
	 * @return : ポータル通知一覧
	 * @throws NyxException : 異常終了
	 */
	public List<PortalNotice> loadPortalNotice(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<PortalNotice> ret = dao.ssoPortalNoticeDao.loadPortalNotice(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル通知の識別番号の一覧を取得します。<br>
	 * 
	 * 
	 * @param conditions : 各項目の検索条件
	 * @return : ポータル通知の識別番号一覧
	 * @throws NyxException : 異常終了
	 */
	public List<Long> loadPortalNoticeSeq(ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<Long> ret = dao.ssoPortalNoticeDao.loadPortalNoticeSeq(conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 保存されたポータル通知の全文を取得します。<br>
	 * 
	 * @param seq : 識別番号
	 * @return : ポータル通知の情報
	 * @throws NyxException : 異常終了
	 */
	public PortalNotice loadPortalNotice(int seq) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			PortalNotice ret = dao.ssoPortalNoticeDao.loadPortalNotice(seq);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 保存されたポータル通知の概要を取得します。<br>
	 * 
	 * 
	 * @param user_id : ユーザID
	 * @param display_type : 表示タイプ
	 * @param display_start : 表示開始日時
	 * @param display_end : 表示終了日時
	 * @param display_mode : 表示モード
	 * @return : ポータル通知の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<PortalNotice> loadPortalNotice(String user_id, String display_type, Timestamp display_start, Timestamp display_end, String display_mode) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<PortalNotice> ret = dao.ssoPortalNoticeDao.loadPortalNotice(user_id, display_type, display_start, display_end, display_mode);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ログ用

	/**
	 * ログ情報の読み出しを行います。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @return : ログのリスト
	 * @throws NyxException : 異常終了
	 */
	public List<Log> loadLog(int offset, int limit) throws NyxException {
		return loadLog(offset, limit, null);
	}

	/**
	 * ログ情報の読み出しを行います。
	 * 
	 * @param offset : 読み出し開始位置
	 * @param limit : 読み出し件数
	 * @param conditions : 検索条件
	 * @return : ログのリスト
	 * @throws NyxException : 異常終了
	 */
	public List<Log> loadLog(int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<Log> ret = dao.ssoLogDao.loadLog(offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ログ情報を取得します。
	 * 
	 * @param seq : 識別番号
	 * @return : ログ情報
	 * @throws NyxException : 異常終了
	 */
	public Log loadLog(int seq) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			Log ret = dao.ssoLogDao.loadLog(seq);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ログ情報のグループ抽出したものを取得します。<br>
	 * [ {"logdate":"100101";"cnt":32} ]のような形式のデータを得ます。<br>
	 * この場合coloumは"logdate", cntNameは"cnt"になります。
	 * 
	 * @param coloum : グループ化を行う項目
	 * @param cntName : カウント件数項目
	 * @param order : 並び順
	 * @param offset : 開始
	 * @param limit : 制限
	 * @param conditions : 条件
	 * @return : グループごとの件数の一覧
	 * @throws NyxException : 異常終了
	 */
	public List<Map<String, Object>> loadLogGroup(String coloum, String cntName, String order, int offset, int limit, ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			List<Map<String, Object>> ret = dao.ssoLogDao.loadLogGroup(coloum, cntName, order, offset, limit, conditions);

			// 確定なし
			rollback(tx);

			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// エントリ

	/**
	 * ユーザ情報を保存します。
	 * 
	 * @param user : 保存するユーザ情報
	 * @param access : 可視範囲
	 * @throws NyxException : 異常終了
	 */
	public void saveUser(User user, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			// Writes commit only when the DAO call returns normally. Any exception leads to
			// rollback in the catch block.
			dao.ssoUserDao.saveUser(user, access);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ユーザ情報を保存します。
	 * 
	 * @param user : 保存するユーザ情報
	 * @param access : 可視範囲
	 * @param saveContextUser : コンテキストユーザの情報も保存するかどうか
	 * @throws NyxException : 異常終了
	 */
	public void saveUser(User user, Access access, boolean saveContextUser) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoUserDao.saveUser(user, access, saveContextUser);

			// 確定
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * コンテキスト情報を保存します。
	 * 
	 * @param context : コンテキスト情報
	 * @throws NyxException : 異常終了
	 */
	public void saveContext(Context context) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoContextDao.saveContext(context);

			// 確定
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイト情報を保存します。
	 * 
	 * @param site : サイト情報
	 * @throws NyxException : 異常終了
	 */
	public void saveSite(Site site) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoSiteDao.saveSite(site);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 認可情報を保存します。
	 * 
	 * @param auth : 認可情報
	 * @throws NyxException : 異常終了
	 */
	public void saveAuth(Auth auth) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoAuthDao.saveAuth(auth);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ポータルメニュー用

	/**
	 * ポータルのメニュー部分の設定を保存します。
	 * 
	 * @param menu : 送信内容
	 * @throws NyxException : 異常終了
	 */
	public void savePortalMenu(PortalMenu menu) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// The cache is cleared before the write so later reads do not return the old menu.
			dao.clearCashe();

			dao.ssoPortalMenuDao.savePortalMenu(menu);


			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータルのメニュー部分の設定をまとめて保存します。
	 * 
	 * @param menu : 送信内容
	 * @throws NyxException : 異常終了
	 */
	public void savePortalMenu(List<PortalMenu> menu) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			// All items are saved in one transaction. A failure on any item rolls back the items
			// saved before it. A null list throws and is reported as NyxException.
			for (PortalMenu m : menu) {
				dao.ssoPortalMenuDao.savePortalMenu(m);
			}

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル設定を保存します。
	 * 
	 * @param setting : ポータル設定
	 * @throws NyxException : 異常終了
	 */
	public void savePortalSetting(PortalSetting setting) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoPortalSettingDao.savePortalSetting(setting);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル通知を保存します。
	 * 
	 * @param notice : 送信内容
	 * @param forceAdd : 強制登録を起こすかどうか
	 * @throws NyxException : 異常終了
	 */
	public void savePortalNotice(PortalNotice notice, boolean forceAdd) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoPortalNoticeDao.savePortalNotice(notice, forceAdd);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル通知をまとめて保存します。
	 * 
	 * @param notice : 送信内容
	 * @param forceAdd : 強制登録を起こすかどうか
	 * @throws NyxException : 異常終了
	 */
	public void savePortalNotice(List<PortalNotice> notice, boolean forceAdd) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			// As with the menu list, the whole batch commits or rolls back as a unit, and forceAdd
			// applies to every notice in it.
			for (PortalNotice m : notice) {
				dao.ssoPortalNoticeDao.savePortalNotice(m, forceAdd);
			}

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ログ用

	/**
	 * ログファイルを読み込み、書式に一致した行をログ情報として保存します。
	 * 
	 * @param logFile : ログファイル
	 * @throws NyxException : 異常終了
	 */
	public void saveLog(File logFile) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		BufferedReader br = null;
		try {
			// キャッシュの削除
			dao.clearCashe();

			// ログファイルの読み込み
			br = new BufferedReader(new FileReader(logFile));
			// 文字列処理用
			String line;
			// The line format is "[level] yyyy/MM/dd-HH:mm:ss : act:NNNms Type=.. Use=.. User=..
			// Client=.. Trigger=[method]url ValidSite=.. Cause=.. Session=..". Groups 1 through 13
			// follow that order, and the setters below depend on it. If a group is added or moved,
			// every index after it has to shift.
			Pattern pat = Pattern.compile("\\[(\\p{Graph}+)\\s?\\]\\s([\\d]{4}/[\\d]{2}/[\\d]{2}-[\\d]{2}:[\\d]{2}:[\\d]{2})\\s:\\s([^:]+):([\\d]+)ms\\sType=(\\p{Graph}+)\\sUse=(\\p{Graph}+)\\sUser=(\\p{Graph}+)\\sClient=(\\p{Graph}+)\\sTrigger=\\[(\\p{Alnum}+)\\](\\p{Graph}+)\\sValidSite=(\\p{Graph}+)\\sCause=(\\p{ASCII}+)\\sSession=(\\p{ASCII}+)");
			// 行を読み込み
			while ((line = br.readLine()) != null) {
				// A new Log is created for each line, so no field carries over from an earlier
				// line.
				Log log = new Log();
				Matcher m = pat.matcher(line);
				// 書式に一致しない行は読み飛ばす
				if (!m.find()) {
					// find() is used rather than matches(), so a line only needs to contain the
					// format somewhere. Text before it is ignored. Non-matching lines are dropped
					// silently rather than failing the import.
					continue;
				}
				log.setLogLevel(m.group(1));
				log.setLogDateString(m.group(2));
				log.setAct(m.group(3));
				// Group 4 holds only digits, because the pattern requires [\d]+. An empty value
				// therefore cannot reach the parser, though a very long digit run could still fall
				// outside the int range.
				log.setActMs(webUtil.numUtil.parseInt(m.group(4)));
				log.setAuthType(m.group(5));
				log.setAuthUse(m.group(6));
				log.setAuthUserId(m.group(7));
				log.setClientIp(m.group(8));
				log.setTriggerMethod(m.group(9));
				log.setTriggerUrl(m.group(10));
				log.setValidUrl(m.group(11));
				log.setCause(m.group(12));
				log.setSession(m.group(13));
				// Every line is saved in the one transaction opened above. An error on any line,
				// or while reading the file, rolls back all rows saved earlier from the same file.
				dao.ssoLogDao.saveLog(log);
			}

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	// Delete

	/**
	 * ユーザ情報を削除します。
	 * 
	 * @param user_id : ユーザコード
	 * @param access : 可視範囲
	 * @throws NyxException : 異常終了
	 */
	public void deleteUser(String user_id, Access access) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoUserDao.deleteUser(user_id, access);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * コンテキスト情報を削除します。
	 * 
	 * @param context_code : 削除対象のコード
	 * @throws NyxException : 異常終了
	 */
	public void deleteContext(int context_code) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoContextDao.deleteContext(context_code);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * サイト情報を削除します。
	 * 
	 * @param site_id : 削除対象のコード
	 * @throws NyxException : 異常終了
	 */
	public void deleteSite(int site_id) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoSiteDao.deleteSite(site_id);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 認可情報を削除します。
	 * 
	 * @param auth_id : 削除対象のコード
	 * @throws NyxException : 異常終了
	 */
	public void deleteAuth(int auth_id) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoAuthDao.deleteAuth(auth_id);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// ポータルメニュー用

	/**
	 * ポータルのメニュー部分の設定を削除します。
	 * 
	 * @param user_id : ユーザID
	 * @throws NyxException : 異常終了
	 */
	public void deletePortalMenu(String user_id) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoPortalMenuDao.deletePortalMenu(user_id);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル通知の設定を削除します。
	 * 
	 * @param seq : シーケンス番号
	 * @throws NyxException : 異常終了
	 */
	public void deletePortalNotice(Integer seq) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoPortalNoticeDao.deletePortalNotice(seq);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ポータル設定の項目を削除します。
	 * 
	 * @param name : 名称
	 * @throws NyxException : 異常終了
	 */
	public void deletePortalSetting(String name) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoPortalSettingDao.deletePortalSetting(name);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}
	// ログ用

	/**
	 * ログ情報を削除します。
	 * 
	 * @param seq : 削除対象のコード
	 * @throws NyxException : 異常終了
	 */
	public void deleteLog(int seq) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoLogDao.deleteLog(seq);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * 保持日数を過ぎたログ情報を削除します。
	 * 
	 * @param nyx : キーバリューを格納した設定データ
	 * @throws NyxException : 異常終了
	 */
	public void deleteLog(Map<String, Setting> nyx) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			// ログを保持する日数を取得
			Calendar cal = webUtil.calUtil.getCalendar();
			// Moves the calendar back by the number of days set in kernel_log_max_day. If the
			// value does not parse, 365 is used. For example, with a setting of 30 and a current
			// time of day 100 at 12:00, the cutoff is day 70 at 12:00. A missing key makes get()
			// return null, and the resulting exception goes to the catch block and rollback.
			cal.add(Calendar.DAY_OF_YEAR, -1 * webUtil.numUtil.parseInt(nyx.get("kernel_log_max_day").getValue(), 365));

			// カレンダー型をTimestampに変更
			Timestamp tim = new Timestamp(cal.getTimeInMillis());

			// 保存時間が指定時間より古いものを削除
			dao.update("delete from t_log where log_date<?", tim);

			// 確定
			commit(tx);

		} catch (Exception e) {
			// A failed purge rolls back as a whole, so no partial deletion is committed.
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	/**
	 * ログ情報を削除します。<br>
	 * 
	 * @param conditions : 検索条件
	 * @throws NyxException : 異常終了
	 */
	public void deleteLog(ConditionList conditions) throws NyxException {
		// 初期化
		TransactionStatus tx = begin();
		try {
			// キャッシュの削除
			dao.clearCashe();

			dao.ssoLogDao.deleteLog(conditions);

			// 確定
			commit(tx);

		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			// 取り消し
			rollback(tx);

			throw ne;
		}
	}

	// DB種別

	/**
	 * 利用しているDBがDerbyかどうかを判定します。
	 * 
	 * @return : 真 - Derby
	 * @throws NyxException : 異常終了
	 */
	public boolean isDerby() throws NyxException {
		// The type checks do not open a transaction, so they also work before the
		// ApplicationContext has been stored.
		try {
			return dao.isDerby();
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			throw ne;
		}
	}

	/**
	 * 利用しているDBがPostgreSQLかどうかを判定します。
	 * 
	 * @return : 真 - PostgreSQL
	 * @throws NyxException : 異常終了
	 */
	public boolean isPostgreSQL() throws NyxException {
		try {
			return dao.isPostgreSQL();
		} catch (Exception e) {
			NyxException ne = new NyxException(e);

			throw ne;
		}
	}
}
