package jp.valsarel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.spec.Csr;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * PKI関連ユーティリティ.
 */
public class PkiUtility {
    private static String providerVersion;

    private static String provider = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    static {
        try {
            // The provider class is loaded by name from the static field, so setProvider only has
            // an effect before this class is first initialised. Registration runs once per class
            // load.
            Provider prv = (Provider) ClassUtility.newInstance(provider);
            Security.addProvider(prv);
            // Name and version are joined with a literal "v", for example a provider named "BC" at
            // version 1.45 gives "BCv1.45".
            providerVersion =  prv.getName()+"v"+prv.getVersion();
        } catch (Exception e) {
            NyxException.logger.fatal("セキュリティプロバイダの登録に失敗しました。", e);
        }
    }

    /** キーペア生成アルゴリズム */
    private String kpAlgorithm = "RSA";
    /** キーペアサイズ（鍵の長さ） */
    private int kpSize = 2048;
    /** Random生成アルゴリズム名 */
    private String kpRandAlg = "SHA1PRNG";
    /** メッセージダイジェストアルゴリズム名 */
    private String msgDigestAlg = "SHA-1";
    /** 署名アルゴリズム名 */
    private String signAlg = "SHA256withRSA";


    /** base64のエンコーダ */
    private BASE64Encoder base64enc = new BASE64Encoder();
    /** base64のデコーダ */
    private BASE64Decoder base64dec = new BASE64Decoder();
    /** テキストUtil */
    private TextUtility txtUtil = new TextUtility();

    /**
     * コンストラクタ
     */
    public PkiUtility() {
    }

