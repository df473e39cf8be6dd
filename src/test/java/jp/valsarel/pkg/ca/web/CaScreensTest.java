/*
 * Tests the CA screens. Setup runs ca_init from the settings screen, reads the issuer id from the
 * first option of the issue form, and issues a server and then a client certificate. The tests
 * expect the root as serial 1 and the two issued certificates as serials 2 and 3. The helpers post
 * forms as admin, download a file checking the attachment header and PEM start, and parse the PEM
 * with the JDK X.509 factory or the Bouncy Castle PEM reader. Other tests check chain validation
 * against the root, refusal of an over-long common name and multipart import. The last test checks
 * proxying to loopback HTTPS servers that present either an issued or a self-signed certificate.
 */
package jp.valsarel.pkg.ca.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.valsarel.WebApp;
import jp.valsarel.WebApp.Response;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.PkiUtility;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The CA screens (/ca/cert.sv, /ca/newcert.sv) as the seeded admin, after ca_init on the settings
 * screen has made the root CA and the issue screen has issued a server and a client certificate.
 */
public class CaScreensTest {

	/**
	 * The root's subject in RFC 2253 form. The list page must show it, and download sends it
	 * URL-encoded as issuer_name.
	 */
	private static final String ROOT = "C=JP,ST=Tokyo,L=Chiyoda,O=Nyx,OU=SecureSwitch,CN=Nyx Root CA";

	/**
	 * The value of the first option of the issue form (the regex allows a minus sign). Every issue
	 * request sends it as issuer_unique_no.
	 */
	private static String issuer;

	@BeforeClass
	public static void initCaAndIssue() throws Exception {
		WebApp.start();
		WebApp.useOwnUrl();
		post("/app/setting.sv", "mode=ca_init");
		// Only the first option is taken, so the issuer is the first CA the form lists, which
		// after ca_init is the root.
		Matcher option = Pattern.compile("<option value=\"(-?[0-9]+)\"").matcher(
				post("/ca/newcert.sv", "mode=add").body);
		assertTrue(option.find());
		issuer = option.group(1);
		// Server is issued first and then client, the order the serial test relies on (2 = server,
		// 3 = client).
		for (String type : new String[] { "server", "client" }) {
			post("/ca/newcert.sv", "mode=adddo&cert_type=" + type + "&CN=" + type + ".test&C=JP&O=Nyx"
					+ "&issuer_day=30&issuer_unique_no=" + issuer);
		}
	}

	private static Response post(String path, String form) throws Exception {
		// Every request goes as the seeded admin with password admin. Callers pass a null form
		// when they only fetch a page.
		return WebApp.request(path, "admin", "admin", form);
	}

	private static String download(String path, String mode, String serialno) throws Exception {
		// The issuer DN holds commas, equals signs and spaces, so it is URL-encoded before going
		// into the form.
		Response res = post(path, "mode=" + mode + "&serialno=" + serialno + "&issuer_name="
				+ URLEncoder.encode(ROOT, "UTF-8"));
		assertTrue(res.header("Content-disposition").startsWith("attachment; filename="));
		assertTrue(res.body, res.body.startsWith("-----BEGIN "));
		return res.body;
	}

	private static X509Certificate cert(String pem) throws Exception {
		// PEM text is plain ASCII, so US_ASCII turns it into the exact bytes the factory parses.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}

	private static Object readPem(String pem) throws IOException {
		// Returns whatever object the PEM holds. Callers cast it to a certification request or a
		// KeyPair according to the download mode.
		return new PEMReader(new StringReader(pem)).readObject();
	}

	@Test
	public void rootCaMadeOnTheSettingsScreenIsListed() throws Exception {
		String body = post("/ca/cert.sv", null).body;
		assertTrue(body, body.contains(ROOT));
		// The c0_dlpkey element is checked to show that the first row, the root, offers its
		// private key for download.
		assertTrue(body.contains("id=\"c0_dlpkey\""));
	}

	@Test
	public void csrCertificateAndKeyDownloadAsPemAlone() throws Exception {
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) readPem(download("/ca/cert.sv",
				"gencsr", "1"));
		// verify checks the request's signature with the public key inside it.
		assertTrue(csr.verify());
		X509Certificate root = cert(download("/ca/cert.sv", "dlcert", "1"));
		// The root is self-signed, so it is checked against its own public key.
		root.verify(root.getPublicKey());
		KeyPair key = (KeyPair) readPem(download("/ca/cert.sv", "dlpkey", "1"));
		assertEquals(root.getPublicKey(), key.getPublic());
	}

