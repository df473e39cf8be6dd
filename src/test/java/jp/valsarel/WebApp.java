/*
 * Starts one embedded Tomcat per JVM that serves the built web app from
 * nyx-home/servlet/webapps/ROOT, with the pages of src/test/webapp layered in front. It uses a
 * fresh nyx home whose db folder becomes Derby's system home. After start, the static helpers use
 * the web app's Spring beans to seed settings, SSO users, sites and auth rules. They also send
 * HTTP requests to the loopback port with optional BASIC credentials, returning the status,
 * headers and body without following redirects. All state is static, so every test class that
 * calls start shares one server and its databases.
 */
package jp.valsarel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Test helper: the exploded web app as the build lays it out (nyx-home/servlet/webapps/ROOT),
 * in an embedded Tomcat on a free loopback port, with its databases in a fresh nyx home.
 */
public class WebApp {

	/**
	 * These fields are filled by start; a non-null context means the server is already running.
	 */
	public static File home;
	public static int port;
	public static Context context;

	/**
	 * Synchronized together with the context check, so a second call from any test class returns
	 * at once.
	 */
	public static synchronized void start() throws Exception {
		if (context != null) {
			return;
		}
		home = Files.createTempDirectory(Paths.get("."), "web").toFile().getAbsoluteFile();
		new File(home, "conf").mkdirs();
		new File(home, "logs").mkdirs();
		// The only setting written is the log file path; everything else comes from what the web
		// app creates.
		Files.write(new File(home, "conf/nyx.properties").toPath(), ("servlet.container.logs="
				+ new File(home, "logs/nyx.kernel.log").getPath().replace('\\', '/') + "\n")
				.getBytes(StandardCharsets.UTF_8));
		// Both properties are set before tomcat.start so that the web app and Derby see them when
		// they boot.
		System.setProperty("nyx.home", home.getPath());
		System.setProperty("derby.system.home", new File(home, "db").getPath());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(home, "tomcat").getPath());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the system choose the port; it is read back from the connector once Tomcat
		// has started.
		tomcat.setPort(0);
		// The connector binds only to the loopback address.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		context = tomcat.addWebapp("", new File("nyx-home/servlet/webapps/ROOT").getAbsolutePath());
		// With delegate true the web app asks the test class loader first, so it shares classes
		// such as NyxManager with the tests, and the casts on beans from beans() succeed.
		WebappLoader loader = new WebappLoader(WebApp.class.getClassLoader());
		loader.setDelegate(true);
		context.setLoader(loader);
		// the test pages of src/test/webapp beside the built web app
		WebResourceRoot resources = new StandardRoot(context);
		// Pre-resources take precedence over the built web app; basedir defaults to ".." when the
		// build does not set it.
		resources.addPreResources(new DirResourceSet(resources, "/", new File(
				System.getProperty("basedir", ".."), "src/test/webapp").getAbsolutePath(), "/"));
		context.setResources(resources);
		StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
		// Turning off class-path and manifest scanning keeps the jar scanner from walking the
		// whole test class path.
		scanner.setScanClassPath(false);
		scanner.setScanManifest(false);
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	/**
	 * Points the settings that hold the server's own URL (base_app_url, kernel_xmlrpc_url) at
	 * this server, through the nyxManager bean.
	 */
	public static void useOwnUrl() throws Exception {
		NyxManager nyxManager = (NyxManager) beans().getBean("nyxManager");
		nyxManager.setSettingValue("base_app_url", url(""));
		nyxManager.setSettingValue("kernel_xmlrpc_url", url("/portal/xmlrpc"));
		// Writes the changed settings to the table; values are set first and saved in one call.
		nyxManager.saveSetting();
	}

	/**
	 * Adds an SSO user whose password is its id.
	 */
	public static User user(String id, String name) throws Exception {
		User user = new User();
		user.setUserId(id);
		user.setUserName(name);
		// The stored password is the md5 digest of the id, so "guest" signs in with the password
		// "guest".
		user.setPasswd(new DigestUtility().md5(id));
		PersonalAccess access = new PersonalAccess();
		access.setSelf(user);
		access.setPersonalAdmin(true);
		sso().saveUser(user, access);
		return user;
	}

