/*
 * Manages document definitions: files stored as database records that are also written out as JSP
 * files under the web app's WEB-INF/jsp/app/wf/def directory. At startup, every enabled definition
 * is written to that directory. Each request then branches on its "mode" value to show the add or
 * edit form, download the stored file, save, delete, edit issuer or index rows, or search. Saving
 * a new file also rewrites its JSP, and deleting removes both the record and the JSP. The
 * deployDir field is set during startup and is used by every later write or delete.
 */
package jp.valsarel.pkg.portal.web.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.pkg.portal.db.model.NDocumentDefine;
import jp.valsarel.pkg.portal.db.model.NDocumentDefineIndex;
import jp.valsarel.pkg.portal.db.model.NDocumentDefineIssuer;
import jp.valsarel.pkg.sso.web.SsoController;

import org.apache.commons.fileupload.FileItem;
import org.springframework.beans.BeansException;
import org.springframework.web.servlet.ModelAndView;

public class DocumentDefineController extends SsoController {

	/**
	 * Target directory for the "<id>.jsp" copies; set once in initApplicationContext and read by
	 * deployDocDef and undeployDocDef.
	 */
	private File deployDir;
	
	/**
	 * Creates the deploy directory and writes each definition whose enable column is "t" before
	 * any request arrives. Any failure is only logged, so startup goes on and some JSP files may
	 * be left unwritten.
	 */
	@Override
	protected void initApplicationContext() throws BeansException {
		ServletContext ctx = getServletContext();
		deployDir = new File(ctx.getRealPath("/WEB-INF/jsp/app/wf/def/"));
		ConditionList cond = new ConditionList();
		cond.add(new Condition("enable", "enable", "t"));
		try {
			deployDir.mkdirs();
			List<NDocumentDefine> defs = OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class, cond, true, 0, -1);
			for (NDocumentDefine def : defs) this.deployDocDef(def);
		} catch (Exception e) {
			NyxException.logger.error(e.getMessage(), e);
		}
		super.initApplicationContext();
	};

	/**
	 * Every branch returns the view from the base controller with model or status entries added,
	 * except "dldo", which writes the response body itself.
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
        ModelAndView mv = super.handleRequestInternal(request, response);
		Access access = super.getPersonalAccess(request);
		// Parses the request into a map whose values are either strings or FileItem objects for
		// uploaded files.
		Map<String,Object> req = webUtil.uploadFile(request, 512*1024);  //最大サイズ=512k
		Map<String,String> status = this.getStatus(mv);
		// Without a self record in SSO, the request stops here and no mode is processed.
		if(access.getSelf()==null){
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		
		// The issuer action and condition choices go into the model for every mode, so any form
		// can list them.
		mv.getModel().put("issuerAction", NDocumentDefineIssuer.IssuerAction.values());
		mv.getModel().put("issuerCondition", NDocumentDefineIssuer.IssuerCondition.values());
		
		NManager<NDocumentDefine> nManager = NManagerFactory.getNManager(NDocumentDefine.class);

		if("add".equals(req.get("mode"))){
			
			NDocumentDefine doc = new NDocumentDefine();
			mv.getModel().put("doc", doc);
			return mv;
			
		}else if("dldo".equals(req.get("mode"))){

			// Download branch; "down_id" selects the record, and "brow" chooses how the file name
			// is encoded.
			String documentDefineId = (String)req.get("down_id");
			String brow = (String) req.get("brow");
			NDocumentDefine doc = (NDocumentDefine)
				OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class
														, "document_define_id"
														, webUtil.numUtil.parseInt(documentDefineId)
														, access
														, true);
			response.setHeader("Cache-Control", "public");
			response.setHeader("Pragma", "public"); 
			// The stored size is cast to int for the Content-Length header.
			response.setContentLength((int)doc.getDocumentDefineSize());
			response.setContentType(doc.getDocumentDefineContenttype());
			// For "IE", the name is URL-encoded in UTF-8, so "a b.txt" is sent as "a+b.txt".
			// Otherwise it is sent as a MIME encoded word in ISO-2022-JP with base64 ("B")
			// encoding.
			if("IE".equals(brow)){
				String dn = URLEncoder.encode(doc.getDocumentDefineName(), "UTF-8");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + dn + "\"");
			}else{
				String dn = MimeUtility.encodeWord(doc.getDocumentDefineName(), "ISO-2022-JP", "B");  
				response.setHeader("Content-Disposition", "attachment; filename=\"" + dn + "\"");
			}
			webUtil.pipe(doc.getDocumentDefine(), response.getOutputStream());
			// Returning null means no view is rendered, because the file bytes are already in the
			// response.
			return null;
			
		}else if("edit".equals(req.get("mode")) 
		 || "index".equals(req.get("mode")) 
		 || "issuer".equals(req.get("mode"))){

			// Form branches load with a last argument of true, as the startup and search loads do.
			// The branches that change and save a record pass false.
			String documentDefineId = (String)req.get("document_define_id");
			NDocumentDefine doc = (NDocumentDefine)
				OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class
														, "document_define_id"
														, webUtil.numUtil.parseInt(documentDefineId)
														, access
														, true);
			mv.getModel().put("doc", doc);
			return mv;
			
		}else if("adddo".equals(req.get("mode")) 
		 || "editdo".equals(req.get("mode"))){
			
			NDocumentDefine doc;
			if("editdo".equals(req.get("mode"))){
				String documentDefineId = (String)req.get("document_define_id");
				doc = (NDocumentDefine)
				OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class
														, "document_define_id"
														, webUtil.numUtil.parseInt(documentDefineId)
														, access
														, false);
			}else{
				// For "adddo", the new record takes its id from the request, not from the
				// database.
				doc = (NDocumentDefine)OnDemandLoadModelFactory.newInstance(NDocumentDefine.class);
				String documentDefineId = (String)req.get("document_define_id");
				doc.setDocumentDefineId(webUtil.numUtil.parseLong(documentDefineId));
			}
			
			String documentDefineName = (String)req.get("document_define_name");
			String documentDefineCategory = (String)req.get("document_define_category");
			
			doc.setDocumentDefineName(documentDefineName);
			doc.setDocumentDefineCategory(documentDefineCategory);
			
			FileItem documentDefine = (FileItem)req.get("document_define");
			// Content, type and size are replaced only when a non-empty file is uploaded.
			// Otherwise only the name and category change, and the JSP is not rewritten.
			if(documentDefine!=null && documentDefine.getSize()>0){
				doc.setDocumentDefine(documentDefine.getInputStream());
				doc.setDocumentDefineContenttype(documentDefine.getContentType());
				long docSize = documentDefine.getSize();
                // The limit comes from the kernel_blobheap_maxsize setting, with 1048576 as the
                // fallback. The test uses >=, so a file of exactly 1048576 bytes is rejected.
                long maxSize = webUtil.numUtil.parseLong(this.getSettingManager(mv).getSettingValue("kernel_blobheap_maxsize"), (long)1048576);
				doc.setDocumentDefineSize(docSize);
                if(docSize>0 && docSize>=maxSize)
                    throw new NyxException("The size of the up-loading file exceeded kernel_blobheap_maxsize. DocSize=" + docSize + ",kernel_blobheap_maxsize=" + maxSize);
				// Marking at the start, with a read limit equal to the full size, lets reset
				// rewind the stream after nManager.save has read it.
				doc.getDocumentDefine().mark((int)doc.getDocumentDefineSize());
			}
			
			nManager.save(doc);
			if(documentDefine!=null && documentDefine.getSize()>0){
				// The stream is rewound to the mark, so deployDocDef writes the same bytes that
				// were just saved.
				doc.getDocumentDefine().reset();
				deployDocDef(doc);
			}
			
			status.put("status", "Successed");
			status.put("message", "登録処理が完了しました。");
			return mv;
		
		}else if("deldo".equals(req.get("mode"))){
			
			String documentDefineId = (String)req.get("document_define_id");
			NDocumentDefine doc = (NDocumentDefine)
				OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class
														, "document_define_id"
														, webUtil.numUtil.parseInt(documentDefineId)
														, access
														, false);
			// The record is deleted before its JSP file is removed.
			nManager.delete(doc);
			undeployDocDef(doc);
			status.put("status", "Successed");
			status.put("message", "削除処理が完了しました。");
			return mv;
			
		}else if("issuerdo".equals(req.get("mode"))
			 || "indexdo".equals(req.get("mode"))){

			String documentDefineId = (String)req.get("document_define_id");
			NDocumentDefine doc = (NDocumentDefine)
				OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class
														, "document_define_id"
														, webUtil.numUtil.parseInt(documentDefineId)
														, access
														, false);

			if("issuerdo".equals(req.get("mode"))){

				// Form fields for existing issuers carry the issuer id as a suffix: issuer 7 reads
				// number_7, issuer_action_7, issuer_condition_7, context_7 and del_7. A missing
				// number becomes 0.
				for(NDocumentDefineIssuer issuer: doc.getIssuers()){
					long issuer_id = issuer.getDocumentDefineIssuerId();
					int number = webUtil.numUtil.parseInt((String)req.get("number_"+issuer_id), 0);
					String issuerAction = (String)req.get("issuer_action_"+issuer_id);
					String issuerCondition = (String)req.get("issuer_condition_"+issuer_id);
					String context = (String)req.get("context_"+issuer_id);
					String del = (String)req.get("del_"+issuer_id);
					// A del value of "del" only flags the row with setSessionDisable; its other
					// fields are left as they were.
					if("del".equals(del)){
						issuer.setSessionDisable(true);
					}else{
						// A condition that requires a context, sent with an empty context, ends
						// the request with an Error status before nManager.save. No change from
						// this request is saved.
						if(NDocumentDefineIssuer.IssuerCondition.get(issuerCondition).isChoiceContext() && webUtil.textUtil.isEmpty(context)){
							status.put("status", "Error");
							status.put("message", "グループが選択されていません。");
							return mv;
						}
						issuer.setNumber(number);
						issuer.setIssuerAction(issuerAction);
						issuer.setIssuerCondition(issuerCondition);
						issuer.setContextCodeInt(webUtil.numUtil.parseLong(context));
					}
				}
					
				// Only one new issuer row, with suffix "A", is read per request. It is skipped
				// when its condition is empty.
				for(String issuer_id: new String[]{"A"}){
					NDocumentDefineIssuer issuer = (NDocumentDefineIssuer)OnDemandLoadModelFactory.newInstance(NDocumentDefineIssuer.class);
					int number = webUtil.numUtil.parseInt((String)req.get("number_"+issuer_id), 0);
					String issuerAction = (String)req.get("issuer_action_"+issuer_id);
					String issuerCondition = (String)req.get("issuer_condition_"+issuer_id);
					String context = (String)req.get("context_"+issuer_id);
					if(webUtil.textUtil.isEmpty(issuerCondition)) continue;
					if(NDocumentDefineIssuer.IssuerCondition.get(issuerCondition).isChoiceContext() && webUtil.textUtil.isEmpty(context)){
						status.put("status", "Error");
						status.put("message", "グループが選択されていません。");
						return mv;
					}
					issuer.setNumber(number);
					issuer.setIssuerAction(issuerAction);
					issuer.setIssuerCondition(issuerCondition);
					issuer.setContextCodeInt(webUtil.numUtil.parseLong(context));
					doc.getIssuers().add(issuer);
				}

			}else if("indexdo".equals(req.get("mode"))){
				
				// An existing index is disabled when its name is sent empty or its del field is
				// "del". Otherwise its name and XPath are overwritten.
				for(NDocumentDefineIndex index: doc.getIndexes()){
					long index_id = index.getDocumentDefineIndexId();
					String index_name = (String)req.get("index_name_"+index_id);
					String index_xpath = (String)req.get("index_xpath_"+index_id);
					String del = (String)req.get("del_"+index_id);
					if(webUtil.textUtil.isEmpty(index_name) || "del".equals(del)){
						index.setSessionDisable(true);
					}else{
						index.setIndexName(index_name);
						index.setIndexXPath(index_xpath);
					}
				}
	
				// Up to three new indexes, with suffixes A, B and C, can be added per request. Any
				// one with an empty name is skipped.
				for(String index_id: new String[]{"A","B","C"}){
					NDocumentDefineIndex index = (NDocumentDefineIndex)OnDemandLoadModelFactory.newInstance(NDocumentDefineIndex.class);
					String index_name = (String)req.get("index_name_"+index_id);
					String index_xpath = (String)req.get("index_xpath_"+index_id);
					if(webUtil.textUtil.isEmpty(index_name)) continue;
					index.setIndexName(index_name);
					index.setIndexXPath(index_xpath);
					doc.getIndexes().add(index);
				}
				
			}
			
			nManager.save(doc);
			
			status.put("status", "Successed");
			status.put("message", "登録処理が完了しました。");
			return mv;
			
		}else if("searchdo".equals(req.get("mode"))){
			
			// The name term is wrapped in % on both sides, while the category term only gets a
			// trailing %. For the term "abc" that gives "%abc%" for the name and "abc%" for the
			// category.
			ConditionList cond = new ConditionList();
			String document_define_name_search = (String)req.get("document_define_name_search");
			String document_define_category_search = (String)req.get("document_define_category_search");
			cond.add(new Condition(NDocumentDefine.class, "document_define_name", "%"+webUtil.textUtil.nvl(document_define_name_search)+"%", "like"));
			cond.add(new Condition(NDocumentDefine.class, "document_define_category", webUtil.textUtil.nvl(document_define_category_search)+"%", "like"));
			// The enable filter is added only when enable_search is non-empty.
			if(!webUtil.textUtil.isEmpty(req.get("enable_search"))){
				cond.add(new Condition(NDocumentDefine.class, "enable", req.get("enable_search")));
			}
			// Loads one page using the controller's offset and limit. The row count comes from the
			// same conditions, so the total matches the filter.
			List<NDocumentDefine> document_define = OnDemandLoadModelFactory.loadInstance(NDocumentDefine.class, cond, true, this.getOffset(mv), this.getLimit(mv));
	
			mv.getModel().put("document_define", document_define);
			this.setRowcount(mv,nManager.queryDataCount(cond));
			return mv;
			
		}else{
			return mv;
		}
	}

	/**
	 * Writes the stored content to deployDir/<id>.jsp, so definition 42 becomes 42.jsp, replacing
	 * any earlier file of that name.
	 */
	private void deployDocDef(NDocumentDefine def) throws IOException{
		File f = new File(this.deployDir, def.getDocumentDefineId()+".jsp");
		webUtil.pipe(def.getDocumentDefine(), new FileOutputStream(f));
	}
	private void undeployDocDef(NDocumentDefine def) throws IOException{
		File f = new File(this.deployDir, def.getDocumentDefineId()+".jsp");
		// deleteOnExit marks the file for removal when the JVM exits, in addition to the immediate
		// delete that follows.
		f.deleteOnExit();
		f.delete();
	}

}
