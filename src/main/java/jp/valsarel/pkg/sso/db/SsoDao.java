/*
 * Builds the two shared JDBC templates and eight sub-DAOs once Spring supplies the data source,
 * then forwards generic count, lookup and update helpers to the user DAO. Each sub-DAO receives
 * the same two templates and the settings manager, and some also receive other sub-DAOs, so the
 * construction order in initTemplateConfig matters. clearCashe resets all eight sub-DAOs and, when
 * the setting exists, pushes the verbose-log flag into each. isInit probes the schema.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * SSOのデータアクセスオブジェクト
 */
public class SsoDao extends JdbcDaoSupport {
	/** シンプルJDBCテンプレート */
	private SimpleJdbcTemplate simpleTemplate;
	/** 名前付きJDBCテンプレート */
	private NamedParameterJdbcTemplate namedTemplate;
	/**
	 * Settings source handed to every sub-DAO as it is built, so setNyxManager has to run before
	 * initTemplateConfig.
	 */
	private NyxManager nyxManager;
	
	/**
	 * Created in initTemplateConfig and null until then.
	 */
	protected SsoUserDao ssoUserDao;
	protected SsoContextDao ssoContextDao;
	protected SsoSiteDao ssoSiteDao;
	protected SsoAuthDao ssoAuthDao;
	protected SsoPortalMenuDao ssoPortalMenuDao;
	protected SsoPortalSettingDao ssoPortalSettingDao; 
	protected SsoPortalNoticeDao ssoPortalNoticeDao; 
	protected SsoLogDao ssoLogDao;


	/**
	 * Each query selects no rows because of 1=0, but it still fails if the table or column is
	 * absent. True therefore means all four schema objects exist, and any exception, not just a
	 * missing column, yields false.
	 */
	public boolean isInit() {
		try {
			simpleTemplate.queryForList("select update_uid from m_auth where 1=0");
			simpleTemplate.queryForList("select verify_startdate from m_user where 1=0");
			simpleTemplate.queryForList("select menu_id from m_portal_menu_user where 1=0");
			simpleTemplate.queryForList("select * from m_portal_notice where 1=0");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void initTemplateConfig() {
		// Spring's JdbcDaoSupport calls this once a data source or template is set, so
		// getJdbcTemplate is ready here.
		super.initTemplateConfig();
		
		simpleTemplate = new SimpleJdbcTemplate(getJdbcTemplate());
		namedTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
		// The menu DAO is built first because the user DAO takes it. The user DAO in turn feeds
		// the context DAO, and the user, context and site DAOs all feed the auth DAO.
		ssoPortalMenuDao = new SsoPortalMenuDao(nyxManager, simpleTemplate, namedTemplate);
		ssoUserDao = new SsoUserDao(nyxManager, simpleTemplate, namedTemplate, ssoPortalMenuDao);
		ssoContextDao = new SsoContextDao(nyxManager, simpleTemplate, namedTemplate, ssoUserDao);
		ssoSiteDao = new SsoSiteDao(nyxManager, simpleTemplate, namedTemplate);
		ssoAuthDao = new SsoAuthDao(nyxManager, simpleTemplate, namedTemplate, ssoUserDao, ssoContextDao, ssoSiteDao);
		ssoPortalSettingDao = new SsoPortalSettingDao(nyxManager, simpleTemplate, namedTemplate);
		ssoPortalNoticeDao = new SsoPortalNoticeDao(nyxManager, simpleTemplate, namedTemplate);
		ssoLogDao = new SsoLogDao(nyxManager, simpleTemplate, namedTemplate);
	}

	/**
	 * These helpers all delegate to ssoUserDao, so they can only be used after initTemplateConfig
	 * has run.
	 */
	protected int update(String sql) throws SQLException {
		return ssoUserDao.update(sql);
	}

	protected int update(final String macroSql, final Object... params) throws SQLException {
		return ssoUserDao.update(macroSql, params);
	}
	
	protected int loadDataCount(String table, ConditionList conditions) {
		return ssoUserDao.loadDataCount(table, conditions);
	}

	protected int loadDataCount(String table, String coloum, ConditionList conditions) {
		return ssoUserDao.loadDataCount(table, coloum, conditions);
	}

	protected List<String> loadString(String coloum, String table, String whereKey, int whereVal) {
		return ssoUserDao.loadString(coloum, table, whereKey, whereVal);
	}

	protected List<Long> loadLong(String coloum, String table, String whereKey, int whereVal) {
		return ssoUserDao.loadLong(coloum, table, whereKey, whereVal);
	}
	
	protected long loadMaxLong(String coloum, String table) {
		return ssoUserDao.loadMaxLong(coloum, table);
	}

	public void setNyxManager(NyxManager nyxManager) {
		this.nyxManager = nyxManager;
	}
	
	public void clearCashe() throws SQLException {
		ssoAuthDao.clearCashe();
		ssoUserDao.clearCashe();
		ssoContextDao.clearCashe();
		ssoSiteDao.clearCashe();
		ssoPortalMenuDao.clearCashe();
		ssoPortalSettingDao.clearCashe();
		ssoPortalNoticeDao.clearCashe();
		ssoLogDao.clearCashe();

		// ログ詳細出力の設定を各DAOに反映する
		Map<String, Setting> nyx = nyxManager.loadSetting();
		// The verbose flag changes only when this setting exists; without it, each DAO keeps its
		// previous value. Only the exact value "on" enables it.
		Setting kernel_log_verbose = nyx.get("kernel_log_verbose");
		if (kernel_log_verbose != null) {
			boolean verbose = "on".equals(kernel_log_verbose.getValue());
			ssoUserDao.verbose = verbose;
			ssoContextDao.verbose = verbose;
			ssoSiteDao.verbose = verbose;
			ssoAuthDao.verbose = verbose;
			ssoPortalMenuDao.verbose = verbose;
			ssoPortalSettingDao.verbose = verbose;
			ssoPortalNoticeDao.verbose = verbose;
			ssoLogDao.verbose = verbose;
		}
	}

	public boolean isDerby() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		// Settings are reread on each call, and any sso_jdbc_type other than "postgresql" counts
		// as Derby, so isDerby is always the negation of isPostgreSQL.
		return !"postgresql".equals(nyx.get("sso_jdbc_type").getValue());
	}

	public boolean isPostgreSQL() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return "postgresql".equals(nyx.get("sso_jdbc_type").getValue());
	}
}
