/*
 * Answers forum permission and visibility questions for the current request's user, and records
 * last-update and read state. It queries forum tables through the application manager inherited
 * from SwcWeb. Owner and member checks count rows in a link table that match an id and
 * getRemoteUser(), and the load methods fetch one row as a map. The add, edit and view checks
 * combine these: they start from a default, let status and mode columns of the loaded rows
 * withdraw permission, and finally let ownership grant it. NForumInitTag calls init with the
 * request and context before any of these queries run.
 */
package jp.valsarel.pkg.common.taglib.db.forum;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jp.valsarel.NyxException;
import jp.valsarel.pkg.swc.db.SwcWeb;

public class ForumWeb extends SwcWeb{
	@Override
	public void init(HttpServletRequest p_request, ServletContext p_context) throws NyxException, IOException {
		super.init(p_request, p_context);
	}

	/**
	 * カテゴリ編集が許可されているか。
	 * @param category_id
	 * @return
	 */
	public boolean isCategoryOwner(int category_id){
		// True when at least one forum_category_owner row pairs category_id with the remote user;
		// duplicate rows still give true, and the whole row set is fetched only to be counted.
		List<Map<String, Object>> ret = getAppManager().loadList("select * from forum_category_owner where category_id=? and user_id=?"
				,new Object[]{category_id,getRemoteUser()});
		return ret.size() > 0;
	}

	/**
	 * フォーラム編集が許可されているか
	 * @param forum_id
	 * @return
	 */
	public boolean isForumOwner(int forum_id){
		// The same row-count test as isCategoryOwner, against forum_forum_owner; the member and
		// topic checks below follow the same shape.
		List<Map<String, Object>> ret = getAppManager().loadList("select * from forum_forum_owner where forum_id=? and user_id=?"
				,new Object[]{forum_id,getRemoteUser()});
		return ret.size() > 0;
	}

	/**
	 * フォーラムのメンバかどうか
	 * @param forum_id
	 * @return
	 */
	public boolean isForumMember(int forum_id){
		List<Map<String, Object>> ret = getAppManager().loadList("select * from forum_forum_member where forum_id=? and user_id=?"
				,new Object[]{forum_id,getRemoteUser()});
		return ret.size() > 0;
	}

	/**
	 * トピックの編集が許可されているか
	 * @param topic_id
	 * @return
	 */
	public boolean isTopicOwner(int topic_id){
		List<Map<String, Object>> ret = getAppManager().loadList("select * from forum_topic_owner where topic_id=? and user_id=?"
				,new Object[]{topic_id,getRemoteUser()});
		return ret.size() > 0;
	}

	/**
	 * トピックのメンバかどうか
	 * @param topic_id
	 * @return
	 */
	public boolean isTopicMember(int topic_id){
		List<Map<String, Object>> ret = getAppManager().loadList("select * from forum_topic_member where topic_id=? and user_id=?"
				,new Object[]{topic_id,getRemoteUser()});
		return ret.size() > 0;
	}

	/**
	 * 情報を取得 - カテゴリ
	 * @param category_id
	 * @return
	 */
	public Map<String, Object> loadTopicMember(int category_id){
		// Reads the forum_category row for category_id, the same single-row lookup that loadForum,
		// loadTopic and loadPost perform on their own tables.
		Map<String, Object> ret = getAppManager().loadMap("select * from forum_category where category_id=?"
				,new Object[]{category_id});
		return ret;
	}

	/**
	 * 情報を取得 - フォーラム
	 * @param forum_id
	 * @return
	 */
	public Map<String, Object> loadForum(int forum_id){
		Map<String, Object> ret = getAppManager().loadMap("select * from forum_forum where forum_id=?"
				,new Object[]{forum_id});
		return ret;
	}

	/**
	 * 情報を取得 - トピック
	 * @param topic_id
	 * @return
	 */
	public Map<String, Object> loadTopic(int topic_id){
		Map<String, Object> ret = getAppManager().loadMap("select * from forum_topic where topic_id=?"
				,new Object[]{topic_id});
		return ret;
	}

	/**
	 * 情報を取得 - 投稿
	 * @param post_id
	 * @return
	 */
	public Map<String, Object> loadPost(int post_id){
		Map<String, Object> ret = getAppManager().loadMap("select * from forum_post where post_id=?"
				,new Object[]{post_id});
		return ret;
	}

