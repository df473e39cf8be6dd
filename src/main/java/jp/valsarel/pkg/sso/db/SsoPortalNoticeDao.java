/*
 * Reads and writes portal notices in m_portal_notice, joining m_user twice so each notice carries
 * the recipient's and the sender's user names. Every read goes through portalNoticeMapper. The
 * condition-based read first fetches matching seq keys through the inherited loadLong over an
 * aliased subquery, then loads each notice by key. Saving tries an update keyed by seq unless
 * forceAdd is set, and otherwise inserts under a fresh value from m_portal_notice_seq, writing
 * that key back into the bean. The database type checks read sso_jdbc_type from the settings held
 * by NyxManager.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.pkg.sso.db.model.PortalNotice;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * SsoPortalNoticeテーブルにアクセスするクラスです。.
 */
public class SsoPortalNoticeDao extends BaseDao {
    /**
     * ResultSetとPortalNoticeのマッピング定義.
     */
    private ParameterizedRowMapper<PortalNotice> portalNoticeMapper;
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
    protected SsoPortalNoticeDao(NyxManager nyxManager,
        SimpleJdbcTemplate simpleTemplate,
        NamedParameterJdbcTemplate namedTemplate) {
        super(simpleTemplate, namedTemplate);

        // Fails fast on a missing NyxManager, which isDerby and isPostgreSQL dereference on every
        // call.
        if (nyxManager == null) {
            throw new NullPointerException("nyxManager is null.");
        }
        this.nyxManager = nyxManager;

        //ResultSetとJavaBeanのマッピング
        portalNoticeMapper = new DefaultParameterizedRowMapper<PortalNotice>() {
            @Override
            public PortalNotice mapRow(ResultSet rs, int rowNum)
                throws SQLException {
                PortalNotice ret = new PortalNotice();
                ret.setSeq(rs.getInt("seq"));
                ret.setUserId(rs.getString("user_id"));
                // user_name and from_user_name come from the two m_user joins; because the joins
                // are left joins, a notice whose user is absent from m_user still maps, with these
                // names null.
                ret.setUserName(rs.getString("user_name"));
                ret.setFromUserId(rs.getString("from_user_id"));
                ret.setFromUserName(rs.getString("from_user_name"));
                ret.setDisplayType(rs.getString("display_type"));
                ret.setDisplayStart(rs.getTimestamp("display_start"));
                ret.setDisplayEnd(rs.getTimestamp("display_end"));
                ret.setDisplayMode(rs.getString("display_mode"));
                ret.setNoticeDate(rs.getTimestamp("notice_date"));
                ret.setReceiveDate(rs.getTimestamp("receive_date"));
                ret.setUrl(rs.getString("url"));
                ret.setTitle(rs.getString("title"));
                ret.setMessage(rs.getString("message"));
                // Only the exact string t maps to true; f, null or any other value gives false.
                // savePortalNotice writes the flags back through the enableToString and
                // enableFromString bean properties.
                ret.setEnableTo("t".equals(rs.getString("enable_to")));
                ret.setEnableFrom("t".equals(rs.getString("enable_from")));
                return ret;
            }
        };
    }

    /**
     * 値を読み込みます.
     *
     * @param user_id 読込Key
     * @return 読込値
     */
    public List<PortalNotice> loadPortalNotice(String user_id, String display_type, Timestamp display_start, Timestamp display_end, String display_mode) {
        // Returns the recipient's notices of one display type and mode whose window covers the
        // given times, in seq order. A null start or end column leaves that side open. For
        // example, a notice with display_start null and display_end at 12:00 matches any
        // display_start argument, as long as the display_end argument is 12:00 or earlier. Passing
        // the same instant for both arguments selects the notices active at that instant.
        List<PortalNotice> ret = simpleTemplate.query(
            "select n.*, u1.user_name, u2.user_name as from_user_name "
            + "from m_portal_notice n "
            + "left join m_user u1 on (n.user_id=u1.user_id) "
            + "left join m_user u2 on (n.from_user_id=u2.user_id) "
            + "where n.user_id=? "
            + "and display_type=? "
            + "and (display_start is null or display_start<=?) "
            + "and (display_end is null or display_end>=?) "
            + "and display_mode=? "
            + "order by seq",
            portalNoticeMapper, new Object[]{txtUtil.nvl(user_id), display_type, display_start, display_end, display_mode});
        return ret;
    }

