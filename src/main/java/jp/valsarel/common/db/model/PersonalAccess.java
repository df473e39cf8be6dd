/*
 * Decides whether one user may see another user's row, using the per-user and per-context grants
 * held on User. The two canAccess methods put self on opposite sides. Given another Access, self
 * is the row's owner and that access's user is the viewer; given a User, self is the viewer and
 * the argument is the owner. In both, mask false, personal admin rights or the same user id let
 * access through; otherwise a matching grant is required.
 */
package jp.valsarel.common.db.model;

import java.util.Iterator;
import java.util.Set;

import jp.valsarel.common.db.spec.Access;

/**
 * <h4>概要</h4>
 * ユーザー単独に対する参照権を表すクラスです。<br/>
 * このアクセス権の詳しい説明は{@link Access}を参照ください。<br/>
 * 
 */
public class PersonalAccess implements jp.valsarel.common.db.Access {

	/**
	 * While mask is true the grants are checked; setting it false opens every row.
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
	public User getSelf() {

		return self;
	}

	@Override
	public void setSelf(User self) {

		this.self = self;
	}

	@Override
	public void setSelf(Object self) {

		this.self = (User)self;
	}

	/**
	 * Checks run in this order: a null source returns false, an unset self throws
	 * NullPointerException, and a viewer that is not a User returns false, all before any grant is
	 * read.
	 */
	@Override
	public boolean canAccess(Access sourceAccess) {
		
		if (sourceAccess == null){
			
			return false;
		}
		
		Object target = sourceAccess.getSelf();
		
		if (self == null){
		
			throw new NullPointerException("self user is null.");
		}
		
		if (!(target instanceof User)){
			
			return false;
		// self is a loaded row, an AOP proxy whose equals is the proxy's own: compare the user ids
		}else if( self != null && !self.getUserId().equals(((User)target).getUserId())  && !sourceAccess.isPersonalAdmin() && mask){
			
			User user = (User)target;

			// The grants are read from self, the loaded row's owner: as the address screen writes
			// them, they name who may see self.
			Set<AccessUser> tau = self.getAccessUser();
			Set<AccessContext> tac = self.getAccessContext();
			
			// For example, viewer "u2" passes when self holds an AccessUser whose verify user id
			// is "u2".
			for (AccessUser tu : tau){
				
				if (!user.getUserId().equals(tu.getVerifyUserId())){
					
					continue;
				}
				return true;
			}
			
			// Access is granted if any context self grants access to is also one of the viewer's
			// linked contexts.
			for (AccessContext tc : tac){
				
				Set<ContextLink> cl = user.getContextLink();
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

    /**
     * Unlike the other overload, self is the viewer and target is the owner, and personalAdmin is
     * this object's own flag.
     */
    @Override
    public boolean canAccess(User target) {

        /* 基本 */
        if (self == null) {
            throw new NullPointerException("self user is null.");
        }



        if (personalAdmin || !mask || self.getUserId().equals(target.getUserId())) {
            return true;
        }
        /*
         * ここから参照・変更のアクセス制限***
         */
        Set<AccessUser> targetUsers = target.getAccessUser();
        Set<AccessContext> targetContexts = target.getAccessContext();

        // ユーザにより許可された場合を許可
        Iterator<AccessUser> users = targetUsers.iterator();
        while (users.hasNext()) {
            AccessUser targetUser = users.next();
            if (!self.getUserId().equals(targetUser.getVerifyUserId())) {
                continue;
            }
            return true;
        }

        // コンテキストにより許可された場合を許可
        Iterator<AccessContext> contexts = targetContexts.iterator();
        while (contexts.hasNext()) {
            AccessContext targetContext = contexts.next();

            // The viewer's linked contexts are read again for each of the target's context grants,
            // so the check costs grants times links comparisons.
            Set<ContextLink> contextLinks = self.getContextLink();
            Iterator<ContextLink> ct = contextLinks.iterator();

            while(ct.hasNext()) {
                ContextLink context = ct.next();
                if (context.getContextCode() != targetContext.getVerifyContextCode()) {
                    continue;
                }
                return true;
            }
        }
        // 上記以外は拒否
        return false;
    }


}
