/*
 * Wraps its body in a transaction on the swcManager bean from the Spring web application context.
 * On the first start, the manager is fetched and initialized. If isInit reports false for the
 * probe query, the swcDataSource bean is given its driver, URL, user and password from settings
 * through reflection. Every start begins a transaction whose status is used by nested init and sql
 * tags. The end tag commits when commit is set and otherwise rolls back, unless the status is
 * already completed, and then clears the rollback flag.
 */
package jp.valsarel.pkg.common.taglib.db;

import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.sql.DataSource;

import jp.valsarel.pkg.swc.db.SwcManager;

import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NTransactionTag extends NdbTag {

    /**
     * Set by child tags after they roll back; NMacroSqlTag refuses to run while it is true.
     */
    private boolean rollback;
    private boolean commit;
    private SwcManager appManager;
    private TransactionStatus status;

    public NTransactionTag() {
        super();
        this.rollback = false;
        this.commit = false;
    }

    public int doStartTag() throws JspException {
        super.doStartTag();

        // The manager is looked up once per tag instance and kept when the container reuses that
        // instance.
        if (appManager == null) {

            WebApplicationContext appCtx =
                    WebApplicationContextUtils.getWebApplicationContext(super.pageContext.getServletContext());
            appManager = (SwcManager) appCtx.getBean("swcManager");

            try {
                appManager.init(appCtx);

                // Only when the manager reports false for the probe query is the data source
                // configured from the settings.
                if (!appManager.isInit("select 1")) {
                    // 設定から、データベース接続情報を取得。
                    DataSource appDs = (DataSource) appCtx.getBean("swcDataSource");

                    Method m = null;
                    // Reflection calls the JavaBean setters on whatever class the swcDataSource
                    // bean is, since DataSource itself declares none of them.
                    m = appDs.getClass().getMethod("setDriverClassName", new Class[] {String.class});
                    m.invoke(appDs, new Object[] {getSetting("app_jdbc_driver").getValue()});

                    m = appDs.getClass().getMethod("setUrl", new Class[] {String.class});
                    m.invoke(appDs, new Object[] {getSetting("app_jdbc_url").getValue()});

                    m = appDs.getClass().getMethod("setUsername", new Class[] {String.class});
                    m.invoke(appDs, new Object[] {getSetting("app_jdbc_user").getValue()});

                    m = appDs.getClass().getMethod("setPassword", new Class[] {String.class});
                    m.invoke(appDs, new Object[] {getSetting("app_jdbc_pass").getValue()});
                }

            } catch (Exception e) {
                // Any lookup, init or reflection failure becomes a JspException that keeps its
                // cause. appManager was assigned before the try, so a later start skips this
                // setup.
                JspException je = new JspException(e.getMessage());
                je.initCause(e);
                throw je;
            }
        }

        // トランザクション開始
        status = appManager.begin();

        // Including the body lets the nested tags run inside the transaction that was just begun.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {

        // A completed status, such as one a child tag already rolled back on error, is neither
        // committed nor rolled back again.
        if (!status.isCompleted()) {
            // commit defaults to false, so without commit=true all work done in the body is rolled
            // back.
            if (commit) {
                // コミット
                appManager.commit(status);

            } else {
                // ロールバック
                appManager.rollback(status);
            }
        }
        // 子タグのエラーを次の利用に持ち越さない
        rollback = false;

        return EVAL_PAGE;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public SwcManager getAppManager() {
        return appManager;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }
}
