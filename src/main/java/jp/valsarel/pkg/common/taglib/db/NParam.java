/*
 * Holds one SQL parameter's type name and raw value for NMacroSqlTag. The two date constants are
 * also used as the date parse patterns.
 */
package jp.valsarel.pkg.common.taglib.db;

public class NParam {

    public static final String TYPE_STRING = "string";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_YYYYMMDD = "yyyy/MM/dd";
    public static final String TYPE_YYYYMMDDHHMMSS = "yyyy/MM/dd HH:mm:ss";

    protected String type;
    protected Object val;

    public NParam() {
        // string is the default, and NMacroSqlTag binds it through toString.
        this.type = TYPE_STRING;
        this.val = null;
    }
}
