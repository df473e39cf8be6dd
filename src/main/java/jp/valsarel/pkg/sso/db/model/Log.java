package jp.valsarel.pkg.sso.db.model;

import java.sql.Timestamp;
import java.util.Calendar;

import jp.valsarel.common.util.CalendarUtility;

/**
 * ログモデル
 *
 */
public class Log {
    /**
     * カレンダユーティリティ
     */
    private static CalendarUtility calUtil = new CalendarUtility();
    /**
     * Set to the construction time, not the log time. It is independent of logDate.
     */
    private Calendar now;
    /**
     * 連番
     */
    private long seq;
    /** ログ日時 */
    private Timestamp logDate;
    /** ログレベル */
    private String logLevel;
    /** アクション */
    private String act;
    /** アクション数ミリ */
    private int actMs;
    /** 認証タイプ */
    private String authType;
    /** 認証対応 */
    private String authUse;
    /** 認証ユーザID */
    private String authUserId;
    /** クライアント(ユーザ側)IP */
    private String clientIp;
    /** トリガGET/POST */
    private String triggerMethod;
    /** トリガURL */
    private String triggerUrl;
    /** 妥当性確認URL */
    private String validUrl;
    /** 原因 */
    private String cause;
    /** セッションID */
    private String session;

    /**
     * Captures the current time into now. Fields such as seq and actMs stay 0 until set.
     */
    public Log() {
        now = Calendar.getInstance();
    }

    /**
     * @return the act
     */
    public String getAct() {
        return act;
    }

    /**
     * @param act the act to set
     */
    public void setAct(String act) {
        this.act = act;
    }

    /**
     * @return the actMs
     */
    public int getActMs() {
        return actMs;
    }

    /**
     * @param actMs the actMs to set
     */
    public void setActMs(int actMs) {
        this.actMs = actMs;
    }

    /**
     * @return the authType
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * @param authType the authType to set
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * @return the authUse
     */
    public String getAuthUse() {
        return authUse;
    }

    /**
     * @param authUse the authUse to set
     */
    public void setAuthUse(String authUse) {
        this.authUse = authUse;
    }

    /**
     * @return the authUserId
     */
    public String getAuthUserId() {
        return authUserId;
    }

    /**
     * @param authUserId the authUserId to set
     */
    public void setAuthUserId(String authUserId) {
        this.authUserId = authUserId;
    }

    /**
     * @return the cause
     */
    public String getCause() {
        return cause;
    }

    /**
     * @param cause the cause to set
     */
    public void setCause(String cause) {
        this.cause = cause;
    }

    /**
     * @return the clientIp
     */
    public String getClientIp() {
        return clientIp;
    }

    /**
     * @param clientIp the clientIp to set
     */
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * @return the logDate
     */
    public Timestamp getLogDate() {
        return logDate;
    }

    /**
     * @param logDate the logDate to set
     */
    public void setLogDate(Timestamp logDate) {
        this.logDate = logDate;
    }

    /**
     * @param logDate the logDate to set
     */
    public void setLogDateString(String logDate) {
        // The input must match yyyy/MM/dd-HH:mm:ss, the same pattern getLogDateString writes, so
        // the two round-trip.
        Calendar cal = calUtil.parseCalendar(logDate, "yyyy/MM/dd-HH:mm:ss");
        this.logDate = new Timestamp(cal.getTimeInMillis());
    }

    /**
     * @return yyyy/MM/dd-HH:mm:ss形式のログ日時
     */
    public String getLogDateString() {
        // An unset log date gives null instead of a formatted string.
        if (logDate == null) {
            return null;
        }

        // The output uses the same pattern that setLogDateString parses.
        return calUtil.formatCalendar(logDate, "yyyy/MM/dd-HH:mm:ss");
    }

    /**
     * @return the logLevel
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel the logLevel to set
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return the now
     */
    public Calendar getNow() {
        return now;
    }

    /**
     * @param now the now to set
     */
    public void setNow(Calendar now) {
        this.now = now;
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
     * @return the triggerMethod
     */
    public String getTriggerMethod() {
        return triggerMethod;
    }

    /**
     * @param triggerMethod the triggerMethod to set
     */
    public void setTriggerMethod(String triggerMethod) {
        this.triggerMethod = triggerMethod;
    }

    /**
     * @return the triggerUrl
     */
    public String getTriggerUrl() {
        return triggerUrl;
    }

    /**
     * @param triggerUrl the triggerUrl to set
     */
    public void setTriggerUrl(String triggerUrl) {
        this.triggerUrl = triggerUrl;
    }

    /**
     * @return the validUrl
     */
    public String getValidUrl() {
        return validUrl;
    }

    /**
     * @param validUrl the validUrl to set
     */
    public void setValidUrl(String validUrl) {
        this.validUrl = validUrl;
    }

    /**
     * @return the session
     */
    public String getSession() {
        return session;
    }

    /**
     * @param session the session to set
     */
    public void setSession(String session) {
        this.session = session;
    }
}
