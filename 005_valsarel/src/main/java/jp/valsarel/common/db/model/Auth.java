/*
 * Models an authentication rule. It holds an id and name, a type and use drawn from the AuthType
 * and AuthUse codes, and three Site links for trigger, valid and failer. It also holds sets of
 * applicable sites, contexts and users, plus extra Ext values by key. Each Site link has an object
 * accessor and an int accessor, and the int setter builds a Site that holds only the id. Identity
 * in equals and hashCode comes from authId, while ordering comes from authName.
 */
package jp.valsarel.common.db.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Auth extends DefaultModel implements Comparable<Auth> {

	private int authId;
	private String authName;

	private Site triggerSiteId;
	private String authType;
	private String authUse;
	private Site validSiteId;
	private Site failerSiteId;

	/**
	 * These collections are created here, exposed live by their getters and filled by callers. The
	 * TreeSets order and de-duplicate entries by each element's compareTo, so two Contexts with
	 * the same name count as one.
	 */
	private Map<String, Ext> ext = new TreeMap<String, Ext>();
	private Set<Site> appSiteId = new TreeSet<Site>();

	private Set<Context> context = new TreeSet<Context>();
	private Set<User> user = new TreeSet<User>();

	

	public int compareTo(Auth t) {

		String ns = authName == null ? "" : authName;
		String nt = t == null ? "" : t.authName;
		nt = nt == null ? "" : nt;
		
		return ns.compareTo(nt);
	}
	
	public String getAuthName() {
		return authName;
	}


	public void setAuthName(String authName) {
		this.authName = authName;
	}
	
	
	public int getAuthId() {
		return authId;
	}
	public void setAuthId(int authId) {
		this.authId = authId;
	}
	

	public String getAuthType() {
		return authType;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	
	

	public String getAuthUse() {
		return authUse;
	}
	public void setAuthUse(String authUse) {
		this.authUse = authUse;
	}




	public Site getFailerSiteId() {
		return failerSiteId;
	}
	
	/**
	 * Returns null when no failer site is set, so callers can tell an absent site apart from an
	 * id.
	 */
	public Integer getFailerSiteIdInt() {
		if (failerSiteId == null) {
			return null;
		}
		
		return failerSiteId.getSiteId();
	}

	public void setFailerSiteId(Site failerSiteId) {
		this.failerSiteId = failerSiteId;
	}
	
	public void setFailerSiteIdInt(int failerSiteId) {
		// Ids of zero or below leave the current site unchanged; for example,
		// setFailerSiteIdInt(0) keeps whatever Site was already set. The trigger and valid setters
		// follow the same rule.
		if (failerSiteId <= 0) {
			return;
		}
		
		this.failerSiteId = new Site();
		this.failerSiteId.setSiteId(failerSiteId);
	}


	public Site getTriggerSiteId() {
		return triggerSiteId;
	}
	
	public Integer getTriggerSiteIdInt() {
		if (triggerSiteId == null) {
			return null;
		}		
		return triggerSiteId.getSiteId();
	}

	public void setTriggerSiteId(Site triggerSiteId) {
		this.triggerSiteId = triggerSiteId;
	}
	
	public void setTriggerSiteIdInt(int triggerSiteId) {
		if (triggerSiteId <= 0) {
			return;
		}
		this.triggerSiteId = new Site();
		this.triggerSiteId.setSiteId(triggerSiteId);
	}



	public Site getValidSiteId() {
		return validSiteId;
	}
	
	public Integer getValidSiteIdInt() {
		
		if (validSiteId == null) {
			return null;
		}

		return validSiteId.getSiteId();
	}

	public void setValidSiteId(Site validSiteId) {
		this.validSiteId = validSiteId;
	}

	public void setValidSiteIdInt(int validSiteId) {
		if (validSiteId <= 0) {
			return;
		}
		
		this.validSiteId = new Site();
		this.validSiteId.setSiteId(validSiteId);
	}

	public Set<Site> getAppSiteId() {
		return appSiteId;
	}

	public Set<Context> getContext() {
		return context;
	}

	public Map<String, Ext> getExt() {
		return ext;
	}

	public Set<User> getUser() {
		return user;
	}




	/**
	 * value is the code string, text a display label; AuthType below uses the same pair.
	 */
	public enum AuthUse {
		PROXY("sso_proxy", "SSO(Proxyタイプ)"), FORWARD("sso_forward", "SSO(Forwardタイプ)");;

		private String value = null;
		private String text = null;

		AuthUse(String value, String text) {
			this.text = text;
			this.value = value;
		}

		public String getText() {
			return text;
		}

		public String getValue() {
			return value;
		}
	}
	
	
	public enum AuthType {
		BASIC("BASIC_AUTH", "基本認証"), PASSED("PASSED_AUTH", "常時認可");;

		private String value = null;
		private String text = null;

		AuthType(String value, String text) {
			this.text = text;
			this.value = value;
		}

		public String getText() {
			return text;
		}

		public String getValue() {
			return value;
		}
	}


	@Override
	public boolean equals(Object obj) {
		// Two Auths are equal when their authIds match, whatever their names.
		return hashCode() == obj.hashCode();
	}

	@Override
	public int hashCode() {
		return this.authId;
	}
	
	
}
