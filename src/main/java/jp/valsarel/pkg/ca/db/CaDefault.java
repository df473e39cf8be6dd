/*
 * Base record for objects kept in the CA store, holding a serial number, an issuer principal and
 * validity and update timestamps. The getters split the validity timestamps into day and time
 * strings through one shared CalendarUtility. When the start or last-update value is null, the
 * getter fills it with the moment the instance was created.
 */
package jp.valsarel.pkg.ca.db;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import jp.valsarel.common.util.CalendarUtility;

public class CaDefault {
    private static CalendarUtility calUtil = new CalendarUtility();

    /**
     * Hash of the serial number joined to the RFC 2253 issuer string. A null serial adds the text
     * "null", while a null issuerName throws from getIssuerNameString. Different pairs can still
     * produce the same value.
     */
    public int getUniqueNo() {
        return (serialno + getIssuerNameString()).hashCode();
    }

    /**
     * Taken once at construction, so every lazy default below uses the creation time, not the time
     * of the getter call.
     */
    private Calendar now = Calendar.getInstance();

    private String serialno;

    private X500Principal issuerName;

    private Timestamp verifyStartdate;

    private Timestamp verifyEnddate;

    private Timestamp lastUpdate;

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getIssuerNameString() {
        return issuerName.getName(X500Principal.RFC2253);
    }

    public X500Principal getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(X500Principal issuerName) {
        this.issuerName = issuerName;
    }

    public Timestamp getVerifyEnddate() {
        return verifyEnddate;
    }

    public void setVerifyEnddate(Timestamp verifyEnddate) {
        this.verifyEnddate = verifyEnddate;
    }

    /**
     * Returns null instead of formatting when no end date is set; otherwise returns only the date
     * part, formatted as "yyyy/MM/dd".
     */
    public String getVerifyEndDay() {
        if (verifyEnddate == null) return null;

        return calUtil.formatCalendar(verifyEnddate, "yyyy/MM/dd");
    }

    public String getVerifyEndTime() {
        if (verifyEnddate == null) return null;

        return calUtil.formatCalendar(verifyEnddate, "HH:mm");
    }

    /**
     * Stores the creation instant on the first call when unset, so later calls return that same
     * value.
     */
    public Timestamp getVerifyStartdate() {
        if (verifyStartdate == null) verifyStartdate = new Timestamp(now.getTimeInMillis());
        return verifyStartdate;
    }

    public void setVerifyStartdate(Timestamp verifyStartdate) {
        if (verifyEnddate == null) verifyEnddate = new Timestamp(now.getTimeInMillis());
        this.verifyStartdate = verifyStartdate;
    }

    public String getVerifyStartDay() {
        if (verifyStartdate == null) return null;

        return calUtil.formatCalendar(verifyStartdate, "yyyy/MM/dd");
    }

    public String getVerifyStartTime() {
        if (verifyStartdate == null) return null;

        return calUtil.formatCalendar(verifyStartdate, "HH:mm");
    }

    public Timestamp getLastUpdate() {
        if (lastUpdate == null) lastUpdate = new Timestamp(now.getTimeInMillis());
        return lastUpdate;
    }

    public void setLastUpdate(Timestamp lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastUpdate(Calendar lastUpdate) {
        this.lastUpdate = new Timestamp(lastUpdate.getTimeInMillis());
    }

}