    /**
     * キーペアを作成します。
     * @return キーペア
     * @throws NyxException 作成に失敗した時にスローされます。
     */
    public KeyPair generateKeyPair() throws NyxException {
        try {
            // All four settings are read through getters at call time, so setter changes made
            // before this call take effect here.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(getKpAlgorithm());
            SecureRandom random = SecureRandom.getInstance(getKpRandAlg());
            // The generator is seeded from a SecureRandom of the configured algorithm instead of
            // the platform default. An unknown name for either algorithm ends up as a
            // NyxException.
            kpg.initialize(getKpSize(), random);
            return kpg.generateKeyPair();
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * X509証明書の読み込み
     * @param x509cert 読み込み元
     * @return X509証明書
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public X509Certificate loadX509Certificate(InputStream x509cert) throws NyxException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(x509cert);
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * X509証明書の読み込み
     * @param x509cert 読み込み元
     * @return X509証明書
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public X509Certificate loadX509Certificate(Reader x509cert) throws NyxException {
        try {
            // The reader expects PEM text. readObject returns whatever PEM object comes first, so
            // a file that starts with something other than a certificate fails at the cast and is
            // rethrown as NyxException.
            PEMReader pr = new PEMReader(x509cert);
            X509Certificate cert = (X509Certificate) pr.readObject();
            pr.close();
            return cert;
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * X509証明書の書き込み
     * @param x509Certificate 書き込み元
     * @param out 書き込み先
     * @throws NyxException 書き込みに失敗した場合に送出されます。
     */
    public void saveX509Certificate(X509Certificate x509Certificate, Writer out) throws NyxException {
        try {
            PEMWriter pw = new PEMWriter(out);
            pw.writeObject(x509Certificate);
            // The writer is flushed but not closed, so the caller's Writer stays open and belongs
            // to the caller.
            pw.flush();
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }


    /**
     * 秘密鍵の読み込み
     * @param privateKey 読み込み元
     * @param passwd 読み込み元のパスワード
     * @return 秘密鍵の読み込み
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public PrivateKey loadPrivateKey(Reader privateKey, String passwd) throws NyxException {
        // The callback is only handed to the reader when passwd is non-null, so toCharArray is
        // never reached with a null password.
        PasswordFinder pf = new PasswordFinder() {
            public char[] getPassword() {
                return passwd.toCharArray();
            }
        };

        try {
            PEMReader pr;
            if (passwd == null) {
                pr = new PEMReader(privateKey, null);
            } else {
                pr = new PEMReader(privateKey, pf);
            }
            // An encrypted or plain PEM key pair is expected. The public half is discarded and
            // only the private key is returned.
            KeyPair pk = (KeyPair) pr.readObject();
            // An empty source yields null rather than an exception.
            if (pk == null) {
                return null;
            } else {
                pr.close();
                return pk.getPrivate();
            }
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * 秘密鍵の読み込み
     * @param privateKey 読み込み元
     * @param passwd 読み込み元のパスワード
     * @return 秘密鍵の読み込み
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public PrivateKey loadPrivateKey(InputStream privateKey, String passwd) throws NyxException {
        // The stream is decoded with the platform default charset, which is fine for PEM because
        // it is ASCII.
        return loadPrivateKey(new InputStreamReader(privateKey), passwd);
    }

    /**
     * 秘密鍵の読み込み
     * @param privateKey 読み込み元
     * @return 秘密鍵の読み込み
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public PrivateKey loadPrivateKey(Reader privateKey) throws NyxException {
        return loadPrivateKey(privateKey,null);
    }

    /**
     * 秘密鍵の読み込み
     * @param privateKey 読み込み元
     * @return 秘密鍵の読み込み
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public PrivateKey loadPrivateKey(InputStream privateKey) throws NyxException {
        return loadPrivateKey(privateKey,null);
    }
    /**
     * 秘密鍵の書き込み
     * @param privateKey 書き込み元
     * @param out 書き込み先
     * @throws NyxException 書き込みに失敗した場合に送出されます。
     */
    public void savePrivateKey(PrivateKey privateKey, OutputStream out) throws NyxException {
        // The wrapping writer is flushed inside the Writer overload. Without that flush the
        // buffered PEM text would not reach the stream.
        savePrivateKey(privateKey, new OutputStreamWriter(out));
    }

    /**
     * 秘密鍵の書き込み
     * @param privateKey 書き込み元
     * @param out 書き込み先
     * @throws NyxException 書き込みに失敗した場合に送出されます。
     */
    public void savePrivateKey(PrivateKey privateKey, Writer out) throws NyxException {
        // This explicit check gives a clear message instead of a failure deep inside the PEM
        // writer.
        if (privateKey == null) {
            throw new NyxException("privateKey is null");
        }

        try {
            PEMWriter pw = new PEMWriter(out);
            pw.writeObject(privateKey);
            pw.flush();
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * 秘密鍵の書き込み(パスワード暗号化)
     * @param privateKey 書き込み元
     * @param keyPass 暗号化パスワード
     * @param out 書き込み先
     * @throws NyxException 書き込みに失敗した場合に送出されます。
     */
    public void savePrivateKey(PrivateKey privateKey, String keyPass, OutputStream out) throws NyxException {
        savePrivateKey(privateKey, keyPass, new OutputStreamWriter(out));
    }

    /**
     * 秘密鍵の書き込み(パスワード暗号化)
     * @param privateKey 書き込み元
     * @param keyPass 暗号化パスワード
     * @param out 書き込み先
     * @throws NyxException 書き込みに失敗した場合に送出されます。
     */
    public void savePrivateKey(PrivateKey privateKey, String keyPass, Writer out) throws NyxException {
        try {
            PEMWriter pw = new PEMWriter(out);
            // The key is encrypted with Triple DES ("DESEDE") under keyPass, with the IV drawn
            // from the configured random source. A null keyPass fails here and is rethrown as
            // NyxException.
            pw.writeObject(privateKey, "DESEDE", keyPass.toCharArray(), SecureRandom.getInstance(getKpRandAlg()));
            pw.flush();
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * PKCS#10形式の証明書要求の作成
     * @param publicKey 公開鍵
     * @param privateKey 秘密鍵
     * @param subjectDN 所有者
     * @param out 出力先（nullの場合は出力されません。）
     * @return PKCS#10形式の証明書要求
     * @throws NyxException 作成に失敗した場合に送出されます。
     */
    public Csr savePKCS10CertReq(PublicKey publicKey, PrivateKey privateKey
            , String subjectDN, Writer out) throws NyxException {
        try {
            // The request is signed with the configured signature algorithm and carries no
            // attributes (null). subjectDN must be an RFC 2253 style name, or X500Principal
            // rejects it.
            PKCS10CertificationRequest pkcs10 =
                new PKCS10CertificationRequest(getSignAlg(), new X500Principal(subjectDN), publicKey, null,  privateKey);
            // Writing is optional. The Csr is returned in both cases so callers can build it in
            // memory only.
            if (out != null) {
                PEMWriter pw = new PEMWriter(out);
                pw.writeObject(pkcs10);
                pw.flush();
            }

            return new Csr(pkcs10);
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * PKCS#10形式の証明書要求のロード
     * @param pkcs10 PKCS#10形式の証明書要求
     * @return 証明書要求
     * @throws NyxException ロードに失敗した場合にスローされます。
     */
    public Csr loadPKCS10CertReq(Reader pkcs10) throws NyxException{
        try {
            PEMReader pr = new PEMReader(pkcs10);
            PKCS10CertificationRequest p10 = (PKCS10CertificationRequest) pr.readObject();
            pr.close();
            // The self-signature is checked after parsing, so a request whose key does not match
            // its signature is rejected here and never wrapped.
            p10.verify();
            return new Csr(p10);
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * X509証明書の生成
     * @param certGentype 証明書の種類
     * @param pkcs10 PKCS#10形式の証明書要求
     * @param notAfter 有効期限(終了)
     * @param notBefore 有効期限(開始)
     * @param subjectSN 所有者SN
     * @param issuerPrivateKey 発行者秘密鍵
     * @param issuerCert 発行者証明書
     * @return X509証明書
     * @throws NyxException 作成に失敗した場合に送出されます。
     */
    public X509Certificate generateX509Certificate(
            GenCertType certGentype,
            Csr pkcs10,
            Calendar notAfter,
            Calendar notBefore,
            BigInteger subjectSN,
            PrivateKey issuerPrivateKey,
            X509Certificate  issuerCert) throws NyxException {
        try {
            // The issuer fields all come from the issuer certificate's subject side. The argument
            // order here is notAfter then notBefore, which matches the overload being called.
            X509Certificate ret = generateX509Certificate(certGentype,
                    issuerCert.getSubjectX500Principal().getName(),
                    issuerCert.getPublicKey(),
                    issuerPrivateKey,
                    issuerCert.getSerialNumber(),
                    notAfter,
                    notBefore,
                    pkcs10.getSubject(),
                    pkcs10.getPublicKey(),
                    subjectSN);
            return ret;
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * CA、サーバー、クライアントの証明書作成
     * @param certGentype 証明書の種類
     * @param publicKey 公開鍵
     * @param privateKey 秘密鍵
     * @param notBefore 有効期限(開始)
     * @param notAfter 有効期限(終了)
     * @param subjectDN 所有者名
     * @return 自己署名証明書
     * @throws NyxException 作成に失敗した場合に送出されます。
     */
    public X509Certificate generateSelfSignX509Certificate(
            GenCertType certGentype,
            PublicKey publicKey,
            PrivateKey privateKey,
            Calendar notBefore,
            Calendar notAfter,
            String subjectDN
            ) throws NyxException {
        // Issuer and subject are the same DN and key, and both serials are fixed at 1. Every
        // self-signed certificate from this method therefore carries serial number 1.
        return generateX509Certificate(certGentype, subjectDN, publicKey, privateKey, BigInteger.ONE, notAfter, notBefore, subjectDN, publicKey, BigInteger.ONE);
    }

    /**
     * CA、サーバー、クライアントの証明書作成
     * @param certGentype 証明書の種類
     * @param issuerDN 発行者ＤＮ
     * @param issuerPublicKey 発行者公開鍵
     * @param issuerPrivateKey 発行者秘密鍵
     * @param issuerSN 発行者SN
     * @param notAfter 有効期限(終了)
     * @param notBefore 有効期限(開始)
     * @param subjectDN 所有者ＤＮ
     * @param subjectPublicKey 所有者公開鍵
     * @param subjectSN 所有者SN
     * @return 生成された証明書
     * @throws NyxException 失敗した場合にスローされます。
     */
    public X509Certificate generateX509Certificate(
            GenCertType certGentype,
            String issuerDN,
            PublicKey issuerPublicKey,
            PrivateKey issuerPrivateKey,
            BigInteger issuerSN,
            Calendar notAfter,
            Calendar notBefore,
            String subjectDN,
            PublicKey subjectPublicKey,
            BigInteger subjectSN) throws NyxException {
        try {
            X509V3CertificateGenerator xcg = new X509V3CertificateGenerator();
            // Both dates are fixed once so that the extensions and the certificate body see the
            // same values.
            Date notAfterDate = notAfter.getTime();
            Date notBeforeDate = notBefore.getTime();
            // A fresh extension instance is created for each registered extension class and filled
            // with every input before its value is generated. This is because an extension such as
            // a key identifier may depend on the issuer or subject data.
            int pc = Extension.getCertExtensionCount();
            for (int i = 0;i < pc;i++) {
                Extension cx = (Extension)Extension.getCertExtension(i).newInstance();
                cx.setCertGentype(certGentype);
                cx.setIssuerDN(issuerDN);
                cx.setIssuerPrivateKey(issuerPrivateKey);
                cx.setIssuerPublicKey(issuerPublicKey);
                cx.setIssuerSN(issuerSN);
                cx.setNotAfter(notAfterDate);
                cx.setNotBefore(notBeforeDate);
                cx.setSubjectDN(subjectDN);
                cx.setSubjectPublicKey(subjectPublicKey);
                cx.setSubjectSN(subjectSN);
                // Extensions are added in registration order. An extension that does not fit the
                // certificate type has to handle certGentype itself, because every registered one
                // is always added.
                xcg.addExtension(cx.getOID(), cx.getCritical(), cx.generateExtension());
            }

            xcg.setIssuerDN(new X500Principal(issuerDN));
            xcg.setNotAfter(notAfterDate);
            xcg.setNotBefore(notBeforeDate);
            xcg.setPublicKey(subjectPublicKey);
            xcg.setSerialNumber(subjectSN);
            xcg.setSignatureAlgorithm(getSignAlg());
            xcg.setSubjectDN(new X500Principal(subjectDN));

            // The certificate is signed with the issuer's private key. For the self-signed path
            // this is the subject's own key.
            X509Certificate ret = xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
            return ret;
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * PKCS#12形式でまとめて出力します.
     * @param key 秘密鍵
     * @param keyPasswd 鍵のパスワード
     * @param cert 証明書
     * @param out 出力先
     * @throws NyxException 出力に失敗した場合にスローされます。
     */
    public void savePKCS12(PrivateKey key, String keyPasswd, X509Certificate cert, OutputStream out) throws NyxException {
        try {
            // One password protects both the key entry and the keystore file.
            char[] pass = keyPasswd.toCharArray();
            // "BCPKCS12" is a provider-specific type, so this needs the provider registered in the
            // static block.
            KeyStore ks = KeyStore.getInstance("BCPKCS12");
            // Loading from null creates an empty keystore. The only entry is under the alias
            // "p12", and it holds a chain of just the given certificate.
            ks.load(null, pass);
            ks.setKeyEntry("p12", key, pass, new Certificate[] { cert });
            ks.store(out, pass);
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * X509の証明書失効リストの読み込みを行います。
     * @param x509crl 読み込み元
     * @return 証明書失効リスト
     * @throws NyxException 読み込みに失敗した場合に送出されます。
     */
    public X509CRL loadX509CRL(InputStream x509crl) throws NyxException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509CRL) cf.generateCRL(x509crl);
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * X509の証明書失効リストの書き込みを行います。
     * @param x509crl 書き込み元
     * @param out 書き込み先
     * @throws NyxException 書き込みに失敗した場合に送出されます。
     */
    public void saveX509CRL(X509CRL x509crl, OutputStream out) throws NyxException {
        try {
            // The DER bytes are written as they are, not PEM. The stream is flushed and left open.
            out.write(x509crl.getEncoded());
            out.flush();
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * 証明書の識別情報を生成します。
     * @param C   　 　　　　【国名】（必須）
     * @param ST  　 　　　　【都道府県】（任意）
     * @param L   　 　　　　【市区町村】（任意）
     * @param O   　 　　　　【団体・会社名】（必須）
     * @param OU   　 　　　 【部署名】（任意）
     * @param CN   　 　　　 【コモンネーム】（必須）
     * @return 生成された識別情報
     */
    public X500Principal generateDN(String C, String ST, String L, String O, String OU, String CN) {
        // Parts are emitted in the fixed order C, ST, L, O, OU, CN, and a comma is added only
        // between non-empty parts. For example, C="JP", O="X", CN="y" gives "C=JP,O=X,CN=y".
        StringBuffer ret = new StringBuffer();
        if (!txtUtil.isEmpty(C)) {
            ret.append("C=").append(C);
        }
        if (!txtUtil.isEmpty(ST)) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append("ST=").append(ST);
        }
        if (!txtUtil.isEmpty(L)) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append("L=").append(L);
        }
        if (!txtUtil.isEmpty(O)) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append("O=").append(O);
        }
        if (!txtUtil.isEmpty(OU)) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append("OU=").append(OU);
        }
        if (!txtUtil.isEmpty(CN)) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append("CN=").append(CN);
        }
       // When every part is empty the result is null, not an empty principal.
       return ret.length()> 0?new X500Principal(ret.toString()):null;
    }

    /**
     * 証明書の識別子の指定された項目値を取得します。
     * @param principal 識別子
     * @param key 項目値のキー値
     * @return 項目値
     */
    public String getNameValue(X500Principal principal,String key) {
        if (principal == null || key == null) {
            return null;
        }
        // getName returns the RFC 2253 form, which lists the most specific attribute first.
        // Matching here is by the exact attribute keyword.
        String name = principal.getName();
        String[] part = name.split(",");
        for (String p:part) {
            String[] s = p.split("=");
            // The first part whose key matches wins, so only the first value of a repeated
            // attribute is returned.
            if (key.equals(s[0])) {
                return s[1];
            }
        }
        return null;
    }

    /**
     * 証明書の識別子のポリシー条件を満たすか確認します。<br/>
     * 指定値で使用される文字列は次のとおりです。<BR>
     * don't care :調べない)<br/>
     * supplied   :存在している<br/>
     * match      :値が一致している<br/>
     * @param principal 識別子
     * @param pC  　　　　　【国名】（必須）
     * @param pST 　　　　　【都道府県】（任意）
     * @param pL  　　　　　【市区町村】（任意）
     * @param pO  　　　　　【団体・会社名】（必須）
     * @param pOU 　　　　　【部署名】（任意）
     * @param pCN 　　　　　【コモンネーム】（必須）
     * @param mC  　　　　　【国名】（必須）
     * @param mST 　　　　　【都道府県】（任意）
     * @param mL  　　　　　【市区町村】（任意）
     * @param mO  　　　　　【団体・会社名】（必須）
     * @param mOU 　　　　　【部署名】（任意）
     * @param mCN 　　　　　【コモンネーム】（必須）
     * @param lC  　　　　　【国名】（必須）
     * @param lST 　　　　　【都道府県】（任意）
     * @param lL  　　　　　【市区町村】（任意）
     * @param lO  　　　　　【団体・会社名】（必須）
     * @param lOU 　　　　　【部署名】（任意）
     * @param lCN 　　　　　【コモンネーム】（必須）
     * @return true:ポリシー条件を満たす　false:満たしていない
     */
    public boolean checkPoricy(X500Principal principal,
            String pC,String pST,String pL,String pO,String pOU,String pCN,
            String mC,String mST,String mL,String mO,String mOU,String mCN,
            int lC,int lST,int lL,int lO,int lOU,int lCN) {
        String C  = getNameValue(principal,"C");
        String ST = getNameValue(principal,"ST");
        String L  = getNameValue(principal,"L");
        String O  = getNameValue(principal,"O");
        String OU = getNameValue(principal,"OU");
        String CN = getNameValue(principal,"CN");

        // Each attribute flagged "match" must be present and exactly equal to its expected value.
        // Any other flag value, including null or "don't care", skips the check.
        if ("match".equals(pC)) {
            if (!(C != null && C.equals(mC))) {
                return false;
            }
        }
        if ("match".equals(pST)) {
            if (!(ST != null && ST.equals(mST))) {
                return false;
            }
        }
        if ("match".equals(pL)) {
            if (!(L != null && L.equals(mL))) {
                return false;
            }
        }
        if ("match".equals(pO)) {
            if (!(O != null && O.equals(mO))) {
                return false;
            }
        }
        if ("match".equals(pOU)) {
            if (!(OU != null && OU.equals(mOU))) {
                return false;
            }
        }
        if ("match".equals(pCN)) {
            if (!(CN != null && CN.equals(mCN))) {
                return false;
            }
        }
        if ("supplied".equals(pC)) {
            if (txtUtil.isEmpty(C)) {
                if (!(C != null && (lC <= 0 || C.length() <= lC))) {
                    return false;
                }
            }
        }
        if ("supplied".equals(pST)) {
            if (txtUtil.isEmpty(ST)) {
                if (!(ST != null && (lST <= 0 || ST.length() <= lST))) {
                    return false;
                }
            }
        }
        if ("supplied".equals(pL)) {
            if (txtUtil.isEmpty(L)) {
                if (!(L != null && (lL <= 0 || L.length() <= lL))) {
                    return false;
                }
            }
        }
        if ("supplied".equals(pO)) {
            if (txtUtil.isEmpty(O)) {
                if (!(O != null && (lO <= 0 || O.length() <= lO))) {
                    return false;
                }
            }
        }
        if ("supplied".equals(pOU)) {
            if (txtUtil.isEmpty(OU)) {
                if (!( OU != null && (lOU <= 0 || OU.length() <= lOU))) {
                    return false;
                }
            }
        }
        if ("supplied".equals(pCN)) {
            if (txtUtil.isEmpty(CN)) {
                if (!( CN != null && (lCN <= 0 || CN.length() <= lCN))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 証明書を失効させ、CRLを再生成します。
     * @param gen CRL生成ユーティリティ
     * @param cert 失効させる証明書
     * @param revocationDate 失効日
     * @param code 失効理由コード
     * @param issuerPrivateKey 発行者秘密鍵
     * @throws NyxException 失効処理に失敗した場合にスローされます。
     */
    public void revokeX509Certificate(X509CrlGen gen, X509Certificate cert, Calendar revocationDate,
            CRLReasonCode code, PrivateKey issuerPrivateKey) throws NyxException {
        try {
            // The entry is added to the shared generator, so it stays there for every later CRL
            // built from this gen. The CRL is then re-signed at once so that gen.crl always
            // reflects all entries added so far.
            gen.xcg.addCRLEntry(cert.getSerialNumber(), revocationDate.getTime(), code.getCode());
            gen.crl = gen.xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * 既存のCRLの失効エントリーをCRL生成ユーティリティに取り込み、CRLを再生成します。
     * @param gen CRL生成ユーティリティ
     * @param crlSource 取り込み元のCRL
     * @param issuerPrivateKey 発行者秘密鍵
     * @throws NyxException 取り込みに失敗した場合にスローされます。
     */
    public void margeX509CrlGen(X509CrlGen gen, X509CRL crlSource, PrivateKey issuerPrivateKey) throws NyxException {
        try {
            // A CRL with no revoked entries returns null here, and the method then leaves gen
            // unchanged without re-signing.
            Set<? extends X509CRLEntry> certList = crlSource.getRevokedCertificates();
            if (certList == null) {
                return;
            }
            for (X509CRLEntry entry : certList) {
                // 既に登録済みのシリアル番号は取り込まない
                if (gen.crl.getRevokedCertificate(entry.getSerialNumber()) != null) {
                    continue;
                }
                // 失効理由(2.5.29.21)と無効日付(2.5.29.24)の拡張値
                byte[] reason = entry.getExtensionValue("2.5.29.21");
                byte[] invalidityDate = entry.getExtensionValue("2.5.29.24");
                if (invalidityDate != null && invalidityDate.length >= 1) {
                    gen.xcg.addCRLEntry(entry.getSerialNumber(), entry.getRevocationDate(), reason[4],
                            DERGeneralizedTime.getInstance(invalidityDate).getDate());
                } else {
                    gen.xcg.addCRLEntry(entry.getSerialNumber(), entry.getRevocationDate(), reason[4]);
                }
            }
            // The CRL is re-signed once after all merged entries, not once per entry.
            gen.crl = gen.xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * CRLに追加する為のユーティリティ(X509CrlGen)を生成します
     * @param issuerPrivateKey 発行者秘密鍵
     * @param issuerCert 発行者証明書
     * @param nextUpdate 次回更新日
     * @param crlNumber CRL番号
     * @return CRLに追加する為のユーティリティ(X509CrlGen)
     * @throws NyxException 生成に失敗した場合にスローされます。
     */
    public X509CrlGen generateX509CrlGen(
            PrivateKey issuerPrivateKey,
            X509Certificate issuerCert,
            Date nextUpdate,
            BigInteger crlNumber) throws NyxException {
        try {
            // Each gen owns its own generator. The issuer, dates and extensions set in
            // generateX509CRL stay in it for every later regeneration.
            X509CrlGen gen = new X509CrlGen(new X509V2CRLGenerator());
            // An initial CRL with no entries is generated at once, so gen.crl is never null after
            // this returns. The duplicate check in the merge method relies on that.
            gen.crl = generateX509CRL(issuerPrivateKey, issuerCert, gen.xcg, nextUpdate, crlNumber);
            return gen;
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * CRLの生成を行います。
     * @param issuerPrivateKey 発行者秘密鍵
     * @param issuerCert 発行者証明書
     * @param xcg CRL生成クラス
     * @param nextUpdate 次回更新日
     * @param crlNumber CRL番号
     * @return 生成されたCRL
     * @throws NyxException 生成に失敗した場合にスローされます。
     */
    private  X509CRL generateX509CRL(
            PrivateKey issuerPrivateKey,
            X509Certificate issuerCert,
            X509V2CRLGenerator xcg,
            Date nextUpdate,
            BigInteger crlNumber) throws NyxException{
        try {
            // The CRL issuer is taken from the issuer certificate's own issuer field.
            xcg.setIssuerDN(issuerCert.getIssuerX500Principal());
            xcg.setNextUpdate(nextUpdate);
            // thisUpdate is set only once, when the gen is created. Later regenerations through
            // the same generator keep this time.
            Calendar now = Calendar.getInstance();
            xcg.setThisUpdate(now.getTime());
            xcg.setSignatureAlgorithm(getSignAlg());
            // The CRL extensions receive the issuer certificate's validity dates as notBefore and
            // notAfter, and the CRL number.
            int pc = Extension.getCrlExtensionCount();
            for (int i = 0;i < pc;i++) {
                Extension cx = (Extension)Extension.getCrlExtension(i).newInstance();
                cx.setIssuerDN(issuerCert.getSubjectX500Principal().getName());
                cx.setIssuerPrivateKey(issuerPrivateKey);
                cx.setIssuerPublicKey(issuerCert.getPublicKey());
                cx.setIssuerSN(issuerCert.getSerialNumber());
                cx.setNotAfter(issuerCert.getNotAfter());
                cx.setNotBefore(issuerCert.getNotBefore());
                cx.setCrlNumber(crlNumber);
                xcg.addExtension(cx.getOID(), cx.getCritical(), cx.generateExtension());
            }
            return xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
        }catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * base64エンコード
     * @param b バイナリデータ
     * @return メッセージ
     */
    public String base64encode(byte[] b) {
        // encodeBuffer inserts line breaks in long output, so the result is multi-line text.
        return base64enc.encodeBuffer(b);
    }

    /**
     * base64デコード
     * @param s BASE64文字列
     * @return バイナリデータ
     * @throws IOException デコードに失敗した場合に送出されます。
     */
    public byte[] base64decode(String s) throws IOException {
        return base64dec.decodeBuffer(s);
    }


    /**
     * X509CRLを作成するためのユーティリティークラス.
     */
    public class X509CrlGen {
        /** X509V2CRLGenerator管理クラス */
        protected X509V2CRLGenerator xcg;
        /** CRL管理クラス */
        protected X509CRL crl = null;
        /**
         * コンストラクタ
         * @param xcg X509V2CRLGenerator管理クラス
         */
        protected X509CrlGen(X509V2CRLGenerator xcg) {
            this.xcg = xcg;
        }

        /**
         * CRLを取得します。
         * @return CRL
         */
        public X509CRL getCrl() {
            // This is null until a CRL has been generated into this holder.
            return crl;
        }
    }

    /**
     * 証明書の種類
     */
    public enum GenCertType {
        /** RootCA(自己証明) */
        CA(1, "RootCA証明書形式"),
        /** SubCA */
        SUBCA(2, "SubCA証明書形式"),
        /** サーバー証明書用 */
        SERVER(3, "Server証明書形式"),
        /** クライアント証明書用 */
        CLIENT(4, "Client証明書形式");

        /** 相違を確定するコード */
        private int code;
        /** 理由文字列 */
        private String reason;

        /**
         * 理由コードを設定します。
         * @param code 相違を確定するコード
         * @param reason 理由文字列
         */
        private GenCertType(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public String toString() {
            // The text appears as the description followed by the code, for example
            // "Server証明書形式(3)".
            return reason + "(" + code + ")";
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * CRL作成時の理由コード定数
     */
    public enum CRLReasonCode {
        /** 指定なし。 */
        UNSPECIFIED(0, "指定なし。"),
        /** 証明書利用者の秘密鍵が漏洩した。 */
        KEY_COMPROMISE(1, "証明書利用者の秘密鍵が漏洩した。"),
        /** CA の信頼性が失われた。 */
        CA_COMPROMISE(2, "CA の信頼性が失われた。"),
        /** 証明書の記載内容が変更した。 */
        AFFILIATION_CHANGED(3, "証明書の記載内容が変更した。"),
        /** 証明書が破棄された。 */
        SUPERSEDED(4, "証明書が破棄された。"),
        /** 証明書の必要性がなくなった。 */
        CESSATION_OF_OPERATION(5, "証明書の必要性がなくなった。"),
        /** 証明書保留。 */
        CERTIFICATE_HOLD(6, "証明書保留。"),
        /** CRL からの削除。 */
        REMOVE_FROM_CRL(8, "CRL からの削除。");

        /** 相違を確定するコード */
        private int code;
        /** 理由文字列 */
        private String reason;

        /**
         * 理由コードを設定します。
         * @param code 相違を確定するコード
         * @param reason 理由文字列
         */
        private CRLReasonCode(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public String toString() {
            return reason + "(" + code + ")";
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
        /**
         * Returns null for any code with no constant, including 7, which has no entry here.
         */
        public static CRLReasonCode getCRLReasonCode(int code) {
            for (CRLReasonCode c : CRLReasonCode.values()) {
                if (c.getCode() == code) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * @return kpAlgorithm
     */
    public String getKpAlgorithm() {
        return kpAlgorithm;
    }

    /**
     * @param kpAlgorithm 設定する kpAlgorithm
     */
    public void setKpAlgorithm(String kpAlgorithm) {
        this.kpAlgorithm = kpAlgorithm;
    }

    /**
     * @return kpRandAlg
     */
    public String getKpRandAlg() {
        return kpRandAlg;
    }

    /**
     * @param kpRandAlg 設定する kpRandAlg
     */
    public void setKpRandAlg(String kpRandAlg) {
        this.kpRandAlg = kpRandAlg;
    }

    /**
     * @return kpSize
     */
    public int getKpSize() {
        return kpSize;
    }

    /**
     * @param kpSize 設定する kpSize
     */
    public void setKpSize(int kpSize) {
        this.kpSize = kpSize;
    }

    /**
     * @return msgDigestAlg
     */
    public String getMsgDigestAlg() {
        return msgDigestAlg;
    }

    /**
     * @param msgDigestAlg 設定する msgDigestAlg
     */
    public void setMsgDigestAlg(String msgDigestAlg) {
        this.msgDigestAlg = msgDigestAlg;
    }

    /**
     * セキュリティプロバイダ
     * @return provider
     */
    public static String getProvider() {
        return provider;
    }

    /**
     * セキュリティプロバイダ
     * @param p provider
     */
    public static void setProvider(String p) {
        // This only affects the class name loaded by the static block. Changing it after the class
        // has been initialised does not register a new provider.
        provider = p;
    }

    /**
     * @return signAlg
     */
    public String getSignAlg() {
        return signAlg;
    }

    /**
     * @param signAlg 設定する signAlg
     */
    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    /**
     * プロバイダーバージョン
     * @return providerVersion
     */
    public static String getProviderVersion() {
        return providerVersion;
    }

    /**
     * プロバイダーバージョン
     * @param providerVersion 設定するproviderVersion
     */
    public static void setProviderVersion(String providerVersion) {
        // This only replaces the reported string and does not change the registered provider.
        PkiUtility.providerVersion = providerVersion;
    }

}
