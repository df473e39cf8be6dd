package jp.valsarel.pkg.sso.db.model;

import jp.valsarel.common.db.model.DefaultModel;

/**
 * ユーザごとのポータルメニューを表す
 *
 */
public class PortalMenu extends DefaultModel {

    /** メニューID */
    private long menuId;
    /** 親メニューID */
    private long pmenuId;
    /** ユーザID */
    private String userId;
    /** 表示名称 */
    private String displayName;
    /** 表示モード(既定 visible) */
    private String displayMode = "visible";
    /** 表示順位 */
    private int displayLank = 10;

    /**
     * サイトID、0以下は設定されない
     */
    private int siteId;
    /** SiteName */
    private String siteName;
    /** サイトパス*/
    private String sitePath;
    /** ブックマーク */
    private String bookmark;
    /** パラメータ */
    private String param;
    
    /**
     * displayMode starts as "visible", displayLank as 10, and siteId as 0.
     */
    public PortalMenu() {
    }

    /**
     * @return the displayLank
     */
    public int getDisplayLank() {
        return displayLank;
    }

    /**
     * @param displayLank the displayLank to set
     */
    public void setDisplayLank(int displayLank) {
        this.displayLank = displayLank;
    }

    /**
     * @return the displayMode
     */
    public String getDisplayMode() {
        return displayMode;
    }

    /**
     * @param displayMode the displayMode to set
     */
    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * @return the siteId
     */
    public int getSiteId() {
        return siteId;
    }

    /**
     * @param siteId the siteId to set
     */
    public void setSiteId(int siteId) {
        // Values of 0 or less are ignored and the previous siteId is kept. A new menu therefore
        // keeps 0, meaning unset.
        if (siteId <= 0) {
            return;
        }
        this.siteId = siteId;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the siteName
     */
    public String getSiteName() {
        return siteName;
    }

    /**
     * @param siteName the siteName to set
     */
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * @return the menuId
     */
    public long getMenuId() {
        return menuId;
    }

    /**
     * @param menuId the menuId to set
     */
    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    /**
     * @return the pmenuId
     */
    public long getPmenuId() {
        return pmenuId;
    }

    /**
     * @param pmenuId the pmenuId to set
     */
    public void setPmenuId(long pmenuId) {
        this.pmenuId = pmenuId;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the sitePath
     */
    public String getSitePath() {
        return sitePath;
    }

    /**
     * @param sitePath the sitePath to set
     */
    public void setSitePath(String sitePath) {
        this.sitePath = sitePath;
    }

    /**
     * @return the bookmark
     */
    public String getBookmark() {
        return bookmark;
    }

    /**
     * @param bookmark the bookmark to set
     */
    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * @return the param
     */
    public String getParam() {
        return param;
    }

    /**
     * @param param the param to set
     */
    public void setParam(String param) {
        this.param = param;
    }
}
