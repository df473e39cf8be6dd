/*
 * Decides, for an incoming HTTP request, whether an access rule applies and whether the caller
 * passes it, using SQL queries run through Spring's SimpleJdbcTemplate. valid() turns the request
 * into an AuthValue, loads the rules whose site path prefixes the request path (longest first),
 * and either checks credentials through searchValidSite (local user views, hashed passwords, or a
 * remote XML-RPC tie-up server) or matches request parameters through validParamAuth. On success
 * it resolves the target URL and fills the parameter maps of the valid, failer and inform sites
 * with fillTargetParam. Every outcome and a textual trace are written into the caller's AuthValue.
 * checkUser and checkContextUser are standalone credential lookups.
 */
package jp.valsarel.pkg.sso.spec;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.SettingMap;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Site.SiteParamType;
import jp.valsarel.common.db.model.Site.SiteType;
import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.common.util.WebUtility;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Shared helpers such as textUtil and numUtil, and createRequestURL and the request user and
 * password parsers, come from WebUtility.
 */
public class AccessValidaterUtility extends WebUtility {
	private NyxManager nyxManager;
	/**
	 * Setting rows keyed by setting name, loaded once per instance; replaced by an empty
	 * SettingMap when loading throws SQLException.
	 */
	private Map<String, Setting> nyx;
	/**
	 * Client used only by searchValidSite, for tie-up servers that check users remotely.
	 */
	private NyxXmlClient client = new NyxXmlClient();
	/**
	 * Largest request Content-Length for which valid() reads request parameters when the URL has
	 * no query string; the constructor replaces it from the "kernel_siteparam_pipemax" setting.
	 */
	private int siteparamPipemax = 4092;

	public AccessValidaterUtility(NyxManager nyxManager) {
		this.nyxManager = nyxManager;
		try {
			// If loadSetting throws SQLException, the realm is never set and siteparamPipemax
			// keeps its initializer value.
			this.nyx = this.nyxManager.loadSetting();
			this.siteparamPipemax = this.numUtil.parseInt(
					this.nyx.get("kernel_siteparam_pipemax").getValue(), 4092);
			this.setAuthRealm(this.nyx.get("kernel_auth_realm").getValue());
		} catch (SQLException e) {
			this.nyx = new SettingMap();
		}
	}

