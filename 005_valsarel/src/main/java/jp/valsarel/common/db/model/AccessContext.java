/*
 * Records one context, by code and name, that is granted access; PersonalAccess matches the code
 * against the viewer's context links.
 */
package jp.valsarel.common.db.model;

public class AccessContext extends DefaultModel implements Comparable<AccessContext> {

	private int verifyContextCode;
	private String verifyContextName;

	
	public int compareTo(AccessContext t) {
		
		// Orders by name, treating a null name or a null argument as the empty string, so these
		// sort before any non-empty name.
		String ns = verifyContextName == null ? "" : verifyContextName;
		String nt = t == null ? "" : t.verifyContextName;
		
		nt = nt == null ? "" : nt;
		return ns.compareTo(nt);
	}
	
	public int getVerifyContextCode() {
		return verifyContextCode;
	}
	public void setVerifyContextCode(int verifyContextCode) {
		this.verifyContextCode = verifyContextCode;
	}
	public String getVerifyContextName() {
		return verifyContextName;
	}
	public void setVerifyContextName(String verifyContextName) {
		this.verifyContextName = verifyContextName;
	}
	
	

}
