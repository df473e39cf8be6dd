/*
 * Produces the non-critical subject alternative name extension, holding one directory name built
 * from the subject DN. It uses IssuerAltNameExtension.dn2alt so that both alternative-name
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

public class SubjectAltNameExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // dn2alt returns the DN as given, so the entry is the subject DN parsed as an X509Name. A DN
      // that X509Name cannot parse makes this throw, and the error is rethrown as NyxException.
      DERSequence seq = new DERSequence(
          new ASN1Encodable[] { new GeneralName(new X509Name(IssuerAltNameExtension
              .dn2alt(getSubjectDN()))) });
      return new GeneralNames(seq);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.17";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
