/*
 * Loads, caches, saves and deletes authorization records built from an m_auth row plus its ext
 * fields and its user, context and app-site links. Every lookup method first collects auth ids,
 * then builds each Auth through the single-id loadAuth. That method reads the row and its links
 * and resolves users, contexts and sites through the three injected daos. Built objects are kept
 * in an in-memory map keyed by id; saveAuth and deleteAuth leave that map as it is, so clearCashe
 * must be called for changes to show in later loads. saveAuth updates the row if it exists,
 * otherwise inserts it under a new sequence id, and then rewrites its ext and link rows.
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

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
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

public class SsoAuthDao extends BaseDao 
{
	private SsoUserDao ssoUserDao;
	private SsoContextDao ssoContextDao;
	private SsoSiteDao ssoSiteDao;
	
	private ParameterizedRowMapper<Auth> authMapper;
	private NyxManager nyxManager;
	@Override protected NyxManager getNyxManager(){return nyxManager;}
	
	/**
	 * Holds each fully built Auth by id; the same instance is returned to every caller, and
	 * entries are dropped only by clearCashe.
	 */
	private Map<Long, Auth> cashe = new HashMap<Long, Auth>();
	
	protected SsoAuthDao(NyxManager nyxManager, SimpleJdbcTemplate simpleTemplate, NamedParameterJdbcTemplate namedTemplate, SsoUserDao ssoUserDao, SsoContextDao ssoContextDao, SsoSiteDao ssoSiteDao) 
	{
		super(simpleTemplate, namedTemplate);
		this.nyxManager = nyxManager;
		this.ssoUserDao = ssoUserDao;
		this.ssoContextDao = ssoContextDao;
		this.ssoSiteDao = ssoSiteDao;
		
		// Calls the inherited mapRow overload on the new Auth first, then reads the auth columns;
		// JDBC getInt yields 0 for NULL site ids, and valid_ticket is true only for the exact
		// string "t", so null or any other value maps to false.
		authMapper = new DefaultParameterizedRowMapper<Auth>() {
			@Override
			public Auth mapRow(ResultSet rs, int rowNum) throws SQLException {
				Auth ret = new Auth();
				mapRow(ret, rs, rowNum);
				
				ret.setAuthId(rs.getInt("auth_id"));
				
				ret.setAuthName(rs.getString("auth_name"));
				ret.setTriggerSiteIdInt(rs.getInt("trigger_site_id"));
				ret.setAuthType(rs.getString("auth_type"));
				ret.setAuthUse(rs.getString("auth_use"));
				
				ret.setValidSiteIdInt(rs.getInt("valid_site_id"));
				ret.setFailerSiteIdInt(rs.getInt("failer_site_id"));
				
				ret.setValidTicket("t".equals(rs.getString("valid_ticket")));
				return ret;
			}
		};
	}
	
	
	public Auth loadAuth(long authId)
	{
		// A hit skips every query below, so changes made in the database since the first load are
		// not seen until clearCashe.
		if(cashe.containsKey(authId))return cashe.get(authId);
		
		List<Ext> ext = simpleTemplate.query("select * from m_auth_ext where auth_id=?", extMapper, authId);
		
		// queryForObject throws when no m_auth row matches, and in that case nothing is cached.
		Auth ret = (Auth)simpleTemplate.queryForObject("select * from m_auth where auth_id=?", authMapper, authId);
		
		Map<String, Ext> map = ret.getExt();
		// Keyed by field name, so if two ext rows share a name the later one in the query result
		// wins.
		for(Ext ex:ext){map.put(ex.getFieldName(), ex);}
		
		List<String> userIds = loadString("user_id", "m_auth_user", "auth_id", authId);
		Set<User> user = ret.getUser();
		// Each linked id costs a separate loadUser call; contexts and app sites below are resolved
		// the same way, one call per id.
		for(String i:userIds){user.add(ssoUserDao.loadUser(i));}
		
		List<Long> contextCodes = loadLong("context_code", "m_auth_context", "auth_id", authId);
		Set<Context> context = ret.getContext();
		for(Long i:contextCodes){context.add(ssoContextDao.loadContext(i));}
		
		List<Long> appIds = loadLong("app_site_id", "m_auth_app", "auth_id", authId);
		Set<Site> appSite = ret.getAppSiteId();
		for(Long i:appIds){appSite.add(ssoSiteDao.loadSite(i));}
		
		// Cached only once ext, users, contexts and sites are attached.
		cashe.put(authId, ret);
		return ret;
	}
	
	/**
	 * Pages over m_auth ids matching the conditions, passing auth_name along with the offset and
	 * limit, and keeps that id order in the list; each Auth comes from the cache when present.
	 */
	public List<Auth> loadAuth(int offset, int limit, ConditionList conditions)
		throws SQLException
	{
		List<Long> ids = loadLong("auth_id","m_auth", conditions, offset, limit, "auth_name");
		if(ids.size()<=0){return new ArrayList<Auth>();}
		List<Auth> ret = new ArrayList<Auth>();
		for(Long i:ids){ret.add(loadAuth(i));}
		return ret;
	}
	
	public Set<Auth> loadAuthUser(String userId)
		throws SQLException
	{
		// TreeSet orders by Auth's natural ordering, so Auth must be Comparable, and two Auths
		// that compare equal collapse into one entry; the same applies in the three lookups below.
		List<Long> ids = loadLong("auth_id","v_auth_user_verify", "user_id", userId);
		if(ids.size()<=0){return new TreeSet<Auth>();}
		Set<Auth> ret = new TreeSet<Auth>();
		for(Long i:ids){ret.add(loadAuth(i));}
		return ret;
	}
	
	public Set<Auth> loadAuthContext(long contextCode)
		throws SQLException
	{
		List<Long> ids = loadLong("auth_id","v_auth_context_verify", "context_code", contextCode);
		if(ids.size()<=0){return new TreeSet<Auth>();}
		Set<Auth> ret = new TreeSet<Auth>();
		for(Long i:ids){ret.add(loadAuth(i));}
		return ret;
	}
	
	public Set<Auth> loadAuthAppSite(long siteId)
		throws SQLException
	{
		List<Long> ids = loadLong("auth_id","m_auth_app", "app_site_id", siteId);
		if(ids.size()<=0){return new TreeSet<Auth>();}
		Set<Auth> ret = new TreeSet<Auth>();
		for(Long i:ids){ret.add(loadAuth(i));}
		return ret;
	}
	
	public Set<Auth> loadAuthValidSite(long siteId)
		throws SQLException
	{
		List<Long> ids = loadLong("auth_id","m_auth", "valid_site_id", siteId);
		if(ids.size()<=0){return new TreeSet<Auth>();}
		Set<Auth> ret = new TreeSet<Auth>();
		for(Long i:ids){ret.add(loadAuth(i));}
		return ret;
	}
	
	public Set<Auth> loadAuthFailSite(long siteId)
		throws SQLException
	{
		List<Long> ids = loadLong("auth_id","m_auth", "failer_site_id", siteId);
		if(ids.size()<=0){return new TreeSet<Auth>();}
		Set<Auth> ret = new TreeSet<Auth>();
		for(Long i:ids){ret.add(loadAuth(i));}
		return ret;
	}
	
	public void saveAuth(Auth auth)
		throws SQLException
	{

		// Tries an update first; r is the affected row count, and 0 means no m_auth row has this
		// authId, which sends control to the insert branch. Optional site columns enter the SET
		// list only through txtUtil.getEmpty with their value.
		int r = namedTemplate.update("update m_auth set auth_name=:authName, valid_ticket=:validTicketString "
											+txtUtil.getEmpty(auth.getTriggerSiteIdInt(), ",trigger_site_id=:triggerSiteIdInt ")
											+",auth_type=:authType ,auth_use=:authUse "
											+txtUtil.getEmpty(auth.getValidSiteIdInt(), ",valid_site_id=:validSiteIdInt ")
											+txtUtil.getEmpty(auth.getFailerSiteIdLong(), ",failer_site_id=:failerSiteIdInt ")
											+"where auth_id=:authId", new BeanPropertySqlParameterSource(auth));
		if(r>0)
		{
			// Ext rows, the three link tables and the shared defaults are rewritten only after the
			// m_auth row is known to exist.
			saveExt("m_auth_ext", "auth_id", auth.getAuthId(), auth.getExt());
			saveRef("m_auth_app", "app_site_id", "siteId", "auth_id", auth.getAuthId(), auth.getAppSiteId());
			saveRef("m_auth_user", "user_id", "userId", "auth_id", auth.getAuthId(), auth.getUser());
			saveRef("m_auth_context", "context_code", "contextCode", "auth_id", auth.getAuthId(), auth.getContext());
			saveSsoDefault("m_auth", "auth_id", auth.getAuthId(), auth);
		}
		else
		{
			// The new id is set on the passed auth before the insert, so both the insert's :authId
			// and the child rows below use it.
			long seq = nextSequence("m_auth_auth_id_seq");
			auth.setAuthId(seq);
			
			// The column list and the values list wrap the same getters in getEmpty in the same
			// order; changing one without the other would misalign columns and values.
			namedTemplate.update("insert into m_auth(auth_id, auth_name, valid_ticket"
					+txtUtil.getEmpty(auth.getTriggerSiteIdInt(), ", trigger_site_id")
					+", auth_type, auth_use"
					+txtUtil.getEmpty(auth.getValidSiteIdInt(), ", valid_site_id")
					+txtUtil.getEmpty(auth.getFailerSiteIdLong(), ", failer_site_id")
					+") values(:authId, :authName, :validTicketString"
					+txtUtil.getEmpty(auth.getTriggerSiteIdInt(), ", :triggerSiteIdInt")
					+", :authType, :authUse"
					+txtUtil.getEmpty(auth.getValidSiteIdInt(), ", :validSiteIdInt")
					+txtUtil.getEmpty(auth.getFailerSiteIdLong(), ", :failerSiteIdInt")+")"
					
					, new BeanPropertySqlParameterSource(auth)
			);
			
			saveExt("m_auth_ext", "auth_id", auth.getAuthId(), auth.getExt());
			saveRef("m_auth_app", "app_site_id", "siteId", "auth_id", auth.getAuthId(), auth.getAppSiteId());
			saveRef("m_auth_user", "user_id", "userId", "auth_id", auth.getAuthId(), auth.getUser());
			saveRef("m_auth_context", "context_code", "contextCode", "auth_id", auth.getAuthId(), auth.getContext());
			saveSsoDefault("m_auth", "auth_id", auth.getAuthId(), auth);
		}
	}
	
	public void deleteAuth(long auth_id)
	{
		// Child rows in ext and the three link tables are removed before the m_auth row itself.
		simpleTemplate.update("delete from m_auth_ext where auth_id=?", auth_id);
		simpleTemplate.update("delete from m_auth_app where auth_id=?", auth_id);
		simpleTemplate.update("delete from m_auth_context where auth_id=?", auth_id);
		simpleTemplate.update("delete from m_auth_user where auth_id=?", auth_id);
		simpleTemplate.update("delete from m_auth where auth_id=?", auth_id);
	}


	public void clearCashe() {
		cashe.clear();
	}

}
