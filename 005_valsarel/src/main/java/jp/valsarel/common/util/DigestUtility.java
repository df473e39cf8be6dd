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

  private static MessageDigest sha1 = null;
  private static MessageDigest md5 = null;

  public static String sha1(String pass)
    throws IOException, MessagingException, NoSuchAlgorithmException
  {
    sha1 = sha1 == null ? MessageDigest.getInstance("SHA1") : sha1;
    pass = pass == null ? "b" : pass;

    byte[] digest = sha1.digest(
      pass.getBytes("iso-8859-1"));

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
    md5 = md5 == null ? MessageDigest.getInstance("md5") : md5;
    pass = pass == null ? "b" : pass;

    byte[] digest = md5.digest(
      pass.getBytes("iso-8859-1"));
    // hex encoding, two digits per byte
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < digest.length; i++) {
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

    return bos.toString();
  }
}
