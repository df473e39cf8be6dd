/*
 * Builds the non-critical key usage extension as a bit mask. Every certificate gets five signing
 * and encryption usages, and CA or SUBCA certificates also get certificate signing and CRL
 * signing.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;
import jp.valsarel.common.util.PkiUtility;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.KeyUsage;

public class KeyUsageExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      PkiUtility.GenCertType certGentype = getCertGentype();
      // Each flag is a separate bit, so OR-ing them combines the usages without overlap.
      int use = KeyUsage.dataEncipherment | KeyUsage.keyAgreement | KeyUsage.digitalSignature
          | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment;
      if (certGentype == PkiUtility.GenCertType.CA
          || certGentype == PkiUtility.GenCertType.SUBCA) {
        // Only CA and SUBCA add keyCertSign and cRLSign. Other types, and a null type, keep the
        // base mask.
        use = use | KeyUsage.keyCertSign | KeyUsage.cRLSign;
      }
      return new KeyUsage(use);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.15";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