	/**
	 * Counts m_user rows with this id and the already-encoded password that are enabled ('t') and
	 * inside their validity window, where a null start or end date leaves that side open. For
	 * example, a user whose verify_enddate is yesterday gives a count of 0 and the method returns
	 * false. Any failure, including a database error, is wrapped in NyxException.
	 */
	public boolean checkUser(DataSource ds, String userId, String encPasswd)
			throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);

		try {
			// 認証ユーザの確認
			//
			int urs = template
					.queryForInt(
							"select count(*) from m_user where user_id=? and passwd=? and (verify_startdate is null or verify_startdate<=current_timestamp) and (verify_enddate is null or verify_enddate>=current_timestamp) and enable='t'",
							new Object[] { userId, encPasswd });
			if (urs <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * After the same user check as checkUser, tries each comma-separated context code in order and
	 * returns true on the first one the user belongs to. A code matches directly through
	 * m_context_user, or through a child context whose m_context_bridge row names this code as
	 * parent. For "10, 20" the order is: 10 direct, 10 bridged, 20 direct, 20 bridged. Only one
	 * bridge level is followed, and false means no code matched.
	 */
	public boolean checkContextUser(DataSource ds, String userId,
			String encPasswd, String contextCodes) throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);

		try {
			// 認証ユーザの確認
			//
			int urs = template
					.queryForInt(
							"select count(*) from m_user where user_id=? and passwd=? and (verify_startdate is null or verify_startdate<=current_timestamp) and (verify_enddate is null or verify_enddate>=current_timestamp) and enable='t'",
							new Object[] { userId, encPasswd });
			if (urs <= 0) {
				return false;
			}

			// ユーザの所属するDIR接続のチェック
			//
			for (String contextCode : this.textUtil.nvl(contextCodes).split(
					",")) {
				// Whitespace around each code is trimmed; -1 is passed as the fallback for a code
				// that does not parse.
				long cc = this.numUtil.parseLong(contextCode.trim(), -1);

				int cxs = template
						.queryForInt(
								"select count(*) from m_context_user where context_code=? and user_id=? and (verify_startdate is null or verify_startdate<=current_timestamp) and (verify_enddate is null or verify_enddate>=current_timestamp) and enable='t'",
								new Object[] { cc, userId });
				if (cxs > 0) {
					return true;
				}

				// Looks one bridge level down: the user must be an enabled, currently valid member
				// of a context whose parent is cc.
				int cxbs = template
						.queryForInt(
								"select count(*) from m_context_bridge b inner join m_context_user u on (b.context_code=u.context_code) where b.parent_context_code=? and u.user_id=? and (u.verify_startdate is null or u.verify_startdate<=current_timestamp) and (u.verify_enddate is null or u.verify_enddate>=current_timestamp) and u.enable='t'",
								new Object[] { cc, userId });
				if (cxbs > 0) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * 対象URLに対し、ログインが必要かどうかを判定する。
	 * @return 認証が必要な場合true
	 */
	public boolean checkAuth(DataSource ds, String requestUrl,
			String requestUri, String queryString) throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);
		try {
			// Builds the URL from the given parts and reports whether any rule's site_path
			// prefixes its path. No credentials are checked, so true only means a rule covers this
			// URL.
			AuthSite trigger = new AuthSite(this.createRequestURL(requestUrl,
					requestUri, queryString));
			if (trigger.url == null) {
				throw new IllegalArgumentException(
						"param.getTrigger_site()==null");
			}

			List<Map<String, Object>> result = this.loadAuth(template, trigger);
			if (result.size() > 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * Returns true when a rule accepts the request and false when no rule matched or a
	 * PASSED-style or PARAM rule failed. Either way, ret holds the outcome: triggerSite,
	 * validSite, failerSite and informSite with their parameters, the user and password used, and
	 * the log trace. Because every loop iteration overwrites ret's rule fields, after a false
	 * result they describe the last row examined. All errors are rethrown as NyxException.
	 */
	public boolean valid(DataSource ds, HttpServletRequest request,
			AuthValue ret) throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);

		try {
			// リクエストの解析
			//
			ret.triggerSite = new AuthSite(this.createRequestURL(request));
			// The IllegalArgumentException is caught by the outer handler and reaches the caller
			// wrapped in NyxException.
			if (ret.triggerSite.url == null) {
				throw new IllegalArgumentException(
						"param.getTrigger_site()==null");
			}

			ret.triggerMethod = request.getMethod();
			ret.clientAddress = request.getRemoteAddr();
			// These are only initial credentials; validParamAuth replaces them when the trigger
			// site defines UID or UPW parameters.
			ret.userId = this.parseRequestUser(request);
			ret.passwd = this.parseRequestPasswd(request);
			String contentType = request.getContentType();

			// 認証設定の取得
			//
			List<Map<String, Object>> result = this.loadAuth(template,
					ret.triggerSite);

			// 認証設定の認証前処理
			//
			String lastTriggerSitePath = null;
			// Rows arrive ordered by longest site_path, then site_priority, then auth_id, all
			// descending, so the most specific rule is tried first.
			row: for (Map<String, Object> row : result) {
				ret.authId = this.numUtil.parseLong(row.get("auth_id"));
				ret.authName = (String) row.get("auth_name");
				ret.authType = (String) row.get("auth_type");
				ret.authUse = (String) row.get("auth_use");
				ret.tieupCode = this.numUtil.parseLong(row.get("tieup_code"),
						-1);
				// The flag is true only when the column holds the exact string "t".
				ret.validTicket = "t".equals(row.get("valid_ticket"));
				ret.triggerSite.siteId = this.numUtil.parseLong(row
						.get("trigger_site_id"));
				ret.validSite.siteId = this.numUtil.parseLong(row
						.get("valid_site_id"));
				ret.failerSite.siteId = this.numUtil.parseLong(row
						.get("failer_site_id"));

				// PROXYならPROXY用リクエストパラメータ文字コードを取得
				//
				if (Auth.AuthUse.PROXY.getValue().equals(ret.authUse)) {
					// Only PROXY rules look up a request-parameter charset, in m_auth_ext.
					// proxyCharset is not cleared between rows, so a value found for one row stays
					// for later rows.
					Map<String, Object> charset = this
							.loadExt(
									template,
									"m_auth_ext",
									"auth_id",
									ret.authId,
									Auth.AuthExtNames.PROXY_REQPARAM_CHARENCODE
											.getValue());
					if (charset != null) {
						ret.proxyCharset = (String) charset.get("field_value");
					}
				}
				// The charset defaults to UTF-8 and is applied only when the request declares
				// none. It has to be set before getParameterMap reads the body further down, or
				// the parameters would already be decoded.
				ret.proxyCharset = this.textUtil.nvl(ret.proxyCharset, "UTF-8");
				if (this.textUtil.isEmpty(request.getCharacterEncoding())) {
					request.setCharacterEncoding(ret.proxyCharset);
				}

				// 認証方式判断
				//
				boolean isListen = Auth.AuthType.LISTEN_AUTH.getValue().equals(
						ret.authType);
				boolean isParam = Auth.AuthType.PARAM_AUTH.getValue().equals(
						ret.authType);

				// Any type other than LISTEN or PARAM (for example PASSED or OpenID) is handled by
				// searchValidSite alone, and its exceptions are dropped so that a null
				// validSite.url simply means failure. Only the first such row is tried: success
				// returns, failure breaks out to the false result. For PARAM and LISTEN rows, once
				// a PARAM rule has missed, the loop stops at the first row whose site_path differs
				// from the missed one.
				if (isListen == false && isParam == false) {
					// PASSEDの場合は認証条件なしのため設定したそのまま認証成功状態で終了する
					// PASSED、OPENIDのそれぞれの基本認証処理
					//
					try {
						this.searchValidSite(ret, template,
								ret.validSite.siteId, ret.failerSite.siteId);
					} catch (NyxException e) {
						// NONE.
					}
					if (ret.validSite.url != null) {
						// ログインする正URLが確定した
						//
						ret.informSite.addAll(this.loadAuthInform(template,
								ret.authId, ret.triggerSite));
						ret.log.append("[Auth-Success]");
						return true;
					}

					// PASSEDの場合は単一設定のため失敗状態で抜ける
					//
					break;
				} else if (lastTriggerSitePath != null
						&& row.get("site_path").equals(lastTriggerSitePath) == false) {
					// 適用されるパスが異なる場合は1回かぎりのチャレンジ
					//
					break;
				}

				// 以後　パラメータ認証及びリスン認証
				//

				// リクエストパラメータの取り出し(ファイルUP判断のためContent-Typeだけは外さない)
				//
				if (this.textUtil.nvl(contentType).startsWith(
						MULTIPART_REQUEST_CONTENTTYPE) == false
						&& (this.siteparamPipemax >= request.getContentLength() || this.textUtil
								.isEmpty(ret.triggerSite.url.getQuery()) == false)) {
					// Runs only for non-multipart requests whose Content-Length is at most
					// siteparamPipemax (an unknown length is reported as -1 and also qualifies) or
					// whose URL carries a query string. One-element arrays are unwrapped to a
					// String and longer ones stay String[]: ?a=1&b=2&b=3 gives a="1" and
					// b={"2","3"}. Values overwrite any entry of the same name from an earlier
					// row.
					Map<String, Object> reqMap = (Map) request.getParameterMap();
					ret.loadedRequestParam = true;
					for (String key : reqMap.keySet()) {
						Object val = reqMap.get(key);
						if ((val instanceof String[])
								&& ((String[]) val).length == 1) {
							ret.triggerSite.param.put(key, ((String[]) val)[0]);
						} else {
							ret.triggerSite.param.put(key, val);
						}
					}
				}

				// 実処理開始
				//
				List<Map<String, Object>> triggerSiteParams = this
						.loadSiteParam(template, ret.triggerSite.siteId);
				// Evaluated before branching because it also copies UID and UPW values into
				// ret.userId and ret.passwd, which searchValidSite and fillTargetParam then use.
				// It also appends to the log when it fails.
				boolean isValidParam = this.validParamAuth(triggerSiteParams,
						ret);

				if (isParam) {
					// パラメータ認証
					//
					if (triggerSiteParams.size() <= 0) {
						// トリガサイトのパラメータが未設定の場合は無条件の認証成功とする
						//
						ret.validSite = this.loadSite(template,
								ret.validSite.siteId, ret.triggerSite);
						// A PARAM rule whose trigger site has no parameters passes without any
						// credential check; the valid site's URL keeps the trigger's path and
						// query.
						this.fillTargetParam(template, ret, triggerSiteParams);
						ret.log.append(ret.authName);
						ret.log.append(" ");
						ret.log.append("[Param-Auth-Passed]");
						return true;
					}

					// 設定のトリガ条件に満たないときは、条件が満たされるまでなら他の設定もあるかもしれないのでまだあきらめない
					// しかし、パラメータ未設定以外のその他の認証条件が設定された場合は、後続の認証は試さない
					//
					if (isValidParam == false) {
						// 認証失敗
						//
						ret.log.append(ret.authName);
						ret.log.append(" ");
						ret.log.append("[Param-Auth-Miss]");
						// Recording this path makes the next iteration break if that row belongs
						// to another path. With rows /a/b (this miss), /a/b and then /a, only the
						// second /a/b row is still tried.
						lastTriggerSitePath = (String) row.get("site_path");
						continue row;
					}

					// 認証が成功した
					//
					try {
						this.searchValidSite(ret, template,
								ret.validSite.siteId, ret.failerSite.siteId);
					} catch (NyxException e) {
						// NONE.
					}
					// A PARAM rule whose parameters matched but whose credentials or valid site
					// failed ends the search with false; lower-priority rows are not tried.
					if (ret.validSite.url != null) {
						// ログインする正URLが確定した
						//
						ret.informSite.addAll(this.loadAuthInform(template,
								ret.authId, ret.triggerSite));
						this.fillTargetParam(template, ret, triggerSiteParams);
						ret.log.append("[Param-Auth-Success]");
						return true;
					}

					return false;
				} else {
					// リスン認証
					//
					if (triggerSiteParams.size() <= 0
							|| ret.triggerSite.param.size() <= 0) {
						// パラメータが空で未設定の場合は無条件の認証成功とする
						//
						ret.log.append(ret.authName);
						ret.log.append(" ");
						ret.log.append("[Listen-Auth-Passed]");
						// Every path through the LISTEN branch returns true. A listen rule always
						// forwards to the valid site and only the log marker records how it went.
						// Here nothing is configured for the trigger site, or no request
						// parameters were read.
						ret.validSite = this.loadSite(template,
								ret.validSite.siteId, ret.triggerSite);
						this.fillTargetParam(template, ret, triggerSiteParams);
						return true;
					}

					// 設定のトリガ条件に満たないときも、リスン認証では有効サイトへそのまま通す
					//
					if (isValidParam == false) {
						// 認証失敗
						//
						ret.log.append(ret.authName);
						ret.log.append(" ");
						ret.log.append("[Listen-Auth-Miss]");
						// A parameter mismatch is still forwarded to the valid site, unlike the
						// PARAM branch.
						ret.validSite = this.loadSite(template,
								ret.validSite.siteId, ret.triggerSite);
						this.fillTargetParam(template, ret, triggerSiteParams);
						return true;
					}

					// 認証が成功した(実際のユーザの確認も実行)
					//
					try {
						// searchValidSite may also set failerSite. A NyxException from it, such as
						// a tie-up RPC failure, is only logged, and the code continues to the
						// success path below.
						this.searchValidSite(ret, template,
								ret.validSite.siteId, ret.failerSite.siteId);

						// リスン時は接続先のユーザにマッチングするアカウントに対して認証を実施する
						//
						if (ret.validSite.url == null) {
							// 認証失敗
							//
							ret.log.append(ret.authName);
							ret.log.append(" ");
							ret.log.append("[Listen-Auth-UserUnmatch]");
							ret.validSite = this.loadSite(template,
									ret.validSite.siteId, ret.triggerSite);
							this.fillTargetParam(template, ret,
									triggerSiteParams);
							return true;
						}
					} catch (NyxException e) {
						ret.log.append("[Listen-Auth-");
						ret.log.append(e.getMessage());
						ret.log.append("] ");
					}
					// The valid site is reloaded whatever searchValidSite left in it, so the
					// forwarded URL comes from loadSite with the trigger's path and query.
					ret.validSite = this.loadSite(template, ret.validSite.siteId, ret.triggerSite);
					ret.informSite.addAll(
							this.loadAuthInform(template, ret.authId, ret.triggerSite));
					this.fillTargetParam(template, ret, triggerSiteParams);
					ret.log.append(ret.authName);
					ret.log.append(" ");
					ret.log.append("[Listen-Auth-Success]");
					return true;
				}
			}

			// Not found.
			//
			if (result.size() <= 0) {
				// Separates "no rule covers this path" from "rules covered it but none accepted".
				ret.log.append("[NotFound-TriggerSite]");
			} else {
				ret.log.append("[NoMatch-TriggerSite]");
			}
			return false;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * Checks the request parameters against the trigger site's configured parameters, skipping
	 * types that SiteParamType does not allow on a TRIGGER site. Every configured field_name must
	 * be present. A VALUE with a non-empty configured value must equal each submitted value. UID
	 * and UPW values become ret.userId and ret.passwd. The first failure stops the check, logs a
	 * marker and returns false; an empty configuration returns true.
	 */
	private boolean validParamAuth(List<Map<String, Object>> resultParams,
			AuthValue ret) {
		// トリガサイトに対応しないパラメータ種別は無視する
		//
		boolean ok = true;
		for (Map<String, Object> resultParam : resultParams) {
			SiteParamType paramType = SiteParamType
					.getSiteParamType((String) resultParam.get("field_type"));
			if (paramType.isSupportSiteType(SiteType.TRIGGER) == false) {
				continue;
			}

			// 設定されたトリガ設定に満たしているかの確認
			//
			Object field_name = resultParam.get("field_name");
			Object field_value = resultParam.get("field_value");
			if (ret.triggerSite.param.containsKey(field_name) == false) {
				ok = false;
				break;
			}
			// A VALUE configured with an empty value only requires the parameter to be present.
			if (paramType.equals(SiteParamType.VALUE)) {
				if (this.textUtil.isEmpty((String) field_value)) {
					continue;
				}
				Object resultParamValue = ret.triggerSite.param.get(field_name);
				// Every element of a multi-valued parameter must match: config mode=login against
				// ?mode=login&mode=x fails on "x".
				if (resultParamValue instanceof String[]) {
					for (String rp : (String[]) resultParamValue) {
						if (this.textUtil.nvl(rp).equals(field_value) == false) {
							ok = false;
						}
					}
					if (ok == false) {
						break;
					}
				} else if (resultParamValue instanceof String
						&& this.textUtil.nvl((String) resultParamValue).equals(
								field_value) == false) {
					ok = false;
					break;
				}
			}
			// A repeated user parameter fails the match but still leaves its first value in
			// ret.userId, and the log then shows the failure.
			if (paramType.equals(SiteParamType.UID)) {
				Object resultParamValue = ret.triggerSite.param.get(field_name);
				if (resultParamValue instanceof String[]) {
					// 複数値の指定は先頭を取得した上で不一致とする
					//
					if (((String[]) resultParamValue).length > 0) {
						ret.userId = ((String[]) resultParamValue)[0];
					}
					ok = false;
					break;
				} else if (resultParamValue instanceof String) {
					ret.userId = (String) resultParamValue;
				} else {
					ok = false;
					break;
				}
			} else if (paramType.equals(SiteParamType.UPW)) {
				Object resultParamValue = ret.triggerSite.param.get(field_name);
				if (resultParamValue instanceof String[]) {
					// 複数値の指定は先頭を取得した上で不一致とする
					//
					if (((String[]) resultParamValue).length > 0) {
						ret.passwd = ((String[]) resultParamValue)[0];
					}
					ok = false;
					break;
				} else if (resultParamValue instanceof String) {
					ret.passwd = (String) resultParamValue;
				} else {
					ok = false;
					break;
				}
			}
		}

		if (ok == false) {
			ret.log.append("[NoMatch-TriggerSiteParam]");
			return false;
		}
		return true;
	}

	/**
	 * Selects the rules whose site_path is a prefix of the request path; the host and query take
	 * no part. Because the match uses LIKE, '%' and '_' inside a stored site_path act as
	 * wildcards. A path of /app/x matches site_path "/app/" and "/", and "/app/" sorts first
	 * because it is longer.
	 */
	private List<Map<String, Object>> loadAuth(SimpleJdbcTemplate template,
			AuthSite trigger) throws SQLException {
		List<Map<String, Object>> result = template
				.queryForList(
						"select auth_id as \"auth_id\", trigger_site_id as \"trigger_site_id\", valid_site_id as \"valid_site_id\", auth_name as \"auth_name\", failer_site_id as \"failer_site_id\", auth_type as \"auth_type\", auth_use as \"auth_use\", tieup_code as \"tieup_code\", site_path as \"site_path\", valid_ticket as \"valid_ticket\" from v_auth_verify where ? like site_path||'%' order by length(site_path) desc, site_priority desc, auth_id desc",
						new Object[] { trigger.url.getPath() });
		return result;
	}

	/**
	 * Maps an m_auth_inform/m_site row to an AuthSite whose URL uses the row's protocol, host,
	 * port and path plus the trigger's query string. A query of "a=1" with path "/cb" gives
	 * "/cb?a=1".
	 */
	private class InformSiteMapper implements ParameterizedRowMapper<AuthSite> {
		private String query;

		private InformSiteMapper(String query) {
			super();
			this.query = query;
		}

		@Override
		public AuthSite mapRow(ResultSet rs, int rowNum) throws SQLException {
			try {
				String query = AccessValidaterUtility.this.textUtil
						.nvl(this.query);
				// "?" is added only when a query exists, so a URL without a query gets no trailing
				// "?".
				query = AccessValidaterUtility.this.textUtil.isEmpty(query) ? query
						: ("?" + query);
				URL url = new URL(rs.getString("site_protocol"),
						rs.getString("site_host"), rs.getInt("site_port"),
						rs.getString("site_path") + query);
				AuthSite ret = new AuthSite(rs.getLong("site_id"), url);
				return ret;
			} catch (MalformedURLException e) {
				// The MalformedURLException is wrapped in an SQLException with its cause so it can
				// leave mapRow, which may throw only SQLException.
				SQLException se = new SQLException(e.getMessage());
				se.initCause(e);
				throw se;
			}
		}
	}

	/**
	 * Returns the inform sites configured for the rule. Each must be enabled and inside its
	 * validity window. Because both bounds are compared directly, a site with a null start or end
	 * date is excluded, unlike the null-tolerant m_user checks.
	 */
	private List<AuthSite> loadAuthInform(SimpleJdbcTemplate template,
			Long authId, AuthSite trigger) {
		InformSiteMapper informSiteMapper = new InformSiteMapper(
				trigger.url.getQuery());
		List<AuthSite> result = template
				.query(
						"select inform_site_id as \"site_id\", site_protocol as \"site_protocol\", site_host as \"site_host\", site_port as \"site_port\", site_path as \"site_path\" from m_auth_inform a join m_site b on (a.inform_site_id=b.site_id) where a.auth_id=? and b.verify_startdate<=current_timestamp and current_timestamp<=b.verify_enddate and b.enable='t'",
						informSiteMapper, new Object[] { authId });
		return result;
	}

	/**
	 * Returns the enabled, currently valid parameter definitions of one site; as in
	 * loadAuthInform, null validity dates exclude a row. An unknown siteId yields an empty list.
	 */
	private List<Map<String, Object>> loadSiteParam(
			SimpleJdbcTemplate template, Long siteId) {
		List<Map<String, Object>> result = template
				.queryForList(
						"select site_id as \"site_id\", field_name as \"field_name\", field_value as \"field_value\", field_type as \"field_type\", field_modify as \"field_modify\", field_display as \"field_display\" from m_site_param where site_id=? and verify_startdate<=current_timestamp and current_timestamp<=verify_enddate and enable=\'t\'",
						new Object[] { siteId });
		return result;
	}

	/**
	 * Reports its result through ret, not a return value: success leaves a non-null
	 * ret.validSite.url, and failure loads ret.failerSite instead. PASSED rules succeed at once.
	 * Rules with a QUERY tie-up and a server ask that server over XML-RPC, as a context membership
	 * check or an account check. All other rules check the password as MD5 or SHA-1 against the
	 * rule's context views, then its user views, then ticket accounts.
	 */
	private void searchValidSite(AuthValue ret, SimpleJdbcTemplate template,
			Long valid_site_id, Long failer_site_id) throws NyxException {
		try {
			ret.log.append(ret.authName);
			ret.log.append(" ");
			if (Auth.AuthType.PASSED_AUTH.getValue().equals(ret.authType)) {
				// Passedなので無条件の成功
				//
				ret.validSite = this
						.loadSite(template, valid_site_id, ret.triggerSite);
				return;
			} else if (Auth.AuthType.isOpenidType(ret.authType)) {
				// OPENID固有の処理はなし
			}

			// Tieup
			//
			if (ret.tieupCode > 0) {
				// The tie-up branch runs only for codes above 0, so the -1 default means "no
				// tie-up". A tie-up whose type is not QUERY, or whose server is empty, or whose
				// use is neither CONTEXT nor ACCOUNT, falls through to the local checks below.
				Tieup tieup = this.nyxManager.loadTieup(ret.tieupCode);
				if (Tieup.TiupType.QUERY.getValue()
						.equals(tieup.getTieupType())
						&& this.textUtil.isEmpty(tieup.getTieupServer()) == false) {
					ret.log.append("[TieupAuth ");
					ret.log.append(tieup.getTieupServer());
					ret.log.append("]");
					if (Tieup.TiupUse.CONTEXT.getValue().equals(
							tieup.getTieupUse())) {
						// ContextDirへのユーザ所属の確認
						//
						try {
							// The tie-up server string is passed with an "xmlrpc=" prefix. The
							// tie-up's modify value is passed as the fourth argument, where
							// checkContextUser takes its comma-separated context codes.
							boolean authUser = this.client.rpcCheckContextUser(
									"xmlrpc=" + tieup.getTieupServer(),
									ret.userId, ret.passwd,
									tieup.getTieupModify());
							if (authUser == false) {
								// 認証失敗
								//
								ret.log.append("[CheckContextUser-Permit-Failed]");
								ret.failerSite = this.loadSite(template,
										failer_site_id, ret.triggerSite);
								return;
							}
						} catch (NyxException e) {
							ret.log
									.append("[CheckContextUser-Failed:"
											+ e.getMessage() + "]");
							ret.failerSite = this.loadSite(template,
									failer_site_id, ret.triggerSite);
							// The failer site is loaded before the rethrow, so ret already
							// describes the failure when the caller catches the exception.
							throw new NyxException(e);
						}

						// 認証成功
						//
						ret.validSite = this.loadSite(template, valid_site_id,
								ret.triggerSite);
						if (ret.validSite.url == null) {
							// 設定不具合
							//
							ret.log.append("[NotFound-ValidSite]");
							ret.failerSite = this.loadSite(template,
									failer_site_id, ret.triggerSite);
							return;
						}
						return;
					} else if (Tieup.TiupUse.ACCOUNT.getValue().equals(
							tieup.getTieupUse())) {
						// 連携先サーバでのユーザの確認
						//
						try {
							boolean authUser = this.client.rpcCheckUser(
									"xmlrpc=" + tieup.getTieupServer(),
									ret.userId, ret.passwd);
							if (authUser == false) {
								// 認証失敗
								//
								ret.log.append("[CheckUser-Permit-Failed]");
								ret.failerSite = this.loadSite(template,
										failer_site_id, ret.triggerSite);
								return;
							}
						} catch (NyxException e) {
							ret.log.append("[CheckUser-Failed:"
									+ e.getMessage() + "]");
							ret.failerSite = this.loadSite(template,
									failer_site_id, ret.triggerSite);
							throw new NyxException(e);
						}

						// 認証成功
						//
						ret.validSite = this.loadSite(template, valid_site_id,
								ret.triggerSite);
						if (ret.validSite.url == null) {
							// 設定不具合
							//
							ret.log.append("[NotFound-ValidSite]");
							ret.failerSite = this.loadSite(template,
									failer_site_id, ret.triggerSite);
							return;
						}
						return;
					}
				}
			}

			// ユーザの存在を確認するPasswordの暗号化(MD5とSHA1の両方で照合)
			//
			String sha1Pass = this.textUtil.nvl(DigestUtility
					.sha1(ret.passwd));
			String md5Pass = this.textUtil.nvl(DigestUtility.md5(ret.passwd));
			String user_id = this.textUtil.nvl(ret.userId);

			// ユーザの所属するDIR接続のチェック
			//
			int crs1 = template
					.queryForInt(
							"select count(*) from v_auth_context_verify where auth_id=? and user_id=? and passwd=? ",
							new Object[] { ret.authId, user_id, md5Pass });
			int crs2 = template
					.queryForInt(
							"select count(*) from v_auth_context_verify where auth_id=? and user_id=? and passwd=? ",
							new Object[] { ret.authId, user_id, sha1Pass });
			// Context membership is checked first; user views are checked only when neither digest
			// matched there.
			if (crs1 <= 0 && crs2 <= 0) {
				// 認証ユーザの確認
				//
				int urs1 = template
						.queryForInt(
								"select count(*) from v_auth_user_verify where auth_id=? and user_id=? and passwd=? ",
								new Object[] { ret.authId, user_id, md5Pass });
				int urs2 = template
						.queryForInt(
								"select count(*) from v_auth_user_verify where auth_id=? and user_id=? and passwd=? ",
								new Object[] { ret.authId, user_id, sha1Pass });
				if (urs1 <= 0 && urs2 <= 0) {
					// Accountチケットを確認
					//
					int urs3 = template
							.queryForInt(
									"select count(*) from m_user where user_id=? and passwd=? and user_type='ticket' and ? like modification_value||'%'",
									new Object[] { user_id, md5Pass,
											ret.triggerSite.url.toString() });
					if (urs3 <= 0) {
						// アカウントを確認できるものがない場合は、失敗と返す
						//
						ret.log.append("[NotFound-UserOnTrigger]");
						ret.failerSite = this.loadSite(template, failer_site_id,
								ret.triggerSite);
						return;
					}
				}
			}

			// 認証成功
			//
			ret.validSite = this.loadSite(template, valid_site_id,
					ret.triggerSite);
			// A rule that passed but whose valid site has no stored row ends as a failure:
			// EmptyResultDataAccessException in loadSite leaves url null.
			if (ret.validSite.url == null) {
				// 設定不具合
				//
				ret.log.append("[NotFound-ValidSite]");
				ret.failerSite = this.loadSite(template, failer_site_id,
						ret.triggerSite);
				return;
			}
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * Builds the outgoing parameter maps, and the order of steps matters. Trigger VALUE defaults
	 * go into the trigger parameters, the valid site's typed parameters are set, then all trigger
	 * parameters are copied over them, then LOSEVALUE names are removed. Failer and inform site
	 * parameters are built after that. Because the copy comes later, a request parameter named
	 * like a valid-site UID field replaces the user id written for it.
	 */
	private void fillTargetParam(SimpleJdbcTemplate template, AuthValue ret,
			List<Map<String, Object>> triggerSiteParams) throws SQLException {
		// TRIGGERパラメータの設定
		//
		for (Map<String, Object> triggerSiteParam : triggerSiteParams) {
			String field_name = (String) triggerSiteParam.get("field_name");
			Object field_value = triggerSiteParam.get("field_value");
			String field_type = (String) triggerSiteParam.get("field_type");
			if (SiteParamType.VALUE.getValue().equals(field_type)) {
				// This overwrites any submitted value of the same name; for a VALUE configured as
				// empty, the request's value is replaced by the configured one.
				ret.triggerSite.param.put(field_name, field_value);
			}
		}

		// VALIDSITEパラメータ設定
		//
		List<Map<String, Object>> validSiteParams = this.loadSiteParam(
				template, ret.validSite.siteId);
		// USEREXT and AUTHEXT read the extension row named by field_value; with no row, loadExt's
		// empty map makes the stored value null.
		for (Map<String, Object> validSiteParam : validSiteParams) {
			String field_name = (String) validSiteParam.get("field_name");
			Object field_value = validSiteParam.get("field_value");
			SiteParamType field_type = SiteParamType.getSiteParamType((String) validSiteParam.get("field_type"));
			if (SiteParamType.VALUE.equals(field_type)) {
				ret.validSite.param.put(field_name, field_value);
			} else if (SiteParamType.UID.equals(field_type)) {
				ret.validSite.param.put(field_name, ret.userId);
			} else if (SiteParamType.UPW.equals(field_type)) {
				ret.validSite.param.put(field_name, ret.passwd);
			} else if (SiteParamType.USEREXT.equals(field_type)) {
				Map<String, Object> ext = this.loadExt(template, "m_user_ext",
						"user_id", ret.userId, field_value);
				ret.validSite.param.put(field_name, ext.get("field_value"));
			} else if (SiteParamType.AUTHEXT.equals(field_type)) {
				Map<String, Object> ext = this.loadExt(template, "m_auth_ext",
						"auth_id", ret.authId, field_value);
				ret.validSite.param.put(field_name, ext.get("field_value"));
			} else if (SiteParamType.INFORMHEADER2PARAM.equals(field_type)) {
				AuthSiteParamReserve pr = new AuthSiteParamReserve();
				pr.paramName = (String) field_value;
				// Stores a placeholder that carries the configured name, under the lower-cased
				// field name, instead of a value.
				ret.validSite.param.put(field_name.toLowerCase(), pr);
			}
		}

		// リスンパラメータ引き継ぎ
		//
		ret.validSite.param.putAll(ret.triggerSite.param);

		// 強制パラメータ削除
		//
		for (Map<String, Object> validSiteParam : validSiteParams) {
			// Runs after the trigger parameters are copied in, so it also removes names that came
			// from the request.
			String field_name = (String) validSiteParam.get("field_name");
			String field_type = (String) validSiteParam.get("field_type");
			if (SiteParamType.LOSEVALUE.getValue().equals(field_type)) {
				ret.validSite.param.remove(field_name);
			}
		}

		// FAILERSITEパラメータ設定
		//
		if (ret.failerSite.siteId != null) {
			for (Map<String, Object> failerSiteParam : this.loadSiteParam(
					template, ret.failerSite.siteId)) {
				String field_name = (String) failerSiteParam.get("field_name");
				Object field_value = failerSiteParam.get("field_value");
				SiteParamType field_type = SiteParamType.getSiteParamType((String) failerSiteParam.get("field_type"));
				if (SiteParamType.VALUE.equals(field_type)) {
					ret.failerSite.param.put(field_name, field_value);
				} else if (SiteParamType.PIPE.equals(field_type)) {
					ret.failerSite.param.put(field_name,
							ret.triggerSite.param.get(field_value));
				} else if (SiteParamType.UID.equals(field_type)) {
					ret.failerSite.param.put(field_name, ret.userId);
				} else if (SiteParamType.UPW.equals(field_type)) {
					ret.failerSite.param.put(field_name, ret.passwd);
				} else if (SiteParamType.USEREXT.equals(field_type)) {
					Map<String, Object> ext = this.loadExt(template,
							"m_user_ext", "user_id", ret.userId, field_value);
					ret.failerSite.param.put(field_name, ext.get("field_value"));
				} else if (SiteParamType.AUTHEXT.equals(field_type)) {
					Map<String, Object> ext = this.loadExt(template,
							"m_auth_ext", "auth_id", ret.authId, field_value);
					ret.failerSite.param.put(field_name, ext.get("field_value"));
				}
			}
		}

		// INFORMSITEパラメータ設定
		//
		for (AuthSite inform : ret.informSite) {
			// Adds parameters in place to the AuthSite objects held in ret.informSite, so only
			// inform sites added before this call are filled.
			for (Map<String, Object> informSiteParam : this.loadSiteParam(
					template, inform.siteId)) {
				String field_name = (String) informSiteParam.get("field_name");
				Object field_value = informSiteParam.get("field_value");
				SiteParamType field_type = SiteParamType.getSiteParamType((String) informSiteParam.get("field_type"));
				if (SiteParamType.VALUE.equals(field_type)) {
					inform.param.put(field_name, field_value);
				} else if (SiteParamType.PIPE.equals(field_type)) {
					inform.param.put(field_name,
							ret.triggerSite.param.get(field_value));
				} else if (SiteParamType.UID.equals(field_type)) {
					inform.param.put(field_name, ret.userId);
				} else if (SiteParamType.UPW.equals(field_type)) {
					inform.param.put(field_name, ret.passwd);
				} else if (SiteParamType.USEREXT.equals(field_type)) {
					Map<String, Object> ext = this.loadExt(template,
							"m_user_ext", "user_id", ret.userId, field_value);
					inform.param.put(field_name, ext.get("field_value"));
				} else if (SiteParamType.AUTHEXT.equals(field_type)) {
					Map<String, Object> ext = this.loadExt(template,
							"m_auth_ext", "auth_id", ret.authId, field_value);
					inform.param.put(field_name, ext.get("field_value"));
				}
			}
		}
	}

	// 拡張項目の取得
	//
	private Map<String, Object> loadExt(SimpleJdbcTemplate template,
			String table, String key, Object keyValue, Object fieldName)
			throws SQLException {
		// The table and key column are joined into the SQL text, and the only callers pass fixed
		// names (m_user_ext/user_id and m_auth_ext/auth_id). The validity window uses strict
		// comparisons, unlike the <= used elsewhere. Only the first row is returned, and with no
		// ORDER BY it is the first the database returns; with no row the result is an empty map.
		List<Map<String, Object>> result = template
				.queryForList(
						"select field_value as \"field_value\" from "
								+ table
								+ " where "
								+ key
								+ "=? and field_name=? and verify_startdate<current_timestamp and current_timestamp<verify_enddate and enable='t'",
						new Object[] { keyValue, fieldName });
		if (result.size() <= 0) {
			return new HashMap<String, Object>();
		}
		return result.get(0);
	}

	// サイトの取得
	//
	private AuthSite loadSite(SimpleJdbcTemplate template, Long siteId,
			AuthSite trigger) throws NyxException {
		try {
			// A null id yields null rather than an empty AuthSite.
			if (siteId == null) {
				return null;
			}
			Map<String, Object> row = template
					.queryForMap(
							"select site_protocol as \"site_protocol\", site_host as \"site_host\", site_port as \"site_port\", site_path as \"site_path\" from m_site where site_id=? and site_path is not null",
							new Object[] { siteId });
			if (row == null) {
				return null;
			}
			String queryString = this.textUtil.nvl(trigger.url.getQuery());
			queryString = this.textUtil.isEmpty(queryString) ? queryString
					: "?" + queryString;

			// 元々のトリガのURIのパスを引き継ぐ
			//
			String pathString = trigger.url.getPath();

			return new AuthSite(siteId, new URL((String) row
					.get("site_protocol"), (String) row.get("site_host"),
					(Integer) row.get("site_port"), pathString + queryString));
		} catch (EmptyResultDataAccessException e) {
			// 見つからない
			//
			return new AuthSite();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * Placeholder put into a valid site's parameters for INFORMHEADER2PARAM fields; its type
	 * starts as INFORMHEADER2PARAM and paramName as "".
	 */
	public class AuthSiteParamReserve {
		private SiteParamType type = SiteParamType.INFORMHEADER2PARAM;

		private String paramName = "";

		public AuthSiteParamReserve() {
		}

		public SiteParamType getType() {
			return type;
		}
		
		public void setType(SiteParamType type) {
			this.type = type;
		}

		public String getParamName() {
			return paramName;
		}

		public void setParamName(String paramName) {
			this.paramName = paramName;
		}
	}

	/**
	 * One endpoint: an optional site id, an optional URL, and a mutable parameter map owned by
	 * this instance. A null url is how callers recognise "not found" or "not accepted".
	 */
	public class AuthSite {
		private Long siteId;
		private URL url;
		private Map<String, Object> param = new HashMap<String, Object>();

		/**
		 * Used both as the initial state of AuthValue's sites and as the result when loadSite
		 * finds no row.
		 */
		private AuthSite() {

		}

		/**
		 * Holds only the parsed request URL; valid() later sets siteId from the matched rule row.
		 */
		private AuthSite(URL url) {
			this.url = url;
		}

		public AuthSite(Long siteId, URL url) {
			this.siteId = siteId;
			this.url = url;
		}

		public URL getUrl() {
			return this.url;
		}

		public void setUrl(URL url) {
			this.url = url;
		}

		/**
		 * Returns the live map; callers and fillTargetParam change it in place.
		 */
		public Map<String, Object> getParam() {
			return param;
		}

		public Long getSiteId() {
			return this.siteId;
		}

		public void setSiteId(Long siteId) {
			this.siteId = siteId;
		}

	}

	/**
	 * Mutable per-request result that valid() fills and the caller reads back; it is not tied to
	 * one thread or request by any shown code.
	 */
	public class AuthValue {
		public AuthValue() {
		}

		/**
		 * Resets the request fields but sets the three sites to null rather than new instances.
		 * contextCode, tieupCode, lastAccess, sessionId, proxyCharset and loadedRequestParam keep
		 * their values.
		 */
		public void clean() {
			this.userId = null;
			this.triggerSite = null;
			this.triggerMethod = null;
			this.passwd = null;
			this.authId = -1;
			this.authName = null;
			this.authType = null;

			this.authUse = null;
			this.validSite = null;
			this.failerSite = null;
			this.clientAddress = null;
			this.log = new StringBuffer();
			this.validTicket = false;
			this.proxyLogWrite = false;

			// Cleared in place, so a list obtained earlier from getInformSite is the same object
			// afterwards.
			this.informSite.clear();
		}

		private String userId = null;
		private AuthSite triggerSite = new AuthSite();
		private String triggerMethod = null;
		private String passwd = null;
		/**
		 * -1 means no rule has been applied yet; it is also what clean() restores.
		 */
		private long authId = -1;
		private long contextCode = -1;
		private String authName = null;
		private String authType = null;
		private String authUse = null;
		/**
		 * -1 means no tie-up; searchValidSite only contacts a server for codes above 0.
		 */
		private long tieupCode = -1;
		private AuthSite validSite = new AuthSite();
		private AuthSite failerSite = new AuthSite();
		private String clientAddress = null;
		/**
		 * Readable trace of each step, such as "[Param-Auth-Miss]" or "[NotFound-ValidSite]",
		 * usually preceded by the rule name.
		 */
		private StringBuffer log = new StringBuffer();
		private long lastAccess = -1;
		private boolean validTicket = false;
		private boolean proxyLogWrite = false;
		private String sessionId = null;
		private List<AuthSite> informSite = new ArrayList<AuthSite>();
		/**
		 * Charset used to decode request parameters; valid() sets "UTF-8" when no PROXY setting
		 * supplies one.
		 */
		private String proxyCharset = null;

		// リクエストパラメータを取得済かを示すフラグ
		//
		private boolean loadedRequestParam = false;

		public long getAuthId() {
			return authId;
		}

		public void setAuthId(long authId) {
			this.authId = authId;
		}

		public String getClientAddress() {
			return clientAddress;
		}

		public void setClientAddress(String clientAddress) {
			this.clientAddress = clientAddress;
		}

		public AuthSite getFailerSite() {
			return failerSite;
		}

		public void setFailerSite(AuthSite failerSite) {
			this.failerSite = failerSite;
		}

		public String getPasswd() {
			return passwd;
		}

		public void setPasswd(String passwd) {
			this.passwd = passwd;
		}

		public AuthSite getTriggerSite() {
			return triggerSite;
		}

		public void setTriggerSite(AuthSite triggerSite) {
			this.triggerSite = triggerSite;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public AuthSite getValidSite() {
			return validSite;
		}

		public void setValidSite(AuthSite validSite) {
			this.validSite = validSite;
		}

		/**
		 * Returns the live buffer; there is no setter, so callers append to or read this same
		 * instance.
		 */
		public StringBuffer getLog() {
			return log;
		}

		public String getAuthName() {
			return authName;
		}

		public void setAuthName(String authName) {
			this.authName = authName;
		}

		public String getAuthType() {
			return authType;
		}

		public void setAuthType(String authType) {
			this.authType = authType;
		}

		public String getAuthUse() {
			return authUse;
		}

		public void setAuthUse(String authUse) {
			this.authUse = authUse;
		}

		public String getTriggerMethod() {
			return triggerMethod;
		}

		public void setTriggerMethod(String triggerMethod) {
			this.triggerMethod = triggerMethod;
		}

		public long getLastAccess() {
			return lastAccess;
		}

		public void setLastAccess(long lastAccess) {
			this.lastAccess = lastAccess;
		}

		public boolean isProxyLogWrite() {
			return proxyLogWrite;
		}

		public void setProxyLogWrite(boolean proxyLogWrite) {
			this.proxyLogWrite = proxyLogWrite;
		}

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public boolean isValidTicket() {
			return validTicket;
		}

		public void setValidTicket(boolean validTicket) {
			this.validTicket = validTicket;
		}

		public long getTieupCode() {
			return tieupCode;
		}

		public void setTieupCode(long tieupCode) {
			this.tieupCode = tieupCode;
		}

		/**
		 * Returns the live list that valid() appends to; there is no setter.
		 */
		public List<AuthSite> getInformSite() {
			return informSite;
		}

		public long getContextCode() {
			return contextCode;
		}

		public void setContextCode(long contextCode) {
			this.contextCode = contextCode;
		}

		public String getProxyCharset() {
			return proxyCharset;
		}

		public void setProxyCharset(String proxyCharset) {
			this.proxyCharset = proxyCharset;
		}

		public boolean isLoadedRequestParam() {
			return loadedRequestParam;
		}

		public void setLoadedRequestParam(boolean loadedRequestParam) {
			this.loadedRequestParam = loadedRequestParam;
		}
	}

	/**
	 * Matched as a prefix of the Content-Type, so "multipart/form-data; boundary=x" stops valid()
	 * from reading parameters.
	 */
	private static final String MULTIPART_REQUEST_CONTENTTYPE = "multipart";
}
