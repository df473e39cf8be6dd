/*
 * Renders a test page of control, form and dialog tags as admin and as a guest user, both of whom
 * are let in to /tags.jsp by a rule. The tests check which bodies each user sees, the per-user
 * name and the script the form and dialog tags emit.
 */
package jp.valsarel.pkg.common.taglib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.valsarel.WebApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The control, form and dialog tags on a test page (src/test/webapp/tags.jsp), rendered twice by
 * the pooled handlers, for the admin and for a user who is not.
 */
public class TagLibraryTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebApp.start();
		WebApp.useOwnUrl();
		WebApp.user("guest", "Guest");
		WebApp.rule("/tags.jsp", "admin", "guest");
	}

	/**
	 * The user id is also used as the password. query is appended as is, so callers pass it with
	 * its leading "?".
	 */
	private static String page(String user, String query) throws Exception {
		return WebApp.request("/tags.jsp" + query, user, user, null).body;
	}

	@Test
	public void controlTagsShowTheirBodiesByRightsAndValues() throws Exception {
		// Two rounds, so the second render goes through tag handlers reused from the first. Any
		// state left over would show as the wrong body.
		for (int i = 0; i < 2; i++) {
			// An empty v is expected to show the [empty] body, and v=x the [filled] body.
			String admin = page("admin", "?v=");
			assertTrue(admin, admin.contains("[admin]"));
			assertFalse(admin, admin.contains("[not admin]"));
			assertTrue(admin.contains("[empty]"));
			String guest = page("guest", "?v=x");
			assertTrue(guest, guest.contains("[not admin]"));
			assertFalse(guest.contains("[admin]"));
			assertTrue(guest.contains("[filled]"));
		}
	}

	@Test
	public void userNameTagShowsEachVisitorsOwnName() throws Exception {
		assertTrue(page("admin", "").contains("[Administrator]"));
		assertTrue(page("guest", "").contains("[Guest]"));
	}

	@Test
	public void formComponentsQueueTheirScriptOnTheBody() throws Exception {
		String body = page("admin", "");
		assertTrue(body, body.contains("<form id=\"f\" name=\"f\" method=\"post\">"));
		assertTrue(body.contains("<option"));
		assertTrue(body.contains(" value=\"1\" selected=\"true\">one</option>"));
		assertTrue(body.contains("new Ext.form.ComboBox({typeAhead:true"));
		assertTrue(body.contains("Ext.EventManager.onDocumentReady(init, null, false);"));
	}

	@Test
	public void dialogButtonsBindTheirOpenScriptToTheButton() throws Exception {
		String body = page("admin", "");
		assertTrue(body, body.contains("applyTo:'d'"));
		assertTrue(body, body.contains("bot.on('click', function(e){{openDialog('open','/blank.html','',100,100,"));
		assertTrue(body.contains("'#jp_valsarel_pkg_common_taglib_NBodyTag_ELEM','#f','/blank.html'"));
		assertTrue(body.contains(WebApp.url("/app/dialog/user_choice.sv")));
		assertTrue(body.contains("setItems('#t', tgt);"));
	}
}
