/*
 * Tieup maps a row of table nyx_tieup, read through the nyxDataSource, to a bean keyed by
 * tieup_code. The code starts at -1 until set, and every string column starts empty. Two nested
 * enums pair stored values with display texts for the type and use columns, and each enum offers a
 * map from text to value. Unlike every other getter here, getExt carries no column annotation.
 */
package jp.valsarel.common.db.model;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * ログイン連携先モデルです。
 *
 */
@SqlModel(name="nyx_tieup",datasource="nyxDataSource")
public class Tieup extends DefaultModel<Tieup>{

	/**
	 * serialVersionUID です
	 */
	private static final long serialVersionUID = -1872655203113426082L;

	/**
	 * -1 marks a code not yet set; unlike the key on Site, this key annotation names no sequence.
	 */
	private long tieupCode = -1L;
	private String tieupName = "";
	private String tieupType = "";
	private String tieupUse = "";
	private String tieupProtocol  = "";
	private String tieupModify  = "";
	
	private String tieupServer = "";
	private String tieupNote = "";

	/**
	 * Kept sorted by key; there is no setter, so callers fill the returned live map.
	 */
	private Map<String,Ext> ext = new TreeMap<String,Ext>();
	
	/**
	 * 連携先コードを取得します。
	 * @return 連携先コード
	 */
	@KeyColumn(name="tieup_code")
	public long getTieupCode() {
		return tieupCode;
	}

	/**
	 * 連携先コードを設定します。
	 * @param tieupCode 連携先コード
	 */
	public void setTieupCode(long tieupCode) {
		this.tieupCode = tieupCode;
	}

	/**
	 * 連携先のアプリケーション／サービス名を取得します。
	 * @return アプリケーション／サービス名
	 */
	@Column(name="tieup_name")
	public String getTieupName() {
		return txtUtil.nvl(tieupName);
	}

	/**
	 * 連携先のアプリケーション／サービス名を設定します。
	 * @param tieupName アプリケーション／サービス名
	 */
	public void setTieupName(String tieupName) {
		this.tieupName = tieupName;
	}

	/**
	 * 連携先のタイプを取得します。Query 取得型のみをサポートしています。
	 * @return 連携先のタイプ
	 */
	@Column(name="tieup_type")
	public String getTieupType() {
		return txtUtil.nvl(tieupType);
	}

	/**
	 * 連携先のタイプを設定します。
	 * @param tieupType 連携先のタイプ
	 */
	public void setTieupType(String tieupType) {
		this.tieupType = tieupType;
	}

	/**
	 * 連携先の改変可否を取得します。
	 * @return 連携先の改変可否
	 */
	@Column(name="tieup_modify")
	public String getTieupModify() {
		return txtUtil.nvl(tieupModify);
	}

	/**
	 * 連携先の改変可否を設定します。
	 * @param tieupModify 連携先の改変可否
	 */
	public void setTieupModify(String tieupModify) {
		this.tieupModify = tieupModify;
	}

	/**
	 * 連携先のサーバ詳細を取得します。
	 * @return 連携先のサーバ詳細
	 */
	@Column(name="tieup_server")
	public String getTieupServer() {
		return txtUtil.nvl(tieupServer);
	}

	/**
	 * 連携先のサーバ詳細を設定します。
	 * @param tieupServer 連携先のサーバ詳細
	 */
	public void setTieupServer(String tieupServer) {
		this.tieupServer = tieupServer;
	}

	/**
	 * 連携先に関するメモ情報を取得します。
	 * @return 連携先に関するメモ情報
	 */
	@Column(name="tieup_note")
	public String getTieupNote() {
		return txtUtil.nvl(tieupNote);
	}

	/**
	 * 連携先に関するメモ情報をセットします。
	 * @param tieupNote 連携先に関するメモ情報
	 */
	public void setTieupNote(String tieupNote) {
		this.tieupNote = tieupNote;
	}

	/**
	 * 連携先に関する拡張情報を取得します。
	 * @return 拡張情報
	 */
	public Map<String,Ext> getExt(){
		return ext;
	}

	/**
	 * 連携先の使用方法を取得します。
	 * @return 連携先の使用方法
	 */
	@Column(name="tieup_use")
	public String getTieupUse() {
		return txtUtil.nvl(tieupUse);
	}

	/**
	 * 連携先の使用方法を設定します。
	 * @param tieupUse 連携先の使用方法
	 */
	public void setTieupUse(String tieupUse) {
		this.tieupUse = tieupUse;
	}

	@Column(name="tieup_protocol")
	public String getTieupProtocol() {
		return txtUtil.nvl(tieupProtocol);
	}

	public void setTieupProtocol(String tiupProtocol) {
		this.tieupProtocol = tiupProtocol;
	}
	
	
	
	/**
	 * Only QUERY is defined, so getMap returns one entry.
	 */
	public enum TiupType {
		QUERY("query","問合せ");
		
		private String value;
		
		private String text;
		
		private TiupType(String value,String text){
			this.text = text;
			this.value = value;
		}
		
		/**
		 * 連携先タイプを表す表示文字列を取得します。
		 * @return 連携先タイプを表す表示文字列
		 */
		public String getText(){
			return text;
		}
		
		/**
		 * 連携先タイプを表す値を取得します。
		 * @return 連携先タイプを表す値
		 */
		public String getValue(){
			return value;
		}
		
		/**
		 * Returns a new HashMap on each call, with display text as key and stored value as value,
		 * for example 問合せ mapped to query.
		 */
		public static Map<String,String> getMap(){
			Map<String,String> ret = new HashMap<String,String>();
			ret.put(QUERY.text,QUERY.value);
			return ret;
		}
		
	}
	
	/**
	 * Two uses, ACCOUNT and CONTEXT, each pairing a stored value with a display text.
	 */
	public enum TiupUse {
		ACCOUNT("account","アカウント認証"),
		CONTEXT("context","コンテキスト認証(修飾語に認可するコンテキストコード)");
		
		private String value;
		
		private String text;
		
		private TiupUse(String value,String text){
			this.text = text;
			this.value = value;
		}
		
		/**
		 * 連携先の使用方法を表す表示文字列を取得します。
		 * @return 連携先の使用方法を表す表示文字列
		 */
		public String getText(){
			return text;
		}
		
		/**
		 * 連携先の使用方法を表す値を取得します。
		 * @return 連携先の使用方法を表す値
		 */
		public String getValue(){
			return value;
		}
		
		/**
		 * Builds a fresh HashMap on each call, so callers may change it without touching the enum.
		 */
		public static Map<String,String> getMap(){
			Map<String,String> ret = new HashMap<String,String>();
			ret.put(ACCOUNT.text,ACCOUNT.value);
			ret.put(CONTEXT.text,CONTEXT.value);
			return ret;
		}
		
	}
	
}
