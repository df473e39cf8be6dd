/*
 * Reads and writes per-user portal menu entries: reads go through the v_portal_menu view ordered
 * by display_lank, and writes go to m_portal_menu_user. Saving takes two statements. The first
 * writes the menu fields, by update or, when no row matched, by insert under a new sequence id.
 * The second is an update that writes the validity dates, user ids, last-update time and enable
 * flag for the same menuId. Nothing is cached, so clearCashe does nothing.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.pkg.sso.db.model.PortalMenu;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class SsoPortalMenuDao extends BaseDao 
{
	private ParameterizedRowMapper<PortalMenu> portalMenuMapper;
	private NyxManager nyxManager;
	@Override protected NyxManager getNyxManager(){return nyxManager;}
	
	protected SsoPortalMenuDao(NyxManager nyxManager, SimpleJdbcTemplate simpleTemplate, NamedParameterJdbcTemplate namedTemplate) 
	{
		super(simpleTemplate, namedTemplate);
		this.nyxManager = nyxManager;
		
		// After the inherited mapRow fills shared fields, an empty display_name falls back to
		// site_name and an empty display_mode falls back to "visible", so a row with neither set
		// shows the site name as visible; NULL integer columns read as 0.
		portalMenuMapper = new DefaultParameterizedRowMapper<PortalMenu>() {
			@Override
			public PortalMenu mapRow(ResultSet rs, int rowNum) throws SQLException {
				PortalMenu ret = new PortalMenu();
				mapRow(ret, rs, rowNum);
				
				ret.setMenuId(rs.getInt("menu_id"));
				ret.setPmenuId(rs.getInt("pmenu_id"));
				ret.setUserId(rs.getString("user_id"));
				
				ret.setDisplayName(rs.getString("display_name"));
				if(txtUtil.isEmpty(ret.getDisplayName()))ret.setDisplayName(rs.getString("site_name"));
				
				ret.setDisplayMode(rs.getString("display_mode"));
				if(txtUtil.isEmpty(ret.getDisplayMode()))ret.setDisplayMode("visible");
				
				ret.setDisplayLank(rs.getInt("display_lank"));
				
				ret.setSiteId(rs.getInt("site_id"));
				ret.setSiteName(rs.getString("site_name"));
				ret.setSitePath(rs.getString("site_path"));
				ret.setBookmark(rs.getString("bookmark"));
				
				return ret;
			}
		};
	}
	
	public List<PortalMenu> loadPortalMenu(String userId)
	{
		List<PortalMenu> ret = simpleTemplate.query("select * from v_portal_menu where user_id=? order by display_lank", portalMenuMapper, userId);
		return ret;
	}
	
	public List<PortalMenu> loadPortalMenu(String userId, String displayMode)
	{
		// Rows with a null menu_id are returned whatever the mode, so displayMode filters only
		// rows that have a menu entry.
		List<PortalMenu> ret = simpleTemplate.query("select * from v_portal_menu where user_id=? and (menu_id is null or display_mode=?) order by display_lank", portalMenuMapper, userId, displayMode);
		return ret;
	}
	
	public void savePortalMenu(PortalMenu menu)
		throws SQLException
	{

		// r is the affected row count; 0 means no row has this menuId and leads to the insert.
		// pmenu_id is always written, and the other columns only through txtUtil.getEmpty with
		// their value; the int fields are boxed with Integer.valueOf so they can be passed to it.
		int r = namedTemplate.update("update m_portal_menu_user set pmenu_id=:pmenuId "
											+txtUtil.getEmpty(menu.getUserId(), ",user_id=:userId ")
											+txtUtil.getEmpty(menu.getDisplayName(), ",display_name=:displayName ")
											+txtUtil.getEmpty(menu.getDisplayMode(), ",display_mode=:displayMode ")
											+txtUtil.getEmpty(Integer.valueOf(menu.getDisplayLank()), ",display_lank=:displayLank ")
											+txtUtil.getEmpty(Integer.valueOf(menu.getSiteId()), ",site_id=:siteId ")
											+txtUtil.getEmpty(menu.getBookmark(), ",bookmark=:bookmark ")
											+"where menu_id=:menuId", new BeanPropertySqlParameterSource(menu));
		// lastUpdate is set after the first statement and before the second, so only the second
		// statement can write it to last_update.
		Calendar cal = calUtil.getCalendar();
		menu.setLastUpdate(cal);
		
		if(r>0)
		{
			namedTemplate.update("update m_portal_menu_user set verify_startdate=:verifyStartdate "
											+txtUtil.getEmpty(menu.getVerifyEnddate(), ",verify_enddate=:verifyEnddate ")
											+txtUtil.getEmpty(menu.getRegistUid(), ",regist_uid=:registUid ")
											+txtUtil.getEmpty(menu.getUpdateUid(), ",update_uid=:updateUid ")
											+txtUtil.getEmpty(menu.getLastUpdate(), ",last_update=:lastUpdate ")
											+txtUtil.getEmpty(menu.getEnableString(), ",enable=:enableString ")
											+"where menu_id=:menuId", new BeanPropertySqlParameterSource(menu));
		}
		else
		{
			// The sequence value becomes menuId before the insert, so both the insert and the
			// following update target the new row.
			long seq = nextSequence("m_portal_menu_user_menu_id_seq");
			menu.setMenuId(seq);
			
			// The column list and the values list wrap the same getters in the same order, so they
			// must change together.
			namedTemplate.update("insert into m_portal_menu_user(menu_id, pmenu_id"
					+txtUtil.getEmpty(menu.getUserId(), ", user_id")
					+txtUtil.getEmpty(menu.getDisplayName(), ", display_name")
					+txtUtil.getEmpty(menu.getDisplayMode(), ", display_mode")
					+txtUtil.getEmpty(Integer.valueOf(menu.getDisplayLank()), ", display_lank")
					+txtUtil.getEmpty(Integer.valueOf(menu.getSiteId()), ", site_id")
					+txtUtil.getEmpty(menu.getBookmark(), ", bookmark")
					+") values(:menuId, :pmenuId"
					+txtUtil.getEmpty(menu.getUserId(), ", :userId")
					+txtUtil.getEmpty(menu.getDisplayName(), ", :displayName")
					+txtUtil.getEmpty(menu.getDisplayMode(), ", :displayMode")
					+txtUtil.getEmpty(Integer.valueOf(menu.getDisplayLank()), ", :displayLank")
					+txtUtil.getEmpty(Integer.valueOf(menu.getSiteId()), ", :siteId")
					+txtUtil.getEmpty(menu.getBookmark(), ", :bookmark")+")"
					
					, new BeanPropertySqlParameterSource(menu)
			);
			
			// Same statement as in the update branch, run against the row just inserted.
			namedTemplate.update("update m_portal_menu_user set verify_startdate=:verifyStartdate "
					+txtUtil.getEmpty(menu.getVerifyEnddate(), ",verify_enddate=:verifyEnddate ")
					+txtUtil.getEmpty(menu.getRegistUid(), ",regist_uid=:registUid ")
					+txtUtil.getEmpty(menu.getUpdateUid(), ",update_uid=:updateUid ")
					+txtUtil.getEmpty(menu.getLastUpdate(), ",last_update=:lastUpdate ")
					+txtUtil.getEmpty(menu.getEnableString(), ",enable=:enableString ")
					+"where menu_id=:menuId", new BeanPropertySqlParameterSource(menu));
		}
	}
	
	/**
	 * Removes every menu row of the user, not a single entry.
	 */
	public void deletePortalMenu(String user_id)
	{
		simpleTemplate.update("delete from m_portal_menu_user where user_id=?", user_id);
	}

	public void clearCashe() {
		// nothing is cached by this dao
	}
}
