/*
 * Spring JDBC data access on BaseDao: it builds the templates from the data source, tests whether
 * a schema is ready with a check query, and runs paged queries. Paged queries append the generated
 * WHERE clause, an ORDER BY column and offset/limit placeholders to caller SQL. Condition values
 * bound by genWhereString come first, then offset and limit, matching placeholder order.
 */
package jp.valsarel.pkg.swc.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class SwcDao extends BaseDao
{
	protected final static CalendarUtility calUtil = new CalendarUtility();
	protected final static TextUtility txtUtil = new TextUtility();
	protected ParameterizedRowMapper<AccessUser> accessUserMapper;
	protected ParameterizedRowMapper<AccessContext> accessContextMapper;

	@Override
	protected void initTemplateConfig()
	{
		// Both templates share one data source and are assigned before the base class setup runs.
		this.simpleTemplate = new SimpleJdbcTemplate(this.getDataSource());
		this.namedTemplate = new NamedParameterJdbcTemplate(this.getDataSource());
		super.initTemplateConfig();
	}

	public boolean isInit(String checkSql)
	{
		try
		{
			// initialized if the check query runs without error
			simpleTemplate.queryForList(checkSql);
			return true;
		}
		catch (Exception e)
		{
			// Any exception, not only a missing table, yields false.
			return false;
		}
	}

	public List<Map<String, Object>> loadList(String macroSql, ConditionList conditions, int offset, int limit, String orderColoum)
	{
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = genWhereString(conditions, cond);
		cond.add(offset);
		cond.add(limit);
		// The order column goes into the SQL text as is; with offset 20 and limit 10, rows 21 to
		// 30 return.
		return simpleTemplate.queryForList(macroSql + where + " order by " + orderColoum + " offset ? limit ?", cond.toArray());
	}

	public Map<String, Object> loadMap(String macroSql, ConditionList conditions, int offset, int limit, String orderColoum)
	{
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = genWhereString(conditions, cond);
		cond.add(offset);
		cond.add(limit);
		// queryForMap fails unless exactly one row returns.
		return simpleTemplate.queryForMap(macroSql + where + " order by " + orderColoum + " offset ? limit ?", cond.toArray());
	}

	public void clearCashe()
	{
	}

	public boolean isDerby() throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	public boolean isPostgreSQL() throws SQLException
	{
		throw new UnsupportedOperationException();
	}
}
