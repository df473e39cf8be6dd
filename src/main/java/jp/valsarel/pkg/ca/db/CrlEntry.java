/*
 * Plain record for one CRL entry: a serial number tied to a list through crlno and issuerName,
 * with a reason, its timestamp and a last-update time. All fields start null and are stored
 * exactly as set, without the lazy defaults that CaDefault applies.
 */
package jp.valsarel.pkg.ca.db;

import java.sql.Timestamp;

public class CrlEntry {
    private String crlno;

    /**
     * A plain string, like Crl.issuerName, not an X500Principal.
     */
    private String issuerName;

    private String serialno;

    private Timestamp reasonDate;

    private String reason;

    private Timestamp lastUpdate;

    public String getCrlno() {
        return crlno;
    }

    public void setCrlno(String crlno) {
        this.crlno = crlno;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public Timestamp getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Timestamp lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Timestamp getReasonDate() {
        return reasonDate;
    }

    public void setReasonDate(Timestamp reasonDate) {
        this.reasonDate = reasonDate;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

}
