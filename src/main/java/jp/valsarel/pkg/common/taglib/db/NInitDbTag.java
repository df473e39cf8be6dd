/*
 * Runs initsql through the manager of the enclosing transaction tag, passing checksql with it;
 * both default to select 1. On any failure it rolls back the transaction and marks it rolled back,
 * so later sql tags in the same transaction refuse to run. The failure is then rethrown as a
 * JspException.
 */
package jp.valsarel.pkg.common.taglib.db;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.swc.db.SwcManager;

public class NInitDbTag extends NdbTag {

    private String checksql;
    private String initsql;

    public NInitDbTag() {
        super();
        this.checksql = "select 1";
        this.initsql = "select 1";
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        // The body is skipped; all the work happens in doEndTag.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {

        // 外側のトランザクションタグを取得
        NTransactionTag tran = (NTransactionTag) super.findTag(NTransactionTag.class, "transaction");
        SwcManager manager = tran.getAppManager();

        try {
            manager.init(initsql, checksql);

        } catch (Exception e) {
            // The rollback is done first, and then the flag is set, so NMacroSqlTag's isRollback
            // check sees that the transaction is already finished.
            manager.rollback(tran.getStatus());
            tran.setRollback(true);
            JspException je = new JspException(e.getMessage());
            // initCause keeps the original exception, since the constructor receives only its
            // message.
            je.initCause(e);
            throw je;
        }
        return EVAL_PAGE;
    }

    public String getChecksql() {
        return checksql;
    }

    public void setChecksql(String checksql) {
        this.checksql = checksql;
    }

    public String getInitsql() {
        return initsql;
    }

    public void setInitsql(String initsql) {
        this.initsql = initsql;
    }
}
