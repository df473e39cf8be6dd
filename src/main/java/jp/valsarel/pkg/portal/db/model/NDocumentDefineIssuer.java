/*
 * Maps one row of t_document_define_issuer: a numbered issuer step with an action string, a
 * condition string and an optional Context. The Context is written and read as the context_code
 * column through getContextCodeInt and setContextCodeInt, which keep only the code in a Context
 * object built by OnDemandLoadModelFactory. The nested manager replaces that object with a Context
 * loaded by its code after each single-row or list load. Rows sort by number, then by id. The two
 * enums hold the accepted action and condition type strings, with their labels and one flag each.
 */
package jp.valsarel.pkg.portal.db.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.SqlModel;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * nyx_portal NDocumentDefineIssuer
 *
 */
@SqlModel(name="t_document_define_issuer",datasource="ssoDataSource",manager=NDocumentDefineIssuer.NDocumentDefineIssuerManager.class)
public class NDocumentDefineIssuer extends DefaultModel<NDocumentDefineIssuer> implements Comparable<NDocumentDefineIssuer>{

	private static final long serialVersionUID = 8269283233728144955L;
	private long documentDefineIssuerId;
	private int number;
	/**
	 * Null until setContextCode or setContextCodeInt runs. After that it holds either a Context
	 * carrying only its code or the full Context resolved by the manager.
	 */
	private Context contextCode;
	private String issuerAction;
	private String issuerCondition;

	public NDocumentDefineIssuer() throws NyxException{
		super();
	}

