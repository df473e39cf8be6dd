/*
 * Serves the administrator settings page: after DefaultController builds the model, requests from
 * non-administrators get an authentication challenge, and all other requests are dispatched on the
 * mode parameter. The connect modes load a JDBC driver by class name, open one connection with the
 * CA, SSO or application settings and report its metadata. The init, reset and update modes save
 * the settings map through NyxManager, and ca_init first configures the CA data source bean and
 * runs CaManager. Each outcome is written into the model's status map as a success or fail status
 * plus a message, and the same ModelAndView is returned for rendering.
 */
package jp.valsarel.common.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.pkg.ca.db.CaManager;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base Setting ページコントローラ.
 */
public class BaseSettingController extends DefaultController {
	/** 初期化時に利用するCAマネージャオブジェクトのモデル設定名. */
	public static final String ATTR_CAMANAGER = "caManager";
	/** 初期化時に利用するSSOマネージャオブジェクトのモデル設定名. */
	public static final String ATTR_SSOMANAGER = "ssoManager";
	/** 初期化時に利用するCAデータソースオブジェクトのモデル設定名. */
	public static final String ATTR_CADATASOURCE = "caDataSource";
	/** 初期化時に利用するSSOデータソースオブジェクトのモデル設定名. */
	public static final String ATTR_SSODATASOURCE = "ssoDataSource";
	/**
	 * Becomes true once caInit has pushed the ca_jdbc_* values into the CA data source bean; it
	 * lives on the controller instance rather than on the request, and nothing in this class sets
	 * it back to false.
	 */
	private boolean caDsInit = false;

	/**
	 * CAデータベース接続設定を初期化する.
	 * 
	 * @param mv ModelAndView
	 * @throws javax.servlet.ServletException サーブレット例外時
	 * @throws java.lang.NoSuchMethodException メソッド例外時
	 * @throws java.lang.reflect.InvocationTargetException 呼び出し例外時
	 * @throws java.lang.IllegalAccessException アクセス例外時
	 * @throws jp.valsarel.NyxException Nyx例外時
	 * @throws java.sql.SQLException SQL例外時
	 */
	private void caInit(ModelAndView mv) throws ServletException, NoSuchMethodException,
	    InvocationTargetException, IllegalAccessException, NyxException, SQLException {
		WebApplicationContext appCtx = super.getWebApplicationContext();
		Map<String, Setting> nyx = this.getNyx(mv);
		DataSource ds = (DataSource) appCtx.getBean(ATTR_CADATASOURCE);
		// Setters are found by reflection, so any DataSource bean with public String setters of
		// these names works; if one is missing, NoSuchMethodException propagates to the ca_init
		// branch.
		Method driverSetter = ds.getClass().getMethod("setDriverClassName", String.class);
		// Each lookup assumes the key exists; for an absent key get returns null and the call
		// throws NullPointerException, which the ca_init branch reports as a failure.
		driverSetter.invoke(ds, nyx.get("ca_jdbc_driver").getValue());
		Method urlSetter = ds.getClass().getMethod("setUrl", String.class);
		urlSetter.invoke(ds, nyx.get("ca_jdbc_url").getValue());
		Method userSetter = ds.getClass().getMethod("setUsername", String.class);
		userSetter.invoke(ds, nyx.get("ca_jdbc_user").getValue());
		Method passwordSetter = ds.getClass().getMethod("setPassword", String.class);
		passwordSetter.invoke(ds, nyx.get("ca_jdbc_pass").getValue());
		// Set only after all four setters succeed, so a failure part way through leaves the flag
		// false and the next ca_init tries again.
		this.caDsInit = true;
	}