	@Test
	public void serverAndClientCertificatesListWithSerials2And3AndVerifyAgainstTheRoot()
			throws Exception {
		String body = post("/ca/newcert.sv", null).body;
		X509Certificate root = cert(download("/ca/cert.sv", "dlcert", "1"));
		// The downloaded root is the only trust anchor. Revocation checking is turned off, so
		// validation covers the signature chain and validity dates only.
		PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
		params.setRevocationEnabled(false);
		for (String[] serial : new String[][] { { "2", "server" }, { "3", "client" } }) {
			assertTrue(body, body.contains("name=\"serialno\" value=\"" + serial[0] + "\""));
			X509Certificate issued = cert(download("/ca/newcert.sv", "dlcert", serial[0]));
			// getName returns the RFC 2253 form, so C, O and CN must come back in exactly this
			// order.
			assertEquals("C=JP,O=Nyx,CN=" + serial[1] + ".test", issued.getSubjectX500Principal().getName());
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
					.generateCertPath(Arrays.asList(issued)), params);
		}
	}

	@Test
	public void commonNameLongerThanThePolicyIsRefused() throws Exception {
		// "%065d" with 0 gives 65 zeros, one more than the 64-character upper bound X.509 sets for
		// a common name.
		String cn = String.format("%065d", 0);
		String body = post("/ca/newcert.sv", "mode=adddo&cert_type=client&CN=" + cn
				+ "&C=JP&O=Nyx&issuer_day=30&issuer_unique_no=" + issuer).body;
		assertTrue(body, body.contains("証明書の発行に失敗しました。"));
		// A refused request must leave no row on the list.
		assertFalse(post("/ca/newcert.sv", null).body.contains(cn));
	}

	@Test
	public void opensslCertificateAndPkcs8KeyImportIntoEachList() throws Exception {
		// Each pair is an import screen and the completion message that screen is expected to
		// show.
		String[][] lists = { { "/ca/cert.sv", "CA証明書のインポートが完了しました。" },
				{ "/ca/newcert.sv", "証明書のインポートが完了しました。" } };
		for (String[] list : lists) {
			String body = upload(list[0]);
			assertTrue(body, body.contains(list[1]));
			body = post(list[0], null).body;
			assertTrue(body, body.contains("CN=OpenSSL Test,O=Nyx,C=JP"));
		}
	}

	/**
	 * Builds a multipart body by hand with the boundary "nyx". It has a mode=importdo part and two
	 * file parts, cert and privatekey, whose contents are the openssl.crt and openssl.key
	 * resources next to this class. The request bypasses WebApp.request, so Basic credentials are
	 * set on the connection directly.
	 */
	private static String upload(String path) throws Exception {
		String crlf = "\r\n", part = "--nyx" + crlf + "Content-Disposition: form-data; name=";
		StringBuilder body = new StringBuilder(part + "\"mode\"" + crlf + crlf + "importdo" + crlf);
		for (String file : new String[] { "cert", "privatekey" }) {
			String name = file.equals("cert") ? "openssl.crt" : "openssl.key";
			body.append(part + "\"" + file + "\"; filename=\"" + name + "\"" + crlf + crlf);
			body.append(IOUtils.toString(CaScreensTest.class.getResourceAsStream(name), "US-ASCII") + crlf);
		}
		body.append("--nyx--" + crlf);
		HttpURLConnection con = (HttpURLConnection) new URL(WebApp.url(path)).openConnection();
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				"admin:admin".getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=nyx");
		con.setDoOutput(true);
		con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// getInputStream throws IOException when the status is an error, so a refused upload fails
		// the test rather than returning a body.
		return IOUtils.toString(con.getInputStream(), "UTF-8");
	}

	@Test
	public void httpsSiteWithAnIssuedCertificateIsProxiedAndAForeignOneIsRefused() throws Exception {
		X509Certificate root = cert(download("/ca/cert.sv", "dlcert", "1"));
		X509Certificate issued = cert(download("/ca/newcert.sv", "dlcert", "2"));
		PrivateKey issuedKey = ((KeyPair) readPem(download("/ca/newcert.sv", "dlpkey", "2"))).getPrivate();
		// The site presents the issued certificate followed by the root, so a client that trusts
		// the root can build the full chain.
		proxyRule("/secure", https(issuedKey, issued, root));

		PkiUtility pki = new PkiUtility();
		// The foreign pair signs its own certificate, valid from now until one day ahead, so the
		// gate's CA did not issue it.
		KeyPair foreign = pki.generateKeyPair();
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_YEAR, 1);
		proxyRule("/foreign", https(foreign.getPrivate(), pki.generateSelfSignX509Certificate(
				PkiUtility.GenCertType.SERVER, foreign.getPublic(), foreign.getPrivate(),
				Calendar.getInstance(), end, "CN=foreign")));

		Response res = post("/secure/page", null);
		assertEquals(200, res.code);
		assertEquals("secure page /secure/page", res.body);
		res = post("/foreign/page", null);
		// The gate is expected to refuse the foreign site with 500 and never pass on the backend
		// page.
		assertEquals(500, res.code);
		assertFalse(res.body.contains("secure page"));
	}

	private static int https(PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("site", key, "pass".toCharArray(), (Certificate[]) chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "pass".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the JDK defaults. Only the key
		// managers are set, so the server presents its certificate.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = ("secure page " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Saves a BASIC_AUTH proxy rule for admin alone. Requests under path on the gate's own port
	 * are sent to the HTTPS site at the given port, root path /.
	 */
	private static void proxyRule(String path, int port) throws Exception {
		Auth auth = new Auth();
		auth.setAuthName(path);
		auth.setAuthType(Auth.AuthType.BASIC_AUTH.getValue());
		auth.setAuthUse(Auth.AuthUse.PROXY.getValue());
		auth.setTriggerSiteId(WebApp.site("trigger", "http", "127.0.0.1", WebApp.port, path));
		auth.setValidSiteId(WebApp.site("valid", "https", "127.0.0.1", port, "/"));
		User admin = new User();
		admin.setUserId("admin");
		auth.getUser().add(admin);
		WebApp.sso().saveAuth(auth);
	}
}
