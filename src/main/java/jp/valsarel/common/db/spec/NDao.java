/*
 * Generic JDBC data access for models of type T, built on Spring's JdbcDaoSupport. SQL is built by
 * SqlStatementCreater from a ConditionList or a model, run through named-parameter templates, and
 * each row is mapped by reflection into a new model instance. Reads go through the inner RowMapper
 * in two phases: mapRow fills fields while the result set is open, then complete sets session,
 * access and masking and runs the handler. save first tries an UPDATE keyed on the model's
 * original and falls back to INSERT when no row changed, after filling ids that are zero or
 * negative from sequences. The constructor throws for a driver name that matches no DBType.
 */
package jp.valsarel.common.db.spec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * T is the model type; subclasses pass its Class, the JDBC driver class name and a RowMapHandler
 * class, and each read creates a fresh handler instance from that class.
 */
public class NDao<T> extends JdbcDaoSupport {

    protected static final CalendarUtility calUtil = new CalendarUtility();
    protected static final TextUtility txtUtil = new TextUtility();
    /**
     * Both templates wrap getJdbcTemplate() and stay null until JdbcDaoSupport calls
     * initTemplateConfig, so no query method works before the data source is set.
     */
    protected SimpleJdbcTemplate simpleTemplate;
    protected NamedParameterJdbcTemplate namedTemplate;

    private boolean verbose = false;
    /**
     * Used to build SELECT and count statements and to create one instance per mapped row.
     */
    private Class<T> modelClass;
    /**
     * Column metadata for T: each column's label, setter, getter, type and sequence name, read by
     * mapRow and save.
     */
    private Analysiser<T> analysiser;
    private Class<? extends RowMapHandler<T>> handlerClass;
    private DBType dbType;

    /**
     * Text written into every String column of a row whose model reports that it cannot be
     * accessed; see RowMapper.complete.
     */
    private String maskedDisplay = "[Masked Field]";

    protected NDao(Class<T> modelClass, String driverName, Class<? extends RowMapHandler<T>> handlerClass)throws NyxException{
        this.modelClass = modelClass;
        // The analyser is fetched before the driver check, so a failure there surfaces before an
        // unsupported driver is reported.
        this.analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(modelClass);
        this.dbType = DBType.newDBType(driverName);
        this.handlerClass = handlerClass;
        // newDBType gives null when the driver name matches no entry exactly.
        if (dbType == null) {
            throw new NyxException("Unsupported Database type. driver=" + driverName);
        }
    }

    @Override
    protected void initTemplateConfig() {
        // super runs first so that getJdbcTemplate() is ready for the two wrappers.
        super.initTemplateConfig();
        simpleTemplate = new SimpleJdbcTemplate(getJdbcTemplate());
        namedTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
    }

    /**
     * マスクされる値の表記取得.非許可列がある場合に該当列の表示を変換します.
     * @return
     */
    public String getMaskedDisplay() {
        return maskedDisplay;
    }

