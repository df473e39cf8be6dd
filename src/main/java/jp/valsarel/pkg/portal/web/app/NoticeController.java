/*
 * Lists, shows, sends and deletes portal notices for the signed-in user, chosen by the mode
 * parameter. view and add prepare one notice for display, and adddo passes the form to the shared
 * NoticeUtility. deldo deletes the selected notices, then falls into the list search, and searchdo
 * lists sent or received notices with paging. Every mode first requires the caller's own SSO
 * record.
 */
package jp.valsarel.pkg.portal.web.app;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.pkg.portal.spec.NoticeUtility;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.db.model.PortalNotice;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class NoticeController extends SsoController {
	/**
	 * One NoticeUtility instance serves every request this controller handles, and its settings
	 * are replaced on each send, hence the lock in adddo.
	 */
	private NoticeUtility noticeUtil = new NoticeUtility();
	
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = super.handleRequestInternal(request, response);

		SsoManager ssoManager = super.getSsoManager();
		String uid = (String)request.getAttribute("nyxUserId");
		Access access = super.getPersonalAccess(request);
		Map<String, String> status = getStatus(mv);

		if (access.getSelf() == null) {
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		if ("view".equals(request.getParameter("mode"))) {
			//詳細表示
			String seq = request.getParameter("seq");
			// Only a non-empty numeric seq is loaded, and anything else shows an empty notice.
			// Newlines become br tags on the loaded object for display only.
			if (! webUtil.textUtil.isEmpty(seq) && webUtil.textUtil.isNumber(seq)) {
				PortalNotice notice = ssoManager.loadPortalNotice(webUtil.numUtil.parseInt(seq));
				notice.setMessage(webUtil.textUtil.replace(notice.getMessage(), "\n", "<br/>"));
				mv.getModel().put("notice", notice);
				return mv;
			}
			mv.getModel().put("notice", new PortalNotice());
			return mv;
		} else if ("adddo".equals(request.getParameter("mode"))) {
			//登録
			synchronized (noticeUtil) {
				// Setting nyx and ssoManager and calling sendNotice under one lock keeps another
				// request from swapping the shared utility's settings mid-send. status is passed
				// in to carry the result.
				noticeUtil.setNyx(getNyx(mv));
				noticeUtil.setSsoManager(ssoManager);
				noticeUtil.sendNotice(mv, status, uid, 
						request.getParameter("display_start"), 
						request.getParameter("display_end"), 
						request.getParameter("url"), 
						request.getParameter("title"), 
						request.getParameter("message"), 
						request.getParameterValues("context"), 
						request.getParameterValues("user"), 
						"true".equals(request.getParameter("sendmail")));
			}
			return mv;
		} else if ("add".equals(request.getParameter("mode"))) {
			//登録フォーム
			PortalNotice notice = new PortalNotice();
			mv.getModel().put("notice", notice);
			return mv;
		} else if ("deldo".equals(request.getParameter("mode"))) {
			//削除処理
			String[] seqs = request.getParameterValues("seq[]");
			// A seq is deleted only when the caller is its sender or its recipient, and otherwise
			// it is skipped. A missing seq[] deletes nothing, and after the loop control falls
			// through to the list search.
			for (int i=0; seqs!= null && i<seqs.length; i++) {
				ConditionList sent = new ConditionList(access);
				sent.add(new Condition("seq", seqs[i]));
				sent.add(new Condition("from_user_id", super.getRemoteUser(mv)));
				ConditionList received = new ConditionList(access);
				received.add(new Condition("seq", seqs[i]));
				received.add(new Condition("user_id", super.getRemoteUser(mv)));
				if (ssoManager.loadPortalNoticeSeq(sent).isEmpty()
						&& ssoManager.loadPortalNoticeSeq(received).isEmpty()) continue;
				ssoManager.deletePortalNotice(webUtil.numUtil.parseInt(seqs[i]));
			}
		} else if (! "searchdo".equals(request.getParameter("mode"))) return mv;
		
		//一覧の検索処理
		ConditionList cond = new ConditionList(access);
		String title_search = request.getParameter("title_search");
		String from_user_name_search = request.getParameter("from_user_name_search");
		String user_name_search = request.getParameter("user_name_search");
		String mode_search = request.getParameter("mode_search");
		String display_mode = request.getParameter("display_mode_search");
		cond.add(new Condition("title", '%'+webUtil.textUtil.nvl(title_search)+'%', "like"));
		cond.add(new Condition("display_mode", '%'+webUtil.textUtil.nvl(display_mode)+'%', "like"));
		// send_list shows notices the caller sent, filtered by recipient name. Any other value
		// shows those the caller received, filtered by sender name, each with its own enable flag.
		if ("send_list".equals(mode_search)) {
			cond.add(new Condition("from_user_id", super.getRemoteUser(mv)));
			cond.add(new Condition("user_name", '%'+webUtil.textUtil.nvl(user_name_search)+'%', "like"));
			cond.add(new Condition("enable_from", "t"));
		} else {
			cond.add(new Condition("user_id", super.getRemoteUser(mv)));
			cond.add(new Condition("from_user_name", '%'+webUtil.textUtil.nvl(from_user_name_search)+'%', "like"));
			cond.add(new Condition("enable_to", "t"));
		}
		List<PortalNotice> notices = ssoManager.loadPortalNotice(super.getOffset(mv), super.getLimit(mv), cond);
		mv.getModel().put("notices", notices);
		// The row count is the size of the full seq list for the same conditions, independent of
		// offset and limit.
		setRowcount(mv, ssoManager.loadPortalNoticeSeq(cond).size());
		return mv;
	}
}
