/*
 * Carries one column comparison for building a query: a column name, the value to compare against
 * and the operator text placed between them.
 */
package jp.valsarel.common.db.model;

public class Condition {

	
	private String coloumName;
	private Object coloumValue;
	/**
	 * Defaults to "=", which both the no-argument and two-argument constructors keep; only the
	 * three-argument constructor or setOperate changes it.
	 */
	private String operate = "=";
	

	public Condition() {
	}

	public Condition(String coloumName, Object coloumValue) {
		this.coloumName = coloumName;
		this.coloumValue = coloumValue;
	}
	
	public Condition(String coloumName, Object coloumValue, String operate) {
		this.coloumName = coloumName;
		this.coloumValue = coloumValue;
		this.operate = operate;
	}


	public String getColoumName() {
		return coloumName;
	}
	public void setColoumName(String coloumName) {
		this.coloumName = coloumName;
	}
	public Object getColoumValue() {
		return coloumValue;
	}
	public void setColoumValue(Object coloumValue) {
		this.coloumValue = coloumValue;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}
	
	
	
}
