/*
 * Writes the whole HTML head for a page: the Ext stylesheet, a fixed block of inline CSS, an
 * optional skin theme and the script includes Ext needs. doStartTag only captures the enclosing
 * NHtmlTag's title and skips the body. doEndTag produces all output from application settings and
 * one request parameter. In debug mode it also hands a logging line to the enclosing NHtmlTag,
 * which writes it at the end of the page.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <b>[ Nyx WEB標準ライブラリ ]</b>　アプリケーション タグライブラリ (ヘッダ)<br>
 * <br>
 * @category WEB標準ライブラリ
 */
public class NHeaderTag extends NTag   {
	/**
	 * Request parameter name; when its value is exactly "true", the page asks its parent frame to
	 * set up Ext instead of loading the Ext script itself.
	 */
	public static final String REF_PARENT_FRAME_EXTJS="refParentFrameExtJS";

	private String title = "";

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// The html ancestor is looked up before super.doStartTag runs and its title is copied so
		// the head can show it. The tag must sit inside an NHtmlTag, since the lookup result is
		// cast to that type.
		Tag html = TagSupport.findAncestorWithClass(this, NHtmlTag.class);

		super.doStartTag();
		enableTitle=false;
		title = ((NHtmlTag)html).getTitle();

		// The tag's body is ignored; all output comes from doEndTag.
		return SKIP_BODY;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		boolean refExtJS = "true".equals( pageContext.getRequest().getParameter(REF_PARENT_FRAME_EXTJS) );
		// Settings are read once up front; base_app_url is the prefix for every stylesheet, image
		// and script link below.
		String base_app_title = getSetting("base_app_title").getValue();
		String base_app_url = getSetting("base_app_url").getValue();
		String kernel_debug = getSetting("kernel_debug").getValue();

		out("<head"+createBaseAttribute()+">");

		out("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");

		// Example: with base_app_title "Nyx" and page title "Users" the title text reads "Nyx -
		// Users", and with an empty page title the suffix is left out; only the page title goes
		// through quate.
		out("<title>");
		out(base_app_title);
		if(!webUtil.textUtil.isEmpty(title)){
			out(" - " + quate(title));
		}
		out("</title>");

		// ext-all.css is linked before the inline style block, so the inline rules below win over
		// Ext's rules of equal specificity.
		out("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + base_app_url + "/libs/ext/resources/css/ext-all.css\"></link>\n");

		out("<style type=\"text/css\">\n");
		out("<!--\n");
		out("body {\n");
		out("	font:normal 9pt verdana;\n");
		out("	margin:0;\n");
		out("	padding:0;\n");
		out("	border:0px none;\n");
		out("	overflow:overflow;\n");
		out("}\n");
		out("input{\n");
		out("	font-size:11px;\n");
		out("	vertical-align:middle;\n");
		out("	width:100%;\n");
		out("}\n");
		out("textarea{\n");
		out("	font-size:11px;\n");
		out("	vertical-align:middle;\n");
		out("	width:100%;\n");
		out("}\n");
		out("textarea{\n");
		out("	font-size:11px;\n");
		out("	width:100%;\n");
		out("}\n");
		out("select{\n");
		out("	font-size:11px;\n");
		out("	vertical-align:middle;\n");
		out("	width:100%;\n");
		out("}\n");
		out(".h1{\n");
		out("	font:bold 12pt arial,helvetica;\n");
		out("	line-height:140%;\n");
		out("}\n");
		out(".impact{\n");
		out("	font:bold 11pt arial,helvetica;\n");
		out("	line-height:100%;\n");
		out("	color:red;\n");
		out("}\n");
		out(".anchor {\n");
		out("	font:normal 9pt verdana;\n");
		out("	color:#0000ff;\n");
		out("	cursor:hand;\n");
		out("}\n");
		out(".content{\n");
		out("	text-align:center;\n");
		out("}\n");
		out(".table{\n");
		out("	border:1px solid #083772;\n");
		out("	padding:0px;\n");
		out("	margin:0px;\n");
		out("	border-spacing: 0px;\n");
		out("}\n");
		out(".td{\n");
		out("	border:1px solid #083772;\n");
		out("	font-size:11px;\n");
		out("	padding:2px;\n");
		out("	margin:0px;\n");
		out("	border-spacing: 0px;\n");
		out("}\n");
		out(".th{\n");
		out("	border:1px solid #083772;\n");
		out("	background: url(" + base_app_url + "/libs/images/header-bar.gif) repeat-x top;\n");
		out("	font:normal 11pt arial,helvetica;\n");
		out("	text-align:center;\n");
		out("	color:white;\n");
		out("	background-color:rgb(238,221,255);\n");
		out("	padding:2px;\n");
		out("	margin:0px;\n");
		out("	border-spacing: 0px;\n");
		out("}\n");
		out(".hidden{\n");
		out("	background-color:rgb(221,221,221);\n");
		out("}\n");
		out(".varsion_title{\n");
		out("	border:1px solid #083772;\n");
		out("	background: url(" + base_app_url + "/libs/images/header-bar.gif) repeat-x top;\n");
		out("	font:normal 11pt arial,helvetica;\n");
		out("	text-align:center;\n");
		out("	color:white;\n");
		out("	background-color:rgb(238,221,255);\n");
		out("	padding:2px;\n");
		out("	margin:0px;\n");
		out("	border-spacing: 0px;\n");
		out("}\n");
		out(".varsion_fooder{\n");
		out("	font:normal 10pt arial,helvetica;\n");
		out("	text-align:center;\n");
		out("}\n");
		out("#header{\n");
		out("	background: url(" + base_app_url + "/libs/images/header-bar.gif) repeat-x top;\n");
		out("	border-bottom: 1px solid #083772;\n");
		out("	padding:5px 0px 5px;\n");
		out("	color:white;\n");
		out("	font:normal 12pt arial,helvetica;\n");
		out("}\n");
		out("#footer{\n");
		out("	background: url(" + base_app_url + "/libs/images/header-bar.gif) repeat-x bottom;\n");
		out("	border-top: 1px solid #083772;\n");
		out("	padding:2px 4px;\n");
		out("	color:white;\n");
		out("	font:normal 6pt arial,helvetica;\n");
		out("	text-align:right;\n");
		out("}\n");
		out("#nav {\n");
		out("	background-color:#c3daf9;\n");
		out("	padding:10px;\n");
		out("}\n");
		out("#content p {\n");
		out("	margin:0px;\n");
		out("	padding:0px;\n");
		out("}\n");
		out("#container {\n");
		out("	margin:0px;\n");
		out("	padding:2px;\n");
		out("}\n");
		out("#nav li {\n");
		out("	padding:2px;\n");
		out("	padding-left:10px;\n");
		out("	background: url(" + base_app_url + "/libs/images/bullet.gif);\n");
		out("	background-position: -3px 6px;\n");
		out("	background-repeat: no-repeat;\n");
		out("	font-size:8pt;\n");
		out("	display: block;\n");
		out("}\n");
        out(".ylayout-panel{\n");
		out("	border:0px none;\n");
		out("}\n");
		out("-->\n");
		out("</style>\n");

