/*
 * Builds SQL text and Spring named-parameter sources from model classes, using the per-class
 * Analysiser to list each column entry. The statement builders walk the analyser entries in index
 * order and skip RELEATED entries. The insert, update and where builders then write each value
 * through appendValueStatement, either as a :propName placeholder or, when the verbose or macro
 * flag is set, as an inline literal. generateConditionList collects KEY entries in key-number
 * order, and generateWhereStatement or appendWhereStatement turns such a list into an and-joined
 * clause. generateSqlParameterSource fills a MapSqlParameterSource keyed by the same property
 * names, so a statement and its source must be built from the same model and conditions.
 */
package jp.valsarel.common.db.spec;

import java.io.InputStream;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StreamUtils;

/**
 * All members are static, and the two utility instances below are shared by every call.
 */
public class SqlStatementCreater {
    private static TextUtility txtUtil = new TextUtility();
    private static CalendarUtility calUtil = new CalendarUtility();

    /**
     * Returns "select count(*) as <alias> from <table>", with the alias appended as given, so a
     * null alias becomes the text null; verbose does not change the output.
     */
    public static <T> String generateSelectCountStatement(Class<T> modelClass, String columnAlias, boolean verbose) throws NyxException {
        @SuppressWarnings("unchecked")
        Analysiser<T> analysiser = (Analysiser<T>)OnDemandLoadModelFactory.getAnalyser(modelClass);
        int n = analysiser.size();
        for(int i=0; i < n; i++) {
            Analysiser<T>.Result r = analysiser.getResult(i);
            if(r.getType() == Analysiser.ColumnType.RELEATED || r.getType() == Analysiser.ColumnType.KEY) {
            }
        }
        StringBuilder ret = new StringBuilder("select count(*) as ");
        ret.append(columnAlias);
        ret.append(" from ");
        ret.append(analysiser.getTableName());
        return ret.toString();
    }

    public static <T> String generateSelectStatement(Class<T> modelClass, boolean verbose) throws NyxException {
        // Passes no replacement table name, so the analyser's table name is used unless isEmpty
        // treats null otherwise.
        return generateSelectStatement(modelClass, (String)null, verbose);
    }

    /**
     * Lists every non-RELEATED entry's column in analyser index order, so entries id, a RELEATED
     * one and name give "select id,name from <table>"; verbose does not change the output.
     */
    protected static <T> String generateSelectStatement(Class<T> modelClass, String repTableName, boolean verbose) throws NyxException {
        @SuppressWarnings("unchecked")
        Analysiser<T> analysiser = (Analysiser<T>)OnDemandLoadModelFactory.getAnalyser(modelClass);
        int n = analysiser.size();
        StringBuilder selectCol = new StringBuilder();
        // Marks that one column is written, so commas go only between columns and never lead.
        boolean selectSet = false;
        for(int i=0; i < n; i++) {
            Analysiser<T>.Result r = analysiser.getResult(i);
            if(r.getType() != Analysiser.ColumnType.RELEATED) {
                if(selectSet) {
                    selectCol.append(',');
                }
                selectCol.append(r.getColumn());
                selectSet = true;
            }
        }
        // When every entry is RELEATED, or there are no entries, no select list exists and this
        // throws rather than return "select  from ...".
        if(selectCol.length() <= 0) {
            throw new NyxException("Not Found select column.");
        }
        StringBuilder ret = new StringBuilder("select ");
        ret.append(selectCol.toString());
        ret.append(" from ");
        // A non-empty repTableName replaces the analyser's table name, while the column list still
        // comes from the model class.
        if(txtUtil.isEmpty(repTableName)) {
            ret.append(analysiser.getTableName());
        } else {
            ret.append(repTableName);
        }
        return ret.toString();
    }

    public static <T> String generateInsertStatement(OnDemandLoad<T> model, boolean verbose) throws NyxException {
        // Uses no table override, column subset, read-only list or extra conditions, so all
        // writable model columns are inserted.
        return generateInsertStatement(model, null, null, null, null, verbose);
    }

