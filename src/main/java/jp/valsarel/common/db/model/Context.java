/*
 * Maps a row of m_context to a model, together with its extension fields, its owner and user sets,
 * and the bridges that link it to other contexts. The nested ContextManager loads contexts through
 * the framework and then queries m_context_bridge itself. It picks the bridge side from the
 * context type: a NESTED context is read as the parent, and any other type as the child. Saving
 * writes the context first and then stamps its code onto each bridge before saving that bridge.
 * Deleting removes the bridges before the context, and both operations run in one transaction that
 * is rolled back and rethrown as NyxException on any failure.
 */
package jp.valsarel.common.db.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoad;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

@SqlModel(name="m_context", datasource="ssoDataSource",manager=Context.ContextManager.class)
public class Context extends DefaultModel<Context> implements Comparable<Context>{

	private static final long serialVersionUID = -1208899354719300713L;
	private long contextCode;
	private String contextType;
	private String contextName;
	/**
	 * Extension fields keyed by field name; the TreeMap keeps them in key order.
	 */
	private Map<String, Ext> ext = new TreeMap<String, Ext>();
	/**
	 * These TreeSets order and deduplicate through the element's compareTo, so two entries that
	 * compare as 0 are kept only once.
	 */
	private Set<User> owner = new TreeSet<User>();
	private Set<User> user = new TreeSet<User>();
	/**
	 * Filled only by ContextManager's load methods rather than by an annotated mapping, and
	 * written back by its save.
	 */
	private Set<ContextBridge> bridge = new TreeSet<ContextBridge>();


	/**
	 * Two contexts are equal when their hash codes match, and for a Context the hash code is the
	 * context code cast to int; name and type play no part.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null){

			return false;
		}
		return this.hashCode() == obj.hashCode();
	}

	@Override
	public int hashCode() {

		return (int)contextCode;
	}
	/**
	 * Orders by name followed by code as one string, so name "Sales" with code 12 gives "Sales12".
	 * Equal contexts return 0 first, so contexts with the same code never sort apart even when
	 * their names differ. Because the code is compared as text, code 12 sorts before code 3 under
	 * the same name ("Sales12" < "Sales3"). A null argument becomes "", so any context sorts after
	 * it.
	 */
	@Override
	public int compareTo(Context t) {

		String ns = this.getContextName() + this.getContextCode();
		String nt = (t == null ? "" : t.getContextName()+t.getContextCode());
		if (this.equals(t)){

			return 0;
		}
		return ns.compareTo(nt);
	}