	/**
	 * フォーラム追加(破棄)が許可されているかどうか
	 * - オーナーであること。
	 * @return
	 */
	public boolean isForumAddUser(int category_id){
		// Only category ownership counts here; forum status and membership are not read.
		return isCategoryOwner(category_id);
	}

	/**
	 * トピック追加(破棄)が許可されているかどうか
	 * - オーナーであること。
	 * @return
	 */
	public boolean isTopicAddUser(int forum_id,int topic_id){
		// Starts permissive; each rule below can only clear ret and the final owner line can only
		// set it, so the owner override must stay last. Example: forum_status "viewonly" with a
		// forum owner gives true; a user who is neither owner nor member, with topic_newmode
		// "member", gives false.
		boolean ret = true;
		boolean own = isForumOwner(forum_id);
		boolean mem = isForumMember(forum_id);
		Map<String, Object> forum = loadForum(forum_id);
		Map<String, Object> topic = loadTopic(topic_id);

		// フォーラムステータス
		ret = "viewonly".equals(forum.get("forum_status"))?false:ret; // 閲覧のみ..."viewonly"
		ret = "hidden".equals(forum.get("forum_status"))?false:ret; // 非表示のための状態値..."hidden"

		// トピックに対してフォーラムの状態 -- ロードする情報は トピック
		ret = "owner".equals(topic.get("topic_newmode"))?false:ret; // オーナーのみ追加許可
		// mem is forum membership here, so a forum member passes the member-only rule.
		ret = !mem && "member".equals(topic.get("topic_newmode"))?false:ret; // メンバのみ追加許可

		// 最後にオーナーが上書き
		ret = own ?true:ret;
		return ret;
	}

	/**
	 * 投稿(返信)追加(破棄)が許可されているかどうか
	 * - オーナーもしくはメンバ(投稿はオーナーメンバで)であること。
	 * @return
	 */
	public boolean isPostAddUser(int topic_id){
		// Uses the same clear-then-override pattern as isTopicAddUser, but keyed on topic
		// ownership and membership; the owner-only rule reads topic_newmode while the member-only
		// rule reads post_newmode.
		boolean ret = true;
		boolean own = isTopicOwner(topic_id);
		boolean mem = isTopicMember(topic_id);
		Map<String, Object> topic = loadTopic(topic_id);

		// トピックステータス
		ret = "viewonly".equals(topic.get("topic_status"))?false:ret; // 閲覧のみ..."viewonly"
		ret = "hidden".equals(topic.get("topic_status"))?false:ret; // 非表示のための状態値..."hidden"

		// トピックに対して 状態 -- ロードする情報は トピック
		ret = "owner".equals(topic.get("topic_newmode"))?false:ret; // オーナーのみ追加許可
		// Example: post_newmode "member" with mem false clears ret, but a true isTopicOwner result
		// then restores it.
		ret = !mem && "member".equals(topic.get("post_newmode"))?false:ret; // メンバのみ追加許可

		// 最後にオーナーが上書き
		ret = own ?true:ret;
		return ret;
	}

	/**
	 * フォーラム 編集が許可されているかどうか
	 * - フォーラム オーナー(category or forum)であること
	 * @return
	 */
	public boolean isForumEditUser(int category_id,int forum_id){
		// Defaults to false, unlike the add and view checks, and reads no status or mode column.
		boolean ret = false;
		boolean catOwn = isCategoryOwner(category_id);
		boolean forOwn = isForumOwner(forum_id);
		// True when the user owns either the category or the forum.
		ret = !catOwn && !forOwn ?ret:true;
		return ret;
	}

