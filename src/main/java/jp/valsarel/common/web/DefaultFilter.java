/*
 * A servlet filter that sets up shared data once at startup and attaches it to every request. init
 * registers a context-backed ModelFactoryStore and sets up database factories for three model
 * classes from the nyx bundle. It then takes the nyxManager bean from Spring and loads its
 * settings. On each request, filtering puts that manager and the settings on the request and sets
 * both administrator flags to false, and then the chain continues.
 */
package jp.valsarel.common.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.spec.Analysiser;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.NyxModelFactoryStore;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DefaultFilter implements Filter {

    public static final String ATTR_ADMINISTRATOR = "nyxAdmin";
    public static final String ATTR_PERSONAL_ADMINISTRATOR = "nyxPersonalAdmin";
    public static final String ATTR_USERID = "nyxUserId";
    public static final String ATTR_NYXMANAGER = "nyxManager";
    public static final String ATTR_NYXSETTING = "nyxSetting";

    protected WebApplicationContext  appCtx = null;
    protected ServletContext context = null;
    protected Map<String, Setting> nyx = null;
    protected NyxManager nyxMrg = null;

    @Override
    public void destroy() {
        // NOP
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // filtering runs first so the attributes are in place before any later filter or servlet
        // reads them. It throws for non-HTTP requests, in which case the chain is never called.
        filtering(request, response, chain);

        chain.doFilter(request, response);
    }

    protected NyxManager filtering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest)) {
            throw new ServletException("Unsupported Request." + request);
        }

        request.setAttribute(ATTR_NYXMANAGER, nyxMrg);

        request.setAttribute(ATTR_NYXSETTING, nyx);

        request.setAttribute(ATTR_ADMINISTRATOR, Boolean.FALSE);
        request.setAttribute(ATTR_PERSONAL_ADMINISTRATOR, Boolean.FALSE);

        return nyxMrg;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {

        this.context = config.getServletContext();

        // Spring's helper throws IllegalStateException when no root web application context
        // exists. This happens before the try, so it is not turned into the Load setting failed
        // error.
        this.appCtx =
            WebApplicationContextUtils.getRequiredWebApplicationContext(context);

        try {

            ModelFactoryStore store = new ModelFactoryStore(context);

            NManagerFactory.setModelFactoryStore(store);
            OnDemandLoadModelFactory.setModelFactoryStore(store);

            NManagerFactory.setAppContext(appCtx);

            // A missing nyx bundle or any of the four missing keys throws
            // MissingResourceException, which the catch below wraps.
            ResourceBundle bundle = PropertyResourceBundle.getBundle("nyx");

            String jdbcDriver = bundle.getString("nyx.kernel.db.driver");
            String jdbcUrl = bundle.getString("nyx.kernel.db.url");
            String jdbcUser = bundle.getString("nyx.kernel.db.user");
            String jdbcPass = bundle.getString("nyx.kernel.db.pass");

            Class<?>[] modelClasses = new Class<?>[]{
                Setting.class,
                NyxSetting.class,
                Tieup.class,
            };

            { // for setting
                String dn = NManagerFactory.getDataSourceName(Setting.class);
                ResourceBundle sql = PropertyResourceBundle.getBundle("jp.valsarel.common.db.nyx_sql");
                // Setting's data source is obtained with the SQL bundle first. The loop below then
                // looks it up again by name and calls init a second time with the same connection
                // details.
                NManagerFactory factory = NManagerFactory.getInstance(dn, sql);

                factory.init(jdbcDriver, jdbcUrl, jdbcUser, jdbcPass);
            }

            for(int i = 0; i < modelClasses.length; i++){
                String dn = NManagerFactory.getDataSourceName(modelClasses[i]);
                NManagerFactory factory = NManagerFactory.getInstance(dn);
                factory.init(jdbcDriver, jdbcUrl, jdbcUser, jdbcPass);

                OnDemandLoadModelFactory.getInstance(modelClasses[i]);
            }

            // The manager is taken from Spring only after all factories are initialised, and
            // loadSetting runs only after the manager's own init.
            nyxMrg = (NyxManager) appCtx.getBean("nyxManager");
            nyxMrg.init();

            nyx = nyxMrg.loadSetting();

        }catch(Exception e){
            // Any setup failure stops the filter from starting with this message, and the original
            // exception is kept as the cause.
            ServletException se = new ServletException("Load setting failed.");
            se.initCause(e);
            throw se;
        }
    }

    /**
     * Keeps its three lookup maps as servlet context attributes rather than in fields, so every
     * store built for the same servlet context returns the same maps.
     */
    private class ModelFactoryStore implements NyxModelFactoryStore {

        private static final String KEY_ANALYSIER_STORE = "NYX_AnalysiserMap";
        private static final String KEY_NMANAGER_STORE = "NYX_NManagerFactoryMap";
        private static final String KEY_ONDEMAND_STORE = "NYX_OnDemandLoadModelFactoryMap";

        private ServletContext context;
        /**
         * verbose lives in this object, not in the context, so it is not shared between stores the
         * way the maps are.
         */
        private boolean verbose = false;

        private ModelFactoryStore(ServletContext context){
            this.context = context;

            // Every filter of the same web app shares one store.
            if (this.context.getAttribute(KEY_NMANAGER_STORE) != null) {
                // Only the NManager key is checked; when it exists, all three maps are left as
                // they are.
                return;
            }
            this.context.setAttribute(KEY_ANALYSIER_STORE, new HashMap<Class<?>, Analysiser<?>>());
            this.context.setAttribute(KEY_NMANAGER_STORE, new HashMap<String, NManagerFactory>());
            this.context.setAttribute(KEY_ONDEMAND_STORE, new HashMap<Class<?>, OnDemandLoadModelFactory<?>>());
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<Class<?>, Analysiser<?>> getAnalysiserMap() {
            return (Map<Class<?>, Analysiser<?>>)this.context.getAttribute(KEY_ANALYSIER_STORE);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, NManagerFactory> getNManagerFactoryMap() {
            return (Map<String, NManagerFactory>)this.context.getAttribute(KEY_NMANAGER_STORE);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<Class<?>, OnDemandLoadModelFactory<?>> getOnDemandLoadModelFactoryMap() {
           return (Map<Class<?>, OnDemandLoadModelFactory<?>>)this.context.getAttribute(KEY_ONDEMAND_STORE);
        }

        @Override
        public boolean getVerbose() {
            return verbose;
        }

        @Override
        public void setVerbose(boolean verbose) {
            this.verbose = verbose;
        }

    }
}
