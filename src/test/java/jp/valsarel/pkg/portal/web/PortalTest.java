/*
 * Tests the portal screens and the tag-library dialogs as they answer through the gate. Setup
 * starts a GreenMail SMTP server on a free port and points the mail settings at it. It adds four
 * users to seeded auth rule 1 and gives two of them a mail address. It adds two of the web app's
 * own screens as the rule's apps and saves a group context with two members. Tests then request
 * pages as those users, whose passwords equal their ids, and check rendered HTML, SSO data and
 * received mail. Several tests change shared data: menu order, one user's password, the notices
 * and a user's address grants.
 */
package jp.valsarel.pkg.portal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import jp.valsarel.WebApp;
import jp.valsarel.WebApp.Response;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.model.PortalMenu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The portal screens and the dialogs of the tag library, as their URLs answer through the gate:
 * users in the seeded auth rule (trigger /) whose apps are two of the web app's own screens.
 */
public class PortalTest {

	private static GreenMail smtp;
	/**
	 * Acts as the seeded admin with personal-admin rights. It is passed to loadAuth and to each
	 * saveUser call made by the ext helper.
	 */
	private static PersonalAccess access = new PersonalAccess();
	/**
	 * Code of the group holding hana and jiro. The sender of the notice, taro, is not in it.
	 */
	private static long team;

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		WebApp.useOwnUrl();
		// dynamicPort lets the server pick a free port, which is then read back and written into
		// the mail settings.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		NyxManager nyx = (NyxManager) WebApp.beans().getBean("nyxManager");
		nyx.setSettingValue("base_app_smtp_host", "127.0.0.1");
		nyx.setSettingValue("base_app_smtp_port", String.valueOf(smtp.getSmtp().getPort()));
		// The two setting values are only in effect for mail after saveSetting stores them.
		nyx.saveSetting();

		access.setSelf(WebApp.sso().loadUser("admin"));
		access.setPersonalAdmin(true);
		Auth auth = WebApp.sso().loadAuth(1, access);
		// pw is the only user whose password changes (in the password test), so the others keep
		// password = id.
		for (String id : new String[] {"taro", "hana", "jiro", "pw"}) {
			auth.getUser().add(WebApp.user(id, id + " san"));
		}
		ext("taro", "email", "taro@example.com", null);
		ext("hana", "email", "hana@example.com", null);
		// hana shows her id and name to everyone, not her mail address
		ext("hana", "self", "", "open");
		auth.getAppSiteId().add(WebApp.site("app", "http", "127.0.0.1", WebApp.port, "/app/notice.sv"));
		auth.getAppSiteId().add(WebApp.site("app", "http", "127.0.0.1", WebApp.port, "/app/address.sv"));
		auth.setValidTicket(true);
		WebApp.sso().saveAuth(auth);

