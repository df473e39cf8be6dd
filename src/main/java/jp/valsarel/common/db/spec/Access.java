/*
 * Carries admin, mask and personal-admin flags plus an owning object, and decides through
 * canAccess whether another Access may be reached.
 */
package jp.valsarel.common.db.spec;

@SuppressWarnings("unchecked")
public interface Access {
	
	boolean isAdmin();

	boolean isMask();

	boolean isPersonalAdmin();

	void setAdmin(boolean admin);

	void setMask(boolean mask);

	void setPersonalAdmin(boolean personalAdmin);

	Object getSelf();

	void setSelf(Object self);

	boolean canAccess(Access target);

}
