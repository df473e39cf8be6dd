/*
 * Signs a payload together with a signer certificate using java.security.SignedObject. init packs
 * both into a Folder, signs it with the given key and Signature, and keeps the result in signObj.
 * verify first checks the certificate against its own key, then checks the signature. serializ and
 * parse move signObj through Java serialization. folder and signObj are state shared by all
 * methods: init or parse sets them, and the other methods read them.
 */
package jp.valsarel.common.util.spec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import jp.valsarel.NyxException;

public class SimpleSignedObject extends SignedObject {

  /**
   * Set only by init; verify passes this same engine to SignedObject.verify.
   */
  protected Signature sign = null;

  public java.security.SignedObject signObj = null;
  /**
   * Holds the payload and certificate unsigned, while signObj holds the same content as signed
   * bytes.
   */
  protected Folder folder = null;

  @Override
  protected void init(Serializable source, PrivateKey signingKey, X509Certificate x509Certificate,
      Signature sign) throws NyxException {
    // Check Not Null Value
    if (sign == null) {
      throw new NyxException("キーワードにnull又は空値が渡されました。:sign");
    }
    // source and signingKey must be both present or both null. Either one alone is rejected, and
    // both values appear in the message.
    if (source != null && signingKey == null) {
      throw new NyxException("キーワードにnull又は空値が渡されました。:source=" + source + " / signingKey="
          + signingKey);
    }
    if (source == null && signingKey != null) {
      throw new NyxException("キーワードにnull又は空値が渡されました。:source=" + source + " / signingKey="
          + signingKey);
    }
    if (x509Certificate == null) {
      throw new NyxException("キーワードにnull又は空値が渡されました。:x509Certificate");
    }

    this.sign = sign;

    folder = new Folder();
    folder.x509Certificate = x509Certificate;
    folder.source = source;

    try {
      // The Folder is serialized and signed at this point, so later changes to source are not
      // reflected in signObj.
      signObj = new java.security.SignedObject(folder, signingKey, sign);
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public Serializable getSource() throws NyxException {
    try {
      // The catch below catches this NyxException and wraps it again, so callers see it nested.
      if (signObj == null) {
        throw new NyxException("キーワードにnull又は空値が渡されました。:this.signObj");
      }

      // getObject deserializes a fresh copy from the signed bytes, so the returned payload is a
      // different instance from the one passed to init.
      Folder f = (Folder) signObj.getObject();
      return f.source;
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public boolean verify() throws NyxException {
    try {
      if (folder.x509Certificate == null) {
        throw new NyxException("キーワードにnull又は空値が渡されました。:this.folder.x509Certificate");
      }

      // The certificate is checked against its own public key, so only a self-signed certificate
      // passes. Any other certificate raises an exception, which is wrapped and thrown instead of
      // returning false.
      folder.x509Certificate.verify(folder.x509Certificate.getPublicKey());

      // The payload signature is checked with the certificate's public key. A mismatch is logged
      // and reported as false, not thrown.
      boolean ret = signObj.verify(folder.x509Certificate.getPublicKey(), sign);
      if (!ret) {
        NyxException.logger.warn("署名が不正です。");
        return false;
      } else {
        NyxException.logger.info("署名は正常です。");
        return true;
      }
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public void serializ(OutputStream out) throws NyxException {
    try {
      BufferedOutputStream bout = new BufferedOutputStream(out);
      // Only signObj is written; the Folder travels inside its signed bytes. The stream is flushed
      // but not closed, so the caller still owns out.
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      oout.writeObject(signObj);
      oout.flush();
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public void parse(InputStream in) throws NyxException {
    try {
      BufferedInputStream bin = new BufferedInputStream(in);
      // At the outer level only java.security.SignedObject and byte arrays ("[B", used for its
      // content and signature) may be resolved. Any other class aborts the read with
      // InvalidClassException.
      ObjectInputStream oin = new ObjectInputStream(bin) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
            ClassNotFoundException {
          String name = desc.getName();
          if (!java.security.SignedObject.class.getName().equals(name) && !"[B".equals(name)) {
            throw new InvalidClassException(name, "unexpected class in signed object stream");
          }
          return super.resolveClass(desc);
        }
      };
      signObj = (java.security.SignedObject) oin.readObject();
      // The Folder is read from the signed content by getObject, which does not go through the
      // class filter above.
      folder = (Folder) signObj.getObject();
    } catch (Exception e) {
      throw new NyxException(e);
    }
  }

  @Override
  public X509Certificate getX509Certificate() throws NyxException {
    // Reads the certificate from the unsigned folder copy set by init or parse.
    return folder.x509Certificate;
  }

  protected static class Folder implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized Folder bytes readable after compatible changes to
     * this class. Changing the value makes getObject fail on data written earlier.
     */
    private static final long serialVersionUID = -3381748863455892615L;

    public Serializable source = null;
    protected X509Certificate x509Certificate = null;
  }

}
