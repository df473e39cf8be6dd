/*
 * Holds a list of search conditions together with the access value of the user who runs the
 * search. The access is set by the constructor and can be replaced later.
 */
package jp.valsarel.common.db.model;

import java.util.ArrayList;

import jp.valsarel.common.db.Access;

/**
 * 検索条件のリストと、検索する利用者のアクセス権です。
 *
 * @see Condition
 */
public class ConditionList extends ArrayList<Condition> {

	private static final long serialVersionUID = 1L;

	private Access access;

	/**
	 * Null is stored as given; callers such as the tie-up search pass null for no access.
	 */
	public ConditionList(Access access) {
		this.access = access;
	}

	public Access getAccess() {
		return access;
	}

	public void setAccess(Access access) {
		this.access = access;
	}
}
