/*
 * Maps one row of the nyx_setting table in nyxDataSource. The name is the key column, and parent,
 * mode, value, modify and display are plain columns exposed through annotated getters. Setters
 * require name, mode and display to be non-empty, and the transient TextUtility used by those
 * checks is rebuilt on deserialization. The nested SettingRowMapHandler, registered through the
 * rowmap attribute, rewrites ${...} placeholders in value with fixed texts and runtime library and
 * driver versions. Two computed accessors read a "select:" prefix out of modify.
 */
package jp.valsarel.common.db;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import jp.valsarel.NyxException;
import jp.valsarel.NyxLicense;
import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.DefaultRowMapHandler;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.common.util.TextUtility;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.postgresql.Driver;
import org.springframework.core.SpringVersion;

@SqlModel(
	name = "nyx_setting",
	datasource = "nyxDataSource",
	rowmap = Setting.SettingRowMapHandler.class
)
public class Setting extends AbstractOnDemandLoad<Setting>
	implements Serializable {

	private static final long serialVersionUID = 7625502244837792714L;
	
	public static final String DEFAULT_MODE   = "rw";
	public static final String DEFAULT_MODIFY = "text";
	
	public Setting() {
		super();
	}
	/**
	 * Field initializers, textUtil included, run right after super() returns, so the setters
	 * called here already have a TextUtility; construction fails if name, mode or display is
	 * empty.
	 */
	protected Setting(String name,String parent,String mode,String modify ,String value,String display) {
		super();
		setName(name);
		setParent(parent);
		setMode(mode);
		setModify(modify);
		setValue(value);
		setDisplay(display);
	}
	
	/*
	 * Columns
	 */
	private String name;
	private String parent;
	private String mode   = DEFAULT_MODE;
	private String modify = DEFAULT_MODIFY;
	private String value;
	private String display;
	
	/**
	 * Marked transient, so it is created again in readObject after deserialization.
	 */
	private transient TextUtility textUtil = new TextUtility();
	
	/**
	 * Without re-creating textUtil here, a deserialized instance would hold null, and setName,
	 * setMode and setDisplay would throw NullPointerException at their first check.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		textUtil = new TextUtility();
	}
	
	
	/*
	 * AccessMethod
	 */
	@Column(name="display")
	public String getDisplay() {
		return display;
	}
	
	@Column(name="mode")
	public String getMode() {
		return mode;
	}
	
	@KeyColumn(name="name")
	public String getName() {
		return name;
	}
	
	@Column(name="parent")
	public String getParent() {
		return parent;
	}
	
	@Column(name="value")
	public String getValue() {
		return value;
	}
	
	@Column(name="modify")
	public String getModify() {
		return modify;
	}
	
	/*
	 * Computed AccessMethod
	 */
	public boolean isSelectModify() {
		// True only for values beginning with "select:", so "select:color" passes and the default
		// "text" does not.
		return modify.startsWith("select:");
	}
	
	public String getSelectModifyName() {
		// Drops the seven-character "select:" prefix, so "select:color" gives "color"; call it
		// after isSelectModify returns true, because substring throws
		// StringIndexOutOfBoundsException for a value shorter than seven characters.
		return modify.substring("select:".length());
	}
	
	/*
	 * OnDemand Setter Method
	 */
	public void setDisplay(String display) {
		// Values that textUtil.isEmpty reports as empty are rejected with NullPointerException;
		// setMode and setName apply the same rule, while parent, value and modify accept anything.
		if(textUtil.isEmpty(display)) {
			throw new NullPointerException("display is null.");
		}
		this.display = display;
	}

	public void setMode(String mode) {
		if(textUtil.isEmpty(mode)) {
			throw new NullPointerException("mode is null.");
		}
		this.mode = mode;
	}

	public void setName(String name) {
		if(textUtil.isEmpty(name)) {
			throw new NullPointerException("name is null.");
		}
		this.name = name;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setModify(String modify) {
		this.modify = modify;
	}
	
	/**
	 * ModelRowMapHandler
	 * @see DefaultRowMapHandler
	 */
	public static class SettingRowMapHandler extends DefaultRowMapHandler<Setting> {

		private static final TextUtility txtUtil = new TextUtility();
		/**
		 * Computed once when the handler class loads by creating a driver instance and prefixing
		 * its major version with "v", so major version 10 yields "v10"; the pgsql value below is
		 * built the same way.
		 */
		private static final String derby_version = "v" + (new EmbeddedDriver()).getMajorVersion();
		private static final String pgsql_version = "v" + (new Driver()).getMajorVersion();
		
		@Override
		public void mapRowExtention(Setting t) throws NyxException {
			
			// Each step feeds the previous replace result into the next, so a value holding
			// several placeholders has all of them rewritten; the patterns escape $, { and } in
			// regular-expression form.
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{kernel_copy\\}", 
					"Copyright (c) 2009 ExampleCorp Powered by NyxKernel., All right reserved.")
			);
			
			// Unlike the driver versions cached in static fields, the provider version is fetched
			// from PkiUtility again for every row.
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{crypt_version\\}", 
					PkiUtility.getProviderVersion())
			);
			
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{derby_version\\}", 
					derby_version)
			);
			
			// ${kernel_jquery} -> jQuery 1.3.2 by jquery.com
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{kernel_jquery\\}",
					 "jQuery 1.3.2 by jquery.com")
			);
			
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{license_limit\\}", 
					NyxLicense.getLicenseLimit())
			);
			
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{kernel_owner\\}",
					"A.Example at 2005-th")
			);
			
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{pgsql_version\\}", 
					pgsql_version)
			);
			
			// The Spring version is read through SpringVersion.getVersion() on each row.
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{spring_version\\}", 
					SpringVersion.getVersion())
			);
			
			// ${kernel_title} -> Nyx Kernel
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{kernel_title\\}", 
					"Nyx Kernel")
			);
			
			// ${kernel_version} -> 0.6.2
			t.setValue(txtUtil.replace(t.getValue(),
					"\\$\\{kernel_version\\}", 
					"0.6.2")
			);
		}
	}
}
