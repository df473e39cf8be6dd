/*
 * Serves as the base for objects that each generate one X.509 certificate or CRL extension. A
 * subclass supplies the OID, the critical flag and the encoded value, reading issuer, subject,
 * validity and serial data that the caller stores on it beforehand. Two static, fixed-order lists
 * name the extension classes for certificates and for CRLs, and callers walk them by count and
 * index.
 */
package jp.valsarel.common.util;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.spec.AuthorityKeyIdentifierExtension;
import jp.valsarel.common.util.spec.BasicConstraintsExtension;
import jp.valsarel.common.util.spec.CRLNumberExtension;
import jp.valsarel.common.util.spec.IssuerAltNameExtension;
import jp.valsarel.common.util.spec.IssuingDistributionPointExtension;
import jp.valsarel.common.util.spec.KeyUsageExtension;
import jp.valsarel.common.util.spec.SubjectAltNameExtension;
import jp.valsarel.common.util.spec.SubjectKeyIdentifierExtension;

import org.bouncycastle.asn1.DEREncodable;

public abstract class Extension
{
  /**
   * Prefix of the standard id-ce arc under which X.509 extension OIDs are numbered; for example,
   * basic constraints is this prefix followed by 19.
   */
  public static final String EXTENSION_OID_BASE = "2.5.29.";
  private static ArrayList<Class> CERT_EXTENSIONS = new ArrayList();
  private static ArrayList<Class> CRL_EXTENSIONS = new ArrayList();

  /**
   * Null until setCertGentype is called. No field here is checked before a subclass reads it, so
   * the caller must set whatever the chosen extension needs.
   */
  private PkiUtility.GenCertType certGentype = null;
  private String issuerDN;
  private PublicKey issuerPublicKey;
  private PrivateKey issuerPrivateKey;
  private BigInteger issuerSN;
  private java.util.Date notAfter;
  private java.util.Date notBefore;
  private String subjectDN;
  private PublicKey subjectPublicKey;
  private BigInteger subjectSN;
  private BigInteger crlNumber;

  /**
   * Filled once when the class is initialised. Because the lists are private, only this class can
   * change them, and they hold four certificate classes and four CRL classes in this order.
   */
  static
  {
    CERT_EXTENSIONS.add(BasicConstraintsExtension.class);
    CERT_EXTENSIONS.add(KeyUsageExtension.class);
    CERT_EXTENSIONS.add(SubjectAltNameExtension.class);
    CERT_EXTENSIONS.add(SubjectKeyIdentifierExtension.class);
    CRL_EXTENSIONS.add(AuthorityKeyIdentifierExtension.class);
    CRL_EXTENSIONS.add(CRLNumberExtension.class);
    CRL_EXTENSIONS.add(IssuerAltNameExtension.class);
    CRL_EXTENSIONS.add(IssuingDistributionPointExtension.class);
  }

  protected static int getCertExtensionCount() {
    return CERT_EXTENSIONS.size();
  }

  /**
   * Valid indexes run from 0 to getCertExtensionCount() - 1; any other index makes ArrayList.get
   * throw IndexOutOfBoundsException.
   */
  protected static Class getCertExtension(int index) {
    return CERT_EXTENSIONS.get(index);
  }

  protected static int getCrlExtensionCount() {
    return CRL_EXTENSIONS.size();
  }

  protected static Class getCrlExtension(int index) {
    return CRL_EXTENSIONS.get(index);
  }

  /**
   * Returns the DER-encodable value of the extension; implementations report a failure by throwing
   * NyxException.
   */
  public abstract DEREncodable generateExtension()
    throws NyxException;

  public abstract String getOID();

  public abstract boolean getCritical();

  protected PkiUtility.GenCertType getCertGentype()
  {
    return this.certGentype;
  }

  protected void setCertGentype(PkiUtility.GenCertType certGentype) {
    this.certGentype = certGentype;
  }

  protected String getIssuerDN() {
    return this.issuerDN;
  }

  protected void setIssuerDN(String issuerDN) {
    this.issuerDN = issuerDN;
  }

  protected PrivateKey getIssuerPrivateKey() {
    return this.issuerPrivateKey;
  }

  protected void setIssuerPrivateKey(PrivateKey issuerPrivateKey) {
    this.issuerPrivateKey = issuerPrivateKey;
  }

  protected PublicKey getIssuerPublicKey() {
    return this.issuerPublicKey;
  }

  protected void setIssuerPublicKey(PublicKey issuerPublicKey) {
    this.issuerPublicKey = issuerPublicKey;
  }

  protected Date getNotAfter() {
    return this.notAfter;
  }

  protected void setNotAfter(Date notAfter) {
    this.notAfter = notAfter;
  }

  protected Date getNotBefore() {
    return this.notBefore;
  }

  protected void setNotBefore(Date notBefore) {
    this.notBefore = notBefore;
  }

  protected String getSubjectDN() {
    return this.subjectDN;
  }

  protected void setSubjectDN(String subjectDN) {
    this.subjectDN = subjectDN;
  }

  /**
   * Unlike the issuer, subject-name and validity accessors, this one and the serial-number and
   * CRL-number accessors are public, so code outside the package and its subclasses can set them
   * too.
   */
  public PublicKey getSubjectPublicKey() {
    return this.subjectPublicKey;
  }

  public void setSubjectPublicKey(PublicKey subjectPublicKey) {
    this.subjectPublicKey = subjectPublicKey;
  }

  public BigInteger getIssuerSN()
  {
    return this.issuerSN;
  }

  public void setIssuerSN(BigInteger issuerSN) {
    this.issuerSN = issuerSN;
  }

  public BigInteger getSubjectSN() {
    return this.subjectSN;
  }

  public void setSubjectSN(BigInteger subjectSN) {
    this.subjectSN = subjectSN;
  }

  public BigInteger getCrlNumber() {
    return this.crlNumber;
  }

  public void setCrlNumber(BigInteger crlNumber) {
    this.crlNumber = crlNumber;
  }
}
