/*
 * Builds the non-critical issuing distribution point extension for a CRL, naming the issuer DN as
 * the distribution point and giving the remaining fields fixed values. The sequence is assembled
 * by hand with explicit context tags and then passed to the library type.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.X509Name;

public class IssuingDistributionPointExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // Tag 0 is the distribution point, a full name holding the issuer DN as a directory name.
      // Tags 1, 2 and 4 set onlyContainsUserCerts, onlyContainsCACerts and indirectCRL to false.
      // Tag 3 limits onlySomeReasons to the unused flag. The tag numbers decide what each value
      // means, so a tag must not be changed or swapped with another.
      DERSequence seq = new DERSequence(new ASN1Encodable[] {
          new DERTaggedObject(0,
              new DistributionPointName(DistributionPointName.FULL_NAME, new GeneralNames(new DERSequence(
                  new GeneralName(new X509Name(getIssuerDN())))))),
          new DERTaggedObject(1, new DERBoolean(false)),
          new DERTaggedObject(2, new DERBoolean(false)),
          new DERTaggedObject(3, new ReasonFlags(ReasonFlags.UNUSED)),
          new DERTaggedObject(4, new DERBoolean(false)) });
      // The library parses the hand-built sequence back into its typed fields by tag number.
      return new IssuingDistributionPoint(seq);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.28";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
