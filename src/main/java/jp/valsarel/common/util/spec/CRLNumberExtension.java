/*
 * Wraps the CRL number held by the Extension base in the non-critical CRL number extension.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.CRLNumber;

public class CRLNumberExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // Any exception raised while reading or wrapping the number is rethrown as NyxException.
      return new CRLNumber(getCrlNumber());
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.20";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
