/*
 * Registers a portal notice for a set of recipients and can also mail it to them, reporting the
 * outcome through a caller-supplied status map rather than by throwing. sendNotice checks the
 * display period, title and message, gathers recipients from context codes and user IDs, sends one
 * BCC mail if asked, and then saves the notice once per recipient. Every exit writes the "status"
 * and "message" keys; failures return null, success returns the notice object that was saved. The
 * settings map and SsoManager come in through setters and are read by sendNotice, and any user
 * text placed in a status message goes through escapeHtml first.
 */
package jp.valsarel.pkg.portal.spec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.db.model.PortalNotice;

import org.springframework.web.servlet.ModelAndView;

public class NoticeUtility {
    /**
     * Supplies the calendar, text and number helpers and the mail sender used below.
     */
    private WebUtility webUtil = new WebUtility();
    private SsoManager ssoManager;
    /**
     * Settings looked up by name; only the mail path reads base_app_title, base_app_smtp_host and
     * base_app_smtp_port, and a missing key throws into the outer catch.
     */
    private Map<String, Setting> nyx;

    /**
     * display_start and display_end use the yyyy/MM/dd pattern. contextCodes and userIds may be
     * null or hold blank entries, which are skipped.
     */
    public PortalNotice sendNotice(ModelAndView mv, Map<String, String> status, String from_user_id, String display_start, String display_end,
                                       String url, String title, String message, String[] contextCodes, String[] userIds, boolean sendmail){
        try{
            PortalNotice notice = new PortalNotice();
            notice.setFromUserId(from_user_id);
            Calendar now = this.webUtil.calUtil.getCalendar();
            this.webUtil.calUtil.chopDay(now);
            Calendar start = this.webUtil.calUtil.parseCalendar(display_start, "yyyy/MM/dd", null);
            notice.setDisplayStart(start);
            Calendar end   = this.webUtil.calUtil.parseCalendar(display_end  , "yyyy/MM/dd", null);
            notice.setDisplayEnd(end);
            // now is both the stored notice date and the lower bound for the period checks below.
            notice.setNoticeDate(now);
            notice.setUrl(url);
            notice.setTitle(title);
            notice.setMessage(message);

            //日付妥当性判定
            if(start != null) {//開始日指定ある場合
                if (start.before(now)) {//開始日が現在時刻より前でエラー
                    status.put("status", "Failed");
                    status.put("message","通知期間が不正です。<br/>開始日が現在日より前です。");
                    return null;
                }
            }
            if(end   != null) {//終了日指定ある場合
                if (end.before(now)) {//終了日が現在時刻より前でエラー
                    status.put("status", "Failed");
                    status.put("message", "通知期間が不正です。<br/>終了日が現在日より前です。");
                    return null;
                }
            }
            if(start != null && end   != null) {//開始日＆終了日指定ある場合
                if (end.before(start)) {//終了日が開始日より前でエラー
                    status.put("status", "Failed");
                    status.put("message", "通知期間が不正です。<br/>終了日が開始日より前です。");
                    return null;
                }
            }

            if(this.webUtil.textUtil.isEmpty(notice.getTitle())){
                status.put("status", "Failed");
                status.put("message","タイトルが入力されていません。");
                return null;
            }
            if(this.webUtil.textUtil.isEmpty(notice.getMessage())){
                status.put("status", "Failed");
                status.put("message","メッセージが入力されていません。");
                return null;
            }


            // The sender is loaded without an access object. Recipients are then read through a
            // personal-admin access built for this sender.
            User self = this.ssoManager.loadUser(from_user_id);
            Access access = AccessFactory.createAccess(PersonalAccess.class);
            access.setPersonalAdmin(true);//得たいのはアドレス、権限は不要
            access.setSelf(self);

            // The set keeps users that are equal under User.equals only once, so a user reached
            // through a context and also listed by ID gets a single mail and a single saved
            // notice.
            HashSet<User> bccSet = new HashSet<>();
            for(int i = 0; contextCodes != null && i < contextCodes.length; i++){
                if(this.webUtil.textUtil.isEmpty(contextCodes[i])){ continue; }
                //context
                Context context = this.ssoManager.loadContext(this.webUtil.numUtil.parseInt(contextCodes[i]), access, true);
                bccSet.addAll(context.getUser());
            }
            for(int i = 0; userIds != null && i < userIds.length; i++){
                if(this.webUtil.textUtil.isEmpty(userIds[i])){ continue; }
                User user = this.ssoManager.loadUser(userIds[i], access);
                bccSet.add(user);
            }

            // The sender address is checked before anything is mailed or saved, so a missing
            // address leaves no notice stored at all.
            if(sendmail) {
                String fromName = from_user_id;
                String fromEmail = null;
                try{
                    fromName = self.getUserName();
                    Ext ex = (Ext) self.getExt().get("email");
                    if(ex == null || this.webUtil.textUtil.isEmpty(ex.getFieldValue())){
                        status.put("status", "Failed.");
                        status.put("message", escapeHtml(fromName) + "さんのメールアドレスが設定されていないため、通知登録とメール送信は行われませんでした。");
                        return null;
                    }
                    fromEmail = ex.getFieldValue();
                }catch (Exception e){
                    status.put("status", "Failed.");
                    status.put("message", "エラーが発生しました<br>" + escapeHtml(e.getMessage()));
                    return null;
                }
                StringBuilder mailbody = new StringBuilder();
                mailbody.append(fromName);
                mailbody.append(" さんより通知があります。\n");
                mailbody.append("===============================================================\n");
                mailbody.append(title);
                mailbody.append("\n");
                if(!this.webUtil.textUtil.isEmpty(url)) {
                    mailbody.append("[ "); mailbody.append(url); mailbody.append(" ]\n");
                }
                mailbody.append("---------------------------------------------------------------\n");
                mailbody.append(message);
                mailbody.append("\n");
                mailbody.append("===============================================================\n");
                // The application title is added as the last line, acting as a signature.
                mailbody.append(this.nyx.get("base_app_title").getValue());

                List<String> bcc = new ArrayList<>();
                StringBuilder warm = new StringBuilder();
                // The empty-recipient check is repeated here so that no mail goes out with an
                // empty list.
                if(bccSet.size() <= 0){
                    status.put("status", "Failed");
                    status.put("message","宛先が入力されていません。");
                    return null;
                }
                // Recipients with no address are listed as name(id) lines for the warning but are
                // still saved below.
                for(User user : bccSet){
                    Ext ext = (Ext) user.getExt().get("email");
                    if(ext == null || this.webUtil.textUtil.isEmpty(ext.getFieldValue())){
                        warm.append(escapeHtml(user.getUserName())); warm.append("("); warm.append(escapeHtml(user.getUserId())); warm.append(")");
                        warm.append("<br>");
                    }else{
                        bcc.add(ext.getFieldValue());
                    }
                }
                // This Warning stays the final status once the notices are saved, unless saving
                // fails.
                if(warm.length() > 0){
                    status.put("status", "Warning.");
                    status.put("message", "以下の方はメールアドレスが設定されていないため、メール通知が行われませんでした。<br>(通知登録は行われています)<br>" + warm.toString());
                }
                // Every address goes in BCC, with empty To and Cc arrays, so recipients do not see
                // each other.
                this.webUtil.sendmail(this.nyx.get("base_app_smtp_host").getValue(), this.nyx.get("base_app_smtp_port").getValue(), fromEmail, new String[0], new String[0], bcc.toArray(new String[0]), title, new HashMap<>(), mailbody.toString());
            }

            // When sendmail is false, this is the only empty-recipient check.
            if(bccSet.size() <= 0){
                status.put("status", "Failed");
                status.put("message","宛先が入力されていません。");
                return null;
            }
            // The same notice object is reused for each save; only its userId changes between
            // saves.
            for(User user : bccSet){
                notice.setUserId(user.getUserId());
                this.ssoManager.savePortalNotice(notice, true);
            }

            // A "Warning." set by the mail path is kept, so the caller still sees which recipients
            // got no mail.
            if(!"Warning.".equals(status.get("status"))){
                status.put("status", "Successed");
                status.put("message","通知処理が完了しました。");
            }

            return notice;
        }catch(Exception e){
            status.put("status", "Failed");
            status.put("message","通知処理に失敗しました。<br>" + escapeHtml(e.getMessage()));
            NyxException.logger.error("通知処理に失敗しました。", e);
            return null;
        }
    }

    /**
     * The ampersand is replaced first so the entities made by the later replacements are not
     * escaped again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;". A null input returns null, which
     * string concatenation prints as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) { return null; }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public void setNyx(Map<String, Setting> nyx) { this.nyx = nyx; }
    public void setSsoManager(SsoManager ssoManager) { this.ssoManager = ssoManager; }
}
