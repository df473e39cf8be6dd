/*
 * Defines the contract for a signed container that carries a serializable payload and a signer
 * certificate, with verification and a round trip through streams. newSignedObject picks the
 * implementation through ObjectType, creates it by class name via reflection and calls init before
 * returning it, so callers always receive an initialized object.
 */
package jp.valsarel.common.util.spec;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import jp.valsarel.NyxException;

public abstract class SignedObject {

  protected abstract void init(Serializable source, PrivateKey signingKey,
      X509Certificate x509Certificate, Signature sign) throws NyxException;

  public abstract Serializable getSource() throws NyxException;

  public abstract boolean verify() throws NyxException;

  public abstract void serializ(OutputStream out) throws NyxException;

  public abstract void parse(InputStream in) throws NyxException;

  public abstract X509Certificate getX509Certificate() throws NyxException;

  public static SignedObject newSignedObject(ObjectType objectType, Serializable source,
      PrivateKey signingKey, X509Certificate x509Certificate, Signature sign) throws NyxException {
    // Instantiation uses the implementation's public no-argument constructor.
    SignedObject sigObj = objectType.newInstance();
    sigObj.init(source, signingKey, x509Certificate, sign);
    return sigObj;
  }

  public static enum ObjectType {
    /**
     * Each constant stores a fully qualified class name that is loaded only when newInstance runs,
     * so a bad name shows up at that call and not when the enum loads.
     */
    SIMPLE("jp.valsarel.common.pkg.spec.SimpleSignedObject"), XML(
        "jp.valsarel.common.pkg.spec.XmlSignedObject");

    private String clazz;

    ObjectType(String clazz) {
      this.clazz = clazz;
    }

    SignedObject newInstance() throws NyxException {
      try {
        // Any error, including a ClassCastException when the loaded class is not a SignedObject,
        // is rethrown as NyxException.
        return (SignedObject) PkgClassUtil.newInstance(clazz);
      } catch (Exception e) {
        throw new NyxException(e);
      }
    }
  }

}