	/**
	 * トピック 編集が許可されているかどうか
	 * - フォーラム or トピック オーナー(forum or topic)であること
	 * @return
	 */
	public boolean isTopicEditUser(int forum_id, int topic_id) {
		// Status comes from the topic row, but the edit mode comes from the forum's topic_editmode
		// column. Ownership of either the forum or the topic overrides both, so a hidden topic is
		// still editable by its forum owner.
		boolean ret = true;
		boolean forOwn = isForumOwner(forum_id);
		boolean topOwn = isTopicOwner(topic_id);
		boolean mem = isTopicMember(topic_id);
		Map<String, Object> forum = loadForum(forum_id);
		Map<String, Object> topic = loadTopic(topic_id);

		// トピックステータス
		ret = "viewonly".equals(topic.get("topic_status"))?false:ret; // 閲覧のみ..."viewonly"
		ret = "hidden".equals(topic.get("topic_status"))?false:ret; // 非表示のための状態値..."hidden"

		// フォーラムに対してトピックの状態 -- ロードする情報は フォーラム
		ret = "owner".equals(forum.get("topic_editmode"))?false:ret; // オーナーのみ編集許可
		// mem is topic membership, although the mode is read from the forum row.
		ret = !mem && "member".equals(forum.get("topic_editmode"))?false:ret; // メンバのみ編集許可

		// 最後にオーナーが上書き
		ret = !forOwn && !topOwn ?ret:true;
		return ret;
	}

	/**
	 * ポスト(投稿) 編集が許可されているかどうか
	 * - トピック オーナー or 投稿者
	 * @return
	 */
	public boolean isPostEditUser(int topic_id,int post_id){
		// Checks post status, then the topic's post_editmode, then ownership. The "owner" and
		// "user" modes clear ret for everyone, so under them only the topic owner or the post's
		// author ends with true.
		boolean ret = true;
		boolean topOwn = isTopicOwner(topic_id);
		boolean mem = isTopicMember(topic_id);
		Map<String, Object> post = loadPost(post_id);
		// equals is type-sensitive, so user_id must come back as the same type that getRemoteUser
		// returns for an author to match.
		boolean postOwn = post.get("user_id").equals(getRemoteUser());
		Map<String, Object> topic = loadTopic(topic_id);

		// ポストステータス 編集は不可だがレス（返信）は可能
		ret = "viewonly".equals(post.get("post_status"))?false:ret; // 閲覧のみ..."viewonly"
		ret = "hidden".equals(post.get("post_status"))?false:ret; // 非表示のための状態値..."hidden"

		// トピックに対して投稿の状態 -- ロードする情報は トピック
		ret = "owner".equals(topic.get("post_editmode"))?false:ret; // オーナーのみ編集許可
		ret = "user".equals(topic.get("post_editmode"))?false:ret; // 所有者のみ編集許可
		ret = !mem && "member".equals(topic.get("post_editmode"))?false:ret; // メンバのみ編集許可

		// 最後にトピックのオーナーと投稿者が上書き
		ret = !topOwn && !postOwn ?ret:true;
		return ret;
	}

	// --------------------------------------------------------------------------------
	// 取得

	/**
	 * フォーラムを表示するか？
	 * - フォーラムが非表示("hidden")ではないこと
	 * - フォーラムがメンバ限定（閲覧："member"）でないこと。
	 * @return
	 */
	public boolean isForumViewUser(int category_id,int forum_id){
		// Refuses hidden forums and, for non-members, member-only forums; owning the category or
		// the forum then restores visibility. forum_viewmode "member" with mem true stays visible.
		boolean ret = true;
		boolean catOwn = isCategoryOwner(category_id);
		boolean forOwn = isForumOwner(forum_id);
		boolean mem = isForumMember(forum_id);
		Map<String, Object> forum = loadForum(forum_id);

		// 非表示
		ret = "hidden".equals(forum.get("forum_status")) ?false:ret;

		// フォーラムに対して 状態 -- ロードする情報は フォーラム
		ret = !mem && "member".equals(forum.get("forum_viewmode")) ?false:ret; // メンバのみ閲覧許可

		// 最後にオーナーが上書き
		ret = !catOwn && !forOwn ?ret:true;
		return ret;
	}

	/**
	 * トピックを表示するか？
	 * - トピックが非表示("hidden")ではないこと
	 * - トピックがメンバ限定（閲覧："member"）でないこと。
	 * @return
	 */
	public boolean isTopicViewUser(int forum_id,int topic_id){
		// Mirrors isForumViewUser one level down: topic_status and topic_viewmode come from the
		// topic row, membership is topic membership, and forum or topic ownership is the override.
		boolean ret = true;
		boolean forOwn = isForumOwner(forum_id);
		boolean topOwn = isTopicOwner(topic_id);
		boolean mem = isTopicMember(topic_id);
		Map<String, Object> topic = loadTopic(topic_id);
		// 非表示
		ret = "hidden".equals(topic.get("topic_status")) ?false:ret;

		// トピックに対して 状態 -- ロードする情報は トピック
		ret = !mem && "member".equals(topic.get("topic_viewmode")) ?false:ret; // メンバのみ閲覧許可

		// 最後にオーナーが上書き
		ret = !forOwn && !topOwn ?ret:true;
		return ret;
	}

