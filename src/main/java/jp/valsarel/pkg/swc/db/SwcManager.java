/*
 * Wraps a SwcDao with programmatic Spring transactions drawn from a transaction manager bean
 * looked up in an ApplicationContext. Both the DAO and the context must be set before use, because
 * begin, commit and rollback fetch the manager again on each call. Table setup and the
 * condition-based loaders run their DAO work between begin and commit, rolling back and wrapping
 * any exception in NyxException. The varargs loaders and update pass straight to the DAO.
 */
package jp.valsarel.pkg.swc.db;

import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.WebUtility;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

/**
 * DB アクセス機能のマネージャとなるクラス
 */
public class SwcManager {

	// ------------------------------ Bean ID and I/F member ------------------------------
	/** ユーティリティ */
	public final WebUtility webUtil = new WebUtility();
	/** トランザクションマネージャ Bean のID */
	public static final String BEAN_TRANSACTION = "swcTransactionManager";
	/** DBアクセスマネージャ Bean のID */
	public static final String BEAN_MANAGER = "swcManager";
	/** データソース Bean のID */
	public static final String BEAN_DATASOURCE = "swcDataSource";

	// ------------------------------ Member ------------------------------
	/** DAO */
	private SwcDao dao;
	/** トランザクション取得用 */
	private ApplicationContext appCtx = null;

	// ------------------------------  For Spring ------------------------------
	/**
	 * DAO を設定します。
	 * @param dao DAO
	 */
	public void setSwcDao(SwcDao dao) {
		this.dao = dao;
	}

	/**
	 * @param appCtx システムで使用する Bean ファクトリクラス
	 */
	public void init(ApplicationContext appCtx) {
		// Must run before begin, commit or rollback; until then appCtx is null and their bean
		// lookup fails.
		this.appCtx = appCtx;
	}

	// ------------------------------  トランザクション処理 ------------------------------
	public TransactionStatus begin() {
		// The manager is fetched by bean ID on every call rather than kept in a field, so a bean
		// of another type under BEAN_TRANSACTION makes this cast throw.
		DataSourceTransactionManager swcTxManager = (DataSourceTransactionManager) appCtx.getBean(SwcManager.BEAN_TRANSACTION);
		// REQUIRES_NEW suspends any transaction already bound to the thread and starts a separate
		// one.
		TransactionStatus tx = swcTxManager.getTransaction(new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
		// 新規トランザクションでなければロールバックする
		if(!tx.isNewTransaction()) {
			swcTxManager.rollback(tx);
			System.out.println("#begin() to rollback");
		}
		return tx;
	}

	public void rollback(TransactionStatus tx) {
		// Skipping a completed status lets callers roll back after a commit or an earlier rollback
		// without Spring rejecting a second completion.
		if( tx.isCompleted()) return;

		DataSourceTransactionManager swcTxManager = (DataSourceTransactionManager) appCtx.getBean(SwcManager.BEAN_TRANSACTION);
		swcTxManager.rollback(tx);
	}

	public void commit(TransactionStatus tx) {
		DataSourceTransactionManager swcTxManager = (DataSourceTransactionManager) appCtx.getBean(SwcManager.BEAN_TRANSACTION);
		swcTxManager.commit(tx);
	}

	/**
	 * 接続確認用SQLを実行し、DBが準備済みか確認する
	 * 
	 * @param checkSql 接続確認用SQL
	 * @return 準備済みなら true
	 */
	public boolean isInit(String checkSql) {
		return dao.isInit(checkSql);
	}

	/**
	 * 未初期化なら SQL を実行し、テーブル一式を作成する
	 * 
	 * @param initSqls テーブル作成用SQL
	 * @param checkSql 接続確認用SQL
	 * @throws NyxException
	 */
	public void init(String initSqls, String checkSql) throws NyxException {
		// Returns early when the check SQL succeeds, so an already prepared database is left
		// untouched.
		if(this.isInit(checkSql)) return;

		TransactionStatus tx = begin();
		// For example "CREATE TABLE a (x INT);\n CREATE TABLE b (y INT);" yields two statements,
		// because split drops the trailing empty piece.
		String[] sql = initSqls.split(";");
		try {
			for(int i=0; i<sql.length; i++) {
				// Whitespace-only pieces between semicolons are skipped here.
				if(sql[i] == null || 0 >= sql[i].trim().length()) continue;
				// Line breaks and tabs become spaces so each statement reaches the DAO as one
				// line.
				dao.update(sql[i].replaceAll("[\r\n\t]"," "));
			}
			commit(tx);
		} catch (Exception e) {
			// All statements share one transaction, so a failure undoes the ones already run.
			rollback(tx);
			NyxException ne = new NyxException(e);
			throw ne;
		}
	}

	// ------------------------------  内部 DAO の I/F ------------------------------
	/**
	 * 一覧検索処理
	 * 
	 * @param macroSql SQLマクロ
	 * @param conditions SQL where 句条件群
	 * @param offset 取得レコード数オフセット
	 * @param limit 取得レコード数最大値
	 * @param orderColoum order カラム
	 * @return List<Map<String, Object>> 一覧
	 * @throws NyxException
	 */
	public List<Map<String, Object>> loadList(
			String macroSql, ConditionList conditions, int offset, int limit, String orderColoum
	) throws NyxException {
		// Even this read gets its own new transaction, committed as soon as the DAO returns.
		TransactionStatus tx = begin();
		try{
			List<Map<String, Object>> ret = dao.loadList(macroSql, conditions, offset, limit, orderColoum);
			commit(tx);

			return ret;
		}catch(Exception e){
			rollback(tx);
			NyxException ne = new NyxException(e);
			throw ne;
		}
	}

	public Map<String, Object> loadMap(
			String macroSql, ConditionList conditions, int offset, int limit, String orderColoum
	) throws NyxException {
		TransactionStatus tx = begin();
		try{
			Map<String, Object> ret = dao.loadMap(macroSql, conditions, offset, limit, orderColoum);
			commit(tx);

			return ret;
		}catch(Exception e){
			rollback(tx);
			NyxException ne = new NyxException(e);
			throw ne;
		}
	}

	/**
	 * These overloads call the DAO without begin or commit here, so no transaction from this class
	 * surrounds them.
	 */
	public List<Map<String, Object>> loadList(String macroSql, Object... params) {
		return dao.loadList(macroSql, params);
	}
	public Map<String, Object> loadMap(String macroSql, Object... params) {
		return dao.loadMap(macroSql, params);
	}
	public int update(String macroSql, Object... params) {
		return dao.update(macroSql, params);
	}

	/**
	 * @return システムで使用する Bean ファクトリクラス
	 */
	public ApplicationContext getAppCtx() {
		return appCtx;
	}
}
