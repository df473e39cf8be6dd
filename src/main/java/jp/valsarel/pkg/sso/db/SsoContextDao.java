/*
 * Loads and saves contexts from m_context together with their ext fields, users, owners and bridge
 * links to other contexts. A context of type NESTED acts as a parent whose bridges point to child
 * contexts, while the bridges of any other context point to its parents. Saving keeps nesting one
 * level deep. Loading by code builds the whole object and resolves user ids through SsoUserDao;
 * the paged loaders gather codes first and reuse that loader. Loaded contexts are cached per
 * instance by code, are put in from inside the row mapper, and are cleared only by clearCashe.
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
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.ContextBridge;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class SsoContextDao extends BaseDao {

	private SsoUserDao                              ssoUserDao;
	private ParameterizedRowMapper<Context>         contextMapper;
	private ParameterizedRowMapper<ContextBridge>   contextBridgeMapper;
	private NyxManager															nyxManager;

	protected SsoContextDao(NyxManager nyxManager, SimpleJdbcTemplate simpleTemplate, NamedParameterJdbcTemplate namedTemplate, SsoUserDao ssoUserDao) {
		super(simpleTemplate, namedTemplate);
		this.nyxManager = nyxManager;
		this.ssoUserDao = ssoUserDao;
		// Besides mapping the row, it puts the new Context into the cache at once, before
		// loadContext attaches ext, users, owners and bridges. Those are then added to the same
		// cached object.
		contextMapper = new DefaultParameterizedRowMapper<Context>(){
			public Context mapRow(ResultSet rs, int rowNum) throws SQLException {
				Context ret = new Context();
				super.mapRow(ret, rs, rowNum);
				ret.setContextCode(rs.getLong("context_code"));
				ret.setContextType(rs.getString("context_type"));
				ret.setContextName(rs.getString( "context_name"));
				cashe.put(ret.getContextCode(), ret);
				return ret;
			}
		};
		// Maps only the two code columns; loadContextBridge fills in the names afterwards.
		contextBridgeMapper = new DefaultParameterizedRowMapper<ContextBridge>(){
			public ContextBridge mapRow(ResultSet rs, int rowNum) throws SQLException {
				ContextBridge ret = new ContextBridge();
				super.mapRow(ret, rs, rowNum);
				ret.setContextCode(rs.getLong("context_code"));
				ret.setParentContextCode(rs.getLong("parent_context_code"));
				return ret;
			}
		};			
	}
	
	/**
	 * Context objects keyed by context code. contextMapper adds the entries, not loadContext
	 * itself.
	 */
	private Map<Long, Context>       cashe = new HashMap<Long, Context>();

	/**
	 * Same as the three-argument load with loadBridgedUser set to false.
	 */
	public Context loadContext(long contextCode, Access access) throws SQLException {
		return(loadContext(contextCode, access, false));
	}
	
	public Context loadContext(long contextCode, Access access, boolean loadBridgedUser) throws SQLException {

		// A hit returns the stored object whatever Access and loadBridgedUser are. Users pulled in
		// from child contexts therefore appear only if the first load of that code asked for them.
		if (cashe.containsKey(contextCode)) {
			return cashe.get(contextCode);
		}
		
		List<Ext> ext = simpleTemplate.query(
				"select * from m_context_ext where context_code=?",
				extMapper , contextCode);		
		Context ret = simpleTemplate.queryForObject(
				"select * from m_context where context_code=?",
				contextMapper, contextCode);
		
		Map<String, Ext> map = ret.getExt();
		for (Ext ex : ext) {
			map.put(ex.getFieldName(), ex);
		}		
		
		List<String> userIds  = loadString("user_id", "m_context_user", "context_code", contextCode);
		Set <User> user = ret.getUser();
		for (String i : userIds) {
			// A null Access selects the one-argument loadUser; otherwise the Access is passed
			// through. The same choice repeats for owners and for bridged users.
			if (access == null) {
				user.add(ssoUserDao.loadUser(i));		
			} else {
				user.add(ssoUserDao.loadUser(i, access));
			}
		}
		
		List<String> ownerIds  = loadString("user_id", "m_context_owner", "context_code", contextCode);
		Set <User> owner = ret.getOwner();
		for (String i : ownerIds) {
			if (access == null) {
				owner.add(ssoUserDao.loadUser(i));		
			} else {
				owner.add(ssoUserDao.loadUser(i, access));
			}
		}				
		
		// For a NESTED context, bridge rows with this code as parent_context_code are read, and
		// each code i is loaded as a child under this context. For any other type the roles swap
		// and each i is a parent.
		if (Context.ContextType.NESTED.getValue().equals(ret.getContextType())) {
			List<Long> bridgeIds  = loadLong("context_code", "m_context_bridge", "parent_context_code", contextCode);
			Set <ContextBridge> bridges = ret.getBridge();		
			for (Long i : bridgeIds) {
				// A bridge that fails to load is logged and skipped, so the context is still
				// returned with the rest of its bridges.
				try {
					ContextBridge b = loadContextBridge(contextCode, i);
					bridges.add(b);
				} catch (Exception e) {
					logger.error("Load ContextBridge failed,(parentCode:"+i+",childeCode:"+contextCode+")", e);
				}
			}
			
			// Joins m_context_bridge with m_context_user, then with m_context_owner, on the child
			// code, filtered by this context as parent. Those users and owners are added into this
			// context's own user and owner sets.
			if (loadBridgedUser) {
				List<String> bridgeUserIds  = loadString("user_id",
						"m_context_bridge b inner join m_context_user u on (b.context_code=u.context_code)",
						"b.parent_context_code", contextCode);
				for (String i : bridgeUserIds) {
					if (access == null) {
						user.add(ssoUserDao.loadUser(i));		
					} else {
						user.add(ssoUserDao.loadUser(i, access));
					}
				}
				
				List<String> bridgeOwnerIds  = loadString("user_id",
						"m_context_bridge b inner join m_context_owner u on (b.context_code=u.context_code)",
						"b.parent_context_code", contextCode);
				for (String i : bridgeOwnerIds) {
					if (access == null) {
						owner.add(ssoUserDao.loadUser(i));		
					} else {
						owner.add(ssoUserDao.loadUser(i, access));
					}
				}
			}
		} else {
			List<Long> bridgeIds  = loadLong("parent_context_code", "m_context_bridge", "context_code", contextCode);
			Set <ContextBridge> bridges = ret.getBridge();	
			for (Long i : bridgeIds) {
				try {
					ContextBridge b = loadContextBridge(i, contextCode);
					bridges.add(b);
				} catch (Exception e) {
					logger.error("Load ContextBridge failed,(parentCode:"+i+",childeCode:"+contextCode+")", e);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Pages codes from v_context_user and loads each one. The TreeSet orders by Context's own
	 * comparison and merges contexts that compare equal.
	 */
	public Set<Context> loadContextUser(String userId, int offset, int limit, Access access) throws SQLException {
		List<Long> ids = loadLong("context_code", "v_context_user", "user_id", userId, offset, limit);
		if (ids.size() <= 0) {
			return((Set<Context>)new TreeSet<Context>()); 
		}
		Set<Context> ret = new TreeSet<Context>();
		for (Long i : ids) {
			ret.add(loadContext(i, access));
		}
		return(ret);
	}
	
	/**
	 * Pages codes from m_context by the conditions, with context_name as the last argument. The
	 * list keeps the order of the codes, and zero codes give an empty list.
	 */
	public List<Context> loadContext(int offset, int limit, ConditionList conditions) throws SQLException {
		List<Long> ids = loadLong("context_code", "m_context", conditions, offset, limit, "context_name");
		if (ids.size() <= 0) {
			return((List<Context>)new ArrayList<Context>()); 
		}
		List<Context> ret = new ArrayList<Context>();
		for (Long i : ids) {
			ret.add(loadContext(i, conditions.getAccess()));
		}
		return(ret);
	}
	
	/**
	 * Runs three queries: the bridge row for the child and parent pair, then the name of each
	 * side. Each queryForObject throws when its row is missing, and loadContext catches and logs
	 * that. Example: parent 10 and child 20 take parentContextName from context 10 and contextName
	 * from context 20.
	 */
	protected ContextBridge loadContextBridge(long parentContextCode, long contextCode) throws SQLException {
		ContextBridge ret = simpleTemplate.queryForObject(
				"select * from m_context_bridge where context_code=? and parent_context_code=?",
				contextBridgeMapper, contextCode, parentContextCode);
		String context_name = simpleTemplate.queryForObject(
				"select context_name as \"context_name\" from m_context where context_code=?",
				stringMapper, parentContextCode);
		ret.setParentContextName(context_name);
		String context_name1 = simpleTemplate.queryForObject(
				"select context_name as \"context_name\" from m_context where context_code=?",
				stringMapper, contextCode);
		ret.setContextName(context_name1);
		return(ret);
	}
	
	/**
	 * Keeps nesting to one level: every child of a NESTED context must itself be non-nested, and
	 * every parent of another context must be NESTED. All bridges are checked before saveRef, so a
	 * single bad link throws SQLException and no bridge rows are written in that call.
	 */
	private void saveContextBridge(Context context) throws SQLException {
		if (Context.ContextType.NESTED.getValue().equals(context.getContextType())) {
			for (ContextBridge cb : context.getBridge()) {
				String contextType = simpleTemplate.queryForObject("select context_type from m_context where context_code=?", 
												 stringMapper, cb.getContextCode());
				if (Context.ContextType.NESTED.getValue().equals(contextType)) {
					throw new SQLException("It tried to add the parents context to the parents context.");
				}
			}
			// For a parent, bridge rows are keyed by its code in parent_context_code and each
			// bridge supplies context_code. The else branch keys by context_code and takes
			// parent_context_code from each bridge.
			saveRef("m_context_bridge", "context_code", "contextCode", "parent_context_code", context.getContextCode(), context.getBridge(), context);			
		} else {
			for (ContextBridge cb : context.getBridge()) {
				String contextType = simpleTemplate.queryForObject("select context_type from m_context where context_code=?", 
												 stringMapper, cb.getParentContextCode());
				if (!Context.ContextType.NESTED.getValue().equals(contextType)) {
					throw new SQLException("It tried to add the child context to parents of the child context.");
				}
			}
			saveRef("m_context_bridge", "parent_context_code", "parentContextCode", "context_code",        context.getContextCode(), context.getBridge(), context);
		}
	}
	
	/**
	 * If the update changes no rows, the code is new: a sequence value is assigned and the row is
	 * inserted. Both paths then write ext, owners, users and bridges. saveContextBridge can still
	 * throw after those earlier writes have been issued.
	 */
	public void saveContext(Context context) throws SQLException {
		int r = namedTemplate.update("update m_context set context_type=:contextType ,context_name=:contextName "
				+ "where context_code=:contextCode", 
				new BeanPropertySqlParameterSource(context));
		if (r > 0) {
			saveExt("m_context_ext",   "context_code", context.getContextCode(),     context.getExt(),   context);
			saveRef("m_context_owner", "user_id", "userId", "context_code", context.getContextCode(), context.getOwner(), context);
			saveRef("m_context_user",  "user_id", "userId", "context_code", context.getContextCode(), context.getUser(),  context);
			saveContextBridge(context);
			saveSsoDefault("m_context", "context_code", context.getContextCode(), context);
		} else {
		
			long seq = nextSequence("m_context_context_code_seq");
			context.setContextCode(seq);			
			namedTemplate.update("insert into m_context(context_code, context_type, context_name) "
					+ "values(:contextCode, :contextType, :contextName)", 
					new BeanPropertySqlParameterSource(context));

			saveExt("m_context_ext",   "context_code", context.getContextCode(),     context.getExt(),   context);
			saveRef("m_context_owner", "user_id", "userId", "context_code", context.getContextCode(), context.getOwner(), context);
			saveRef("m_context_user",  "user_id", "userId", "context_code", context.getContextCode(), context.getUser(),  context);
			saveContextBridge(context);
			saveSsoDefault("m_context", "context_code", context.getContextCode(), context);
		}
	}

	/**
	 * Child tables are cleared before the m_context row. Only bridge rows that name this code as
	 * context_code are deleted, so rows where it is the parent_context_code stay, and any cached
	 * entry for it also stays.
	 */
	public void deleteContext(long context_code) {
		simpleTemplate.update("delete from m_context_ext where context_code=?",    context_code);
		simpleTemplate.update("delete from m_context_owner where context_code=?",  context_code);
		simpleTemplate.update("delete from m_context_user where context_code=?",   context_code);
		simpleTemplate.update("delete from m_context_bridge where context_code=?", context_code);
		simpleTemplate.update("delete from m_context where context_code=?",         context_code);
	}
	
	/**
	 * Empties the cache, so the next loadContext rebuilds from the database.
	 */
	public void clearCashe() {
		cashe.clear();
	}

	/**
	 * Reloads the settings on each call. Any sso_jdbc_type other than "postgresql" is treated as
	 * Derby, always the opposite of isPostgreSQL.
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
