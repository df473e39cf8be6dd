/*
 * Tests the gate against the seeded SSO database and against a BASIC_AUTH proxy rule from /proxied
 * to a small HTTP backend on loopback. The backend echoes the request path and keeps the
 * NyxAuthGate header it received in a static field that the proxy test reads. The tests check 401
 * with the realm, a forward rule on the web app's own paths, a parameter rule and the proxied
 * page. They also check the 504 answer after the backend stops and the entries in the gate log.
 */
package jp.valsarel.pkg.sso.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.valsarel.WebApp;
import jp.valsarel.WebApp.Response;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The gate (SsoFilter and ProxyServlet) against the seeded SSO database, plus an sso_proxy rule
 * to a small HTTP server on loopback.
 */
public class SsoGateTest {

	private static HttpServer backend;
	/**
	 * Written by the backend's handler for each proxied request and read by the proxy test after
	 * its request returns.
	 */
	private static String seenGateHeader;

	@BeforeClass
	public static void startGate() throws Exception {
		WebApp.start();
		// Port 0 picks a free port. The valid site below reads it back from getAddress.
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				seenGateHeader = ex.getRequestHeaders().getFirst("NyxAuthGate");
				byte[] body = ("backend page " + ex.getRequestURI().getPath())
						.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		backend.start();

		Site trigger = WebApp.site("trigger", "http", "127.0.0.1", WebApp.port, "/proxied");
		Site valid = WebApp.site("valid", "http", "127.0.0.1", backend.getAddress().getPort(), "/");
		Auth auth = new Auth();
		auth.setAuthName("proxied");
		auth.setAuthType(Auth.AuthType.BASIC_AUTH.getValue());
		auth.setAuthUse(Auth.AuthUse.PROXY.getValue());
		auth.setTriggerSiteId(trigger);
		auth.setValidSiteId(valid);
		User admin = new User();
		admin.setUserId("admin");
		auth.getUser().add(admin);
		WebApp.sso().saveAuth(auth);
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop(0);
	}

	@Test
	public void requestWithoutCredentialsGets401WithTheRealm() throws Exception {
		Response res = WebApp.request("/proxied/page", null, null, null);
		assertEquals(401, res.code);
		assertEquals("Basic realm=\"Nyx Auth Gate\"", res.header("WWW-Authenticate"));
		// A known user with a wrong password also gets 401.
		assertEquals(401, WebApp.request("/proxied/page", "admin", "wrong", null).code);
	}

	@Test
	public void seededAdminPassesTheForwardRuleOfTheWebAppsOwnPaths() throws Exception {
		Response res = WebApp.request("/blank.html", "admin", "admin", null);
		assertEquals(200, res.code);
		assertTrue(res.body.contains("<body>"));
	}

	@Test
	public void paramRuleLetsInOnlyARequestThatCarriesItsParameter() throws Exception {
		Site trigger = WebApp.site("trigger", "http", "127.0.0.1", WebApp.port, "/blank.html");
		Ext key = new Ext();
		key.setFieldName("key");
		key.setFieldValue("k1");
		key.setFieldType(Site.SiteParamType.VALUE.getValue());
		// The trigger site carries a VALUE parameter key=k1, so only requests with that parameter
		// match the rule.
		trigger.getParam().put("key", key);
		WebApp.sso().saveSite(trigger);
		Auth auth = new Auth();
		auth.setAuthName("keyed");
		auth.setAuthType(Auth.AuthType.PARAM_AUTH.getValue());
		auth.setAuthUse(Auth.AuthUse.FORWARD.getValue());
		auth.setTriggerSiteId(trigger);
		// Port -1 is passed for the valid site on localhost.
		auth.setValidSiteId(WebApp.site("valid", "http", "localhost", -1, "/blank.html"));
		auth.getUser().add(WebApp.user("keyed", "Keyed"));
		WebApp.sso().saveAuth(auth);

		assertEquals(200, WebApp.request("/blank.html?key=k1", "keyed", "keyed", null).code);
		// The same user without the parameter gets 401.
		assertEquals(401, WebApp.request("/blank.html", "keyed", "keyed", null).code);
	}

	@Test
	public void proxyRuleReturnsTheBackendPageThenAnswers504WhenItStops() throws Exception {
		Response res = WebApp.request("/proxied/page", "admin", "admin", null);
		assertEquals(200, res.code);
		assertEquals("backend page /proxied/page", res.body);
		// The backend must have received a gate header that starts like the XML-RPC header,
		// "xmlrpc=".
		assertTrue(seenGateHeader.startsWith("xmlrpc="));

		// The backend is stopped here while the rule still points at it, so the next proxied
		// request gets 504. stopBackend stops it again after the class.
		backend.stop(0);
		assertEquals(504, WebApp.request("/proxied/page", "admin", "admin", null).code);

		// Reads the live gate log under WebApp.home and expects both an authentication entry and a
		// forwarding entry.
		String log = new String(Files.readAllBytes(new File(WebApp.home, "logs/nyx.kernel.log")
				.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("認証:"));
		assertTrue(log, log.contains("転送:"));
	}
}
