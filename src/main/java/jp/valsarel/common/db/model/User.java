/*
 * User maps a row of table m_user on the ssoDataSource to a bean keyed by user_id, with
 * PersonalAccess named as its access class. Besides plain columns for name, password, type,
 * modification fields and unix IDs, it holds an ext map from m_user_ext and three sorted sets from
 * related tables, each read through a subquery that joins in name columns. Equality and hashing
 * rest on the raw userId field, while ordering compares the name plus ID text. The nested UserType
 * enum pairs stored type values with display texts.
 */
package jp.valsarel.common.db.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * ユーザー情報に対してマッピングするモデルです。
 *
 */
@SqlModel(name="m_user",datasource="ssoDataSource",access=PersonalAccess.class)
public class User extends DefaultModel<User> implements Comparable<User>{
	/**
	 * serialVersionUID です
	 */
	private static final long serialVersionUID = 8233412430020014852L;

	/**
	 * Equality rests on the user ID; with no ID set, only the same instance is equal.
	 */
	public boolean equals(Object obj){
		// The identity check comes first, so a user with a null ID still equals itself.
		if ( obj == this ) return true;
		// Reads the raw field rather than getUserId, so a null ID never matches another user; a
		// non-User argument is never equal.
		if ( !(obj instanceof User) || userId == null ) return false;
		return userId.equals(((User)obj).userId);
	}
	
	/**
	 * 比較の基準にするハッシュコードを生成します。
	 * @return 比較の基準のハッシュコード
	 */
	public int hashCode(){
		// Users with equal IDs share a hash, matching equals; with no ID set, the superclass hash
		// is used.
		return userId == null ? super.hashCode() : userId.hashCode();
	}

	/**
	 * 順位付けのための比較メソッドです。
	 * @return 順位(0で同順位、負の値で引数に基づく対象よりも先の順位、正の値で引数に基づく対象よりも後の順位になります)
	 * @param t 比較用の対象です。
	 */
	public int compareTo(User t) {
		// The key is the name then the ID: name sato with ID u01 gives satou01, which is compared
		// as text against the other user's key.
		String ns = getUserName() + getUserId(); 
		String nt = t == null ? "" : t.getUserName() + t.getUserId();
		// Equal IDs give 0 before the text compare; a null t is not equal and is compared against
		// the empty string, so a user with a non-empty key sorts after null.
		if ( this.equals(t) ) return 0;
		return ns.compareTo(nt);
	}
	
	private String  userName;
	private String  userId;
	private String  passwd;
	private String  userType;
	private String modificationId;
	private String modificationValue;

	/**
	 * -1 marks that no unix ID is set.
	 */
	private int    unixUid = -1;
	private int    unixGid = -1;
	private String  unixGname;

	private Map<String,Ext> ext = new TreeMap<String,Ext>();
	

	/**
	 * TreeSet keeps elements in their natural order, so each element type must be Comparable to be
	 * added, and elements that compare as 0 are kept once.
	 */
	private Set<AccessUser> accessUser = new TreeSet<AccessUser>();
	/**
	 * Per its annotation, reads go through a subquery joining m_context for context_name, while
	 * the registered table is the bare m_user_access_context.
	 */
	private Set<AccessContext> accessContext = new TreeSet<AccessContext>();
	/**
	 * Marked read-only in its annotation; context_name and context_type are joined in from
	 * m_context.
	 */
	private Set<ContextLink> contextLink = new TreeSet<ContextLink>();

	/**
	 * ユーザー名を取得します。
	 * @return ユーザー名
	 */
	@Column(name="user_name")
	public String getUserName() {
		return txtUtil.nvl(userName);
	}

	/**
	 * ユーザー名をセットします。
	 * @param userName ユーザー名
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	
	/**
	 * ユーザーＩＤを取得します。
	 * @return ユーザーＩＤ
	 */
	@KeyColumn(name="user_id",number=1)
	public String getUserId() {
		return txtUtil.nvl(userId);
	}

	/**
	 * ユーザーＩＤを設定します。
	 * @param userId ユーザーＩＤ
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * ユーザーＩＤに対するパスワードを取得します
	 * @return パスワード
	 */
	@Column(name="passwd")
	public String getPasswd() {
		return txtUtil.nvl(passwd);
	}

	/**
	 * ユーザーＩＤに対するパスワードを設定します
	 * @param passwd パスワード
	 */
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * ユーザーに関する拡張情報を取得します。キーはフィールド名です。
	 * @return 拡張情報
	 */
	@ReleatedColumn(name="ext",releatedColumn="user_id",mapKeyMethodName="getFieldName",queryTableName="m_user_ext")
	public Map<String,Ext> getExt(){
		return ext;
	}
	/**
	 * unixのユーザーIDを取得します。省略時値は-1です。
	 * @return unixのユーザーID
	 */
	@Column(name="unix_uid")
	public int getUnixUid() {
		return unixUid;
	}
	/**
	 * unixのユーザーIDを設定します。
	 * @param unixUid unixのユーザーID
	 */
	public void setUnixUid(int unixUid) {
		this.unixUid = unixUid;
	}
	/**
	 * unixのユーザーの所属するグループIDを取得します。省略時値は-1です。
	 * @return unixのユーザーの所属するグループID
	 */
	@Column(name="unix_gid")
	public int getUnixGid() {
		return unixGid;
	}
	/**
	 * unixのユーザーの所属するグループIDを設定します。
	 * @param unixGid unixのユーザーの所属するグループID
	 */
	public void setUnixGid(int unixGid) {
		this.unixGid = unixGid;
	}
	/**
	 * unixのユーザーの所属するグループ名を取得します。
	 * @return unixのユーザーの所属するグループ名
	 */
	@Column(name="unix_gname")
	public String getUnixGname() {
		return txtUtil.nvl(unixGname);
	}
	/**
	 * unixのユーザーの所属するグループ名を設定します。
	 * @param unixGname unixのユーザーの所属するグループ名
	 */
	public void setUnixGname(String unixGname) {
		this.unixGname = unixGname;
	}
	
