/*
 * Runs one SQL statement inside an enclosing transaction tag and stores the result in a request
 * attribute. Nested param tags append NParam entries to params while the body runs. At the end
 * tag, the entries are converted in order into typed values and passed to the manager's update or
 * loadList. If the transaction is already flagged as rolled back, or any step fails, it rolls
 * back, sets the flag and rethrows as a JspException.
 */
package jp.valsarel.pkg.common.taglib.db;

import java.sql.Timestamp;
import java.util.ArrayList;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.swc.db.SwcManager;

public class NMacroSqlTag extends NdbTag {

    /**
     * Filled through getParams by nested NParamTag and NParamSelfIdTag, where the order of
     * addition is the positional order of the statement's parameters.
     */
    private ArrayList<NParam> params;
    private String to;
    private String st;
    /**
     * When true, the statement runs through manager.update; otherwise it runs through loadList.
     */
    private boolean update;

    public NMacroSqlTag() {
        super();
        this.params = new ArrayList<NParam>();
        this.to = "list";
        this.st = "select 1";
        this.update = false;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        // 再利用されたタグの前回のパラメータを破棄
        params.clear();
        // The body must run so that nested param tags add their values before doEndTag reads them.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {

        // 外側のトランザクションタグを取得
        NTransactionTag tran = (NTransactionTag) super.findTag(NTransactionTag.class, "transaction");
        SwcManager manager = tran.getAppManager();
        ServletRequest req = pageContext.getRequest();

        try {

            // Each slot gets the converted value of the matching param, and a null NParam or null
            // val leaves that slot null.
            Object[] prm = new Object[params.size()];
            for (int i = 0; i < prm.length; i++) {
                NParam p = params.get(i);
                if (p != null && p.val != null) {
                    // Example: type integer with val "42" is bound as the result of
                    // numUtil.parseInt("42").
                    if (NParam.TYPE_INTEGER.equals(p.type)) {
                        prm[i] = webUtil.numUtil.parseInt(p.val.toString());
                    
                    } else if (NParam.TYPE_YYYYMMDD.equals(p.type)) {
                        // The date type constants double as the parse patterns, so type
                        // "yyyy/MM/dd" parses val with that same pattern.
                        prm[i] = webUtil.calUtil.parseDate(p.val.toString(), NParam.TYPE_YYYYMMDD);
                    
                    } else if (NParam.TYPE_YYYYMMDDHHMMSS.equals(p.type)) {
                        // The datetime type is turned into java.sql.Timestamp so the time of day
                        // is kept.
                        prm[i] = new Timestamp(webUtil.calUtil.parseDate(p.val.toString(), NParam.TYPE_YYYYMMDDHHMMSS).getTime());
                    
                    } else {
                        // Any other type, including string or an unrecognised name, is bound as
                        // val.toString().
                        prm[i] = p.val.toString();
                    }
                }
            }

            // Checked after conversion and before running SQL. Throwing here sends control to the
            // catch below, which rolls back and sets the flag again.
            if (tran.isRollback()) {
                // 処理でエラーが発生してすでにロールバックされている場合 
                throw new IllegalAccessException("As for the transaction, the roll backing has already been done.");
            }

            // SQL実行
            if (update) {
                // The result is stored under the attribute name in to, which defaults to list.
                req.setAttribute(to, manager.update(st, prm));
            
            } else {
                req.setAttribute(to, manager.loadList(st, prm));
            }
        
        } catch (Exception e) {
            // Any conversion or SQL error rolls back the shared transaction and flags it, so later
            // sql tags inside the same transaction tag stop at the isRollback check.
            manager.rollback(tran.getStatus());
            tran.setRollback(true);
            JspException je = new JspException(e.getMessage());
            je.initCause(e);
            throw je;
        }

        return EVAL_PAGE;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public ArrayList<NParam> getParams() {
        return params;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public boolean isUpdate() {
        return this.update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