		// Only aero, vista and gray add a theme stylesheet, and any other value leaves Ext's
		// default look. The theme is linked after the inline styles, so it overrides them where
		// they clash.
		String skn = getSetting("base_app_skin").getValue();
		if("aero".equals(skn)){
			out("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + base_app_url + "/libs/ext/resources/css/xtheme-aero.css\"></link>\n");
		}else if("vista".equals(skn)){
			out("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + base_app_url + "/libs/ext/resources/css/xtheme-vista.css\"></link>\n");
		}else if("gray".equals(skn)){
			out("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + base_app_url + "/libs/ext/resources/css/xtheme-gray.css\"></link>\n");
		}

		// Prototype and its Ext adapter load first because the Ext build that follows relies on
		// the adapter being present.
		out("<script type=\"text/javascript\" src=\"" + base_app_url + "/libs/ext/adapter/prototype/prototype.js\"></script>\n");
		out("<script type=\"text/javascript\" src=\"" + base_app_url + "/libs/ext/adapter/prototype/ext-prototype-adapter.js\"></script>\n");
		if(!refExtJS){
			// A kernel_debug value of "on" selects the uncompressed debug build. It also queues
			// Ext.log on the enclosing NHtmlTag, whose script at the end of the page then writes
			// to the debug console.
			if("on".equals(kernel_debug)){
				out("<script type=\"text/javascript\" src=\"" + base_app_url + "/libs/ext/ext-all-debug.js\"></script>\n");
				NTag html = findTag(NHtmlTag.class, "html");
				((NHtmlTag)html).addCompJs("Ext.log('Ext debug console.');\n");
			}else{
				out("<script type=\"text/javascript\" src=\"" + base_app_url + "/libs/ext/ext-all.js\"></script>\n");
			}
		}else{
			// In a child frame Ext is not loaded here; the page calls initExtJS on its parent
			// frame, which the parent must define.
			out("<script type=\"text/javascript\">\n");
			out("<!--\n");
			out("parent.initExtJS();\n");
			out("//-->\n");
			out("</script>\n");
		}
		// The Japanese locale file loads after Ext in both branches because it extends Ext's
		// components.
		out("<script type=\"text/javascript\" src=\"" + base_app_url + "/libs/ext/ext-lang-ja.js\"></script>\n");
		out("<script type=\"text/javascript\" src=\"" + base_app_url + "/libs/nyx.js\"></script>\n");

		out("<script type=\"text/javascript\">\n");
		out("<!--\n");
		// Ext's secure blank page and blank image are pointed at files under base_app_url, and
		// QuickTips is started so tooltips work on the page.
		out("Ext.SSL_SECURE_URL='" + base_app_url + "/blank.html';\n");
		out("Ext.BLANK_IMAGE_URL='" + base_app_url + "/s.gif';\n");
		out("Ext.QuickTips.init();\n");
		out("//-->\n");
		out("</script>\n");

		out("</head>");
		reset();
		return EVAL_PAGE;
	}

	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#reset()
	 */
	public void reset() {
		// Clearing the captured title after output means a reused instance takes its title afresh
		// from the html tag on its next start.
		super.reset();
		title = null;
	}


	/*
	 *
	 * @see jp.valsarel.pkg.common.taglib.NTag#getInitJs()
	 */
	protected String getInitJs() {
		return "";
	}
}
