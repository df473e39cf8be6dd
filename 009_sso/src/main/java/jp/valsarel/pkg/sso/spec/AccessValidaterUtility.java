/*
 * Decides from database views whether a request path falls under an authentication rule, and
 * whether the request's credentials satisfy the highest-priority matching rule. checkAuth only
 * asks whether any rule row matches the path. valid records request details in an AuthValue, takes
 * the first row from loadAuth and hands off to searchValidSite. searchValidSite tries the
 * pass-through type, then context membership, then user, then ticket checks, and resolves the
 * success or failure destination through loadSiteUrl. The caller's AuthValue is the shared state:
 * its log buffer collects trace tags, and its validSite or failerSite tells the caller where to
 * send the request. Every exception is rethrown wrapped in NyxException.
 */
package jp.valsarel.pkg.sso.spec;

import java.net.URL;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.common.util.WebUtility;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * アクセス妥当性判定機能ユーティリティ
 *
 */
public class AccessValidaterUtility extends WebUtility {

    /**
     * The manager is consulted only in loadAuth, to choose between the PostgreSQL query and the
     * query for other databases.
     */
    public AccessValidaterUtility(NyxManager nyxManager) {
        this.nyxManager = nyxManager;
    }

    private NyxManager nyxManager;

    /**
     * 対象URLに対し、ログインが必要かどうかを判定する。
     * @param ds
     * @param requestUrl
     * @param requestUri
     * @param queryString
     * @return 認証が必要な場合true
     * @throws NyxException 
     */
    public boolean checkAuth(DataSource ds, String requestUrl, String requestUri, String queryString) throws NyxException {
        // A new template is built on each call from the given DataSource, so the instance keeps no
        // connection state between calls.
        SimpleJdbcTemplate template ;
        template = new SimpleJdbcTemplate(ds);
        try {
            // A null URL is rejected here; the IllegalArgumentException is caught below and
            // reaches the caller as a NyxException.
            URL trigger = createRequestURL(requestUrl, requestUri, queryString);
            if (trigger == null) {
                throw new IllegalArgumentException("param.getTrigger_site()==null");
            }

            List<Map<String,Object>> result = loadAuth(template, trigger);
            // Any matching rule row means the URL needs login; the order of the rows does not
            // matter here, unlike in valid.
            if (result.size() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Wraps everything, including the argument check above and any data access failure.
            throw new NyxException(e);
        }
    }

    /**
     * リクエストが、認証対象かどうかを判定する。
     * @param ds データソース
     * @param request 認証処理前のHttpServletRequest
     * @param ret 認証結果、及び、対象サイト情報(TriggerSite、ValidSite、FailerSite)
     * @return 認証OKの場合true
     * @throws NyxException 
     */
    public boolean valid(DataSource ds, HttpServletRequest request, AuthValue ret) throws NyxException {
        SimpleJdbcTemplate template ;
        template = new SimpleJdbcTemplate(ds);
        try {
            URL trigger = createRequestURL(request);
            if (trigger == null) {
                throw new IllegalArgumentException("param.getTrigger_site()==null");
            }
            // Trigger URL, method and client address are recorded before any lookup, so the caller
            // has them even when the result is false.
            ret.setTriggerSite(trigger);
            ret.setTriggerMethod(request.getMethod());
            ret.setClientAddress(request.getRemoteAddr());
            //
            // リクエストからログイン情報を取得
            //
            ret.setUserId(parseRequestUser(request));
            ret.setPasswd(parseRequestPasswd(request));

            //
            // トリガーサイトのパスに合致する認証定義を読み出す（パスの長い順）
            //
            List<Map<String,Object>> result = loadAuth(template, trigger);
            //
            // 最も優先度の高い認証定義1件について、認証方式に合致しているかどうかを判定
            //   区画メンバ、利用者、チケットのどれか1つが合致していればOK
            //   
            Iterator<Map<String,Object>> i = result.iterator();
            // Only the first row is examined, and lower-priority rules are never tried even if
            // this one fails. For example, for the path /app/admin/x with rules on /app/ and
            // /app/admin/, only the /app/admin/ rule is used because its path is longer.
            if (i.hasNext()) {
                Map<String,Object> row = i.next();
                long auth_id = numUtil.parseLong(row.get("auth_id"));
                String auth_name = (String)row.get("auth_name");
                String auth_type = (String)row.get("auth_type");
                String auth_use = (String)row.get("auth_use");
                String valid_ticket = (String) row.get("valid_ticket");

                ret.setAuthId(auth_id);
                ret.setAuthName(auth_name);
                ret.setAuthType(auth_type);
                ret.setAuthUse(auth_use);
                // Only the exact string "t" counts as true; any other value, including null,
                // leaves validTicket false.
                ret.setValidTicket("t".equals(valid_ticket));
                //
                // 妥当な遷移先、失敗時の遷移先を取得する
                //  
                Long valid_site_id = numUtil.parseLong(row.get("valid_site_id"));
                Long failer_site_id = numUtil.parseLong(row.get("failer_site_id"));
                searchValidSite(ret, template, valid_site_id, failer_site_id);
                // Success is judged only by validSite being set. searchValidSite may instead set
                // failerSite, and the method still returns false in that case.
                if (ret.getValidSite() != null) {
                    ret.getLog().append("[Auth-Success]");
                    return true;
                }
            }

            // Separates two failure cases: no rule covers the path at all, or a rule exists but no
            // valid site was resolved for it.
            if (result.size()<=0) {
                ret.getLog().append("[NotFound-TriggerSite]");
            }
            else {
                ret.getLog().append("[NoMatch-TriggerSite]");
            }
            return false;
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * Returns rows whose site_path is a prefix of the request path. Putting the bound path on the
     * left of like makes the stored path act as the pattern: for example, /app/x matches site_path
     * /app/ because /app/x is like '/app/%'. Rows are ordered longest path first, then by the
     * higher auth_id.
     */
    private List<Map<String,Object>> loadAuth(SimpleJdbcTemplate template, URL trigger) throws SQLException {
        List<Map<String,Object>> result ;
        if (nyxManager.isPostgreSQL()) {
            result = template.queryForList("select auth_id, valid_site_id, auth_name, failer_site_id, auth_type, auth_use, valid_ticket from v_auth_verify where ? like site_path||'%' order by char_length(site_path) desc, auth_id desc", new Object[]{trigger.getPath()});
        } else {
            // Quoted lower-case aliases fix the map keys to the names that valid reads, such as
            // "auth_id". This dialect uses length() in place of char_length().
            result = template.queryForList(
                      "select auth_id as \"auth_id\", valid_site_id as \"valid_site_id\", auth_name as \"auth_name\", failer_site_id as \"failer_site_id\", auth_type as \"auth_type\", auth_use as \"auth_use\", valid_ticket as \"valid_ticket\" from v_auth_verify" +
                            " where ? like site_path||'%' order by length(site_path) desc, \"auth_id\" desc", new Object[]{trigger.getPath()});
        }
        return result;
    }

    /**
     * Checks run in a fixed order and the first match ends the method: the PASSED type, then
     * context members, then users, then tickets. Each match that finds no valid site falls back to
     * the failure site.
     */
    private void searchValidSite(AuthValue ret, SimpleJdbcTemplate template, Long valid_site_id, Long failer_site_id) throws NyxException {
        try {
            URL trigger = ret.getTriggerSite();
            StringBuffer authLog = ret.getLog();
            // The rule name goes into the log before any outcome tag, so each tag that follows
            // reads as belonging to this rule.
            authLog.append(ret.getAuthName());
            authLog.append(" ");
            //
            // パスワード照合を行わない認証方式
            //
            String auth_type = ret.getAuthType();
            // The PASSED type skips all credential checks, and unlike the other branches it sets
            // no failure site when the valid site cannot be loaded.
            if (Auth.AuthType.PASSED.getText().equals(auth_type)) {
                ret.setValidSite(loadSiteUrl(template, valid_site_id, trigger));
                return;
            }
            if (Auth.AuthType.isOpenidType(auth_type)) {
                
            }
            //
            // 区画メンバ、利用者として認証されているかどうか
            //
            String sha1Pass = DigestUtility.sha1(ret.getPasswd());
            String md5Pass = DigestUtility.md5(ret.getPasswd());
            int crs1 = template.queryForInt("select count(*) from v_auth_context_verify where auth_id=? and user_id=? and passwd=? ", new Object[]{ret.getAuthId(), ret.getUserId(), textUtil.nvl(md5Pass)});
            int crs2 = template.queryForInt("select count(*) from v_auth_context_verify where auth_id=? and user_id=? and passwd=? ", new Object[]{ret.getAuthId(), ret.getUserId(), textUtil.nvl(sha1Pass)});
            // A match whose valid site cannot be resolved is logged as NotFound-ValidSite and
            // sends the request to the failure site instead.
            if (crs1 > 0 || crs2 > 0) {
                ret.setValidSite(loadSiteUrl(template, valid_site_id, trigger));
                if (ret.getValidSite() != null) return;
                authLog.append("[NotFound-ValidSite]");
                ret.setFailerSite(loadSiteUrl(template, failer_site_id, trigger));
                return;
            }
            // Same two-digest check as above, against the user view for this rule.
            int urs1 = template.queryForInt("select count(*) from v_auth_user_verify where auth_id=? and user_id=? and passwd=? ", new Object[]{ret.getAuthId(), ret.getUserId(), textUtil.nvl(md5Pass)});
            int urs2 = template.queryForInt("select count(*) from v_auth_user_verify where auth_id=? and user_id=? and passwd=? ", new Object[]{ret.getAuthId(), ret.getUserId(), textUtil.nvl(sha1Pass)});
            if (urs1 > 0 || urs2 > 0) {
                ret.setValidSite(loadSiteUrl(template, valid_site_id, trigger));
                if (ret.getValidSite() != null) return;
                authLog.append("[NotFound-ValidSite]");
                ret.setFailerSite(loadSiteUrl(template, failer_site_id, trigger));
                return;
            }
            //
            // Ticketとして認証されているかどうか
            //
            int urs3 = template.queryForInt("select count(*) from m_user where user_id=? and passwd=? and user_type='ticket' and ? like modification_value||'%'",
                            new Object[]{ret.getUserId(), textUtil.nvl(md5Pass), trigger.toString()});
            // The ticket query needs a user of type ticket with the MD5 digest only, and the full
            // trigger URL, not just its path, must start with that user's modification_value.
            if (urs3 > 0) {
                ret.setValidSite(loadSiteUrl(template, valid_site_id, trigger));
                if (ret.getValidSite() != null) return;
                authLog.append("[NotFound-ValidSite]");
                ret.setFailerSite(loadSiteUrl(template, failer_site_id, trigger));
                return;
            }
            // Reached only when every check above failed, so the caller gets a failure site and
            // valid returns false.
            authLog.append("[NotFound-UserOnTrigger]");
            ret.setFailerSite(loadSiteUrl(template, failer_site_id, trigger));
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    private URL loadSiteUrl(SimpleJdbcTemplate template, Long siteId, URL trigger) throws NyxException {
        try {
            if (siteId == null) return null;
            Map<String,Object> row = template.queryForMap("select site_protocol as \"site_protocol\", site_host as \"site_host\", site_port as \"site_port\", site_path as \"site_path\" from m_site where site_id=? and site_path is not null", new Object[]{siteId});
            // queryForMap throws EmptyResultDataAccessException when no row matches; the catch
            // below turns that into null.
            if (row == null) return null;
            String queryString = trigger.getQuery();
            // site_port must come back as an Integer; any other type ends in the generic catch and
            // a NyxException.
            return new URL((String) row.get("site_protocol"),
                    (String) row.get("site_host"),
                    ((Integer) row.get("site_port")).intValue(),
                    trigger.getPath() + (queryString == null || "".equals(queryString) ? "" : "?"+queryString));
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new NyxException(e);
        }
    }

    /**
     * Inner (non-static) class, so each instance belongs to an enclosing AccessValidaterUtility;
     * it holds one request's authentication input, decision and trace log.
     */
    public class AuthValue {
        private String userId = null;
        private URL triggerSite = null;
        private String triggerMethod = null;
        private String passwd = null;
        /**
         * -1 means no rule has been applied yet.
         */
        private long authId = -1;
        private String authName = null;
        private String authType = null;
        private String authUse = null;

        private URL validSite = null;
        private URL failerSite = null;
        private String clientAddress = null;
        private StringBuffer log = new StringBuffer();
        /**
         * -1 means unset; clean leaves this value as it is.
         */
        private long lastAccess = -1;
        private boolean validTicket = false;
        private boolean proxyLogWrite = false;
        private String sessionId = null;

        /**
         * 最終アクセス時刻とセッションIDだけを残し、そのほかの情報はクリアする。
         */
        public void clean() {
            // The log is replaced rather than cleared, so a buffer obtained earlier through getLog
            // keeps its old content.
            userId = null;
            triggerSite = null;
            triggerMethod = null;
            passwd = null;
            authId = -1;
            authName = null;
            authType = null;
            authUse = null;

            validSite = null;
            failerSite = null;
            clientAddress = null;
            log = new StringBuffer();
            validTicket = false;
            proxyLogWrite = false;
        }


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

        public URL getFailerSite() {
            return failerSite;
        }

        public void setFailerSite(URL failerSite) {
            this.failerSite = failerSite;
        }

        public String getPasswd() {
            return passwd;
        }

        public void setPasswd(String passwd) {
            this.passwd = passwd;
        }

        public URL getTriggerSite() {
            return triggerSite;
        }

        public void setTriggerSite(URL triggerSite) {
            this.triggerSite = triggerSite;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public URL getValidSite() {
            return validSite;
        }

        public void setValidSite(URL validSite) {
            this.validSite = validSite;
        }

        /**
         * Returns the live buffer; the validator appends to it directly instead of going through a
         * setter.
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

    }
}
