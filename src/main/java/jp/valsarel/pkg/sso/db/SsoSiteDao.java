/*
 * Loads and saves sites from m_site together with their per-site parameters in m_site_param, keyed
 * by site_id. Rows mapped by siteMapper are stored in an in-memory map, and loadSite answers from
 * that map before querying, so a cached site stays until clearCashe or a new mapping of its row.
 * Saving updates by site_id and otherwise inserts under a new id from m_site_site_id_seq. In both
 * paths the parameters then go through saveExt, followed by saveSsoDefault. Deleting removes
 * dependent rows before the site row.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.Site;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * SsoSiteテーブルにアクセスするクラスです。.
 */
public class SsoSiteDao extends BaseDao {

    /**
     * ResultSetとSiteのマッピング定義.
     */
    private ParameterizedRowMapper<Site> siteMapper;
    /**
     * NyxManager.
     */
    private NyxManager nyxManager;

    /**
     * キャッシュ読込用（読み込まれたK/Vペアはメモリ内にキャッシュされます）.
     */
    private Map<Long, Site> cashe = new HashMap<Long, Site>();

    /**
     * コンストラクタ.
     *
     * @param nyxManager NyxManager
     * @param simpleTemplate SimpleJdbcTemplate
     * @param namedTemplate NamedParameterJdbcTemplate
     */
    protected SsoSiteDao(NyxManager nyxManager,
        SimpleJdbcTemplate simpleTemplate,
        NamedParameterJdbcTemplate namedTemplate) {
        super(simpleTemplate, namedTemplate);

        this.nyxManager = nyxManager;
        //ResultSetとJavaBeanのマッピング
        siteMapper = new DefaultParameterizedRowMapper<Site>() {
            @Override
            public Site mapRow(ResultSet rs, int rowNum) throws SQLException {
                Site ret = new Site();
                mapRow(ret, rs, rowNum);
                ret.setSiteId(rs.getLong("site_id"));
                ret.setSiteName(rs.getString("site_name"));
                ret.setSiteType(rs.getString("site_type"));
                ret.setSiteProtocol(rs.getString("site_protocol"));
                ret.setSiteHost(rs.getString("site_host"));
                ret.setSitePort(rs.getInt("site_port"));
                ret.setSitePath(rs.getString("site_path"));
                ret.setSitePriority(rs.getInt("site_priority"));
                // Every mapped row overwrites the cache entry for its site_id, so any query
                // through siteMapper refreshes the cache, not only loadSite.
                cashe.put(ret.getSiteId(), ret);
                return ret;
            }
        };
    }

    /*
     * 値を読み込みます(キャッシュにあればキャッシュの値を返す).
     *
     * @param siteId 読込Key
     * @return 読込値
     */
    public Site loadSite(long siteId) {
        // A cache hit returns the stored Site without reading m_site or m_site_param again. Rows
        // changed in the database afterwards are not seen until clearCashe or a new mapping of
        // that row.
        if (cashe.containsKey(siteId)) {
            return cashe.get(siteId);
        }

        //実際の読込処理
        Site ret = simpleTemplate.queryForObject("select * from m_site where site_id=?", siteMapper, siteId);

        // The mapper has already cached ret by this point. The parameters are added to the map
        // returned by ret.getParam(), keyed by field name, so a later row with the same field name
        // replaces an earlier one.
        List<Ext> param = simpleTemplate.query("select * from m_site_param where site_id=?", extMapper, siteId);
        Map<String, Ext> paramMap = ret.getParam();
        for (Ext p : param) {
            paramMap.put(p.getFieldName(), p);
        }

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
    public List<Site> loadSite(int offset, int limit, ConditionList conditions) throws SQLException {
        //キーを取得
        List<Long> ids = loadLong("site_id", "m_site", conditions, offset, limit, "site_name");
        // No matching ids gives a new empty list.
        if (ids.size() <= 0) {
            return new ArrayList<Site>();
        }

        //キーからJavaBeanに変換
        List<Site> ret = new ArrayList<Site>();
        // ids arrive ordered by site_name, and each is resolved through loadSite, so cached sites
        // cost no query.
        for (Long i : ids) {
            ret.add(loadSite(i.longValue()));
        }
        return ret;
    }

    /**
     * 値を保存します.
     *
     * @param site 保存対象
     */
    public void saveSite(Site site) throws SQLException {
        // All site columns are overwritten from the bean. A positive count means the site_id
        // existed.
        int r = namedTemplate.update(
            "update m_site set site_name=:siteName "
            + ",site_type=:siteType "
            + ",site_protocol=:siteProtocol "
            + ",site_host=:siteHost "
            + ",site_port=:sitePort "
            + ",site_path=:sitePath "
            + ",site_priority=:sitePriority "
            + "where site_id=:siteId", new BeanPropertySqlParameterSource(site));
        if (r > 0) {
            // Parameters are saved before saveSsoDefault in both the update path and the insert
            // path.
            saveExt("m_site_param", "site_id", site.getSiteId(), site.getParam(), site);
            saveSsoDefault("m_site", "site_id", site.getSiteId(), site);
            return;
        }

        //更新件数が0件の場合挿入
        //Keyに挿入時にネクストシーケンスを取得
        long seq = nextSequence("m_site_site_id_seq");
        // The new id is written into the caller's Site before the insert, so the inserted row, the
        // parameter rows and saveSsoDefault all use it.
        site.setSiteId(seq);
        namedTemplate.update("insert into m_site(site_id, "
            + "site_name, site_type, site_protocol, site_host, site_port, site_path"
            + ", site_priority) "
            + "values(:siteId, "
            + ":siteName, :siteType, :siteProtocol, :siteHost, :sitePort"
            + ", :sitePath, :sitePriority)",
            new BeanPropertySqlParameterSource(site));
        saveExt("m_site_param", "site_id", site.getSiteId(), site.getParam(), site);
        saveSsoDefault("m_site", "site_id", site.getSiteId(), site);
    }

    /**
     * 値を削除します.
     *
     * @param site_id 削除キー
     */
    public void deleteSite(long site_id) {
        //外部キーで関連付けられているテーブルから先に削除
        //削除
        simpleTemplate.update("delete from m_portal_menu_user where site_id=?", site_id);
        // m_portal_menu_user and m_site_param are cleared before m_site. A site_id with no rows
        // simply deletes nothing in each statement.
        simpleTemplate.update("delete from m_site_param where site_id=?", site_id);
        simpleTemplate.update("delete from m_site where site_id=?", site_id);
    }

    /**
     * 画面の高速化の為に表示項目をキャシュしています、このメソッドでキャッシュの値をクリアします.
     */
    public void clearCashe() {
        // Emptying the map makes each following loadSite query the database again.
        cashe.clear();
    }

    /**
     * DBがDerbyかどうかを判定します.
     *
     * @return Derbyの場合true
     * @throws SQLException 判定エラー時
     */
    public boolean isDerby() throws SQLException {
        Map<String, Setting> nyx = nyxManager.loadSetting();
        // Any type other than postgresql counts as Derby. sso_jdbc_type must be present in the
        // settings, or getValue throws a NullPointerException.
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
