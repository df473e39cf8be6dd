/*
 * Writes a select element whose body holds NOptionTag entries, each of which adds its script to
 * the inherited compJs. On end, the options' scripts and the select's own script are combined.
 * When size is 1 or less, the own script turns the select into an Ext ComboBox; otherwise it only
 * wraps the element and attaches handlers. The result goes to the enclosing NFormTag, or is
 * written inline when selfinit is true, in which case compJs is then emptied.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

/**
 * 
 * Selectを生成するタグ<br>
 * Selectを生成<br>
 *
 *
 */
public class NSelectTag extends NMultiComponentTag {

	/**
	 * nyx:selectタグ開始処理<br>
	 * bodyの開始処理<br>
	 */
	@Override
	public int doStartTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			findTag(NFormTag.class, "form");
		}

		// baseの開始処理実施
		super.doStartTag();

		out("<select" + this.createBaseAttribute() + ">\n");
		// The body is evaluated so that the option tags run, and fill compJs, before doEndTag
		// builds the script.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * nyx:selectタグ終了処理<br>
	 * 
	 * selectを閉じる<br>
	 *
	 * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
	 */
	@Override
	public int doEndTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
			html.addCompJs(getInitJs());
			out("</select>");
		}
		else {
			out("</select>\n");
			out("<script type=\"text/javascript\">\n");
			out(getInitJs());
			out("\n</script>");
			// Inherited reset does not clear compJs, so it is emptied here once the script has
			// been written.
			this.resetCompJs();
		}

		reset();
        return EVAL_PAGE;
	}

	/**
	 * 初期化jsを作成する
	 * 
	 * sizeが1以下ならComboBoxに変換し、それ以外は要素にイベントのみ設定する
	 */
	@Override
	protected String getInitJs() {
		// The option scripts collected in compJs come first.
		StringBuffer js = new StringBuffer(super.getInitJs());

		// Size defaults to -1, so a select with no size set becomes a ComboBox. A size of 5 keeps
		// a list box and only gets handlers.
		if((this.getSize() <= 1)){
			js.append("{var cmb = new Ext.form.ComboBox({");
			js.append("typeAhead:true");

			js.append(",triggerAction:'all'");
			js.append(",forceSelection:true");

			js.append(",style:'display:inline;");
			js.append(getStyle());
			js.append("'");

			js.append(",transform:'");
			// transform replaces the select with that id by the combo, taking the options already
			// written in the page.
			js.append(getId());

			js.append("'");

			// Width and height go through nvl before the pattern check below.
			String w = webUtil.textUtil.nvl(this.getWidth());
			String h = webUtil.textUtil.nvl(this.getHeight());

			// Only a value starting with digits is written; the leading digits are used, e.g.
			// "120px" gives 120.
			if(w.matches("[0-9].*")){
				js.append(",width:");
				js.append(webUtil.textUtil.getPart("([0-9]+).*", w, 1));
			}
			if(h.matches("[0-9].*")){
				js.append(",height:");
				js.append(webUtil.textUtil.getPart("([0-9]+).*", h, 1));
			}

			js.append("});");
			if(!webUtil.textUtil.isEmpty(getOnclick())) {
				js.append("cmb.on('click', function(e){");
				js.append(getOnclick());
				js.append("});");
			}
			if(!webUtil.textUtil.isEmpty(getOnchange())) {
				js.append("cmb.on('change', function(e){");
				js.append(getOnchange());
				js.append("});");
			}
			js.append("};\n");

		}else{
			// Ext.get only wraps the existing element, so the list box keeps its HTML form.
			js.append("{var cmb = Ext.get('");
			js.append(getId());
			js.append("');");

			if(!webUtil.textUtil.isEmpty(getOnclick())) {
				js.append("cmb.on('click', function(e){");
				js.append(getOnclick());
				js.append("});");
			}
			if(!webUtil.textUtil.isEmpty(getOnchange())) {
				js.append("cmb.on('change', function(e){");
				js.append(getOnchange());
				js.append("});");
			}
			js.append("};\n");
		}
		return js.toString();
	}

}
