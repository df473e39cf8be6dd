/*
 * Caches one factory per data source name in a shared NyxModelFactoryStore, and inside each
 * factory one manager per model class, built from the class's @SqlModel annotation.
 * setModelFactoryStore must be called before getInstance, and setAppContext before init. init
 * points the named DataSource bean at a JDBC connection and, when a SQL bundle was given, checks,
 * creates and updates tables. init should run before getManager, because a manager is cached with
 * whatever data source and driver name the factory holds when it is built.
 */
package jp.valsarel.common.db.spec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import jp.valsarel.NyxException;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

public class NManagerFactory {
	/**
	 * Shared by all factories; getInstance, getManager and setVerbose read it without a null
	 * check.
	 */
	private static NyxModelFactoryStore modelFactoryStore = null;
	private static ApplicationContext appContext;
	private String dataSourceName;
	private DataSource dataSource;
	private boolean inited = false;
	private ResourceBundle sqlConf;
	private String driverName;

	private Map<Class<?>, NManager<?>> managerMap = new HashMap<Class<?>, NManager<?>>();

	public static NManagerFactory getInstance(String dataSourceName) {
		return getInstance(dataSourceName, null);
	}

	public static NManagerFactory getInstance(String dataSourceName,
			ResourceBundle sqlConf) {
		// The bundle takes effect only when the factory is first created; later calls for the same
		// name return the cached factory and ignore sqlConf.
		Map<String, NManagerFactory> factoryMap = modelFactoryStore
				.getNManagerFactoryMap();
		if (!factoryMap.containsKey(dataSourceName)) {
			NManagerFactory factory = new NManagerFactory(dataSourceName);
			factory.sqlConf = sqlConf;
			factoryMap.put(dataSourceName, factory);
			return factory;
		}
		return factoryMap.get(dataSourceName);
	}

	public static <T> NManager<T> getNManager(Class<T> modelClass)
			throws NyxException {
		String dn = getDataSourceName(modelClass);
		NManagerFactory factory = getInstance(dn);
		return factory.getManager(modelClass);
	}

	/**
	 * Model used only to run setup SQL. Being session-disabled makes save and delete reject it,
	 * while the raw query and update still work. getManager is an instance method, so the manager
	 * uses the calling factory's data source rather than the one in the annotation.
	 */
	@SqlModel(datasource = "ssoDataSource")
	public static class DdlModel extends AbstractOnDemandLoad<DdlModel> {
		@KeyColumn(name = "id", number = 1)
		public String getId() {
			return "";
		}

		@Override
		public boolean isSessionDisable() {
			return true;
		}
	}

	private static void init(NManagerFactory factory, ResourceBundle sqlConf)
			throws NyxException {
		NManager<DdlModel> manager = factory.getManager(DdlModel.class);
		Set<String> keys = sqlConf.keySet();
		// find is used rather than matches; group 1 is the suffix, so key "sql.check.users" yields
		// ck "users".
		Pattern check = Pattern.compile("sql\\.check\\.(.+)");
		Map<String, String> keyMap = new HashMap<String, String>();
		TransactionStatus tx;
		for (String k : keys) {
			Matcher m = check.matcher(k);
			if (!m.find()) {
				continue;
			}
			String ck = m.group(1);
			// Each check runs in its own transaction that is always rolled back, so a failing
			// check leaves nothing behind for the next one.
			tx = manager.begin();
			try {
				String sql = sqlConf.getString(k)
						.replaceAll("<semicolon>", ";")
						.replaceAll("\\$\\{_key\\}", ck);
				manager.query(sql);
				// null marks a check that ran; a failed check keeps its bundle key, which selects
				// ck for the create and update steps below.
				keyMap.put(ck, null);
			} catch (Exception e) {
				keyMap.put(ck, k);
			} finally {
				manager.rollback(tx);
			}
		}

		// Every create script runs before any update script, in one transaction committed at the
		// end; a missing sql.create or sql.update key skips that step.
		tx = manager.begin();
		try {
			for (String ck : keyMap.keySet()) {
				String k = keyMap.get(ck);
				if (k == null) {
					continue;
				}
				String sql;
				try {
					sql = sqlConf.getString("sql.create." + ck);
				} catch (MissingResourceException e) {
					continue;
				}
				// Scripts are split on ";" so statements run one at a time, and a semicolon needed
				// inside a statement is written as <semicolon> and restored after the split.
				// Example: "create table a(x int);;create index i on a(x)" runs two statements and
				// skips the empty piece.
				String[] sqls = sql.split(";");
				for (String s : sqls) {
					s = s.replaceAll("<semicolon>", ";")
							.replaceAll("\\$\\{_key\\}", ck).trim();
					if ("".equals(s)) {
						continue;
					}
					manager.update(s);
				}
			}

			for (String ck : keyMap.keySet()) {
				String k = keyMap.get(ck);
				if (k == null) {
					continue;
				}
				String sql;
				try {
					sql = sqlConf.getString("sql.update." + ck);
				} catch (MissingResourceException e) {
					continue;
				}
				String[] sqls = sql.split(";");
				for (String s : sqls) {
					s = s.replaceAll("<semicolon>", ";")
							.replaceAll("\\$\\{_key\\}", ck).trim();
					if ("".equals(s)) {
						continue;
					}
					manager.update(s);
				}
			}
			manager.commit(tx);
		} catch (SQLException e) {
			manager.rollback(tx);
			throw new NyxException(e);
		}
	}

