/*
 * Records one user, by id and name, that is granted access; PersonalAccess compares the id with
 * the viewer's user id.
 */
package jp.valsarel.common.db.model;

public class AccessUser extends DefaultModel implements Comparable<AccessUser> {
	
	private String verifyUserId = null;
	private String verifyUserName = null;

    public int compareTo(AccessUser t) {

        // Orders by name; a null name or a null argument counts as the empty string and so sorts
        // before any non-empty name.
        String ns = verifyUserName == null ? "" : verifyUserName;
        String nt = t == null ? "" : t.verifyUserName;
        nt = nt == null ? "" : nt;

        return ns.compareTo(nt);
    }

    public String getVerifyUserId() {
		return verifyUserId;
	}
	public void setVerifyUserId(String verifyUserId) {
		this.verifyUserId = verifyUserId;
	}
	public String getVerifyUserName() {
		return verifyUserName;
	}
	public void setVerifyUserName(String verifyUserName) {
		this.verifyUserName = verifyUserName;
	}

}
