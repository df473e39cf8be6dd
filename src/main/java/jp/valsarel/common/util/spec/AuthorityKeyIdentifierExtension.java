/*
 * Builds the X.509 authority key identifier extension from the issuer public key, issuer DN and
 * issuer serial number supplied by the Extension base, and reports its OID and non-critical flag.
 * Any failure during construction is rethrown as NyxException.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

public class AuthorityKeyIdentifierExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // The issuer key's full encoding is wrapped as the key bits of a new SubjectPublicKeyInfo,
      // and the library derives the key identifier from those bits.
      AlgorithmIdentifier ai = new AlgorithmIdentifier("1.3.14.3.2.26");
      SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(ai, getIssuerPublicKey().getEncoded());
      // Besides the key identifier, the extension carries the issuer DN as a directory name and
      // the issuer serial number, so it points at one exact issuing certificate.
      return new AuthorityKeyIdentifier(info, new GeneralNames(new GeneralName(
          new X509Name(getIssuerDN()))), getIssuerSN());
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.35";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
