/*
 * Serves the page where the signed-in user reorders their portal menu entries and shows or hides
 * them. The parent SsoController first prepares the model, the status map and the personal access,
 * and entries whose menu ID is 0 or less are saved before anything else. The mode parameter picks
 * one action: renumber the list, adjust the chosen entry, then replace the user's stored menu by
 * deleting it and saving the whole list. Once past the setup check, the menu is reloaded at the
 * end, so the page shows what is stored whether the action succeeded or failed.
 */
package jp.valsarel.pkg.portal.web;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.pkg.sso.db.SsoManager;
import jp.valsarel.pkg.sso.db.model.PortalMenu;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class EditMenuController extends SsoController {

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = super.handleRequestInternal(request, response);
        SsoManager ssoManager = super.getSsoManager();
        String uid = super.getRemoteUser(mv);
        Access access = super.getPersonalAccess(request);
        Map<String, String> status = super.getStatus(mv);

        // Returns before any menu is read or changed.
        if(access.getSelf() == null){
            status.put("status","Infomation");
            status.put("message","SSOデータベースが初期化されていません。");
            return mv;
        }

        List<PortalMenu> menu = ssoManager.loadPortalMenu(uid);
        boolean resave = false;
        // Only entries without a positive menu ID are saved here; the others are skipped.
        for(PortalMenu m : menu){
            if(m.getMenuId() > 0) { continue; }
            ssoManager.savePortalMenu(m);
            resave = true;
        }
        // Reloads so that later steps work on the stored entries rather than the unsaved ones.
        if(resave){
            menu = ssoManager.loadPortalMenu(uid);
        }

        mv.getModel().put("self", access.getSelf());

        if("updo".equals(request.getParameter("mode"))){
            try {
                int menu_id = this.webUtil.numUtil.parseInt(request.getParameter("menu_id"));
                int n = menu.size();
                // Every entry is renumbered to odd ranks 1, 3, 5, …, which leaves even gaps where
                // the chosen entry can land between two neighbours.
                for(int i = 0, j = 1; i < n; i++, j+=2){
                    PortalMenu m = menu.get(i);
                    m.setDisplayLank(j);
                    if (m.getMenuId() == menu_id) {
                        // Subtracting 3 places the entry just above its upper neighbour. With
                        // ranks 1, 3, 5, the third entry gets 2, between 1 and 3. The first entry
                        // gets -2 and stays first.
                        m.setDisplayLank(m.getDisplayLank() - 3);
                    }
                }
                // The user's whole stored menu is deleted and the renumbered list saved in its
                // place; either step failing lands in the catch below.
                ssoManager.deletePortalMenu(uid);
                ssoManager.savePortalMenu(menu);
                status.put("status", "Successed");
                status.put("message", "メニューが変更されました。");
            }catch(Exception e){
                status.put("status", "Failed");
                status.put("message", "メニューの変更に失敗しました。");
                NyxException.logger.error("メニューの変更に失敗しました。", e);
            }
        }else if("downdo".equals(request.getParameter("mode"))){
            try {
                int menu_id = this.webUtil.numUtil.parseInt(request.getParameter("menu_id"));
                int n = menu.size();
                for(int i = 0, j = 1; i < n; i++, j+=2){
                    PortalMenu m = menu.get(i);
                    m.setDisplayLank(j);
                    if (m.getMenuId() == menu_id) {
                        // Adding 3 places the entry just below its lower neighbour. With ranks 1,
                        // 3, 5, the first entry gets 4, between 3 and 5.
                        m.setDisplayLank(m.getDisplayLank() + 3);
                    }
                }
                ssoManager.deletePortalMenu(uid);
                ssoManager.savePortalMenu(menu);
                status.put("status", "Successed");
                status.put("message", "メニューが変更されました。");
            }catch(Exception e){
                status.put("status", "Failed");
                status.put("message", "メニューの変更に失敗しました。");
                NyxException.logger.error("メニューの変更に失敗しました。", e);
            }
        }else if("topdo".equals(request.getParameter("mode"))){
            try {
                int menu_id = this.webUtil.numUtil.parseInt(request.getParameter("menu_id"));
                int n = menu.size();
                for(int i = 0, j = 1; i < n; i++, j+=2){
                    PortalMenu m = menu.get(i);
                    m.setDisplayLank(j);
                    if (m.getMenuId() == menu_id) {
                        // Rank 0 is below the smallest renumbered rank, 1.
                        m.setDisplayLank(0);
                    }
                }
                ssoManager.deletePortalMenu(uid);
                ssoManager.savePortalMenu(menu);
                status.put("status", "Successed");
                status.put("message", "メニューが変更されました。");
            }catch(Exception e){
                status.put("status", "Failed");
                status.put("message", "メニューの変更に失敗しました。");
                NyxException.logger.error("メニューの変更に失敗しました。", e);
            }
        }else if("bottomdo".equals(request.getParameter("mode"))){
            try {
                int menu_id = this.webUtil.numUtil.parseInt(request.getParameter("menu_id"));
                int n = menu.size();
                for(int i = 0, j = 1; i < n; i++, j+=2){
                    PortalMenu m = menu.get(i);
                    m.setDisplayLank(j);
                    if (m.getMenuId() == menu_id) {
                        // The largest renumbered rank is 2n-1, so 2n places the entry after it.
                        // With n = 3, ranks 1, 3, 5 and the chosen entry gets 6.
                        m.setDisplayLank(n * 2);
                    }
                }
                ssoManager.deletePortalMenu(uid);
                ssoManager.savePortalMenu(menu);
                status.put("status", "Successed");
                status.put("message", "メニューが変更されました。");
            }catch(Exception e){
                status.put("status", "Failed");
                status.put("message", "メニューの変更に失敗しました。");
                NyxException.logger.error("メニューの変更に失敗しました。", e);
            }
        }else if("displaydo".equals(request.getParameter("mode"))){
            try {
                int menu_id = this.webUtil.numUtil.parseInt(request.getParameter("menu_id"));
                int n = menu.size();
                for(int i = 0, j = 1; i < n; i++, j+=2){
                    PortalMenu m = menu.get(i);
                    // Only this mode leaves the ranks as they were. "hidden" becomes "visible",
                    // and any other value, including null, becomes "hidden".
                    if (m.getMenuId() == menu_id) {
                        String dm = "hidden".equals(m.getDisplayMode()) ? "visible" : "hidden";
                        m.setDisplayMode(dm);
                    }
                }
                ssoManager.deletePortalMenu(uid);
                ssoManager.savePortalMenu(menu);
                status.put("status", "Successed");
                status.put("message", "メニューが変更されました。");
            }catch(Exception e){
                status.put("status", "Failed");
                status.put("message", "メニューの変更に失敗しました。");
                NyxException.logger.error("メニューの変更に失敗しました。", e);
            }
        }

        // Reloaded even after a failed action, so the model reflects the stored menu, not the list
        // edited in memory.
        menu = ssoManager.loadPortalMenu(uid);
        mv.getModel().put("menu", menu);

        return mv;
    }
}
