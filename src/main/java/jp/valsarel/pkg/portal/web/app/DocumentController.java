/*
 * Serves a document-workflow portal: each request is dispatched on its "mode" parameter, or on a
 * URI ending in "<number>.<number>.xsl". Modes open the entry form, preview stored XML with a
 * stylesheet link, render that stylesheet with the issuers for the next step, download
 * attachments, save or advance a document, delete it, search it, or list document definitions.
 * Request fields are read from the multipart map built by webUtil, and results go into the status
 * and res maps taken from the superclass ModelAndView. Saving writes "_wf_"-prefixed form fields
 * into the document XML through JXPath, using the nested factory to create missing elements.
 */
package jp.valsarel.pkg.portal.web.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.pkg.portal.db.model.NDocument;
import jp.valsarel.pkg.portal.db.model.NDocumentAttatchment;
import jp.valsarel.pkg.portal.db.model.NDocumentDefine;
import jp.valsarel.pkg.portal.db.model.NDocumentDefineIssuer;
import jp.valsarel.pkg.portal.db.model.NDocumentDefineIssuer.IssuerAction;
import jp.valsarel.pkg.portal.db.model.NDocumentDefineIssuer.IssuerCondition;
import jp.valsarel.pkg.portal.db.model.NDocumentIssuer;
import jp.valsarel.pkg.portal.db.model.NDocumentIssuer.NDocumentIssuerUser;
import jp.valsarel.pkg.sso.web.SsoController;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Portal's Doucument Controller.
 *
 *
 */
public class DocumentController extends SsoController {

    /** ドキュメントXSLパスを解析。 */
    private final Pattern XSL_PATH_PARSE = Pattern.compile("([0-9]+)\\.([0-9]+)\\.xsl$");

    /**
     * Mode checks run before the XSL path check, so a URI ending in ".xsl" that also carries a
     * known mode is handled by that mode's branch. Branches that write the response themselves
     * return null so no view is rendered; the others return mv for the view.
     */
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = super.handleRequestInternal(request, response);
        Access access = super.getPersonalAccess(request);
        // The request is parsed with a size argument of 512 * 1024 = 524288; every branch reads
        // its parameters and uploaded FileItem values from the resulting map.
        Map<String, Object> req = webUtil.uploadFile(request, 512 * 1024);
        Map<String, String> status = this.getStatus(mv);
        Map<String, Object> res = this.getRes(mv);
        NyxSetting nyxMgr = this.getSettingManager(mv);
        // For "/app/wf/doc12.0.xsl" the pattern gives group 1 "12" (definition id) and group 2 "0"
        // (document id); find() is only called later in the branch chain.
        Matcher xslPathMatch = XSL_PATH_PARSE.matcher(request.getRequestURI());


        // Without a signed-in SSO user, no branch can run its access-checked loads, so the request
        // ends with an information status.
        if (access.getSelf() == null) {
            status.put("status", "Infomation");
            status.put("message", "SSOデータベースが初期化されていません。");
            return mv;
        }

