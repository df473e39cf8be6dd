/*
 * Holds one certificate revocation list: its number, issuer, timestamps, raw Blob, decoded X509CRL
 * and its list of CrlEntry rows. Unlike CaDefault, it stores the issuer as a plain string, and its
 * getters never fill in default timestamps, so unset values stay null.
 */
package jp.valsarel.pkg.ca.db;

import java.security.cert.X509CRL;
import java.sql.Blob;
import java.sql.Timestamp;
import java.util.List;

public class Crl {
    /**
     * Hash of crlno joined to the issuer string, with null fields adding the text "null". Example:
     * crlno "1" with issuer "CN=x" hashes the string "1CN=x". Two records with both fields null
     * share the same value.
     */
    public int getUniqueNo() {
        return (crlno + issuerName).hashCode();
    }

    private String crlno;

    private String issuerName;

    private String alias;

    private String version;

    private String signalgName;

    private String hashvalue;

    private Timestamp verifyStartdate;

    private Timestamp nextUpdate;

    private String crlType;

    /**
     * Set on its own; it is not computed from the crl Blob.
     */
    private int crlLength;

    /**
     * The raw bytes and the decoded CRL are separate fields, and the caller must keep them
     * consistent.
     */
    private Blob crl;

    private X509CRL crlObj;

    private Timestamp lastUpdate;

    /**
     * The list is stored and returned as the same reference, with no copy made.
     */
    private List<CrlEntry> crlEntry;

    public List<CrlEntry> getCrlEntry() {
        return crlEntry;
    }

    public void setCrlEntry(List<CrlEntry> crlEntry) {
        this.crlEntry = crlEntry;
    }

    public Blob getCrl() {
        return crl;
    }

    public void setCrl(Blob crl) {
        this.crl = crl;
    }

    public int getCrlLength() {
        return crlLength;
    }

    public void setCrlLength(int crlLength) {
        this.crlLength = crlLength;
    }

    public String getCrlno() {
        return crlno;
    }

    public void setCrlno(String crlno) {
        this.crlno = crlno;
    }

    public X509CRL getCrlObj() {
        return crlObj;
    }

    public void setCrlObj(X509CRL crlObj) {
        this.crlObj = crlObj;
    }

    public String getCrlType() {
        return crlType;
    }

    public void setCrlType(String crlType) {
        this.crlType = crlType;
    }

    public String getHashvalue() {
        return hashvalue;
    }

    public void setHashvalue(String hashvalue) {
        this.hashvalue = hashvalue;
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

    public Timestamp getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Timestamp nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public String getSignalgName() {
        return signalgName;
    }

    public void setSignalgName(String signalgName) {
        this.signalgName = signalgName;
    }

    public Timestamp getVerifyStartdate() {
        return verifyStartdate;
    }

    public void setVerifyStartdate(Timestamp verifyStartdate) {
        this.verifyStartdate = verifyStartdate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
