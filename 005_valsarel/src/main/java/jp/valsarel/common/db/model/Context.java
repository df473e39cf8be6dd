/*
 * Models a context identified by contextCode, with a name, a type, extra Ext values by key, and
 * sets of owner and member users held in live TreeSets.
 */
package jp.valsarel.common.db.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Context extends DefaultModel implements Comparable<Context> {
	
	private int	contextCode;
	private String	contextName;
    private String contextType;

	private Map<String, Ext> ext = new TreeMap<String, Ext>();
	private Set<User> owner = new TreeSet<User>();
	private Set<User> user = new TreeSet<User>();

	

	/**
	 * Equality and hash use only contextCode, while compareTo uses the name. A TreeSet of Contexts
	 * therefore treats two codes with the same name as duplicates, while a HashSet keeps both.
	 */
	@Override
	public boolean equals(Object obj) {
		return hashCode() == obj.hashCode();
	}


	@Override
	public int hashCode() {
        return this.contextCode;
	}


	public int compareTo(Context t) {

		String ns = contextName == null ? "" : contextName;
		String nt = t == null ? "" : t.contextName;
		nt = nt == null ? "" : nt;

		return ns.compareTo(nt);
	}

	public String getContextName() {
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}


    public String getContextType() {
        return contextType;
    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

	public Map<String, Ext> getExt() {
		return ext;
	}

	public Set<User> getOwner() {
		return owner;
	}

	public Set<User> getUser() {
		return user;
	}

    public int getContextCode() {
        return contextCode;
    }

    public void setContextCode(int contextCode) {
        this.contextCode = contextCode;
    }

}
