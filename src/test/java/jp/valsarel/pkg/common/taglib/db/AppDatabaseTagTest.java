/*
 * Drives the forum page through requests made as the admin or guest user, checking that posted
 * rows show up, that a failing statement or init leaves no rows and does not spoil later requests,
 * and that the forum tags show their marks by user. The class setup starts the application, adds
 * the guest user and allows /forum.jsp to admin and guest before any test runs. page() asserts a
 * 200 and returns the body, post() builds a post form for it, and swc() fetches the database bean
 * so tests can query the tables directly.
 */
package jp.valsarel.pkg.common.taglib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import jp.valsarel.WebApp;
import jp.valsarel.pkg.swc.db.SwcManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application database tags and the forum tags on the example page (src/test/webapp/forum.jsp),
 * through the gate, each page rendered more than once by the pooled handlers.
 */
public class AppDatabaseTagTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebApp.start();
		WebApp.useOwnUrl();
		WebApp.user("guest", "Guest");
		WebApp.rule("/forum.jsp", "admin", "guest");
	}

	private static String page(String user, String form) throws Exception {
		WebApp.Response res = WebApp.request("/forum.jsp", user, user, form);
		// The body is the failure message, so a wrong status shows the page that caused it.
		assertEquals(res.body, 200, res.code);
		return res.body;
	}

	private static String post(String user, int id, String status, String text) throws Exception {
		// Values are joined unencoded, so callers pass text already URL-encoded, as the second
		// post in the first test does.
		return page(user, "post_id=" + id + "&post_status=" + status + "&post_text=" + text);
	}

	private static SwcManager swc() {
		return (SwcManager) WebApp.beans().getBean("swcManager");
	}

	@Test
	public void pageCreatesItsTablesOnceAndListsTheRowsItAdds() throws Exception {
		// Rendering twice before posting shows that a second render does not fail while creating
		// the tables again.
		page("admin", null);
		page("admin", null);
		post("admin", 10, "view", "first");
		assertTrue(page("admin", null).contains("first"));
		// the reused sql handlers bind only this request's parameters
		assertFalse(post("admin", 11, "view", URLEncoder.encode("二つ目の投稿", "UTF-8")).contains("id=\"failed\""));
		String body = page("admin", null);
		assertTrue(body, body.contains("first") && body.contains("二つ目の投稿"));
	}

	@Test
	public void failingStatementRollsBackWithoutSpoilingTheNextRequest() throws Exception {
		// Guest files post 20 first, so the admin's post with the same id fails and must leave no
		// view row for the admin.
		post("guest", 20, "view", "original");
		String body = post("admin", 20, "view", "again");
		assertTrue(body, body.contains("id=\"failed\""));
		assertFalse(body.contains("again"));
		assertTrue(swc().loadList("select * from forum_post_viewinfo where post_id=? and user_id=?",
				20, "admin").isEmpty());
		// A fresh id must succeed on the next request after the failure.
		body = post("admin", 21, "view", "after");
		assertFalse(body, body.contains("id=\"failed\""));
		assertTrue(body.contains("after"));
	}

	@Test
	public void failingInitRollsBackItsTransaction() throws Exception {
		// Renders the forum page first so its tables exist before the failing init request.
		page("admin", null);
		assertEquals(500, WebApp.request("/dbtags.jsp?m=init", "admin", "admin", null).code);
		// the transaction's insert is rolled back, not left holding its lock
		assertTrue(swc().loadList("select * from forum_post where post_id=?", 90).isEmpty());
	}

	@Test
	public void dateTimeParamIsWrittenWithItsTime() throws Exception {
		page("admin", null);
		// The space in the time is sent as %20; the stored value must keep 10:30, not only the
		// date.
		assertEquals(200, WebApp.request("/dbtags.jsp?m=date&at=2026/12/18%2010:30:00", "admin", "admin", null).code);
		assertEquals("2026-12-18 10:30:00.0", String.valueOf(swc().loadList(
				"select last_update from forum_forum where forum_id=1").get(0).get("last_update")));
	}

	@Test
	public void forumTagsShowTheirBodiesByTheUsersRights() throws Exception {
		post("guest", 30, "viewonly", "stiked");
		// Marks every post as read by guest, so the guest page is expected to show the all-read
		// mark.
		swc().update("insert into forum_post_viewinfo(post_id, user_id) select post_id, 'guest' from forum_post");
		// alternating users: the pooled forum handlers check each request's own user
		for (int i = 0; i < 2; i++) {
			String admin = page("admin", null);
			assertFalse(admin, admin.contains("id=\"noadd\"") || admin.contains("id=\"noedit\""));
			assertFalse(admin.contains("id=\"allread\""));
			assertTrue(admin.contains("(viewonly) stiked"));
			String guest = page("guest", null);
			assertTrue(guest, guest.contains("id=\"noadd\"") && guest.contains("id=\"noedit\""));
			assertTrue(guest.contains("id=\"allread\""));
			assertTrue(guest.contains(">guest<"));
		}
	}
}