	public static String getDataSourceName(Class<?> modelClass)
			throws NyxException {
		SqlModel annotation = modelClass.getAnnotation(SqlModel.class);
		if (annotation == null) {
			throw new NyxException("Don't create NyxManager. Don't have annotation '"
					+ SqlModel.class.getName()
					+ "'. Is "
					+ modelClass.getName());
		}
		return annotation.datasource();
	}

	private NManagerFactory(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Runs once per factory; inited is set only after success, so a failed call can be retried.
	 * The bean must have public String setters for driver class name, URL, username and password.
	 */
	public void init(String jdbcDriver, String jdbcUrl, String jdbcUser,
			String jdbcPass) throws NyxException {
		if (inited) {
			return;
		}
		DataSource ds = (DataSource) appContext.getBean(dataSourceName);
		try {
			Method driverMethod = ds.getClass().getMethod("setDriverClassName",
					String.class);
			driverMethod.invoke(ds, jdbcDriver);
			driverName = jdbcDriver;
			Method urlMethod = ds.getClass().getMethod("setUrl", String.class);
			urlMethod.invoke(ds, jdbcUrl);
			Method userMethod = ds.getClass()
					.getMethod("setUsername", String.class);
			userMethod.invoke(ds, jdbcUser);
			Method passMethod = ds.getClass()
					.getMethod("setPassword", String.class);
			passMethod.invoke(ds, jdbcPass);
			dataSource = ds;
			if (sqlConf != null) {
				init(this, sqlConf);
			}
		} catch (Exception e) {
			throw new NyxException(e);
		}
		inited = true;
	}

	@SuppressWarnings("unchecked")
	public <T> NManager<T> getManager(Class<T> modelClass) throws NyxException {
		try {
			NManager<T> manager = (NManager<T>) managerMap.get(modelClass);
			if (manager != null) {
				return manager;
			}
			// Classes that do not implement OnDemandLoad are rejected; a class without @SqlModel
			// fails on sqlModel below and is wrapped in NyxException.
			if (!OnDemandLoad.class.isAssignableFrom(modelClass)) {
				throw new NyxException("Don't create NyxManager. Unsupported Class '"
						+ modelClass.getName() + "'.");
			}
			SqlModel sqlModel = modelClass.getAnnotation(SqlModel.class);
			NDao<T> dao = new NDao<T>(modelClass, driverName,
					(Class<? extends RowMapHandler<T>>) (Class<?>) sqlModel.rowmap());
			dao.setDataSource(dataSource);
			// The manager class named in @SqlModel needs a public (NDao,
			// DataSourceTransactionManager) constructor.
			Constructor<?> constructor = sqlModel.manager().getConstructor(
					NDao.class, DataSourceTransactionManager.class);
			manager = (NManager<T>) constructor.newInstance(dao,
					new DataSourceTransactionManager(dataSource));
			managerMap.put(modelClass, manager);
			manager.setVerbose(modelFactoryStore.getVerbose());
			return manager;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public static ApplicationContext getAppContext() {
		return appContext;
	}

	public static void setAppContext(ApplicationContext appCtx) {
		NManagerFactory.appContext = appCtx;
	}

	public static void setModelFactoryStore(NyxModelFactoryStore modelFactoryStore) {
		NManagerFactory.modelFactoryStore = modelFactoryStore;
	}

	/**
	 * Sets the flag on every cached manager of every factory and stores it, so managers created
	 * later pick it up in getManager.
	 */
	public static void setVerbose(boolean verbose) {
		for (NManagerFactory mf : modelFactoryStore.getNManagerFactoryMap()
				.values()) {
			for (NManager<?> mgr : mf.managerMap.values()) {
				mgr.setVerbose(verbose);
			}
		}
		modelFactoryStore.setVerbose(verbose);
	}
}
