/*
 * Renders an HTML radio input as a JSP tag, optionally followed by a label, and then outputs its
 * init script. doStartTag writes the markup with width and height forced to 15 for the base
 * attributes and restores the caller's values afterward. doEndTag either passes the script to the
 * enclosing form tag or writes it inline, then clears per-use state through reset(). The button
 * starts checked when its value equals the then attribute.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * ラジオボタンタグ。
 *
 */
public class NRadioTag extends NComponentTag {
    /**
     * Set by the tag attribute, or in doStartTag when value equals then; cleared by reset().
     */
    private boolean checked = false;
    private String label = null;
    /**
     * Compared with this tag's value to decide whether the button starts checked.
     */
    private String then = null;

    @Override
    public int doStartTag() throws JspException {
        // Outside self-init mode, the enclosing form tag is looked up before rendering.
        if(!isSelfinit()){
            findTag(NFormTag.class, "form");
        }
        super.doStartTag();
        
        // An empty value becomes "true", so a tag with then="true" and no value renders checked.
        if(webUtil.textUtil.isEmpty(getValue())){ setValue("true"); };
        // The caller's size is saved so the fixed 15x15 size only affects the attributes written
        // here.
        String w = getWidth();
        String h = getHeight();
        setWidth("15");
        setHeight("15");
        if(webUtil.textUtil.isEquals(getValue(),getThen())){ setChecked(true); };
        
        // With a label, the input and a label tied to its id are wrapped in nobr to keep them on
        // one line.
        if(!webUtil.textUtil.isEmpty(getLabel())){
            out("<nobr><input type=\"radio\"" + createBaseAttribute());
            if(isChecked()){ out(" checked=\"" + isChecked() + "\""); };
            if(!webUtil.textUtil.isEmpty(getOnclick())){ out(" onclick=\"" + getOnclick() + "\""); };
            if(!webUtil.textUtil.isEmpty(getOnchange())){ out(" onchange=\"" + getOnchange() + "\""); };
            out("/><label for=\"");
            out(quate(getId()));
            out("\">");
            out(quate(getLabel()));
            out("</label></nobr>");
        }else{
            out("<input type=\"radio\"" + createBaseAttribute());
            if(isChecked()){ out(" checked=\"" + isChecked() + "\""); };
            if(!webUtil.textUtil.isEmpty(getOnclick())){ out(" onclick=\"" + getOnclick() + "\""); };
            if(!webUtil.textUtil.isEmpty(getOnchange())){ out(" onchange=\"" + getOnchange() + "\""); };
            out("/>");
        }
        setWidth(w);
        setHeight(h);
        return SKIP_BODY;
    }
    @Override
    public int doEndTag() throws JspException {
        // Self-init tags write their script inline; the others hand it to the enclosing form tag.
        if(!isSelfinit()){
            NFormTag html = (NFormTag) findTag(NFormTag.class, "form");
            html.addCompJs(getInitJs());
        }else{
            out("<script type=\"text/javascript\">\n");
            out(getInitJs());
            out("\n</script>");
        }
        reset();
        return EVAL_PAGE;
    }
    @Override
    protected String getInitJs() {
        // Radio buttons have no init script, so an empty string is written or collected.
        return "";
    }

    @Override
    public void reset() {
        super.reset();
        checked = false;
        label = null;
    }
    public String getLabel() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getThen() {
        return then;
    }

    public void setThen(String then) {
        this.then = then;
    }
}
