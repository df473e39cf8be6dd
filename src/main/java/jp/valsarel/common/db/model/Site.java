/*
 * Site maps one row of table m_site, read through the ssoDataSource, to a bean whose fields start
 * with defaults such as host localhost, path /, port 80, protocol http and priority 5. Its
 * parameters come from m_site_param into a sorted map keyed by field name. Two enums describe the
 * model: site types, each with a single-bit code, and parameter types, each with a bit mask of the
 * site types it supports, so support is checked with a bitwise AND. The nested SiteManager, named
 * as the manager in the model annotation, adds a site_id above zero filter in both of its load
 * overloads.
 */
package jp.valsarel.common.db.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * このクラスは、外部連携サイト一覧に対してマッピングするモデルです。
 */
@SqlModel(name="m_site",datasource="ssoDataSource",manager=Site.SiteManager.class)
public class Site extends DefaultModel<Site> implements Comparable<Site>{
	/**
	 * serialVersionUID です 
	 */
	private static final long serialVersionUID = 4091034109827922920L;

	/**
	 * Two objects count as equal when their hash codes match; since hashCode is the site ID cast
	 * to int, any non-null object whose hashCode equals that number passes, whatever its class.
	 */
	public boolean equals(Object obj){
		return obj != null && hashCode() == obj.hashCode();
	}
	
	/**
	 * 比較の基準にするハッシュコードを生成します。
	 * @return 比較の基準のハッシュコード
	 */
	public int hashCode(){
		// The long ID is narrowed to int, which keeps only its low 32 bits; IDs below 2^31 map to
		// themselves.
		return (int)siteId;
	}
	/**
	 * 順位付けのための比較メソッドです。
	 * @return 順位(0で同順位、負の値で引数に基づく対象よりも先の順位、正の値で引数に基づく対象よりも後の順位になります)
	 * @param t 比較用の対象です。
	 */
	public int compareTo(Site t){
		// The order key is the name followed by the ID digits, compared as text: name portal with
		// IDs 12 and 3 gives portal12 and portal3, and since 1 sorts before 3, ID 12 comes first.
		String ns = getSiteName() + getSiteId();
		// A null argument is compared against the empty string, so a site sorts after null,
		// because ns always holds at least the ID digits.
		String nt = t == null ? "" : t.getSiteName()+t.getSiteId();
		// The equality check wins over the text keys, so two sites with equal hash codes rank 0
		// even when their names differ.
		if ( this.equals(t) ) return 0;
		return ns.compareTo(nt);
	}
	
	private String siteHost = "localhost";
	private String siteName;
	private String sitePath = "/";
	private int    sitePort = 80;
	private String siteProtocol = "http";
	private String siteType = SiteType.TRIGGER.getText();
	private int    sitePriority = 5;
	
	
	/**
	 * サイトのホスト名を取得します。省略時値 : "localhost" です。
	 * @return サイトのホスト名
	 */
	@Column(name="site_host")
	public String getSiteHost() {
		return txtUtil.nvl(siteHost);
	}
	/**
	 * サイトのホスト名を設定します。
	 * @param siteHost サイトのホスト名
	 */
	public void setSiteHost(String siteHost) {
		this.siteHost = siteHost;
	}

	/**
	 * サイト名を取得します。
	 * @return サイト名
	 */
	@Column(name="site_name")
	public String getSiteName() {
		return txtUtil.nvl(siteName);
	}
	/**
	 * サイト名を設定します。
	 * @param siteName サイト名
	 */
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	/**
	 * サイトのパスを取得します。省略時値 : "/" です
	 * @return サイトのパス
	 */
	@Column(name="site_path")
	public String getSitePath() {
		return txtUtil.nvl(sitePath);
	}
	/**
	 * サイトのパスを設定します。
	 * @param sitePath サイトのパス
	 */
	public void setSitePath(String sitePath) {
		this.sitePath = sitePath;
	}

	/**
	 * サイトのポートを取得します。省略時値 : 80 です。
	 * @return サイトのポート
	 */
	@Column(name="site_port")
	public int getSitePort() {
		return sitePort;
	}
	/**
	 * サイトのポートを設定します。
	 * @param sitePort サイトのポート
	 */
	public void setSitePort(int sitePort) {
		this.sitePort = sitePort;
	}

	/**
	 * サイトのプロトコルを取得します。省略時値 : "http" です。
	 * @return サイトのプロトコル
	 */
	@Column(name="site_protocol")
	public String getSiteProtocol() {
		return txtUtil.nvl(siteProtocol);
	}
	/**
	 * サイトのプロトコルを設定します。
	 * @param siteProtocol サイトのプロトコル
	 */
	public void setSiteProtocol(String siteProtocol) {
		this.siteProtocol = siteProtocol;
	}
	
	/**
	 * サイトタイプを取得します。省略時値は認証サイトです。
	 * @return サイトタイプを表す文字列
	 */
	@Column(name="site_type")
	public String getSiteType() {
		return txtUtil.nvl(siteType);
	}
	
