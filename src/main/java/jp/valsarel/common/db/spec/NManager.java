/*
 * Wraps a typed DAO so that each database call runs inside its own Spring transaction opened with
 * nested propagation. Reads and counts roll back even after they succeed, while saves, deletes and
 * parameterised updates commit. save and delete also walk the model's analyser. For each writable
 * related column they build conditions from the parent's original key values and pass each child
 * to the manager for that child's class, obtained from NManagerFactory, so one call can descend
 * through a tree of related models. A failure inside a transactional method is rolled back and
 * rethrown as NyxException.
 */
package jp.valsarel.common.db.spec;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.WebUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

public class NManager<T> {
	protected static final WebUtility webUtil = new WebUtility();
	/**
	 * Marks transaction boundaries; each manager built by NManagerFactory gets its own instance
	 * over the factory's data source.
	 */
	private DataSourceTransactionManager transactionManager;
	/**
	 * Runs all the SQL; this class adds only transaction handling, read-only checks and recursion
	 * into related models.
	 */
	private NDao<T> dao;

	public NManager(NDao<T> dao, DataSourceTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
		this.dao = dao;
	}

	/**
	 * Counts through the DAO inside a transaction that is rolled back on success too, so no read
	 * method here ever commits anything.
	 */
	public int loadDataCount(ConditionList conditions) throws NyxException {
		TransactionStatus tx = begin();
		try {
			int ret = dao.loadDataCount(conditions);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * The number of rows matching the conditions; same as loadDataCount.
	 */
	public int queryDataCount(ConditionList conditions) throws NyxException {
		return loadDataCount(conditions);
	}

	public int loadInteger(String baseSql, ConditionList conditions)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			int ret = dao.loadInteger(baseSql, conditions);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Takes the largest value of column in the table named by the DAO's own analyser, so only this
	 * manager's model table is searched.
	 */
	public long loadMax(String column) throws NyxException {
		TransactionStatus tx = begin();
		try {
			long ret = dao.loadMaxLong(column,
					dao.getAnalysiser().getTableName());
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	public long currSequence(String sequenceName) throws NyxException {
		TransactionStatus tx = begin();
		try {
			long ret = dao.currSequence(sequenceName);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	public long nextSequence(String sequenceName) throws NyxException {
		TransactionStatus tx = begin();
		try {
			long ret = dao.nextSequence(sequenceName);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Runs caller-supplied SQL with named parameters; offset and limit go to the DAO unchanged for
	 * paging.
	 */
	public List<T> query(String sql, MapSqlParameterSource source,
			Access access, boolean readOnly, int offset, int limit)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			List<T> ret = dao.query(sql, source, access, readOnly, offset,
					limit);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	public int queryInteger(String sql, MapSqlParameterSource source)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			int ret = dao.queryInteger(sql, source);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Protected, so only subclasses and classes in this package can load through it.
	 */
	protected T load(ConditionList conditions, Access access, boolean readOnly)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			T ret = dao.load(conditions, access, readOnly);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	protected List<T> load(ConditionList conditions, Access access,
			boolean readOnly, int offset, int limit) throws NyxException {
		return load(conditions, access, null, readOnly, offset, limit);
	}

	protected List<T> load(ConditionList conditions, Access access,
			String tableName, boolean readOnly, int offset, int limit)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			List<T> ret = dao.load(conditions, access, tableName, readOnly,
					offset, limit);
			rollback(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Saves the model's own row first and then each related column through the private save, all
	 * in one transaction committed at the end. A failing child therefore rolls back the whole
	 * save.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void save(OnDemandLoad<T> targetModel) throws NyxException {
		TransactionStatus tx = begin();
		try {
			// A session-disabled model is read-only; the NyxException thrown here is caught below
			// and wrapped again.
			if (targetModel.isSessionDisable()) {
				throw new NyxException("This Object read only. "
						+ targetModel.getClass().getName());
			}
			dao.save(targetModel);
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			int n = analysiser.size();
			for (int i = 0; i < n; i++) {
				Analysiser.Result r = analysiser.getResult(i);
				save(targetModel, r);
			}
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Saves a child under a table and extra conditions taken from its parent's related column.
	 * Managers may override it; createSt is the child's own flag (OnDemandLoad.isCreateSt).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void save(OnDemandLoad<T> targetModel, String tableName,
			String[] registColumnName, String[] readOnlyColumnName,
			ConditionList exConditions, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (targetModel.isSessionDisable()) {
				throw new NyxException("This Object read only. "
						+ targetModel.getClass().getName());
			}
			dao.save(targetModel, tableName, registColumnName,
					readOnlyColumnName, exConditions);
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			int n = analysiser.size();
			for (int i = 0; i < n; i++) {
				Analysiser.Result r = analysiser.getResult(i);
				save(targetModel, r);
			}
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Saves the children held in one related column. The getter may return a Collection or a Map;
	 * any other value saves nothing.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void save(OnDemandLoad<T> targetModel, Analysiser.Result r)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (Analysiser.ColumnType.RELEATED != r.getType()) {
				return;
			}
			if (r.isReadOnly()) {
				return;
			}
			// Related column name j pairs with getter j, and values are read from getOriginal(),
			// so children are matched by the parent's key values as they were before edits.
			// Example: releatedColumn {"order_id"} with the original's getter returning 42 gives
			// one condition, order_id = 42.
			ConditionList conditions = new ConditionList();
			ReleatedColumn col = r.getGetter().getAnnotation(
					ReleatedColumn.class);
			String[] releatedColumn = r.getReleatedColumn();
			Method[] releatedColumnMethod = r.getReleatedColumnGetter();
			Object value = r.getGetter().invoke(targetModel,
					Analysiser.GETTER_PARAM);
			OnDemandLoad<T> original = targetModel.getOriginal();
			for (int j = 0; j < releatedColumn.length; j++) {
				Object cv = releatedColumnMethod[j].invoke(original,
						Analysiser.GETTER_PARAM);
				conditions.add(new Condition(original.getClass(),
						releatedColumn[j], cv));
			}
			// A null or empty regist table name falls back to the query table name;
			// registTableName "" with queryTableName "order_item" gives "order_item".
			String registTableName = col.registTableName();
			registTableName = (registTableName == null || ""
					.equals(registTableName)) ? col.queryTableName()
					: registTableName;
			// With delete-insert, every child row under the parent's conditions is removed first,
			// so children dropped from the collection are not kept.
			if (targetModel.isDeleteInsert()) {
				dao.delete(targetModel, registTableName, conditions);
			}
			String[] readOnlyColumnName = col.readOnlyColumnName();
			String[] registColumnName = col.registColumnName();
			// The child manager comes from the getter's generic return type; for List<Item> that
			// is Item's manager.
			NManager nManager = getNManager(r.getGetter());
			if (value instanceof Collection) {
				for (OnDemandLoad o : (Collection<OnDemandLoad>) value) {
					nManager.save(o, registTableName, registColumnName,
							readOnlyColumnName, conditions, o.isCreateSt());
				}
			}
			// For a map the first type argument decides: Map<Item, X> saves the keys, and
			// Map<String, Item> saves the values.
			if (value instanceof Map) {
				Type[] pType = getGenericReturnParamType(r.getGetter());
				if (OnDemandLoad.class.isAssignableFrom((Class) pType[0])) {
					for (Object o : ((Map) value).keySet()) {
						nManager.save((OnDemandLoad) o, registTableName,
								registColumnName, readOnlyColumnName,
								conditions, ((OnDemandLoad) o).isCreateSt());
					}
				} else {
					for (Object o : ((Map) value).values()) {
						nManager.save((OnDemandLoad) o, registTableName,
								registColumnName, readOnlyColumnName,
								conditions, ((OnDemandLoad) o).isCreateSt());
					}
				}
			}
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Deletes related children first and the model's own row last, the reverse of save's order,
	 * all committed together.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void delete(OnDemandLoad<T> targetModel) throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (targetModel.isSessionDisable()) {
				throw new NyxException("This Object read only. "
						+ targetModel.getClass().getName());
			}
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			int n = analysiser.size();
			for (int i = 0; i < n; i++) {
				Analysiser.Result r = analysiser.getResult(i);
				delete(targetModel, r);
			}
			dao.delete(targetModel);
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Used for children: it recurses into the child's own related columns, then deletes its row
	 * from tableName under the conditions built from the parent's key values.
	 */
	protected void delete(OnDemandLoad<T> targetModel, String tableName,
			ConditionList exConditions) throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (targetModel.isSessionDisable()) {
				throw new NyxException("This Object read only. "
						+ targetModel.getClass().getName());
			}
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			int n = analysiser.size();
			for (int i = 0; i < n; i++) {
				Analysiser.Result r = analysiser.getResult(i);
				delete(targetModel, r);
			}
			dao.delete(targetModel, tableName, exConditions);
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Mirrors the private save without delete-insert or column lists: each child in a collection
	 * or map is deleted through its own manager under the parent's original key values.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void delete(OnDemandLoad<T> targetModel, Analysiser.Result r)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (Analysiser.ColumnType.RELEATED != r.getType()) {
				return;
			}
			if (r.isReadOnly()) {
				return;
			}
			ConditionList conditions = new ConditionList();
			ReleatedColumn col = r.getGetter().getAnnotation(
					ReleatedColumn.class);
			String[] releatedColumn = r.getReleatedColumn();
			Method[] releatedColumnMethod = r.getReleatedColumnGetter();
			Object value = r.getGetter().invoke(targetModel,
					Analysiser.GETTER_PARAM);
			OnDemandLoad<T> original = targetModel.getOriginal();
			for (int j = 0; j < releatedColumn.length; j++) {
				Object cv = releatedColumnMethod[j].invoke(original,
						Analysiser.GETTER_PARAM);
				conditions.add(new Condition(original.getClass(),
						releatedColumn[j], cv));
			}
			String registTableName = col.registTableName();
			registTableName = (registTableName == null || ""
					.equals(registTableName)) ? col.queryTableName()
					: registTableName;
			NManager nManager = getNManager(r.getGetter());
			if (value instanceof Collection) {
				for (OnDemandLoad o : (Collection<OnDemandLoad>) value) {
					nManager.delete(o, registTableName, conditions);
				}
			}
			if (value instanceof Map) {
				Type[] pType = getGenericReturnParamType(r.getGetter());
				if (OnDemandLoad.class.isAssignableFrom((Class) pType[0])) {
					for (Object o : ((Map) value).keySet()) {
						nManager.delete((OnDemandLoad) o, registTableName,
								conditions);
					}
				} else {
					for (Object o : ((Map) value).values()) {
						nManager.delete((OnDemandLoad) o, registTableName,
								conditions);
					}
				}
			}
			commit(tx);
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Returns the type arguments of a parameterised return type, otherwise a one-element array
	 * holding the plain return type; Map<String, Item> gives {String, Item}, and Item gives
	 * {Item}.
	 */
	private Type[] getGenericReturnParamType(Method method) {
		Type rt = method.getGenericReturnType();
		if (rt instanceof ParameterizedType) {
			return ((ParameterizedType) rt).getActualTypeArguments();
		}
		return new Type[] { rt };
	}

	/**
	 * Takes the first type argument that is an OnDemandLoad class; for Map<String, Item>, String
	 * is skipped and Item's manager is returned. Returns null when no argument qualifies.
	 */
	private NManager<?> getNManager(Method method) throws NyxException {
		Type[] pType = getGenericReturnParamType(method);
		for (int i = 0; i < pType.length; i++) {
			if (OnDemandLoad.class.isAssignableFrom((Class) pType[i])) {
				return NManagerFactory.getNManager((Class) pType[i]);
			}
		}
		return null;
	}

	/**
	 * Opens no transaction of its own, so the SQL runs in whatever transaction the caller has
	 * begun; NManagerFactory.init wraps it that way.
	 */
	@Deprecated
	protected int update(String sql) throws SQLException {
		return dao.update(sql);
	}

	public int update(String sql, MapSqlParameterSource source)
			throws NyxException {
		TransactionStatus tx = begin();
		try {
			int ret = dao.update(sql, source);
			commit(tx);
			return ret;
		} catch (Exception e) {
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}

	/**
	 * Like update(String), it opens no transaction; the factory calls it for table checks between
	 * begin and rollback.
	 */
	@Deprecated
	protected List<Map<String, Object>> query(String sql) throws SQLException {
		return dao.query(sql);
	}

	/**
	 * PROPAGATION_NESTED makes this a savepoint when a transaction is already active on the
	 * thread, so a rollback here undoes only this step and a commit only releases the savepoint.
	 * Otherwise a new transaction starts.
	 */
	protected TransactionStatus begin() {
		DefaultTransactionAttribute attr = new DefaultTransactionAttribute(
				TransactionDefinition.PROPAGATION_NESTED);
		TransactionStatus tx = transactionManager.getTransaction(attr);
		return tx;
	}

	protected void rollback(TransactionStatus tx) {
		transactionManager.rollback(tx);
	}

	protected void commit(TransactionStatus tx) {
		transactionManager.commit(tx);
	}

	/**
	 * The masking text, verbose flag and database type are kept in the DAO; these accessors pass
	 * straight through to it.
	 */
	public String getMaskedDisplay() {
		return dao.getMaskedDisplay();
	}

	public void setMaskedDisplay(String maskedDisplay) {
		dao.setMaskedDisplay(maskedDisplay);
	}

	public boolean isVerbose() {
		return dao.isVerbose();
	}

	public void setVerbose(boolean verbose) {
		dao.setVerbose(verbose);
	}

	public NDao.DBType getDbType() {
		return dao.getDbType();
	}
}
