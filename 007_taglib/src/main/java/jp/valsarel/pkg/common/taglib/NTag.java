/*
 * Base for the JSP tags in this package. It resolves the current user, locates the Nyx header,
 * calls the Nyx RPC client, and renders common HTML attributes and output. doStartTag sets userId
 * from the request or, failing that, from the header found by findNyxHeader, which checks the
 * tag's own nyxheader attribute before its NTag ancestors. loadNyx, loadUser and getSetting use
 * the NyxAuthGate request header when present and otherwise the same header search. Subclasses
 * supply getInitJs and build markup with createBaseAttribute and out.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.WebUtility;

public abstract class NTag extends TagSupport
{
  protected final WebUtility webUtil = new WebUtility();
  protected final NyxXmlClient client = new NyxXmlClient();


  /**
   * Subclasses can clear this to keep createBaseAttribute from emitting a title attribute.
   */
  protected boolean           enableTitle   = true;

  /**
   * Static, so the map loaded by the first successful getSetting call is reused by every NTag
   * instance afterwards.
   */
  private static Map<String, Setting>  NYX_SETTING    = null;
  private JspWriter       out           = null;

  /**
   * Filled by doStartTag and read through getUserId; an empty value means no user was resolved.
   */
  private String          userId        = null;

  private boolean         admin         = false;

  private String          id            = null;
  private String          clazz         = null;
  private String          style         = "";
  private String          title         = null;
  private String          width         = "";
  private String          height        = "";
  private String          nyxheader      = "";


  /**
   * 自身のNyxのユーザーの設定情報をロード(Nyxへ送信)
   * 
   * @return
   * @throws JspException
   */
  protected Map<String, Setting> loadNyx() throws JspException
  {

      HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

      String header = req.getHeader("NyxAuthGate");
      // Without the header, a map already stored in the nyxSetting request attribute is returned
      // without an RPC; when the header is present that attribute is not consulted.
      if(webUtil.textUtil.isEmpty(header))
      {
          @SuppressWarnings("unchecked")
          Map<String, Setting> nyx = (Map<String, Setting>)req.getAttribute("nyxSetting");
          if(nyx != null)
          {
              return nyx;
          }

          // ヘッダを見つける
          header = findNyxHeader();
      }


      try
      {
          return client.rpcGetNyx(header);
      }
      catch(NyxException e)
      {
          JspException je = new JspException(e.getMessage());
          je.initCause(e);
          throw je;
      }
  }


  /**
   * 設定されたnyxheaderを下位から探す
   *
   * @return
   */
  protected String findNyxHeader()
  {
      // The tag's own attribute wins. While walking up, only NTag ancestors are asked and other
      // tag types are passed over; the result is an empty string when none has a value.
      if(!webUtil.textUtil.isEmpty(nyxheader))
      {
          return nyxheader;
      }

      // 親タグから探す
      Tag tag = getParent();
      while(tag != null)
      {
          if(tag instanceof NTag)
          {
              String h = ((NTag)tag).getNyxheader();
              if(!webUtil.textUtil.isEmpty(h))
              {
                  // Found!
                  return h;
              }
          }

          tag = tag.getParent();
      }

      // Not Found
      return "";
  }


  /**
   * ユーザーを取得して補完
   * @param user_id
   */
  protected User loadUser(String user_id) throws JspException
  {

      HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

      String header = req.getHeader("NyxAuthGate");
      if(webUtil.textUtil.isEmpty(header))
      {
          header = findNyxHeader();
      }


      // With no resolved user no RPC is made: a local User is built whose id and name are both the
      // requested id, so loadUser("u1") yields id u1 and name u1.
      String selfId = getUserId();
      if(webUtil.textUtil.isEmpty(selfId))
      {
          User ret = new User();
          ret.setUserId(user_id);
          ret.setUserName(user_id);
          return ret;
      }

      try
      {
          // Sso.getUser receives the current user's id first and the requested id second.
          return (User)client.xmlrpc(header, "Sso.getUser",
                  new Object[]{selfId, user_id});
      }
      catch(NyxException e)
      {
          JspException je = new JspException(e.getMessage());
          je.initCause(e);
          throw je;
      }
  }


  @Override
  public int doStartTag() throws JspException
  {
      try
      {
          userId = webUtil.parseRequestUser((HttpServletRequest)pageContext.getRequest());
          if(webUtil.textUtil.isEmpty(userId))
          {
              // Fallback: the self entry of the Nyx header found by findNyxHeader.
              userId = client.parseNyxHeader(findNyxHeader(), "self");
          }
      }
      catch(IOException e)
      {
          // An IOException is only printed, so userId keeps the last value assigned before the
          // failure and the tag carries on.
          e.printStackTrace();
      }

      return 2;
  }


  @Override
  public int doEndTag() throws JspException
  {
      return 2;
  }


  /**
   * Each attribute is emitted only when its field is non-empty, and each starts with a space so
   * the result can follow a tag name directly: for id a with everything else empty the result is
   * id="a". Width and height entries are appended after style inside one style attribute, which
   * appears when either style or those entries exist.
   */
  protected String createBaseAttribute()
  {
    StringBuilder sb = new StringBuilder();
    
    if(!webUtil.textUtil.isEmpty(id))
    {
      sb.append(" id=\"");
      sb.append(quate(id));
      sb.append("\"");
    }
    
    if(!webUtil.textUtil.isEmpty(clazz))
    {
      sb.append(" class=\"");
      sb.append(quate(clazz));
      sb.append("\"");
    }
    
    StringBuilder styleSb = new StringBuilder();
    if(!webUtil.textUtil.isEmpty(width))
    {
      String w = webUtil.textUtil.nvl(width);      
      styleSb.append("width:");
      styleSb.append(w);
      if(!w.matches("[^0-9]"))
      {
        styleSb.append("px;");
      }
      
      if(!w.endsWith(";"))
      {
        styleSb.append(";");
      }
    }

    if(!webUtil.textUtil.isEmpty(height))
    {
      String h = webUtil.textUtil.nvl(height);
      styleSb.append("height:");
      styleSb.append(h);

      if(!h.matches("[^0-9]"))
      {
          styleSb.append("px;");
      }
      
      if(!h.endsWith(";"))
      {
          styleSb.append(";");
      }
    }

    if(!webUtil.textUtil.isEmpty(style) || styleSb.length() > 0)
    {
      sb.append(" style=\"");
      sb.append(quate(style));
      sb.append(styleSb);
      sb.append("\"");
    }

    if(!webUtil.textUtil.isEmpty(title) && enableTitle)
    {
      sb.append(" title=\"");
      sb.append(quate(title));
      sb.append("\"");
    }
    
    return sb.toString();
  }
  
  
  protected String quate(String attributeValue)
  {
    if(webUtil.textUtil.isEmpty(attributeValue))
    {
      return "";
    }
    
    return attributeValue.replaceAll("\"", "\\\"");
  }


  protected boolean isAdmin()
  {
    return admin;
  }


  /**
   * @return userId
   */
  protected String getUserId()
  {
    return userId;
  }


  /**
   * Loads the settings once via loadNyx and caches them in NYX_SETTING. On a JspException it
   * prints the trace and returns an empty Setting, and the cache stays unset, so the next call
   * tries again.
   */
  protected Setting getSetting(String name)
  {
    try
    {
        if(NYX_SETTING == null)
        {
            NYX_SETTING = loadNyx();
        }

        return NYX_SETTING.get(name);
    }
    catch(JspException e)
    {
        e.printStackTrace();
        return new Setting();
    }
  }


  /**
   * @param string
   * @throws JspException
   */
  protected void out(String string) throws JspException
  {
    try
    {
      // The writer is fetched on first use and kept for later calls.
      if(out == null)
      {
        out = pageContext.getOut();
      }
      out.print(string);
    }
    catch(IOException e)
    {
        // Write failures are only logged at warn level and not rethrown; any other exception
        // becomes a JspException with its cause.
        if(NyxException.logger.isWarnEnabled())
        {
            NyxException.logger.warn(e.getMessage(), e);
        }
    }
    catch(Exception e)
    {
      JspException je = new JspException(e.getMessage());
      je.initCause(e);
      throw je;
    }
  }


  protected NTag findTag(Class<?> type, String tagName) throws JspException
  {
      return findTag(type, tagName, true);
  }


  /**
   * 親のNTagを探す
   *
   * @param type
   * @param tagName
   * @return
   * @throws JspException 見つからなかった場合
   */
  protected NTag findTag(Class<?> type, String tagName, boolean notfoundThrow) throws JspException
  {
      // Walks the ancestors for an instance of type; with notfoundThrow false a missing ancestor
      // yields null, otherwise a JspException naming tagName.
      Tag html = TagSupport.findAncestorWithClass(this, type);

      if(html == null)
      {
        if(notfoundThrow)
        {
            throw new JspException("Not Found Nyx " + tagName + " tag.");
        }
      }

      return (NTag)html;
  }


  /**
   * 初期化JSを生成して返す
   * @return
   */
  protected abstract String getInitJs();

  /**
   * Clears the shared attribute fields to null; nyxheader, userId and admin are left as they are.
   */
  public void reset()
  {
    clazz         = null;
    width         = null;
    height        = null;

    id            = null;
    style         = null;
    title         = null;
  }

  /**
   * @return id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @param id セットする id
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * @return clazz
   */
  public String getClazz()
  {
    return clazz;
  }

  /**
   * @param clazz セットする clazz
   */
  public void setClazz(String clazz)
  {
    this.clazz = clazz;
  }

  /**
   * @return style
   */
  public String getStyle()
  {
    return style;
  }

  /**
   * @param style セットする style
   */
  public void setStyle(String style)
  {
    this.style = style;
  }

  /**
   * @return title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @param title セットする title
   */
  public void setTitle(String title)
  {
    this.title = title;
  }


  /**
   * @return width
   */
  public String getWidth()
  {
    return width;
  }

  /**
   * @param width セットする width
   */
  public void setWidth(String width)
  {
    this.width = width;
  }

  /**
   * @return height
   */
  public String getHeight()
  {
    return height;
  }

  /**
   * @param height セットする height
   */
  public void setHeight(String height)
  {
    this.height = height;
  }


  public String getNyxheader()
  {
      return nyxheader;
  }


  public void setNyxheader(String nyxheader)
  {
      this.nyxheader = nyxheader;
  }


}
