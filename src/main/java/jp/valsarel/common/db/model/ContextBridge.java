/*
 * Maps one m_context_bridge row that links a child context to its parent context. The two codes
 * form its composite key, and the two names are read-only values filled in by ContextManager's
 * joined query. Equality, hashing and ordering all use the two codes alone.
 */
package jp.valsarel.common.db.model;

import java.io.Serializable;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(name="m_context_bridge", datasource="ssoDataSource")
public class ContextBridge extends DefaultModel<ContextBridge> implements Comparable<ContextBridge>, Serializable{
	
	private static final long serialVersionUID = 1722099197942051397L;
	private long contextCode;
	private String contextName;
	private long parentContextCode;
	private String parentContextName;
	
	/**
	 * Equal when the hash codes match, and hashCode derives the hash from both codes.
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

		// Joins the two codes as text before hashing, so contextCode 5 and parentContextCode 12
		// hash the string "512".
		return (String.valueOf(contextCode) + String.valueOf(parentContextCode)).hashCode();
	}
	@Override
	public int compareTo(ContextBridge t) {
		
		// Compares the same concatenated text, so "512" sorts before "60" because '5' < '6'; an
		// equal pair returns 0 first.
		String ns = String.valueOf(this.contextCode) + String.valueOf(this.parentContextCode);
		String nt = String.valueOf(t.contextCode) + String.valueOf(t.parentContextCode);
		if (this.equals(t)){
			
			return 0;
		}
		return ns.compareTo(nt);
	}
	
	@KeyColumn(name="context_code",number=1)
	public long getContextCode() {
		return contextCode;
	}
	public void setContextCode(long contextCode) {
		this.contextCode = contextCode;
	}
	@KeyColumn(name="parent_context_code",number=2)
	public long getParentContextCode() {
		return parentContextCode;
	}
	public void setParentContextCode(long parentContextCode) {
		this.parentContextCode = parentContextCode;
	}
	
	@Column(name="context_name",readOnly=true)
	public String getContextName() {
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
	@Column(name="parent_context_name",readOnly=true)
	public String getParentContextName() {
		return parentContextName;
	}
	public void setParentContextName(String parentContextName) {
		this.parentContextName = parentContextName;
	}

}
