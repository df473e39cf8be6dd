package jp.valsarel.common.db.model;

import java.util.Set;

import jp.valsarel.common.db.spec.Access;

/**
 * <h4>概要</h4>
 * ユーザー単独に対する参照権を表すクラスです。<br/>
 * このアクセス権の詳しい説明は{@link Access}を参照ください。<br/>
 * 
 */
public class PersonalAccess implements Access{

	/**
	 * Masking is on by default, so other users are hidden unless a grant allows them.
	 */
	private boolean mask = true;
	private boolean admin = false;
	private boolean personalAdmin = false;
	private User self = null;
	
	
	@Override
	public boolean isAdmin() {

		return admin;
	}

	@Override
	public void setAdmin(boolean admin) {

		this.admin = admin;
	}

	@Override
	public boolean isMask() {

		return mask;
	}

	@Override
	public void setMask(boolean mask) {

		this.mask = mask;
	}

	@Override
	public boolean isPersonalAdmin() {

		return this.personalAdmin;
	}

	@Override
	public void setPersonalAdmin(boolean personalAdmin) {

		this.personalAdmin = personalAdmin;
	}

	@Override
	public Object getSelf() {

		return self;
	}

	@Override
	public void setSelf(Object self) {

		// The value is cast to User, so anything else throws ClassCastException.
		this.self = (User)self;
	}

	@Override
	public boolean canAccess(Access sourceAccess) {
		
		if (sourceAccess == null){
			
			return false;
		}
		
		Object target = sourceAccess.getSelf();
		
		// Checked only after a null source has already returned false, so a missing self throws
		// just when a source is present.
		if (self == null){
		
			throw new NullPointerException("self user is null.");
		}
		
		if (!(target instanceof User)){
			
			return false;
		}else if( self != null && !self.equals(target)  && !sourceAccess.isPersonalAdmin() && mask){
			
			User user = (User)target;

			// The grants are read from the target's original copy rather than from the instance
			// passed in.
			Set<AccessUser> tau = ((User)user.getOriginal()).getAccessUser();
			Set<AccessContext> tac = ((User)user.getOriginal()).getAccessContext();
			
			for (AccessUser tu : tau){
				
				if (!self.getUserId().equals(tu.getVerifyUserId())){
					
					continue;
				}
				return true;
			}
			
			// Access is granted if any context the target grants access to is also one of self's
			// linked contexts.
			for (AccessContext tc : tac){
				
				Set<ContextLink> cl = self.getContextLink();
				for (ContextLink c : cl){
					
					if (c.getContextCode() != tc.getVerifyContextCode()){
						
						continue;
					}
					return true;
				}
				
			}
			return false;
		}else{
			return true;
		}
	}


}
