/*
 * Base for Spring MVC controllers, giving each subclass its own WebUtility and a JSP path that
 * stays null until set.
 */
package jp.valsarel.common.web;

import jp.valsarel.common.util.WebUtility;

import org.springframework.web.servlet.mvc.AbstractController;


public abstract class AbstractNyxController extends AbstractController {
	protected final WebUtility webUtil = new WebUtility();

	private String jspPath = null;

	public String getJspPath() {
		return jspPath;
	}

	public void setJspPath(String jspPath) {
		this.jspPath = jspPath;
	}
}
