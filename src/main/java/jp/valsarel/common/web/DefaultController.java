/*
 * Builds the model shared by the page controllers from request attributes set earlier in the
 * request: nyxSetting, nyxAdmin, nyxPersonalAdmin, authValue and nyxManager. Subclasses call
 * handleRequestInternal first, then read or change the model through getNyx, getStatus and getRes,
 * which look up the same keys it stored.
 */
package jp.valsarel.common.web;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.springframework.web.servlet.ModelAndView;

/**
 * デフォルトコントローラクラス.
 */
public class DefaultController extends AbstractNyxController {
	/** スクリプトタグ出力制御パラメータキー. */
	public static final String PARAM_KEY_OUTSCRIPT = "outscript";

	/**
	 * MVC リクエスト処理メソッド.
	 * 
	 * @param request リクエスト
	 * @param response レスポンス
	 * @return ModelAndView
	 * @throws java.lang.Exception 処理例外
	 */
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The attribute must be set before this controller runs; if it is absent, nyx is null and
		// the realm lookup below throws NullPointerException.
		Map<String, Setting> nyx = (Map<String, Setting>) request.getAttribute("nyxSetting");
		Map<String, Object> bean = new TreeMap<String, Object>();
		bean.put("nyx", nyx);
		bean.put("admin", this.isAdminUser(request));
		bean.put("padmin", this.isPersonalAdminUser(request));
		// Starts empty on each request; subclasses fill it with status and message entries for the
		// view.
		bean.put("status", new TreeMap<String, String>());
		Map<String, Object> res = new TreeMap<String, Object>();
		// JavaScript tag output defaults to on; setOutScript writes the same key to turn it off.
		res.put("outscript", true);
		bean.put("res", res);
		ModelAndView mv = new ModelAndView(this.getJspPath(), bean);
		// The realm is stored on the webUtil field, so each request sets it again from
		// kernel_auth_realm before a subclass can send a challenge.
		this.webUtil.setAuthRealm(nyx.get("kernel_auth_realm").getValue());
		return mv;
	}

	/**
	 * Nyx管理者権限を持っているユーザか判定する.
	 * 
	 * @param request リクエスト
	 * @return 全てのNyx設定を変更可能な場合に<code>true</code>.
	 */
	protected boolean isAdminUser(HttpServletRequest request) {
		Boolean ret = (Boolean) request.getAttribute("nyxAdmin");
		// A missing attribute counts as false, so only an explicit true grants the role.
		return (ret == null ? false : ret);
	}

	/**
	 * 個人パーソナライズの管理者権限を持っているユーザか判定する.
	 * 
	 * @param request リクエスト
	 * @return 個人パーソナライズ設定を変更可能な場合に<code>true</code>.
	 */
	protected boolean isPersonalAdminUser(HttpServletRequest request) {
		Boolean ret = (Boolean) request.getAttribute("nyxPersonalAdmin");
		return (ret == null ? false : ret);
	}

	/**
	 * 認可判定結果を取得する.
	 * 
	 * @param request リクエスト
	 * @return 認可判定結果
	 */
	protected AccessValidaterUtility.AuthValue getAuthValue(HttpServletRequest request) {
		AccessValidaterUtility.AuthValue ret = (AccessValidaterUtility.AuthValue) request.getAttribute("authValue");
		return ret;
	}

	/**
	 * ステータス情報Mapを取得する.
	 * 
	 * @param mv
	 */
	protected Map<String, String> getStatus(ModelAndView mv) {
		// Returns the live map from the model, so puts show up in the view; it is null when mv was
		// not built by handleRequestInternal.
		return (Map<String, String>) mv.getModel().get("status");
	}

	/**
	 * Nyx設定Mapを取得する.
	 * 
	 * @param mv
	 */
	protected Map<String, Setting> getNyx(ModelAndView mv) {
		return (Map<String, Setting>) mv.getModel().get("nyx");
	}

	/**
	 * Nyx設定を設定マネージャとして取得する.
	 * 
	 * @param mv
	 */
	protected NyxSetting getSettingManager(ModelAndView mv) {
		NyxSetting ret = new NyxSetting();
		// putAll adds references, so the returned object holds the same Setting instances as the
		// model.
		ret.getSettingMap().putAll(this.getNyx(mv));
		return ret;
	}

	/**
	 * レスポンス設定Mapを取得する.
	 * 
	 * @param mv
	 */
	protected Map<String, Object> getRes(ModelAndView mv) {
		return (Map<String, Object>) mv.getModel().get("res");
	}

	/**
	 * NyxManagerを取得する.
	 */
	protected NyxManager getNyxManager(HttpServletRequest request) {
		// Null when nothing earlier in the request set this attribute.
		return (NyxManager) request.getAttribute("nyxManager");
	}

	/**
	 * JavaScriptタグ出力を設定する.
	 * 
	 * @param mv ModelAndView
	 * @param outScript JavaScriptタグを出力する場合に<code>true</code>
	 */
	protected void setOutScript(ModelAndView mv, boolean outScript) {
		Map<String, Object> res = this.getRes(mv);
		res.put(PARAM_KEY_OUTSCRIPT, outScript);
	}
}
