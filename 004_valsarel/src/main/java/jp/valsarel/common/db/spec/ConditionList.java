package jp.valsarel.common.db.spec;

import java.util.ArrayList;

/**
 * @see Condition
 */
public class ConditionList extends ArrayList<Condition> {

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// The string form is the generated WHERE clause built from these conditions.
		return SqlStatementCreater.generateWhereStatement(this, true);
	}
	
}
