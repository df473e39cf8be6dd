/*
 * Supplies the Setting map for database JSP tags, using the parent's map when it is not null and
 * otherwise initialising and loading it through the Spring bean named nyxManager.
 */
package jp.valsarel.pkg.common.taglib.db;

import java.util.Map;

import javax.servlet.jsp.JspException;

import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.pkg.common.taglib.NTag;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class NdbTag extends NTag {
	protected Map <String, Setting> loadNyx() throws JspException{
		Map <String, Setting> nyx = super.loadNyx();
		if(nyx != null){
			return nyx;
		}
		WebApplicationContext appCtx = WebApplicationContextUtils.getRequiredWebApplicationContext(this.pageContext.getServletContext());
		NyxManager nyxMrg = (NyxManager) appCtx.getBean("nyxManager");
		try {
			// init must run before loadSetting; any exception from either is rethrown as a
			// JspException.
			nyxMrg.init();
			nyx = nyxMrg.loadSetting();
		} catch (Exception e) {
			JspException jspEx = new JspException(e.getMessage());
			// Attaching the cause keeps the original stack trace.
			jspEx.initCause(e);
			throw jspEx;
		}
		return nyx;
	}
	/**
	 * Empty by default, so a subclass adds init script only by overriding this.
	 */
	protected String getInitJs(){
		return "";
	}

}
