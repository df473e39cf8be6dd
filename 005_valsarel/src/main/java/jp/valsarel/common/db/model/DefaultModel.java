/*
 * Base class for the db model types, holding a validity window, audit user ids, a last-update time
 * and an enabled flag. Missing timestamps are filled lazily on the first get. Start and last
 * update fall back to the moment the object was constructed, and the end date to one hundred years
 * after it. The Day and Time getters format those timestamps through one shared CalendarUtility.
 */
package jp.valsarel.common.db.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;

import jp.valsarel.common.util.CalendarUtility;

public abstract class DefaultModel implements Serializable {

    private static CalendarUtility calUtil = new CalendarUtility();


	/**
	 * Captured once at construction, so lazily filled timestamps show the creation time rather
	 * than the time of the get.
	 */
	private Calendar now = Calendar.getInstance();
    private Calendar maxCal;


	private Timestamp verifyStartdate;
	private Timestamp verifyEnddate;

	private String registUid;
	private String updateUid;
	private Timestamp lastUpdate;

    private boolean enable = true;

	public DefaultModel() {
        maxCal = Calendar.getInstance();
        // maxCal sits one hundred years ahead and serves as the default end of validity, so an
        // unset end date lies far beyond any near date.
        maxCal.add(Calendar.YEAR, 100);

	}

    public boolean isEnable() {
        return enable;
    }

    public String getEnableString() {
        // Renders the flag as the single letter "t" or "f".
        return enable ? "t" : "f";
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    
	public Timestamp getLastUpdate() {
		if (lastUpdate == null) {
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

	
	public String getRegistUid() {
		return registUid;
	}
	public void setRegistUid(String registUid) {
		this.registUid = registUid;
	}
	public String getUpdateUid() {
		return updateUid;
	}
	public void setUpdateUid(String updateUid) {
		this.updateUid = updateUid;
	}

	

	public Timestamp getVerifyEnddate() {
		if (verifyEnddate == null) {
			verifyEnddate = new Timestamp(maxCal.getTimeInMillis());
		}
		return verifyEnddate;
	}
	public void setVerifyEnddate(Timestamp verifyEnddate) {
		this.verifyEnddate = verifyEnddate;
	}
	
	
	public String getVerifyEndDay() {
		// Calls getVerifyEnddate, so formatting an unset end date also stores the default in the
		// field.
		return calUtil.formatCalendar(getVerifyEnddate(), "yyyy/MM/dd");
	}
	
	public String getVerifyEndTime() {
		return calUtil.formatCalendar(getVerifyEnddate(), "HH:mm");
	}
	

	public Timestamp getVerifyStartdate() {
		if (verifyStartdate == null) {
			verifyStartdate = new Timestamp(now.getTimeInMillis());
		}
		return verifyStartdate;
	}
	public void setVerifyStartdate(Timestamp verifyStartdate) {
		this.verifyStartdate = verifyStartdate;
	}


    public String getVerifyStartDay() {
        return calUtil.formatCalendar(getVerifyStartdate(), "yyyy/MM/dd");
    }

    public String getVerifyStartTime() {
        return calUtil.formatCalendar(getVerifyStartdate(), "HH:mm");
    }

}
