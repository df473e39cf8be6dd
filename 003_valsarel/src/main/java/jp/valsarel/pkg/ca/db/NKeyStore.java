/*
 * Issues X.509 certificates, stores them with their private keys, and builds TLS socket factories
 * that trust stored certificates. initKeyStore makes a self-signed CA certificate from settings
 * and saves it as a Cert record. saveNewCert signs a new key pair with a given issuer certificate
 * and key, and saves the result as a NewCert record. Both issuing methods read the same policy
 * settings and stop with a NyxException before any certificate is made if the subject fails
 * checkPoricy. generateSSLSocketFactory loads Cert records into a trust store, and the
 * SecureRandom made in the constructor is used only there.
 */
package jp.valsarel.pkg.ca.db;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.common.util.WebUtility;

import org.springframework.context.ApplicationContext;

/**
 * NKeyStoreのオブジェクトです。<br>
 * ・SSLSocketFactory作成。(Trust証明書の提供も含む。)<br>
 * ・KeyStoreの初期化処理。<br>
 * ・新規証明書の保存。<br>
 */
public class NKeyStore {
	
	/** WEBUtility util */
	private static final WebUtility webUtil = new WebUtility();
	/**
	 * Shared by all instances; used for key pairs, subject names, policy checks and certificate
	 * signing.
	 */
	private static final PkiUtility pkiUtil = new PkiUtility();


	/** SecureRandom random */
	private SecureRandom random;
	
	/** constructor */
	public NKeyStore() throws NyxException {
		try {
			// A missing SHA1PRNG provider is wrapped in a NyxException, so the constructor fails
			// instead of leaving random null.
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new NyxException(e);
		}
	}
	
	/**
	 * Builds and saves a self-signed CA certificate from the ca_init_* settings, after checking
	 * its subject against the ca_policy_* settings.
	 */
	public void initKeyStore(ApplicationContext appCtx,NyxSetting settingMgr) throws NyxException{


		try {	
			// The public half of this pair goes into the certificate; the private half both signs
			// it and is saved beside it.
			KeyPair kp = pkiUtil.generateKeyPair();

			String subjectDN = "";

			String C = settingMgr.getSettingValue("ca_init_c");
			String ST= settingMgr.getSettingValue("ca_init_st");
			String L= settingMgr.getSettingValue("ca_init_l");
			String O= settingMgr.getSettingValue("ca_init_o");
			String OU = settingMgr.getSettingValue("ca_init_ou");
			String CN = settingMgr.getSettingValue("ca_init_cn");
			X500Principal principal = pkiUtil.generateDN(C,ST,L,O,OU,CN);

			String pC = settingMgr.getSettingValue("ca_policy_poricy_C");
			String pST = settingMgr.getSettingValue("ca_policy_poricy_St");
			String pL = settingMgr.getSettingValue("ca_policy_poricy_L");
			String pO = settingMgr.getSettingValue("ca_policy_poricy_O");
			String pOU = settingMgr.getSettingValue("ca_policy_poricy_Ou");
			String pCN = settingMgr.getSettingValue("ca_policy_poricy_Cn");

			String mC = settingMgr.getSettingValue("ca_policy_default_C");
			String mST = settingMgr.getSettingValue("ca_policy_default_St");
			String mL = settingMgr.getSettingValue("ca_policy_default_L");
			String mO = settingMgr.getSettingValue("ca_policy_default_O");
			String mOU = settingMgr.getSettingValue("ca_policy_default_Ou");
			String mCN = settingMgr.getSettingValue("ca_policy_default_Cn");

			// -1 is the fallback handed to parseInt for each length-limit setting, and it is
			// passed to checkPoricy as is.
			int lC = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_C_max"),-1);
			int lST = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_St_max"),-1);
			int lL = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_L_max"),-1);
			int lO = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_O_max"),-1);
			int lOU = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_Ou_max"),-1);
			int lCN = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_Cn_max"),-1);

			boolean check = pkiUtil.checkPoricy(principal, pC, pST, pL, pO, pOU, pCN, mC, mST, mL, mO, mOU, mCN, lC, lST, lL, lO, lOU, lCN);

			// The subject string from getName() is used both in the policy error message and as
			// the subject of the new certificate.
			subjectDN = principal.getName();

			if(!check){
				throw new NyxException("Unmatch CA poricy.("+subjectDN+")");
			}

			Calendar start = null;
			Calendar end = null;

			// If ca_init_z_start is empty the certificate starts now, and if ca_init_z_end is
			// empty it ends one year from now; other values must parse with the pattern
			// yyyy/MM/dd.
			if(webUtil.textUtil.isEmpty(settingMgr.getSettingValue("ca_init_z_start"))){
				start = webUtil.calUtil.getCalendar();
			}else{
				start = webUtil.calUtil.parseCalendar(settingMgr.getSettingValue("ca_init_z_start"),"yyyy/MM/dd");
			}
			if(webUtil.textUtil.isEmpty(settingMgr.getSettingValue("ca_init_z_end"))){
				end = webUtil.calUtil.getCalendar();
				end.add(Calendar.YEAR, 1);
			}else{
				end = webUtil.calUtil.parseCalendar(settingMgr.getSettingValue("ca_init_z_end"), "yyyy/MM/dd");
			}

			String alias = settingMgr.getSettingValue("ca_init_alias");

			// Self-signed as type CA: the new private key signs a certificate for its own public
			// key, with the same subjectDN used on both sides.
			X509Certificate cert = pkiUtil.generateSelfSignX509Certificate(PkiUtility.GenCertType.CA, kp.getPublic(), kp.getPrivate(),
					start, end, subjectDN);
			// The record holds the alias from ca_init_alias, the certificate and the private key,
			// and is persisted through NManager.
			Cert certObj =  (Cert)OnDemandLoadModelFactory.newInstance(Cert.class);
			certObj.setAlias(alias);
			certObj.setCertObj(cert);
			certObj.setPrivatekeyObj(kp.getPrivate());

			NManager<Cert> nManager = NManagerFactory.getNManager(Cert.class);
			nManager.save(certObj);

		} catch (Exception e) {
			// Every failure, including the NyxException for a policy mismatch, reaches the caller
			// wrapped in a new NyxException.
			throw new NyxException(e);
		}
	}

