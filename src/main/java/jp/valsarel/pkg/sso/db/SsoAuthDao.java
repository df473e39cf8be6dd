/*
 * Loads and saves authorization records from m_auth, together with their ext fields and the users,
 * contexts, app sites and inform sites linked through the m_auth_* tables. Loading one auth by id
 * reads the row and its ext fields, asks SsoUserDao, SsoContextDao and SsoSiteDao for each linked
 * id, and caches the finished Auth under its id. Every list and set loader first collects auth ids
 * and then goes through that single-id loader. saveAuth tries an update and falls back to an
 * insert numbered from a sequence, then rewrites the ext and link tables. The cache belongs to the
 * instance and is emptied only by clearCashe.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 認証・認可サーバーのデータベース接続用Dao
 */
public class SsoAuthDao extends BaseDao {

	/**
	 * These turn linked ids into full objects; user and site loads take no Access, and only
	 * context loads pass it on.
	 */
	private SsoUserDao         ssoUserDao;
	private SsoContextDao      ssoContextDao;
	private SsoSiteDao         ssoSiteDao;
	
	private ParameterizedRowMapper<Auth>            authMapper;	
	private NyxManager											nyxManager;
	
	protected SsoAuthDao(NyxManager nyxManager, SimpleJdbcTemplate simpleTemplate, NamedParameterJdbcTemplate namedTemplate,
										SsoUserDao ssoUserDao, SsoContextDao ssoContextDao, SsoSiteDao ssoSiteDao) {
		super(simpleTemplate, namedTemplate);
		this.nyxManager = nyxManager;
		this.ssoUserDao = ssoUserDao;
		this.ssoContextDao = ssoContextDao;
		this.ssoSiteDao = ssoSiteDao;
		// Maps one m_auth row onto a new Auth after the base mapper fills the shared columns. Site
		// ids are read with getInt, so a NULL column becomes 0. valid_ticket is true only for the
		// exact string "t", so "f", NULL or any other value gives false.
		authMapper = new DefaultParameterizedRowMapper<Auth>(){
			public Auth mapRow(ResultSet rs, int rowNum) throws SQLException {
				Auth ret = new Auth();
				super.mapRow(ret, rs, rowNum);
				ret.setAuthId(rs.getLong("auth_id"));
				ret.setAuthName(rs.getString("auth_name"));
				ret.setTriggerSiteIdInt(rs.getInt("trigger_site_id"));
				ret.setAuthType(rs.getString("auth_type"));
				ret.setAuthUse(rs.getString("auth_use"));
				ret.setTieupCode(rs.getLong("tieup_code"));
				ret.setValidSiteIdInt(rs.getInt("valid_site_id"));
				ret.setFailerSiteIdInt(rs.getInt("failer_site_id"));
				ret.setValidTicket("t".equals(rs.getString("valid_ticket")));
				return ret;
			}
		};	
	}
	/**
	 * Holds fully built Auth objects keyed by auth id and is shared by every loader here. A hit
	 * returns the stored object whatever Access is passed. saveAuth and deleteAuth do not touch
	 * it.
	 */
	private Map<Long, Auth>          cashe = new HashMap<Long, Auth>();	

	public Auth loadAuth(long authId, Access access) throws SQLException {

		if (cashe.containsKey(authId)) {
			return cashe.get(authId);
		}
		
		// Ext rows are fetched before the main row. queryForObject then throws if no m_auth row
		// matches, so an unknown id never reaches the cache.
		List<Ext> ext = simpleTemplate.query(
				"select * from m_auth_ext where auth_id=?",
				extMapper, authId);
		Auth ret = simpleTemplate.queryForObject(
				"select * from m_auth where auth_id=?", 
				authMapper, authId);
		
		// Ext values are keyed by field name, so a later row with the same field name replaces an
		// earlier one.
		Map<String, Ext> map = ret.getExt();
		for (Ext ex : ext) {
			map.put(ex.getFieldName(), ex);
		}
		
		// Each linked user id costs one more load. The access argument is used only for the
		// context loads below.
		List<String> userIds    = loadString("user_id",     "m_auth_user",     "auth_id", authId);
		Set <User> user = ret.getUser();
		for (String i : userIds) {
			user.add(ssoUserDao.loadUser(i));
		}
		List<Long> contextCodes = loadLong("context_code", "m_auth_context",  "auth_id", authId);
		Set <Context> context = ret.getContext();
		for (Long i : contextCodes) {
			context.add(ssoContextDao.loadContext(i, access));
		}		
		List<Long> appIds       = loadLong("app_site_id",  "m_auth_app",      "auth_id", authId);
		Set <Site> appSite = ret.getAppSiteId();
		for (Long i : appIds) {
			appSite.add(ssoSiteDao.loadSite(i));
		}		
		
		List<Long> informIds    = loadLong("inform_site_id",  "m_auth_inform",      "auth_id", authId);
		Set <Site> informSite = ret.getInformSiteId();
		for (Long i : informIds) {
			informSite.add(ssoSiteDao.loadSite(i));
		}		
		
		// Cached only once ext, users, contexts and sites are attached.
		cashe.put(authId, ret);
		return ret;
	}
	