	@KeyColumn(name="document_define_issuer_id",sequenceName="t_document_define_issuer_document_define_issuer_id_seq",number=2)
	public long getDocumentDefineIssuerId() {
		return documentDefineIssuerId;
	}
	public void setDocumentDefineIssuerId(long documentDefineIssuerId) {
		this.documentDefineIssuerId = documentDefineIssuerId;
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

	@Column(name="issuer_condition")
	public String getIssuerCondition() {
		return issuerCondition;
	}
	public void setIssuerCondition(String issuerCondition) {
		this.issuerCondition = issuerCondition;
	}

	public Context getContextCode() {
		return contextCode;
	}

	/**
	 * This value is what goes into context_code. It is null when no Context is set, and the
	 * manager's load methods take that null to mean there is nothing to resolve.
	 */
	@Column(name="context_code")
	public Long getContextCodeInt(){
		if(contextCode == null)
			return null;
		return contextCode.getContextCode();
	}

	public void setContextCode(Context contextCode) {
		this.contextCode = contextCode;
	}

	/**
	 * Null, zero and negative codes are ignored, so an existing Context is kept. Example: on a
	 * fresh row, setContextCodeInt(5L) creates an empty Context and sets its code to 5. A later
	 * call with 7 reuses the same object, even a fully loaded one, and changes only its code to 7.
	 */
	public void setContextCodeInt(Long contextCode) throws NyxException{
		if(contextCode == null || contextCode <= 0)
			return;
		if(this.contextCode == null)
			this.contextCode = OnDemandLoadModelFactory.newInstance(Context.class);
		this.contextCode.setContextCode(contextCode);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(!(obj instanceof NDocumentDefineIssuer))
			return false;
		// Equality depends on the id alone, so two unsaved rows, both with id 0, are equal here.
		return documentDefineIssuerId == ((NDocumentDefineIssuer)obj).getDocumentDefineIssuerId();
	}
	@Override
	public int compareTo(NDocumentDefineIssuer o) {
		if(o == null)
			return 1;
		// The same saved id counts as the same element; a TreeSet keeps only one entry per saved
		// id, while distinct unsaved rows (id 0) are all kept.
		if(this == o || (documentDefineIssuerId != 0 && documentDefineIssuerId == o.getDocumentDefineIssuerId()))
			return 0;

		// Ordering is by number ascending, then by id ascending. Example: number 1 with id 9 sorts
		// before number 2 with id 3. Two rows with number 2 and ids 3 and 9 sort as 3, then 9.
		if(number == o.getNumber()){
			if(documentDefineIssuerId < o.getDocumentDefineIssuerId())
				return -1;
			return 1;
		}
		if(number < o.getNumber())
			return -1;
		return 1;
	}

	/**
	 * The type string is the value kept in issuer_condition. choiceContext is true only for
	 * CHOICE_OWNER and CHOICE_MEMBER, whose labels refer to a selected group rather than the
	 * current one.
	 */
	public enum IssuerCondition{
			ALL_USER("ALL_USER","すべてのユーザー",false),
			ISSUER_OWNER("ISSUER_OWNER","現在のグループオーナー",false),
			ISSUER_MEMBER("ISSUER_MENBER","現在のグループメンバー",false),
			CHOICE_OWNER("CHOICE_OWNER","選択されたグループのオーナー",true),
			CHOICE_MEMBER("CHOICE_MEMBER","選択されたグループのメンバー",true)
			;

			/**
			 * The map is filled once, from values(), when the enum is initialised. Lookups use the
			 * type string and not the constant name, so ISSUER_MEMBER is found only by its type
			 * string exactly as written.
			 */
			private static Map<String,IssuerCondition> MAP = new HashMap<String, IssuerCondition>();
			static{
				for(IssuerCondition v : values())
					MAP.put(v.type, v);
			}

			private String type;
			private String desc;
			private boolean choiceContext;

			private IssuerCondition(String type,String desc,boolean choiceContext){
				this.type = type;
				this.desc = desc;
				this.choiceContext = choiceContext;
			}

			public String getType(){
				return type;
			}
			public String getDesc(){
				return desc;
			}
			public boolean isChoiceContext(){
				return choiceContext;
			}
			/**
			 * Returns null for a null type or any type string not listed above.
			 */
			public static IssuerCondition get(String type){
				return MAP.get(type);
			}
	}

	/**
	 * The type string is the value kept in issuer_action. useDefine is true only for APPLY, ADMIT,
	 * COMMIT and NOTICE; every proxy, conference, drop and reject action has false.
	 */
	public enum IssuerAction{
		APPLY("APPLY","申請",true),
		DROP("DROP","取下げ",false),
		ADMIT("ADMIT","承認",true),
		PROXY_ADMIT("PROXY_ADMIT","代理承認",false),
		CONFER_ADMIT("CONFER_ADMIT","合議承認",false),
		REJECT("REJECT","棄却",false),
		PROXY_REJECT("PROXY_REJECT","代理棄却",false),
		CONFER_REJECT("CONFER_REJECT","合議棄却",false),
		COMMIT("COMMIT","決済",true),
		PROXY_COMMIT("PROXY_COMMIT","代理決済",false),
		CONFER_COMMIT("CONFER_COMMIT","合議決済",false),
		NOTICE("NOTICE","通知",true),
		;
		private static Map<String,IssuerAction> MAP = new HashMap<String, IssuerAction>();
		static{
			for(IssuerAction v : values())
				MAP.put(v.type, v);
		}
		private String type;
		private String desc;
		private boolean useDefine;
		private IssuerAction(String type,String desc,boolean useDefine){
			this.type = type;
			this.desc = desc;
			this.useDefine = useDefine;
		}
		public String getType(){
			return type;
		}
		public String getDesc(){
			return desc;
		}
		public boolean isUseDefine(){
			return useDefine;
		}
		/**
		 * Returns null for a null type or any type string not listed above.
		 */
		public static IssuerAction get(String type){
			return MAP.get(type);
		}
	}

	/**
	 * NDocumentDefineIssuerManager
	 *
	 */
	public static class NDocumentDefineIssuerManager extends NManager<NDocumentDefineIssuer>{

		public NDocumentDefineIssuerManager(NDao<NDocumentDefineIssuer> dao,DataSourceTransactionManager transactionManager){
			super(dao,transactionManager);
		}

		@Override
		protected NDocumentDefineIssuer load(ConditionList conditions,Access access,boolean readOnly) throws NyxException {
			// After the base load, a row with a context code gets its Context loaded by
			// context_code with the caller's access and the read-only flag set. If that lookup
			// throws NyxException, the row keeps the Context it already had.
			NDocumentDefineIssuer ret = super.load(conditions, access, readOnly);

			if(ret.getContextCodeInt() == null)
				return ret;

			try{
				Context context = OnDemandLoadModelFactory.loadInstance(
						Context.class, "context_code", ret.getContextCodeInt(), access, true);
				ret.setContextCode(context);
			}catch(NyxException e){
				//the context stays unresolved
			}

			return ret;
		}

		@Override
		protected List<NDocumentDefineIssuer> load(ConditionList conditions,Access access,String tableName,boolean readOnly,int offset,int limit) throws NyxException {
			List<NDocumentDefineIssuer> ret = super.load(conditions, access, tableName, readOnly, offset, limit);

			// The same resolution runs once per row that has a context code. A failed lookup
			// leaves only that row's Context unchanged, and the loop goes on to the next row.
			for(NDocumentDefineIssuer dd : ret){
				if(dd.getContextCodeInt() == null)
					continue;

				try{
					Context context = OnDemandLoadModelFactory.loadInstance(
							Context.class, "context_code", dd.getContextCodeInt(), access, true);
					dd.setContextCode(context);
				}catch(NyxException e){
					//the context stays unresolved
				}
			}

			return ret;
		}

	}
}
