/*
 * Emits the basic constraints extension, choosing both content and criticality from the
 * certificate generation type: CA and SUBCA get a CA constraint, every other type gets an
 * end-entity one.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;
import jp.valsarel.common.util.PkiUtility;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.BasicConstraints;

public class BasicConstraintsExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      PkiUtility.GenCertType certGentype = getCertGentype();
      if (certGentype == PkiUtility.GenCertType.CA
          || certGentype == PkiUtility.GenCertType.SUBCA) {
        // The int constructor marks the subject as a CA and limits the path to 10 further CA
        // certificates below it.
        return new BasicConstraints(10);
      } else {
        // Every other type, including a null generation type, lands here and gets cA false with no
        // path length.
        return new BasicConstraints(false);
      }
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.19";
  }

  /**
   * Critical only for CA and sub-CA certificates.
   */
  @Override
  public boolean getCritical() {
    // This test must match the one in generateExtension, so a CA constraint is always critical and
    // an end-entity constraint never is.
    PkiUtility.GenCertType certGentype = getCertGentype();
    if (certGentype == PkiUtility.GenCertType.CA
        || certGentype == PkiUtility.GenCertType.SUBCA) {
      return true;
    } else {
      return false;
    }
  }

}
