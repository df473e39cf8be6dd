/*
 * Drives the SSO administration screens end to end over HTTP as the seeded admin account. Each
 * test posts the same form fields the screens' views send, then reads the returned HTML back with
 * string splitting and regular expressions to check the status message, row counts and field
 * values. The web application is started once for the whole class, so all tests talk to the same
 * running instance, and each test uses its own distinct names and searches by them.
 */
package jp.valsarel.pkg.sso.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.WebApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SSO administration screens (/app/sso/*.sv, /app/unification/user.sv) through the gate as the
 * seeded admin, with the form posts their views send.
 */
public class SsoScreensTest {

	/**
	 * Runs once before any test, starting the application before pointing requests at its own URL,
	 * so every helper below reaches the same started instance.
	 */
	@BeforeClass
	public static void startWebApp() throws Exception {
		WebApp.start();
		WebApp.useOwnUrl();
	}

	/**
	 * Every screen path is prefixed with /app/ and sent with the admin credentials; only the
	 * response body is returned, so screen checks rest on the HTML alone and never on the status
	 * code.
	 */
	private static String post(String path, String form) throws Exception {
		return WebApp.request("/app/" + path, "admin", "admin", form).body;
	}

	/**
	 * Needed for non-ASCII values such as the Japanese names, which would otherwise not survive in
	 * the form or query string; ASCII values elsewhere are written into forms raw.
	 */
	private static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * Query parameters travel inside the path itself, and the form is left null.
	 */
	private static String get(String path) throws Exception {
		return post(path, null);
	}

	/** list rows: each row has its delete form */
	private static int rows(String body) {
		// Splitting with limit -1 keeps trailing empty pieces, so a delete form at the very end of
		// the body still counts: two markers, one of them last, give three pieces and a result of
		// 2, where the default split would drop the last empty piece and give 1.
		return body.split("value=\"deldo\"", -1).length - 1;
	}

	/** the value of the first hidden or text field of that name */
	private static String field(String body, String name) {
		// Pattern.quote is needed because names such as field_value[tel] contain brackets; the
		// name attribute must be followed by exactly one space and the value attribute, and the
		// value is taken up to the next double quote without unescaping.
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(body);
		// Using the field name as the assertion message reports which field was missing; without
		// this check group(1) would throw instead.
		assertTrue(name, m.find());
		return m.group(1);
	}

	private static void status(String body, String message) {
		// Requiring the closing div right after the text matches the screen's status box rather
		// than the same words elsewhere; the whole body becomes the failure message.
		assertTrue(body, body.contains(message + "</div>"));
	}

	@Test
	public void userScreenAddsEditsAndDeletesAUserWithItsExtFields() throws Exception {
		// The empty user name is rejected, so u1 is still free for the next post.
		status(post("sso/user.sv", "mode=adddo&user_id=u1&user_name=&password=p&password2=p"), "ユーザー名が入力されていません。");
		// The *_new parameters add one extra field (tel) together with the user.
		status(post("sso/user.sv", "mode=adddo&user_id=u1&user_name=" + enc("山田") + "&password=p&password2=p&enable=true"
				+ "&field_name_new=tel&field_value_new=123&field_modify_new=open"), "新規登録処理が完了しました。");
		String list = get("sso/user.sv?user_id_search=u1");
		assertEquals(1, rows(list));
		assertTrue(list.contains("山田"));

		// On edit, existing extra fields are posted by name through field_name[] with values keyed
		// as field_value[tel].
		status(post("sso/user.sv", "mode=editdo&user_id=u1&user_name=UserUno&enable=true"
				+ "&field_name[]=tel&field_value[tel]=456&field_modify[tel]=open"), "更新処理が完了しました。");
		// Reading the edit form back proves the rename and the new tel value were stored.
		String edit = get("sso/user.sv?mode=edit&user_id=u1");
		assertEquals("UserUno", field(edit, "user_name"));
		assertEquals("456", field(edit, "field_value[tel]"));

		status(post("sso/user.sv", "mode=deldo&user_id=u1"), "削除処理が完了しました。");
		assertEquals(0, rows(get("sso/user.sv?user_id_search=u1")));
	}

	@Test
	public void userListShowsOnePageOfItsLimit() throws Exception {
		WebApp.user("pager", "Pager");
		// With limit 1, both the first page and the page at offset 1 hold one row; the second page
		// needs at least two users, here pager besides admin.
		assertEquals(1, rows(get("sso/user.sv?limit=1")));
		assertEquals(1, rows(get("sso/user.sv?limit=1&offset=1")));
	}

	@Test
	public void siteScreenAddsEditsAndDeletesASiteWithItsParams() throws Exception {
		status(post("sso/site.sv", "mode=adddo&site_name=&site_type=trigger"), "サイト名が入力されていません。");
		status(post("sso/site.sv", "mode=adddo&site_name=" + enc("大阪") + "&site_type=trigger&site_path=/site1&enable=true"
				+ "&field_name_new=k&field_value_new=v&field_type_new=value"), "新規登録処理が完了しました。");
		// The site list is searched by a form post rather than a query string, with all site types
		// included.
		String list = post("sso/site.sv", "site_type_search=all&site_name_search=" + enc("大阪"));
		assertEquals(list, 1, rows(list));
		assertTrue(list.contains(">大阪<"));
		// The list holds exactly one row, so the first site_id field belongs to the new site.
		String id = field(list, "site_id");
		assertEquals("v", field(get("sso/site.sv?mode=edit&site_id=" + id), "field_value[k]"));

		// Shared base of the edit posts below; only the field type and value differ between them.
		String edit = "mode=editdo&site_id=" + id + "&site_name=Site1b&site_type=trigger&site_path=/site1&enable=true&field_name[]=k";
		// The type losevalue is refused; only the tail of the message is matched.
		status(post("sso/site.sv", edit + "&field_type[k]=losevalue"), "は<br/>選択できません。");
		status(post("sso/site.sv", edit + "&field_type[k]=value&field_value[k]=w"), "更新処理が完了しました。");
		// Searching for Site1 still finds the renamed Site1b.
		assertTrue(get("sso/site.sv?site_type_search=all&site_name_search=Site1").contains("Site1b"));

		status(post("sso/site.sv", "mode=deldo&site_id=" + id), "削除処理が完了しました。");
		assertEquals(0, rows(get("sso/site.sv?site_type_search=all&site_name_search=Site1")));
	}

	@Test
	public void contextScreenAddsEditsAndDeletesAContextWithItsSearches() throws Exception {
		// cu1 is set up so the context can name it as a member and the searches below can find it
		// by a partial name.
		WebApp.user("cu1", "ContextUser");
		status(post("sso/context.sv", "mode=adddo&context_name=&context_type=group"), "コンテキスト名が入力されていません。");
		status(post("sso/context.sv", "mode=adddo&context_name=Ctx1&context_type=group&user=cu1&enable=true"), "新規登録処理が完了しました。");
		String list = get("sso/context.sv?context_name_search=Ctx1");
		assertEquals(1, rows(list));
		String code = field(list, "context_code");
		// Each search mode takes a partial keyword and returns a checkbox carrying the id or code
		// found; the bridge search looks among contexts when context_type is nested.
		assertTrue(get("sso/context.sv?mode=user_search&keyvalue=ContextU").contains("name=\"user\" value=\"cu1\""));
		assertTrue(get("sso/context.sv?mode=owner_search&keyvalue=ContextU").contains("name=\"owner\" value=\"cu1\""));
		assertTrue(get("sso/context.sv?mode=bridge_search&context_type=nested&keyvalue=Ctx1").contains("name=\"bridge\" value=\"" + code + "\""));

		// The edit posts cu1 as owner and no members, and the edit form then shows the owner
		// checked and the membership gone.
		status(post("sso/context.sv", "mode=editdo&context_code=" + code + "&context_name=Ctx1b&context_type=group&owner=cu1&enable=true"), "更新処理が完了しました。");
		String edit = get("sso/context.sv?mode=edit&context_code=" + code);
		assertEquals("Ctx1b", field(edit, "context_name"));
		assertTrue(edit.contains("name=\"owner\" value=\"cu1\" checked"));
		assertFalse(edit.contains("name=\"user\" value=\"cu1\""));

		status(post("sso/context.sv", "mode=deldo&context_code=" + code), "削除処理が完了しました。");
		assertEquals(0, rows(get("sso/context.sv?context_name_search=Ctx1")));
	}

	@Test
	public void authScreenOffersTheSitesAndGroupsAddedOnTheirScreensAndSavesARule() throws Exception {
		// These posts are not checked here; the auth form below proves the sites and group were
		// stored.
		post("sso/site.sv", "mode=adddo&site_name=AuthTrigger&site_type=trigger&site_path=/authrule&enable=true");
		post("sso/site.sv", "mode=adddo&site_name=AuthFailer&site_type=failer&site_path=/failed&enable=true");
		post("sso/context.sv", "mode=adddo&context_name=AuthGroup&context_type=group&enable=true");
		String form = get("sso/auth.sv?mode=add");
		String trigger = field(get("sso/site.sv?site_type_search=all&site_name_search=AuthTrigger"), "site_id");
		String failer = field(get("sso/site.sv?site_type_search=all&site_name_search=AuthFailer"), "site_id");
		// Options read as name followed by the site path in parentheses.
		assertTrue(form.contains("value=\"" + trigger + "\">AuthTrigger (/authrule)</option>"));
		assertTrue(form.contains("value=\"" + failer + "\">AuthFailer (/failed)</option>"));
		String group = get("sso/auth.sv?mode=context_search&keyvalue=AuthGr");
		String code = field(group, "context");
		assertTrue(group.contains("AuthGroup (" + code + ")"));
		assertTrue(get("sso/auth.sv?mode=user_search&keyvalue=Admin").contains("name=\"user\" value=\"admin\""));

		status(post("sso/auth.sv", "mode=adddo&auth_name=&auth_type=BASIC_AUTH"), "権限名が入力されていません。");
		// Besides the group, the rule carries one extra parameter added through the *_new fields.
		status(post("sso/auth.sv", "mode=adddo&auth_name=Rule1&auth_type=BASIC_AUTH&auth_use=sso_forward&trigger_site_id=" + trigger
				+ "&valid_site_id=2&failer_site_id=" + failer + "&inform_site_id=&context=" + code + "&enable=true"
				+ "&field_name_new=PROXY_REQPARAM_CHARENCODE&field_value_new=UTF-8"), "新規登録処理が完了しました。");
		String list = get("sso/auth.sv?auth_name_search=Rule1");
		assertEquals(1, rows(list));
		String id = field(list, "auth_id");
		String edit = get("sso/auth.sv?mode=edit&auth_id=" + id);
		assertTrue(edit.contains("value=\"" + failer + "\" selected"));
		assertTrue(edit.contains("name=\"context\" value=\"" + code + "\" checked"));
		assertEquals("UTF-8", field(edit, "field_value[PROXY_REQPARAM_CHARENCODE]"));

		// The edit names admin as a user and sends no context, and the edit form then shows the
		// user checked and the context no longer checked.
		status(post("sso/auth.sv", "mode=editdo&auth_id=" + id + "&auth_name=Rule1b&auth_type=BASIC_AUTH&auth_use=sso_forward&user=admin&enable=true"),
				"更新処理が完了しました。");
		edit = get("sso/auth.sv?mode=edit&auth_id=" + id);
		assertEquals("Rule1b", field(edit, "auth_name"));
		assertTrue(edit.contains("name=\"user\" value=\"admin\" checked"));
		assertFalse(edit.contains("name=\"context\" value=\"" + code + "\" checked"));

		status(post("sso/auth.sv", "mode=deldo&auth_id=" + id), "削除処理が完了しました。");
		assertEquals(0, rows(get("sso/auth.sv?auth_name_search=Rule1")));
	}

	@Test
	public void userAddedOnTheScreensLogsInThroughTheGateUnderARuleAddedThere() throws Exception {
		// Both sites share the path /blank.html, which the rule below uses as trigger and valid
		// site.
		post("sso/user.sv", "mode=adddo&user_id=gate1&user_name=Gate&password=secret&password2=secret&enable=true");
		post("sso/site.sv", "mode=adddo&site_name=GateTrigger&site_type=trigger&site_path=/blank.html&enable=true");
		post("sso/site.sv", "mode=adddo&site_name=GateValid&site_type=valid&site_path=/blank.html&enable=true");
		String trigger = field(get("sso/site.sv?site_type_search=all&site_name_search=GateTrigger"), "site_id");
		String valid = field(get("sso/site.sv?site_type_search=all&site_name_search=GateValid"), "site_id");
		// Before the rule exists, the gate refuses gate1 even with the right password.
		assertEquals(401, WebApp.request("/blank.html", "gate1", "secret", null).code);

		status(post("sso/auth.sv", "mode=adddo&auth_name=GateRule&auth_type=BASIC_AUTH&auth_use=sso_forward&trigger_site_id=" + trigger
				+ "&valid_site_id=" + valid + "&user=gate1&enable=true"), "新規登録処理が完了しました。");
		// Once the rule names gate1, the right password gets through and a wrong one is still
		// refused.
		assertEquals(200, WebApp.request("/blank.html", "gate1", "secret", null).code);
		assertEquals(401, WebApp.request("/blank.html", "gate1", "wrong", null).code);
	}

	@Test
	public void tieupScreenAddsEditsAndDeletesATieupThatTheAuthFormOffers() throws Exception {
		// Common part of the tieup forms; only the server changes between posts.
		String form = "tieup_type=query&tieup_use=account&tieup_protocol=xmlrpc&enable=true&tieup_name=Tie1";
		status(post("sso/tieup.sv", "mode=adddo&tieup_server=&" + form), "連携サーバーが入力されていません。");
		status(post("sso/tieup.sv", "mode=adddo&tieup_server=http://localhost/x&" + form), "新規登録処理が完了しました。");
		// The code is taken from the first row of the unfiltered list, and the empty list after
		// deletion shows this tieup is the only one there.
		String code = field(get("sso/tieup.sv"), "tieup_code");
		assertTrue(get("sso/auth.sv?mode=add").contains("value=\"" + code + "\">Tie1</option>"));

		status(post("sso/tieup.sv", "mode=editdo&tieup_code=" + code + "&tieup_server=http://localhost/y&" + form), "更新処理が完了しました。");
		assertEquals("http://localhost/y", field(get("sso/tieup.sv?mode=edit&tieup_code=" + code), "tieup_server"));

		status(post("sso/tieup.sv", "mode=deldo&tieup_code=" + code), "削除処理が完了しました。");
		assertEquals(0, rows(get("sso/tieup.sv")));
	}

	@Test
	public void logScreenImportsSearchesCountsAndDeletes() throws Exception {
		Date now = new Date();
		// Timestamp written into each log line, taken from the same moment as the date in the file
		// name.
		String at = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(now);
		// The import reads log files from the logs directory under the working directory, named
		// with the current date.
		File file = new File("logs/nyx.kernel.log." + new SimpleDateFormat("yyyy-MM-dd").format(now) + "-1");
		file.getParentFile().mkdirs();
		// The %s is filled with the user id, giving two loga lines and one logb line.
		String line = "[INFO ] " + at + " : 認証:5ms Type=BASIC_AUTH Use=sso_forward User=%s Client=127.0.0.1"
				+ " Trigger=[GET]/x ValidSite=/x Cause=ok Session=s\n";
		Files.write(file.toPath(), (String.format(line, "loga") + String.format(line, "loga") + String.format(line, "logb"))
				.getBytes(StandardCharsets.UTF_8));
		// Importing consumes the file, which the next check confirms.
		status(post("sso/log.sv", "mode=importdo"), "インポート処理が完了しました。");
		assertFalse(file.exists());

		// Each imported row carries a seq field, so counting them gives the two loga lines.
		assertEquals(2, get("sso/log.sv?auth_user_id_search=loga").split("name=\"seq\"").length - 1);
		// The search log% (sent encoded as log%25) matches both users, and grouping by user id
		// yields a count per user.
		String counts = get("sso/log.sv?group=auth_user_id&auth_user_id_search=log%25");
		// (?s) lets the pattern span lines; it requires the loga cell followed by a count of 2,
		// and the logb cell followed by a count of 1.
		assertTrue(counts, counts.matches("(?s).*>loga</td>\\s*<td[^>]*>2</td>.*>logb</td>\\s*<td[^>]*>1</td>.*"));

		// A single row is deleted by its seq, while searchdeldo below deletes every row matching
		// the search.
		status(post("sso/log.sv", "mode=deldo&seq=" + field(get("sso/log.sv?auth_user_id_search=logb"), "seq")), "削除処理が完了しました。");
		assertFalse(get("sso/log.sv").contains(">logb</td>"));
		status(post("sso/log.sv", "mode=searchdeldo&auth_user_id_search=loga"), "削除処理が完了しました。");
		assertFalse(get("sso/log.sv").contains(">loga</td>"));
	}

	@Test
	public void portalSettingScreenAddsEditsAndDeletesASetting() throws Exception {
		// The empty setting value is rejected, so ps1 is still free for the add that follows.
		status(post("sso/portal_setting.sv", "mode=adddo&name=ps1&value="), "設定値が入力されていません。");
		status(post("sso/portal_setting.sv", "mode=adddo&name=ps1&value=one&enable=true"), "新規登録処理が完了しました。");
		assertEquals(1, rows(get("sso/portal_setting.sv?name_search=ps1")));

		status(post("sso/portal_setting.sv", "mode=editdo&name=ps1&value=two&enable=true"), "更新処理が完了しました。");
		// The setting value is shown in a textarea rather than an input, so field cannot read it.
		assertTrue(get("sso/portal_setting.sv?mode=edit&name=ps1").contains(">two</textarea>"));

		status(post("sso/portal_setting.sv", "mode=deldo&name=ps1"), "削除処理が完了しました。");
		assertEquals(0, rows(get("sso/portal_setting.sv?name_search=ps1")));
	}

	@Test
	public void viewScreenShowsTheCrossViewWithinItsLimits() throws Exception {
		WebApp.user("vu1", "ViewOne");
		WebApp.user("vu2", "ViewTwo");
		post("sso/context.sv", "mode=adddo&context_name=ViewGroup&context_type=group&user=vu1&user=vu2&enable=true");
		String code = field(get("sso/context.sv?context_name_search=ViewGroup"), "context_code");

		String view = get("sso/view.sv?mode=context&context_code=" + code);
		assertTrue(view.contains(">ViewOne</td>") && view.contains(">ViewTwo</td>"));
		// user_limit=1 cuts the member rows of the view to one.
		view = get("sso/view.sv?mode=context&context_code=" + code + "&user_limit=1");
		assertTrue(view.contains(">ViewOne</td>"));
		assertFalse(view.contains(">ViewTwo</td>"));

		// vu1 gets a rule directly and another through ViewGroup, so the user view below lists
		// both.
		WebApp.rule("/viewuser", "vu1");
		long trigger = WebApp.site("trigger", "http", "localhost", WebApp.port, "/viewgroup").getSiteId();
		post("sso/auth.sv", "mode=adddo&auth_name=ViewGroupRule&auth_type=BASIC_AUTH&auth_use=sso_forward&trigger_site_id="
				+ trigger + "&valid_site_id=2&context=" + code + "&enable=true");
		view = get("sso/view.sv?mode=user&user_id=vu1");
		assertTrue(view.contains(">ViewOne</td>") && view.contains(">ViewGroup</td>") && view.contains(">ViewGroupRule</td>"));
		// With auth_limit=1 exactly one BASIC_AUTH cell remains.
		assertEquals(1, get("sso/view.sv?mode=user&user_id=vu1&auth_limit=1").split(">BASIC_AUTH</td>").length - 1);
		assertTrue(get("sso/view.sv").contains("ビューの表示に失敗しました。（モードが指定されていません）"));
	}

	@Test
	public void unifiedUserScreenAddsEditsAndDeletesAUserWithItsGroups() throws Exception {
		post("sso/context.sv", "mode=adddo&context_name=UniGroup&context_type=group&enable=true");
		String code = field(get("sso/context.sv?context_name_search=UniGroup"), "context_code");
		// Starts with & so it can be appended to the id part; the dates bound the account's
		// validity.
		String form = "&user_name=Uni&password=pw1&password2=pw1&verify_startdate=2020/01/01&verify_enddate=2099/12/31&enable=true";
		// A unified user needs a group, so the post without one is rejected.
		status(post("unification/user.sv", "mode=adddo&user_id=uni1" + form), "グループが選択されていません。");
		status(post("unification/user.sv", "mode=adddo&user_id=uni1&mail=uni@example.com&context=" + code + form), "新規登録処理が完了しました。");
		String list = get("unification/user.sv?context_name_search=UniGroup");
		assertEquals(1, rows(list));
		assertTrue(list.contains(">UniGroup<br/>") && list.contains(">uni@example.com</td>"));

		status(post("unification/user.sv", "mode=editdo&user_id=uni1&mail=uni2@example.com&context=" + code
				+ form.replace("Uni&", "Uni2&")), "更新処理が完了しました。");
		String edit = get("unification/user.sv?mode=edit&user_id=uni1");
		assertEquals("Uni2", field(edit, "user_name"));
		assertEquals("uni2@example.com", field(edit, "mail"));
		assertTrue(edit.contains("value=\"" + code + "\" selected=\"true\">UniGroup</option>"));

		status(post("unification/user.sv", "mode=deldo&user_id=uni1"), "削除処理が完了しました。");
		assertEquals(0, rows(get("unification/user.sv?id_search=uni1")));
	}
}
