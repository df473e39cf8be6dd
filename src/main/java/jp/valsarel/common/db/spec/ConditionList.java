package jp.valsarel.common.db.spec;

import java.util.ArrayList;

/**
 * @see Condition
 */
public class ConditionList extends ArrayList<Condition> {

	/**
	 * The ORDER BY columns of a load, e.g. "name,id desc"; empty for none.
	 */
	private String orderby;

	/**
	 * A list holding the one condition column = value, the property name taken from the model.
	 */
	public static ConditionList newInstance(Class<?> modelClass, String columnName, Object columnValue) {
		ConditionList ret = new ConditionList();
		ret.add(new Condition(modelClass, columnName, columnValue));
		return ret;
	}

	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// The string form is the generated WHERE clause built from these conditions.
		return SqlStatementCreater.generateWhereStatement(this, true);
	}
	
}
