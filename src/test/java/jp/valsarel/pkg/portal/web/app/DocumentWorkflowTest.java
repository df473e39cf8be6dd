/*
 * Walks a document type through its lifecycle, one test per stage. The tests run in name order and
 * share static state: start() sets groupCode, a_ sets defineId and b_ sets documentId, so each
 * test depends on the ones before it. def() posts to the definition screen as admin and doc()
 * posts to the document screen as a given user, both through encode(). step() sends a multipart
 * document form, ok() checks for the completion message, and find() pulls an id out of a page.
 */
package jp.valsarel.pkg.portal.web.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

import jp.valsarel.WebApp;
import jp.valsarel.WebApp.Response;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.User;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The work flow screens in their order: the admin defines a type (definition file, index, the
 * steps apply by anyone / admit by a member of a group / commit by its owner); a user files a
 * document of it with an attachment, the group member admits it and the owner commits it, each
 * finding it in the search with its step and status; the attachment downloads. Each issuer lets
 * the next ones see its rows on the address book, as that screen writes grants.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DocumentWorkflowTest {

	/**
	 * The definition file uploaded in a_: a title input whose value is filled from res.xpathMap.
	 * a_ compares the written file with it exactly.
	 */
	private static final String DEF = "<%@ page pageEncoding=\"UTF-8\" %><p>件名 <input type=\"text\" name=\"_wf_document_title\""
			+ " value=\"${res.xpathMap['_wf_document_title']}\"/></p>";
	/**
	 * Completion message that ok() requires on every register page.
	 */
	private static final String OK = "登録処理が完了しました。";
	/**
	 * Issuer chain the search list must show once the document is committed, checked in d_ and g_.
	 */
	private static final String ISSUERS = "APPLY(Filer) ADMIT(Member) COMMIT(Owner)";
	/**
	 * Context code of the group, known only after saveContext; used as the issuer condition's
	 * context and in grants.
	 */
	private static long groupCode;
	/**
	 * Set by a_ from the search listing and used by every later test.
	 */
	private static String defineId;
	/**
	 * Set by b_ from the filer's list; the document that c_ and d_ move forward.
	 */
	private static String documentId;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		WebApp.useOwnUrl();
		User filer = WebApp.user("filer", "Filer");
		User member = WebApp.user("member", "Member");
		User owner = WebApp.user("owner", "Owner");
		WebApp.rule("/app/wf", "admin", "member", "owner", "filer");
		WebApp.rule("/app/address.sv", "member", "owner", "filer");
		// Filer and member are users of the group and owner is its owner, matching the ADMIT by
		// member and COMMIT by owner steps.
		Context group = new Context();
		group.setContextName("accounts");
		group.setContextType(Context.ContextType.GROUP.getValue());
		group.getUser().add(filer);
		group.getUser().add(member);
		group.getOwner().add(owner);
		WebApp.sso().saveContext(group);
		groupCode = group.getContextCode();
	}

	@Test
	public void a_adminDefinesATypeWithItsFileIndexAndIssuerSteps() throws Exception {
		ok(WebApp.multipart("/app/wf/def.sv", "admin", "admin", "mode", "adddo",
				"document_define_id", "0", "document_define_name", "出張申請", "document_define_category", "総務",
				"document_define", new String[] { "trip.jsp", "application/octet-stream", DEF }).body);
		// Searches by part of the name and takes the first id in the listing, which on a fresh
		// database is this type.
		defineId = find(def("mode=searchdo&document_define_name_search=出張"), "document_define_id=(\\d+)");
		assertEquals(DEF, new String(Files.readAllBytes(new File(
				"nyx-home/servlet/webapps/ROOT/WEB-INF/jsp/app/wf/def/" + defineId + ".jsp").toPath()), "UTF-8"));

		// Index A maps the title label to /document/title, which c_ later finds filled in the
		// document XML.
		ok(def("mode=indexdo&document_define_id=" + defineId + "&index_name_A=件名&index_xpath_A=/document/title"));
		// each post repeats the rows already there, as the form does (fresh database: ids 1, 2)
		String apply = "&number_1=1&issuer_action_1=APPLY&issuer_condition_1=ALL_USER";
		String admit = "&number_2=2&issuer_action_2=ADMIT&issuer_condition_2=CHOICE_MEMBER&context_2=" + groupCode;
		issuers("&number_A=1&issuer_action_A=APPLY&issuer_condition_A=ALL_USER");
		issuers(apply + "&number_A=2&issuer_action_A=ADMIT&issuer_condition_A=CHOICE_MEMBER&context_A=" + groupCode);
		issuers(apply + admit + "&number_A=3&issuer_action_A=COMMIT&issuer_condition_A=CHOICE_OWNER&context_A=" + groupCode);

		String page = def("mode=issuer&document_define_id=" + defineId);
		assertTrue(page, page.contains("name=\"number_3\"") && page.contains("value=\"" + groupCode + "\""));
		assertTrue(def("mode=index&document_define_id=" + defineId).contains("/document/title"));
	}

	@Test
	public void b_aUserFilesADocumentWithAnAttachment() throws Exception {
		// The stylesheet name is doc<defineId>.<documentId>.xsl; 0 stands for a document not yet
		// filed.
		assertTrue(doc("filer", "mode=addpre&document_define_id=" + defineId).contains(
				"<?xml-stylesheet href=\"" + WebApp.url("/app/wf/doc" + defineId + ".0.xsl") + "\""));
		Response xsl = WebApp.request("/app/wf/doc" + defineId + ".0.xsl", "filer", "filer", null);
		assertTrue(xsl.header("Content-Type"), xsl.header("Content-Type").startsWith("text/xsl"));
		assertTrue(xsl.body, xsl.body.contains("name=\"_wf_document_title\"") && xsl.body.contains("id=\"present\""));

		// Id "0" makes step() file a new document carrying the receipt.txt attachment.
		step("filer", "present", "0");
		String list = search("filer");
		documentId = find(list, "edit_document_id=(\\d+)");
		// After filing, the list shows step 1, the in-review status and the attachment name.
		assertTrue(list, list.contains(">1<") && list.contains("審査中") && list.contains("receipt.txt"));
		// the group's members and the owner may see the filer's rows
		grant("filer", "&context=" + groupCode + "&user=owner");
	}

	@Test
	public void c_theGroupMemberAdmitsIt() throws Exception {
		// The member's stylesheet shows the member's name, the admit button, and the title 大阪
		// taken from the filed document.
		String xsl = WebApp.request("/app/wf/doc" + defineId + "." + documentId + ".xsl", "member", "member", null).body;
		assertTrue(xsl, xsl.contains("<span>Member</span>") && xsl.contains("id=\"admit\"")
				&& xsl.contains("件名 <input type=\"text\" name=\"_wf_document_title\" value=\"大阪\"/>"));
		step("member", "admit", documentId);
		String list = search("member");
		assertTrue(list, list.contains(">2<") && list.contains("承認済み"));
		String xml = doc("member", "mode=editpre&edit_document_id=" + documentId);
		assertTrue(xml, xml.contains("doc" + defineId + "." + documentId + ".xsl") && xml.contains("<title>大阪</title>"));
		grant("member", "&user=owner");
	}

	@Test
	public void d_theGroupOwnerCommitsIt() throws Exception {
		String xsl = WebApp.request("/app/wf/doc" + defineId + "." + documentId + ".xsl", "owner", "owner", null).body;
		assertTrue(xsl, xsl.contains("<span>Owner</span>") && xsl.contains("id=\"commit\""));
		step("owner", "commit", documentId);
		String list = search("owner");
		assertTrue(list, list.contains(">3<") && list.contains("決済済み") && list.contains(ISSUERS));
	}

	@Test
	public void e_theAttachmentDownloadsWithItsNameAndType() throws Exception {
		// Takes the download id of the attachment from the filer's list.
		String id = find(search("filer"), "down_id=(\\d+)");
		for (String user : new String[] { "member", "owner" }) {
			// Member and owner can download only because of the grants made in b_ and c_.
			assertEquals("train 13000 yen", WebApp.request("/app/wf/doc.sv?mode=dldo&down_id=" + id, user, user, null).body);
		}
		Response res = WebApp.request("/app/wf/doc.sv?mode=dldo&down_id=" + id, "filer", "filer", null);
		assertEquals("train 13000 yen", res.body);
		assertEquals("text/plain", res.header("Content-Type"));
		// The header is decoded with MimeUtility.decodeText so the check works even if the
		// filename is MIME-encoded.
		assertEquals("attachment; filename=\"receipt.txt\"", MimeUtility.decodeText(res.header("Content-Disposition")));
	}

	@Test
	public void f_typesAreListedInCategoryOrderAndPaged() throws Exception {
		ok(WebApp.multipart("/app/wf/def.sv", "admin", "admin", "mode", "adddo", "document_define_id", "0",
				"document_define_name", "休暇届", "document_define_category", "一般").body);
		// With no form the document screen lists the types; the type in category 一般 must come
		// before the one in 総務.
		String page = doc("filer", null);
		assertTrue(page, page.indexOf("休暇届") < page.indexOf("出張申請"));
		String second = def("mode=searchdo&offset=1&limit=1");
		// Counts the edit links: one link splits the page into 2 parts, giving 1.
		assertEquals(second, 1, second.split("mode=edit&amp;").length - 1);
	}

	@Test
	public void g_deletingAnotherDocumentKeepsTheIssuersOfTheFirst() throws Exception {
		// Files a second document of the same type.
		step("filer", "present", "0");
		// Removes the first document's link, including its closing quote so that id 1 does not cut
		// into id 12, and then takes the other document's id.
		String second = find(search("filer").replace("edit_document_id=" + documentId + "\"", ""), "edit_document_id=(\\d+)\"");
		doc("filer", "mode=deldo&document_id=" + second);
		String list = search("owner");
		// After the delete, the owner still sees the first document's full issuer chain, and the
		// deleted one is gone.
		assertTrue(list, list.contains(ISSUERS) && !list.contains("edit_document_id=" + second + "\""));
	}

	@Test
	public void h_anAttachmentOverTheLimitIsRefusedNotReadAsAnEmptyForm() throws Exception {
		// A 600 KiB attachment must get a 500 response, not a page treated as an empty form.
		char[] big = new char[600 * 1024];
		Arrays.fill(big, 'x');
		assertEquals(500, WebApp.multipart("/app/wf/doc.sv", "filer", "filer", "mode", "present", "document_id", "0",
				"document_define_id", defineId, "document_name", "出張旅費", "_wf_document_title", "大阪",
				"attachment", new String[] { "big.txt", "text/plain", new String(big) }).code);
	}

	/** the user lets others see its rows on the address book */
	private static void grant(String user, String grants) throws Exception {
		// Edits the user's own address book entry; the extra parameters carry the context or user
		// to grant.
		String page = WebApp.request("/app/address.sv", user, user, "mode=editdo&user_id=" + user + grants).body;
		assertTrue(page, page.contains("変更処理が完了しました。"));
	}

	private static void issuers(String rows) throws Exception {
		ok(def("mode=issuerdo&document_define_id=" + defineId + rows));
	}

	private static void step(String user, String mode, String id) throws Exception {
		// A new document ("0") carries the receipt; other steps send an empty file part with no
		// name.
		ok(WebApp.multipart("/app/wf/doc.sv", user, user, "mode", mode, "document_id", id,
				"document_define_id", defineId, "document_name", "出張旅費", "_wf_document_title", "大阪",
				"attachment", id.equals("0") ? new String[] { "receipt.txt", "text/plain", "train 13000 yen" }
						: new String[] { "", "application/octet-stream", "" }).body);
	}

	private static void ok(String page) {
		assertTrue(page, page.contains(OK));
	}

	private static String search(String user) throws Exception {
		return doc(user, "mode=searchdo&document_name_search=出張&document_define_id=" + defineId);
	}

	private static String def(String form) throws Exception {
		return WebApp.request("/app/wf/def.sv", "admin", "admin", encode(form)).body;
	}

	private static String doc(String user, String form) throws Exception {
		return WebApp.request("/app/wf/doc.sv", user, user, encode(form)).body;
	}

	/**
	 * Splits on & and on the first =, and URL-encodes only the value as UTF-8; for example "a=x y"
	 * becomes "a=x+y". A null form stays null, so the request carries no form.
	 */
	private static String encode(String form) throws Exception {
		if (form == null) {
			return null;
		}
		StringBuilder ret = new StringBuilder();
		for (String kv : form.split("&")) {
			String[] p = kv.split("=", 2);
			ret.append(ret.length() > 0 ? "&" : "").append(p[0]).append('=')
					.append(p.length > 1 ? URLEncoder.encode(p[1], "UTF-8") : "");
		}
		return ret.toString();
	}

	/**
	 * Fails with the page as the message if nothing matches; otherwise returns group 1 of the
	 * first match.
	 */
	private static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}
}