	/**
	 * SSLSocketFactoryを返します。<br>
	 * @param conditions 信頼済み証明書の絞込条件。
	 * @return SSLSocketFactory
	 * @exception NyxException
	 */
	public SSLSocketFactory generateSSLSocketFactory(final ConditionList conditions)
			throws NyxException {

		// Cert records with no certificate object are skipped below, so only real certificates
		// reach the trust store.
		List<Cert> certs = OnDemandLoadModelFactory.loadInstance(Cert.class, conditions, true, 0, -1);
		final ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();

		for(Cert cert : certs){
			if(cert.getCertObj() == null){
				continue;
			}
			list.add(cert.getCertObj());
		}

		try {
			// 絞り込んだ証明書のみを信頼するトラストストア
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null stream and password creates an empty in-memory store;
			// setCertificateEntry throws KeyStoreException on a store that was never loaded.
			trustStore.load(null, null);
			for (int i = 0; i < list.size(); i++) {
				// Aliases are built from the list index as trusted0, trusted1 and so on, so no two
				// entries overwrite each other.
				trustStore.setCertificateEntry("trusted" + i, list.get(i));
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");

			// The empty KeyManager array means this context offers no client certificate, and the
			// trust managers accept only the certificates placed in trustStore.
			sslContext.init(new KeyManager[] {}, tmf.getTrustManagers(), random);

			return sslContext.getSocketFactory();

		} catch (NoSuchAlgorithmException e) {
			throw new NyxException(e);
		} catch (KeyManagementException e) {
			throw new NyxException(e);
		} catch (KeyStoreException | IOException | CertificateException e) {
			throw new NyxException(e);
		}

	}


	/**
	 * 新規証明書を作成し、保存します。<br>
	 * @param alias エイリアス
	 * @param C 国番号
	 * @param ST 都道府県
	 * @param L 市区町村
	 * @param O 組織
	 * @param OU 部門
	 * @param CN 名称
	 * @param start 証明書の有効起算日
	 * @param end 証明書の有効満了日
	 * @param type 証明書のタイプ
	 * @param issuerCert 発行元証明書
	 * @param issuerKey 発行元秘密鍵
	 * @param settingMgr 設定
	 * @return 発行した証明書の値オブジェクト
	 * @exception NyxException
	 */
	public NewCert saveNewCert(String alias, String C, String ST, String L,
			String O, String OU, String CN, Calendar start, Calendar end,
			PkiUtility.GenCertType type, X509Certificate issuerCert, PrivateKey issuerKey,
			NyxSetting settingMgr)
					throws NyxException {



		// Applies the same policy check as initKeyStore to the requested subject before any key is
		// generated or any sequence value is drawn.
		X500Principal principal = pkiUtil.generateDN(C,ST,L,O,OU,CN);

		String pC = settingMgr.getSettingValue("ca_policy_poricy_C");
		String pST = settingMgr.getSettingValue("ca_policy_poricy_St");
		String pL = settingMgr.getSettingValue("ca_policy_poricy_L");
		String pO = settingMgr.getSettingValue("ca_policy_poricy_O");
		String pOU = settingMgr.getSettingValue("ca_policy_poricy_Ou");
		String pCN = settingMgr.getSettingValue("ca_policy_poricy_Cn");

		String mC = settingMgr.getSettingValue("ca_policy_default_C");
		String mST = settingMgr.getSettingValue("ca_policy_default_St");
		String mL = settingMgr.getSettingValue("ca_policy_default_L");
		String mO = settingMgr.getSettingValue("ca_policy_default_O");
		String mOU = settingMgr.getSettingValue("ca_policy_default_Ou");
		String mCN = settingMgr.getSettingValue("ca_policy_default_Cn");

		int lC = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_C_max"),-1);
		int lST = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_St_max"),-1);
		int lL = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_L_max"),-1);
		int lO = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_O_max"),-1);
		int lOU = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_Ou_max"),-1);
		int lCN = webUtil.numUtil.parseInt(settingMgr.getSettingValue("ca_policy_default_Cn_max"),-1);

		boolean check = pkiUtil.checkPoricy(principal, pC, pST, pL, pO, pOU, pCN, mC, mST, mL, mO, mOU, mCN, lC, lST, lL, lO, lOU, lCN);

		String subjectDN = principal.getName();

		if(!check){
			throw new NyxException("Unmatch CA poricy.("+subjectDN+")");
		}



		// A null start defaults to now and a null end to one year from now, the same defaults
		// initKeyStore uses.
		if(start == null){
			start = webUtil.calUtil.getCalendar();
		}
		if(end == null){
			end = webUtil.calUtil.getCalendar();
			end.add(Calendar.YEAR, 1);
		}

		// This manager is used only to draw the next value of ca_newcert_seq for the serial
		// number.
		NManager<jp.valsarel.pkg.ca.db.NewCert> manager = NManagerFactory.getNManager(jp.valsarel.pkg.ca.db.NewCert.class);

		KeyPair kp = pkiUtil.generateKeyPair();


		// The issuer name, public key and serial are all taken from issuerCert, and issuerKey
		// signs. The serial comes from the sequence value turned into a string and then a
		// BigInteger, so a sequence value of 42 becomes serial 42.
		X509Certificate cert = pkiUtil.generateX509Certificate(type, 
				issuerCert.getSubjectX500Principal().toString(), 
				issuerCert.getPublicKey(), 
				issuerKey, 
				issuerCert.getSerialNumber(), 
				end, start, subjectDN, kp.getPublic(), 
				new BigInteger(manager.nextSequence("ca_newcert_seq")+""));


		NewCert newCert = (NewCert)OnDemandLoadModelFactory.newInstance(NewCert.class);
		newCert.setCertObj(cert);

		// The new private key is stored with the certificate so that the saved NewCert can later
		// act as a key holder.
		newCert.setPrivatekeyObj(kp.getPrivate());

		// Only a null alias falls back to CN; an empty string is kept as the alias.
		newCert.setAlias(alias != null ? alias : CN);
		
		NManager<NewCert> nManager = NManagerFactory.getNManager(NewCert.class);
		nManager.save(newCert);
		
		// The returned object is the same instance that was just saved, with its certificate and
		// private key set.
		return newCert;
	}
	
	
}
