/*
 * Turns the text input written by the inherited NTextTag start and end handling into an Ext
 * DateField, in place of the plain TextField. It keeps its own allowBlank flag, read and written
 * through the overridden accessors, and puts that flag into the script. reset sets the flag back
 * to true before calling the parent's reset.
 */
package jp.valsarel.pkg.common.taglib.component;

/**
 * 
 * <p>Calendarを生成するタグ<br>
 * Textboxの派生系<br>
 * </p>
 * 
 *
 */
public class NCalendarTag extends NTextTag {
	/**
	 * Defaults to true, so an empty date is accepted unless the page sets it to false.
	 */
	private boolean allowBlank = true;

	/**
	 * html生成する初期化jsを取得する
	 * 	 
	 * style   style属性<br>
	 */
	@Override
	protected String getInitJs() {
		StringBuffer js = new StringBuffer();

		js.append("{var cmb = new Ext.form.DateField({");

		js.append("allowBlank:");
		// Appended as the bare word true or false, not as a quoted string.
		js.append(this.allowBlank);
		
		// Dates are shown and parsed as four-digit year, month and day separated by slashes.
		js.append(",format:'Y/m/d'");

		js.append(",applyTo:'");
		js.append(getId());
		js.append("',style:'display:inline;");
		js.append(getStyle());
		js.append("'});");

		// Unlike the button, handlers here are attached whether or not the field is disabled.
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
		return js.toString();
	}

	@Override
	public void reset() {
		this.allowBlank = true;
		super.reset();
	}

	//-----------------------------------------------------------------------
	// Property Getter/Setter
	//-----------------------------------------------------------------------

	/**
	 * @return allowBlank を戻します。
	 */
	@Override
	public boolean isAllowBlank() {
		return this.allowBlank;
	}

	/**
	 * @param allowBlank allowBlank を設定。
	 */
	@Override
	public void setAllowBlank(boolean allowBlank) {
		this.allowBlank = allowBlank;
	}

}
