/*
 * Maps a numbered issuer step of t_document_issuer with its action string and a sorted set of
 * users. Users are read from a join of t_document_issuer_user and m_user on user_id and matched by
 * document_issuer_id. They are written back to t_document_issuer_user using the listed column
 * names. The nested manager clears each user's session-disable flag while a save runs and sets it
 * to true afterwards, even when the save throws. NDocumentIssuerUser is a User mapped to that link
 * table, and its related data is declared read-only.
 */
package jp.valsarel.pkg.portal.db.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.ContextLink;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.OnDemandLoad;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * nyx_portal NDocumentIssuer
 *
 */
@SqlModel(name="t_document_issuer",datasource="ssoDataSource",manager=NDocumentIssuer.NDocumentIssuerManager.class)
public class NDocumentIssuer extends DefaultModel<NDocumentIssuer> implements Comparable<NDocumentIssuer>{

	private static final long serialVersionUID = -3476382040450814359L;

	private long documentIssuerId;
	private int number;
	private String issuerAction;
	/**
	 * A TreeSet keeps users in their natural ordering and drops any user that compares as 0 to one
	 * already present.
	 */
	private Set<NDocumentIssuerUser> users = new TreeSet<>();


	public NDocumentIssuer() throws NyxException{
		super();
	}


	@KeyColumn(name="document_issuer_id",sequenceName="t_document_issuer_document_issuer_id_seq",number=2)
	public long getDocumentIssuerId() {
		return documentIssuerId;
	}
	public void setDocumentIssuerId(long documentIssuerId) {
		this.documentIssuerId = documentIssuerId;
	}

	@Column(name="number")
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}

	@Column(name="issuer_action")
	public String getIssuerAction() {
		return issuerAction;
	}
	public void setIssuerAction(String issuerAction) {
		this.issuerAction = issuerAction;
	}

	/**
	 * Returns the field itself, so callers change the related users by editing this set. The
	 * subquery adds document_issuer_id to each user row so that it matches releatedColumn.
	 */
	@ReleatedColumn(
			name="user",
			releatedColumn="document_issuer_id",
			queryTableName="(select a.document_issuer_id,b.* from t_document_issuer_user a join m_user b on (a.user_id=b.user_id)) users",
			registTableName="t_document_issuer_user",
			registColumnName={"user_id","enable","last_update","regist_uid","update_uid","verify_enddate","verify_startdate"})
	public Set<NDocumentIssuerUser> getUsers() {
		return users;
	}

	@Override
	public int compareTo(NDocumentIssuer o) {
		if(o == null)
			return 1;
		// The same id means the same element, including two unsaved rows that both have id 0. A
		// TreeSet of issuers therefore keeps only one unsaved row. Otherwise the order is by
		// number ascending, then by id ascending.
		if(documentIssuerId == o.getDocumentIssuerId())
			return 0;

		if(number == o.getNumber()){
			if(documentIssuerId < o.getDocumentIssuerId())
				return -1;
			return 1;
		}
		if(number < o.getNumber())
			return -1;
		return 1;
	}

	/**
	 * NDocumentIssuerManager
	 *
	 */
	public static class NDocumentIssuerManager extends NManager<NDocumentIssuer>{
		public NDocumentIssuerManager(NDao<NDocumentIssuer> dao,DataSourceTransactionManager transactionManager){
			super(dao,transactionManager);
		}
		@Override
		protected void save(OnDemandLoad<NDocumentIssuer> targetModel,String tableName,String[] registColumnName,String[] readOnlyColumnName,ConditionList exConditions,boolean createSt) throws NyxException{
			// targetModel must be an NDocumentIssuer for the cast to work. Every user leaves this
			// method with the session-disable flag true, whatever its value was before.
			for(User user : ((NDocumentIssuer)targetModel).getUsers()){
				user.setSessionDisable(false);
			}
			try{
				super.save(targetModel, tableName, registColumnName, readOnlyColumnName, exConditions, createSt);
			}finally{
				for(User user : ((NDocumentIssuer)targetModel).getUsers()){
					user.setSessionDisable(true);
				}
			}
		}
	}
	/**
	 * Each override only re-declares a relation annotation with readOnly=true and its own query
	 * table, and returns the inherited value unchanged. The access context and access user queries
	 * add a context name or user name through a join.
	 */
	@SqlModel(name="t_document_issuer_user",datasource="ssoDataSource",access=PersonalAccess.class)
	public static class NDocumentIssuerUser extends User{
		private static final long serialVersionUID = -8293730955211697950L;

		@Override
		@ReleatedColumn(
				name="ext",
				releatedColumn="user_id",
				mapKeyMethodName="getFieldName",
				queryTableName="m_user_ext",
				readOnly=true)
		public Map<String,Ext> getExt(){
			return super.getExt();
		}

		@Override
		@ReleatedColumn(
				name="accessContext",
				releatedColumn="user_id",
				queryTableName="(select a.*,b.context_name from m_user_access_context a join m_context b on (a.verify_context_code=b.context_code)) access",
				readOnly=true)
		public Set<AccessContext> getAccessContext(){
			return super.getAccessContext();
		}

		@Override
		@ReleatedColumn(
				name="accessUser",
				releatedColumn="user_id",
				queryTableName="(select a.*,b.user_name from m_user_access_user a join m_user b on (a.verify_user_id=b.user_id)) access",
				readOnly=true)
		public Set<AccessUser> getAccessUser(){
			return super.getAccessUser();
		}

		@Override
		@ReleatedColumn(
				name="contextLink",
				releatedColumn="user_id",
				queryTableName="(select a.*,b.context_name,b.context_type from m_context_user a join m_context b on (a.context_code=b.context_code)) context",
				readOnly=true)
		public Set<ContextLink> getContextLink(){
			return super.getContextLink();
		}
	}
}
