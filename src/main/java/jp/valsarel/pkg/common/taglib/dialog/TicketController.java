/*
 * Lets a signed-in user manage one access ticket, which is a User record of type ticket whose
 * modification_id is the issuer. After the self-user and ticket-permission checks, mode revoke
 * notifies about and deletes the issuer's first ticket. Mode issue validates the form, builds a
 * new ticket, sends a notice and saves it, and any other mode fills res with the existing ticket
 * or with defaults for a new one. Admin addresses, the ID prefix and the maximum term come from
 * the nyx settings map, and each outcome is reported through the status map on the same
 * ModelAndView.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.pkg.portal.spec.NoticeUtility;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class TicketController extends SsoController {

	/**
	 * One NoticeUtility held by the controller instance and reconfigured on each revoke or issue,
	 * so every request handled by that instance shares it; sending is serialized on it below.
	 */
	private NoticeUtility noticeUtil = new NoticeUtility();
	
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {

		//親クラスの呼び出し
		ModelAndView mv = super.handleRequestInternal(request, response);
		
		//SSOのマネージャを取得
		SsoManager ssoManager = super.getSsoManager();

		//認証済みのAccessModelを取得
		Access access = super.getPersonalAccess(request);
		
		
		
		//ステータスのMapを取得
		Map<String, String> status = getStatus(mv);
		
		//レスポンスのMapを取得
		Map<String, Object> res = getRes(mv);
		
		//Nyxの設定Mapを取得
		Map<String, Setting> nyx = getNyx(mv);
		
		//アクセス情報からユーザーの情報を取得
		User self = access.getSelf();

		//自身のユーザーが取得できない場合はエラーを表示して終了
		if(self == null){
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		res.put("self", self);
		
		//認可用トークンを取得
		AccessValidaterUtility.AuthValue authValue = getAuthValue(request);
		// A missing token, or one that does not permit tickets, ends the request as Failed before
		// any mode is handled.
		if(authValue == null || !authValue.isValidTicket()){
			status.put("status", "Failed");
			status.put("message", "このサイトはチケット発行が許可されていません。");
			return mv;
		}
		
		//モードを判定して処理を分岐
		if("revoke".equals(request.getParameter("mode"))){
			
			//チケットを失効する
			List<User> users = loadTicket(mv, ssoManager, access, self);
			// Revoke needs an existing ticket, so an empty lookup is reported rather than treated
			// as success.
			if(users.size() <= 0){
				status.put("status", "Failed");
				status.put("message", "チケットは発行されていません。");
				return mv;
			}
			
			//発行済みのチケットを失効対象とする
			User user = users.get(0);

			//メールユーティリティにマネージャを設定
			noticeUtil.setNyx(nyx);
			noticeUtil.setSsoManager(ssoManager);
			
			//メッセージを構成
			StringBuilder message = new StringBuilder();
			message.append("[ アクセスチケット失効のお知らせ ]");
			message.append("\n");
			message.append("以下のアクセスチケットを失効しましたのでお知らせ致します。");
			message.append("\n");
			message.append("---");
			message.append("\n");
			message.append("発行ID：");
			message.append(user.getUserId());
			message.append("\n");
			message.append("発行URL：");
			message.append(user.getModificationValue());
			message.append("\n");
			message.append("発行者：");
			// The issuer's name is looked up from the ticket's modification_id, the account that
			// issued it.
			message.append(ssoManager.loadUser(user.getModificationId()).getUserName());
			message.append("\n");
			message.append("利用開始日：");
			message.append(user.getVerifyStartDay());
			message.append("\n");
			message.append("利用終了日：");
			message.append(user.getVerifyEndDay());
			// The memo line is added only when the ticket carries a use_memo extension.
			Ext ext = (Ext) user.getExt().get("use_memo");
			if(ext != null){
				message.append("\n");
				message.append("メモ：");
				message.append(ext.getFieldValue());
			}
			message.append("\n");
			message.append("---");
			message.append("\n");
			message.append("以上");
			
			//宛先を加える
			ArrayList<String> to = new ArrayList<String>();
			// Recipients are the issuer's own user ID plus each of the three admin settings that
			// is not empty; with only base_admin_main set, for example, the list has two entries.
			to.add(self.getUserId());
			String adminMain = nyx.get("base_admin_main").getValue();
			String adminSub1 = nyx.get("base_admin_sub1").getValue();
			String adminSub2 = nyx.get("base_admin_sub2").getValue();
			if(!webUtil.textUtil.isEmpty(adminMain)) to.add(adminMain);
			if(!webUtil.textUtil.isEmpty(adminSub1)) to.add(adminSub1);
			if(!webUtil.textUtil.isEmpty(adminSub2)) to.add(adminSub2);
			
			//同期化して通知を送信
			synchronized(noticeUtil){
				// The notice goes out before the delete, with both inside the lock, so the mail
				// describes the ticket as it was; an exception from either is not caught here and
				// leaves the method.
				noticeUtil.sendNotice(
					mv,
					status,
					getRemoteUser(mv), 
					null, 
					null, 
					user.getModificationValue(), 
					"アクセスチケットの失効のお知らせ", 
					message.toString(), 
					new String[]{}, 
					to.toArray(new String[]{}), 
					false
				);
				ssoManager.deleteUser(
					user.getUserId(),
					access
				);
			}
			
			status.put("status", "Successed");
			status.put("message", "チケットを失効しました。");
			return mv;
			
		}else if("issue".equals(request.getParameter("mode"))){

			try{
				
				//既にチケットが発行されているかを確認
				List<User> users = loadTicket(mv, ssoManager, access, self);
				// Only one ticket per issuer is allowed, so an existing one blocks issuing and its
				// ID is shown in the message.
				if(users.size() > 0){
					User u = users.get(0);
					status.put("status", "Failed");
					status.put("message", "既にチケットは発行されています。(" + u.getUserId() + ")");
					return mv;
				}
				
				//各パラメーターを取得
				User ticket = new User();
				String issue_user_id = request.getParameter("issue_user_id");
				// The requested ID is trimmed before the emptiness check, so an ID made only of
				// spaces is rejected; it then becomes both the user ID and the user name of the
				// ticket.
				issue_user_id = issue_user_id.trim();
				if(webUtil.textUtil.isEmpty(issue_user_id)){
					status.put("status", "Failed");
					status.put("message", "発行IDが不正です。");
					return mv;
				}
				ticket.setUserId(issue_user_id);
				ticket.setUserName(issue_user_id);
				// The issuer is recorded in modification_id, the field loadTicket filters on, and
				// the issuing URL in modification_value.
				ticket.setModificationId(self.getUserId());
				ticket.setModificationValue(request.getParameter("modification_value"));
				String password = request.getParameter("password");
				String password2 = request.getParameter("password2");
				if(webUtil.textUtil.isEmpty(password)){
					status.put("status", "Failed");
					status.put("message", "パスワードが入力されていません。");
					return mv;
				}
				if(!password.equals(password2)){
					status.put("status", "Failed");
					status.put("message", "パスワードが一致しません。");
					return mv;
				}
				// Only the MD5 digest of the password is stored, and only after the two entries
				// match.
				ticket.setPasswd(DigestUtility.md5(password));
				String verify_startdate = request.getParameter("verify_startdate");
				try{
					// The start date must parse as yyyy/MM/dd; any exception in this block,
					// including one from reading the maximum-term setting, ends with the
					// start-date message.
					Calendar cal = webUtil.calUtil.parseCalendar(verify_startdate, "yyyy/MM/dd");
					ticket.setVerifyStartdate(new Timestamp(cal.getTimeInMillis()));
					int verify_term = webUtil.numUtil.parseInt(request.getParameter("verify_term"), 1);
					int maxterm = webUtil.numUtil.parseInt(nyx.get("kernel_ticketuid_maxterm").getValue(), 1);
					// The term must lie between 1 and kernel_ticketuid_maxterm inclusive: with a
					// maximum of 30, terms 0 and 31 are rejected while 1 and 30 pass.
					if(verify_term > maxterm || 1 > verify_term){
						status.put("status", "Failed");
						status.put("message", "設定可能なチケットの有効日数を超えています。");
						return mv;
					}
					// The end is the start plus the term in days, so a term of 7 ends seven days
					// after the start at the same time of day.
					cal.add(Calendar.DATE, verify_term);
					ticket.setVerifyEnddate(new Timestamp(cal.getTimeInMillis()));
				}catch(Exception e){
					status.put("status", "Failed");
					status.put("message", "利用開始日が正しく入力されていません。");
					return mv;
				}
				// The AccessUser entry names the issuer as verifying user over the same period as
				// the ticket.
				AccessUser au = new AccessUser();
				au.setVerifyUserId(self.getUserId());
				au.setVerifyUserName(self.getUserName());
				au.setRegistUid(ticket.getModificationId());
				au.setUpdateUid(ticket.getModificationId());
				au.setVerifyStartdate(ticket.getVerifyStartdate());
				au.setVerifyEnddate(ticket.getVerifyEnddate());
				ticket.getAccessUser().add(au);
				// The memo is stored as a read-only ticket extension under use_memo, the key the
				// revoke and display paths read back.
				Ext ext = new Ext();
				ext.setFieldDisplay("チケットメモ");
				ext.setFieldName("use_memo");
				ext.setFieldType("ticket");
				ext.setFieldModify("readonly");
				ext.setFieldValue(request.getParameter("use_memo"));
				ext.setRegistUid(ticket.getModificationId());
				ext.setUpdateUid(ticket.getModificationId());
				ext.setVerifyStartdate(ticket.getVerifyStartdate());
				ext.setVerifyEnddate(ticket.getVerifyEnddate());
				ticket.getExt().put(ext.getFieldName(), ext);
				// The ticket's Unix group name is its own user ID, and user_type ticket is the
				// value loadTicket matches.
				ticket.setUnixGname(ticket.getUserId());
				ticket.setRegistUid(ticket.getModificationId());
				ticket.setUpdateUid(ticket.getModificationId());
				ticket.setUserType("ticket");
				
				try{
					
					//メールユーティリティにマネージャを設定
					noticeUtil.setNyx(nyx);
					noticeUtil.setSsoManager(ssoManager);
					
					//メッセージを構成
					StringBuilder message = new StringBuilder();
					message.append("[ アクセスチケット発行のお知らせ ]");
					message.append("\n");
					message.append("以下のアクセスチケットを発行しましたのでお知らせ致します。");
					message.append("\n");
					message.append("---");
					message.append("\n");
					message.append("発行ID：");
					message.append(ticket.getUserId());
					message.append("\n");
					message.append("発行URL：");
					message.append(ticket.getModificationValue());
					message.append("\n");
					message.append("発行者：");
					message.append(ssoManager.loadUser(ticket.getModificationId()).getUserName());
					message.append("\n");
					message.append("利用開始日：");
					message.append(ticket.getVerifyStartDay());
					message.append("\n");
					message.append("利用終了日：");
					message.append(ticket.getVerifyEndDay());
					message.append("\n");
					message.append("メモ：");
					message.append(ext.getFieldValue());
					message.append("\n");
					message.append("---");
					message.append("\n");
					message.append("以上");
					
					//宛先を加える
					ArrayList<String> to = new ArrayList<String>();
					to.add(self.getUserId());
					String adminMain = nyx.get("base_admin_main").getValue();
					String adminSub1 = nyx.get("base_admin_sub1").getValue();
					String adminSub2 = nyx.get("base_admin_sub2").getValue();
					if(!webUtil.textUtil.isEmpty(adminMain)) to.add(adminMain);
					if(!webUtil.textUtil.isEmpty(adminSub1)) to.add(adminSub1);
					if(!webUtil.textUtil.isEmpty(adminSub2)) to.add(adminSub2);
					
					//同期化して通知を送信
					synchronized(noticeUtil){
						// The issue notice is sent before saveUser, so if the save throws, the
						// catch below reports Failed after the notice has already gone out.
						noticeUtil.sendNotice(
							mv,
							status,
							getRemoteUser(mv), 
							null, 
							null, 
							ticket.getModificationValue(), 
							"アクセスチケットの発行のお知らせ", 
							message.toString(), 
							new String[]{}, 
							to.toArray(new String[]{}), 
							false
						);
					}
					ssoManager.saveUser(
						ticket,
						access
					);
				}catch(Exception e){
					status.put("status", "Failed");
					status.put("message", "チケットの保存に失敗しました。");
					NyxException.logger.error("チケットの保存に失敗しました。", e);
					return mv;
				}
				
				//戻り値を返す
				status.put("status", "Successed");
				status.put("message", "チケットを発行しました。");
				return mv;
			
			}catch(Exception e){
				// This outer catch covers failures not handled above, such as the existing-ticket
				// lookup.
				status.put("status", "Failed");
				status.put("message", "ユーザーの一覧を取得に失敗しました。");
				NyxException.logger.error("ユーザーの一覧を取得に失敗しました。", e);
				return mv;
			}
			
		}else{
			
			//チケットが発行されているかを確認する
			try{
				List<User> users = loadTicket(mv, ssoManager, access, self);
				// When a ticket exists, its details and memo are exposed with issued set to true
				// so the view can show them.
				if(users.size() > 0){
					User u = users.get(0);
					res.put("issued", true);
					res.put("issue_user_id", u.getUserId());
					res.put("modification_id", u.getModificationId());
					res.put("modification_value", u.getModificationValue());
					res.put("verifyStartDay", u.getVerifyStartDay());
					res.put("verifyEndDay", u.getVerifyEndDay());
					Ext ext = (Ext) u.getExt().get("use_memo");
					if(ext != null){
						res.put("use_memo", ext.getFieldValue());
					}
					return mv;
				}else{
					// With no ticket, a proposed ID is built from the kernel_ticketuid_prefix
					// setting followed by random text, the URL comes from the issueUrl parameter,
					// and the start day defaults to today as yyyy/MM/dd.
					String issue_user_id = nyx.get("kernel_ticketuid_prefix").getValue() + webUtil.textUtil.random();
					res.put("issued", false);
					res.put("issue_user_id", issue_user_id);
					res.put("modification_id", self.getUserId());
					res.put("modification_value", request.getParameter("issueUrl"));
					res.put("verifyStartDay", webUtil.calUtil.formatCalendar(webUtil.calUtil.getCalendar(), "yyyy/MM/dd"));
					return mv;
				}
			}catch(Exception e){
				status.put("status", "Failed");
				status.put("message", "チケットの取得に失敗しました。");
				NyxException.logger.error("チケットの取得に失敗しました。", e);
				return mv;
			}
		}
	}
	
	
	
	
	/**
	 * 発行済みのチケットを取得する
	 */
	private List<User> loadTicket(ModelAndView mv, SsoManager ssoManager, Access access, User self) throws NyxException{
		// Matches tickets whose modification_id is the given user; callers use only the first
		// entry of the result.
		ConditionList cond = new ConditionList(access);
		cond.add(new Condition("user_type", "ticket"));
		cond.add(new Condition("modification_id", self.getUserId()));
		return ssoManager.loadUser(0, 100, cond);
	}
}