	@Column(name="context_name")
	public String getContextName() {
		return txtUtil.nvl(contextName);
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	@Column(name="context_type")
	public String getContextType() {
		return txtUtil.nvl(contextType);
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	/**
	 * Rows of m_context_ext joined on context_code are gathered into the map, with each row's
	 * getFieldName as its key.
	 */
	@ReleatedColumn(name="ext",
			releatedColumn="context_code",
			queryTableName="m_context_ext",
			mapKeyMethodName="getFieldName")
	public Map<String, Ext> getExt() {
		return ext;
	}

	/**
	 * Owners are read from a subquery joining m_context_owner to m_user, so each row carries the
	 * full user columns plus context_code. registTableName and registColumnName name the link
	 * table and the columns used when these rows are written.
	 */
	@ReleatedColumn(name="owner",
			releatedColumn="context_code",
			queryTableName="(select a.context_code,b.* from m_context_owner a join m_user b on (a.user_id=b.user_id)) users",
			registTableName="m_context_owner",
			registColumnName={"user_id","enable","last_update","regist_uid","update_uid","verify_enddate","verify_startdate"})
	public Set<User> getOwner() {

		return owner;
	}

	/**
	 * Same layout as the owners, but through m_context_user.
	 */
	@ReleatedColumn(name="user",
			releatedColumn="context_code",
			queryTableName="(select a.context_code,b.* from m_context_user a join m_user b on (a.user_id=b.user_id)) users",
			registTableName="m_context_user",
			registColumnName={"user_id","enable","last_update","regist_uid","update_uid","verify_enddate","verify_startdate"}
			)
	public Set<User> getUser() {
		return user;
	}

	/**
	 * Single key column; sequenceName names the sequence that supplies new codes.
	 */
	@KeyColumn(number=1,name="context_code", sequenceName="m_context_context_code_seq")
	public long getContextCode() {
		return contextCode;
	}

	public void setContextCode(long contextCode) {
		this.contextCode = contextCode;
	}


	public Set<ContextBridge> getBridge() {
		return bridge;
	}

	/**
	 * value is what is stored in context_type, text is the display label, and visible is the flag
	 * returned by isVisible.
	 */
	public enum ContextType{
		GROUP("group","グループ",true),
		OPERATOR("operator","運用グループ",true),
		NESTED("nested","親グループ",true),
		APP("app","アプリ固有",false),
		WR("wr","アプリ固有(WR)",false);
		;

		private String value;
		private String text;
		private boolean visible = true;
		private ContextType(String value,String text,boolean visible){
			this.text = text;
			this.value = value;
			this.visible = visible;
		}

		public String getText(){
			return this.text;
		}

		public String getValue(){
			return this.value;
		}

		public boolean isVisible() {

			return this.visible;
		}

		/**
		 * Lists the three kinds built with visible true; the list is written out by hand, so a new
		 * visible kind must be added here and in getVisibleMap as well.
		 */
		public static ContextType[] visibleValues(){

			return new ContextType[]{
					GROUP,OPERATOR,NESTED
			};
		}

		/**
		 * Maps the stored value to its label, for the visible kinds only.
		 */
		public static Map<String,String> getVisibleMap(){

			Map<String,String> ret = new HashMap<String, String>();

			ret.put(GROUP.value, GROUP.text);
			ret.put(OPERATOR.value, OPERATOR.text);
			ret.put(NESTED.value, NESTED.text);

			return ret;
		}
		/**
		 * Runs the opposite way to getVisibleMap, from label to stored value, and covers all five
		 * kinds; both methods return a new HashMap with no fixed order.
		 */
		public static Map<String,String> getMap(){

			Map<String,String> ret = new HashMap<String, String>();
			ret.put(GROUP.text, GROUP.value);
			ret.put(OPERATOR.text, OPERATOR.value);
			ret.put(NESTED.text, NESTED.value);
			ret.put(APP.text, APP.value);
			ret.put(WR.text, WR.value);
			return ret;
		}
	}

	public static class ContextManager extends NManager<Context>{

		public ContextManager(NDao<Context> dao,
				DataSourceTransactionManager transactionManager) {
			super(dao, transactionManager);

		}

		/**
		 * Runs the framework load and then one bridge query per returned context, so N contexts
		 * cost N+1 queries. Both query branches join m_context twice to fill each bridge's
		 * read-only context_name and parent_context_name.
		 */
		@Override
		protected List<Context> load(ConditionList conditions, Access access,boolean readOnly,
				int offset, int limit) throws NyxException {

			List<Context> contexts = super.load(conditions, access,readOnly, offset, limit);
			NManager<ContextBridge> nManager = NManagerFactory.getNManager(ContextBridge.class);

			List<ContextBridge> bridges;
			for (Context c : contexts){

				// A NESTED context matches bridges on parent_context_code, which gives the
				// contexts under it; any other type matches on context_code, which gives the
				// parents it belongs to.
				if (ContextType.NESTED.value.equals(c.getContextType()) ){

					MapSqlParameterSource source = new MapSqlParameterSource("contextCode",c.getContextCode());
					bridges = nManager.query( "select a.*,b.context_name,c.context_name as parent_context_name from m_context_bridge a, m_context b, m_context c where a.context_code=b.context_code and a.parent_context_code=c.context_code and a.parent_context_code=:contextCode",
							source,access,readOnly,0,-1);
				}else{

					MapSqlParameterSource source = new MapSqlParameterSource("contextCode",c.getContextCode());
					bridges = nManager.query( "select a.*,b.context_name,c.context_name as parent_context_name from m_context_bridge a, m_context b, m_context c where a.context_code=b.context_code and a.parent_context_code=c.context_code and a.context_code=:contextCode",
							source,access,readOnly,0,-1);
				}
				// Appends to the model's existing set, and the TreeSet drops any bridge already
				// present.
				c.getBridge().addAll(bridges);

			}

			return contexts;
		}

		/**
		 * Single-row variant of the list load, with the same type-based bridge lookup done once
		 * for the returned row.
		 */
		@Override
		protected Context load(ConditionList conditions, Access access,boolean readOnly)
				throws NyxException {
			Context ret = super.load(conditions, access,readOnly);
			NManager<ContextBridge> nManager = NManagerFactory.getNManager(ContextBridge.class);
			List<ContextBridge> bridges;
			if (ContextType.NESTED.value.equals(ret.getContextType()) ){

				MapSqlParameterSource source = new MapSqlParameterSource("contextCode",ret.getContextCode());
				bridges = nManager.query( "select a.*,b.context_name,c.context_name as parent_context_name from m_context_bridge a, m_context b, m_context c where a.context_code=b.context_code and a.parent_context_code=c.context_code and a.parent_context_code=:contextCode",
						source,access,readOnly,0,-1);
			}else{

				MapSqlParameterSource source = new MapSqlParameterSource("contextCode",ret.getContextCode());
				bridges = nManager.query( "select a.*,b.context_name,c.context_name as parent_context_name from m_context_bridge a, m_context b, m_context c where a.context_code=b.context_code and a.parent_context_code=c.context_code and a.context_code=:contextCode",
						source,access,readOnly,0,-1);
			}
			ret.getBridge().addAll(bridges);
			return ret;
		}

		@Override
		public void save(OnDemandLoad<Context> targetModel)
				throws NyxException {

			// Starts a transaction so that the context row and every bridge save commit or roll
			// back together.
			TransactionStatus tx = this.begin();
			try{
				super.save(targetModel);
				// The code is read after super.save, so each bridge gets whatever code that save
				// leaves on the model.
				Context ctx = (Context) targetModel;
				Set<ContextBridge> bridge = ctx.getBridge();
				NManager<ContextBridge> nManager = NManagerFactory.getNManager(ContextBridge.class);

				// a nested context is the parent side of its bridges
				boolean nexted = ContextType.NESTED.getValue().equals(ctx.getContextType());
				for (ContextBridge cb : bridge){
					if (nexted){
						cb.setParentContextCode(ctx.getContextCode());
					}else{

						// A non-nested context is the child side, so its code goes into
						// context_code and the bridge's parent code stays as already set.
						cb.setContextCode(ctx.getContextCode());
					}
					nManager.save(cb);
				}
				this.commit(tx);
			}catch(Exception e){
				// Any exception, including a NyxException raised inside the try, is wrapped in a
				// new NyxException before the rollback and then rethrown.
				NyxException ne = new NyxException(e);
				this.rollback(tx);
				throw ne;
			}
		}

		@Override
		public void delete(OnDemandLoad<Context> targetModel)
				throws NyxException {

			TransactionStatus tx = this.begin();
			try{
				// Only the bridges held on the given model are deleted, and they go before the
				// context row.
				Set<ContextBridge> bridge = ((Context) targetModel).getBridge();
				NManager<ContextBridge> nManager = NManagerFactory.getNManager(ContextBridge.class);
				for (ContextBridge cb : bridge){
					nManager.delete(cb);
				}
				super.delete(targetModel);
				this.commit(tx);
			}catch(Exception e){
				NyxException ne = new NyxException(e);
				this.rollback(tx);
				throw ne;
			}
		}
	}

}
