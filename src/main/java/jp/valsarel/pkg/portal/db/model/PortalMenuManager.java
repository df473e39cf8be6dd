/*
 * Stores and reads a user's portal menu entries inside transactions begun by the base manager.
 * save deletes every m_portal_menu_user row for the user and then saves each given entry. It
 * commits only if every step succeeds, and any exception rolls back and is rethrown wrapped in
 * NyxException. load reads v_portal_menu for the user, ordered by display_lank, then rolls back
 * rather than commits.
 */
package jp.valsarel.pkg.portal.db.model;

import java.util.List;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.pkg.sso.db.model.PortalMenu;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

public class PortalMenuManager extends NManager<PortalMenu>{

	public PortalMenuManager(NDao<PortalMenu> dao, DataSourceTransactionManager transactionManager) {
		super(dao, transactionManager);
	}
	
	public void save(String userId, List<PortalMenu> menu) throws NyxException{
		TransactionStatus tx = begin();
		try{
			String sql = "delete from m_portal_menu_user where user_id=:userId";
			update(sql,new MapSqlParameterSource("userId", userId));
			// An empty list leaves the user with no menu rows after the commit.
			for(PortalMenu m : menu)
				save(m);
			commit(tx);
		}catch(Exception e){
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}
	
	public List<PortalMenu> load(String userId,Access access)throws NyxException{
		TransactionStatus tx = begin();
		try{
			String sql = "select * from v_portal_menu where user_id=:userId order by display_lank";
			MapSqlParameterSource source = new MapSqlParameterSource("userId", userId);
			List<PortalMenu> ret = query(sql,source,access,false,0,-1);
			rollback(tx);
			return ret;
		}catch(Exception e){
			NyxException ne = new NyxException(e);
			rollback(tx);
			throw ne;
		}
	}
}
