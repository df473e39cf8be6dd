/*
 * Produces the issuer alternative name extension by turning the issuer DN into a single
 * directory-name GeneralName. SubjectAltNameExtension also uses dn2alt, so both alternative-name
 * extensions convert a DN the same way.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;

public class IssuerAltNameExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // The sequence has one element, so the alternative name holds exactly one directory name.
      DERSequence seq = new DERSequence(
          new ASN1Encodable[] { new GeneralName(new X509Name(dn2alt(getIssuerDN()))) });
      return new GeneralNames(seq);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  /**
   * Returns the DN unchanged. SubjectAltNameExtension also calls this, so any change here alters
   * both extensions.
   */
  protected static String dn2alt(String dn) {
    return dn;
  }

  @Override
  public String getOID() {
    return "2.5.29.18";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
