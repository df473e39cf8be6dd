/*
 * Holds one extension field of a context: its name, value, type, modify and display texts.
 * Context.getExt reads these rows from m_context_ext by context_code and keys them by field name,
 * which is key column number 2.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(datasource="ssoDataSource")
public class Ext extends DefaultModel<Ext> {

	private static final long serialVersionUID = -3812897539431343084L;
	private String fieldName;
	private String fieldValue;
	private String fieldType;
	private String fieldModify;
	private String fieldDisplay;
	
	/**
	 * 表示用項目名
	 * @return
	 */
	@Column(name="field_display")
	public String getFieldDisplay() {
		return txtUtil.nvl(fieldDisplay);
	}
	public void setFieldDisplay(String fieldDisplay) {
		this.fieldDisplay = fieldDisplay;
	}
	
	/**
	 * Also serves as the key in Context's ext map, so two rows with the same name leave only one
	 * entry there.
	 */
	@KeyColumn(number=2,name="field_name")
	public String getFieldName() {
		return txtUtil.nvl(fieldName);
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	@Column(name="field_value")
	public String getFieldValue() {
		return txtUtil.nvl(fieldValue);
	}
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
	
	@Column(name="field_modify")
	public String getFieldModify() {
		return txtUtil.nvl(fieldModify);
	}
	public void setFieldModify(String fieldModify) {
		this.fieldModify = fieldModify;
	}
	
	@Column(name="field_type")
	public String getFieldType() {
		return txtUtil.nvl(fieldType);
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}
