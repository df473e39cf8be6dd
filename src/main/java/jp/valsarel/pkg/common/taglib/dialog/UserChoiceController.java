/*
 * Handles the user-picker dialog: in search mode it loads enabled users whose name contains the
 * search text and puts them in res as users, with a Successed or Failed status. Without a self
 * user on the access it returns early with an Infomation status, and a failed search is logged
 * rather than thrown.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.model.Condition;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class UserChoiceController extends SsoController {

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
		
		//自身のユーザーが取得できない場合はエラーを表示して終了
		if(access.getSelf() == null){
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		
		//モードを判定して処理を分岐
		if("search".equals(request.getParameter("mode"))){

			try{
				
				//ユーザーの一覧を取得する
				ConditionList cond = new ConditionList(access);
				// Percent signs on both sides make the like condition match the search text
				// anywhere in the user name.
				cond.add(new Condition("user_name", "%" + request.getParameter("search_user") + "%", "like"));
				cond.add(new Condition("enable", "t"));
				cond.setAccess(access);
				List<User> users = ssoManager.loadUser(0, 10000, cond);
				res.put("users", users);
				
				status.put("status", "Successed");
				status.put("message", "ユーザーの一覧を取得しました。");
				
				
			}catch(Exception e){
				// On failure res gets no users entry, only the Failed status and its message.
				status.put("status", "Failed");
				status.put("message", "ユーザーの一覧を取得に失敗しました。");
				NyxException.logger.error("ユーザーの一覧を取得に失敗しました。", e);
			}
		}
		
		//戻り値を返す
		return mv;
	}
	

}