        NManager<NDocument> nManager = NManagerFactory.getNManager(NDocument.class);
        if ("add".equals(req.get("mode"))) {
            NDocument doc = new NDocument();
            ConditionList cond = new ConditionList();
            cond.setOrderby("document_define_category,document_define_name");
            List<NDocumentDefine> def = OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class, cond, true, 0, -1);
            mv.getModel().put("def", def);
            mv.getModel().put("doc", doc);
            return mv;

        } else if ("addpre".equals(req.get("mode"))) {
            response.setContentType("application/xml");
            PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The stylesheet link uses document id 0, which the XSL branch treats as a new,
            // unsaved document built from definition document_define_id.
            out.println("<?xml-stylesheet href=\"" + nyxMgr.getSettingValue("base_app_url") + "/app/wf/doc" + req.get("document_define_id") + ".0.xsl\" type=\"text/xsl\" ?>");
            out.println("<document/>");
            // The XML was written straight to the response, so null tells Spring MVC that no view
            // should be rendered.
            return null;

        } else if ("editpre".equals(req.get("mode"))) {
            response.setContentType("application/xml");
            long documentId = webUtil.numUtil.parseLong(req.get("edit_document_id"));
            NDocument doc = OnDemandLoadModelFactory.loadInstance(NDocument.class, "document_id", documentId, access, false);

            Document dom = webUtil.domUtil.parseDocument(doc.getDocument());

            // The stylesheet URL carries both ids, e.g. definition 3 and document 15 give
            // ".../app/wf/doc3.15.xsl", which the XSL branch parses to load this stored document.
            webUtil.domUtil.setXmlStylesheet(dom, nyxMgr.getSettingValue("base_app_url") + "/app/wf/doc" + doc.getDocumentDefineId() + "." + doc.getDocumentId() + ".xsl");
            // Marks the DOM standalone before it is serialized to the response stream.
            dom.setXmlStandalone(true);
            webUtil.domUtil.toWrite(dom, response.getOutputStream());
            return null;

        } else if (xslPathMatch.find()) {
            long documentDefineId = webUtil.numUtil.parseLong(xslPathMatch.group(1));
            long documentId = webUtil.numUtil.parseLong(xslPathMatch.group(2));
            NDocumentDefine def = OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class, "document_define_id", documentDefineId, access, true);
            NDocument doc;
            // A document id above 0 loads the stored document; 0 builds an unsaved one at step 0,
            // named after the definition, so the form can be rendered before the first save.
            if (documentId > 0) {
                doc = OnDemandLoadModelFactory.loadInstance(NDocument.class, "document_id", documentId, access, false);
            } else {
                doc = OnDemandLoadModelFactory.newInstance(NDocument.class);
                doc.setDocumentName(def.getDocumentDefineName());
                doc.setStep(0);
                doc.setDocumentDefine(def);
            }
            Set<IssuerAction> issuerActions = new HashSet<IssuerAction>();
            Map<IssuerAction, Set<User>> issuers = new HashMap<IssuerAction, Set<User>>();
            // Only definition issuers numbered one above the current step are kept; a document at
            // step 0 shows issuers numbered 1. Users are grouped per action, so several issuer
            // rows with the same action share one set.
            for (NDocumentDefineIssuer issuer : def.getIssuers()) {
                if (doc.getStep() + 1 != issuer.getNumber()) {
                    continue;
                }
                IssuerAction act = IssuerAction.get(issuer.getIssuerAction());
                issuerActions.add(act);
                if (!issuers.containsKey(act)) {
                    issuers.put(act, new HashSet<User>());
                }
                Set<User> users = issuers.get(act);
                IssuerCondition cond = IssuerCondition.get(issuer.getIssuerCondition());
                // ALL_USER adds a single placeholder entry named by the condition's description,
                // with a random id, instead of loading users.
                if (cond == IssuerCondition.ALL_USER) {
                    User user = new User();
                    user.setUserId(webUtil.textUtil.random());
                    user.setUserName(IssuerCondition.ALL_USER.getDesc());
                    users.add(user);
                } else {
                    // Every other condition is resolved against the issuer's context and the
                    // current user by loadIssuerUsers.
                    Set<User> us = this.loadIssuerUsers(issuer.getIssuerCondition(), issuer.getContextCode(), (User) access.getSelf());
                    users.addAll(us);
                }
            }

            Document dom;
            if (doc.getDocument() == null) {
                dom = webUtil.domUtil.createNewDocument();
            } else {
                dom = webUtil.domUtil.parseDocument(doc.getDocument());
            }

            Map<String, String> xpaths = webUtil.domUtil.findXPathedTextNode(dom, "_wf");

            // Each value is passed through nvl, then the "\\r" sequence is replaced with nothing
            // and "\\n" with "<br/>" so stored line breaks show as breaks in the rendered form.
            for (String k : xpaths.keySet()) {
                String v = webUtil.textUtil.nvl(xpaths.get(k));
                v = webUtil.textUtil.replace(v, "\\r", "");
                v = webUtil.textUtil.replace(v, "\\n", "<br/>");
                xpaths.put(k, v);
            }
            // The view gets both the key set for iteration and the full map for value lookup.
            res.put("xpaths", xpaths.keySet());
            res.put("xpathMap", xpaths);
            res.put("doc", doc);
            res.put("def", def);
            res.put("issuers", issuers);
            res.put("issuerActions", issuerActions);
            res.put("xslmode", true);
            res.put("self", access.getSelf());

            res.put("nowdate", webUtil.calUtil.formatCalendar(webUtil.calUtil.getCalendar(), "yyyy/MM/dd"));

            // The model is rendered as an XSL stylesheet, matching the href written by the preview
            // modes.
            response.setContentType("text/xsl");
            return mv;

        } else if ("dldo".equals(req.get("mode"))) {
            String attaId = (String) req.get("down_id");
            String brow = (String) req.get("brow");
            // The attachment is loaded with the current access object, so a download goes through
            // the same access-checked loader as the other branches.
            NDocumentAttatchment atta = OnDemandLoadModelFactory.loadInstance(NDocumentAttatchment.class, "attachment_id", webUtil.numUtil.parseInt(attaId), access, true);
            response.setHeader("Cache-Control", "public");
            response.setHeader("Pragma", "public");
            // The stored size is cast to int for the Content-Length header.
            response.setContentLength((int) atta.getAttachmentSize());
            response.setContentType(atta.getAttachmentContenttype());
            // For brow "IE" the name is URL-encoded as UTF-8, e.g. "a b.pdf" becomes "a+b.pdf";
            // for any other value it is MIME B-encoded in ISO-2022-JP.
            if ("IE".equals(brow)) {
                String dn = URLEncoder.encode(atta.getAttachmentName(), "UTF-8");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + dn + "\"");
            } else {
                String dn = MimeUtility.encodeWord(atta.getAttachmentName(), "ISO-2022-JP", "B");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + dn + "\"");
            }
            webUtil.pipe(atta.getAttachment(), response.getOutputStream());
            return null;

        } else if ("presave".equals(req.get("mode")) || "present".equals(req.get("mode")) || "admit".equals(req.get("mode")) || "commit".equals(req.get("mode"))) {

            long documentId = webUtil.numUtil.parseLong(req.get("document_id"));
            // The id comes from the request; when no row has it, a new document is created with
            // that id at step 0 instead of loading one.
            int count = nManager.queryDataCount(ConditionList.newInstance(NDocument.class, "document_id", documentId));
            NDocument doc;
            if (count > 0) {
                doc = OnDemandLoadModelFactory.loadInstance(NDocument.class, "document_id", documentId, access, false);
            } else {
                doc = OnDemandLoadModelFactory.newInstance(NDocument.class);
                doc.setDocumentId(documentId);
                doc.setStep(0);
            }

            // Present, admit and commit record the current user as an issuer entry numbered with
            // the step before the increment, then advance the step. Example: presenting a step-0
            // document stores an APPLY entry numbered 0 and moves the document to step 1, so the
            // XSL branch then shows definition issuers numbered 2. Presave keeps the step
            // unchanged.
            if ("present".equals(req.get("mode")) || "admit".equals(req.get("mode")) || "commit".equals(req.get("mode"))) {

                NDocumentIssuer issuer = OnDemandLoadModelFactory.newInstance(NDocumentIssuer.class);
                if ("present".equals(req.get("mode"))) {
                    issuer.setIssuerAction(IssuerAction.APPLY.getType());
                } else if ("commit".equals(req.get("mode"))) {
                    issuer.setIssuerAction(IssuerAction.COMMIT.getType());
                } else {
                    // Only "admit" reaches this branch, since the enclosing check allows just
                    // present, admit and commit.
                    issuer.setIssuerAction(IssuerAction.ADMIT.getType());
                }
                issuer.setNumber(doc.getStep());
                NDocumentIssuerUser self = OnDemandLoadModelFactory.newInstance(NDocumentIssuerUser.class);
                User u = (User) access.getSelf();
                self.setUserId(u.getUserId());
                issuer.getUsers().add(self);

                doc.setStep(doc.getStep() + 1);
                doc.getIssuers().add(issuer);
            }

            long documentDefineId = webUtil.numUtil.parseLong(req.get("document_define_id"));
            NDocumentDefine def = OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class, "document_define_id", documentDefineId, access, true);

            doc.setDocumentDefine(def);
            // An empty or missing document_name falls back to the definition's name.
            doc.setDocumentName(webUtil.textUtil.nvl((String) req.get("document_name"), def.getDocumentDefineName()));
            doc.setDocumentContenttype("text/xml");

            Document dom;
            if (doc.getDocument() == null) {
                dom = webUtil.domUtil.createNewDocument();
            } else {
                dom = webUtil.domUtil.parseDocument(doc.getDocument());
            }

            // Lenient mode plus the DocumentFactory lets createPathAndSetValue build elements that
            // the XML does not yet contain instead of failing on a missing path.
            JXPathContext jxpath = JXPathContext.newContext(dom);
            jxpath.setLenient(true);
            jxpath.setFactory(new DocumentFactory());

            for (String k : req.keySet()) {
                if (!k.startsWith("_wf_")) {
                    continue;
                }
                // A key maps to a path by removing "_wf" and turning the remaining underscores
                // into slashes, e.g. "_wf_apply_reason" becomes "/apply/reason"; element names
                // therefore cannot themselves contain underscores.
                String p = k.replace("_wf", "").replace('_', '/');
                jxpath.createPathAndSetValue(p, req.get(k));
            }

            // 添付ファイル (フォームのファイル項目) を文書に追加
            for (Object v : req.values()) {
                // Only uploaded files with content are stored; empty file fields and plain text
                // values are skipped.
                if (!(v instanceof FileItem) || ((FileItem) v).getSize() <= 0) {
                    continue;
                }
                FileItem file = (FileItem) v;
                NDocumentAttatchment atta = OnDemandLoadModelFactory.newInstance(NDocumentAttatchment.class);
                atta.setAttachmentName(file.getName());
                atta.setAttachmentContenttype(file.getContentType());
                atta.setAttachmentSize(file.getSize());
                atta.setAttachment(file.getInputStream());
                doc.getAttachments().add(atta);
            }

            // The edited DOM is serialized into memory so the document content and its byte size
            // are set from the same buffer.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            webUtil.domUtil.toWrite(dom, buf);

            doc.setDocument(new ByteArrayInputStream(buf.toByteArray()));
            doc.setDocumentSize(buf.size());

            // The document with its new issuer entry and attachments is passed to the manager in
            // one save call.
            nManager.save(doc);

            status.put("status", "Successed");
            status.put("message", "登録処理が完了しました。");
            return mv;

        } else if ("deldo".equals(req.get("mode"))) {
            String documentId = (String) req.get("document_id");
            // Loading through the access object before deleting limits deletion to documents this
            // user's access can load.
            NDocument doc = OnDemandLoadModelFactory.loadInstance(NDocument.class, "document_id", webUtil.numUtil.parseInt(documentId), access, false);
            nManager.delete(doc);
            status.put("status", "Successed");
            status.put("message", "削除処理が完了しました。");
            return mv;

        } else if ("searchdo".equals(req.get("mode"))) {
            ConditionList cond = new ConditionList();

            String document_name_search = (String) req.get("document_name_search");
            // The name filter always applies, wrapped in % on both sides for a LIKE match; the
            // enable and definition filters are added only when their parameters are non-empty.
            cond.add(new Condition(NDocument.class, "document_name", "%" + webUtil.textUtil.nvl(document_name_search) + "%", "like"));
            if (!webUtil.textUtil.isEmpty(req.get("enable_search"))) {
                cond.add(new Condition(NDocument.class, "enable", req.get("enable_search")));
            }

            if (!webUtil.textUtil.isEmpty(req.get("document_define_id"))) {
                cond.add(new Condition(NDocument.class, "document_define_id", webUtil.numUtil.parseLong(req.get("document_define_id"))));
            }

            // The page uses the superclass offset and limit, while the row count is queried with
            // the same condition list without paging.
            List<NDocument> document = OnDemandLoadModelFactory.loadInstance(NDocument.class, cond, access, true, this.getOffset(mv), this.getLimit(mv));
            mv.getModel().put("document", document);
            this.setRowcount(mv, nManager.queryDataCount(cond));
            return mv;

        } else {
            // With no recognized mode or XSL path, the definitions are listed by category and name
            // together with every DocumentStatus value.
            ConditionList cond = new ConditionList();
            cond.setOrderby("document_define_category,document_define_name");
            List<NDocumentDefine> def = OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class, cond, true, 0, -1);
            mv.getModel().put("def", def);
            mv.getModel().put("docStatus", NDocument.DocumentStatus.values());
            return mv;
        }
    }

    /**
     * ユーザ値を取得する。
     * @param type 承認区分
     * @param issuerContext IssuerContext
     * @param self SELF
     * @return ユーザーSET
     * @throws NyxException NyxException
     */
    private Set<User> loadIssuerUsers(String type, Context issuerContext, User self) throws NyxException {
        // Maps an issuer condition code to users. ALL_USER unites the issuer context's owners and
        // users. ISSUER_MEMBER and ISSUER_OWNER ignore issuerContext: they query v_context_user
        // for every context containing self and collect those contexts' users or owners.
        // CHOICE_MEMBER and CHOICE_OWNER take users or owners from issuerContext only. Any other
        // code gives an empty set, and duplicates collapse in the HashSet.
        IssuerCondition cond = IssuerCondition.get(type);
        if (cond == IssuerCondition.ALL_USER) {
            Set<User> users = new HashSet<User>();
            users.addAll(issuerContext.getOwner());
            users.addAll(issuerContext.getUser());
            return users;
        } else if (cond == IssuerCondition.ISSUER_MEMBER) {
            Set<User> users = new HashSet<User>();
            NManager<Context> contextManager = NManagerFactory.getNManager(Context.class);
            String sql = "select * from v_context_user where user_id=:userId";
            MapSqlParameterSource source = new MapSqlParameterSource("userId", self.getUserId());
            List<Context> ctxs = contextManager.query(sql, source, self.getAccess(), true, 0, -1);
            for (Context c : ctxs) {
                users.addAll(c.getUser());
            }
            return users;
        } else if (cond == IssuerCondition.ISSUER_OWNER) {
            Set<User> users = new HashSet<User>();
            NManager<Context> contextManager = NManagerFactory.getNManager(Context.class);
            String sql = "select * from v_context_user where user_id=:userId";
            MapSqlParameterSource source = new MapSqlParameterSource("userId", self.getUserId());
            List<Context> ctxs = contextManager.query(sql, source, self.getAccess(), true, 0, -1);
            for (Context c : ctxs) {
                // Each queried context has setCreateSt(true) applied before its owners are read.
                c.setCreateSt(true);
                users.addAll(c.getOwner());
            }
            return users;
        } else if (cond == IssuerCondition.CHOICE_MEMBER) {
            Set<User> users = new HashSet<User>();
            users.addAll(issuerContext.getUser());
            return users;
        } else if (cond == IssuerCondition.CHOICE_OWNER) {
            Set<User> users = new HashSet<User>();
            users.addAll(issuerContext.getOwner());
            return users;
        }
        return new HashSet<User>();
    }


    /**
     * Document要素をJXPathに委譲するためのファクトリ
     *
     */
    private class DocumentFactory extends AbstractFactory {
        /**
         * Called by JXPath when a step of a path being set does not exist. A Document gets a root
         * element only when it has none, so a second root is refused by returning false. An
         * Element parent always gets a new child with the requested name; the index is not used.
         * Returning false for any other parent leaves the path uncreated.
         */
        public boolean createObject(JXPathContext context, Pointer pointer, Object parent, String name, int index) {
            if (parent instanceof Document) {
                Document owner = (Document) parent;
                if (owner.getDocumentElement() == null) {
                    owner.appendChild(owner.createElement(name));
                    return true;
                }
            } else if (parent instanceof Element) {
                Element parentElement = (Element) parent;
                Document owner = parentElement.getOwnerDocument();
                parentElement.appendChild(owner.createElement(name));
                return true;
            }
            return false;
        }
        @Override
        public boolean declareVariable(JXPathContext context, String name) {
            return super.declareVariable(context, name);
        }
    }

}