    /**
     * 値を読み込みます.
     *
     * @param seq 読込Key
     * @return 読込値
     */
    public PortalNotice loadPortalNotice(long seq) {
        // Spring's queryForObject requires exactly one row, so an unknown seq makes it throw
        // rather than return null.
        return simpleTemplate.queryForObject(
            "select n.*, u1.user_name, u2.user_name as from_user_name "
            + "from m_portal_notice n "
            + "left join m_user u1 on (n.user_id=u1.user_id) "
            + "left join m_user u2 on (n.from_user_id=u2.user_id) "
            + "where seq=? ",
            portalNoticeMapper, new Object[]{seq});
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
    public List<PortalNotice> loadPortalNotice(int offset, int limit,
        ConditionList conditions) throws SQLException {
        // The joined select is wrapped as the derived table notice, so the conditions and the seq
        // desc order can refer to user_name and from_user_name as well as to notice columns.
        List<Long> ids = loadLong("seq",
            "(select n.*, u1.user_name, u2.user_name as from_user_name "
            + "from m_portal_notice n "
            + "left join m_user u1 on (n.user_id=u1.user_id) "
            + "left join m_user u2 on (n.from_user_id=u2.user_id) "
            + ") notice ",
            conditions, offset, limit, "seq desc");

        // No matching keys gives a new empty list, not null.
        if (ids.size() <= 0) {
            return new ArrayList<PortalNotice>();
        }

        //キーからJavaBeanに変換
        List<PortalNotice> ret = new ArrayList<PortalNotice>();
        // Each key costs one more query, and the result keeps the seq desc order of ids.
        for (Long i : ids) {
            ret.add(loadPortalNotice(i.longValue()));
        }
        return ret;
    }

    /**
     * 条件を指定してキーを取得します.
     *
     * @return 読込値
     * @throws SQLException 読込例外発生時
     */
    public List<Long> loadPortalNoticeSeq(ConditionList conditions) throws SQLException {
        // Same key query as the paged read, with offset 0 and limit 10000 fixed.
        return loadLong("seq",
            "(select n.*, u1.user_name, u2.user_name as from_user_name "
            + "from m_portal_notice n "
            + "left join m_user u1 on (n.user_id=u1.user_id) "
            + "left join m_user u2 on (n.from_user_id=u2.user_id) "
            + ") notice ",
            conditions, 0, 10000, "seq desc");
    }

    /**
     * nullではない要素のみ保存します.
     *
     * @param notice 保存対象
     */
    public void savePortalNotice(PortalNotice notice) throws SQLException {
        // Equivalent to forceAdd false: update first, and insert only when no row was updated.
        savePortalNotice(notice, false);
    }

    /**
     * insertからupdateへの変換（updateでの更新件数が0の場合にinsert）を行わないinsertを利用できる保存メソッド.
     *
     * @param notice 保存対象
     * @param forceAdd insertのみを行う
     */
    public void savePortalNotice(PortalNotice notice, boolean forceAdd) throws SQLException {
        //forceAddがfalseの場合はまず更新を試みる
        if (!forceAdd) {
            // user_id, from_user_id and both enable flags are always overwritten. Each other
            // column enters the set list through txtUtil.getEmpty, so whether it appears depends
            // on the notice's value. All named parameters are read from the notice's bean
            // properties.
            int r = namedTemplate.update(
                "update m_portal_notice set user_id=:userId "
                + ",from_user_id=:fromUserId"
                + txtUtil.getEmpty(notice.getDisplayType(), ",display_type=:displayType")
                + txtUtil.getEmpty(notice.getDisplayStart(), ",display_start=:displayStart")
                + txtUtil.getEmpty(notice.getDisplayEnd(), ",display_end=:displayEnd")
                + txtUtil.getEmpty(notice.getDisplayMode(), ",display_mode=:displayMode")
                + txtUtil.getEmpty(notice.getNoticeDate(), ",notice_date=:noticeDate")
                + txtUtil.getEmpty(notice.getReceiveDate(), ",receive_date=:receiveDate")
                + txtUtil.getEmpty(notice.getUrl(), ",url=:url")
                + txtUtil.getEmpty(notice.getTitle(), ",title=:title")
                + txtUtil.getEmpty(notice.getMessage(), ",message=:message")
                + ",enable_to=:enableToString "
                + ",enable_from=:enableFromString "
                + "where seq=:seq", new BeanPropertySqlParameterSource(notice));
            // A positive count means a row with this seq existed and was updated, so the insert
            // below is skipped.
            if (r > 0) {
                return;
            }
        }

        //更新件数が0件、またはforceAddがtrueの場合挿入
        long seq = nextSequence("m_portal_notice_seq");
        //Keyに挿入時にネクストシーケンスを取得
        notice.setSeq(seq);
        // Reached when forceAdd is true or when no row had the notice's seq. The notice's seq has
        // already been replaced with the new sequence value, so the caller's object carries the
        // inserted key afterwards, even if it held another seq before. The column list and the
        // values list use the same txtUtil.getEmpty checks in the same order, which keeps them
        // aligned.
        namedTemplate.update("insert into m_portal_notice("
            + "seq, user_id, from_user_id"
            + txtUtil.getEmpty(notice.getDisplayType(), ",display_type")
            + txtUtil.getEmpty(notice.getDisplayStart(), ",display_start")
            + txtUtil.getEmpty(notice.getDisplayEnd(), ",display_end")
            + txtUtil.getEmpty(notice.getDisplayMode(), ",display_mode")
            + txtUtil.getEmpty(notice.getNoticeDate(), ",notice_date")
            + txtUtil.getEmpty(notice.getReceiveDate(), ",receive_date")
            + txtUtil.getEmpty(notice.getUrl(), ",url")
            + txtUtil.getEmpty(notice.getTitle(), ",title")
            + txtUtil.getEmpty(notice.getMessage(), ",message")
            + ", enable_to, enable_from) "
            + "values(:seq, :userId, :fromUserId"
            + txtUtil.getEmpty(notice.getDisplayType(), ", :displayType")
            + txtUtil.getEmpty(notice.getDisplayStart(), ", :displayStart")
            + txtUtil.getEmpty(notice.getDisplayEnd(), ", :displayEnd")
            + txtUtil.getEmpty(notice.getDisplayMode(), ", :displayMode")
            + txtUtil.getEmpty(notice.getNoticeDate(), ", :noticeDate")
            + txtUtil.getEmpty(notice.getReceiveDate(), ", :receiveDate")
            + txtUtil.getEmpty(notice.getUrl(), ", :url")
            + txtUtil.getEmpty(notice.getTitle(), ", :title")
            + txtUtil.getEmpty(notice.getMessage(), ", :message")
            + ", :enableToString, :enableFromString)",
            new BeanPropertySqlParameterSource(notice));
    }

    /**
     * 値を削除します.
     *
     * @param seq 削除キー
     */
    public void deletePortalNotice(Integer seq) {
        //削除
        simpleTemplate.update("delete from m_portal_notice where seq=?", seq);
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
        // Any sso_jdbc_type other than postgresql counts as Derby. The setting must be present,
        // since a missing key gives null from get and a NullPointerException at getValue.
        Map<String, Setting> nyx = nyxManager.loadSetting();
        return !"postgresql".equals(nyx.get("sso_jdbc_type").getValue());
    }

    /**
     * DBがpostgreSQLかどうかを判定します.
     *
     * @return PostgreSQLの場合true
     * @throws SQLException 判定エラー時
     */
    public boolean isPostgreSQL() throws SQLException {
        // Exactly the negation of isDerby for the same settings.
        Map<String, Setting> nyx = nyxManager.loadSetting();
        return "postgresql".equals(nyx.get("sso_jdbc_type").getValue());
    }
}
