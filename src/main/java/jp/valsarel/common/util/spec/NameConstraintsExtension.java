/*
 * Emits a critical name constraints extension whose content is fixed and does not depend on the
 * certificate being built.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.X509Name;

public class NameConstraintsExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // Tag 0 is the permitted-subtrees slot, here holding the single directory name C=JP. No tag
      // 1 (excluded subtrees) entry is added.
      DERSequence seq = new DERSequence(new ASN1Encodable[] {
          new DERTaggedObject(0, new GeneralName(new X509Name("C=JP"))) });
      return new NameConstraints(seq);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.30";
  }

  @Override
  public boolean getCritical() {
    // Always critical, so a relying party that cannot process name constraints is expected to
    // reject the certificate.
    return true;
  }

}
