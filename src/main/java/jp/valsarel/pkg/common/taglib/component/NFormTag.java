/*
 * Writes a post form and collects the script strings that inner component tags pass in through
 * addCompJs. getInitJs joins them in the order they arrived. On end, when selfinit is false, the
 * joined script goes to the enclosing NBodyTag through addFormJs; otherwise it is written in a
 * script element after the closing form tag. In both cases, a request parameter
 * refParentFrameExtJS equal to true is carried forward as a hidden input. reset clears the options
 * and the collected scripts.
 */
package jp.valsarel.pkg.common.taglib.component;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import jp.valsarel.pkg.common.taglib.NBodyTag;
import jp.valsarel.pkg.common.taglib.NTag;

/**
 * 
 * formタグ
 * 
 *
 */
public class NFormTag extends NTag {

    /*
     * 自動初期化するか
     */
    private boolean selfinit = false;

    /*
     * targetオプション扱う
     */
    private String target = null;

    /*
     * actionオプション扱う
     */
    private String action = null;

    /*
     * onsubmitオプション扱う
     */
    private String onsubmit = null;

    /**
     * When true, the form gets a multipart enctype, which browsers need in order to send the
     * contents of file inputs.
     */
    private boolean fileup = false;

    // コンポーネントにより生成されるjs
    private ArrayList<String> compJs = new ArrayList<String>();

    @Override
    protected String createBaseAttribute() {
        // When an id is set, a name with the same value is added so the form can be reached by
        // name. When the id is empty, no name is written.
        StringBuffer sb = new StringBuffer(super.createBaseAttribute());
        if(!webUtil.textUtil.isEmpty(getId())) {
            // サブミット用にname属性を設定
            sb.append(" name=\"");
            sb.append(quate(getId()));
            sb.append("\"");
        }
        return sb.toString();
    }

    /**
     * nyx:formタグ開始処理<br>
     * formの開始処理<br>
     */
    @Override
    public int doStartTag() throws JspException {
        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のbodyタグ検索
            findTag(NBodyTag.class, "body");
        }

        // baseの開始処理実施
        super.doStartTag();
        // The inherited enableTitle flag is switched off before the form's attributes are built.
        enableTitle = false;

        out("<form" + this.createBaseAttribute());
        // The method is always post; no attribute can change it.
        out(" method=\"post\"");
        if(!webUtil.textUtil.isEmpty(target)) {
            out(" target=\"" + quate(target) + "\"");
        }
        if(!webUtil.textUtil.isEmpty(action)) {
            out(" action=\"" + quate(action) + "\"");
        }
        if(!webUtil.textUtil.isEmpty(onsubmit)) {
            out(" onsubmit=\"" + quate(onsubmit) + "\"");
        }
        if(fileup) {
            out(" enctype=\"multipart/form-data\"");
        }
        out(">\n");
        // The body is evaluated so that inner component tags run, and register their scripts here,
        // before doEndTag joins them.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * nyx:formタグ終了処理<br>
     * 
     * formを閉じる<br>
     *
     * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
     */
    @Override
    public int doEndTag() throws JspException {
        // Only the exact string true turns this on. A missing parameter gives null, and that gives
        // false.
        boolean refExtJS = "true".equals(pageContext.getRequest().getParameter("refParentFrameExtJS"));

        // 自動初期化NGの場合
        if(!isSelfinit()) {
            // 親のbodyタグ検索
            Tag html = TagSupport.findAncestorWithClass(this, NBodyTag.class);
            // Unlike the components, the form looks up its NBodyTag directly and fails with a
            // JspException when there is none.
            if(html == null) {
                throw new JspException("Not Found Nyx body tag.\t");
            }
            ((NBodyTag)html).addFormJs(getInitJs());
            // The hidden input is written before the closing tag so it is submitted with the form.
            if(refExtJS) {
                out("<input type=\"hidden\" id=\"refParentFrameExtJS\"  name=\"refParentFrameExtJS\" value=\"true\"/>");
            }
            out("</form>");
        }
        else {
            if(refExtJS) {
                out("<input type=\"hidden\" id=\"refParentFrameExtJS\"  name=\"refParentFrameExtJS\" value=\"true\"/>");
            }
            // In selfinit mode the script follows the closing form tag, so every field it refers
            // to is already on the page.
            out("</form>\n");
            out("<script type=\"text/javascript\">\n");
            out(getInitJs());
            out("\n</script>");
        }

        // This empties compJs; without it, scripts collected during one use would be added again
        // on the next use of the same instance.
        reset();
        return EVAL_PAGE;
    }

    /**
     * タグをデフォルトに戻す
     */
    @Override
    public void reset() {
        super.reset();
        selfinit = false;
        target = null;
        action = null;
        onsubmit = null;
        fileup = false;
        compJs.clear();
    }

    /**
     * Onsubmitを取得
     */
    public String getOnsubmit() {
        return onsubmit;
    }

    /**
     * Onsubmitを設定。
     */
    public void setOnsubmit(String onsubmit) {
        this.onsubmit = onsubmit;
    }

    /**
     * 内部コンポーネント設定ArrayListにjsを追加
     * @param compJs Jsを設定。
     */
    public void addCompJs(String compJs) {
        // Entries are kept in call order and duplicates are kept. An empty string adds nothing to
        // the joined script.
        this.compJs.add(compJs);
    }

    /**
     * 初期化jsを作成する
     */
    @Override
    protected String getInitJs() {
        StringBuffer js = new StringBuffer();
        // Strings are joined with no separator, so each component's own trailing semicolon and
        // newline keep them apart.
        for(String j : compJs) {
            js.append(j);
        }
        return js.toString();
    }

    //-----------------------------------------------------------------------
    // Property Getter/Setter
    //-----------------------------------------------------------------------
    public String getAction() {
        return this.action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public String getTarget() {
        return this.target;
    }
    public void setTarget(String target) {
        this.target = target;
    }
    public boolean isSelfinit() {
        return selfinit;
    }
    public void setSelfinit(boolean selfinit) {
        this.selfinit = selfinit;
    }
    public boolean isFileup() {
        return fileup;
    }
    public void setFileup(boolean fileup) {
        this.fileup = fileup;
    }
}
