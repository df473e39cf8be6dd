/*
 * Base class for the Nyx JSP tags: it finds the logged-in user and the Nyx connection header,
 * fetches settings and user data through the Nyx RPC client, and renders the shared id, class,
 * style and title attributes. doStartTag takes the user id from the request, or else from the
 * "self" entry of the Nyx header found on this tag or an enclosing NTag. Settings are loaded once
 * into a static map that all tag instances share, and getSetting, isAdmin, isPersonalAdmin and the
 * header fallback all read it. Subclasses write markup through out and locate enclosing tags with
 * findTag.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.WebUtility;

/**
 * Nyx共通タグクラス。
 * <p>
 * スーパークラス。 NYXからのデータの取得、<br>
 * Nyxタグの共通設定を行う。
 * </p>
 */
public abstract class NTag extends TagSupport {
    /** webでの共通処理クラス */
    protected final WebUtility webUtil = new WebUtility();
    /** NyxXMLrpcClient */
    protected final NyxXmlClient client = new NyxXmlClient();
    /** Titleを出力するか */
    protected boolean enableTitle = true;

    /** BodyTagの戻り値(ボディをバッファして評価) */
    protected static final int EVAL_BODY_BUFFERED = BodyTag.EVAL_BODY_BUFFERED;

    /** NYX設定(システムで保持する。) */
    private static Map<String, Setting> NYX_SETTING = null;

    /** ユーザID。開始時にログイン情報から取得 */
    private String userId = null;

    /** ID */
    private String id = null;

    /** Style Class */
    private String clazz = null;

    /** CSS */
    private String style = "";

    /** ツールチップ */
    private String title = null;

    /** 幅 */
    private String width = "";

    /** 高さ */
    private String height = "";

    /** Nyxヘッダ */
    private String nyxheader = "";

    /**
     * Nyx設定を取得。
     * @return Map
     * @throws JspException
     */
    protected Map<String, Setting> loadNyx() throws JspException {
        // A NyxAuthGate request header takes precedence and goes straight to the RPC call. Without
        // it, a settings map stored in the request attribute nyxSetting is returned as is, and
        // only when that is absent too is a header looked up through findNyxHeader.
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        String header = req.getHeader("NyxAuthGate");
        if (webUtil.textUtil.isEmpty(header)) {
            Map<String, Setting> nyx = (Map<String, Setting>) req
                .getAttribute("nyxSetting");
            if (nyx != null) {
                return nyx;
            } else {
                header = findNyxHeader();
            }
        }

        try {
            // RPC failures surface as a JspException whose cause is the original NyxException, so
            // callers only have one exception type to handle.
            return client.rpcGetNyx(header);
        } catch (NyxException e) {
            JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }
    }

    /**
     * ヘッダ取得
     * @return header
     */
    protected String findNyxHeader() {
        // Lookup order is this tag's own nyxheader, then the nearest enclosing NTag with a
        // non-empty one, then the kernel_xmlrpc_url setting from the shared cache.
        if (!webUtil.textUtil.isEmpty(nyxheader)) {
            return nyxheader;
        }

        // Walks up through every parent and skips tags that are not NTag, so a header set on an
        // outer tag reaches nested ones.
        Tag tag = this.getParent();
        while (tag != null) {
            if (tag instanceof NTag) {
                String h = ((NTag) tag).getNyxheader();
                if (!webUtil.textUtil.isEmpty(h)) {
                    return h;
                }
            }
            tag = tag.getParent();
        }

        // Before getSetting has filled the cache this fallback yields an empty string, which is
        // also what loadNyx receives on the first load when no header is set anywhere.
        if (NYX_SETTING == null) {
            return "";
        }

        final String header = NYX_SETTING.get("kernel_xmlrpc_url")
            .getValue();
        if (header == null) {
            return "";
        } else {
            // The setting value is put into header form, e.g. a value V becomes xmlrpc=V.
            return "xmlrpc=" + header;
        }
    }


