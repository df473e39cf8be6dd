/*
 * Handles the context-picker dialog: in search mode it lists enabled contexts whose name contains
 * the search text and whose type is in a set chosen from request flags, and writes the list and a
 * status into the maps taken from the ModelAndView. It returns early with an Infomation status
 * when the access has no self user, and a search failure is logged and reported as Failed instead
 * of being thrown.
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
import jp.valsarel.common.db.model.Context;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class ContextChoiceController extends SsoController {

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
			
			//コンテキストの一覧を取得
			try{
				
				//コンテキストを取得する
				ConditionList cond = new ConditionList(access);
				// Percent signs on both sides make the like condition match the search text
				// anywhere in the context name.
				cond.add(new Condition("context_name", "%" + request.getParameter("search_context") + "%", "like"));
				StringBuilder type = new StringBuilder();
				StringBuilder param = new StringBuilder();
				// One pass builds two strings: param records each type's raw parameter as
				// name=value joined by &, returned to the view as queryParam, and type collects
				// only the types marked true as a quoted comma list; for types X and Y with X=true
				// and Y=false this gives X=true&Y=false and 'X'.
				for(Context.ContextType t : Context.ContextType.values()){
					if(param.length() > 0){
						param.append("&");
					}
					param.append(t.getValue());
					param.append("=");
					param.append(request.getParameter(t.getValue()));
					if("true".equals(request.getParameter(t.getValue()))){
						if(type.length() > 0){ 
							type.append(",");
						}
						type.append("'");
						type.append(t.getValue());
						type.append("'");
					}
				}
				// With nothing checked, the filter falls back to the visible types, and the flag c
				// puts a comma only before an entry that follows one already appended; if no type
				// qualifies, type stays empty and the in condition gets an empty string.
				if(type.length() <= 0){
					boolean c = false;
					for(Context.ContextType t : Context.ContextType.visibleValues()){
						if(c){
							type.append(",");
							c = false;
						}
						if(t.isVisible()){
							type.append("'");
							type.append(t.getValue());
							type.append("'");
							c = true;
						}
					}
					if(type.length() > 0){
						type.insert(0, "(");
						type.append(")");
					}
				}else{
					// Wraps the list as ('X'), the form passed to the in condition.
					type.insert(0, "(");
					type.append(")");
				}
				cond.add(new Condition("context_type", type.toString(), "in", false));
				cond.add(new Condition("enable", "t"));
				List<Context> contexts = ssoManager.loadContext(0, 10000, cond);
				res.put("queryParam", param.toString());
				res.put("contexts", contexts);
				status.put("status", "Successed");
				status.put("message", "コンテキストの一覧を取得しました。");
				
			}catch(Exception e){
				status.put("status", "Failed");
				status.put("message", "コンテキストの一覧を取得に失敗しました。");
				NyxException.logger.error("コンテキストの一覧を取得に失敗しました。", e);
			}
		}
		
		//戻り値を返す
		return mv;
	}
	

}
