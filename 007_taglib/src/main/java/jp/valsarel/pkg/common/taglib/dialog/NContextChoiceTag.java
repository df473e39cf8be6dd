/*
 * Renders the start-up JavaScript for a button that opens the context search dialog and copies the
 * chosen options into the select named by targetId. getInitJs emits the Ext button, a callback
 * bound to a random name and, unless the button is disabled, the click handler that opens the
 * dialog. reset returns targetId and targetMulti to their defaults.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import jp.valsarel.pkg.common.taglib.component.NButtonTag;

public class NContextChoiceTag extends NButtonTag
{
  private String        targetId          = null;
  private boolean       targetMulti       = true;


  @Override
  protected String getInitJs()
  {
    StringBuffer js = new StringBuffer();
    // rd is written as the name of the callback function, and the dialog's first callback calls it
    // by that name with the dialog.
    String rd = webUtil.textUtil.random();

    js.append("{var bot = new Ext.Button({applyTo:'");
    js.append(getId());
    js.append("',text:'");
    js.append(getValue());
    js.append("',style:'display:inline;");
    js.append(getStyle());
    js.append("'});\n");

    // opCs captures the target select's options when the script runs; the dialog's second callback
    // copies them into NContextChoiceTag_TARGET.
    js.append("var opCs = $('");
    js.append(targetId);
    js.append("').options;\n");

    js.append(rd);
    js.append(" = function(d){");
    // 無作為タグ名のサブミットです

    js.append("var tgt=$('NContextChoiceTag_TARGET').options;");

    // In single-selection mode, choosing more than one option shows an alert and closes the dialog
    // without calling setItems.
    if(!targetMulti)
    {
      js.append("if(tgt.length>1){");
      js.append("Ext.MessageBox.alert('複数件選択できません。');");
      js.append("d.hide();d.body.clean(true);return;}");
    }

    js.append("setItems('");
    js.append(targetId);
    js.append("', tgt);");

    js.append("d.hide();d.body.clean(true);");
    js.append("};\n");

    if(!isDisabled())
    {
      js.append("bot.on('click', function(e){");
      js.append("openDialog('コンテキスト検索','");
      // The dialog URL is the base_app_url setting followed by /app/dialog/context_choice.sv.
      js.append(getSetting("base_app_url").getValue());
      js.append("/app/dialog/context_choice.sv','targetMulti=");
      js.append(targetMulti);
      js.append("',380,250,function(dialog){");
      js.append(rd);
      js.append("(dialog);return true;},function(oElement, bSuccess){");

      js.append("setItems('NContextChoiceTag_TARGET', opCs);");

      js.append("},false);\n");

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
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    super.reset();
    targetId          = null;
    targetMulti       = true;
  }


  /**
   * @return targetId
   */
  public String getTargetId()
  {
    return targetId;
  }


  /**
   * @param targetId セットする targetId
   */
  public void setTargetId(String targetId)
  {
    this.targetId = targetId;
  }


  /**
   * @return targetMulti
   */
  public boolean isTargetMulti()
  {
    return targetMulti;
  }


  /**
   * @param targetMulti セットする targetMulti
   */
  public void setTargetMulti(boolean targetMulti)
  {
    this.targetMulti = targetMulti;
  }
}
