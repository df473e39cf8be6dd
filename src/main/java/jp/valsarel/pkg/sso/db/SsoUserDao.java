/*
 * Reads, pages, saves and deletes user records and their related rows (extension fields, context
 * links, user and context access entries) through the JDBC templates inherited from BaseDao. Users
 * loaded from the database are kept in a per-instance HashMap keyed by user id. The user row
 * mapper fills that map, and loadUser reads it first, so repeated loads return one shared object
 * until deleteUser or clearCashe drops it. The access-checked loadUser hands out a masked private
 * copy when the Access check fails, and saveUser refuses such copies through their session-disable
 * flag. Paging runs in SQL on PostgreSQL and in memory otherwise, chosen by the sso_jdbc_type
 * setting.
 */
package jp.valsarel.pkg.sso.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valsarel.common.db.Access;
import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.DefaultParameterizedRowMapper;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.db.model.ContextLink;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class SsoUserDao extends BaseDao {
    /**
     * Settings source, read only to pick the database type in isDerby and isPostgreSQL.
     */
    private NyxManager nyxManager;
    /**
     * 非公開情報表示用
     */
    public static final String DESABLE_TEXT = "[ 非公開情報 ]";
    /**
     * フィールド公開範囲、公開を表す文字列
     */
    public static final String OPEN = "open";

    /**
     * User用RowMapper(userExtがセットされない)
     */
    private ParameterizedRowMapper<User> userMapper;
    /**
     * ContextLink用RowMapper
     */
    private ParameterizedRowMapper<ContextLink> contextLinkMapper;

    /**
     * Used only by deleteUser, to remove the user's portal menu before the user rows.
     */
    private SsoPortalMenuDao ssoPortalMenuDao;

    /**
     * DAO作成用コンストラクタ、DB接続情報を渡す
     *
     * @param nyxManager 設定管理
     * @param simpleTemplate ユーザ系情報DB用
     * @param namedTemplate ユーザ系情報DB用(名前付きパラメータ)
     * @param ssoPortalMenuDao ポータルメニューDAO
     */
    protected SsoUserDao(final NyxManager nyxManager, final SimpleJdbcTemplate simpleTemplate, final NamedParameterJdbcTemplate namedTemplate, final SsoPortalMenuDao ssoPortalMenuDao) {
        super(simpleTemplate, namedTemplate);
        this.nyxManager = nyxManager;
        this.ssoPortalMenuDao = ssoPortalMenuDao;

        // Maps one m_user row and also registers the object in the cache, so every query run with
        // this mapper replaces the cached entry for that id.
        this.userMapper = new DefaultParameterizedRowMapper<User>() {
            @Override
            public User mapRow(ResultSet rs, int rowNum) throws SQLException {
                User ret = new User();
                mapRow(ret, rs, rowNum);
                ret.setUserId(rs.getString("user_id"));
                ret.setUserName(rs.getString("user_name"));
                ret.setPasswd(rs.getString("passwd"));
                ret.setUserType(rs.getString("user_type"));
                ret.setModificationId(rs.getString("modification_id"));
                ret.setModificationValue(rs.getString("modification_value"));
                // getInt gives 0 when the column is SQL NULL, so a missing uid or gid reads as 0.
                ret.setUnixUid(rs.getInt("unix_uid"));
                ret.setUnixGid(rs.getInt("unix_gid"));
                ret.setUnixGname(rs.getString("unix_gname"));

                // The same instance is filled with ext, context and access entries afterwards in
                // loadUser, so the cached object ends up complete.
                cashe.put(ret.getUserId(), ret);

                return ret;
            }
        };

        // Takes only the three context columns and, unlike userMapper, caches nothing.
        this.contextLinkMapper = new DefaultParameterizedRowMapper<ContextLink>() {
            @Override
            public ContextLink mapRow(ResultSet rs, int rowNum) throws SQLException {
                ContextLink ret = new ContextLink();
                ret.setContextCode(rs.getInt("context_code"));
                ret.setContextType(rs.getString("context_type"));
                ret.setContextName(rs.getString("context_name"));

                return ret;
            }
        };
    }


    /* ------------------------------------------------------------------ SSO_USER */
    private Map<String, User> cashe = new HashMap<String, User>();


    /**
     * 実ユーザを返す、アクセス権がない項目は非公開表示にする、Cacheも更新される
     *
     * @param userId
     * @param access
     * @return
     */
    public User loadUser(String userId, Access access) {
        // The returned object may be the cached instance, so a masked user is reloaded into a
        // private object before the masking below.
        User user = loadUser(userId);
        // getExtValue adds an empty self entry when the user has none, and its field-modify value
        // is then not OPEN, so a user without a self row is fully masked when access is denied.
        Ext selfExt = getExtValue(user, "self");

        boolean disable = !access.canAccess(user);
        // Mask a private reload of the user, so the cached instance keeps its real values.
        if (disable) {
            // The reload runs userMapper, which puts the new object into the cache; removing it
            // and restoring the earlier entry keeps the cache holding the unmasked user. When
            // there was no earlier entry, for example after a query error, nothing is restored.
            User cached = cashe.remove(userId);
            user = loadUser(userId);
            cashe.remove(userId);
            if (cached != null) {
                cashe.put(userId, cached);
            }
            // Re-read from the private copy, so the masking below edits only that copy's entries.
            selfExt = getExtValue(user, "self");
        }
        // saveUser checks this flag, so a masked object passed back for saving is ignored.
        user.setSessionDisable(disable);

        boolean allDesable = false;
        // Example: access denied and self field-modify "open" keeps id and name visible; any other
        // value, including null, hides both and marks every ext field.
        if (disable && !OPEN.equals(selfExt.getFieldModify())) {
            user.setUserId(DESABLE_TEXT);
            user.setUserName(DESABLE_TEXT);
            allDesable = true;
        }

        Map<String, Ext> exts = user.getExt();
        for (String fn : exts.keySet()) {
            Ext ex = exts.get(fn);
            // && binds before ||, so an ext is masked when the whole user is hidden, or when
            // access is denied and that field is not open. Example: denied, self open, "mail"
            // private gives a masked mail, while an open "tel" is kept.
            if (allDesable || disable && !OPEN.equals(ex.getFieldModify())) {
                ex.setSessionDisable(true);
                ex.setFieldValue(DESABLE_TEXT);
            }
        }

        Set<AccessUser> auSet = user.getAccessUser();
        for (AccessUser a : auSet) {
            auSet.add(a);

            if (!disable) {
                continue;
            }
            // Verifier names are hidden whenever access is denied, whatever the self setting.
            a.setVerifyUserName(DESABLE_TEXT);
        }

        return user;
    }

    /**
     * 有効な実ユーザを返す、Cacheも更新される
     *
     * @param userId
     * @return
     */
    public User loadUser(String userId) {
        // A null id returns null without touching the cache or the database.
        if (userId == null) {
            return null;
        }
        // A hit returns the shared cached object, so changes made by a caller show up in every
        // later load of that id.
        if (cashe.containsKey(userId)) {
            return cashe.get(userId);
        }

        User ret = null;
        try {
            List<Ext> ext = simpleTemplate.query("select * from m_user_ext where user_id=?", extMapper, userId);
            List<ContextLink> contextLink = simpleTemplate.query("select * from (select c.* from m_context_user cu left join m_context c on (cu.context_code=c.context_code) where cu.user_id=? and c.enable='t') context ", contextLinkMapper, userId);
            List<AccessUser> accessUser = simpleTemplate.query("select a.*, u.user_name as verify_user_name from m_user_access_user a left join m_user u on (a.verify_user_id=u.user_id) where a.user_id=?", accessUserMapper, userId);
            List<AccessContext> accessContext = simpleTemplate.query("select a.*, c.context_name as verify_context_name from m_user_access_context a left join m_context c on (a.verify_context_code=c.context_code) where a.user_id=?", accessContextMapper, userId);
            // queryForObject expects exactly one row, so an unknown id throws and reaches the
            // catch below.
            ret = simpleTemplate.queryForObject("select * from m_user where user_id=?", userMapper, userId);

            Map<String, Ext> extMap = ret.getExt();
            for (Ext ex : ext) {
                // Ext entries are keyed by field name; a later row with the same name replaces an
                // earlier one.
                extMap.put(ex.getFieldName(), ex);
            }

            Set<ContextLink> clSet = ret.getContextLink();
            for (ContextLink c : contextLink) {
                clSet.add(c);
            }

            Set<AccessUser> auSet = ret.getAccessUser();
            for (AccessUser a : accessUser) {
                auSet.add(a);
            }

            Set<AccessContext> ac = ret.getAccessContext();
            for (AccessContext a : accessContext) {
                ac.add(a);
            }
        } catch (Exception e) {
            // Any failure, including an unknown id, yields a bare User holding only the id. This
            // fallback is not cached, so the next call queries again.
            ret = new User();
            ret.setUserId(userId);
        }

        return ret;
    }


    /**
     * 実ユーザ情報のリストを返す
     * @param offset
     * @param limit
     * @param conditions
     * @return
     * @throws SQLException
     */
    public List<User> loadUser(final int offset, final int limit, ConditionList conditions) throws SQLException {
        List<String> ids = loadUserIds(offset, limit, conditions);
        // No matching ids gives an empty list without loading anything.
        if (ids.size() <= 0) {
            return new ArrayList<User>();
        }

        List<User> ret = new ArrayList<User>();

        // The Access from the conditions decides the masking of each user, so the list can mix
        // real and masked users.
        Access access = conditions.getAccess();

        for (String i : ids) {
            User u = loadUser(i, access);   // 全情報が取得される
            ret.add(u);
        }

        return ret;
    }


    /**
     * ユーザID一覧を取得
     *
     * @param conditions
     * @return
     * @throws java.sql.SQLException
     */
    public List<String> loadUserIds(ConditionList conditions) throws SQLException {
        // A limit of -1 turns off paging in both branches, since they page only when the limit is
        // positive.
        return loadUserIds(0, -1, conditions);
    }

    /**
     * ユーザID一覧を取得
     *
     * @param offset
     * @param limit
     * @param conditions
     * @return
     * @throws java.sql.SQLException
     */
    public List<String> loadUserIds(final int offset, final int limit, ConditionList conditions) throws SQLException {
        ArrayList<Object> cond = new ArrayList<Object>();

        // cond, filled by genWhereString, is passed as the query arguments for the where clause.
        String where = genWhereString(conditions, cond);

        // PostgreSQL pages in the query; on other databases the matching ids are paged below.
        if (isPostgreSQL()) {
            // The joins give one row per user and context, so distinct collapses a user in several
            // contexts to one id. Ordering by user_id keeps the pages stable.
            return simpleTemplate.query("select distinct user_id from (select u.*,c.context_code,c.context_type,c.context_name from m_user u left join m_context_user cu on (u.user_id=cu.user_id) left join m_context c on (cu.context_code=c.context_code and c.enable='t')) users "
                    + where
                    + " order by user_id"
                    + (limit > 0 ? " offset " + offset + " limit " + limit : ""),
                    new ParameterizedRowMapper<String>() {
                        @Override
                        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return rs.getString("user_id");
                        }
                    }, cond.toArray());
        }

        List<String> ids = simpleTemplate.query("select distinct user_id from (select u.*,c.context_code,c.context_type,c.context_name from m_user u left join m_context_user cu on (u.user_id=cu.user_id) left join m_context c on (cu.context_code=c.context_code and c.enable='t')) users "
                + where
                + " order by user_id",
                new ParameterizedRowMapper<String>() {
                    @Override
                    public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return rs.getString("user_id");
                    }
                }, cond.toArray());
        // In-memory paging example: with 5 ids, offset 3 and limit 10 give subList(3, 5), two ids;
        // offset 7 gives subList(5, 5), an empty list.
        return limit > 0 ? ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size())) : ids;
    }

    /**
     * ContextUserは更新しない
     * @param user
     * @param access
     */
    public void saveUser(User user, Access access) {
        saveUser(user, access, false);
    }

    /**
     * ユーザ情報を保存する、存在すればupdateし、存在しなければinsertする
     *
     * @param user
     * @param access
     * @param saveContextUser trueの場合ContextUserも保存する
     */
    public void saveUser(User user, Access access, boolean saveContextUser) {
        // Returns silently when access is denied or the object came masked from loadUser(userId,
        // access), so placeholder text is never written.
        if (!access.canAccess(user) || user.isSessionDisable()) {
            return;
        }

        // Updates first. BeanPropertySqlParameterSource fills each named parameter from the User
        // getter of the same name, and the unix_gname assignment is included according to
        // txtUtil.getEmpty on the group name.
        int r = namedTemplate.update(
                  "update m_user "
                + "set "
                + "user_name=:userName "
                + ",passwd=:passwd "
                + ",user_type=:userType "
                + ",modification_id=:modificationId "
                + " ,modification_value=:modificationValue "
                + ",unix_uid=:unixUid "
                + ",unix_gid=:unixGid "
                + txtUtil.getEmpty(user.getUnixGname(), ",unix_gname=:unixGname ")
                + "where user_id=:userId"
                , new BeanPropertySqlParameterSource(user)
                );

        // A positive count means the user existed; the related tables are saved and the return
        // skips the insert.
        if (r > 0) {
            saveExt("m_user_ext", "user_id", user.getUserId(), user.getExt(), user);

            saveAccessUser("m_user_access_user", "user_id", user.getUserId(), user.getAccessUser());
            saveAccessContext("m_user_access_context", "user_id", user.getUserId(), user.getAccessContext());
            if (saveContextUser) {
                saveRef("m_context_user", "context_code", "contextCode", "user_id", user.getUserId(), user.getContextLink(), user);
            }

            saveSsoDefault("m_user", "user_id", user.getUserId(), user);
            return;
        }

        // No row matched, so the user is inserted, with the unix_gname column and value chosen by
        // the same getEmpty rule. The saves that follow match the update branch, and neither
        // branch changes the cache.
        namedTemplate.update(
                  "insert into m_user(user_id, user_name, passwd, user_type, modification_id, modification_value, unix_uid, unix_gid" + txtUtil.getEmpty(user.getUnixGname(), ", unix_gname") + ") "
                + "values(:userId, :userName, :passwd, :userType, :modificationId, :modificationValue, :unixUid, :unixGid" + txtUtil.getEmpty(user.getUnixGname(), ", :unixGname") + ")"
                , new BeanPropertySqlParameterSource(user)
                );

        saveExt("m_user_ext", "user_id", user.getUserId(), user.getExt(), user);
        saveAccessUser("m_user_access_user", "user_id", user.getUserId(), user.getAccessUser());
        saveAccessContext("m_user_access_context", "user_id", user.getUserId(), user.getAccessContext());
        if (saveContextUser) {
            saveRef("m_context_user", "context_code", "contextCode", "user_id", user.getUserId(), user.getContextLink(), user);
        }

        saveSsoDefault("m_user", "user_id", user.getUserId(), user);
    }


    /**
     * ユーザ情報を削除する
     *
     * @param userId
     * @param access
     */
    public void deleteUser(String userId, Access access) {
        // Access is checked on the real user from the cache or the database; an unknown id yields
        // a bare User that still goes to canAccess.
        User user = loadUser(userId);
        if (!access.canAccess(user)) {
            return;
        }

        // The portal menu and every table keyed on the user id are cleared before the m_user row
        // itself.
        ssoPortalMenuDao.deletePortalMenu(userId);

        // 代理変更を削除
        simpleTemplate.update("delete from m_user_access_user where user_id=?", userId);
        // コンテキスト代理変更を削除
        simpleTemplate.update("delete from m_user_access_context where user_id=?", userId);
        simpleTemplate.update("delete from m_user_ext where user_id=?", userId);
        simpleTemplate.update("delete from m_context_user where user_id=?", userId);
        simpleTemplate.update("delete from m_context_owner where user_id=?", userId);
        simpleTemplate.update("delete from m_user where user_id=?", userId);
        // Dropped last, so a later load reads the database, finds no row and returns a bare User.
        cashe.remove(userId);
    }


    /* ------------------------------------------------------------------ inner method */

    private Ext getExtValue(User target, String key) {
        // Returns the ext under key, creating and storing an empty one when absent, so the
        // target's map changes even on a read; the field name is set on both paths.
        Map<String, Ext> exts = target.getExt();
        Ext ext = exts.get(key);
        if (ext == null) {
            ext = new Ext();
            exts.put(key, ext);
        }
        ext.setFieldName(key);

        return ext;
    }

    public void clearCashe() {
        // Every later loadUser queries the database again and caches the result anew.
        this.cashe.clear();
    }

    public boolean isDerby() throws SQLException {
        Map<String, Setting> nyx = nyxManager.loadSetting();
        // The sso_jdbc_type entry must exist, because getValue is called on the result of get. The
        // comparison is case-sensitive, so any value other than exactly "postgresql", or null,
        // counts as not PostgreSQL, and isDerby is always the negation of isPostgreSQL.
        final String jdbcType = nyx.get("sso_jdbc_type").getValue();
        return !"postgresql".equals(jdbcType);
    }

    public boolean isPostgreSQL() throws SQLException {
        Map<String, Setting> nyx = nyxManager.loadSetting();
        final String jdbcType = nyx.get("sso_jdbc_type").getValue();
        return "postgresql".equals(jdbcType);
    }
}
