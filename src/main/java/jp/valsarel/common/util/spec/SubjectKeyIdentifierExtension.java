/*
 * Derives the non-critical subject key identifier extension from the subject public key supplied
 * by the Extension base.
 */
package jp.valsarel.common.util.spec;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifierExtension extends Extension {

  @Override
  public DEREncodable generateExtension() throws NyxException {
    try {
      // This matches the construction in AuthorityKeyIdentifierExtension: the key's full encoding
      // becomes the key bits of a new SubjectPublicKeyInfo, from which the library derives the
      // identifier. So the two identifiers agree whenever the subject and issuer keys are the
      // same.
      AlgorithmIdentifier ai = new AlgorithmIdentifier("1.3.14.3.2.26");
      SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(ai, getSubjectPublicKey().getEncoded());
      return new SubjectKeyIdentifier(info);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public String getOID() {
    return "2.5.29.14";
  }

  @Override
  public boolean getCritical() {
    return false;
  }

}