	/**
	 * Adds a BASIC / sso_forward auth rule whose trigger site is the given path of this server,
	 * for the given users.
	 */
	public static Auth rule(String path, String... userIds) throws Exception {
		// The trigger site is this server's host and port with the given path, so requests from
		// request match the rule.
		Site trigger = site("trigger", "http", "localhost", port, path);
		Site valid = site("valid", "http", "localhost", -1, path);
		Auth auth = new Auth();
		auth.setAuthName(path);
		auth.setAuthType(Auth.AuthType.BASIC_AUTH.getValue());
		auth.setAuthUse(Auth.AuthUse.FORWARD.getValue());
		auth.setTriggerSiteId(trigger);
		auth.setValidSiteId(valid);
		// Each user is attached by id alone and must already exist, as the admin seeded by the app
		// or one added by user.
		for (String id : userIds) {
			User user = new User();
			user.setUserId(id);
			auth.getUser().add(user);
		}
		sso().saveAuth(auth);
		return auth;
	}

	public static Site site(String type, String protocol, String host, int port, String path)
			throws Exception {
		Site site = new Site();
		// For example, type "trigger" and path "/app/setting.sv" give the name "trigger
		// /app/setting.sv".
		site.setSiteName(type + " " + path);
		site.setSiteType(type);
		site.setSiteProtocol(protocol);
		site.setSiteHost(host);
		site.setSitePort(port);
		site.setSitePath(path);
		sso().saveSite(site);
		return site;
	}

	public static SsoManager sso() {
		return (SsoManager) beans().getBean("ssoManager");
	}

	public static WebApplicationContext beans() {
		// Throws if the servlet context holds no Spring root context, so start must have run
		// first.
		return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext());
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/**
	 * A GET, or a form POST when a body is given, in UTF-8 with no charset as a browser sends it;
	 * user may be null for no credentials.
	 */
	public static Response request(String path, String user, String pass, String form) throws Exception {
		// A null form sends a GET; otherwise the form is sent as a UTF-8 body with the content
		// type and no charset.
		return request(path, user, pass, "application/x-www-form-urlencoded",
				form == null ? null : form.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A multipart/form-data POST as a browser sends it: name, value pairs, where a value
	 * String[] {file name, content type, content} is a file.
	 */
	public static Response multipart(String path, String user, String pass, Object... fields) throws Exception {
		// A fixed boundary; no field value may contain it.
		String b = "----WebKitFormBoundaryNyxTest";
		StringBuilder body = new StringBuilder();
		// Fields come in name, value pairs, so an odd count throws when it reads fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]);
			if (fields[i + 1] instanceof String[]) {
				String[] file = (String[]) fields[i + 1];
				// For example, "file" with {"a.txt", "text/plain", "hi"} produces a part with
				// filename "a.txt", Content-Type text/plain and the body "hi".
				body.append("\"; filename=\"").append(file[0]).append("\"\r\nContent-Type: ").append(file[1])
						.append("\r\n\r\n").append(file[2]).append("\r\n");
			} else {
				body.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
			}
		}
		// The closing boundary ends with an extra "--".
		body.append("--").append(b).append("--\r\n");
		return request(path, user, pass, "multipart/form-data; boundary=" + b,
				body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Response request(String path, String user, String pass, String type, byte[] form)
			throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
		// Redirects are not followed, so tests see the 3xx code and its Location header.
		con.setInstanceFollowRedirects(false);
		if (user != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
		}
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", type);
			// The body must be written before getResponseCode, which sends the request.
			con.getOutputStream().write(form);
		}
		Response res = new Response();
		res.code = con.getResponseCode();
		res.headers = con.getHeaderFields();
		// For codes of 400 and above the body comes from the error stream, which may be null; the
		// body is then empty.
		InputStream in = res.code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			// Reads in 4 KB blocks until read returns -1.
			for (int n; (n = in.read(b)) > 0;) {
				body.write(b, 0, n);
			}
			in.close();
		}
		res.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
		return res;
	}

	public static class Response {
		public int code;
		public String body;
		public Map<String, List<String>> headers;

		public String header(String name) {
			List<String> v = headers.get(name);
			// Returns only the first value, or null when the header is absent; the name must match
			// the key in the map exactly.
			return v == null ? null : v.get(0);
		}
	}
}