	// リクエスト処理メソッド
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// モデルオブジェクトの取得
		ModelAndView mv = super.handleRequestInternal(request, response);
		// 管理者ユーザチェック
		if (!this.isAdminUser(request)) {
			// Returning null tells Spring MVC the response is already handled, so no view is
			// rendered after the challenge.
			this.webUtil.sendAuthenticate(request, response, null);
			return null;
		}
		// 各種オブジェクトの取得
		Map<String, String> status = this.getStatus(mv);
		// Both maps are the instances stored in the model, so values put here reach the view
		// without being added again.
		Map<String, Setting> nyx = this.getNyx(mv);
		// A missing or unknown mode matches no branch, and the page renders with an empty status
		// map.
		if ("ca_connect".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// CAデータベースの接続
			//-------------------------------------
			Connection con = null;
			try {
				// JDBCドライバの動的読み込み
				Class<?> drvClass = Class.forName(nyx.get("ca_jdbc_driver").getValue());
				// The driver is instantiated directly rather than through DriverManager, so it
				// needs no prior registration; Driver.connect returns null for a URL it does not
				// handle, the following setAutoCommit then throws, and the catch reports a
				// failure.
				Driver drv = (Driver) drvClass.newInstance();
				Properties conf = new Properties();
				conf.put("user", nyx.get("ca_jdbc_user").getValue());
				conf.put("password", nyx.get("ca_jdbc_pass").getValue());
				con = drv.connect(nyx.get("ca_jdbc_url").getValue(), conf);
				con.setAutoCommit(false);
				// Success is recorded before the metadata calls; if one of them throws, the catch
				// overwrites the status with fail.
				status.put("status", "success");
				DatabaseMetaData meta = con.getMetaData();
				status.put("DatabaseProductName", meta.getDatabaseProductName());
				status.put("DatabaseProductVersion", meta.getDatabaseProductVersion());
				status.put("DriverName", meta.getDriverName());
				status.put("DriverVersion", meta.getDriverVersion());
				StringBuffer sb = new StringBuffer();
				sb.append("接続に成功しました。\n");
				sb.append("DatabaseProductName:").append(meta.getDatabaseProductName()).append("\n");
				sb.append("DatabaseProductVersion:").append(meta.getDatabaseProductVersion()).append("\n");
				sb.append("DriverName:").append(meta.getDriverName()).append("\n");
				sb.append("DriverVersion:").append(meta.getDriverVersion()).append("\n");
				// Newlines become HTML breaks for display, e.g. "DriverName:X\n" turns into
				// "DriverName:X<br/>".
				status.put("message", sb.toString().replaceAll("\n", "<br/>"));
			} catch (Exception e) {
				status.put("status", "fail");
				status.put("message", "接続に失敗しました。");
				NyxException.logger.error("接続に失敗しました。", e);
			} finally {
				// Spring's closeConnection accepts null and logs a close failure instead of
				// rethrowing it, so the recorded status stands even when no connection was opened.
				JdbcUtils.closeConnection(con);
			}
		} else if ("ca_init".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// CAデータベースの初期化
			//-------------------------------------
			try {
				// The CA data source must hold the current settings before CaManager uses it;
				// after the first success this step is skipped.
				if (!this.caDsInit) {
					// データソースの初期化
					this.caInit(mv);
				}
				ApplicationContext appCtx = super.getApplicationContext();
				CaManager caManager = (CaManager) appCtx.getBean(ATTR_CAMANAGER);
				// init runs before initCA, and both receive the application context; initCA also
				// gets the settings map.
				caManager.init(appCtx);
				caManager.initCA(appCtx, nyx);
				// Nyx設定のデータベース保存
				NyxManager mrg = this.getNyxManager(request);
				// Settings are saved only after both CA steps succeed; any exception skips the
				// save.
				mrg.saveSetting(nyx);
			} catch (Exception e) {
				status.put("status", "fail");
				status.put("message", "CAデータベース初期化に失敗しました。");
				NyxException.logger.error("CAデータベース初期化に失敗しました。", e);
				// Returning here skips the success lines below, so the fail status stays.
				return mv;
			}
			status.put("status", "success");
			status.put("message", "CAデータベース初期化が完了しました。");
		} else if ("ca_reset".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// CAデータベースの再設定
			//-------------------------------------
			try {
				// Nyx設定のデータベース保存
				NyxManager mrg = this.getNyxManager(request);
				// This mode only writes the current settings back; no work is done against the CA
				// database here.
				mrg.saveSetting(nyx);
			} catch (Exception e) {
				status.put("status", "fail");
				status.put("message", "CAデータベース再設定に失敗しました。");
				NyxException.logger.error("CAデータベース再設定に失敗しました。", e);
				return mv;
			}
			status.put("status", "success");
			status.put("message", "CAデータベース再設定が完了しました。");
		} else if ("sso_init".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// SSOデータベースの初期化
			//-------------------------------------
			try {
				// Nyx設定のデータベース保存
				NyxManager mrg = this.getNyxManager(request);
				// As with ca_reset, only the settings are saved; this class does no SSO database
				// work.
				mrg.saveSetting(nyx);
			} catch (Exception e) {
				status.put("status", "fail");
				status.put("message", "SSOデータベース初期化に失敗しました。");
				NyxException.logger.error("SSOデータベース初期化に失敗しました。", e);
				return mv;
			}
			status.put("status", "success");
			status.put("message", "SSOデータベース初期化が完了しました。");
		} else if ("sso_connect".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// SSOデータベースの接続
			//-------------------------------------
			Connection con = null;
			try {
				// JDBCドライバの動的読み込み
				Class<?> drvClass = Class.forName(nyx.get("sso_jdbc_driver").getValue());
				Driver drv = (Driver) drvClass.newInstance();
				Properties conf = new Properties();
				conf.put("user", nyx.get("sso_jdbc_user").getValue());
				conf.put("password", nyx.get("sso_jdbc_pass").getValue());
				con = drv.connect(nyx.get("sso_jdbc_url").getValue(), conf);
				con.setAutoCommit(false);
				status.put("status", "success");
				DatabaseMetaData meta = con.getMetaData();
				status.put("DatabaseProductName", meta.getDatabaseProductName());
				status.put("DatabaseProductVersion", meta.getDatabaseProductVersion());
				status.put("DriverName", meta.getDriverName());
				status.put("DriverVersion", meta.getDriverVersion());
				StringBuffer sb = new StringBuffer();
				sb.append("接続に成功しました。\n");
				sb.append("DatabaseProductName:").append(meta.getDatabaseProductName()).append("\n");
				sb.append("DatabaseProductVersion:").append(meta.getDatabaseProductVersion()).append("\n");
				sb.append("DriverName:").append(meta.getDriverName()).append("\n");
				sb.append("DriverVersion:").append(meta.getDriverVersion()).append("\n");
				status.put("message", sb.toString().replaceAll("\n", "<br/>"));
			} catch (Exception e) {
				status.put("status", "fail");
				status.put("message", "接続に失敗しました。");
				NyxException.logger.error("接続に失敗しました。", e);
			} finally {
				JdbcUtils.closeConnection(con);
			}
		} else if ("app_connect".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// アプリケーションデータベースの接続
			//-------------------------------------
			Connection con = null;
			try {
				// JDBCドライバの動的読み込み
				Class<?> drvClass = Class.forName(nyx.get("app_jdbc_driver").getValue());
				Driver drv = (Driver) drvClass.newInstance();
				Properties conf = new Properties();
				conf.put("user", nyx.get("app_jdbc_user").getValue());
				conf.put("password", nyx.get("app_jdbc_pass").getValue());
				con = drv.connect(nyx.get("app_jdbc_url").getValue(), conf);
				con.setAutoCommit(false);
				status.put("status", "success");
				DatabaseMetaData meta = con.getMetaData();
				status.put("DatabaseProductName", meta.getDatabaseProductName());
				status.put("DatabaseProductVersion", meta.getDatabaseProductVersion());
				status.put("DriverName", meta.getDriverName());
				status.put("DriverVersion", meta.getDriverVersion());
				StringBuffer sb = new StringBuffer();
				sb.append("接続に成功しました。\n");
				sb.append("DatabaseProductName:").append(meta.getDatabaseProductName()).append("\n");
				sb.append("DatabaseProductVersion:").append(meta.getDatabaseProductVersion()).append("\n");
				sb.append("DriverName:").append(meta.getDriverName()).append("\n");
				sb.append("DriverVersion:").append(meta.getDriverVersion()).append("\n");
				status.put("message", sb.toString().replaceAll("\n", "<br/>"));
			} catch (Exception e) {
				status.put("status", "fail");
				status.put("message", "接続に失敗しました。");
				NyxException.logger.error("接続に失敗しました。", e);
			} finally {
				JdbcUtils.closeConnection(con);
			}
		} else if ("update".equals(request.getParameter("mode"))) {
			//-------------------------------------
			// Nyx設定の保存
			//-------------------------------------
			try {
				NyxManager mgr = this.getNyxManager(request);
				// The name parameter picks one entry; when it names no setting, get returns null,
				// setValue throws NullPointerException, and the catch reports fail with that
				// exception's message.
				Setting setting = nyx.get(request.getParameter("name"));
				// The new value is written into the model's map before saving, so it stays there
				// even when saveSetting throws.
				setting.setValue(request.getParameter("value"));
				mgr.saveSetting(nyx);
				status.put("status", "success");
				status.put("message", "設定が保存されました。");
			} catch (Exception e) {
				status.put("status", "fail");
				// Unlike the other branches, this failure is not logged, and the message shown is
				// the exception's own text, which can be null.
				status.put("message", e.getMessage());
			}
		}
		return mv;
	}
}
