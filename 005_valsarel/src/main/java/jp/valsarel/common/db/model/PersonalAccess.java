/*
 * Decides whether the user held in self may access a target User. mask defaults to true, which
 * switches the checks on; personalAdmin or a false mask grants access to every target.
 */
package jp.valsarel.common.db.model;

import java.util.Iterator;
import java.util.Set;

import jp.valsarel.common.db.Access;

public class PersonalAccess implements Access {

	private boolean mask = true;
	private boolean admin = false;
	private boolean personalAdmin = false;
	private User self = null;


	public boolean isAdmin() {
		return admin;
	}


	public void setAdmin(boolean admin) {
		this.admin = admin;
	}


	public boolean isMask() {
		return mask;
	}


	public void setMask(boolean mask) {
		this.mask = mask;
	}


	public boolean isPersonalAdmin() {
		return this.personalAdmin;
	}


	public void setPersonalAdmin(boolean personalAdmin) {
		this.personalAdmin = personalAdmin;
	}


	public User getSelf() {
		return self;
	}


	public void setSelf(User self) {
		this.self = self;
	}


    public boolean canAccess(User target) {

        /* 基本 */
        if (self == null) {
            // canAccess needs self to be set first; without it the call fails at once.
            throw new NullPointerException("self user is null.");
        }



        // Grants access first on identity, then on the flag overrides, before any per-target
        // grants are scanned.
        if (self.equals(target) || personalAdmin || !mask) {
            return true;
        }
        /*
         * ここから参照・変更のアクセス制限***
         */
        Set<AccessUser> targetUsers = target.getAccessUser();
        Set<AccessContext> targetContexts = target.getAccessContext();

        // ユーザにより許可された場合を許可
        Iterator<AccessUser> users = targetUsers.iterator();
        // Grants access when any AccessUser on the target carries self's user id.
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

            // Grants access when any context linked to self has the code of one of the target's
            // AccessContexts; for example, self linked to code 3 and a target granting code 3
            // succeeds.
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
