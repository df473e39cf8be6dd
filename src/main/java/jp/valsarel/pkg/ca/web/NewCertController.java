/*
 * Serves the certificate authority page for issued certificates, choosing its action from the
 * request field "mode". It can download a stored certificate or private key as an attachment, show
 * the issuer list for the issue form, issue a new certificate signed by a chosen issuer, or import
 * an uploaded certificate with an optional private key. Each branch reports its outcome through
 * the status and res maps taken from the model. Branches that do not return early fall through to
 * the common tail, which puts the stored list into the model.
 */
package jp.valsarel.pkg.ca.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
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
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.pkg.ca.db.CaManager;
import jp.valsarel.pkg.ca.db.Cert;
import jp.valsarel.pkg.ca.db.NewCert;

import org.apache.commons.fileupload.FileItem;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * NewCertController.
 */
public class NewCertController extends CaController {

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.valsarel.pkg.ca.web.CaController#handleRequestInternal
	 * (javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// The base controller builds the ModelAndView, and getStatus/getRes pull from it the maps
		// that every branch below writes its result into.
		ModelAndView mv = super.handleRequestInternal(request, response);

		WebApplicationContext appCtx = super.getWebApplicationContext();
		CaManager caManager = (CaManager) appCtx.getBean("caManager");
		// The manager bean must be initialised with the application context before any load or
		// save call below.
		caManager.init(appCtx);

		// Parses the request as a multipart upload (size argument 1024 * 512 = 524288), so plain
		// fields come back as values and uploaded files come back as FileItem objects, all keyed
		// by field name.
		Map<String, Object> req = webUtil.uploadFile(request, 1024 * 512);

		// Looks the entry up by serial number and issuer name, limited to entries flagged
		// key_entry "t", and then serialises its certificate for download.
		if ("dlcert".equals(req.get("mode"))) {
			Map<String, String> status = getStatus(mv);
			try {
				ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
				String serialno = (String) req.get("serialno");
				String issuer_name = (String) req.get("issuer_name");
				cond.add(new Condition("serialno", serialno));
				cond.add(new Condition("issuer_name", issuer_name));
				cond.add(new Condition("key_entry", "t"));
				// Only the first match is used, even if the query returns several rows.
				List<NewCert> certs = caManager.loadNewCert(0, 100, cond);
				if (certs == null || certs.size() <= 0) {
					status.put("status", "Failed");
					status.put("message", "証明書が見つかりません。");
					return mv;
				}
				NewCert c = certs.get(0);
				StringWriter w = new StringWriter();
				X509Certificate xc = c.getCertObj();
				X500Principal p = xc.getSubjectX500Principal();
				pkiUtil.saveX509Certificate(xc, w);
				String cn = pkiUtil.getNameValue(p, "CN");
				// Removes spaces and slashes from the CN so it can serve as a download file name,
				// for example "web host/1" becomes "webhost1".
				cn = webUtil.textUtil.replace(cn, "[ /]", "");
				status.put("status", "Successed");
				Map<String, Object> res = getRes(mv);
				res.put("crt", w.getBuffer().toString());
				response.setHeader("Content-disposition", "attachment; filename=" + cn + ".crt");
				response.setContentType("application/octet-stream");
				// A successful download returns before the list query at the end, but an exception
				// here falls through to that query.
				return mv;
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "証明書の読込みに失敗しました。");
				NyxException.logger.error("証明書の読込みに失敗しました。", e);
			}
			
		} else if ("dlpkey".equals(req.get("mode"))) {
			// Same lookup as the certificate download, but it serialises the entry's private key
			// under res "key" and names the file with a .key extension.
			Map<String, String> status = getStatus(mv);
			try {
				ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
				String serialno = (String) req.get("serialno");
				String issuer_name = (String) req.get("issuer_name");
				cond.add(new Condition("serialno", serialno));
				cond.add(new Condition("issuer_name", issuer_name));
				cond.add(new Condition("key_entry", "t"));
				List<NewCert> certs = caManager.loadNewCert(0, 100, cond);
				if (certs == null || certs.size() <= 0) {
					status.put("status", "Failed");
					status.put("message", "秘密鍵が見つかりません。");
					return mv;
				}
				NewCert c = certs.get(0);
				StringWriter w = new StringWriter();
				X500Principal p = c.getCertObj().getSubjectX500Principal();
				pkiUtil.savePrivateKey(c.getPrivatekeyObj(), w);
				String cn = pkiUtil.getNameValue(p, "CN");
				cn = webUtil.textUtil.replace(cn, "[ /]", "");
				status.put("status", "Successed");
				Map<String, Object> res = getRes(mv);
				res.put("key", w.getBuffer().toString());
				response.setHeader("Content-disposition", "attachment; filename=" + cn + ".key");
				response.setContentType("application/octet-stream");
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "秘密鍵の読込みに失敗しました。");
				NyxException.logger.error("秘密鍵の読込みに失敗しました。", e);
			}
			// This branch returns here on success and on failure, so the list query at the end
			// never runs for it.
			return mv;
			
		} else if ("add".equals(req.get("mode"))) {
			ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
			// The issue form is offered only the issuer certificates that have a stored key, which
			// it needs in order to sign.
			cond.add(new Condition("key_entry", "t"));
			List<Cert> certs = caManager.loadCert(0, 100, cond);
			mv.getModel().put("certs", certs);
			return mv;

		} else if ("adddo".equals(req.get("mode"))) {
			Map<String, String> status = getStatus(mv);
			Map<String, Object> res = getRes(mv);
			// Records in res which action ran, so the view can show the result of the issue
			// attempt.
			res.put("mode", "adddo");
			try {
				String cert_type = (String) req.get("cert_type");
				String issuer_day = (String) req.get("issuer_day");
				// The checks run in order and the first one that fails returns its own message
				// without issuing anything.
				if (webUtil.textUtil.isEmpty((String) req.get("CN"))) {
					status.put("status", "Failed");
					status.put("message", "固有名が指定されていません。");
					return mv;
				}
				if (webUtil.textUtil.isEmpty(cert_type)) {
					status.put("status", "Failed");
					status.put("message", "証明書タイプが指定されていません。");
					return mv;
				}
				if (!webUtil.textUtil.isNumber(issuer_day)) {
					status.put("status", "Failed");
					status.put("message", "有効日数が正しくありません。");
					return mv;
				}
				Calendar start = webUtil.calUtil.getCalendar();
				Calendar end = webUtil.calUtil.cloneCalendar(start);
				// Sets the validity end to start plus issuer_day days; for example "365" gives one
				// year after now, and 360 is used if the value cannot be parsed.
				end.add(Calendar.DAY_OF_YEAR, webUtil.numUtil.parseInt(issuer_day, 360));

				Cert issuerCert = null;

				// Any cert_type other than "server" or "subca", including an empty one, produces a
				// client certificate.
				PkiUtility.GenCertType type = PkiUtility.GenCertType.CLIENT;
				if ("server".equals(cert_type)) type = PkiUtility.GenCertType.SERVER;
				if ("subca".equals(cert_type)) type = PkiUtility.GenCertType.SUBCA;

				ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
				// Searches up to 100 stored issuer certificates for the one whose unique number
				// equals issuer_unique_no, and the first match wins.
				List<Cert> certs = caManager.loadCert(0, 100, cond);
				int n = certs.size();
				int u = webUtil.numUtil.parseInt((String) req.get("issuer_unique_no"));
				for (int i = 0; i < n; i++) {
					Cert c = certs.get(i);
					if (c.getUniqueNo() == u) {
						issuerCert = c;
						break;
					}
				}

				// Builds the subject from the C/ST/L/O/OU/CN fields and signs the new certificate
				// with the chosen issuer's certificate and private key.
				caManager.saveNewCert((String) req.get("alias"), //
						(String) req.get("C"), //
						(String) req.get("ST"), //
						(String) req.get("L"), //
						(String) req.get("O"), //
						(String) req.get("OU"), //
						(String) req.get("CN"), //
						start, end, type, //
						issuerCert.getCertObj(), //
						issuerCert.getPrivatekeyObj(), //
						getNyx(mv));

				status.put("status", "Successed");
				status.put("message", "証明書の発行が完了しました。");
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "証明書の発行に失敗しました。");
				NyxException.logger.error("証明書の発行に失敗しました。", e);
			}

		} else if ("import".equals(req.get("mode"))) {
			// Only shows the import form, so the list query at the end does not run.
			return mv;

		} else if ("importdo".equals(req.get("mode"))) {
			Map<String, String> status = getStatus(mv);
			Map<String, Object> res = getRes(mv);
			res.put("mode", "importdo");
			try {
				NewCert cert = new NewCert();
				FileItem fiCert = (FileItem) req.get("cert");
				// The certificate file is required, and an empty upload is treated the same as a
				// missing one.
				if (fiCert == null || webUtil.textUtil.isEmpty(fiCert.getString())) {
					status.put("status", "Failed");
					status.put("message", "証明書が指定されていません。");
					return mv;
				}
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				webUtil.uploadFilePipe(fiCert, bout);
				// Buffers the uploaded file in memory before parsing it as an X.509 certificate.
				X509Certificate c = pkiUtil.loadX509Certificate(new ByteArrayInputStream(bout.toByteArray()));
				cert.setCertObj(c);

				FileItem fiPri = (FileItem) req.get("privatekey");
				// The private key is optional, and it is decrypted with the keypass field when one
				// is given.
				if (fiPri != null && !webUtil.textUtil.isEmpty(fiPri.getString())) {
					ByteArrayOutputStream bout1 = new ByteArrayOutputStream();
					webUtil.uploadFilePipe(fiPri, bout1);
					PrivateKey pk = pkiUtil.loadPrivateKey(new InputStreamReader(new ByteArrayInputStream(bout1.toByteArray())), (String) req.get("keypass"));
					// A null key is read as a wrong password; the branch still goes on, but the
					// status check below then skips saving.
					if (pk == null) {
						status.put("status", "Failed");
						status.put("message", "秘密鍵保護パスワードが正しくありません。");
					}
					cert.setPrivatekeyObj(pk);
					cert.setKeyEntry("t");
				}
				// Saves only if no earlier step marked the status as Failed.
				if (!"Failed".equals(status.get("status"))) {
					caManager.saveNewCert(cert);
			
					status.put("status", "Successed");
					status.put("message", "証明書のインポートが完了しました。");
				}
			} catch (Exception e) {
				status.put("status", "Failed");
				status.put("message", "証明書のインポートに失敗しました。");
				NyxException.logger.error("証明書のインポートに失敗しました。", e);
			}
		}

		// Common tail: lists up to 100 stored entries with no filter. It is reached after the
		// issue and import actions, after a failed certificate download, and for any other mode
		// value.
		ConditionList cond = new ConditionList(AccessFactory.createAccess(PersonalAccess.class));
		List<NewCert> certs = caManager.loadNewCert(0, 100, cond);
		mv.getModel().put("certs", certs);
		return mv;
	}
}
