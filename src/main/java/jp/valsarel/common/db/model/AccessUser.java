/*
 * Represents a user row in ssoDataSource, keyed by verify_user_id and carrying a read-only
 * user_name column. Its natural order sorts by user name first and breaks ties by id.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(
	datasource = "ssoDataSource"
)
public class AccessUser extends DefaultModel<AccessUser>
	implements Comparable<AccessUser> {

	private static final long serialVersionUID = 7847792716816566946L;
	
	/*
	 * Columns
	 */
	private String verifyUserId   = null;
	private String verifyUserName = null;
	
	/**
	 * 順序比較メソッド
	 */
	public int compareTo(AccessUser  t) {

		// A null argument counts as the name "", so it never reaches the id comparison.
		String  ns = this.getVerifyUserName();
		String  nt = (t == null) ? "" : t.getVerifyUserName();
		
		if (this.equals(t)) {
			return 0;
		} else if (ns.equals(nt) && t != null) {
			// Ids are compared as text, so "u10" sorts before "u9".
			return this.getVerifyUserId().compareTo(t.getVerifyUserId());
		} else {
			return ns.compareTo(nt);
		}
	}
	
	/*
	 * Access Methods
	 */
	@KeyColumn(name="verify_user_id", number=2)
	public String getVerifyUserId() {
		return txtUtil.nvl(verifyUserId);
	}
	public void setVerifyUserId(String verifyUserId) {
		this.verifyUserId = verifyUserId;
	}
	
	@Column(name="user_name", readOnly=true)
	public String getVerifyUserName() {
		return txtUtil.nvl(verifyUserName);
	}

	public void setVerifyUserName(String verifyUserName) {
		this.verifyUserName = verifyUserName;
	}
}
