/*
 * Reads a user's portal menu entries from the v_portal_menu view and writes them to
 * m_portal_menu_user. Saving first tries an update by menu_id; when no row matches, it inserts
 * with a new id from m_portal_menu_user_menu_id_seq. Either way, a second update then sets the
 * validity and audit columns. Optional columns enter the SQL through txtUtil.getEmpty on the
 * matching getter, so the SQL text and the bound properties come from the same bean. SsoDao builds
 * this DAO before SsoUserDao, which receives it.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.pkg.sso.db.model.PortalMenu;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class SsoPortalMenuDao extends BaseDao {
	/** ポータルメニュー用ROW MAPPER */
	private ParameterizedRowMapper<PortalMenu> portalMenuMapper;

	private NyxManager nyxManager;

	protected SsoPortalMenuDao(final NyxManager nyxManager, final SimpleJdbcTemplate simpleTemplate, final NamedParameterJdbcTemplate namedTemplate) {
		super(simpleTemplate, namedTemplate);
		
		this.nyxManager = nyxManager;
		
		portalMenuMapper = new DefaultParameterizedRowMapper<PortalMenu>() {
			@Override
			public PortalMenu mapRow(ResultSet rs, int rowNum) throws SQLException {
				PortalMenu ret = new PortalMenu();
				// The inherited mapRow fills the shared fields first; the view's own columns are
				// then read by name.
				mapRow(ret, rs, rowNum);
				ret.setMenuId(rs.getInt("menu_id"));
				ret.setPmenuId(rs.getInt("pmenu_id"));
				ret.setUserId(rs.getString("user_id"));	
				ret.setDisplayName(rs.getString("display_name"));
				// An empty display name falls back to the site name; for example, display_name
				// null and site_name "Wiki" gives "Wiki". An empty display mode becomes "visible".
				if (txtUtil.isEmpty(ret.getDisplayName()))
					ret.setDisplayName(rs.getString("site_name"));
				ret.setDisplayMode(rs.getString("display_mode"));
				if (txtUtil.isEmpty(ret.getDisplayMode()))
					ret.setDisplayMode("visible");
				ret.setDisplayLank(rs.getInt("display_lank"));
				ret.setSiteId(rs.getInt("site_id"));
				ret.setSiteName(rs.getString("site_name"));
				ret.setSitePath(rs.getString("site_path"));
				ret.setBookmark(rs.getString("bookmark"));
				return ret;
			}
		};
	}
	
	/**
	 * ポータルメニュー情報を取得する
	 * @param userId ユーザID
	 * @return リスト
	 * */
	public List<PortalMenu> loadPortalMenu(final String userId) {
		// Rows come back sorted by display_lank, and userId goes through txtUtil.nvl before
		// binding.
		List<PortalMenu> ret = simpleTemplate.query(
			"select * from v_portal_menu where user_id=? order by display_lank",
			portalMenuMapper, txtUtil.nvl(userId));
		return ret;
	}
	/**
	 * ポータルメニュー情報を取得する
	 * @param userId ユーザID
	 * @param displayMode 表示モード
	 * @return リスト
	 * */
	public List<PortalMenu> loadPortalMenu(final String userId, final String displayMode) {
		// Rows with a null menu_id pass regardless of displayMode, so the filter only narrows rows
		// that have a menu entry. This overload binds userId as given, without txtUtil.nvl.
		List<PortalMenu> ret = simpleTemplate.query(
			"select * from v_portal_menu where user_id=? and (menu_id is null or display_mode=?) order by display_lank",
			portalMenuMapper, userId, displayMode);
		return ret;
	}
	/**
	 * ポータルメニュー情報を取得する
	 * @param userId ユーザID
	 * @param displayMode 表示モード
	 * @param siteType サイトタイプ
	 * @return リスト
	 * */
	public List<PortalMenu> loadPortalMenu(final String userId, final String displayMode, final String siteType) {
		// The bind order userId, siteType, displayMode follows the placeholder order, which
		// differs from the parameter order.
		List<PortalMenu> ret = simpleTemplate.query(
			"select * from v_portal_menu where user_id=? and site_type=? and (menu_id is null or display_mode=?) order by display_lank",
			portalMenuMapper, txtUtil.nvl(userId), siteType, displayMode);
		return ret;
	}

	/**
	 * ポータルメニュー情報を保存する
	 * @param menu ポータルメニュー情報
	 * @throws SQLException 
	 * */
	public void savePortalMenu(final PortalMenu menu) throws SQLException {
		// pmenu_id is always set, while each other column depends on txtUtil.getEmpty with that
		// getter's value. r is the number of rows matched by menu_id.
		int r = namedTemplate.update(
			"update m_portal_menu_user set pmenu_id=:pmenuId "
			+ txtUtil.getEmpty(menu.getUserId(), ",user_id=:userId ")
			+ txtUtil.getEmpty(menu.getDisplayName(), ",display_name=:displayName ")
			+ txtUtil.getEmpty(menu.getDisplayMode(), ",display_mode=:displayMode ")
			+ txtUtil.getEmpty(menu.getDisplayLank(), ",display_lank=:displayLank ")
			+ txtUtil.getEmpty(menu.getSiteId(), ",site_id=:siteId ")
			+ txtUtil.getEmpty(menu.getBookmark(), ",bookmark=:bookmark ")
			+ "where menu_id=:menuId",
			new BeanPropertySqlParameterSource(menu));
		// The timestamp is set after the first update, which never touches last_update, and before
		// the second update, so the last_update fragment sees it.
		Calendar cal = calUtil.getCalendar();
		menu.setLastUpdate(cal);
		// An existing row only needs the validity and audit columns, so the insert path is
		// skipped.
		if (r > 0) {
			namedTemplate.update(
				"update m_portal_menu_user set verify_startdate=:verifyStartdate "
				+ txtUtil.getEmpty(menu.getVerifyEnddate(), ",verify_enddate=:verifyEnddate ")
				+ txtUtil.getEmpty(menu.getRegistUid(), ",regist_uid=:registUid ")
				+ txtUtil.getEmpty(menu.getUpdateUid(), ",update_uid=:updateUid ")
				+ txtUtil.getEmpty(menu.getLastUpdate(), ",last_update=:lastUpdate ")
				+ txtUtil.getEmpty(menu.getEnableString(), ",enable=:enableString ")
				+ "where menu_id=:menuId",
				new BeanPropertySqlParameterSource(menu));
			return;
		}
		// 更新対象がなければ新規登録する
		long seq = nextSequence("m_portal_menu_user_menu_id_seq");
		// The new id is written into menu so the insert and the following update bind it as
		// :menuId, and the caller sees it afterwards.
		menu.setMenuId(seq);
		// Columns and values are built from the same getters in the same order, so each optional
		// column stays paired with its placeholder.
		namedTemplate.update(
			"insert into m_portal_menu_user(menu_id, pmenu_id"
			+ txtUtil.getEmpty(menu.getUserId(), ", user_id")
			+ txtUtil.getEmpty(menu.getDisplayName(), ", display_name")
			+ txtUtil.getEmpty(menu.getDisplayMode(), ", display_mode")
			+ txtUtil.getEmpty(menu.getDisplayLank(), ", display_lank")
			+ txtUtil.getEmpty(menu.getSiteId(), ", site_id")
			+ txtUtil.getEmpty(menu.getBookmark(), ", bookmark")
			+ ") values(:menuId, :pmenuId"
			+ txtUtil.getEmpty(menu.getUserId(), ", :userId")
			+ txtUtil.getEmpty(menu.getDisplayName(), ", :displayName")
			+ txtUtil.getEmpty(menu.getDisplayMode(), ", :displayMode")
			+ txtUtil.getEmpty(menu.getDisplayLank(), ", :displayLank")
			+ txtUtil.getEmpty(menu.getSiteId(), ", :siteId")
			+ txtUtil.getEmpty(menu.getBookmark(), ", :bookmark")
			+ ")",
			new BeanPropertySqlParameterSource(menu));
		// Applies the same validity and audit update as the update path, now to the freshly
		// inserted row. verify_startdate is always written, even when its getter returns null.
		namedTemplate.update(
			"update m_portal_menu_user set verify_startdate=:verifyStartdate "
			+ txtUtil.getEmpty(menu.getVerifyEnddate(), ",verify_enddate=:verifyEnddate ")
			+ txtUtil.getEmpty(menu.getRegistUid(), ",regist_uid=:registUid ")
			+ txtUtil.getEmpty(menu.getUpdateUid(), ",update_uid=:updateUid ")
			+ txtUtil.getEmpty(menu.getLastUpdate(), ",last_update=:lastUpdate ")
			+ txtUtil.getEmpty(menu.getEnableString(), ",enable=:enableString ")
			+ "where menu_id=:menuId",
			new BeanPropertySqlParameterSource(menu));
	}
	/**
	 * ポータルメニュー情報を削除する
	 * @param user_id ユーザID
	 * */
	public void deletePortalMenu(final String user_id) {
		// Removes every menu row of that user in one statement.
		simpleTemplate.update("delete from m_portal_menu_user where user_id=?", user_id);
	}

	/**
	 * Nothing is cached here; the empty body lets SsoDao reset all DAOs alike.
	 */
	public void clearCashe() {
	}

	/**
	 * Reads settings on each call; only "postgresql" counts as PostgreSQL, and everything else
	 * counts as Derby.
	 */
	public boolean isDerby() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return !"postgresql".equals(nyx.get("sso_jdbc_type").getValue());
	}

	public boolean isPostgreSQL() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return "postgresql".equals(nyx.get("sso_jdbc_type").getValue());
	}
}
