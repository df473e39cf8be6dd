/*
 * Serves a CA certificate page by dispatching on the "mode" field of the parsed form. The modes
 * "gencsr", "dlcert" and "dlpkey" look up one stored certificate that has a key entry by serial
 * number and issuer name. They then put a CSR, the certificate or its private key as text into the
 * result map, with attachment headers on the response. "importdo" parses an uploaded certificate
 * and optional private key and saves them. Paths that do not return early end by loading the
 * certificate listing into the "certs" model entry.
 */
package jp.valsarel.pkg.ca.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.pkg.ca.db.CaManager;
import jp.valsarel.pkg.ca.db.Cert;

import org.apache.commons.fileupload.FileItem;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

public class CaCertController extends CaController {
  @SuppressWarnings("unchecked")
  @Override
  protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Runs first so the result and status maps, paging values and CA datasource exist before any
    // lookup below.
    ModelAndView mv = super.handleRequestInternal(request, response);
    
    WebApplicationContext appCtx = super.getWebApplicationContext();
    CaManager caManager = (CaManager)appCtx.getBean("caManager");
    // The manager bean is re-initialised with the web context on every request.
    caManager.init(appCtx);
    
    // Parses the request with a 512*1024 = 524288 byte upload limit into one map; plain fields are
    // read back as strings, file parts as FileItem objects.
    Map<String,Object> req = webUtil.uploadFile(request, 512*1024L);
    if("gencsr".equals(req.get("mode"))) {
      Map<String, String> status = getStatus(mv);
      try {
        ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
        String serialno = (String)req.get("serialno");
        String issuer_name = (String)req.get("issuer_name");
        cond.add(new Condition("serialno", serialno));
        cond.add(new Condition("issuer_name", issuer_name));
        // Only entries stored with key_entry "t", that is with a private key, match; the import
        // path below sets that flag.
        cond.add(new Condition("key_entry", "t"));
        // Fetches at most 100 matches from offset 0, but only the first is used.
        List<Cert> certs = caManager.loadCert(0, 100, cond);
        // Only this mode exposes the lookup result to the view.
        mv.getModel().put("certs", certs);
        if(certs != null && certs.size() > 0) {
        	Cert c = certs.get(0);
        	StringWriter w = new StringWriter();
        	X509Certificate xc = (X509Certificate)c.getCertObj();
        	X500Principal p = xc.getSubjectX500Principal();
        	// Builds a PKCS#10 request from the certificate's own public key and subject name,
        	// signed with the stored private key, so the request reuses the existing key pair.
        	pkiUtil.savePKCS10CertReq(xc.getPublicKey(), c.getPrivatekeyObj(), p.getName(), w);
        	String cn = pkiUtil.getNameValue(p, "CN");
        	// The CN becomes the download file name; the pattern "[ /]" strips spaces and slashes,
        	// e.g. "Root CA/1" gives "RootCA1".
        	cn = webUtil.textUtil.replace(cn, "[ /]", "");
        	// The success value is written as "Successed" and must stay identical wherever it is
        	// compared.
        	status.put("status", "Successed");
        	Map<String, Object> res = getRes(mv);
        	res.put("csr", w.getBuffer().toString());
            // Only headers are set here; the body text itself is rendered by the view from the
            // "csr" entry.
            response.setHeader("Content-disposition", "attachment; filename=" + cn + ".p10");
            response.setContentType("application/octet-stream");
        }
        else {
        	// No certificate with a key entry matched the serial number and issuer name.
        	status.put("status", "Failed");
        	status.put("message", "\u767a\u884c\u4f9d\u983c\u66f8\u3092\u4f5c\u6210\u3067\u304d\u308b\u8a3c\u660e\u66f8\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002");
        }
      }
      catch(Exception e) {
      	status.put("status", "Failed");
      	status.put("message", "\u767a\u884c\u4f9d\u983c\u66f8\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        NyxException.logger.error("\u767a\u884c\u4f9d\u983c\u66f8\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
      }
      // Returns without the full listing, whether the request succeeded or failed.
      return mv;
    }
    else if("dlcert".equals(req.get("mode"))) {
      Map<String, String> status = getStatus(mv);
      try {
        ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
        String serialno = (String)req.get("serialno");
        String issuer_name = (String)req.get("issuer_name");
        cond.add(new Condition("serialno", serialno));
        cond.add(new Condition("issuer_name", issuer_name));
        cond.add(new Condition("key_entry", "t"));
        List<Cert> certs = caManager.loadCert(0, 100, cond);
        if(certs != null && certs.size() > 0) {
        	Cert c = certs.get(0);
        	StringWriter w = new StringWriter();
        	X509Certificate xc = (X509Certificate)c.getCertObj();
        	X500Principal p = xc.getSubjectX500Principal();
        	pkiUtil.saveX509Certificate(xc, w);
        	String cn = pkiUtil.getNameValue(p, "CN");
        	cn = webUtil.textUtil.replace(cn, "[ /]", "");
        	status.put("status", "Successed");
        	Map<String, Object> res = getRes(mv);
        	res.put("crt", w.getBuffer().toString());
            response.setHeader("Content-disposition", "attachment; filename=" + cn + ".crt");
            response.setContentType("application/octet-stream");
            return mv;
        }
        else {
        	status.put("status", "Failed");
        	status.put("message", "\u8a3c\u660e\u66f8\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002");
        	return mv;
        }
      }
      catch(Exception e) {
      	status.put("status", "Failed");
      	status.put("message", "\u8a3c\u660e\u66f8\u306e\u8aad\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        NyxException.logger.error("\u8a3c\u660e\u66f8\u306e\u8aad\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
      }
    }
    else if("dlpkey".equals(req.get("mode"))) {
      Map<String, String> status = getStatus(mv);
      try {
        ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
        String serialno = (String)req.get("serialno");
        String issuer_name = (String)req.get("issuer_name");
        cond.add(new Condition("serialno", serialno));
        cond.add(new Condition("issuer_name", issuer_name));
        cond.add(new Condition("key_entry", "t"));
        List<Cert> certs = caManager.loadCert(0, 100, cond);
        if(certs != null && certs.size() > 0) {
        	Cert c = certs.get(0);
        	StringWriter w = new StringWriter();
        	X500Principal p = ((X509Certificate)c.getCertObj()).getSubjectX500Principal();
        	pkiUtil.savePrivateKey(c.getPrivatekeyObj(), w);
        	String cn = pkiUtil.getNameValue(p, "CN");
        	cn = webUtil.textUtil.replace(cn, "[ /]", "");
        	status.put("status", "Successed");
        	Map<String, Object> res = getRes(mv);
        	res.put("key", w.getBuffer().toString());
            response.setHeader("Content-disposition", "attachment; filename=" + cn + ".key");
            response.setContentType("application/octet-stream");
        }
        else {
        	status.put("status", "Failed");
        	status.put("message", "\u79d8\u5bc6\u9375\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002");
        }
      }
      catch(Exception e) {
      	status.put("status", "Failed");
      	status.put("message", "\u79d8\u5bc6\u9375\u306e\u8aad\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        NyxException.logger.error("\u79d8\u5bc6\u9375\u306e\u8aad\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
      }
      return mv;
    }
    else if("import".equals(req.get("mode"))) {
    	// Only shows the import form
    	return mv;
    }
    else if("importdo".equals(req.get("mode"))) {
      Map<String, String> status = getStatus(mv);
      try {
      	Cert cert = new Cert();
      	FileItem fiCert = (FileItem)req.get("cert");
      	// A missing or empty certificate upload stops the import at once and skips the listing.
      	if(fiCert == null || webUtil.textUtil.isEmpty(fiCert.getString())) {
        	status.put("status", "Failed");
        	status.put("message", "CA\u8a3c\u660e\u66f8\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
      		return mv;
      	}
      	ByteArrayOutputStream bout = new ByteArrayOutputStream();
      	// Copies the upload into memory so the certificate parser reads a plain byte stream; a
      	// parse error lands in the catch below.
      	webUtil.uploadFilePipe(fiCert, bout);

      	X509Certificate c = pkiUtil.loadX509Certificate(new ByteArrayInputStream(bout.toByteArray()));
      	
      	cert.setCertObj(c);
      	
      	FileItem fiPri = (FileItem)req.get("privatekey");
      	// The private key is optional and is only read when a non-empty file was sent.
      	if(fiPri != null && !webUtil.textUtil.isEmpty(fiPri.getString())) {
        	ByteArrayOutputStream priBout = new ByteArrayOutputStream();
        	webUtil.uploadFilePipe(fiPri, priBout);
        	// The form's "keypass" value is used to decode the key.
        	PrivateKey pk = pkiUtil.loadPrivateKey(new InputStreamReader(new ByteArrayInputStream(priBout.toByteArray())), (String)req.get("keypass"));
          	// A null key is treated as a wrong password; the Failed status set here is what makes
          	// the check below skip saving.
          	if(pk == null) {
            	status.put("status", "Failed");
            	status.put("message", "\u79d8\u5bc6\u9375\u4fdd\u8b77\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093\u3002");
          	}
          	cert.setPrivatekeyObj(pk);
          	// Marks the entry as holding a key, which the download lookups filter on.
          	cert.setKeyEntry("t");
      	}
      	cert.setAlias((String)req.get("alias"));
      	// Saves only when no earlier step has set the status to "Failed".
      	if(!"Failed".equals(status.get("status"))) {
          	caManager.saveCert(cert);
          	Map<String, Object> res = getRes(mv);
          	res.put("mode", "importdo");
          	status.put("status", "Successed");
          	status.put("message", "CA\u8a3c\u660e\u66f8\u306e\u30a4\u30f3\u30dd\u30fc\u30c8\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
      	}
      }
      catch(Exception e) {
      	status.put("status", "Failed");
      	status.put("message", "CA\u8a3c\u660e\u66f8\u306e\u30a4\u30f3\u30dd\u30fc\u30c8\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        NyxException.logger.error("CA\u8a3c\u660e\u66f8\u306e\u30a4\u30f3\u30dd\u30fc\u30c8\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
      }
    }
    // An empty condition list loads the first 100 certificates, ignoring the offset and limit
    // prepared by the base class.
    ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
    List<Cert> certs = caManager.loadCert(0, 100, cond);
    mv.getModel().put("certs", certs);
    return mv;
  }
}