    /**
     * 指定会員の情報を取得。
     * @param user_id 会員ID
     * @return user model
     * @throws JspException
     */
    protected User loadUser(String user_id) throws JspException {
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        String header = req.getHeader("NyxAuthGate");
        if (webUtil.textUtil.isEmpty(header)) {
            header = findNyxHeader();
        }

        // Without a logged-in user no RPC call is made; instead a placeholder User is returned
        // that carries the requested id as both its id and its name.
        String selfId = getUserId();
        if (webUtil.textUtil.isEmpty(selfId)) {
            User ret = new User();
            ret.setUserId(user_id);
            ret.setUserName(user_id);
            return ret;
        }

        try {
            User user = client.rpcGetUser(header, selfId, user_id);
            // A null user is logged and still returned, so callers must handle null.
            if (user == null) {
                NyxException.logger
                    .error("Failed load user information.Perhaps, the URL setting of NYX-RPC is not correct.");
            }
            return user;
        } catch (NyxException e) {
            JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            // The request-based user lookup comes first, and the self entry of the Nyx header is
            // only read when it yields nothing. An IOException is printed and the tag continues
            // with whatever userId then holds.
            this.userId = webUtil.parseRequestUser((HttpServletRequest) pageContext.getRequest());
            if (webUtil.textUtil.isEmpty(userId)) {
                this.userId = client.parseNyxHeader(findNyxHeader(), "self");
            }
        } catch (IOException e){
            e.printStackTrace();
        }

        return BodyTag.EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        return EVAL_BODY_AGAIN;
    }

    /**
     * 共通の基礎属性を生成。
     */
    protected String createBaseAttribute() {
        // Each attribute is built with a leading space so the result can follow the tag name
        // directly; empty values leave their attribute out entirely.
        StringBuilder sb = new StringBuilder();

        if (!webUtil.textUtil.isEmpty(id)) {
            sb.append(" id=\"");
            sb.append(quate(id));
            sb.append("\"");
        }

        if (!webUtil.textUtil.isEmpty(clazz)) {
            sb.append(" class=\"");
            sb.append(quate(clazz));
            sb.append("\"");
        }

        StringBuilder styleSb = new StringBuilder();

        if (!webUtil.textUtil.isEmpty(width)) {
            String w = webUtil.textUtil.nvl(width);
            styleSb.append("width:");
            styleSb.append(w);
            // A digits-only width gets a px unit, and anything else is taken as already carrying
            // its unit: 120 gives width:120px; and 50% gives width:50%;.
            if (!w.matches("^[0-9]+$")) {
                styleSb.append(";");
            } else if (!w.endsWith(";")) {
                styleSb.append("px;");
            }
        }

        if (!webUtil.textUtil.isEmpty(height)) {
            String h = webUtil.textUtil.nvl(height);
            styleSb.append("height:");
            styleSb.append(h);
            // Same unit rule as width, e.g. 30 gives height:30px;.
            if (!h.matches("^[0-9]+$")) {
                styleSb.append(";");
            } else if (!h.endsWith(";")) {
                styleSb.append("px;");
            }
        }

        // The style attribute is written when either the style text or a width/height is present;
        // the style text comes first and the width/height declarations follow it inside the same
        // attribute.
        if (!webUtil.textUtil.isEmpty(style) || styleSb.length() > 0) {
            sb.append(" style=\"");
            sb.append(quate(style));
            sb.append(styleSb);
            sb.append("\"");
        }

        // Subclasses can set enableTitle to false to drop the title even when one is given.
        if (!webUtil.textUtil.isEmpty(title) && enableTitle) {
            sb.append(" title=\"");
            sb.append(quate(title));
            sb.append("\"");
        }

        return sb.toString();
    }


    /**
     * 属性をquate。
     * @param attributeValue 属性バリュー
     * @return quate
     */
    protected String quate(String attributeValue) {
        // Null or empty input yields an empty string; otherwise only double quotes are replaced,
        // e.g. a"b becomes a&quot;b.
        if (webUtil.textUtil.isEmpty(attributeValue)) {
            return "";
        }

        return attributeValue.replaceAll("\"", "&quot;");
    }


    /**
     * ログインID取得。
     * @return LoginID
     */
    protected String getUserId() {
        return userId;
    }

    /**
     * 指定IDの設定を取得。
     * @param name 設定ID
     * @return 設定情報
     */
    protected Setting getSetting(String name) {
        try {
            // The map is static, so the first successful load serves every later call from any tag
            // instance. Only the instance that performs that load passes kernel_auth_realm to its
            // own webUtil.
            if (NYX_SETTING == null) {
                NYX_SETTING = loadNyx();
                webUtil.setAuthRealm(NYX_SETTING.get("kernel_auth_realm").getValue());
            }
            return NYX_SETTING.get(name);
        } catch (JspException e) {
            e.printStackTrace();
            return new Setting();
        }
    }

    /**
     * 指定IDの設定値を取得。
     * @param name 設定ID
     * @return 設定値。設定がなければnull
     */
    protected String getSettingValue(String name) {
        Setting s = getSetting(name);
        // Null is returned for a setting name that is absent from the map.
        return s == null ? null : s.getValue();
    }

