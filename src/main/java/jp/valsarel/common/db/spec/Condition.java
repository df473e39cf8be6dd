/*
 * One WHERE condition: column name, bound value, comparison operator (default "=") and a useMacro
 * flag. It also holds the model property name that carries the value.
 */
package jp.valsarel.common.db.spec;

import jp.valsarel.NyxException;

public class Condition {

	private String columnName;
	private String propName;
	private Object columnValue;
	private String operate = "=";
	private boolean useMacro = true;
	
	public Condition() { }

	/**
	 * Resolves propName from the model's annotations, using "=" and useMacro true.
	 */
	public Condition(Class<?> modelClass, String columnName, Object columnValue) {
		this(modelClass, columnName, columnValue, "=", true);
	}
	
	public Condition(Class<?> modelClass, String columnName, Object columnValue, String operate) {
		this(modelClass, columnName, columnValue, operate, true);
	}
	
	public Condition(Class<?> modelClass, String columnName, Object columnValue, String operate, boolean useMacro) {
		this.columnName = columnName;
		this.columnValue = columnValue;
		this.operate = operate;
		this.useMacro = useMacro;
		
		// If the analyser cannot be built, for example because the class lacks SqlModel, the
		// exception is swallowed and propName stays null.
		try {
			Analysiser<?> analysiser = OnDemandLoadModelFactory.getAnalyser(modelClass);
			
			// The Analysiser stores column names lowercased and indexOf lowercases its argument,
			// so "USER_ID" finds a column declared user_id; with a getter getUserId, propName
			// becomes "userId". An unknown or empty name leaves propName null.
			int ri = analysiser.indexOf(columnName);
			if (ri >= 0) {
				propName = analysiser.getResult(ri).getPropName();
			}
		} catch (NyxException e) {
		}
	}
	
	public Condition(String columnName, String propName, Object columnValue) {
		this(columnName, propName, columnValue, "=", true);
	}
	
	public Condition(String columnName, String propName, Object columnValue, String operate) {
		this(columnName, propName, columnValue, operate, true);
	}
	
	/**
	 * Takes propName as given, with no model lookup, so it may differ from any annotated property.
	 */
	public Condition(String columnName, String propName, Object columnValue, String operate, boolean useMacro) {
		this.columnName = columnName;
		this.columnValue = columnValue;
		this.operate = operate;
		this.useMacro = useMacro;
		
		this.propName = propName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public Object getColumnValue() {
		return columnValue;
	}

	public void setColumnValue(Object columnValue) {
		this.columnValue = columnValue;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public boolean isUseMacro() {
		return useMacro;
	}

	public void setUseMacro(boolean useMacro) {
		this.useMacro = useMacro;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

}
