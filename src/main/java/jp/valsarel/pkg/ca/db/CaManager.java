/*
 * Runs CA database work: each public operation opens a transaction through the Spring manager
 * bean, calls CaDao, then commits writes or rolls back reads and failures, wrapping errors in
 * NyxException. init must run first, because it stores the ApplicationContext that begin, commit
 * and rollback look up. init also builds the schema from a bundled SQL script, and initCA creates
 * a self-signed root from settings. Issued certificates pass the same DN policy check, get their
 * serial from a database sequence and are stored as NewCert. Stored certificates can also be
 * turned into a TLS socket factory.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.common.util.WebUtility;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

public class CaManager {

    /**
     * Supplies the number parsing, emptiness checks and calendar creation used below.
     */
    public final WebUtility webUtil = new WebUtility();

    /**
     * Bean name looked up on every transaction call; the context must hold a
     * DataSourceTransactionManager under this name, or the cast fails.
     */
    private static final String ATTR_CATRANSACTION = "caTransactionManager";

    private CaDao dao;

    private ApplicationContext appCtx = null;

    private PkiUtility pkiUtil = new PkiUtility();

    /**
     * Created during field initialization, which is why the constructor declares
     * NoSuchAlgorithmException; it seeds the SSLContext in generateSSLSocketFactory.
     */
    private SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

    public CaManager() throws NoSuchAlgorithmException {
    }

    public void setCaDao(CaDao dao) throws SQLException {
        this.dao = dao;
    }

    /**
     * Starts a REQUIRED-propagation transaction on the CA manager. appCtx must already be set by
     * init; otherwise it is null and the bean lookup throws.
     */
    private TransactionStatus begin() {
        DataSourceTransactionManager caTxManager = (DataSourceTransactionManager) appCtx.getBean(ATTR_CATRANSACTION);
        TransactionStatus tx = caTxManager.getTransaction(new DefaultTransactionAttribute(
                TransactionDefinition.PROPAGATION_REQUIRED));
        if (!tx.isNewTransaction()) {
            caTxManager.rollback(tx);
        }
        return tx;
    }

    private void rollback(TransactionStatus tx) {
        DataSourceTransactionManager caTxManager = (DataSourceTransactionManager) appCtx.getBean(ATTR_CATRANSACTION);
        caTxManager.rollback(tx);
    }

    private void commit(TransactionStatus tx) {
        DataSourceTransactionManager caTxManager = (DataSourceTransactionManager) appCtx.getBean(ATTR_CATRANSACTION);
        caTxManager.commit(tx);
    }

    /**
     * Stores the context before anything else so later transactional calls can find the manager,
     * then returns early when CaDao reports the schema already exists.
     */
    public void init(ApplicationContext appCtx) throws NyxException {
        this.appCtx = appCtx;

        if (dao.isInit()) return;

        TransactionStatus tx = begin();
        ResourceBundle conf;
        try {
            // Picks the PostgreSQL or the Derby script; a SQLException while detecting the
            // database is rethrown as NyxException.
            if (dao.isPostgreSQL()) {
                conf = PropertyResourceBundle.getBundle("jp.valsarel.pkg.ca.db.ca_sql_pg");
            } else {
                conf = PropertyResourceBundle.getBundle("jp.valsarel.pkg.ca.db.ca_sql_derby");
            }
        } catch (SQLException e) {
            throw new NyxException(e);
        }

        // Statements in the "sql" property are separated by ';'. A semicolon inside a statement is
        // written as <semicolon> and restored before execution. Example: "A;B<semicolon>C; ;"
        // splits into "A", "B<semicolon>C" and " "; only "A" and "B;C" run.
        String sql[] = conf.getString("sql").split(";");

        try {
            for (int i = 0; i < sql.length; i++) {
                if (sql[i] != null && sql[i].trim().length() > 0) {
                    dao.update(sql[i].replaceAll("<semicolon>", ";"));
                }
            }
            // Commits once, after every statement has run; any failure rolls back the transaction
            // and rethrows the error wrapped.
            commit(tx);
        } catch (Exception e) {
            rollback(tx);
            NyxException ne = new NyxException(e);
            throw ne;
        }
    }

    /**
     * Creates the root CA only when CaDao reports none, using the context stored by init. Every
     * settings key read here must exist: a missing one throws NullPointerException, which is
     * caught, rolled back and wrapped.
     */
    public void initCA(ApplicationContext appCtx, Map<String, Setting> nyx) throws NyxException {
        if (dao.isInitCa()) return;

        TransactionStatus tx = begin();
        try {
            KeyPair kp = pkiUtil.generateKeyPair();
            String subjectDN = "";

            {
                String C = nyx.get("ca_init_c").getValue();
                String ST = nyx.get("ca_init_st").getValue();
                String L = nyx.get("ca_init_l").getValue();
                String O = nyx.get("ca_init_o").getValue();
                String OU = nyx.get("ca_init_ou").getValue();
                String CN = nyx.get("ca_init_cn").getValue();

                X500Principal principal = pkiUtil.generateDN(C, ST, L, O, OU, CN);

                String pC = nyx.get("ca_policy_poricy_C").getValue();
                String pST = nyx.get("ca_policy_poricy_St").getValue();
                String pL = nyx.get("ca_policy_poricy_L").getValue();
                String pO = nyx.get("ca_policy_poricy_O").getValue();
                String pOU = nyx.get("ca_policy_poricy_Ou").getValue();
                String pCN = nyx.get("ca_policy_poricy_Cn").getValue();
                String mC = nyx.get("ca_policy_default_C").getValue();
                String mST = nyx.get("ca_policy_default_St").getValue();
                String mL = nyx.get("ca_policy_default_L").getValue();
                String mO = nyx.get("ca_policy_default_O").getValue();
                String mOU = nyx.get("ca_policy_default_Ou").getValue();
                String mCN = nyx.get("ca_policy_default_Cn").getValue();

                // Each maximum falls back to -1 when its setting does not parse as an integer, and
                // checkPoricy receives that value unchanged.
                int lC = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_C_max").getValue(), -1);
                int lST = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_St_max").getValue(), -1);
                int lL = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_L_max").getValue(), -1);
                int lO = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_O_max").getValue(), -1);
                int lOU = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_Ou_max").getValue(), -1);
                int lCN = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_Cn_max").getValue(), -1);

                // Checks the DN against the eighteen policy values read above; a false result
                // aborts the whole operation.
                boolean check = pkiUtil.checkPoricy(principal, pC, pST, pL, pO, pOU, pCN, mC, mST, mL, mO, mOU, mCN,
                        lC, lST, lL, lO, lOU, lCN);

                // getName() gives the RFC 2253 form, which becomes the certificate subject and
                // appears in the error text.
                subjectDN = principal.getName();
                if (!check) {
                    // rolled back by the catch below
                    throw new NyxException("Unmatch CA poricy.(" + subjectDN + ")");
                }
            }

            Calendar start = null;
            // A blank start means now, and a blank end means one year after now; otherwise both
            // are parsed as yyyy/MM/dd. Example: with both blank, the certificate is valid from
            // the current moment to the same moment one year later.
            if (webUtil.textUtil.isEmpty(nyx.get("ca_init_z_start").getValue())) {
                start = webUtil.calUtil.getCalendar();
            } else {
                start = webUtil.calUtil.parseCalendar(nyx.get("ca_init_z_start").getValue(), "yyyy/MM/dd");
            }
            Calendar end = null;
            if (webUtil.textUtil.isEmpty(nyx.get("ca_init_z_end").getValue())) {
                end = webUtil.calUtil.getCalendar();
                end.add(Calendar.YEAR, 1);
            } else {
                end = webUtil.calUtil.parseCalendar(nyx.get("ca_init_z_end").getValue(), "yyyy/MM/dd");
            }
            String alias = nyx.get("ca_init_alias").getValue();
            // Self-signed: the new key pair provides both the subject key and the signing key.
            X509Certificate cert = pkiUtil.generateSelfSignX509Certificate(PkiUtility.GenCertType.CA, kp.getPublic(),
                    kp.getPrivate(), start, end, subjectDN);

            // Only the alias and the decoded certificate and key are set here; every other field
            // of the record is left to CaDao.saveCert.
            Cert certObj = new Cert();
            certObj.setAlias(alias);
            certObj.setCertObj(cert);
            certObj.setPrivatekeyObj(kp.getPrivate());
            this.dao.saveCert(certObj);

            commit(tx);
        } catch (Exception e) {
            // Exceptions thrown anywhere above, including the policy mismatch, end up here and are
            // wrapped once more.
            rollback(tx);
            NyxException ne = new NyxException(e);
            throw ne;
        }
    }

    public PkiUtility getUtil() {
        return dao.getUtil();
    }

    /**
     * Read-only, so the transaction is rolled back on success as well as on failure.
     */
    public List<Cert> loadCert(int offset, int limit, ConditionList conditions) throws NyxException {
        TransactionStatus tx = begin();
        try {
            List<Cert> ret = this.dao.loadCert(offset, limit, conditions);
            rollback(tx);
            return ret;
        } catch (Exception e) {
            NyxException ne = new NyxException(e);
            rollback(tx);
            throw ne;
        }
    }

    /**
     * Same pattern as loadCert, but commits on success.
     */
    public void saveCert(Cert cert) throws NyxException {
        TransactionStatus tx = begin();
        try {
            this.dao.saveCert(cert);
            commit(tx);
        } catch (Exception e) {
            NyxException ne = new NyxException(e);
            rollback(tx);
            throw ne;
        }
    }

    public List<NewCert> loadNewCert(int offset, int limit, ConditionList conditions) throws NyxException {
        TransactionStatus tx = begin();
        try {
            List<NewCert> ret = this.dao.loadNewCert(offset, limit, conditions);
            rollback(tx);
            return ret;
        } catch (Exception e) {
            NyxException ne = new NyxException(e);
            rollback(tx);
            throw ne;
        }
    }

    /**
     * Trusts only the certificates loadCert returns for the given conditions, at most 1000
     * starting at offset 0; rows without a decoded certificate are skipped.
     */
    public javax.net.ssl.SSLSocketFactory generateSSLSocketFactory(ConditionList conditions) throws NyxException {
        List<Cert> certs = loadCert(0, 1000, conditions);

        final ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        for (Cert cert : certs) {
            if (cert.getCertObj() == null) continue;
            list.add(cert.getCertObj());
        }

        // Trust only the certificates loaded from the CA store
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty keystore in memory; nothing is read from
            // or written to disk.
            trustStore.load(null, null);
            for (int i = 0; i < list.size(); i++) {
                // Aliases are "ca0", "ca1" and so on in list order, so every entry gets its own
                // name.
                trustStore.setCertificateEntry("ca" + i, list.get(i));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The empty key manager array means no client certificate is offered; random serves as
            // the SSLContext's randomness source.
            sslContext.init(new KeyManager[0], tmf.getTrustManagers(), random);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new NyxException(e);
        } catch (KeyManagementException e) {
            throw new NyxException(e);
        } catch (KeyStoreException | CertificateException | IOException e) {
            throw new NyxException(e);
        }

    }

    /**
     * Issues and stores a certificate signed by issuerKey in one transaction, after the same DN
     * policy check that initCA applies.
     */
    public NewCert saveNewCert(String alias, String C, String ST, String L, String O, String OU, String CN,
            Calendar start, Calendar end, PkiUtility.GenCertType type, java.security.cert.X509Certificate issuerCert,
            PrivateKey issuerKey, Map<String, Setting> nyx) throws NyxException {
        TransactionStatus tx = begin();
        try {
            X500Principal principal = pkiUtil.generateDN(C, ST, L, O, OU, CN);

            {
                String pC = nyx.get("ca_policy_poricy_C").getValue();
                String pST = nyx.get("ca_policy_poricy_St").getValue();
                String pL = nyx.get("ca_policy_poricy_L").getValue();
                String pO = nyx.get("ca_policy_poricy_O").getValue();
                String pOU = nyx.get("ca_policy_poricy_Ou").getValue();
                String pCN = nyx.get("ca_policy_poricy_Cn").getValue();
                String mC = nyx.get("ca_policy_default_C").getValue();
                String mST = nyx.get("ca_policy_default_St").getValue();
                String mL = nyx.get("ca_policy_default_L").getValue();
                String mO = nyx.get("ca_policy_default_O").getValue();
                String mOU = nyx.get("ca_policy_default_Ou").getValue();
                String mCN = nyx.get("ca_policy_default_Cn").getValue();

                int lC = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_C_max").getValue(), -1);
                int lST = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_St_max").getValue(), -1);
                int lL = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_L_max").getValue(), -1);
                int lO = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_O_max").getValue(), -1);
                int lOU = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_Ou_max").getValue(), -1);
                int lCN = webUtil.numUtil.parseInt(nyx.get("ca_policy_default_Cn_max").getValue(), -1);

                boolean check = pkiUtil.checkPoricy(principal, pC, pST, pL, pO, pOU, pCN, mC, mST, mL, mO, mOU, mCN,
                        lC, lST, lL, lO, lOU, lCN);

                String subjectDN = principal.getName();
                if (!check) {
                    throw new NyxException("Unmatch CA poricy.(" + subjectDN + ")");
                }
            }

            // A null bound defaults to now, or to one year after now for the end; Calendars passed
            // in are used as given.
            if (start == null) start = webUtil.calUtil.getCalendar();
            if (end == null) {
                end = webUtil.calUtil.getCalendar();
                end.add(Calendar.YEAR, 1);
            }

            // Generates a fresh key pair for each certificate; its private key is stored with the
            // certificate.
            KeyPair kp = pkiUtil.generateKeyPair();
            // The issuer name, public key and serial come from issuerCert. The new certificate's
            // serial is the next ca_newcert_seq value, converted to BigInteger through its decimal
            // string.
            java.security.cert.X509Certificate cert = pkiUtil.generateX509Certificate(type, issuerCert
                    .getSubjectX500Principal().toString(), issuerCert.getPublicKey(), issuerKey, issuerCert
                    .getSerialNumber(), end, start, principal.getName(), kp.getPublic(), new BigInteger(""
                    + dao.nextSequence("ca_newcert_seq")));
            NewCert newCert = new NewCert();
            newCert.setCertObj(cert);
            newCert.setPrivatekeyObj(kp.getPrivate());
            // Falls back to the CN as the alias when none is given.
            newCert.setAlias(alias == null ? CN : alias);
            dao.saveNewCert(newCert);

            commit(tx);
            return newCert;
        } catch (Exception e) {
            NyxException ne = new NyxException(e);
            rollback(tx);
            throw ne;
        }
    }

    /**
     * Stores an already built NewCert, committing on success.
     */
    public void saveNewCert(NewCert newCert) throws NyxException {
        TransactionStatus tx = begin();
        try {
            this.dao.saveNewCert(newCert);
            commit(tx);
        } catch (Exception e) {
            NyxException ne = new NyxException(e);
            rollback(tx);
            throw ne;
        }
    }

}
