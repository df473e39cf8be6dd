package jp.valsarel.pkg.sso.db.model;

import java.sql.Timestamp;
import java.util.Calendar;

import jp.valsarel.common.util.CalendarUtility;

/**
 * ポータル通知を表す
 *
 */
public class PortalNotice {
    /**
     * カレンダーユーティリティ
     */
    private static CalendarUtility calUtil = new CalendarUtility();
    /**
     * 現在日時
     */
    private Calendar now;
    /**
     * 掲示期日上限
     */
    private Calendar maxCal;

    /** 連番 */
    private long seq;
    /** 対象ユーザID */
    private String userId;
    private String userName;
    /** 発行者ID */
    private String fromUserId;
    private String fromUserName;
    /** 掲示方法(既定 one) */
    private String displayType = "one";
    /** 掲示開始日時 既定は now */
    private Timestamp displayStart;
    /** 掲示終了日時 既定は now の100年後 */
    private Timestamp displayEnd;
    /** 掲示種別(既定 visible) */
    private String displayMode = "visible";
    /** 通知日時 既定は now */
    private Timestamp noticeDate;
    /** 受信日時 既定は null */
    private Timestamp receiveDate;
    /** URL */
    private String url;
    /** タイトル */
    private String title;
    /** 内容 */
    private String message;
    /** 受信者側有効か */
    private boolean enableTo;
    /** 発行者側有効か */
    private boolean enableFrom;
 
    /**
     * now and maxCal are fixed here. Lazy date defaults use construction time plus 100 years, not
     * the time of the first get.
     */
    public PortalNotice() {
        enableTo = true;
        enableFrom = true;

        now = Calendar.getInstance();
        // maxCal is the default end: 100 years after construction.
        maxCal = Calendar.getInstance();
        maxCal.add(Calendar.YEAR, 100);
    }

    /**
     * @return the displayEnd
     */
    public Timestamp getDisplayEnd() {
        // The first call stores the default, so later calls return the same value and the getter
        // changes state.
        if (this.displayEnd == null) {
            this.displayEnd = new Timestamp(maxCal.getTimeInMillis());
        }

        return displayEnd;
    }

    /**
     * This is computed through getDisplayEnd, so calling it also fixes the default end date.
     */
    public String getDisplayEndDay() {
        return calUtil.formatCalendar(getDisplayEnd(), "yyyy/MM/dd");
    }

    /**
     * @param displayEnd the displayEnd to set
     */
    public void setDisplayEnd(Timestamp displayEnd) {
        this.displayEnd = displayEnd;
    }

    /**
     * @param displayEnd the displayEnd to set
     */
    public void setDisplayEnd(Calendar displayEnd) {
        // A null Calendar clears the field, so the next getDisplayEnd falls back to the 100-year
        // default again.
        if (displayEnd == null) {
            this.displayEnd = null;
            return;
        }

        this.displayEnd = new Timestamp(displayEnd.getTimeInMillis());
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
     * @return the displayStart
     */
    public Timestamp getDisplayStart() {
        // The first call stores now as the start date, so later calls return the same value.
        if (this.displayStart == null) {
            this.displayStart = new Timestamp(now.getTimeInMillis());
        }

        return displayStart;
    }

    public String getDisplayStartDay() {
        return calUtil.formatCalendar(getDisplayStart(), "yyyy/MM/dd");
    }

    /**
     * @param displayStart the displayStart to set
     */
    public void setDisplayStart(Timestamp displayStart) {
        this.displayStart = displayStart;
    }

    /**
     * @param displayStart the displayStart to set
     */
    public void setDisplayStart(Calendar displayStart) {
        // A null Calendar clears the field, so the next getDisplayStart falls back to construction
        // time.
        if (displayStart == null) {
            this.displayStart = null;
            return;
        }

        this.displayStart = new Timestamp(displayStart.getTimeInMillis());
    }

    /**
     * @return the displayType
     */
    public String getDisplayType() {
        return displayType;
    }

    /**
     * @param displayType the displayType to set
     */
    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * @return the enableFrom
     */
    public boolean isEnableFrom() {
        return enableFrom;
    }

    /**
     * Renders the flag as "t" or "f", the form used for boolean-like columns in the queries.
     */
    public String getEnableFromString() {
        return enableFrom ? "t" : "f";
    }

    /**
     * @param enableFrom the enableFrom to set
     */
    public void setEnableFrom(boolean enableFrom) {
        this.enableFrom = enableFrom;
    }

    /**
     * @return the enableTo
     */
    public boolean isEnableTo() {
        return enableTo;
    }

    public String getEnableToString() {
        return enableTo ? "t" : "f";
    }

    /**
     * @param enableTo the enableTo to set
     */
    public void setEnableTo(boolean enableTo) {
        this.enableTo = enableTo;
    }

    /**
     * @return the fromUserId
     */
    public String getFromUserId() {
        return fromUserId;
    }

    /**
     * @param fromUserId the fromUserId to set
     */
    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the noticeDate
     */
    public Timestamp getNoticeDate() {
        // The first call stores now as the notice date.
        if (this.noticeDate == null) {
            this.noticeDate = new Timestamp(now.getTimeInMillis());
        }

        return noticeDate;
    }

    /**
     * Calling this also fixes the default notice date through getNoticeDate.
     */
    public String getNoticeDay() {
        return calUtil.formatCalendar(getNoticeDate(), "yyyy/MM/dd");
    }

    /**
     * @param noticeDate the noticeDate to set
     */
    public void setNoticeDate(Timestamp noticeDate) {
        this.noticeDate = noticeDate;
    }

    /**
     * @param noticeDate the noticeDate to set
     */
    public void setNoticeDate(Calendar noticeDate) {
        // Unlike the start and end setters, there is no null case here: the Calendar must be
        // non-null.
        this.noticeDate = new Timestamp(noticeDate.getTimeInMillis());
    }

    /**
     * @return the receiveDate
     */
    public Timestamp getReceiveDate() {
        return receiveDate;
    }

    public String getReceiveDay() {
        // An unset receive date gives null, not a formatted day.
        if (receiveDate == null) {
            return null;
        }

        return calUtil.formatCalendar(receiveDate, "yyyy/MM/dd");
    }

    /**
     * @param receiveDate the receiveDate to set
     */
    public void setReceiveDate(Timestamp receiveDate) {
        this.receiveDate = receiveDate;
    }

    /**
     * @param receiveDate the receiveDate to set
     */
    public void setReceiveDate(Calendar receiveDate) {
        // The Calendar must be non-null. Use the Timestamp overload to clear the value.
        this.receiveDate = new Timestamp(receiveDate.getTimeInMillis());
    }

    /**
     * @return the seq
     */
    public long getSeq() {
        return seq;
    }

    /**
     * @param seq the seq to set
     */
    public void setSeq(long seq) {
        this.seq = seq;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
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
     * @return the fromUserName
     */
    public String getFromUserName() {
        return fromUserName;
    }

    /**
     * @param fromUserName the fromUserName to set
     */
    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