	/**
	 * Pages ids from m_auth by the conditions, with auth_name as the last argument, then loads
	 * each through the cached loader, so the list keeps the id order. Zero ids give a new empty
	 * list with no further queries.
	 */
	public List<Auth> loadAuth(int offset, int limit, ConditionList conditions) throws SQLException {
		List<Long> ids = loadLong("auth_id", "m_auth", conditions, offset, limit, "auth_name");
		if (ids.size() <= 0) {
			return((List<Auth>)new ArrayList<Auth>()); 
		}
		List<Auth> ret = new ArrayList<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,conditions.getAccess()));
		}
		return(ret);
	}
	
	/**
	 * Ids come one page at a time from v_auth_user_verify. Because the result is a TreeSet, its
	 * order comes from Auth's own comparison rather than from the query, and two Auths that
	 * compare equal collapse into one.
	 */
	public Set<Auth> loadAuthUser(String userId, int offset, int limit, Access access) throws SQLException {
		List<Long> ids = loadLong("auth_id", "v_auth_user_verify", "user_id", userId, offset, limit);
		if (ids.size() <= 0) {
			return((Set<Auth>)new TreeSet<Auth>()); 
		}
		Set<Auth> ret = new TreeSet<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,access));
		}
		return(ret);
	}
	
	public Set<Auth> loadAuthContext(long contextCode, int offset, int limit, Access access) throws SQLException {
		List<Long> ids = loadLong("auth_id", "v_auth_context_verify", "context_code", contextCode, offset, limit);
		if (ids.size() <= 0) {
			return((Set<Auth>)new TreeSet<Auth>()); 
		}
		Set<Auth> ret = new TreeSet<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,access));
		}
		return(ret);
	}
	
	/**
	 * Not paged: every auth linked to the site in m_auth_app is loaded, and the same TreeSet rules
	 * apply. The inform, valid and fail site loaders below follow this pattern with m_auth_inform,
	 * m_auth.valid_site_id and m_auth.failer_site_id.
	 */
	public Set<Auth> loadAuthAppSite(long siteId, Access access) throws SQLException {
		List<Long> ids = loadLong("auth_id", "m_auth_app", "app_site_id" ,siteId);
		if (ids.size() <= 0) {
			return((Set<Auth>)new TreeSet<Auth>()); 
		}
		Set<Auth> ret = new TreeSet<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,access));
		}
		return(ret);
	}
	
	public Set<Auth> loadAuthInformSite(long siteId, Access access) throws SQLException {
		List<Long> ids = loadLong("auth_id", "m_auth_inform", "inform_site_id" ,siteId);
		if (ids.size() <= 0) {
			return((Set<Auth>)new TreeSet<Auth>()); 
		}
		Set<Auth> ret = new TreeSet<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,access));
		}
		return(ret);
	}

	public Set<Auth> loadAuthValidSite(long siteId, Access access) throws SQLException {
		List<Long> ids = loadLong("auth_id", "m_auth", "valid_site_id" ,siteId);
		if (ids.size() <= 0) {
			return((Set<Auth>)new TreeSet<Auth>()); 
		}
		Set<Auth> ret = new TreeSet<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,access));
		}
		return(ret);
	}
	
	public Set<Auth> loadAuthFailSite(long siteId, Access access) throws SQLException {
		List<Long> ids = loadLong("auth_id", "m_auth", "failer_site_id" ,siteId);
		if (ids.size() <= 0) {
			return((Set<Auth>)new TreeSet<Auth>()); 
		}
		Set<Auth> ret = new TreeSet<Auth>();
		for (Long i : ids) {
			ret.add(loadAuth(i,access));
		}
		return(ret);
	}
	
	/**
	 * If the update changes a row, the id already exists; otherwise the auth gets a new id and is
	 * inserted. The trigger, valid and failer site assignments join the statement only through
	 * what txtUtil.getEmpty returns for their values.
	 */
	public void saveAuth(Auth auth) throws SQLException {
		int r = namedTemplate.update(
				"update m_auth set auth_name=:authName, valid_ticket=:validTicketString "
					+ txtUtil.getEmpty(auth.getTriggerSiteIdInt(), ",trigger_site_id=:triggerSiteIdInt ")
					+ ",auth_type=:authType ,auth_use=:authUse ,tieup_code=:tieupCode "
					+ txtUtil.getEmpty(auth.getValidSiteIdInt(), ",valid_site_id=:validSiteIdInt ")
					+ txtUtil.getEmpty(auth.getFailerSiteIdLong(), ",failer_site_id=:failerSiteIdInt ")
					+ "where auth_id=:authId", 
				new BeanPropertySqlParameterSource(auth));
		// Both branches end with the same child writes: ext fields, the four link tables and
		// saveSsoDefault, all keyed by the auth id.
		if (r > 0) {
			saveExt("m_auth_ext",      "auth_id",   auth.getAuthId(),    auth.getExt(),        auth);
			saveRef("m_auth_app",      "app_site_id", "siteId", "auth_id", auth.getAuthId(),     auth.getAppSiteId(),  auth);			
			saveRef("m_auth_inform",   "inform_site_id", "siteId", "auth_id", auth.getAuthId(),     auth.getInformSiteId(),  auth);			
			saveRef("m_auth_user",     "user_id", "userId",       "auth_id",   auth.getAuthId(),    auth.getUser(),       auth);				
			saveRef("m_auth_context",  "context_code", "contextCode", "auth_id", auth.getAuthId(),  auth.getContext(),  auth);
			saveSsoDefault("m_auth", "auth_id", auth.getAuthId(),         auth);
		} else {
		
			// The new id is written into the Auth before the insert, because the parameter source
			// reads authId from the bean and the child writes below need it too.
			long seq = nextSequence("m_auth_auth_id_seq");
			auth.setAuthId(seq);			
			// The same three getEmpty checks guard both the column list and the value list, which
			// keeps the two lists the same length.
			namedTemplate.update("insert into m_auth(auth_id, auth_name, valid_ticket"
					+ txtUtil.getEmpty(auth.getTriggerSiteIdInt(), ", trigger_site_id") 
					+ ", auth_type, auth_use, tieup_code"
					+ txtUtil.getEmpty(auth.getValidSiteIdInt(), ", valid_site_id") 
					+ txtUtil.getEmpty(auth.getFailerSiteIdLong(), ", failer_site_id") 
					+ ") values(:authId, :authName, :validTicketString" 
					+ txtUtil.getEmpty(auth.getTriggerSiteIdInt(), ", :triggerSiteIdInt") 
					+ ", :authType, :authUse, :tieupCode"
					+ txtUtil.getEmpty(auth.getValidSiteIdInt(), ", :validSiteIdInt") 
					+ txtUtil.getEmpty(auth.getFailerSiteIdLong(), ", :failerSiteIdInt") 
					+ ")", 
					new BeanPropertySqlParameterSource(auth));

			saveExt("m_auth_ext",      "auth_id",   auth.getAuthId(),    auth.getExt(),        auth);
			saveRef("m_auth_app",      "app_site_id", "siteId", "auth_id", auth.getAuthId(),     auth.getAppSiteId(),  auth);			
			saveRef("m_auth_inform",   "inform_site_id", "siteId", "auth_id", auth.getAuthId(),     auth.getInformSiteId(),  auth);			
			saveRef("m_auth_user",     "user_id", "userId",       "auth_id",   auth.getAuthId(),    auth.getUser(),       auth);				
			saveRef("m_auth_context",  "context_code", "contextCode", "auth_id", auth.getAuthId(),  auth.getContext(),  auth);
			saveSsoDefault("m_auth", "auth_id", auth.getAuthId(),         auth);
		}
	}

	/**
	 * Link and ext rows are removed first and the m_auth row last. Any cached Auth for this id
	 * stays until clearCashe runs.
	 */
	public void deleteAuth(long auth_id) {
		simpleTemplate.update("delete from m_auth_ext where auth_id=?",         auth_id);
		simpleTemplate.update("delete from m_auth_inform where auth_id=?",      auth_id);
		simpleTemplate.update("delete from m_auth_app where auth_id=?",      auth_id);		
		simpleTemplate.update("delete from m_auth_context where auth_id=?",       auth_id);	
		simpleTemplate.update("delete from m_auth_user where auth_id=?",       auth_id);				
		simpleTemplate.update("delete from m_auth where auth_id=?",             auth_id);
	}
	
	/**
	 * Drops every cached Auth, so the next load reads the database again.
	 */
	public void clearCashe() {
		cashe.clear();
	}

	/**
	 * Reads sso_jdbc_type from the settings on each call. Any value other than "postgresql" counts
	 * as Derby, so this method and isPostgreSQL always return opposite results.
	 */
	public boolean isDerby() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return(!"postgresql".equals(nyx.get("sso_jdbc_type").getValue()));
	}

	public boolean isPostgreSQL() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return("postgresql".equals(nyx.get("sso_jdbc_type").getValue()));
	}	
}
