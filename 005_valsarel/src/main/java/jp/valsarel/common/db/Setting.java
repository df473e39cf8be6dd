/*
 * Holds one nyx_setting row as name, parent, mode, modify, value and display strings. The
 * protected constructor routes through the setters, so the same checks apply when NyxDao builds a
 * Setting from a row.
 */
package jp.valsarel.common.db;

import java.io.Serializable;

import jp.valsarel.common.util.TextUtility;

/**
 * Nyx 設定用クラス
 * 
 */
public class Setting implements Serializable {

    private static final long serialVersionUID = 7625502244837792714L;

    /**
     * Marked transient, so it is left out of serialization.
     */
    private transient TextUtility textUtil = new TextUtility();

    public static final String DEFAULT_MODE = "rw";
    public static final String DEFAULT_MODIFY = "text";

   
    private String name;
    private String parent;
    /**
     * Defaults to rw, the only mode that NyxDao.saveSetting writes back.
     */
    private String mode = DEFAULT_MODE;
    private String modify = DEFAULT_MODIFY;
    private String value;
    private String display;

    public Setting() {
	}


    protected Setting(String name, String parent, String mode, String modify, String value, String display) {
        setName(name);
        setParent(parent);
        setMode(mode);
        setModify(modify);
        setValue(value);
        setDisplay(display);
    }


	public String getDisplay() {
		return display;
	}

	public String getMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}


	public String getValue() {
		return value;
	}


    /**
     * modified
     * @return
     */
    public String getModify() {
        return modify;
    }


    /**
     * select modify
     * @return
     */
    public boolean isSelectModify() {
        // True when modify begins with the select: prefix; getSelectModifyName strips that prefix,
        // so "select:color" gives "color".
        return modify.startsWith("select:");
    }


    /**
     * SelectModifyName
     * @return
     */
    public String getSelectModifyName() {
        return modify.substring("select:".length());
    }


	public void setDisplay(String display) {

        // Name, mode and display must be non-empty as judged by TextUtility.isEmpty. An empty one
        // is rejected with NullPointerException, so a row missing any of them makes loadSetting
        // fail.
        if (textUtil.isEmpty(display)) {
            throw new NullPointerException("display is null.");
        }
		this.display = display;
	}


	public void setMode(String mode) {

        if (textUtil.isEmpty(mode)) {
            throw new NullPointerException("mode is null.");
        }
		this.mode = mode;
	}


	public void setName(String name) {

	    if (textUtil.isEmpty(name)) {
	        throw new NullPointerException("name is null.");
	    }
		this.name = name;
	}

	/**
	 * Parent, value and modify accept any value, null included.
	 */
	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setValue(String value) {
		this.value = value;
	}

    public void setModify(String modify) {
        this.modify = modify;
    }
}
