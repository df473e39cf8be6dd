/*
 * Builds a read-only view of single-sign-on records around one chosen user, context, authority or
 * site, picked by the request's "mode" parameter. handleRequestInternal takes the parent's
 * ModelAndView and status map, initialises the shared SsoManager and passes them to one loader.
 * Each loader fetches its root record, follows its links through further SsoManager lookups, and
 * puts four TreeSets into the model under "users", "contexts", "auths" and "sites". Failures write
 * a "message" entry into the status map, and the view is still returned.
 */
package jp.valsarel.pkg.sso.web;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.User;
import jp.valsarel.pkg.sso.db.SsoManager;

import org.springframework.web.servlet.ModelAndView;

public class ViewController extends SsoController {

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// The parent's result supplies the model and the status map that every branch below writes
		// into.
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();
		// The manager is initialised with the web application context before any loader queries
		// it.
		ssoManager.init(super.getWebApplicationContext());
		Access access = super.getPersonalAccess(request);
		access.setPersonalAdmin(true);
		Map<String, String> status = getStatus(mv);

		// A missing or empty mode stops here; no lookup is made and the model gets none of the
		// four sets.
		if(webUtil.textUtil.isEmpty(request.getParameter("mode"))) {
            status.put("message", "ビューの表示に失敗しました。（モードが指定されていません）");
            return mv;
		}
		String mode = request.getParameter("mode");

		// Modes match exactly and case-sensitively, so "User" falls to the unknown-mode branch.
		if("user".equals(mode))
		{
			loadUserView(request, mv, ssoManager, status);
		} else if("context".equals(mode)) {
			loadContextView(request, mv, ssoManager, status);
		} else if("auth".equals(mode)) {
			loadAuthView(request, mv, ssoManager, status);
		} else if("site".equals(mode)) {
			loadSiteView(request, mv, ssoManager, status);
		} else {
			status.put("message", "ビューの表示に失敗しました。（モードが不明です）");
			return mv;
		}