		Context context = new Context();
		context.setContextName("team");
		context.setContextType("group");
		context.getUser().add(WebApp.sso().loadUser("hana"));
		context.getUser().add(WebApp.sso().loadUser("jiro"));
		WebApp.sso().saveContext(context);
		team = context.getContextCode();
	}

	@AfterClass
	public static void tearDown() {
		smtp.stop();
	}

	/**
	 * Loads the user, puts one extra field under its own name and saves the user as the admin.
	 * modify is null for a plain value.
	 */
	private static void ext(String id, String name, String value, String modify) throws Exception {
		User user = WebApp.sso().loadUser(id);
		Ext ext = new Ext();
		ext.setFieldName(name);
		ext.setFieldValue(value);
		ext.setFieldModify(modify);
		user.getExt().put(name, ext);
		WebApp.sso().saveUser(user, access);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** the top page, at / */
	private static String portal(String user) throws Exception {
		// The status check carries the body as its message, so a failing page shows what came
		// back.
		Response res = WebApp.request("/", user, user, null);
		assertEquals(res.body, 200, res.code);
		return res.body;
	}

	/**
	 * Returns group 1 of the first match. The regex is the failure message when nothing matches.
	 */
	private static String first(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@Test
	public void topPageListsTheUsersMenusAndOpensTheFirst() throws Exception {
		String body = portal("taro");
		assertTrue(body, body.contains(">app /app/notice.sv</a>"));
		assertTrue(body, body.contains(">app /app/address.sv</a>"));
		String firstMenu = first("class=\"menu\"><a href=\"([^\"]+)\"", body);
		// The first menu link must equal the iframe's src, so the top page opens that menu.
		assertEquals(firstMenu, first("<iframe name=\"portal_main\" src=\"([^\"]+)\"", body));
	}

	@Test
	public void menuScreenReordersAndHidesMenus() throws Exception {
		assertEquals(200, WebApp.request("/portal/menu.sv", "hana", "hana", null).code);
		List<PortalMenu> menu = WebApp.sso().loadPortalMenu("hana");
		String a = menu.get(0).getDisplayName();
		String b = menu.get(1).getDisplayName();
		// downdo on the first menu swaps it with the second, so b must now appear before a on the
		// top page.
		WebApp.request("/portal/menu.sv", "hana", "hana", "mode=downdo&menu_id=" + menu.get(0).getMenuId());
		String body = portal("hana");
		assertTrue(body, body.indexOf(">" + b + "<") < body.indexOf(">" + a + "<"));

		menu = WebApp.sso().loadPortalMenu("hana");
		assertEquals(b, menu.get(0).getDisplayName());
		// displaydo on b, now first, hides it. The top page must still show a.
		WebApp.request("/portal/menu.sv", "hana", "hana", "mode=displaydo&menu_id=" + menu.get(0).getMenuId());
		body = portal("hana");
		assertFalse(body, body.contains(">" + b + "<"));
		assertTrue(body, body.contains(">" + a + "<"));
	}

	@Test
	public void passwordChangedOnPassIsTheOneTheGateAccepts() throws Exception {
		assertTrue(WebApp.request("/portal.sv?mode=pass", "pw", "pw", null).body.contains("name=\"password2\""));
		Response res = WebApp.request("/portal.sv", "pw", "pw", "mode=passdo&password=neu&password2=neu");
		assertTrue(res.body, res.body.contains("class=\"Successed\""));
		// After the change the old password gets 401 and the new one gets 200, so the gate reads
		// the stored password.
		assertEquals(401, WebApp.request("/portal.sv", "pw", "pw", null).code);
		assertEquals(200, WebApp.request("/portal.sv", "pw", "neu", null).code);
	}

	@Test
	public void noticeToAGroupReachesEachMemberOnceAndByMail() throws Exception {
		Response res = WebApp.request("/app/notice.sv", "taro", "taro", "mode=adddo&title=" + enc("会議")
				+ "&message=" + enc("3時から") + "&context=" + team + "&sendmail=true");
		// jiro has no mail address: listed in the warning, the notice is stored all the same
		assertTrue(res.body, res.body.contains("class=\"Warning.\"") && res.body.contains("(jiro)"));
		for (String member : new String[] {"hana", "jiro"}) {
			// The first top-page load shows the notice in bold. The second load, inside the same
			// loop step, must not contain it, so a notice appears only once per recipient.
			assertTrue(portal(member).contains("<b>会議</b><br/>3時から"));
			assertFalse(portal(member).contains("会議"));
		}
		assertFalse(portal("taro").contains("会議"));
		// a recipient deletes the notice from their list
		String list = WebApp.request("/app/notice.sv?mode=searchdo", "hana", "hana", null).body;
		// The brackets in seq[] are escaped so the regex matches them literally. The captured
		// digits are the notice's sequence number.
		Matcher seq = Pattern.compile("name=\"seq\\[\\]\" value=\"(\\d+)\"").matcher(list);
		assertTrue(list, seq.find());
		WebApp.request("/app/notice.sv", "hana", "hana", "mode=deldo&seq[]=" + seq.group(1));
		assertFalse(WebApp.request("/app/notice.sv?mode=searchdo", "hana", "hana", null).body.contains("会議"));

		// Waits up to 5000 ms for one mail. Exactly one stored message means one recipient got it,
		// since only hana of the two members has an address.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("会議", mails[0].getSubject());
		// the one recipient with an address, in Bcc
		assertNotNull(smtp.getUserManager().getUserByEmail("hana@example.com"));
	}

	@Test
	public void addressSearchFindsUsersAndMasksWhatTheViewerMayNotSee() throws Exception {
		Response res = WebApp.request("/app/address.sv", "jiro", "jiro",
				"mode=searchdo&user_name_search=" + enc("hana"));
		assertTrue(res.body, res.body.contains("user_id=hana"));
		assertFalse(res.body, res.body.contains("user_id=taro"));

		String other = WebApp.request("/app/address.sv?mode=view&user_id=hana", "jiro", "jiro", null).body;
		// jiro sees hana's record with the hidden-data label in place of her mail address. hana
		// sees her own address in an input field.
		assertTrue(other, other.contains("[ 非公開情報 ]"));
		assertFalse(other, other.contains("hana@example.com"));
		String own = WebApp.request("/app/address.sv?mode=view&user_id=hana", "hana", "hana", null).body;
		assertTrue(own, own.contains("value=\"hana@example.com\""));
	}

	@Test
	public void addressBookKeepsEveryGrantAndAnEmptySearchListsUsersInNoGroup() throws Exception {
		Context crew = new Context();
		crew.setContextName("crew");
		crew.setContextType("group");
		WebApp.sso().saveContext(crew);
		// user and context are repeated form fields. Every value must be kept, as the loop below
		// checks for each granted name.
		Response res = WebApp.request("/app/address.sv", "jiro", "jiro", "mode=editdo&user_id=jiro"
				+ "&user=taro&user=hana&user=pw&context=" + team + "&context=" + crew.getContextCode());
		assertTrue(res.body, res.body.contains("変更処理が完了しました。"));
		String own = WebApp.request("/app/address.sv?mode=view&user_id=jiro", "jiro", "jiro", null).body;
		for (String granted : new String[] {"taro san", "hana san", "pw san", "team", "crew"}) {
			assertTrue(own, own.contains(">" + granted + "<"));
		}
		// admin, in no group, sees its own row
		res = WebApp.request("/app/address.sv", "admin", "admin", "mode=searchdo&user_name_search=&context_name_search=");
		assertTrue(res.body, res.body.contains("user_id=admin"));
	}

	@Test
	public void choiceDialogsAnswerTheirSearchAndHoldTheTargetIds() throws Exception {
		String page = WebApp.request("/app/dialog/user_choice.sv?targetMulti=true", "taro", "taro", null).body;
		assertTrue(page, page.contains("id=\"NUserChoiceTag_TARGET\""));
		String found = WebApp.request("/app/dialog/user_choice.sv", "taro", "taro", "mode=search&search_user=hana").body;
		assertTrue(found, found.contains("value=\"hana\""));

		page = WebApp.request("/app/dialog/context_choice.sv?group=true&operator=true&app=false&nested=false",
				"taro", "taro", null).body;
		assertTrue(page, page.contains("id=\"NContextChoiceTag_TARGET\""));
		found = WebApp.request("/app/dialog/context_choice.sv", "taro", "taro",
				"mode=search&search_context=tea&group=true").body;
		assertTrue(found, found.contains("value=\"" + team + "\""));
	}

	@Test
	public void ticketFromTheDialogLetsItsUserInUntilRevoked() throws Exception {
		String url = WebApp.url("/blank.html");
		String page = WebApp.request("/app/dialog/ticket.sv?issueUrl=" + enc(url), "jiro", "jiro", null).body;
		assertTrue(page, page.contains("id=\"NTicketTag_FORM\""));
		// The dialog proposes the ticket's login id in the issue_user_id field. That id is then
		// used as the user name.
		String ticket = first("id=\"issue_user_id\"[^>]* value=\"([^\"]+)\"", page);
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		// Issues the ticket for the /blank.html URL with password tk, starting today for one term.
		Response res = WebApp.request("/app/dialog/ticket.sv", "jiro", "jiro", "mode=issue&issue_user_id="
				+ enc(ticket) + "&modification_value=" + enc(url) + "&password=tk&password2=tk&verify_startdate="
				+ enc(today) + "&verify_term=1&use_memo=m");
		assertTrue(res.body, res.body.contains("class=\"Successed\""));
		assertEquals(200, WebApp.request("/blank.html", ticket, "tk", null).code);
		// The ticket opens only the URL it was issued for. The portal still answers 401.
		assertEquals(401, WebApp.request("/portal.sv", ticket, "tk", null).code);

		WebApp.request("/app/dialog/ticket.sv", "jiro", "jiro", "mode=revoke");
		// After revoke, the same id and password are refused even on the issued URL.
		assertEquals(401, WebApp.request("/blank.html", ticket, "tk", null).code);
	}
}
