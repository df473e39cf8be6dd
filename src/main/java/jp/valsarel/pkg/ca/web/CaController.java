/*
 * Base controller for CA pages. On a request where the flag is still unset, it points the CA
 * DataSource bean at the JDBC settings through reflection. On every request it copies the paging
 * parameters and remote user into the result map. The getters read those entries back, and
 * setRowcount derives the page count from them.
 */
package jp.valsarel.pkg.ca.web;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.valsarel.common.db.Setting;
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.common.web.DefaultController;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;

public class CaController extends DefaultController {
  public static final String PARAM_KEY_OFFSET = "offset";
  public static final String PARAM_KEY_LIMIT = "limit";
  public static final String PARAM_KEY_ROWCOUNT = "rowcount";
  public static final String PARAM_KEY_PAGECOUNT = "pagecount";
  public static final String PARAM_KEY_REMOTEUSER = "remote_user";

  protected PkiUtility pkiUtil = new PkiUtility();

  private static final String ATTR_CADATASOURCE = "caDataSource";
  /**
   * Set only after all four setters succeed; if any step throws, the next request retries the
   * whole setup.
   */
  private boolean caDsInit = false;

  private void caInit(ModelAndView mv) throws Exception {
    ApplicationContext appCtx = getApplicationContext();
    Map<String, Setting> nyx = getNyx(mv);
    DataSource caDs = (DataSource)appCtx.getBean(ATTR_CADATASOURCE);
    // Reflection is needed because DataSource has no such setters; the bean must expose
    // setDriverClassName, setUrl, setUsername and setPassword taking a String, or getMethod throws
    // NoSuchMethodException.
    Method setDriverClassName = caDs.getClass().getMethod("setDriverClassName", String.class);
    // Each ca_jdbc_* setting must exist, otherwise getValue is called on null and the setup fails.
    setDriverClassName.invoke(caDs, nyx.get("ca_jdbc_driver").getValue());
    Method setUrl = caDs.getClass().getMethod("setUrl", String.class);
    setUrl.invoke(caDs, nyx.get("ca_jdbc_url").getValue());
    Method setUsername = caDs.getClass().getMethod("setUsername", String.class);
    setUsername.invoke(caDs, nyx.get("ca_jdbc_user").getValue());
    Method setPassword = caDs.getClass().getMethod("setPassword", String.class);
    setPassword.invoke(caDs, nyx.get("ca_jdbc_pass").getValue());
    caDsInit = true;
  }

  @Override
  protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
    ModelAndView mv = super.handleRequestInternal(request, response);

    if(!caDsInit) {
      caInit(mv);
    }
    Map<String, Object> res = getRes(mv);
    // Absent or unparsable values fall back to offset 0, limit 20 and rowcount 0; pagecount stays
    // 0 until setRowcount is called.
    res.put(PARAM_KEY_OFFSET, webUtil.numUtil.parseInt(request.getParameter(PARAM_KEY_OFFSET), 0));
    res.put(PARAM_KEY_LIMIT, webUtil.numUtil.parseInt(request.getParameter(PARAM_KEY_LIMIT), 20));
    res.put(PARAM_KEY_ROWCOUNT, webUtil.numUtil.parseInt(request.getParameter(PARAM_KEY_ROWCOUNT), 0));
    res.put(PARAM_KEY_PAGECOUNT, 0);
    // Taken from a request attribute set elsewhere; getRemoteUser casts it to String.
    res.put(PARAM_KEY_REMOTEUSER, request.getAttribute("nyxUserId"));
    
    return mv;
  }

  @SuppressWarnings("unchecked")
  protected int getOffset(ModelAndView mv) {
    Map<String, Object> res = getRes(mv);
    // Unboxes the Integer stored by handleRequestInternal, so it must run after that method has
    // filled the map.
    return (Integer)res.get(PARAM_KEY_OFFSET);
  }

  @SuppressWarnings("unchecked")
  protected int getLimit(ModelAndView mv) {
    Map<String, Object> res = getRes(mv);
    return (Integer)res.get(PARAM_KEY_LIMIT);
  }

  @SuppressWarnings("unchecked")
  protected String getRemoteUser(ModelAndView mv) {
    Map<String, Object> res = getRes(mv);
    return (String)res.get(PARAM_KEY_REMOTEUSER);
  }

  @SuppressWarnings("unchecked")
  protected int getRowcount(ModelAndView mv) {
    Map<String, Object> res = getRes(mv);
    return (Integer)res.get(PARAM_KEY_ROWCOUNT);
  }

  @SuppressWarnings("unchecked")
  protected void setRowcount(ModelAndView mv, int rowcount) {
    Map<String, Object> res = getRes(mv);
    res.put(PARAM_KEY_ROWCOUNT, rowcount);
    int limit = (Integer)res.get(PARAM_KEY_LIMIT);
    // Ceiling division: with rowcount 45 and limit 20, 45/20 = 2 with remainder 5, giving 3 pages;
    // 40 gives 2. A limit of 0 throws ArithmeticException.
    int pc = rowcount / limit;
    pc = (rowcount % limit) > 0 ? pc + 1 : pc;
    res.put(PARAM_KEY_PAGECOUNT, pc);
  }

}
