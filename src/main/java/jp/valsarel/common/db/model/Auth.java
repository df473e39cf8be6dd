/*
 * Maps an m_auth row in ssoDataSource whose auth_id key is drawn from m_auth_auth_id_seq. Trigger,
 * valid and failure sites are held as Site objects but read and written as numeric ids through the
 * Int and Long accessors. App sites, inform sites, contexts, users and ext fields are link-table
 * relations declared with @ReleatedColumn. Identity rests on authId: equals and hashCode compare
 * it, and compareTo orders by name followed by id. Nested enums supply the stored codes and
 * display labels for auth use, auth type and ext field names.
 */
package jp.valsarel.common.db.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.OnDemandLoad;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(
		name="m_auth",
		datasource="ssoDataSource"
)
public class Auth extends DefaultModel<Auth>
	implements Comparable<Auth>
{

	private static final long serialVersionUID = -7327661595425261725L;
	
	/**
	 * columns
	 */
	private long   authId;
	private String authName;
	private Site   triggerSiteId;
	private String authType;
	private String authUse;
	private long   tieupCode;
	private Site   validSiteId;
	private Site   failerSiteId;
	private boolean validTicket=false;
	private Map<String, Ext> ext = new TreeMap<String, Ext>();
	/**
	 * TreeSet keeps each relation sorted by its elements' own ordering, so the element types must
	 * be Comparable or insertion throws ClassCastException.
	 */
	private Set<Site>    appSiteId        = new TreeSet<Site>();
	private Set<Site>    informSiteId     = new TreeSet<Site>();
	private Set<Context> context          = new TreeSet<Context>();
	private Set<User>    user             = new TreeSet<User>();
	
	/**
	 * Compares hash codes, so equality comes down to authId cast to int; an OnDemandLoad argument
	 * is first unwrapped with getOriginal so that a wrapper matches the model it wraps.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof OnDemandLoad) {
			return this.hashCode() == ((Object) ((OnDemandLoad) obj).getOriginal()).hashCode();
		} else {
			return this.hashCode() == obj.hashCode();
		}
	}
	
	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits of authId: id 7 hashes to 7, and ids 1 and 4294967297
		// both hash to 1.
		return (int)this.authId;
	}
	
	/**
	 * 順序比較メソッド
	 */
	public int compareTo(Auth  t) {

		// Name and id are joined and compared as text, so ("b",12) becomes "b12" and sorts before
		// ("b",3), which becomes "b3"; a null argument is compared against "".
		String  ns = this.getAuthName() + this.getAuthId();
		String  nt = (t == null) ? "" : t.getAuthName() + t.getAuthId();

		if (this.equals(t)) {
			return 0;
		} else {
			return ns.compareTo(nt);
		}
	}

	@Column(name = "auth_name")
	public String getAuthName() {
		return txtUtil.nvl(authName);
	}
	public void setAuthName(String authName) {
		this.authName = authName;
	}

	@KeyColumn (name = "auth_id", number = 1, sequenceName = "m_auth_auth_id_seq")
	public long getAuthId() {
		return authId;
	}

	public void setAuthId(long authId) {
		this.authId = authId;
	}

	@Column(name = "auth_type")
	public String getAuthType() {
		return txtUtil.nvl(authType);
	}
	
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	@Column(name = "auth_use")
	public String getAuthUse() {
		return txtUtil.nvl(authUse);
	}
	
	public void setAuthUse(String authUse) {
		this.authUse = authUse;
	}

	public Site getFailerSiteId() {
		return failerSiteId;
	}
	@Column (name = "failer_site_id")
	public Long getFailerSiteIdLong() {
		if(this.failerSiteId == null){
		    return null;
		}
		return Long.valueOf(this.failerSiteId.getSiteId());
	}
	/**
	 * Delegates to getFailerSiteIdLong and returns the same Long.
	 */
	public Long getFailerSiteIdInt() {
		return getFailerSiteIdLong();
	}
	public void setFailerSiteId(Site siteId) {
		this.failerSiteId = siteId;
	}
	/**
	 * Ids of zero or less are ignored and the current site is kept. Otherwise a new Site holding
	 * only the id is created in its place.
	 */
	public void setFailerSiteIdInt(long siteId) {
	    if(siteId <= 0){
	        return;
	    }
	    this.failerSiteId = new Site();
	    this.failerSiteId.setSiteId(siteId);
	}

	public Site getTriggerSiteId() {
		return triggerSiteId;
	}
	@Column (name = "trigger_site_id")
	public Long getTriggerSiteIdInt() {
	    if(this.triggerSiteId == null){
	        return null;
	    }
		return Long.valueOf(this.triggerSiteId.getSiteId());
	}
	public void setTriggerSiteId(Site siteId) {
		this.triggerSiteId = siteId;
	}
	/**
	 * Uses the same guard as setFailerSiteIdInt, so ids of zero or less leave triggerSiteId
	 * unchanged.
	 */
	public void setTriggerSiteIdInt(long siteId) {
	    if(siteId <= 0){
	        return;
	    }
	    this.triggerSiteId = new Site();
	    this.triggerSiteId.setSiteId(siteId);
	}

	public Site getValidSiteId() {
		return validSiteId;
	}
	@Column (name = "valid_site_id")
	public Long getValidSiteIdInt() {
	    if(this.validSiteId == null){
            return null;
        }
        return Long.valueOf(this.validSiteId.getSiteId());
	}
	public void setValidSiteId(Site siteId) {
		this.validSiteId = siteId;
	}
	/**
	 * Ids of zero or less leave validSiteId unchanged; any other id replaces it with a new Site
	 * that holds only that id.
	 */
	public void setValidSiteIdInt(long siteId) {
        if(siteId <= 0){
            return;
        }
        this.validSiteId = new Site();
        this.validSiteId.setSiteId(siteId);
	}

	/**
	 * Reads join m_auth_app to m_site on site_id, giving full site rows per auth_id, while writes
	 * store only site_id in m_auth_app; inform sites and users below follow the same pattern with
	 * their own link tables.
	 */
	@ReleatedColumn(
			name="appSiteId",
			releatedColumn="auth_id",
			queryTableName="(select a.auth_id,b.* from m_auth_app a join m_site b on (a.site_id=b.site_id)) app",
			registTableName="m_auth_app",
			registColumnName="site_id"
		)
	public Set<Site> getAppSiteId() {
		return appSiteId;
	}
	
	@ReleatedColumn(
			name="informSiteId",
			releatedColumn="auth_id",
			queryTableName="(select a.auth_id,b.* from m_auth_inform a join m_site b on (a.site_id=b.site_id)) inform",
			registTableName="m_auth_inform",
			registColumnName="site_id"
		)
	public Set<Site> getInformSiteId() {
		return informSiteId;
	}

	/**
	 * Context links go through m_auth_context and join to m_context on context_code.
	 */
	@ReleatedColumn(
			name="context",
			releatedColumn="auth_id",
			queryTableName="(select a.auth_id,b.* from m_auth_context a join m_context b on (a.context_code=b.context_code)) context",
			registTableName="m_auth_context",
			registColumnName="context_code"
		)
	public Set<Context> getContext() {
		return context;
	}

	/**
	 * Ext rows come straight from m_auth_ext, and each entry's map key is the value returned by
	 * its getFieldName.
	 */
	@ReleatedColumn(
			name="ext",
			releatedColumn="auth_id",
			queryTableName="m_auth_ext",
			mapKeyMethodName="getFieldName"
		)
	public Map<String, Ext> getExt() {
		return ext;
	}

	@ReleatedColumn(
			name="user",
			releatedColumn="auth_id",
			queryTableName="(select a.auth_id,b.* from m_auth_user a join m_user b on (a.user_id=b.user_id)) users",
			registTableName="m_auth_user",
			registColumnName="user_id"
		)
	public Set<User> getUser() {
		return user;
	}

	public boolean isValidTicket() {
		return validTicket;
	}
	@Column(name = "valid_ticket")
	public String getValidTicketString() {
		return (validTicket) ? "t" : "f";
	}
	public void setValidTicket(boolean validTicket) {
		this.validTicket = validTicket;
	}

	@Column(name = "tieup_code")
	public long getTieupCode() {
		return tieupCode;
	}

	public void setTieupCode(long tieupCode) {
		this.tieupCode = tieupCode;
	}

	/**
	 * In each constant, value is the stored code and text is the label shown to users.
	 */
	public enum AuthUse {
		PROXY("sso_proxy", "SSO(Proxyタイプ)"),
		FORWARD("sso_forward", "SSO(Forwardタイプ)");
		
		private String value;
		private String text;
		
		AuthUse(String value, String text){
			this.text = text;
			this.value = value;
		}
		
		public String getText(){
			return text;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	public enum AuthType {
		BASIC_AUTH("BASIC_AUTH", "基本認証"), 
		FORM_AUTH("FORM_AUTH", "フォーム認証"),
		PASSED_AUTH("PASSED_AUTH", "常時認可"),
		PARAM_AUTH("PARAM_AUTH", "パラメータ認証"),
		LISTEN_AUTH("LISTEN_AUTH", "盗聴認証"),
                OPENID_DUMB_SETUP_AUTH("OPENID_DUMB_SETUP_AUTH", "OpenID認証[dump+setup]");
		
		private String value;
		private String text;
		
		AuthType(String value, String text){
			this.text = text;
			this.value = value;
		}
		
		public String getText(){
			return text;
		}
		
		public String getValue() {
			return value;
		}
		/**
		 * MapForSelectBox
		 */
		public static Map<String, String> getMap() {
			// Maps each display label to its code for use in a select box, with all six constants
			// entered; HashMap keeps no order, so the entries do not follow declaration order.
			Map<String, String> ret = new HashMap();
			ret.put(AuthType.BASIC_AUTH.text,	AuthType.BASIC_AUTH.value);
			ret.put(AuthType.FORM_AUTH.text,	AuthType.FORM_AUTH.value);
			ret.put(AuthType.PASSED_AUTH.text,	AuthType.PASSED_AUTH.value);
			ret.put(AuthType.LISTEN_AUTH.text,	AuthType.LISTEN_AUTH.value);
			ret.put(AuthType.PARAM_AUTH.text,	AuthType.PARAM_AUTH.value);
			ret.put(AuthType.OPENID_DUMB_SETUP_AUTH.text,	AuthType.OPENID_DUMB_SETUP_AUTH.value);
			return ret;
		}
		/**
		 * this type is OpenID AuthType?
		 */
		public static boolean isOpenidType(AuthType target) {
			if(AuthType.OPENID_DUMB_SETUP_AUTH == target) {
				return true;
			}
			return false;
		}
		/**
		 * this type value is OpenID AuthType?
		 */
		public static boolean isOpenidType(String target) {
			// Compares against the code string, so null or any other text gives false.
			return AuthType.OPENID_DUMB_SETUP_AUTH.value.equals(target);
		}
	}
	
	public enum AuthExtNames {
	    PROXY_REQPARAM_CHARENCODE("PROXY_REQPARAM_CHARENCODE", "Proxy時パラメータ文字エンコード");
	    
	    private String value;
        private String text;
        
        AuthExtNames(String value, String text){
            this.text = text;
            this.value = value;
        }
        
        public String getText(){
            return text;
        }
        
        public String getValue() {
            return value;
        }
        /**
         * MapForSelectBox
         */
        public static Map<String, String> getMap() {
            // Holds a single label-to-code entry, because the enum declares only one constant.
            Map<String, String> ret = new HashMap();
            ret.put(AuthExtNames.PROXY_REQPARAM_CHARENCODE.text,    AuthExtNames.PROXY_REQPARAM_CHARENCODE.value);
            return ret;
        }
	}

}