		return mv;
	}


	/**
	 * Collects the user, the contexts loaded for that user id, the user's own authorities plus
	 * those of each context, and the application sites of all of them.
	 */
	@SuppressWarnings("unchecked")
	private void loadUserView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager, Map<String, String> status)
	throws NyxException
	{
		String user_id = request.getParameter("user_id");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		User user = ssoManager.loadUser(user_id);
		// On an unknown id the model holds none of the four sets, so the page must cope with their
		// absence.
		if(user == null) {
			status.put("message", "ビューの表示に失敗しました。（指定されたユーザーが見つかりません。[" + user_id + "]）");
			return;
		}

		users.add(user);
		// The empty set created above is replaced by the manager's result for this user id.
		contexts = ssoManager.loadContext(user_id);

		// Context authorities are added into the set returned here, so whether an authority
		// reached twice is kept once depends on that set's equality or ordering.
		auths = ssoManager.loadAuthUser(user_id);

		for(Context c : contexts)
		{
			Set<Auth> as = ssoManager.loadAuthContext(c.getContextCode());
			auths.addAll(as);
		}

		for(Auth a : auths)
		{
			Set<Site> apps = a.getAppSiteId();
			for(Site s : apps)
				sites.add(ssoManager.loadSite(s.getSiteId()));
			// The trigger site is replaced by the loaded Site; the id is unboxed directly, so each
			// authority must carry one.
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt().longValue()));
		}

		mv.getModel().put("users", users);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("auths", auths);
		mv.getModel().put("sites", sites);
	}

	/**
	 * Collects one context by its numeric code, its users reloaded one by one, its authorities and
	 * their application sites.
	 */
	@SuppressWarnings("unchecked")
	private void loadContextView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager, Map<String, String> status)
	throws NyxException
	{
		String context_code = request.getParameter("context_code");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		Context context = ssoManager.loadContext(webUtil.numUtil.parseLong(context_code));
		if(context == null) {
			status.put("message", "ビューの表示に失敗しました。（指定されたコンテキストが見つかりません。[" + context_code + "]）");
			return;
		}

		contexts.add(context);
		for(User u : context.getUser())
			users.add(ssoManager.loadUser(u.getUserId()));

		auths = ssoManager.loadAuthContext(context.getContextCode());

		for(Auth a : auths)
		{
			Set<Site> apps = a.getAppSiteId();
			for(Site s : apps)
				sites.add(ssoManager.loadSite(s.getSiteId()));
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt().longValue()));
		}

		mv.getModel().put("users", users);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("auths", auths);
		mv.getModel().put("sites", sites);
	}


	/**
	 * Collects one authority, its direct users, its contexts with their users, and its application
	 * sites.
	 */
	@SuppressWarnings("unchecked")
	private void loadAuthView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager, Map<String, String> status)
	throws NyxException
	{
		String auth_id = request.getParameter("auth_id");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		Auth auth = ssoManager.loadAuth(webUtil.numUtil.parseLong(auth_id));
		if(auth == null) {
			status.put("message", "ビューの表示に失敗しました。（指定された権限が見つかりません。[" + auth_id + "]）");
			return;
		}

		auths.add(auth);
		for(User u : auth.getUser())
			users.add(ssoManager.loadUser(u.getUserId()));

		for(Context c: auth.getContext())
		{
			// Each context is reloaded so its own user list is available.
			Context ctx = ssoManager.loadContext(c.getContextCode());
			contexts.add(ctx);
			for(User u : ctx.getUser())
				users.add(ssoManager.loadUser(u.getUserId()));
		}

		// The contains check compares the unloaded Site with loaded ones through the TreeSet
		// ordering.
		Set<Site> apps = auth.getAppSiteId();
		for(Site s : apps)
		{
			if(sites.contains(s)) continue; //既に同項目が含まれていたら飛ばす
			sites.add(ssoManager.loadSite(s.getSiteId()));
		}
		auth.setTriggerSiteId(ssoManager.loadSite(auth.getTriggerSiteIdInt().longValue()));

		mv.getModel().put("users", users);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("auths", auths);
		mv.getModel().put("sites", sites);
	}

	/**
	 * Collects one site and every authority tied to it as application, valid or fail site, then
	 * those authorities' users and contexts.
	 */
	@SuppressWarnings("unchecked")
	private void loadSiteView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager, Map<String, String> status)
	throws NyxException
	{
		String site_id = request.getParameter("site_id");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		Site site = ssoManager.loadSite(webUtil.numUtil.parseLong(site_id));
		if(site == null) {
			status.put("message", "ビューの表示に失敗しました。（指定されたサイトが見つかりません。[" + site_id + "]）");
			return;
		}

		sites.add(site);

		// The returned set also receives the valid- and fail-site authorities, so later loops walk
		// all three groups.
		auths = ssoManager.loadAuthAppSite(site.getSiteId());
		Set<Auth> vauth = ssoManager.loadAuthValidSite(site.getSiteId());
		Set<Auth> fauth = ssoManager.loadAuthFailSite(site.getSiteId());

		for(Auth a : vauth)
		{
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt().longValue()));
			auths.add(a);
		}
		for(Auth a : fauth)
		{
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt().longValue()));
			auths.add(a);
		}

		for(Auth auth : auths)
		{
			for(User u : auth.getUser())
				users.add(ssoManager.loadUser(u.getUserId()));

			for(Context c: auth.getContext())
			{
				Context ctx = ssoManager.loadContext(c.getContextCode());
				contexts.add(ctx);
				for(User u : ctx.getUser())
					users.add(ssoManager.loadUser(u.getUserId()));
			}
			// Trigger sites are loaded here for every collected authority, including the app-site
			// ones the two loops above did not touch.
			auth.setTriggerSiteId(ssoManager.loadSite(auth.getTriggerSiteIdInt().longValue()));
		}

		// Sites hold only the chosen site; application sites of the collected authorities are not
		// added.
		mv.getModel().put("users", users);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("auths", auths);
		mv.getModel().put("sites", sites);
	}

}
