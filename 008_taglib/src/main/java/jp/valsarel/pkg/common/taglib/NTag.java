/*
 * Base class for JSP custom tags: it finds who is making the request, reads settings and user
 * data, and builds common HTML attributes for subclasses. doStartTag runs first and fixes the user
 * ID from the request, the session or the Nyx header, and the admin checks and loadUser rely on
 * it. Settings come from a NyxManager found on the request or, failing that, from a map fetched
 * over XML-RPC. Both sources are held in static fields, so every tag instance shares them. The Nyx
 * header is resolved once per instance and then reused.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.WebUtility;

public abstract class NTag extends TagSupport {
    /** WebUtility */
    protected final WebUtility webUtil = new WebUtility();
    /** NYX_APのXML-RPC呼び出しクライアント */
    protected final NyxXmlClient client = new NyxXmlClient();
    /** titleがあるか否か */
    protected boolean enableTitle = true;

    // SETTINGを読み込むSESSION KEYの定数
    private static final String NYX_FORMAUTH_SESSIONNAME_KEY = "kernel_formauth_sessionname";

    /** Nyx Managerのキャッシュ */
    private static NyxManager NYX_MANAGER = null;
    /** Nyx Managerが無い場合の、Nyx-rpcから取得した各種設定値キャッシュ */
    private static Map<String, Setting> NYX_SETTING = null;

    /** このリクエストを現在実行しているユーザのID */
    private String userId = null;

    private String id = null;
    private String clazz = null;
    private String style = "";
    private String title = null;
    private String width = "";
    private String height = "";
    private String nyxheader = "";
    
    /**
     * Nyx-rpcからNyx設定値を読み込む
     * @param name
     * @return
     * @throws JspException
     */
    private String loadRemoteSetting(String name) throws JspException {
        // Resolving the header also stores it in this instance, so later RPC calls reuse it.
        this.nyxheader = findNyxHeader();
        try {
            // The whole settings map is fetched and cached, not just the requested name, so one
            // RPC serves all later lookups in any tag.
            NYX_SETTING = this.client.rpcGetNyx(this.nyxheader);
            Setting s = NYX_SETTING.get(name);
            if(s == null) {
                return null;
            }
            return s.getValue();
        } catch(NyxException e) {
            JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }
    }
    
    /**
     * Nyx Managerを取得しNyx設定値を読み込む
     * @param name
     * @return
     * @throws JspException 
     */
    protected String getSettingValue(final String name) throws JspException {
        // With a cached remote map, the lookup is served from it alone and the auth realm on
        // webUtil is not set on this path.
        if(NYX_SETTING != null) {
            final Setting s = NYX_SETTING.get(name);
            if(s == null) {
                return null;
            }
            return s.getValue();
        }
        final HttpServletRequest req = (HttpServletRequest)this.pageContext.getRequest();
        if(NYX_MANAGER == null) {
            NYX_MANAGER = (NyxManager) req.getAttribute("nyxManager");
        }
        
        // The realm is loaded before the requested value, so webUtil always has the realm for this
        // instance whenever the manager answers.
        if(NYX_MANAGER != null) {
            // 認証レルム文字列のセット
            this.webUtil.setAuthRealm(NYX_MANAGER.loadSettingValue("kernel_auth_realm"));
            return NYX_MANAGER.loadSettingValue(name);
        } else {
            // loadRemoteSetting fills NYX_SETTING or throws, so the get on the next line has a map
            // to read.
            final String value = loadRemoteSetting(name);
            // 認証レルム文字列のセット
            final Setting realm = NYX_SETTING.get("kernel_auth_realm");
            this.webUtil.setAuthRealm(realm == null ? null : realm.getValue());
            return value;
        }
    }
    
    /**
     * Nyxパラメータを探す
     * @return
     * @throws JspException
     */
    private String findNyxHeader() throws JspException {
        // A value set through setNyxheader or found by an earlier call takes priority over any
        // ancestor or request header.
        if(!this.webUtil.textUtil.isEmpty(this.nyxheader)) {
            return this.nyxheader;
        }
        
        // 自分に設定値が無い場合、親が持っているかもしれない
        Tag tag = getParent();
        // The walk goes upward through all enclosing tags, skips those that are not NTag, and
        // stops at the nearest one whose header is not empty.
        while(tag != null) {
            if(tag instanceof NTag) {
                final String h = ((NTag)tag).getNyxheader();
                if(!this.webUtil.textUtil.isEmpty(h)) {
                    this.nyxheader = h;
                    return this.nyxheader;
                }
            }
            tag = tag.getParent();
        }

        // 親が持っていない場合、リクエストヘッダから取得
        final HttpServletRequest req = (HttpServletRequest) this.pageContext.getRequest();
        // This may be null when the request has no such header, and the null is stored too.
        this.nyxheader = req.getHeader("NyxAuthGate");
        return this.nyxheader;
    }
    
    /**
     * ユーザ情報のロード
     * @param user_id
     * @return
     * @throws JspException
     */
    protected User loadUser(String user_id) throws JspException {
        
        String header = findNyxHeader();
        // With no header found anywhere, one is built from the configured XML-RPC URL, for example
        // "xmlrpc=" followed by the kernel_xmlrpc_url setting value.
        if(this.webUtil.textUtil.isEmpty(header)) {
            header = "xmlrpc=" + getSettingValue("kernel_xmlrpc_url");
            this.nyxheader = header;
        }
        final String selfId = getUserId();
        // Without a current user no RPC is made: the returned User simply echoes the requested ID
        // as both its ID and its name.
        if(this.webUtil.textUtil.isEmpty(selfId)) {
            final User ret = new User();
            ret.setUserId(user_id);
            ret.setUserName(user_id);
            return ret;
        }

        try {
            final User user = this.client.rpcGetUser(header, selfId, user_id);
            // A null user is logged but still returned, so callers must handle null.
            if(user == null) {
                NyxException.logger.error("Failed load user information." +
                        "Perhaps, the URL setting of NYX-RPC is not correct.");
            }
            return user;
        } catch(NyxException e) {
            JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }
    }
    
    /**
     * 開始処理
     * ユーザ情報のセット
     */
    @Override
    public int doStartTag() throws JspException {
        try {
            // The user is looked up in three places, in order: the request, then the session, then
            // the Nyx header.
            this.userId = this.webUtil.parseRequestUser((HttpServletRequest) this.pageContext.getRequest());

            // リクエストから取得できなかったらセッションを見る
            if(this.webUtil.textUtil.isEmpty(this.userId)) {
                final HttpSession session = this.pageContext.getSession();
                if(session != null) {
                    // The session attribute name is itself a setting, so this step may trigger the
                    // first settings load.
                    final String sessionName = getSettingValue(NYX_FORMAUTH_SESSIONNAME_KEY);
                    final User u = (User)session.getAttribute(sessionName);
                    if(u != null) {
                        this.userId = u.getUserId();
                        return 2;
                    }
                }
                
                // セッションにもいない場合はNyxヘッダから取得
                this.userId = this.client.parseNyxHeader(findNyxHeader(), "self");
            }
        } catch(IOException e) {
            // An IOException is printed and swallowed, so the tag still proceeds with whatever
            // userId was set before the failure.
            e.printStackTrace();
        }//end try

        return 2;
    }
    
    /**
     * 終了処理
     */
    @Override
    public int doEndTag() throws JspException {
        return 2;
    }

    /**
     * Builds a string of attributes, each with a leading space, ready to insert into an HTML start
     * tag; empty values produce no attribute.
     */
    protected String createBaseAttribute() {
        final StringBuilder sb = new StringBuilder();

        if(!this.webUtil.textUtil.isEmpty(this.id)) {
            sb.append(" id=\"").append(quate(this.id)).append("\"");
        }
        if(!this.webUtil.textUtil.isEmpty(this.clazz)) {
            sb.append(" class=\"").append(quate(this.clazz)).append("\"");
        }

        final StringBuilder styleSb = new StringBuilder();
        if(!this.webUtil.textUtil.isEmpty(this.width)) {
            final String w = this.webUtil.textUtil.nvl(this.width);
            styleSb.append("width:").append(w);
            // A purely numeric size gets a px unit, for example width "100" gives "width:100px;".
            // Any other value is kept as written and only a semicolon is added, for example "50%"
            // gives "width:50%;".
            if(!w.matches("^[0-9]+$")) {
                styleSb.append(";");
            } else {
                if(!w.endsWith(";")) {
                    styleSb.append("px;");
                }
            }
        }

        if(!this.webUtil.textUtil.isEmpty(this.height)) {
            final String h = this.webUtil.textUtil.nvl(this.height);
            styleSb.append("height:").append(h);
            if(!h.matches("^[0-9]+$")) {
                styleSb.append(";");
            } else {
                if(!h.endsWith(";")) {
                    styleSb.append("px;");
                }
            }
        }
        
        // The user style is written first and the generated width and height declarations follow
        // it directly, for example style "color:red;" with height "20" gives
        // style="color:red;height:20px;".
        if(!this.webUtil.textUtil.isEmpty(this.style) || styleSb.length() > 0) {
            sb.append(" style=\"").append(quate(this.style)).append(styleSb).append("\"");
        }
        if(!this.webUtil.textUtil.isEmpty(this.title) && this.enableTitle) {
            sb.append(" title=\"").append(quate(this.title)).append("\"");
        }
        return sb.toString();
    }
    
    /**
     * クォートを修正する
     * @param attributeValue
     */
    protected String quate(final String attributeValue) {
        // Null or empty input yields an empty string, so callers can append the result without
        // null checks.
        if(this.webUtil.textUtil.isEmpty(attributeValue)) {
            return "";
        }
        // Only double quotes are escaped, for example a"b becomes a&quot;b, which keeps the value
        // inside a double-quoted attribute.
        return attributeValue.replace("\"", "&quot;");
    }

    /* =====================================================================
     * Getter/Setter
     * =====================================================================*/
    
    /**
     * このリクエストを現在実行しているユーザのIDを取得する
     * @return
     */
    protected String getUserId() {
        return this.userId;
    }
    
    /**
     * 指定のユーザが管理者か否か
     * @param userId
     * @return
     * @throws JspException 
     */
    protected boolean isAdmin(String userId) throws JspException {
        // A null NYX_SETTING means no remote settings were loaded, so the manager decides.
        // Otherwise the ID is compared against three configured admin IDs.
        if(NYX_SETTING == null) {
            return NYX_MANAGER.isAdmin(userId);
        }
        if(this.webUtil.textUtil.isEmpty(userId)) {
            return false;
        }
        if(userId.equals(getSettingValue("base_admin_main"))) {
            return true;
        }
        if(userId.equals(getSettingValue("base_admin_sub1"))) {
            return true;
        }
        if(userId.equals(getSettingValue("base_admin_sub2"))) {
            return true;
        }
        return false;
    }

    /**
     * 指定のユーザが個人管理者か否か
     * @param userId
     * @return
     * @throws JspException 
     */
    protected boolean isPersonalAdmin(String userId) throws JspException {
        // Mirrors isAdmin, but compares against the three personal-admin settings.
        if(NYX_SETTING == null) {
            return NYX_MANAGER.isPersonalAdmin(userId);
        }
        if(this.webUtil.textUtil.isEmpty(userId)) {
            return false;
        }
        if(userId.equals(getSettingValue("base_padmin_main"))) {
            return true;
        }
        if(userId.equals(getSettingValue("base_padmin_sub1"))) {
            return true;
        }
        if(userId.equals(getSettingValue("base_padmin_sub2"))) {
            return true;
        }
        return false;
    }

    /**
     * Taglibを実行しているJSPのソースにタグライブラリが生成した文字列を出力する。
     * @param string 出力したい文字列
     */
    protected void out(final String string) throws JspException {
        // Write failures on the page writer are logged at warn level and otherwise ignored. Any
        // other exception is rethrown as a JspException with the original as its cause.
        try {
            this.pageContext.getOut().print(string);
        } catch(IOException e) {
            // warnに記載して無視する
            if(NyxException.logger.isWarnEnabled()) {
                NyxException.logger.warn(
                        "Taglib Warning. (" + e.getClass() + ": " + e.getMessage() + ")");
            }
        } catch(Exception e) {
            final JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }
    }
    
    protected NTag findTag(final Class<?> type, final String tagName) throws JspException {
        return findTag(type, tagName, true);
    }
    
    protected NTag findTag(final Class<?> type, final String tagName, final boolean notfoundThrow)
            throws JspException {
        // The search climbs through enclosing tags for the nearest instance of the given type, and
        // the result is cast to NTag.
        final NTag html = (NTag) TagSupport.findAncestorWithClass(this, type);
        if(html == null) {
            // If notfoundThrow is false and no such ancestor exists, null is returned, and the
            // caller has to check for it.
            if(notfoundThrow) {
                throw new JspException("Not Found Nyx " + tagName + " tag.");
            }
        }
        return html;
    }
    
    /**
     * 初期化用のJavaScriptを返す。
     * @return
     */
    protected abstract String getInitJs();
    
    /**
     * コンポーネントの
     * id, class, style, width, height, titleをクリアする。
     */
    public void reset() {
        // Sets these fields to null, not to the empty strings they start with. createBaseAttribute
        // treats null and empty the same way.
        this.clazz = null;
        this.width = null;
        this.height = null;
        this.id = null;
        this.style = null;
        this.title = null;
    }
    
    /* ======================================================================
     * Getter/Setter
     * ======================================================================*/
    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getClazz() {
        return this.clazz;
    }

    public void setClazz(final String clazz) {
        this.clazz = clazz;
    }

    public String getStyle() {
        return this.style;
    }

    public void setStyle(final String style) {
        this.style = style;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getWidth() {
        return this.width;
    }

    public void setWidth(final String width) {
        this.width = width;
    }

    public String getHeight() {
        return this.height;
    }

    public void setHeight(final String height) {
        this.height = height;
    }

    public String getNyxheader() {
        return this.nyxheader;
    }

    public void setNyxheader(final String nyxheader) {
        this.nyxheader = nyxheader;
    }

}