	/**
	 * 投稿を表示するか？
	 * - 投稿が非表示("hidden")ではないこと
	 * @return
	 */
	public boolean isPostViewUser(int topic_id,int post_id){
		// Only a hidden post_status refuses; the topic owner and the post's author still see the
		// post through the final override.
		boolean ret = true;
		boolean topOwn = isTopicOwner(topic_id);
		Map<String, Object> post = loadPost(post_id);
		boolean postOwn = post.get("user_id").equals(getRemoteUser());

		// 投稿者が自分のものは非表示(hidden)でも表示
		ret = "hidden".equals(post.get("post_status")) ?false:ret;

		// 最後にオーナーが上書き
		ret = !topOwn && !postOwn ?ret:true;
		return ret;
	}

	/**
	 * 未閲覧の未読があるか
	 * @return
	 */
	public boolean isViewPostForTopic(int topic_id){
		// The left join keeps the topic's forum_post rows that have no 'view' record for this user
		// (p2.post_id is null). Any such row means at least one unread post; a topic with no posts
		// gives false.
		List<Map<String, Object>> ret = getAppManager().loadList("select p1.post_id as post_id from forum_post p1 left join (select post_id from forum_post_viewinfo where user_id=? and view_status='view' ) p2 on (p1.post_id=p2.post_id) where p2.post_id is null and p1.topic_id=?"
				,new Object[]{getRemoteUser(),topic_id});
		return ret.size() > 0;
	}

	/**
	 * 未閲覧の未読があるか
	 * @return
	 */
	public boolean isViewPostForForum(int forum_id){
		// Applies the same unread-post subquery across all topics, joined to forum_topic to keep
		// those whose forum_id matches; true if any topic of the forum has an unread post.
		List<Map<String, Object>> ret = getAppManager().loadList("select t.topic_id, p.post_id from forum_topic t, (select p1.topic_id as topic_id, p1.post_id as post_id from forum_post p1 left join (select post_id from forum_post_viewinfo where user_id=? and view_status='view' ) p2 on (p1.post_id=p2.post_id) where p2.post_id is null) p where t.topic_id=p.topic_id and forum_id=?"
				,new Object[]{getRemoteUser(),forum_id});
		return ret.size() > 0;
	}

	/**
	 * 最終更新者を登録 - フォーラム
	 */
	public void updateForumLastUpUser(int forum_id){
		// now() is evaluated by the database, so the timestamp is the database server's, while the
		// user id comes from the request.
		getAppManager().update("update forum_forum set last_update=now(), last_update_user_id=? where forum_id=?"
				,new Object[]{getRemoteUser(),forum_id});
	}

	/**
	 * 最終更新者を登録 - トピック
	 */
	public void updateTopicLastUpUser(int topic_id){
		getAppManager().update("update forum_topic set last_update=now(), last_update_user_id=? where topic_id=?"
				,new Object[]{getRemoteUser(),topic_id});
	}

	/**
	 * 閲覧として情報を登録
	 */
	public void updatePostViewInfo(int topic_id){
		// Marks every post of the topic for the remote user. Each post's existing viewinfo row is
		// deleted before the insert, so repeated calls leave one row per post and user rather than
		// duplicates. Each post costs two statements, and posts added after this list is read stay
		// unread.
		List<Map<String, Object>> list = getAppManager().loadList("select post_id from forum_post where topic_id=?"
				,new Object[]{topic_id});
		for(Map<String, Object> map :list){
			getAppManager().update("delete from forum_post_viewinfo where post_id=? and user_id=?"
					,new Object[]{map.get("post_id"),getRemoteUser()});
			getAppManager().update("insert into forum_post_viewinfo(post_id, user_id) values(?, ?)"
					,new Object[]{map.get("post_id"),getRemoteUser()});
		}
	}
}
