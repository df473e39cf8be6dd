/*
 * Hashes a password string with SHA1, MD5 or a named algorithm after encoding it as ISO-8859-1.
 * SHA1 and the named algorithms return Base64 text, while MD5 returns lowercase hex. A null input
 * is hashed as a fixed one-character string instead.
 */
package jp.valsarel.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class DigestUtility
{
  public static String DEFAULT_DIGEST_ALGORITHM = "SHA1";

  public static String sha1(String pass)
    throws IOException, MessagingException, NoSuchAlgorithmException
  {
    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
    pass = pass == null ? "b" : pass;

    byte[] digest = sha1.digest(
      pass.getBytes("iso-8859-1"));

    // A 20-byte SHA1 digest encodes to 28 Base64 characters ending in one '='.
    return base64(digest);
  }

  public static String digestString(String pass, String algorithm) throws IOException, MessagingException, NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    pass = pass == null ? "b" : pass;

    byte[] digest = md.digest(
      pass.getBytes("iso-8859-1"));

    return base64(digest);
  }

  public static String md5(String pass) throws IOException, MessagingException, NoSuchAlgorithmException
  {
    MessageDigest md5 = MessageDigest.getInstance("md5");
    pass = pass == null ? "b" : pass;

    byte[] digest = md5.digest(
      pass.getBytes("iso-8859-1"));
    // hex encoding, two digits per byte
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < digest.length; i++) {
      // Masking before shifting keeps the byte's sign out of the result: byte 0xAB (-85) gives 0xA
      // and then 0xB, written as "ab".
      s.append(Integer.toString((digest[i] & 0xF0) >> 4, 16));
      s.append(Integer.toString(digest[i] & 0xF, 16));
    }

    return s.toString();
  }

  public static String base64(byte[] b)
    throws IOException, MessagingException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStream encodedStream = MimeUtility.encode(bos, "base64");
    encodedStream.write(b);
    // close writes out the last partial group and its padding, so it must run before bos is read.
    encodedStream.close();

    // close() ends the encoded text with a line break, which is not part of the digest.
    return bos.toString().trim();
  }
}
