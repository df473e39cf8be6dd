/*
 * Builds an administrator's cross-reference view of single sign-on data: the request's mode picks
 * one user, context, auth or site, and the matching loader fetches it plus the related users,
 * contexts, auths and sites. Each loader puts four sets and the offset and limit pairs into the
 * model made by the superclass. Problems are reported by putting a Japanese "message" into the
 * status map, and the view is still returned. All lookups go through the same SsoManager and the
 * Access object flagged as personal admin before any loader runs.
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

public class ViewController extends SsoController
{

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ModelAndView mv = super.handleRequestInternal(request, response);
		SsoManager ssoManager = super.getSsoManager();
		Access access = super.getPersonalAccess(request);
		// The flag is set before dispatch, so every loader below receives an Access with personal
		// admin already turned on.
		access.setPersonalAdmin(true);

		Map<String, String> status = getStatus(mv);

		// A missing or empty mode stops here: only the message is set, and the view carries none
		// of the four sets.
		if (webUtil.textUtil.isEmpty(request.getParameter("mode")))
		{
			status.put("message", "ビューの表示に失敗しました。（モードが指定されていません）");
			return mv;
		}

		// Only the exact lowercase values user, context, auth and site match; any other value
		// falls to the else branch below.
		String mode = request.getParameter("mode");
		if ("user".equals(mode))
		{
			loadUserView(request, mv, ssoManager, status, access);
		}
		else if ("context".equals(mode))
		{
			loadContextView(request, mv, ssoManager, status, access);
		}
		else if ("auth".equals(mode))
		{
			loadAuthView(request, mv, ssoManager, status, access);
		}
		else if ("site".equals(mode))
		{
			loadSiteView(request, mv, ssoManager, status, access);
		}
		else
		{
			status.put("message", "ビューの表示に失敗しました。（モードが不明です）");
			return mv;
		}

		return mv;
	}

	private void loadUserView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager, Map<String, String> status,
			Access access) throws NyxException
	{
		// The id is passed as given; when loadUser returns null, the message includes the raw id
		// and the model stays without lists.
		String user_id = request.getParameter("user_id");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		User user = ssoManager.loadUser(user_id, access);
		if (user == null)
		{
			status.put("message", "ビューの表示に失敗しました。（指定されたユーザーが見つかりません。[" + user_id + "]）");
			return;
		}
		users.add(user);

		// Absent paging parameters default to offset 0 and limit 20. In this mode the user pair is
		// only echoed to the model, since the user set holds just the one user.
		int user_offset =  webUtil.numUtil.parseInt(request.getParameter("user_offset"),0);
		int user_limit = webUtil.numUtil.parseInt(request.getParameter("user_limit"),20);
		int context_offset =  webUtil.numUtil.parseInt(request.getParameter("context_offset"),0);
		int context_limit = webUtil.numUtil.parseInt(request.getParameter("context_limit"),20);
		int auth_offset =  webUtil.numUtil.parseInt(request.getParameter("auth_offset"),0);
		int auth_limit = webUtil.numUtil.parseInt(request.getParameter("auth_limit"),20);
		// This replaces the empty set made above, with the page of contexts the manager returns
		// for the user.
		contexts = ssoManager.loadContextUser(user_id,context_offset,context_limit, access);

		auths = ssoManager.loadAuthUser(user_id,auth_offset,auth_limit, access);

		// Add the auths granted through the user's contexts while still inside the requested page
		int auth_i = auths.size();
		for (Context c : contexts)
		{
			// auth_i counts the auths gathered so far, and a context's auths are added only while
			// that count lies in the page window. Example: offset 0, limit 20, 5 direct auths: the
			// first context is loaded (5 < 20). If it adds 18, auth_i becomes 23 and later
			// contexts are skipped. Each context's auths come in whole, up to 10000, so the set
			// can hold more than auth_limit.
			if (auth_i >= auth_offset && auth_offset + auth_limit > auth_i)
			{
				Set<Auth> as = ssoManager.loadAuthContext(c.getContextCode(),0,10000, access);
				auths.addAll(as);
				auth_i += as.size();
			}
		}

		// Each app site id is replaced by a full Site from loadSite, and the set collapses repeats
		// across auths. The trigger site is also reloaded from its numeric id.
		for (Auth a : auths)
		{
			Set<Site> apps = a.getAppSiteId();
			for (Site s : apps)
			{
				sites.add(ssoManager.loadSite(s.getSiteId()));
			}
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt()));
		}

		mv.getModel().put("users", users);
		mv.getModel().put("user_offset", user_offset);
		mv.getModel().put("user_limit", user_limit);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("context_offset", context_offset);
		mv.getModel().put("context_limit", context_limit);
		mv.getModel().put("auths", auths);
		mv.getModel().put("auth_offset", auth_offset);
		mv.getModel().put("auth_limit", auth_limit);
		mv.getModel().put("sites", sites);
	}

	private void loadContextView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager,
			Map<String, String> status, Access access) throws NyxException
	{
		String context_code = request.getParameter("context_code");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		// The code is parsed to a long before the lookup; a null result ends the view with only
		// the message.
		Context context = ssoManager.loadContext(webUtil.numUtil.parseLong(context_code), access, true);
		if (context == null)
		{
			status.put("message", "ビューの表示に失敗しました。（指定されたコンテキストが見つかりません。[" + context_code + "]）");
			return;
		}
		contexts.add(context);

		int user_offset =  webUtil.numUtil.parseInt(request.getParameter("user_offset"),0);
		int user_limit = webUtil.numUtil.parseInt(request.getParameter("user_limit"),20);
		int context_offset =  webUtil.numUtil.parseInt(request.getParameter("context_offset"),0);
		int context_limit = webUtil.numUtil.parseInt(request.getParameter("context_limit"),20);
		int auth_offset =  webUtil.numUtil.parseInt(request.getParameter("auth_offset"),0);
		int auth_limit = webUtil.numUtil.parseInt(request.getParameter("auth_limit"),20);

		int user_i=0;

		// user_i counts every member of the context, and only members at positions offset to
		// offset+limit-1 are loaded. Example: offset 20 and limit 20 keep positions 20 through 39.
		for (User u : context.getUser())
		{
			if (user_i >= user_offset && user_offset + user_limit > user_i)
			{
				users.add(ssoManager.loadUser(u.getUserId()));
			}
			user_i++;
		}

		// Auth paging is passed to the manager here, while context_offset and context_limit are
		// only echoed, since the context set holds just this one context.
		auths = ssoManager.loadAuthContext(context.getContextCode(), auth_offset, auth_limit, access);

		// Same site expansion as in the user view: collect full app sites and reload each auth's
		// trigger site.
		for (Auth a : auths)
		{
			Set<Site> apps = a.getAppSiteId();
			for (Site s : apps)
			{
				sites.add(ssoManager.loadSite(s.getSiteId()));
			}
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt()));
		}

		mv.getModel().put("users", users);
		mv.getModel().put("user_offset", user_offset);
		mv.getModel().put("user_limit", user_limit);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("context_offset", context_offset);
		mv.getModel().put("context_limit", context_limit);
		mv.getModel().put("auths", auths);
		mv.getModel().put("auth_offset", auth_offset);
		mv.getModel().put("auth_limit", auth_limit);
		mv.getModel().put("sites", sites);

	}

	private void loadAuthView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager,
			Map<String, String> status, Access access) throws NyxException
	{
		String auth_id = request.getParameter("auth_id");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		Auth auth = ssoManager.loadAuth(webUtil.numUtil.parseLong(auth_id), access);
		if (auth == null)
		{
			status.put("message", "ビューの表示に失敗しました。（指定された権限が見つかりません。[" + auth_id + "]）");
			return;
		}
		auths.add(auth);

		int user_offset =  webUtil.numUtil.parseInt(request.getParameter("user_offset"),0);
		int user_limit = webUtil.numUtil.parseInt(request.getParameter("user_limit"),20);
		int context_offset =  webUtil.numUtil.parseInt(request.getParameter("context_offset"),0);
		int context_limit = webUtil.numUtil.parseInt(request.getParameter("context_limit"),20);
		int auth_offset =  webUtil.numUtil.parseInt(request.getParameter("auth_offset"),0);
		int auth_limit = webUtil.numUtil.parseInt(request.getParameter("auth_limit"),20);

		int user_i=0;
		// user_i continues into the context loop below, so one user window spans direct users
		// first and then users reached through contexts. Example: 3 direct users with offset 0 and
		// limit 20 leave positions 3 to 19 for context users.
		for (User u : auth.getUser())
		{
			if (user_i >= user_offset && user_offset + user_limit > user_i)
			{
				users.add(ssoManager.loadUser(u.getUserId()));
			}
			user_i++;
		}

		int context_i = 0;
		for (Context c : auth.getContext())
		{
			// Only contexts inside their own window are loaded. Users of skipped contexts are not
			// counted in user_i, so they do not shift the user window.
			if (context_i >= context_offset && context_offset + context_limit > context_i)
			{
				Context ctx = ssoManager.loadContext(c.getContextCode(), access, true);
				contexts.add(ctx);

				for (User u : ctx.getUser())
				{
					if (user_i >= user_offset && user_offset + user_limit > user_i)
					{
						users.add(ssoManager.loadUser(u.getUserId()));
					}
					user_i++;
				}
			}
			context_i++;
		}

		Set<Site> apps = auth.getAppSiteId();
		for (Site s : apps)
		{
			// Sites already present, by the TreeSet's ordering, are skipped, so each one is loaded
			// only once.
			if (sites.contains(s)) continue;
			sites.add(ssoManager.loadSite(s.getSiteId()));
		}
		auth.setTriggerSiteId(ssoManager.loadSite(auth.getTriggerSiteIdInt()));

		mv.getModel().put("users", users);
		mv.getModel().put("user_offset", user_offset);
		mv.getModel().put("user_limit", user_limit);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("context_offset", context_offset);
		mv.getModel().put("context_limit", context_limit);
		mv.getModel().put("auths", auths);
		mv.getModel().put("auth_offset", auth_offset);
		mv.getModel().put("auth_limit", auth_limit);
		mv.getModel().put("sites", sites);
	}

	private void loadSiteView(HttpServletRequest request, ModelAndView mv, SsoManager ssoManager,
			Map<String, String> status, Access access) throws NyxException
	{
		String site_id = request.getParameter("site_id");
		Set<User> users = new TreeSet<User>();
		Set<Context> contexts = new TreeSet<Context>();
		Set<Auth> auths = new TreeSet<Auth>();
		Set<Site> sites = new TreeSet<Site>();

		// Sites are looked up without the Access object, unlike users, contexts and auths above.
		Site site = ssoManager.loadSite(webUtil.numUtil.parseLong(site_id));
		if (site == null)
		{
			status.put("message", "ビューの表示に失敗しました。（指定されたサイトが見つかりません。[" + site_id + "]）");
			return;
		}
		sites.add(site);

		int user_offset =  webUtil.numUtil.parseInt(request.getParameter("user_offset"),0);
		int user_limit = webUtil.numUtil.parseInt(request.getParameter("user_limit"),20);
		int context_offset =  webUtil.numUtil.parseInt(request.getParameter("context_offset"),0);
		int context_limit = webUtil.numUtil.parseInt(request.getParameter("context_limit"),20);
		int auth_offset =  webUtil.numUtil.parseInt(request.getParameter("auth_offset"),0);
		int auth_limit = webUtil.numUtil.parseInt(request.getParameter("auth_limit"),20);

		// Auths linked to the site as an app site come first; the valid-site and fail-site auths
		// are then merged into the same set.
		auths = ssoManager.loadAuthAppSite(site.getSiteId(), access);

		Set<Auth> vauth = ssoManager.loadAuthValidSite(site.getSiteId(), access);
		Set<Auth> fauth = ssoManager.loadAuthFailSite(site.getSiteId(), access);
		for (Auth a : vauth)
		{
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt()));
			auths.add(a);
		}
		for (Auth a : fauth)
		{
			a.setTriggerSiteId(ssoManager.loadSite(a.getTriggerSiteIdInt()));
			auths.add(a);
		}

		// No paging is applied in this mode: every direct user, every context and every context
		// member of every auth is loaded. The offsets and limits are only echoed to the model.
		for (Auth auth : auths)
		{
			for (User u : auth.getUser())
			{
				users.add(ssoManager.loadUser(u.getUserId()));
			}

			for (Context c : auth.getContext())
			{
				Context ctx = ssoManager.loadContext(c.getContextCode(), access, true);
				contexts.add(ctx);
				for (User u : ctx.getUser())
				{
					users.add(ssoManager.loadUser(u.getUserId()));
				}
			}
			// This runs for every auth in the merged set, including those whose trigger site was
			// already set in the two loops above.
			auth.setTriggerSiteId(ssoManager.loadSite(auth.getTriggerSiteIdInt()));
		}

		mv.getModel().put("users", users);
		mv.getModel().put("user_offset", user_offset);
		mv.getModel().put("user_limit", user_limit);
		mv.getModel().put("contexts", contexts);
		mv.getModel().put("context_offset", context_offset);
		mv.getModel().put("context_limit", context_limit);
		mv.getModel().put("auths", auths);
		mv.getModel().put("auth_offset", auth_offset);
		mv.getModel().put("auth_limit", auth_limit);
		mv.getModel().put("sites", sites);
	}

}
