/*
 * Base for the ssoDataSource models, carrying the shared enable flag, verify start and end dates,
 * registering and updating user ids, and last update time. Any date left unset falls back to a
 * value fixed when the object is built. preset fills in the user ids from the access source's
 * user.
 */
package jp.valsarel.common.db.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;

import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

public abstract class DefaultModel<T> extends AbstractOnDemandLoad<T> implements Serializable{

	
	protected static CalendarUtility calUtil = new CalendarUtility();
	
	protected static TextUtility txtUtil = new TextUtility();
	
	/**
	 * Captured at construction, so the defaults for last update and verify start use this instant
	 * rather than the time of the call.
	 */
	private Calendar now = Calendar.getInstance();
	
	/**
	 * Construction time plus 100 years, used as the open-ended verify end date.
	 */
	private Calendar maxCal;
	
	private Timestamp verifyStartdate;
	private Timestamp verifyEnddate;
	
	private String registUid;
	private String updateUid;
	private Timestamp lastUpdate;

	private boolean enable = true;
	
	public DefaultModel(){
		
		maxCal = Calendar.getInstance();
		maxCal.add(Calendar.YEAR, 100);
	}
	
	public boolean isEnable() {
		return enable;
	}
	@Column(name="enable")
	public String getEnableString(){
		
		return this.enable ? "t" : "f";
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public void setEnableString(String enable) {
		// Null or "t" enables the row; any other text, such as "f" or "true", disables it.
		this.enable = (enable == null || "t".equals(enable) );
	}
	
	

	@Column(name="last_update")
	public Timestamp getLastUpdate() {
		
		// An unset value defaults to construction time and is kept, so later reads return the same
		// stamp.
		if (lastUpdate == null){
			
			lastUpdate = new Timestamp(now.getTimeInMillis());
		}
		return lastUpdate;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdate(Calendar lastUpdate) {
		
		this.lastUpdate = new Timestamp(lastUpdate.getTimeInMillis());
	}
	
	@Column(name="regist_uid")
	public String getRegistUid() {
		return txtUtil.nvl(registUid);
	}
	public void setRegistUid(String registUid) {
		this.registUid = registUid;
	}

	@Column(name="update_uid")
	public String getUpdateUid() {
		return txtUtil.nvl(updateUid);
	}
	public void setUpdateUid(String updateUid) {
		this.updateUid = updateUid;
	}

	@Column(name="verify_enddate")
	public Timestamp getVerifyEnddate() {
		
		if (verifyEnddate == null){
			
			// With no end date set, the row is valid until 100 years after construction.
			verifyEnddate =new Timestamp(maxCal.getTimeInMillis());
		}
		return verifyEnddate; 
	}
	
	public void setVerifyEnddate(Timestamp verifyEnddate) {
		this.verifyEnddate = verifyEnddate;
	}

	public String getVerifyEndDay(){
		
		return calUtil.formatCalendar(this.getVerifyEnddate(), "yyyy/MM/dd");
	}
	
	public String getVerifyEndTime(){
		
		return calUtil.formatCalendar(this.getVerifyEnddate(), "HH:mm");
	}
	
	@Column(name="verify_startdate")
	public Timestamp getVerifyStartdate() {
		
		if (verifyStartdate == null){
			
			verifyStartdate = new Timestamp(now.getTimeInMillis());
		}
		return verifyStartdate;
	}
	public void setVerifyStartdate(Timestamp verifyStartdate) {
		this.verifyStartdate = verifyStartdate;
	}
	
	public String getVerifyStartDay(){
		
		return calUtil.formatCalendar(this.getVerifyStartdate(), "yyyy/MM/dd");
	}
	
	public String getVerifyStartTime(){
		
		return calUtil.formatCalendar(this.getVerifyStartdate(), "HH:mm");
	}
	
	
	@Override
	public void preset() {
		
		Access accessSource = this.getAccessSource();

		// With no access source, or when its self is not a User, the user ids are left unchanged.
		if (accessSource == null){
			
			return;
		}

		Object self = accessSource.getSelf();
		if (!(self instanceof User)){
			
			return;
		}
		User u = (User)self;
		
		// The updating user is overwritten on every call, while the registering user is set only
		// while it is empty, so the first writer stays recorded.
		this.setUpdateUid(u.getUserId());
		if (txtUtil.isEmpty(this.getRegistUid())){
			
			this.setRegistUid(u.getUserId());
		}
		
		
	}
	
}