    /**
     * Produces "insert into t(cols) values (vals)". A non-empty registColumnName picks the columns
     * and their order by name; otherwise every analyser entry is taken in index order. Both paths
     * skip RELEATED entries, entries flagged read-only, and names in readOnlyColumnName.
     * exConditions may then add further columns after the model's own.
     */
    protected static <T> String generateInsertStatement(OnDemandLoad<T> model, String tableName, String[] registColumnName, String[] readOnlyColumnName
            , ConditionList exConditions, boolean verbose) throws NyxException {
        // Holds the column names already written, so a name repeated in registColumnName, or a
        // condition column the model already supplied, is emitted only once.
        Set<String> cnSet = new HashSet<>();
        @SuppressWarnings("unchecked")
        Analysiser<T> analysiser = (Analysiser<T>)OnDemandLoadModelFactory.getAnalyser(model.getClass());
        boolean insertSet = false;
        StringBuilder insertCol = new StringBuilder();
        StringBuilder insertVal = new StringBuilder();
        try {
            if(registColumnName != null && registColumnName.length > 0) {
                for(int i=0; i < registColumnName.length; i++) {
                    // Each requested name must match an analyser entry, or the call throws with
                    // the class name, so one misspelt name fails the whole insert.
                    int ri = analysiser.indexOf(registColumnName[i]);
                    if(ri < 0) {
                        throw new NyxException("Not Found '"+registColumnName[i]+"' column in '"+model.getClass().getName()+"' class.");
                    }
                    Analysiser<T>.Result r = analysiser.getResult(ri);
                    if(r.getType() != Analysiser.ColumnType.RELEATED && !r.isReadOnly() && !isReadOnlyColumnAtReleated(registColumnName[i], readOnlyColumnName)) {
                        if(cnSet.add(registColumnName[i])) {
                            if(insertSet) {
                                insertCol.append(',');
                                insertVal.append(',');
                            }
                            insertSet = true;
                            insertCol.append(registColumnName[i]);
                            // Reads the property through its getter by reflection; verbose is
                            // passed as both flags, so model values become :propName placeholders
                            // unless verbose is set.
                            appendValueStatement(insertVal, r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), verbose, verbose);
                        }
                    }
                }
            } else {
                int n = analysiser.size();
                for(int i=0; i < n; i++) {
                    Analysiser<T>.Result r = analysiser.getResult(i);
                    if(r.getType() != Analysiser.ColumnType.RELEATED && !r.isReadOnly()){
                        String cn = r.getColumn();
                        if(!isReadOnlyColumnAtReleated(cn, readOnlyColumnName)) {
                            if(cnSet.add(cn)) {
                                if(insertSet) {
                                    insertCol.append(',');
                                    insertVal.append(',');
                                }
                                insertSet = true;
                                insertCol.append(cn);
                                appendValueStatement(insertVal, r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), verbose, verbose);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            throw new NyxException(e);
        }
        if(exConditions != null) {
            // Each extra condition adds a column the model did not supply; its value uses the
            // condition's own macro flag, so a macro condition writes a literal even when verbose
            // is false.
            for(Condition c : exConditions) {
                // A column already taken from the model is skipped here, so the model's value wins
                // over a condition for the same column.
                if(!cnSet.add(c.getColumnName())) {
                    continue;
                }
                if(insertSet) {
                    insertCol.append(',');
                    insertVal.append(',');
                }
                insertSet = true;
                insertCol.append(c.getColumnName());
                appendValueStatement(insertVal, c.getPropName(), c.getColumnValue(), c.isUseMacro(), verbose);
            }
        }
        // Throws when nothing was insertable, for example when every column is read-only and there
        // are no conditions.
        if(insertVal.length() <= 0 || insertCol.length() <= 0) {
            throw new NyxException("Not Found insert column.");
        }
        StringBuilder ret = new StringBuilder("insert into ");
        // The table name goes through txtUtil.nvl with the analyser's table name as the other
        // argument.
        ret.append(txtUtil.nvl(tableName, analysiser.getTableName()));
        ret.append("(");
        ret.append(insertCol);
        ret.append(") values (");
        ret.append(insertVal);
        ret.append(")");
        return ret.toString();
    }

    public static <T> String generateDeleteStatement(OnDemandLoad<T> model, boolean verbose) throws NyxException {
        // The result has no where clause, so as returned it targets the whole table;
        // appendWhereStatement can add conditions.
        return generateDeleteStatement(model, null, verbose);
    }

    protected static <T> String generateDeleteStatement(OnDemandLoad<T> model, String repTableName, boolean verbose) throws NyxException {
        @SuppressWarnings("unchecked")
        Analysiser<T> analysiser = (Analysiser<T>)OnDemandLoadModelFactory.getAnalyser(model.getClass());
        StringBuilder ret = new StringBuilder("delete from ");
        if(txtUtil.isEmpty(repTableName)) {
            ret.append(analysiser.getTableName());
        } else {
            ret.append(repTableName);
        }
        return ret.toString();
    }

    public static <T> String generateUpdateStatement(OnDemandLoad<T> model, boolean verbose) throws NyxException {
        return generateUpdateStatement(model, null, null, null, verbose);
    }

    /**
     * Chooses columns the same way as the insert builder and writes "col=value" pairs joined by
     * commas. There is no duplicate check here, so a name given twice in registColumnName appears
     * twice in the set list.
     */
    protected static <T> String generateUpdateStatement(OnDemandLoad<T> model, String tableName, String[] registColumnName, String[] readOnlyColumnName, boolean verbose) throws NyxException {
        @SuppressWarnings("unchecked")
        Analysiser<T> analysiser = (Analysiser<T>)OnDemandLoadModelFactory.getAnalyser(model.getClass());
        StringBuilder update = new StringBuilder();
        boolean updateColSet = false;
        try {
            if(registColumnName != null && registColumnName.length > 0) {
                for(int i=0; i < registColumnName.length; i++) {
                    int ri = analysiser.indexOf(registColumnName[i]);
                    if(ri < 0) {
                        throw new NyxException("Not Found '"+registColumnName[i]+"' column in '"+model.getClass().getName()+"' class.");
                    }
                    Analysiser<T>.Result r = analysiser.getResult(ri);
                    if(r.getType() != Analysiser.ColumnType.RELEATED && !r.isReadOnly() && !isReadOnlyColumnAtReleated(registColumnName[i], readOnlyColumnName)) {
                        if(updateColSet) {
                            update.append(',');
                        }
                        appendSetStatement(update, registColumnName[i], r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), verbose);
                        updateColSet = true;
                    }
                }
            } else {
                int n = analysiser.size();
                for(int i=0; i < n; i++) {
                    Analysiser<T>.Result r = analysiser.getResult(i);
                    if(r.getType() != Analysiser.ColumnType.RELEATED && !r.isReadOnly()) {
                        String cn = r.getColumn();
                        if(!isReadOnlyColumnAtReleated(cn, readOnlyColumnName)) {
                            if(updateColSet) {
                                update.append(',');
                            }
                            appendSetStatement(update, cn, r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), verbose);
                            updateColSet = true;
                        }
                    }
                }
            }
        } catch(Exception e) {
            throw new NyxException(e);
        }
        // Thrown when no column is settable, rather than returning "update t set " with an empty
        // list.
        if(update.length() <= 0) {
            throw new NyxException("Not Found update column.");
        }
        // No where clause is added, so callers must append one to limit the rows updated.
        StringBuilder ret = new StringBuilder("update ");
        ret.append(txtUtil.nvl(tableName, analysiser.getTableName()));
        ret.append(" set ");
        ret.append(update);
        return ret.toString();
    }

    /**
     * Matches by exact, case-sensitive equals; a null list excludes nothing.
     */
    private static boolean isReadOnlyColumnAtReleated(String column, String[] readOnlyColumnName) {
        if(readOnlyColumnName == null) {
            return false;
        }
        for(int j=0; j < readOnlyColumnName.length; j++) {
            if(column.equals(readOnlyColumnName[j])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each KEY entry into a Condition holding the column name, the getter's current value
     * and the property name. The TreeMap orders them by key number, so key numbers 2 then 1 in
     * analyser order still put the number-1 column first.
     */
    public static <T> ConditionList generateConditionList(OnDemandLoad<T> model) throws NyxException {
        // Gets the analyser from the model instance, where the statement builders look it up from
        // the model's class.
        Analysiser<T> analysiser = model.getAnalysiser();
        TreeMap<Integer, Condition> condMap = new TreeMap<Integer, Condition>();
        int n = analysiser.size();
        for(int i=0; i < n; i++) {
            Analysiser<?>.Result r = analysiser.getResult(i);
            if(r.getType() == Analysiser.ColumnType.KEY) {
                int p = r.getKeyNumber();
                // Two KEY entries with the same key number would collide in the map, so the second
                // one makes this throw with the table, column and number.
                if(condMap.containsKey(p)) {
                    throw new NyxException("Aleady defined KeyColumn number. ("+analysiser.getTableName()+"."+r.getColumn()+"="+p+")");
                } else {
                    Condition cond = new Condition();
                    cond.setColumnName(r.getColumn());
                    try {
                        cond.setColumnValue(r.getGetter().invoke(model, Analysiser.GETTER_PARAM));
                    } catch(Exception e) {
                        throw new NyxException(e);
                    }
                    cond.setPropName(r.getPropName());
                    condMap.put(p, cond);
                }
            }
        }
        ConditionList ret = new ConditionList();
        ret.addAll(condMap.values());
        return ret;
    }

    public static String appendWhereStatement(String baseStatement, ConditionList conditions, boolean verbose) {
        String where = generateWhereStatement(conditions, verbose);
        // " where " is added only for a non-empty clause, so a null or empty list returns
        // baseStatement unchanged.
        return baseStatement+("".equals(where) ? where : " where "+where);
    }

    /**
     * Each condition with a non-empty column name adds "column operate value", and entries are
     * joined by " and ". Null entries and blank names are skipped. For example, conditions on id
     * and name with operate "=" give "id = :id and name = :name" when neither flag is set.
     */
    public static String generateWhereStatement(ConditionList conditions, boolean verbose) {
        StringBuilder where = new StringBuilder();
        if(conditions != null) {
            for(Condition c: conditions) {
                if(c == null) {
                    continue;
                }
                String k = c.getColumnName();
                if(k != null && !"".equals(k)) {
                    if(where.length() > 0) {
                        where.append(" and ");
                    }
                    where.append(k);
                    where.append(" ");
                    where.append(c.getOperate());
                    where.append(" ");
                    Object val = c.getColumnValue();
                    appendValueStatement(where, c.getPropName(), val, c.isUseMacro(), verbose);
                }
            }
        }
        return where.toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T> MapSqlParameterSource generateSqlParameterSource(OnDemandLoad<T> model, ConditionList conditions) throws NyxException {
        MapSqlParameterSource source = conditions==null?new MapSqlParameterSource():generateSqlParameterSource(conditions);
        @SuppressWarnings("rawtypes")
        Analysiser<T> analysiser = model.getAnalysiser();
        int n = analysiser.size();
        for(int i=0; i < n; i++) {
            Analysiser<T>.Result r = analysiser.getResult(i);
            if(r.getType() != Analysiser.ColumnType.RELEATED && r.getType() != Analysiser.ColumnType.TABLE) {
                try {
                    Object obj = r.getGetter().invoke(model, Analysiser.GETTER_PARAM);
                    Class<? extends Object> retType = r.getGetter().getReturnType();
                    String propName = r.getPropName();
                    Column col = r.getGetter().getAnnotation(Column.class);
                    // For a HEEP_BLOB column the getter's value must be an InputStream; it is read
                    // fully into a byte array, or null is stored when the getter returns null.
                    if(col != null && col.typeLOB() == Column.TypeLob.HEEP_BLOB) {
                        // read once: the same source serves the UPDATE and then the INSERT
                        byte[] lob = obj == null ? null : StreamUtils.copyToByteArray((InputStream)obj);
                        source.addValue(propName, lob);
                        // When sizeLOBName names an analyser entry, its property is set to the
                        // byte count as a long, so a 1024-byte stream stores 1024L. A size entry
                        // visited later in the loop is then skipped by the hasValue check, and one
                        // visited earlier is overwritten here, so the byte count wins either way.
                        int si = analysiser.indexOf(col.sizeLOBName());
                        if(lob != null && si >= 0) {
                            source.addValue(analysiser.getResult(si).getPropName(), (long)lob.length);
                        }
                    } else if(!source.hasValue(propName)) {
                        // Timestamp and String values get an explicit SQL type, so even a null
                        // keeps its type; other values are added without one.
                        if(Timestamp.class.isAssignableFrom(retType)) {
                            source.addValue(propName, obj, Types.TIMESTAMP);
                        } else if(String.class.isAssignableFrom(retType)) {
                            source.addValue(propName, obj, Types.VARCHAR);
                        } else {
                            source.addValue(propName, obj);
                        }
                    }
                } catch(Exception e) {
                    throw new NyxException(e);
                }
            }
        }
        return source;
    }

    /**
     * Keys values by property name to match the :propName placeholders from
     * generateWhereStatement; a later condition with the same property name replaces the earlier
     * value.
     */
    public static MapSqlParameterSource generateSqlParameterSource(ConditionList conditions) {
        MapSqlParameterSource source = new MapSqlParameterSource();
        if(conditions != null) {
            for(Condition c: conditions) {
                if(c == null) {
                    continue;
                }
                String k = c.getColumnName();
                if(k != null && !"".equals(k)) {
                    source.addValue(c.getPropName(), c.getColumnValue());
                }
            }
        }
        return source;
    }

    /**
     * Writes "colName=value", for example name=:name, with verbose deciding between a placeholder
     * and a literal.
     */
    private static void appendSetStatement(StringBuilder st, String colName, String propName, Object value, boolean verbose) {
        st.append(colName);
        st.append('=');
        appendValueStatement(st, propName, value, verbose, verbose);
    }

    // Writes a named parameter, or the literal value when macro or verbose output is requested.
    private static void appendValueStatement(StringBuilder st, String propName, Object value, boolean useMacro, boolean verbose) {
        // Without either flag, only the placeholder is written and the value is ignored, so it
        // must be supplied through a parameter source.
        if(!useMacro && !verbose) {
            st.append(':');
            st.append(propName);
        } else if(value == null) {
            st.append("NULL");
        } else if(value instanceof Date) {
            st.append("'");
            st.append(calUtil.formatCalendar((Date)value, "yyyy-MM-dd HH:mm:ss", true));
            st.append("'");
        } else if(value instanceof CharSequence) {
            st.append("'");
            st.append(value.toString().replace("'", "''"));
            st.append("'");
        } else {
            st.append(value);
        }
    }
}
