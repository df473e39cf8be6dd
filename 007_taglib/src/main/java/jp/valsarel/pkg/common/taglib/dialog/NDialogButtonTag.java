/*
 * Renders the start-up JavaScript for a button that opens a dialog from openPath with openParam
 * and, on confirm, submits through doDialog to doPath. The button label doubles as the dialog
 * title, the tag's width and height set the dialog size, and doPreJs, afterJs and fileUp are
 * passed on to doDialog. When the button is disabled only the Ext button is created, with no click
 * or change handlers. doStartTag and doEndTag add nothing to NButtonTag.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.component.NButtonTag;

public class NDialogButtonTag extends NButtonTag
{
  /**
   * The script fields default to empty strings and are copied into the generated JavaScript
   * unchanged.
   */
  private String      openPath  = "";
  private String      openParam = "";
  private String      doPath    = "";
  private String      doForm    = "";
  private String      doPreJs   = "";
  private String      doConfirm = "";
  private boolean     fileUp    = false;
  private String      afterJs   = "";


  /**
   * {@inheritDoc}
   */
  @Override
  public int doStartTag() throws JspException
  {
    return super.doStartTag();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int doEndTag() throws JspException
  {
    return super.doEndTag();
  }


  /**
   * {@inheritDoc} 
   */
  @Override
  protected String getInitJs()
  {
    StringBuffer js = new StringBuffer();

    js.append("{var bot = new Ext.Button({applyTo:'");
    js.append(getId());
    js.append("',text:'");
    js.append(getValue());
    js.append("',style:'display:inline;");
    js.append(getStyle());
    js.append("'});\n");

    if(!isDisabled())
    {
      js.append("bot.on('click', function(e){");
      js.append("openDialog('");
      js.append(getValue());
      js.append("','");
      js.append(openPath);
      js.append("','");
      js.append(openParam);
      js.append("',");

      // getPart receives the pattern ([0-9]+).* and 1, the number of its first group, so a width
      // of 300px gives the digit run 300 as the dialog width; the literal 100 is the other branch.
      String w = webUtil.textUtil.nvl(getWidth());
      String h = webUtil.textUtil.nvl(getHeight());

      if(!w.matches("[^0-9]"))
      {
        js.append(webUtil.textUtil.getPart("([0-9]+).*", w, 1));
      }
      else
      {
        js.append(100);
      }

      js.append(",");

      if(!h.matches("[^0-9]"))
      {
        js.append(webUtil.textUtil.getPart("([0-9]+).*", h, 1));
      }
      else
      {
        js.append(100);
      }
      js.append(",function(dialog){");

      // The doDialog arguments follow this order: confirm text, a fixed NBodyTag element name,
      // form, path, pre-request function, result function, then the fileUp flag.
      js.append("return doDialog(dialog,");
      // サブミット
      js.append("'");
      js.append(doConfirm);
      js.append("','jp_valsarel_pkg_common_taglib_NBodyTag_ELEM','");
      js.append(doForm);
      js.append("','");
      js.append(doPath);
      js.append("'");

      // Request前処理
      js.append(",function(dialog){");
      // An empty doPreJs or afterJs is emitted as a lone semicolon, so each generated function
      // still has a statement as its body.
      js.append(webUtil.textUtil.isEmpty(doPreJs) ? ";" : doPreJs);
      js.append("},");

      // 結果処理
      js.append("function(){");
      js.append(webUtil.textUtil.isEmpty(afterJs) ? ";" : afterJs);
      js.append("},");

      // fileup
      js.append(fileUp);
      // fileUp is written as the JavaScript literal true or false.
      js.append(");},function(oElement, bSuccess){});");

      // Any onclick script runs inside the same click handler, after the openDialog call.
      if(!webUtil.textUtil.isEmpty(getOnclick()))
      {
          js.append(getOnclick());
      }

      js.append("});\n");
    }

    if(!webUtil.textUtil.isEmpty(getOnchange()) && !isDisabled())
    {
      js.append("bot.on('change', function(e){");
      js.append(getOnchange());
      js.append("});\n");
    }

    js.append("};\n");

    return js.toString();
  }


  /**
   * @return doPath
   */
  public String getDoPath()
  {
    return doPath;
  }


  /**
   * @param doPath セットする doPath
   */
  public void setDoPath(String doPath)
  {
    this.doPath = doPath;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    // Restores the inherited attributes first, then the dialog fields to their defaults.
    super.reset();
    openPath       = "";
    openParam      = "";
    doPath             = "";
    doForm  = "";
    doConfirm     = "";
    afterJs     = "";
    fileUp = false;
  }


  /**
   * @return doForm
   */
  public String getDoForm()
  {
    return doForm;
  }


  /**
   * @param doForm セットする doForm
   */
  public void setDoForm(String doForm)
  {
    this.doForm = doForm;
  }


  /**
   * @return openParam
   */
  public String getOpenParam()
  {
    return openParam;
  }


  /**
   * @param openParam セットする openParam
   */
  public void setOpenParam(String openParam)
  {
    this.openParam = openParam;
  }


  /**
   * @return openPath
   */
  public String getOpenPath()
  {
    return openPath;
  }


  /**
   * @param openPath セットする openPath
   */
  public void setOpenPath(String openPath)
  {
    this.openPath = openPath;
  }


  /**
   * @return doConfirm
   */
  public String getDoConfirm()
  {
    return doConfirm;
  }


  /**
   * @param doConfirm セットする doConfirm
   */
  public void setDoConfirm(String doConfirm)
  {
    this.doConfirm = doConfirm;
  }


  /**
   * @return afterJs
   */
  public String getAfterJs()
  {
    return afterJs;
  }


  /**
   * @param afterJs セットする afterJs
   */
  public void setAfterJs(String afterJs)
  {
    this.afterJs = afterJs;
  }


  /**
   * @return doPreJs
   */
  public String getDoPreJs()
  {
    return doPreJs;
  }


  /**
   * @param doPreJs セットする doPreJs
   */
  public void setDoPreJs(String doPreJs)
  {
    this.doPreJs = doPreJs;
  }


  /**
   * @return fileUp
   */
  public boolean isFileUp()
  {
    return fileUp;
  }


  /**
   * @param fileUp セットする fileUp
   */
  public void setFileUp(boolean fileUp)
  {
    this.fileUp = fileUp;
  }
}
