/*
 * Holds a context's code, name and type as linked to a user, and PersonalAccess matches these
 * codes against granted contexts. The SqlModel gives no table name, and context_code is key column
 * number 2.
 */
package jp.valsarel.common.db.model;

import java.io.Serializable;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(datasource="ssoDataSource")
public class ContextLink extends DefaultModel<ContextLink> implements Comparable<ContextLink>,Serializable{

	private static final long serialVersionUID = 1244350459663982122L;
	private long contextCode;
	private String contextType;
	private String contextName;
	
	
	/**
	 * Sorts by name then code as one string, for example "Admin7"; the equals check here is the
	 * inherited one.
	 */
	@Override
	public int compareTo(ContextLink t) {

		String ns = this.getContextName() + this.contextCode;
		String nt = t.getContextName()+t.getContextCode();
		if (this.equals(t)){

			return 0;
		}
		return ns.compareTo(nt);
	}

	@KeyColumn(number=2,name="context_code")
	public long getContextCode() {
		return contextCode;
	}

	public void setContextCode(long contextCode) {
		this.contextCode = contextCode;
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

}
