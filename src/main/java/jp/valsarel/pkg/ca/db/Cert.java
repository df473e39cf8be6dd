/*
 * Certificate record built on CaDefault, adding subject, alias, algorithm, hash, type and length
 * fields. It holds the certificate and the private key each both as a database Blob and as a
 * decoded Java object. CaManager fills only the decoded forms before passing a record to CaDao.
 * keyEntry starts as "f" until it is set.
 */
package jp.valsarel.pkg.ca.db;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Blob;

import javax.security.auth.x500.X500Principal;

public class Cert extends CaDefault {

    /**
     * Held as an X500Principal, unlike Crl, where names are plain strings.
     */
    private X500Principal subjectName;

    private String alias;

    private String version;

    private String signalgName;

    private String hashvalue;

    private String certType;

    /**
     * Stored exactly as given; nothing here derives it from the cert Blob.
     */
    private int certLength;

    /**
     * The raw and decoded forms are separate fields, so setting one leaves the other unchanged.
     */
    private Blob cert;

    private X509Certificate certObj;

    private Blob privatekey;

    private PrivateKey privatekeyObj;

    private String keyEntry = "f";

    public Blob getCert() {
        return cert;
    }

    public void setCert(Blob cert) {
        this.cert = cert;
    }

    public int getCertLength() {
        return certLength;
    }

    public void setCertLength(int certLength) {
        this.certLength = certLength;
    }

    public X509Certificate getCertObj() {
        return certObj;
    }

    public void setCertObj(X509Certificate certObj) {
        this.certObj = certObj;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public String getHashvalue() {
        return hashvalue;
    }

    public void setHashvalue(String hashvalue) {
        this.hashvalue = hashvalue;
    }

    public String getKeyEntry() {
        return keyEntry;
    }

    public void setKeyEntry(String keyEntry) {
        this.keyEntry = keyEntry;
    }

    public Blob getPrivatekey() {
        return privatekey;
    }

    public void setPrivatekey(Blob privatekey) {
        this.privatekey = privatekey;
    }

    public PrivateKey getPrivatekeyObj() {
        return privatekeyObj;
    }

    public void setPrivatekeyObj(PrivateKey privatekeyObj) {
        this.privatekeyObj = privatekeyObj;
    }

    public String getSignalgName() {
        return signalgName;
    }

    public void setSignalgName(String signalgName) {
        this.signalgName = signalgName;
    }

    /**
     * RFC 2253 text of the subject; throws NullPointerException when no subject has been set.
     */
    public String getSubjectNameString() {
        return subjectName.getName(X500Principal.RFC2253);
    }

    public X500Principal getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(X500Principal subjectName) {
        this.subjectName = subjectName;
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