	/**
	 * サイトタイプを設定します。
	 */
	public void setSiteType(String siteType) {
		this.siteType = siteType;
	}
	
	/**
	 * Starts at 0. The manager's loads drop rows whose site_id is not above zero, and the key
	 * annotation names the sequence m_site_site_id_seq for this column.
	 */
	private long siteId;
	
	/**
	 * サイトIDを取得します。シーケンス値に従ってインクリメントされるサイトの固有のコードです。
	 * @return サイトID
	 */
	@KeyColumn(name="site_id",number=1,sequenceName="m_site_site_id_seq")
	public long getSiteId() {
		return siteId;
	}
	
	/**
	 * サイトIDを設定します。
	 * @param siteId サイトID
	 */
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
	/**
	 * Related rows come from m_site_param, keyed by each row's getFieldName value as the
	 * annotation names it. TreeMap keeps the keys sorted, and with no setter, callers change the
	 * returned live map.
	 */
	private Map<String,Ext> param = new TreeMap<String,Ext>();
	
	/**
	 * パラメータを取得します。連携先へのパラメータを表し、パラメータタイプにより定義されます。
	 * キーはフィールド名です。
	 * @return パラメータ
	 */
	@ReleatedColumn(name="param",releatedColumn="site_id",queryTableName="m_site_param",mapKeyMethodName="getFieldName")
	public Map<String,Ext> getParam(){
		return param;
	}

	/**
	 * サイトの優先度を取得します。省略時値 : 5 です。
	 * @return サイトの優先度
	 */
	@Column(name="site_priority")
	public int getSitePriority() {
		return sitePriority;
	}

	/**
	 * サイトの優先度を設定します。
	 * @param sitePriority サイトの優先度
	 */
	public void setSitePriority(int sitePriority) {
		this.sitePriority = sitePriority;
	}
	
	/**
	 * 送り先サイトタイプを表す列挙値です。
	 */
	public enum SiteType {
		/**
		 * 認証サイト 
		 */
		TRIGGER("trigger","認証サイト",1) ,
		/**
		 * 転送サイト
		 */
		VALID("valid","転送先サイト",2),
		/**
		 * アプリサイト 
		 */
		APP("app","アプリサイト",4),
		/**
		 * 運用管理 
		 */
		OPERATION("operation","運用管理サイト",8),
		
		/**
		 * 密告型 
		 */
		INFORM("inform","密告サイト",16),
		/**
		 * エラー 
		 */
		FAILER("failer","エラーサイト",32),
		
		
		;


		/**
		 * サイトタイプを作成します。
		 * @param value サイトタイプを表す値
		 * @param text サイトタイプを表す表示文字列
		 * @param code サイトタイプを表すビット値のコード
		 */
		SiteType(String value,String text,int code){
			this.text = text;
			this.value = value;
			// Each code is one bit (1, 2, 4, 8, 16, 32), so a set of site types fits in one int as
			// their sum, which is how SiteParamType stores its masks.
			this.code = code;
		}
		/**
		 * サイトタイプを表す表示文字列です
		 */
		private String text;
		
		/**
		 * サイトタイプを表す表示文字列を取得します。
		 * @return サイトタイプを表す表示文字列
		 */
		public String getText(){
			return text;
		}		
		
		
		/**
		 * サイトタイプを表す値です
		 */
		private String value;
		
		/**
		 * サイトタイプを表す値を取得します。
		 * @return サイトタイプを表す値
		 */
		public String getValue(){
			return value;
		}
		
		/**
		 *  サイトタイプを表すコードです 
		 */
		private int code = 0;
		
		/**
		 * サイトタイプを表すコードを取得します。
		 * @return サイトタイプを表すコード
		 */
		public int getCode(){
			return code;
		}
		
		/**
		 * 指定されたサイトタイプを値を持つ値を取得します
		 * @param value サイトタイプを表す値
		 * @return サイトタイプを表す列挙型
		 */
		public static SiteType getSiteType(String value){
			// Matches on value, not on display text; null or unknown input falls back to TRIGGER
			// rather than returning null.
			for ( SiteType t: values() ){
				if ( t.value.equals(value) ) {
					return t;
				}
			}
			return TRIGGER;
		}
		/**
		 * サイトタイプの表示文字列と値のマップを取得します。
		 * @return サイトタイプの表示文字列と値のマップ
		 */
		public static Map<String,String> getMap(){
			// Keys are display texts and values the stored strings; OPERATION and INFORM are not
			// put in, and HashMap gives no iteration order.
			Map<String,String> ret = new HashMap<String,String>();
			ret.put(TRIGGER.text,TRIGGER.value);
			ret.put(VALID.text,VALID.value);
			ret.put(APP.text,APP.value);
			ret.put(FAILER.text,FAILER.value);
			return ret;
		}
	}
	
	/**
	 * サイトパラメータタイプを表す列挙値です。
	 */
	public static enum SiteParamType {
		/**
		 * The third argument is a mask of SiteType codes: 63 is 1+2+4+8+16+32, every site type,
		 * while 2 is VALID alone.
		 */
		VALUE("value","値",63) ,
		LOSEVALUE("losevalue","不通(キーを転送しない)",2) ,
		
