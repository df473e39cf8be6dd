/*
 * Access implementation that never denies access; its admin, mask and personal-admin flags and
 * owning object are plain stored values that do not affect the decision.
 */
package jp.valsarel.common.db.spec;

@SuppressWarnings("unchecked")
public class FullAccess implements Access {

	private Object self;
	
	private boolean mask = false;
	
	private boolean admin = false;
	
	private boolean personalAdmin = false;
	
	/**
	 * Returns true for any target, including null, regardless of the flags.
	 */
	public boolean canAccess(Access target) {
		return true;
	}

	public Object getSelf() {
		return self;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isMask() {
		return mask;
	}

	public boolean isPersonalAdmin() {
		return personalAdmin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setMask(boolean mask) {
		this.mask = mask;
	}

	public void setPersonalAdmin(boolean personalAdmin) {
		this.personalAdmin = personalAdmin;
	}

	public void setSelf(Object self) {
		this.self = self;
	}

}
