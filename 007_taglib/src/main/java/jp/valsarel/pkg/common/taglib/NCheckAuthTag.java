/*
 * Guards a JSP page: when no user id was resolved, it asks the Sso.checkAuth RPC whether the
 * requested URL needs authentication and, if so, sends the authentication response and stops
 * rendering the page. The user id is set by NTag.doStartTag, so the start step must run before
 * doEndTag reads it.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import jp.valsarel.NyxException;

public class NCheckAuthTag extends NTag
{
  @Override
  public int doStartTag() throws JspException
  {
    super.doStartTag();
    return SKIP_BODY;
  }


  @Override
  public int doEndTag() throws JspException
  {
    super.doEndTag();

    // A non-empty user id lets the rest of the page render without any RPC.
    if(webUtil.textUtil.isEmpty(getUserId()))
    {
        // 未ログイン
    }
    else
    {
        // すでにログイン済
        return EVAL_PAGE;
    }

    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

    // Only the request header is read here; unlike NTag.loadUser there is no fallback to
    // findNyxHeader, so a missing header is sent as an empty string.
    String header = req.getHeader("NyxAuthGate");
    if(webUtil.textUtil.isEmpty(header))
    {
        header = "";
    }


    boolean check = false;
    try
    {
        check = (Boolean)client.xmlrpc(header, "Sso.checkAuth",
                new Object[]{req.getRequestURL().toString(),
                        req.getRequestURI(),
                        req.getQueryString()
                        });
    }
    catch(NyxException e)
    {
        JspException je = new JspException(e.getMessage());
        je.initCause(e);
        throw je;
    }


    // SKIP_PAGE stops the rest of the JSP once the authentication response has been sent.
    if(check)
    {
        // Dispatch
        try
        {
            webUtil.sendAuthenticate(
                    req, (HttpServletResponse)pageContext.getResponse(), null);
            return SKIP_PAGE;
        }
        catch(IOException e)
        {
            JspException je = new JspException(e);
            je.initCause(e);
            throw je;
        }
    }
    else
    {
        // ログイン不要
        return EVAL_PAGE;
    }
  }

  @Override
  protected String getInitJs()
  {
    return "";
  }
}
