/*
 * Writes a small page that shows message in a browser alert and goes back in history, then stops
 * rendering the rest of the JSP.
 */
package jp.valsarel.pkg.common.taglib.control;

import javax.servlet.jsp.JspException;

import jp.valsarel.common.util.WebUtility;

public class NReturnTag extends NControlTag {

    private String message;
    /**
     * This field hides the inherited webUtil inside this class and is used only for the emptiness
     * check.
     */
    private WebUtility webUtil;

    public NReturnTag() {
        this.message = null;
        this.webUtil = new WebUtility();
    }

    public int doStartTag() throws JspException {
        super.doStartTag();

        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        // Backslashes are escaped first so the backslashes added later for quotes and line breaks
        // are not doubled. '<' becomes \x3c so a "</script>" inside message cannot end the script
        // block.
        if (!webUtil.textUtil.isEmpty(message)) {
            // JavaScript の文字列リテラルとして安全に埋め込む
            String escaped = message.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
            out("<html><script>\n");
            out("alert('" + escaped + "');\n");
            out("history.back();\n");
            out("</script><body></body></html>\n");
        }
        // SKIP_PAGE is returned even when message is empty, so the rest of the page is never
        // rendered in either case.
        return SKIP_PAGE;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
