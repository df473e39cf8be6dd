/*
 * Holds one name/value setting row of m_portal_setting, keyed by name.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(name="m_portal_setting", datasource="ssoDataSource")
public class PortalSetting extends DefaultModel<PortalSetting>{

	private static final long serialVersionUID = 6558595541906150939L;
	private String name;
	private String value;

	/**
	 * 変数名
	 * @return
	 */
	@KeyColumn(number=1,name="name")
	public String getName() {
		// The name is the only key column, so each name has one stored value.
		return txtUtil.nvl(name);
	}
	public void setName(String name) {
		this.name = name;
	}

	@Column(name="value")
	public String getValue() {
		return txtUtil.nvl(value);
	}
	public void setValue(String value) {
		this.value = value;
	}

}