		UID("uid","ユーザーID(キー値指定不可)",63) ,
		UPW("upw","ユーザーPW(キー値指定不可)",63) ,
		/**
		 * 50 is 32+16+2, so PIPE supports FAILER, INFORM and VALID; the 62 below covers every type
		 * except TRIGGER.
		 */
		PIPE("pipe","受信キー別名転送(キー値が別名キー)",50) ,
		USEREXT("userext","User拡張情報転送(キー値が拡張キー)",62) ,
		AUTHEXT("authext","Auth拡張情報転送(キー値が拡張キー)",62) ,

		INFORMHEADER2PARAM("informheader2Param","密告応答ヘッダ→PARAM転送(キーがヘッダ名,キー値がPARAMキー)",2) ,
		
		;

		/**
		 * サイトパラメータタイプを表す定数値を設定して作成します。
		 * @param value サイトパラメータタイプを表す定数値
		 * @param text サイトパラメータタイプを表す表示用文字列
		 * @param supportType サポートするサイトタイプのコードのビット和
		 */
		private SiteParamType(String value,String text,int supportType){
			this.text = text;
			this.value = value;
			this.supportSiteType = supportType;
		}
		/**
		 * サイトパラメータタイプを表す表示用文字列です
		 */
		private String text;
		
		/**
		 * サイトパラメータタイプを表す表示用文字列を取得します。
		 * @return サイトパラメータタイプを表す表示用文字列
		 */
		public String getText(){
			return text;
		}		
		
		
		/**
		 * サイトパラメータタイプを表す定数値です
		 */
		private String value;
		
		/**
		 * サイトパラメータタイプを表す定数値を取得します。
		 * @return サイトパラメータタイプを表す定数値
		 */
		public String getValue(){
			return value;
		}
		
		private int supportSiteType = 0;
		/**
		 * サポートしているサイトタイプを取得します。
		 * @return サポートしているサイトタイプ
		 */
		public int getSupportSiteType(){
			return supportSiteType;
		}
		
		/**
		 * 指定されたサイトタイプをサポートするか否かを判定します。
		 * @param siteType サイトタイプ
		 * @return サポートする場合のみtrue
		 */
		public boolean isSupportSiteType(SiteType siteType){
			// ANDs the type's single-bit code with the mask: APP (4) against PIPE's 50 gives 0, so
			// false; against USEREXT's 62 it gives 4, so true. A null siteType throws
			// NullPointerException.
			return ( (siteType.getCode() & supportSiteType) > 0 );
		}
		
		/**
		 * 指定されたサイトパラメータタイプ値のサイトパラメータタイプを取得します。
		 * @param value サイトパラメータタイプ値
		 * @return サイトパラメータタイプ
		 */
		public static SiteParamType getSiteParamType(String value){
			for ( SiteParamType t: values() ){
				if ( t.value.equals(value) ) {
					return t;
				}
			}
			// Unknown or null values fall back to VALUE.
			return VALUE;
		}
		/**
		 * サイトパラメータタイプの表示用文字列と定数値のマップを取得します。
		 * @return サイトパラメータタイプの表示用文字列と定数値のマップ
		 */
		public static Map<String,String> getMap(){
			Map<String,String> ret = new HashMap<String,String>();
			// LOSEVALUE is not put in this map.
			ret.put(VALUE.text,VALUE.value);
			ret.put(UID.text,UID.value);
			ret.put(UPW.text,UPW.value);
			ret.put(PIPE.text,PIPE.value);
			ret.put(USEREXT.text,USEREXT.value);
			ret.put(AUTHEXT.text,AUTHEXT.value);

			ret.put(INFORMHEADER2PARAM.text,INFORMHEADER2PARAM.value);
			return ret;
		}
	}

	/**
	 * サイトマネージャーです。サイトIDが0より大きいサイトのみを読み込みます。
	 *
	 */
	public static class SiteManager extends NManager<Site>{
	
		public SiteManager(NDao<Site>dao,DataSourceTransactionManager txManager){
			super(dao,txManager);
		}
		protected List<Site> load(ConditionList conditions,Access access,boolean readyOnly,int offset,int limmit) throws NyxException{
			// Adds site_id > 0 to the caller's ConditionList object itself, not to a copy, before
			// the superclass load runs, so this filter applies on top of the conditions passed in.
			Condition cond = new Condition(Site.class,"site_id",Integer.valueOf(0),">");
			conditions.add(cond);
			return super.load(conditions, access,readyOnly, offset, limmit);
		}
		protected Site load(ConditionList conditions,Access access,boolean readyOnly) throws NyxException{
			// The same filter is applied to the single-row load.
			Condition cond = new Condition(Site.class,"site_id",Integer.valueOf(0),">");
			conditions.add(cond);
			return super.load(conditions, access,readyOnly);
		}
	}
}