    /**
     * 指定ユーザがADMINかチェック。
     * @param userId UserID
     * @return ADMINの場合true
     */
    protected boolean isAdmin(String userId) {
        if (webUtil.textUtil.isEmpty(userId)) {
            return false;
        }
        // Called only to make sure the shared map is loaded before NyxManager reads it; the
        // returned setting is not used.
        getSetting("base_admin_main");
        return NyxManager.isAdmin(NYX_SETTING, userId);
    }

    /**
     * 指定ユーザがPERSONAL-ADMINかチェック。
     * @param userId UserID
     * @return PERSONAL-ADMINの場合true
     */
    protected boolean isPersonalAdmin(String userId) {
        if (webUtil.textUtil.isEmpty(userId)) {
            return false;
        }
        // As in isAdmin, this forces the settings load before the check.
        getSetting("base_padmin_main");
        return NyxManager.isPersonalAdmin(NYX_SETTING, userId);
    }

    /**
     * textの出力。 （継承先タグから呼び出せるようにするメソッド）
     * @param string 出力する文字列
     * @throws JspException 入出力エラー
     */
    protected void out(String string) throws JspException {
        try {
            // Write errors are only logged at warn level and swallowed, so tag output carries on;
            // any other exception is rethrown as a JspException with the original as its cause.
            pageContext.getOut().print(string);
        } catch (IOException e) {
            if (NyxException.logger.isWarnEnabled()) {
                NyxException.logger.warn("Taglib Warning. ("
                    + e.getClass()
                    + ": " + e.getMessage() + ")");
            }
        } catch (Exception e) {
            JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }
    }

    /**
     * 想定Tagをfind。
     * @param type 種別
     * @param tagName タグ名
     * @return 発見したらTag、なければJspException
     * @throws JspException JSPエクスペクション
     */
    protected NTag findTag(Class<?> type, String tagName) throws JspException {
        return findTag(type, tagName, true);
    }

    /**
     * 想定Tagをfind。
     * @param type 種別
     * @param tagName タグ名
     * @param notfoundThrow 発見しない場合throwか
     * @return 発見したらTag、なければJspException or null
     * @throws JspException JSPエクスペクション
     */
    protected NTag findTag(Class<?> type, String tagName, boolean notfoundThrow)
        throws JspException {
        // Finds the nearest enclosing tag of the given class; with notfoundThrow false, a missing
        // ancestor yields null instead of an exception.
        Tag html = TagSupport.findAncestorWithClass(this, type);
        if (html == null && notfoundThrow) {
            throw new JspException("Not Found Nyx " + tagName + " tag.");
        }

        return (NTag) html;
    }

    /**
     * JS生成。
     * @return JS
     */
    protected abstract String getInitJs();

    /**
     * プロパティ初期化。
     */
    public void reset() {
        // Clears the shared attributes. Subclasses override this to restore their own defaults and
        // call it at the end of the tag, so values do not carry over if the container reuses the
        // instance.
        clazz = null;
        width = null;
        height = null;
        id = null;
        style = null;
        title = null;
    }

    /**
     * Component id。
     * @return ID
     */
    public String getId() {
        return id;
    }


    /**
     * Component id。
     * @param id ID
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Component Class。
     * @return class
     */
    public String getClazz() {
        return clazz;
    }


    /**
     * Component Class。
     * @param clazz class
     */
    public void setClazz(String clazz) {
        this.clazz = clazz;
    }


    /**
     * Component style。
     * @return style
     */
    public String getStyle() {
        return style;
    }


    /**
     * Component style。
     * @param style style
     */
    public void setStyle(String style) {
        this.style = style;
    }


    /**
     * Component title。
     * @return title
     */
    public String getTitle() {
        return title;
    }


    /**
     * Component title。
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * 幅取得
     * @return 幅
     */
    public String getWidth() {
        return width;
    }

    /**
     * 幅設定
     * @param width 幅
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * 幅設定
     * @param width 幅(px)
     */
    public void setWidth(int width) {
        // Stored as digits only, so createBaseAttribute adds px, e.g. 200 becomes width:200px;.
        this.width = String.valueOf(width);
    }

    /**
     * 高さ取得
     * @return 高さ
     */
    public String getHeight() {
        return height;
    }

    /**
     * 高さ設定
     * @param height 高さ
     */
    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Nyxヘッダを設定。
     * @param nyxheader Nyxヘッダ
     */
    public void setNyxheader(String nyxheader) {
        this.nyxheader = nyxheader;
    }

    /**
     * Nyxヘッダを取得。
     * @return Nyxヘッダ
     */
    public String getNyxheader() {
        return nyxheader;
    }

}
