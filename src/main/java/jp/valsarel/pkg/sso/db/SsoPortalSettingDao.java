/*
 * Stores portal settings as name/value rows in m_portal_setting, mapped by portalSettingMapper.
 * The list read fetches names through the inherited loadString, ordered by name, and then loads
 * each setting singly. Saving is an update-then-insert keyed by name, and both paths end with
 * saveSsoDefault on the same table and key.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.PortalSetting;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * SsoPortalSettingテーブルにアクセスするクラスです。.
 */
public class SsoPortalSettingDao extends BaseDao {

    /**
     * ResultSetとPortalSettingのマッピング定義.
     */
    private ParameterizedRowMapper<PortalSetting> portalSettingMapper;
    /**
     * NyxManager.
     */
    private NyxManager nyxManager;

    /**
     * コンストラクタ.
     *
     * @param nyxManager NyxManager
     * @param simpleTemplate SimpleJdbcTemplate
     * @param namedTemplate NamedParameterJdbcTemplate
     */
    protected SsoPortalSettingDao(NyxManager nyxManager,
        SimpleJdbcTemplate simpleTemplate,
        NamedParameterJdbcTemplate namedTemplate) {
        super(simpleTemplate, namedTemplate);

        // There is no null check here, so a null NyxManager surfaces only when isDerby or
        // isPostgreSQL dereferences it.
        this.nyxManager = nyxManager;
        //ResultSetとJavaBeanのマッピング
        portalSettingMapper = new DefaultParameterizedRowMapper<PortalSetting>() {
            @Override
            public PortalSetting mapRow(ResultSet rs, int rowNum)
                throws SQLException {
                PortalSetting ret = new PortalSetting();
                // The inherited three-argument mapRow fills the shared fields before the two
                // table-specific columns are set.
                mapRow(ret, rs, rowNum);
                ret.setName(rs.getString("name"));
                ret.setValue(rs.getString("value"));
                return ret;
            }
        };
    }

    /**
     * 値を読み込みます(キーがnullの場合はnullを返す).
     *
     * @param name 読込Key
     * @return 読込値
     */
    public PortalSetting loadPortalSetting(String name) {
        // A null name returns null without a query. For any other name, Spring's queryForObject
        // throws when no row or more than one row matches.
        if (name == null) {
            return null;
        }

        //実際の読込処理
        PortalSetting ret = simpleTemplate.queryForObject(
            "select * from m_portal_setting where name=?", portalSettingMapper, new Object[]{
                name
            });
        return ret;
    }

    /**
     * 条件を指定して値を読み込みます.
     *
     * @param offset 読込開始位置
     * @param limit 読込件数
     * @param conditions 読込条件
     * @return 読込値
     * @throws SQLException 読込例外発生時
     */
    public List<PortalSetting> loadPortalSetting(int offset, int limit,
        ConditionList conditions) throws SQLException {
        //キーを取得
        List<String> ids = loadString("name", "m_portal_setting", conditions, offset, limit, "name");
        // No names found gives a new empty list.
        if (ids.size() <= 0) {
            return new ArrayList<PortalSetting>();
        }

        //キーからJavaBeanに変換
        List<PortalSetting> ret = new ArrayList<PortalSetting>();
        // Runs one query per name and keeps the name order from loadString.
        for (String i : ids) {
            ret.add(loadPortalSetting(i));
        }
        return ret;
    }

    /**
     * 値を保存します.
     *
     * @param setting 保存対象
     */
    public void savePortalSetting(PortalSetting setting) {
        // Only value is updated, since name is the key. Zero rows updated means the name is new.
        int r = namedTemplate.update(
            "update m_portal_setting set value=:value where name=:name",
            new BeanPropertySqlParameterSource(setting));
        if (r > 0) {
            // saveSsoDefault runs after either the update or the insert, so both paths end with
            // the same call.
            saveSsoDefault("m_portal_setting", "name", setting.getName(), setting);
            return;
        }

        //更新件数が0件の場合挿入
        namedTemplate.update(
            "insert into m_portal_setting(name, value) values(:name, :value)",
            new BeanPropertySqlParameterSource(setting));
        saveSsoDefault("m_portal_setting", "name", setting.getName(), setting);
    }

    /**
     * 値を削除します.
     *
     * @param name 削除キー
     */
    public void deletePortalSetting(String name) {
        //削除
        simpleTemplate.update("delete from m_portal_setting where name=?", name);
    }

    /**
     * キャッシュを持たないため何もしません.
     */
    public void clearCashe() {
    }

    /**
     * DBがDerbyかどうかを判定します.
     *
     * @return Derbyの場合true
     * @throws SQLException 判定エラー時
     */
    public boolean isDerby() throws SQLException {
        Map<String, Setting> nyx = nyxManager.loadSetting();
        // Any type other than postgresql counts as Derby. The sso_jdbc_type entry must exist, or
        // getValue throws a NullPointerException.
        return !"postgresql".equals(nyx.get("sso_jdbc_type").getValue());
    }

    /**
     * DBがpostgreSQLかどうかを判定します.
     *
     * @return PostgreSQLの場合true
     * @throws SQLException 判定エラー時
     */
    public boolean isPostgreSQL() throws SQLException {
        Map<String, Setting> nyx = nyxManager.loadSetting();
        return "postgresql".equals(nyx.get("sso_jdbc_type").getValue());
    }
}
