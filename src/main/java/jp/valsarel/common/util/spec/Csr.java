/*
 * Wraps a PKCS#10 certification request and, at construction, splits its subject DN into
 * attribute/value pairs, so callers can look up single parts by attribute key. The public key and
 * the DER encoding come straight from the request.
 */
package jp.valsarel.common.util.spec;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Set;

import jp.valsarel.NyxException;

import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class Csr {

  private PKCS10CertificationRequest p10 = null;
  private CertificationRequestInfo info = null;
  private HashMap<String, String> dnMap = new HashMap<String, String>();

  public Csr(PKCS10CertificationRequest p10) {
    this.p10 = p10;
    this.info = p10.getCertificationRequestInfo();
    // Splits on commas not preceded by a backslash, so an escaped comma stays inside its value;
    // e.g. "CN=a\,b,O=x" gives "CN=a\,b" and "O=x".
    String[] ns = getSubject().split("(?<!\\\\),");
    for (int i = 0; i < ns.length; i++) {
      // A limit of 2 keeps any further '=' inside the value. A component with no '=' leaves np
      // with one element, so np[1] throws and construction fails. A repeated attribute overwrites
      // the earlier value.
      String[] np = ns[i].split("=", 2);
      dnMap.put(np[0], np[1]);
    }
  }

  public String getSubject() {
    return info.getSubject().toString();
  }

  public String getSubjectPart(String key) {
    return dnMap.get(key);
  }

  /**
   * Returns the map's key view, which comes in no fixed order.
   */
  public Set<String> getSubjectPartKeys() {
    return dnMap.keySet();
  }

  public PublicKey getPublicKey() throws NyxException {
    try {
      return p10.getPublicKey();
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  public byte[] getEncoded() {
    return p10.getEncoded();
  }

}
