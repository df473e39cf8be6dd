/*
 * A serializable bean for one entry of a download package: a source, a destination, a deploy mode
 * that starts as "copy", and a memo.
 */
package jp.valsarel.update;

import java.io.Serializable;

public class NyxDownloadItem implements Serializable {
	private String from = "";
	private String to = "";
	private String deply = "copy";
	private String memo = "";

	/**
	 * The public no-argument constructor and the getter/setter pairs let XMLEncoder write the item
	 * inside a NyxDownloadBean.
	 */
	public NyxDownloadItem() {
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getDeply() {
		return deply;
	}

	public void setDeply(String deply) {
		this.deply = deply;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

}
