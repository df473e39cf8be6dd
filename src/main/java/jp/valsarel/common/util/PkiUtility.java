/*
 * Registers a JCA security provider once, when the class loads. It then uses that provider to
 * create key pairs, read and write certificates, keys and CSRs as PEM, issue signed X.509
 * certificates, write PKCS#12 files, and build and update signed CRLs. Instance fields choose the
 * key, random and signature algorithms, and each key generation or signing call gets a fresh
 * SecureRandom from kpRandAlg. Both certificate paths end in the ten-argument
 * generateX509Certificate, which gathers extensions from Extension before signing with the issuer
 * key. CRL work starts with generateX509CrlGen, whose X509CrlGen keeps the generator that later
 * revoke and merge calls add entries to and re-sign.
 */
package jp.valsarel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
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
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.spec.Csr;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class PkiUtility {

	/**
	 * Holds the registered provider's name joined to its version by "v", and stays null if
	 * registration failed.
	 */
	private static String providerVersion;

	/**
	 * Class name of the provider the static block loads and registers. The block runs only once,
	 * when the class initialises, so setProvider afterwards changes only what getProvider returns.
	 */
	private static String provider = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	private String kpAlgorithm = "RSA";

	private int kpSize = 2048;

	private String kpRandAlg = "SHA1PRNG";

	private String msgDigestAlg = "SHA-1";

	/**
	 * Used for CSRs, certificates and CRLs alike, so the issuer's key type must suit it; the RSA
	 * keys from the default settings do.
	 */
	private String signAlg = "SHA256withRSA";

	/**
	 * The MIME encoder breaks output into lines of 76 characters, and the MIME decoder skips
	 * characters outside the Base64 alphabet, so PEM-style wrapped text decodes.
	 */
	private Base64.Encoder base64enc = Base64.getMimeEncoder();

	private Base64.Decoder base64dec = Base64.getMimeDecoder();

	static {
		// A failure here is logged, not thrown, so the class still loads. Later calls that need
		// this provider, such as the BCPKCS12 keystore, then fail inside their own try blocks.
		try {
			Provider prv = (Provider) ClassUtility.newInstance(provider);
			Security.addProvider(prv);
			providerVersion = prv.getName() + "v" + prv.getVersion();
		} catch (Exception e) {
			NyxException.logger.fatal("セキュリティプロバイダの登録に失敗しました。", e);
		}
	}

	/**
	 * Builds a new generator and random source on each call, so changes made through
	 * setKpAlgorithm, setKpSize or setKpRandAlg apply to the next key pair.
	 */
	public KeyPair generateKeyPair() throws NyxException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(getKpAlgorithm());
			SecureRandom random = SecureRandom.getInstance(getKpRandAlg());
			kpg.initialize(getKpSize(), random);
			return kpg.generateKeyPair();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public X509Certificate loadX509Certificate(InputStream x509cert) throws NyxException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(x509cert);
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * Reads the first PEM object from the reader. If that object is not a certificate, the cast
	 * fails and the error comes back as a NyxException.
	 */
	public X509Certificate loadX509Certificate(Reader x509cert) throws NyxException {
		try {
			PEMReader pr = new PEMReader(x509cert);
			X509Certificate cert = (X509Certificate)pr.readObject();
			pr.close();
			return cert;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public void saveX509Certificate(X509Certificate x509Certificate, Writer out) throws NyxException {
		try {
			PEMWriter pw = new PEMWriter(out);
			pw.writeObject(x509Certificate);
			pw.flush();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * The anonymous finder captures passwd, which would fail if it were called with a null
	 * password. So for a null password the finder itself is replaced with null before either parse
	 * attempt.
	 */
	public PrivateKey loadPrivateKey(Reader privateKey, final String passwd) throws NyxException {
		PasswordFinder pf = new PasswordFinder() {
			public char [] getPassword(){ return passwd.toCharArray(); }
		};
		if (passwd == null) pf = null;

		StringBuilder pem = new StringBuilder();
		try {
			// The reader is drained into a string first because the text has to be parsed twice. A
			// Reader cannot be rewound for the second attempt.
			pem.append(IOUtils.toString(privateKey));
			PEMReader pr = new PEMReader(new StringReader(pem.toString()), pf);
			// First tries a PEM block that decodes to a whole key pair. Any exception, including a
			// failed cast, falls through to the second attempt.
			KeyPair pk = (KeyPair)pr.readObject();
			pr.close();
			return pk.getPrivate();
		} catch (Exception e) {
			// 秘密鍵のみの形式の可能性がある
			try {
				// Second attempt reads the same text as a bare private key. Only this attempt's
				// exception is reported; the first attempt's error is dropped.
				PEMReader pr = new PEMReader(new StringReader(pem.toString()), pf);
				PrivateKey key = (PrivateKey)pr.readObject();
				pr.close();
				return key;
			} catch (Exception ze) {
				throw new NyxException(ze);
			}
		}
	}

	public PrivateKey loadPrivateKey(Reader privateKey) throws NyxException {
		return loadPrivateKey(privateKey, null);
	}

	public void savePrivateKey(PrivateKey privateKey, Writer out) throws NyxException {
		try {
			PEMWriter pw = new PEMWriter(out);
			pw.writeObject(privateKey);
			pw.flush();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public void savePrivateKey(PrivateKey privateKey, String keyPass, Writer out) throws NyxException {
		try {
			PEMWriter pw = new PEMWriter(out);
			// Encrypts the PEM with triple DES under keyPass, using a salt drawn from a fresh
			// SecureRandom.
			pw.writeObject(privateKey, "DESEDE", keyPass.toCharArray(), SecureRandom.getInstance(getKpRandAlg()));
			pw.flush();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public Csr savePKCS10CertReq(PublicKey publicKey, PrivateKey privateKey, String subjectDN, Writer out) throws NyxException {
		try {
			// Signs the request with privateKey using signAlg and adds no attributes. With a null
			// out, the request is only built and returned, not written.
			PKCS10CertificationRequest pkcs10 =  new PKCS10CertificationRequest(getSignAlg(), new X500Principal(subjectDN), publicKey, null, privateKey);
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

	public Csr loadPKCS10CertReq(Reader pkcs10) throws NyxException {
		try {
			PEMReader pr = new PEMReader(pkcs10);
			PKCS10CertificationRequest p10 = (PKCS10CertificationRequest)pr.readObject();
			pr.close();
			// 正式な証明書リクエストか？
			p10.verify();
			return new Csr(p10);
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public X509Certificate generateSelfSignX509Certificate(GenCertType certGentype,
														    PublicKey publicKey, PrivateKey privateKey,
														    Calendar before, Calendar after, String subjectDN) throws NyxException {
		// Issuer and subject share the same DN and key, and both serial numbers are 1. The
		// parameters arrive as (before, after) but are passed in notAfter, notBefore order.
		return generateX509Certificate(certGentype, subjectDN, publicKey, privateKey, BigInteger.ONE, 
					after, before, subjectDN, publicKey, BigInteger.ONE);
	}

	public X509Certificate generateX509Certificate(GenCertType certGentype, Csr pkcs10,
														    Calendar notAfter, Calendar notBefore,
														    BigInteger subjectSN,
														    PrivateKey issuerPrivateKey, X509Certificate issuerCert) throws NyxException {
		try {
			// The issuer DN and key come from issuerCert, and the issuerSN handed to the
			// extensions is the issuer certificate's own serial. The subject DN and key come from
			// the CSR.
			X509Certificate ret = generateX509Certificate(certGentype, 
							issuerCert.getSubjectX500Principal().getName(), issuerCert.getPublicKey(),
							issuerPrivateKey, issuerCert.getSerialNumber(), 
							notAfter, notBefore,
							pkcs10.getSubject(), pkcs10.getPublicKey(), subjectSN);
			return ret;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * 証明書を発行する
	 * 
	 * @param certGentype 発行する証明書の種別
	 * @param issuerDN 発行する証明書の issuer に埋め込む値
	 * @param issuerPublicKey 発行者の公開鍵
	 * @param issuerPrivateKey 発行する証明書を署名する秘密鍵
	 * @param issuerSN 発行者の証明書のシリアルナンバー
	 * @param notAfter 証明書の有効期限
	 * @param notBefore 証明書の開始期限
	 * @param subjectDN 発行する証明書の subject に埋め込む値
	 * @param subjectPublicKey 発行する証明書の公開鍵
	 * @param subjectSN 証明書のシリアルナンバー値を指定する
	 */
	public X509Certificate generateX509Certificate(GenCertType certGentype, 
													String issuerDN, PublicKey issuerPublicKey, PrivateKey issuerPrivateKey,
													BigInteger issuerSN, 
													Calendar notAfter, Calendar notBefore,
													String subjectDN,
													PublicKey subjectPublicKey, BigInteger subjectSN) throws NyxException {
		// Each Extension class is created fresh and given every input before its OID, critical
		// flag and value are added. Extensions are added in index order.
		try {
			X509V3CertificateGenerator xcg = new X509V3CertificateGenerator();

			Date notAfterDate = notAfter.getTime();
			Date notBeforeDate = notBefore.getTime();

			// extension
			int pc = Extension.getCertExtensionCount();
			for (int i=0; i < pc ;i++) {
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
				xcg.addExtension(cx.getOID(), cx.getCritical(), cx.generateExtension());
			}

			// issuerDN は発行者の証明書の subject（自己証明の場合は subjectDN と同じ）
			xcg.setIssuerDN(new X500Principal(issuerDN));
			xcg.setNotAfter(notAfterDate);
			xcg.setNotBefore(notBeforeDate);
			xcg.setPublicKey(subjectPublicKey);
			xcg.setSerialNumber(subjectSN);
			xcg.setSignatureAlgorithm(getSignAlg());
			xcg.setSubjectDN(new X500Principal(subjectDN));

			// 発行者の秘密鍵を使用して署名する
			X509Certificate ret = xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
			return ret;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public void savePKCS12(PrivateKey key, String keyPasswd, X509Certificate cert, OutputStream out) throws NyxException {
		try {
 			// One password protects both the key entry and the whole store. The entry alias is
 			// always "p12", with a chain of just cert.
 			char[] pass = keyPasswd.toCharArray();
 			// "BCPKCS12" is a Bouncy Castle keystore type, so this works only if the static block
 			// managed to register that provider.
 			KeyStore ks = KeyStore.getInstance("BCPKCS12");
 			ks.load(null, pass);
 			ks.setKeyEntry("p12", key, pass, new Certificate[] {cert});
 			ks.store(out, pass);
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public X509CRL loadX509CRL(InputStream x509crl) throws NyxException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509CRL) cf.generateCRL(x509crl);
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public void saveX509CRL(X509CRL x509crl, OutputStream out) throws NyxException {
		try {
			// Writes the DER encoding, not PEM, so loadX509CRL can read the output back directly.
			out.write(x509crl.getEncoded());
			out.flush();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public X500Principal generateDN(String C, String ST, String L,
            String O, String OU, String CN) {
		// Components are joined with commas in the fixed order C, ST, L, O, OU, CN, and null or
		// empty values are skipped. For example, C="JP", O="Ex", CN="host" gives
		// "C=JP,O=Ex,CN=host". If every value is empty, null is returned.
		StringBuffer ret = new StringBuffer();

		if (C != null && !"".equals(C)) ret.append("C=").append(C);

		if (ST != null && !"".equals(ST)) {
			if (ret.length() > 0) ret.append(",");
			ret.append("ST=").append(ST);
		}

		if (L != null && !"".equals(L)) {
			if (ret.length() > 0) ret.append(",");
			ret.append("L=").append(L);
		}

		if (O != null && !"".equals(O)) {
			if (ret.length() > 0) ret.append(",");
			ret.append("O=").append(O);
		}

		if (OU != null && !"".equals(OU)) {
			if (ret.length() > 0) ret.append(",");
			ret.append("OU=").append(OU);
		}

		if (CN != null && !"".equals(CN)) {
			if (ret.length() > 0) ret.append(",");
			ret.append("CN=").append(CN);
		}

		if (ret.length() > 0)
			return new X500Principal(ret.toString());
		return null;
}

	public String getNameValue(X500Principal principal, String key) {
		if (principal == null || key == null) return null;
		// getName returns the RFC 2253 form, which lists components in reverse, such as
		// "CN=host,O=Ex,C=JP". Splitting on commas and '=' with key "O" gives "Ex", and the first
		// matching component wins.
		String name = principal.getName();
		String [] part = name.split(",");
		for (String p : part) {
			String [] s = p.split("=");
			if (key.equals(s[0])) return s[1];
		}
		return null;
	}

	public boolean checkPoricy(X500Principal principal,
										String pC, String pST, String pL,
										String pO, String pOU, String pCN,
										String mC, String mST, String mL,
										String mO, String mOU, String mCN,
										int lC, int lST, int lL, int lO, int lOU, int lCN
										) {
		// Each p argument sets a rule for one attribute. "match" needs the attribute present and
		// equal to the m value; "supplied" needs it non-empty and no longer than the l limit when
		// that limit is above zero. Any other rule value accepts anything.
		String C = getNameValue(principal, "C");
		String ST = getNameValue(principal, "ST");
		String L = getNameValue(principal, "L");
		String O = getNameValue(principal, "O");
		String OU = getNameValue(principal, "OU");
		String CN = getNameValue(principal, "CN");

		if ("match".equals(pC) && (C == null || !C.equals(mC))) return false;
		if ("match".equals(pST) && (ST == null || !ST.equals(mST))) return false;
		if ("match".equals(pL) && (L == null || !L.equals(mL))) return false;
		if ("match".equals(pO) && (O == null || !O.equals(mO))) return false;
		if ("match".equals(pOU) && (OU == null || !OU.equals(mOU))) return false;
		if ("match".equals(pCN) && (CN == null || !CN.equals(mCN))) return false;
		// Example: pCN="supplied", lCN=8 and CN="longhostname" (12 characters) gives false. With
		// lCN=0 the length is not checked.
		if ("supplied".equals(pC) && ((C == null || "".equals(C)) || (lC > 0 && C.length() > lC))) return false;
		if ("supplied".equals(pST) && ((ST == null || "".equals(ST)) || (lST > 0 && ST.length() > lST))) return false;
		if ("supplied".equals(pL) && ((L == null || "".equals(L)) || (lL > 0 && L.length() > lL))) return false;
		if ("supplied".equals(pO) && ((O == null || "".equals(O)) || (lO > 0 && O.length() > lO))) return false;
		if ("supplied".equals(pOU) && ((OU == null || "".equals(OU)) || (lOU > 0 && OU.length() > lOU))) return false;
		if ("supplied".equals(pCN) && ((CN == null || "".equals(CN)) || (lCN > 0 && CN.length() > lCN))) return false;
		return true;
	}

	/**
	 * 既に生成された CRL に対し、１つの証明書を失効登録し、CRLを再生成する
	 */
	public void revokeX509Certificate(X509CrlGen gen, X509Certificate cert, Calendar revocationDate,
										CRLReasonCode code, PrivateKey issuerPrivateKey) throws NyxException {
		try {
			// The generator keeps every entry added so far, plus the issuer, thisUpdate and
			// extensions set when it was created. So the re-signed CRL carries all earlier
			// revocations together with this one.
			gen.xcg.addCRLEntry(cert.getSerialNumber(), revocationDate.getTime(), code.getCode());
			gen.crl = gen.xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * 既に生成された CRL に対し、既存の失効エントリをインポートする
	 */
	public void margeX509CrlGen(X509CrlGen gen, X509CRL crlSource, PrivateKey issuerPrivateKey) throws NyxException {
		try {
			// A source CRL with no revoked entries gives null. The method then returns without
			// re-signing, and gen.crl stays as it was.
			Set<? extends X509CRLEntry> certList = crlSource.getRevokedCertificates();
			if (certList == null) return;
			for (X509CRLEntry entory : certList) {
				// 重複スキップ
				if (gen.crl.getRevokedCertificate(entory.getSerialNumber()) != null)
					continue;
				// These are the standard CRL entry extensions for the reason code and the
				// invalidity date. getExtensionValue returns them still wrapped in an OCTET
				// STRING.
				byte[] reason = entory.getExtensionValue("2.5.29.21");
				byte[] invalidityDate = entory.getExtensionValue("2.5.29.24");
				if (invalidityDate != null && invalidityDate.length >= 1) {
					// In the wrapped reason bytes (OCTET STRING tag, length, ENUMERATED tag,
					// length, value), index 4 is the reason value itself.
					gen.xcg.addCRLEntry(entory.getSerialNumber(), entory.getRevocationDate(), reason[4], DERGeneralizedTime.getInstance(invalidityDate).getDate());
				} else {
					gen.xcg.addCRLEntry(entory.getSerialNumber(), entory.getRevocationDate(), reason[4]);
				}
			}

			gen.crl = gen.xcg.generate(issuerPrivateKey, SecureRandom.getInstance(getKpRandAlg()));
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * 失効エントリを持たない新規CRLを生成し、後から失効登録できるジェネレータと共に返す
	 */
	public X509CrlGen generateX509CrlGen(PrivateKey issuerPrivateKey, X509Certificate issuerCert, Date nextUpdate, BigInteger crlNumber) throws NyxException {
		try {
			// The same generator object is kept in gen, so later revoke and merge calls extend
			// this CRL instead of starting a new one.
			X509CrlGen gen = new X509CrlGen(new X509V2CRLGenerator());
			gen.crl = generateX509CRL(issuerPrivateKey, issuerCert, gen.xcg, nextUpdate, crlNumber);
			return gen;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	private X509CRL generateX509CRL(PrivateKey issuerPrivateKey, X509Certificate issuerCert, X509V2CRLGenerator xcg, Date nextUpdate, BigInteger crlNumber) throws NyxException {
		try {
			xcg.setIssuerDN(issuerCert.getSubjectX500Principal());
			xcg.setNextUpdate(nextUpdate);
			// thisUpdate is set only here, at creation time. Later re-signing through the same
			// generator keeps this timestamp.
			Calendar now = Calendar.getInstance();
			xcg.setThisUpdate(now.getTime());
			xcg.setSignatureAlgorithm(getSignAlg());

			int pc = Extension.getCrlExtensionCount();
			for (int i=0; i < pc ;i++) {
				// CRL extensions get the issuer certificate's DN, key, serial and validity, plus
				// crlNumber. No subject fields are set for them.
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
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	public String base64encode(byte[] b) {
		return base64enc.encodeToString(b);
	}

	public byte[] base64decode(String s) throws IOException {
		return base64dec.decode(s);
	}

	/**
	 * Inner, non-static class that pairs a CRL generator with the last CRL it signed. Its fields
	 * are protected and are changed directly by the outer class's CRL methods.
	 */
	public class X509CrlGen {
		protected X509V2CRLGenerator xcg;
		/**
		 * Null until generateX509CrlGen signs the first CRL, which must happen before
		 * margeX509CrlGen reads it.
		 */
		protected X509CRL crl = null;

		protected X509CrlGen(X509V2CRLGenerator xcg) {
			this.xcg = xcg;
		}

		public X509CRL getCrl() {
			return crl;
		}
	}

	/**
	 * The certificate kind is passed to every certificate Extension, so extensions can differ
	 * between CA, sub-CA, server and client certificates.
	 */
	public enum GenCertType {
		CA(1, "RootCA証明書形式"),
		SUBCA(2, "SubCA証明書形式"),
		SERVER(3, "Server証明書形式"),
		CLIENT(4, "Client証明書形式");

		private int code;
		private String reason;

		private GenCertType(int code, String reason) {
			this.code = code;
			this.reason = reason;
		}

		/**
		 * Prints the label followed by the code in parentheses, such as the label then "(3)" for
		 * SERVER.
		 */
		public String toString() {
			return reason + "(" + code + ")";
		}

		public int getCode() {
			return code;
		}
	};

	/**
	 * The codes match the standard CRL reason values. Value 7 is not used there, so no constant
	 * has it.
	 */
	public enum CRLReasonCode {
		UNSPECIFIED(0, "指定なし。"),
		KEY_COMPROMISE(1, "証明書利用者の秘密鍵が漏洩した。"),
		CA_COMPROMISE(2, "CA の信頼性が失われた。"),
		AFFILIATION_CHANGED(3, "証明書の記載内容が変更した。"),
		SUPERSEDED(4, "証明書が破棄された。"),
		CESSATION_OF_OPERATION(5, "証明書の必要性がなくなった。"),
		CERTIFICATE_HOLD(6, "証明書保留。"),
		REMOVE_FROM_CRL(8, "CRL からの削除。");

		private int code;
		private String reason;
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
		 * Looks through the constants one by one. A code with no constant, such as 7, gives null,
		 * not an exception.
		 */
		public static CRLReasonCode getCRLReasonCode(int code) {
			for (CRLReasonCode c : values()) {
				if (c.getCode() == code) return c;
			}
			return null;
		}
	}

	/**
	 * @return Returns the kpAlgorithm.
	 */
	public String getKpAlgorithm() {
		return kpAlgorithm;
	}
	/**
	 * @param kpAlgorithm The kpAlgorithm to set.
	 */
	public void setKpAlgorithm(String kpAlgorithm) {
		this.kpAlgorithm = kpAlgorithm;
	}
	/**
	 * @return Returns the kpRandAlg.
	 */
	public String getKpRandAlg() {
		return kpRandAlg;
	}
	/**
	 * @param kpRandAlg The kpRandAlg to set.
	 */
	public void setKpRandAlg(String kpRandAlg) {
		// Every random source in this class comes from this name, including those for key
		// generation, key encryption and all signing.
		this.kpRandAlg = kpRandAlg;
	}
	/**
	 * @return Returns the kpSize.
	 */
	public int getKpSize() {
		return kpSize;
	}
	/**
	 * @param kpSize The kpSize to set.
	 */
	public void setKpSize(int kpSize) {
		// Read only at the next generateKeyPair call; pairs already generated keep their size.
		this.kpSize = kpSize;
	}
	/**
	 * @return Returns the msgDigestAlg.
	 */
	public String getMsgDigestAlg() {
		return msgDigestAlg;
	}
	/**
	 * @param msgDigestAlg The msgDigestAlg to set.
	 */
	public void setMsgDigestAlg(String msgDigestAlg) {
		this.msgDigestAlg = msgDigestAlg;
	}
	public static String getProvider() {
		return provider;
	}
	public static void setProvider(String p) {
		// Takes effect only before the class initialises, because registration happens once in the
		// static block.
		provider = p;
	}

	/**
	 * @return the signAlg
	 */
	public String getSignAlg() {
		return signAlg;
	}

	/**
	 * @param signAlg the signAlg to set
	 */
	public void setSignAlg(String signAlg) {
		this.signAlg = signAlg;
	}
	public static String getProviderVersion() {
		return providerVersion;
	}
	/**
	 * Overwrites the value taken from the registered provider and does not change which provider
	 * is in use.
	 */
	public static void setProviderVersion(String providerVersion) {
		PkiUtility.providerVersion = providerVersion;
	}
}