    /**
     * マスクされる値の表記設定.非許可列がある場合に該当列の表示を変換します.
     * @param maskedDisplay
     */
    public void setMaskedDisplay(String maskedDisplay) {
        this.maskedDisplay = maskedDisplay;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    @Deprecated
    protected int update(String sql)throws SQLException{
        if (verbose) NyxException.logger.debug(sql);
        return simpleTemplate.update(sql);
    }

    /**
     * Unlike the other statement methods, this one does not log the SQL when verbose is on.
     */
    protected int update(String sql, MapSqlParameterSource source)throws NyxException{
        return namedTemplate.update(sql, source);
    }

    @Deprecated
    protected List<Map<String, Object>> query(String sql)throws SQLException{
        if (verbose) NyxException.logger.debug(sql);
        // A null parameter map runs the SQL as is; each row comes back as a map from column name
        // to value.
        return simpleTemplate.queryForList(sql, (Map<String, ?>) null);
    }

    /**
     * Paging is done in memory by RowMapper, not in SQL: the database still returns every row, and
     * rows outside [offset, offset+limit) are mapped to null and dropped. A limit of 0 or less
     * returns all rows.
     */
    protected List<T> query(String sql, MapSqlParameterSource source, Access accessSource, boolean readOnly, int offset, int limit)throws NyxException{
        if (verbose) NyxException.logger.debug(sql);

        RowMapHandler<T> handler = null;
        try {
            // The handler class needs a reachable no-argument constructor; any failure here, a
            // null handlerClass included, is rethrown as NyxException.
            handler = (RowMapHandler<T>) handlerClass.newInstance();
        }
        catch(Exception e) {
            throw new NyxException(e);
        }
        RowMapper mapper = new RowMapper(accessSource, offset, limit, readOnly, handler);
        // Complete runs only after the template has finished reading, so the per-row work in
        // complete sees a closed result set.
        return mapper.complete(namedTemplate.query(sql, source, mapper));
    }

    @Deprecated
    protected long loadMaxLong(String column, String table){
        // Column and table are concatenated into the SQL text, not bound as parameters.
        String sql = "select max(" + column + ") from " + table;
        if (verbose) NyxException.logger.debug(sql);
        return simpleTemplate.queryForLong(sql);
    }

    protected long nextSequence(String sequenceName) throws SQLException{
        // PostgreSQL binds the sequence name to nextval; the value is read with queryForInt, so it
        // comes back as an int widened to long.
        if (DBType.Postgres == dbType) {
            return simpleTemplate.queryForInt("select nextval(?)", sequenceName);
        }

        // Other databases emulate a sequence with a table holding a seq column: it is incremented,
        // then its maximum is read back.
        update("update " + sequenceName + " set seq=seq+1");
        return simpleTemplate.queryForLong("select max(seq) from " + sequenceName);
    }

    protected long currSequence(String sequenceName) throws SQLException{
        if (DBType.Postgres == dbType) {
            // PostgreSQL's currval gives the value that nextval last returned in the same session
            // and fails if nextval has not been called there yet.
            return simpleTemplate.queryForInt("select currval(?)", sequenceName);
        }
        return simpleTemplate.queryForLong("select max(seq) from " + sequenceName);
    }

    /**
     * Loads exactly one model: Spring's queryForObject throws when the query yields zero or
     * several rows.
     */
    protected T load(ConditionList conditions, Access accessSource, boolean readOnly)throws NyxException{
        MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(conditions);

        String selectBaseStatement = SqlStatementCreater.generateSelectStatement(modelClass, verbose);
        String sql = SqlStatementCreater.appendWhereStatement(selectBaseStatement, conditions, verbose);

        if (verbose) NyxException.logger.debug(sql);

        RowMapHandler<T> handler = null;
        try {
            handler = (RowMapHandler<T>) handlerClass.newInstance();
        }
        catch(Exception e) {
            throw new NyxException(e);
        }
        // Window offset 0, limit 1 keeps rowNum 0, the single expected row, so mapRow never
        // returns null here.
        RowMapper mapper = new RowMapper(accessSource, 0, 1, readOnly, handler);
        T ret = namedTemplate.queryForObject(sql, source, mapper);
        // The singleton list is copied into an ArrayList because complete calls removeAll, which
        // the immutable singletonList would reject.
        return mapper.complete(new ArrayList<T>(Collections.singletonList(ret))).get(0);
    }

    protected List<T> load(ConditionList conditions, Access accessSource, boolean readOnly, int offset, int limit)throws NyxException{
        // A null table name lets the generator use the model class's own table.
        return load(conditions, accessSource, null, readOnly, offset, limit);
    }

    protected List<T> load(ConditionList conditions, Access accessSource, String tableName, boolean readOnly, int offset, int limit)throws NyxException{
        MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(conditions);

        String selectBaseStatement = SqlStatementCreater.generateSelectStatement(modelClass, tableName, verbose);
        String sql = SqlStatementCreater.appendWhereStatement(selectBaseStatement, conditions, verbose);
        // Conditions may be null here; the ORDER BY text is appended raw after the WHERE clause.
        if (conditions != null && !txtUtil.isEmpty(conditions.getOrderby())) {
            sql += " order by " + conditions.getOrderby();
        }

        if (verbose) NyxException.logger.debug(sql);

        RowMapHandler<T> handler = null;
        try {
            handler = (RowMapHandler<T>) handlerClass.newInstance();
        }
        catch(Exception e) {
            throw new NyxException(e);
        }
        RowMapper mapper = new RowMapper(accessSource, offset, limit, readOnly, handler);
        return mapper.complete(namedTemplate.query(sql, source, mapper));
    }

    protected int loadDataCount(ConditionList conditions)throws NyxException{
        // The count statement has no WHERE; loadInteger appends it from the conditions.
        String sql = SqlStatementCreater.generateSelectCountStatement(modelClass, "count", verbose);
        if (verbose) NyxException.logger.debug(sql);
        return loadInteger(sql, conditions);
    }

    protected int queryInteger(String sql, MapSqlParameterSource source)throws NyxException{
        if (verbose) NyxException.logger.debug(sql);
        return namedTemplate.queryForInt(sql, source);
    }

    /**
     * baseSql must not already have a WHERE clause, since appendWhereStatement adds one built from
     * the conditions, whose values are bound by name.
     */
    protected int loadInteger(String baseSql, ConditionList conditions)throws NyxException{
        MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(conditions);

        String sql = SqlStatementCreater.appendWhereStatement(baseSql, conditions, verbose);
        if (verbose) NyxException.logger.debug(sql);
        return namedTemplate.queryForInt(sql, source);
    }

    protected void save(OnDemandLoad<T> targetModel) throws NyxException{
        // Null table, column lists and conditions make save use the model's own table and columns.
        save(targetModel, null, null, null, null);
    }

    protected void save(OnDemandLoad<T> targetModel, String tableName, String[] registColumnName, String[] readOnlyColumnName, ConditionList exConditions) throws NyxException{
        if (! (targetModel instanceof OnDemandLoad)) {
            throw new NyxException("Unsupperted model type.(" + targetModel.getClass() + ")");
        }
        // Models loaded with readOnly true have their session disabled by RowMapper.complete, so
        // saving them silently does nothing.
        if (targetModel.isSessionDisable()) {
            return;
        }
        if (! targetModel.getCanAccess()) {
            throw new NyxException("Cann't access object." + targetModel);
        }

        try{
            // preset runs first, before ids are filled and statements are built.
            targetModel.preset();

            Analysiser<T> analysiser = (Analysiser<T>) targetModel.getAnalysiser();
            // A model with no table of its own (@SqlModel without a name) has no row to write;
            // NManager saves its related columns.
            if (txtUtil.isEmpty(tableName) && txtUtil.isEmpty(analysiser.getTableName())) {
                return;
            }

            // sequenceをセット(必要なデータの場合のみ処理し、すでにIDが付いている場合はスキップ)

            if (analysiser.isUseSequence()) {
                // Related and table-type columns and those without a sequence name are skipped;
                // each other column gets a new id only when it has none.
                int n = analysiser.size();
                for (int i=0; i<n; i++) {
                    Analysiser<T>.Result r = analysiser.getResult(i);
                    String seqName = r.getSequenceName();
                    if (txtUtil.isEmpty(seqName) || r.getType() == Analysiser.ColumnType.RELEATED || r.getType() == Analysiser.ColumnType.TABLE) {
                        continue;
                    }
                    try {
                        // SEQ取得のメソッドコール
                        Number val = (Number) r.getGetter().invoke(targetModel);
                        // Example: an id of 0 takes the next value from the column's sequence,
                        // such as 42, passed to the setter as a long; an id of 7 is kept. A null
                        // id fails and is rethrown as NyxException.
                        if (val.longValue() <= 0) {
                            long seq = nextSequence(seqName);
                            r.getSetter().invoke(targetModel, seq);
                        }
                    }
                    catch(Exception e) {
                        throw new NyxException(e);
                    }
                }
            }


            String insert, update;
            // The original supplies the key columns for the WHERE clauses, while the bound values
            // come from targetModel.
            OnDemandLoad<T> original = targetModel.getOriginal();

            ConditionList cond = new ConditionList();

            // With an explicit table, the extra conditions go into the INSERT and are then joined
            // by the original's key conditions for the UPDATE's WHERE.
            if (! txtUtil.isEmpty(tableName)) {
                cond.addAll(exConditions);
                insert = SqlStatementCreater.generateInsertStatement(original, tableName, registColumnName, readOnlyColumnName, cond, verbose);

                // UPDATE文生成(WHERE文はあとで追加)
                update = SqlStatementCreater.generateUpdateStatement(original, tableName, registColumnName, readOnlyColumnName, verbose);
                cond.addAll(SqlStatementCreater.generateConditionList(original));
                update = SqlStatementCreater.appendWhereStatement(update, cond, verbose);
            }
            else {
                // With the default table, cond stays empty and the WHERE clause is built straight
                // from the original's key conditions.
                insert = SqlStatementCreater.generateInsertStatement(targetModel.getOriginal(), verbose);

                // UPDATE文生成(WHERE文はあとで追加)
                update = SqlStatementCreater.generateUpdateStatement(targetModel.getOriginal(), verbose);
                update = SqlStatementCreater.appendWhereStatement(update, SqlStatementCreater.generateConditionList(original), verbose);
            }

            if (verbose) NyxException.logger.debug(update);

            // One parameter source, built from the model's values and cond, serves both the UPDATE
            // and the INSERT.
            MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(targetModel, cond);
            int ret = namedTemplate.update(update, source);
            // Update first, insert only if nothing matched. Example: a new model with a fresh
            // sequence id updates 0 rows, so the INSERT runs; a loaded model updates 1 row and
            // returns.
            if (ret > 0) {
                return;
            }

            if (verbose) NyxException.logger.debug(insert);
            namedTemplate.update(insert, source);
        }
        catch(Exception e) {
            // Every failure, SQL errors and reflection errors alike, leaves as NyxException.
            throw new NyxException(e);
        }
    }

    protected void delete(OnDemandLoad<T> targetModel) throws NyxException{
        delete(targetModel, null, null);
    }

    /**
     * Deletes the rows matching the original's key conditions plus any extra conditions; a null
     * tableName is passed on to the generator.
     */
    protected void delete(OnDemandLoad<T> targetModel, String tableName, ConditionList exConditions) throws NyxException{
        if (! (targetModel instanceof OnDemandLoad)) {
            throw new NyxException("Unsupperted model type.(" + targetModel.getClass() + ")");
        }
        if (targetModel.isSessionDisable()) {
            return;
        }
        if (! targetModel.getCanAccess()) {
            throw new NyxException("Cann't access object." + targetModel);
        }
        try{
            OnDemandLoad<T> original = targetModel.getOriginal();

            ConditionList conditions = SqlStatementCreater.generateConditionList(original);
            if (exConditions != null) {
                conditions.addAll(exConditions);
            }
            // The bound values come only from the conditions, not from the model's current field
            // values.
            MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(conditions);

            // DELETE文生成(WHERE文はあとで追加)
            String deleteStatement = SqlStatementCreater.generateDeleteStatement(original, tableName, verbose);
            // The WHERE clause takes the original's key conditions and those of exConditions.
            deleteStatement = SqlStatementCreater.appendWhereStatement(deleteStatement, conditions, verbose);

            if (verbose) NyxException.logger.debug(deleteStatement);
            namedTemplate.update(deleteStatement, source);
        }
        catch(Exception e) {
            throw new NyxException(e);
        }
    }

    protected Analysiser<T> getAnalysiser(){
        return analysiser;
    }

    public DBType getDbType() {
        return dbType;
    }

    /**
     * One instance per query; it reads modelClass, analysiser and getMaskedDisplay from the
     * enclosing DAO. Rows are keyed by identity so that models with overridden equals never share
     * an entry.
     */
    private class RowMapper implements ParameterizedRowMapper<T>{
        private int offset;
        private int limit;
        private boolean readOnly;
        private Access accessSource;
        private RowMapHandler<T> handler;
        /** The String setters of each mapped row, for the masking in complete. */
        private Map<Object, List<Method>> stringSetters = new IdentityHashMap<Object, List<Method>>();

        private RowMapper(Access accessSource, int offset, int limit, boolean readOnly, RowMapHandler<T> handler) {
            this.accessSource = accessSource;
            this.offset = offset;
            this.limit = limit;
            this.readOnly = readOnly;
            this.handler = handler;
        }

        @Override
        public T mapRow(ResultSet rs, int rowNum) throws SQLException{
            // Rows outside the window [offset, offset+limit) map to null; the list loads drop
            // them, so a page holds only its rows. Example: offset=10, limit=5 keeps rowNum
            // 10..14. A limit of 0 or less turns paging off and maps every row.
            if (limit > 0 && (offset > rowNum || offset + limit <= rowNum)) {
                return null;
            }
            try{
                ResultSetMetaData meta = rs.getMetaData();

                // Each row gets its own new model instance from the factory.
                T ret = (T) OnDemandLoadModelFactory.newInstance(modelClass);
                int n = meta.getColumnCount();
                ArrayList<Method> setters = new ArrayList<Method>();
                for (int i=0; i<n; i++) {
                    String columnName = meta.getColumnLabel(i + 1);
                    // Result set columns are matched to the model by label; columns the analyser
                    // does not know are ignored.
                    int ri = analysiser.indexOf(columnName);
                    if (ri < 0) { continue; }

                    Analysiser.Result r = analysiser.getResult(ri);

                    Method setter = r.getSetter();
                    if (setter == null) {
                        continue;
                    }
                    Class<?>[] paramTypes = setter.getParameterTypes();

                    // The value is read by the analyser's column name, not by the loop index.
                    Object rsVal = rs.getObject(r.getColumn());
                    // a BLOB (Derby: Blob, PostgreSQL: byte[]) reaches an InputStream setter
                    // as a stream over its bytes held on the heap
                    if (InputStream.class.equals(paramTypes[0])) {
                        if (rsVal instanceof Blob) {
                            rsVal = ((Blob) rsVal).getBytes(1, (int) ((Blob) rsVal).length());
                        }
                        if (rsVal instanceof byte[]) {
                            rsVal = new ByteArrayInputStream((byte[]) rsVal);
                        }
                    }
                    // Setters that do not take exactly one parameter are skipped, as are primitive
                    // parameters with SQL NULL, so the field keeps its default rather than failing
                    // on unboxing.
                    if (paramTypes.length != 1 || (paramTypes[0].isPrimitive() && rsVal == null)) {
                        continue;
                    }

                    // Only String setters are recorded; complete overwrites just these columns
                    // when masking.
                    if (String.class.isAssignableFrom(paramTypes[0])) {
                        setters.add(setter);
                    }

                    // A value whose type the setter cannot take makes invoke throw, and it is
                    // rethrown below as SQLException.
                    setter.invoke(ret, rsVal);
                }
                stringSetters.put(ret, setters);
                return ret;
            }
            catch(Exception e) {
                // Wrapped as SQLException with its cause so Spring can translate it to its own
                // data access exceptions.
                SQLException se = new SQLException(e.getMessage());
                se.initCause(e);
                throw se;
            }
        }

        /**
         * Access, masking and handler of the mapped rows, run once the result set is read: they
         * may load relations, and the rollback of such a nested read closes Derby's open result
         * set. Rows outside the page (mapped to null) are left out.
         */
        private List<T> complete(List<T> rows) throws NyxException {
            // Drops every null, that is every row outside the page window.
            rows.removeAll(Collections.singleton(null));
            try{
              for (T ret : rows) {
                OnDemandLoad oret = (OnDemandLoad) ret;
                // A readOnly load disables the session, so save and delete later skip the model.
                oret.setSessionDisable(readOnly);

                // Each row gets its own Access instance of the analyser's access class, bound to
                // that row.
                Access self = (Access) analysiser.getAccessClass().newInstance();
                self.setSelf(ret);

                oret.setAccess(self);
                oret.setAccessSource(accessSource);

                // Access is checked only after it and the access source are set, since
                // getCanAccess depends on them.
                if (! oret.getCanAccess()) {
                    String v = getMaskedDisplay();
                    // not allowed columnの処理
                    for (Method setter : stringSetters.get(ret)) {
                        setter.invoke(ret, v);
                    }
                }
                if (handler != null) {
                    // The handler gets the row's readOnly flag and access before its extension
                    // runs, once per row and in list order.
                    handler.setReadOnly(readOnly);
                    handler.setAccess(self);
                    handler.mapRowExtention(ret);
                }
              }
            }
            catch(Exception e) {
                throw new NyxException(e);
            }
            return rows;
        }
    }

    /**
     * Supported databases, identified by the exact JDBC driver class name.
     */
    public enum DBType{
        Postgres("org.postgresql.Driver"),
        DerbyEm("org.apache.derby.jdbc.EmbeddedDriver");

        private String driverName;

        private DBType(String driverName) {
            this.driverName = driverName;
        }

        public String getDriverName() {
            return driverName;
        }

        /**
         * Exact, case-sensitive comparison with the driver class name.
         */
        public boolean is(String driverName) {
            return this.driverName.equals(driverName);
        }

        /**
         * Returns the first entry whose driver name equals the argument, or null for an unknown or
         * null name.
         */
        public static DBType newDBType(String driverName) {
            DBType types[] = values();
            for (int i=0; i<types.length; i++) {
                if (types[i].driverName.equals(driverName)) {
                    return types[i];
                }
            }
            return null;
        }
    }
}
