/*
 * Represents a context row in ssoDataSource, keyed by verify_context_code and carrying a read-only
 * context_name column. Its natural order sorts by name first and falls back to the code.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(
	datasource = "ssoDataSource"
)
public class AccessContext extends DefaultModel<AccessContext>
	implements Comparable<AccessContext> {

	private static final long serialVersionUID = 234641232093442228L;
	
	private long verifyContextCode;
	private String verifyContextName;
	
	/**
	 * When names differ, plain string order decides; when they match, the codes decide, so ("A",5)
	 * sorts after ("A",3). A null argument is treated as the name "" and never reaches the code
	 * comparison.
	 */
	public int compareTo(AccessContext t) {

		String  ns = this.getVerifyContextName();
		String  nt = (t == null) ? "" : t.getVerifyContextName();
		
		if (this.equals(t)) {
			return 0;
		} else if (ns.equals(nt) && t != null) {
			return Long.compare(this.getVerifyContextCode(), t.getVerifyContextCode());
		} else {
			return ns.compareTo(nt);
		}
	}
	
	@Column(name="verify_context_code")
	public long getVerifyContextCode() {
		return verifyContextCode;
	}
	@KeyColumn(name="verify_context_code", number=2)
	public void setVerifyContextCode(long verifyContextCode) {
		this.verifyContextCode = verifyContextCode;
	}
	
	@Column(name="context_name", readOnly=true)
	public String getVerifyContextName() {
		return txtUtil.nvl(verifyContextName);
	}
	public void setVerifyContextName(String verifyContextName) {
		this.verifyContextName = verifyContextName;
	}
}