	/**
	 * ユーザーアカウントに許可されたコンテキストの集合を取得します。
	 * @return ユーザーアカウントに許可されたコンテキストの集合
	 */
	@ReleatedColumn(name="accessContext",releatedColumn="user_id",queryTableName="(select a.*,b.context_name from m_user_access_context a join m_context b on (a.verify_context_code=b.context_code)) access",registTableName="m_user_access_context")
	public Set<AccessContext> getAccessContext(){
		return accessContext;
	} 

	/**
	 * ユーザーアカウントに許可されたユーザーアカウントの集合を取得します。
	 * @return ユーザーアカウントに許可されたユーザーアカウントの集合
	 */
	@ReleatedColumn(name="accessUser",releatedColumn="user_id",queryTableName="(select a.*,b.user_name from m_user_access_user a join m_user b on (a.verify_user_id=b.user_id)) access",registTableName="m_user_access_user")
	public Set<AccessUser> getAccessUser(){
		return accessUser;
	} 

	
	/**
	 * ユーザーが属するコンテキストとのリンクの集合を取得します。読み取り専用です。
	 * @return コンテキストとのリンクの集合
	 */
	@ReleatedColumn(name="contextLink",releatedColumn="user_id",queryTableName="(select a.*,b.context_name,b.context_type from m_context_user a join m_context b on (a.context_code=b.context_code)) context",readOnly=true)
	public Set<ContextLink> getContextLink(){
		return contextLink;
	}

	/**
	 * ユーザータイプを表す文字列を取得します。
	 * @return ユーザータイプ
	 */
	@Column(name="user_type")
	public String getUserType() {
		return txtUtil.nvl(userType);
	}

	/**
	 * ユーザータイプを表す文字列を設定します。
	 * @param userType ユーザータイプ
	 */
	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * 修飾IDを取得します。
	 * @return 修飾ID
	 */
	@Column(name="modification_id")
	public String getModificationId() {
		return txtUtil.nvl(modificationId);
	}

	/**
	 * 修飾IDを設定します。
	 * @param modificationId 修飾ID
	 */
	public void setModificationId(String modificationId) {
		this.modificationId = modificationId;
	}

	/**
	 * 修飾値を取得します。
	 * @return 修飾値
	 */
	@Column(name="modification_value")
	public String getModificationValue() {
		return txtUtil.nvl(modificationValue);
	}

	/**
	 * 修飾値を設定します。
	 * @param modificationValue 修飾値
	 */
	public void setModificationValue(String modificationValue) {
		this.modificationValue = modificationValue;
	}

	/**
	 *  ユーザータイプを表す定数値でユーザーを分類します。
	 */
	public static enum UserType {
		/**
		 *  一般アカウント
		 */
		GENERAL("","一般アカウント"),
		
		/**
		 * チケット型アカウント(修飾IDが発行者)
		 */
		TICKET("ticket","チケット型(修飾IDが発行者)"),
		;
		
		/**
		 * ユーザータイプを表す値です 
		 */
		private String value;
		/**
		 * ユーザータイプを表す文字列です 
		 */
		private String text;
		
		/**
		 * ユーザータイプを定数値を用いて作成します
		 * @param value ユーザータイプを表す定数値
		 * @param text ユーザータイプを表す文字列
		 */
		private UserType(String value,String text){
			this.text = text;
			this.value = value;
		}
		/**
		 * ユーザータイプを表す定数値を取得します
		 * @return ユーザータイプを表す定数値
		 */
		public String getValue(){
			return value;
		}
		/**
		 * ユーザータイプを表す文字列を取得します
		 * @return ユーザータイプを表す文字列
		 */
		public String getText(){
			return text;
		}

		/**
		 * 定数値を用いてユーザータイプ列挙体値を取得します
		 * @param value ユーザータイプを表す定数値
		 * @return ユーザータイプを表す列挙体値
		 */
		public static UserType getUserType(String value){
			// Unknown or null input falls back to GENERAL; the value ticket gives TICKET.
			for ( UserType t: values() ){
				if ( t.value.equals(value) ) {
					return t;
				}
			}
			return GENERAL;
		}
		
		/**
		 * Returns a new map of display text to value, one entry for each of the two constants.
		 */
		public static Map<String,String> getMap(){
			Map<String,String> ret = new HashMap<String,String>();
			ret.put(GENERAL.text,GENERAL.value);
			ret.put(TICKET.text,TICKET.value);
			return ret;
		}
		
	}

	/**
	 * アクセス許可の集合を取得してから既定の事前処理を行います。
	 */
	public void preset(){
		getAccessUser();
		getAccessContext();
		super.preset();
		
	}
	
}
