/*
 * Reads values from one named database sequence through nextval and currval, SQL functions that
 * PostgreSQL provides. The name is fixed at construction and passed as a bind parameter.
 * initTemplateConfig, run by Spring once a data source is set, builds the template and row mapper
 * that both methods need.
 */
package jp.valsarel.common.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class SequenceDao extends JdbcDaoSupport {

    // Simple JDBC Template
    private SimpleJdbcTemplate template;

    // sequence name
    private String sequenceName;

    // row mapper
    private ParameterizedRowMapper<Long> parameterizedRowMapper;

    public SequenceDao(String sequenceName) {
        if (sequenceName == null) {
            // A null name is refused up front instead of failing later inside SQL.
            throw new IllegalArgumentException("sequenceName is null.");
        }
        this.sequenceName = sequenceName;
    }

    /**
     * Jdbcの初期設定
     * 
     * @see org.springframework.jdbc.core.support.JdbcDaoSupport#initTemplateConfig()
     */
    protected void initTemplateConfig() {
        super.initTemplateConfig();
        this.template = new SimpleJdbcTemplate(this.getJdbcTemplate());

        // row mapperの生成
        parameterizedRowMapper = new ParameterizedRowMapper<Long>() {
            public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                // Each query returns a single column, read as a long from index 1.
                long ret = rs.getLong(1);
                return ret;
            }
        };
    }

    /**
     * next sequence
     * 
     * @return
     */
    public long nextSequence() throws IllegalAccessException {
        String sql = "select nextval(?)";
        List<Long> ret = template
            .query(sql, parameterizedRowMapper, sequenceName);
        // An empty result is reported as IllegalAccessException rather than returning a made-up
        // value.
        if (ret.size() <= 0) {
            throw new IllegalAccessException("next sequence failed.");
        }
        return ret.get(0);
    }

    /**
     * current sequence
     * 
     * @return
     * @throws IllegalAccessException
     */
    public long currSequence() throws IllegalAccessException {
        // In PostgreSQL, currval fails unless nextval has run for this sequence in the same
        // session.
        String sql = "select currval(?)";
        List<Long> ret = template
            .query(sql, parameterizedRowMapper, sequenceName);
        if (ret.size() <= 0) {
            throw new IllegalAccessException("current sequence failed.");
        }
        return ret.get(0);
    }
}
