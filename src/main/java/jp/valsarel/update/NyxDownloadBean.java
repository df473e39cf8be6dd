/*
 * Serializable bean describing one update package: the version range it applies to (startVar to
 * endVar), its own version crtVar, a title and memo, a string array nexts, and the items to
 * install. NyxUpdate reads it with XMLDecoder from update.list.xml, which calls the no-argument
 * constructor and then these setters.
 */
package jp.valsarel.update;

import java.io.Serializable;
import java.util.Calendar;

public class NyxDownloadBean implements Serializable {
	private long checksum = -1;
	private double startVar = 0;
	private double crtVar = 0;
	private double endVar = 0;
	private String title = "";
	private String memo = "";
	private String[] nexts = new String[0];
	private NyxDownloadItem[] items = new NyxDownloadItem[0];

	public NyxDownloadBean() {
		// The checksum defaults to the creation time in milliseconds, so a bean whose XML sets no
		// checksum carries the moment it was decoded.
		checksum = Calendar.getInstance().getTimeInMillis();
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	public double getStartVar() {
		return startVar;
	}

	public void setStartVar(double startVar) {
		this.startVar = startVar;
	}

	public double getCrtVar() {
		return crtVar;
	}

	public void setCrtVar(double crtVar) {
		this.crtVar = crtVar;
	}

	public double getEndVar() {
		return endVar;
	}

	public void setEndVar(double endVar) {
		this.endVar = endVar;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String[] getNexts() {
		return nexts;
	}

	public void setNexts(String[] nexts) {
		this.nexts = nexts;
	}

	public NyxDownloadItem[] getItems() {
		return items;
	}

	public void setItems(NyxDownloadItem[] items) {
		this.items = items;
	}

}
