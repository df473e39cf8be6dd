<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Example of the application database tags and the forum tags (README "Application database"):
     creates the forum tables once (category 1 owned by admin, forum 1, topic 1), adds a post to
     topic 1, lists the posts and shows what the forum tags allow the logged-in user. --%>
<nyx:html title="フォーラム">
<nyx:header/>
<nyx:body>
<nyx:transaction commit="true">
	<nyx:initdb checksql="select count(*) from forum_post_viewinfo" initsql="
		create table forum_category(category_id int primary key, category_name varchar(200));
		create table forum_category_owner(category_id int, user_id varchar(200));
		create table forum_forum(forum_id int primary key, category_id int, forum_name varchar(200), forum_status varchar(20), forum_viewmode varchar(20), topic_editmode varchar(20), last_update timestamp, last_update_user_id varchar(200));
		create table forum_forum_owner(forum_id int, user_id varchar(200));
		create table forum_forum_member(forum_id int, user_id varchar(200));
		create table forum_topic(topic_id int primary key, forum_id int, topic_name varchar(200), topic_status varchar(20), topic_newmode varchar(20), topic_viewmode varchar(20), post_newmode varchar(20), post_editmode varchar(20), last_update timestamp, last_update_user_id varchar(200));
		create table forum_topic_owner(topic_id int, user_id varchar(200));
		create table forum_topic_member(topic_id int, user_id varchar(200));
		create table forum_post(post_id int primary key, topic_id int, user_id varchar(200), post_status varchar(20), post_text varchar(2000));
		create table forum_post_viewinfo(post_id int, user_id varchar(200), view_status varchar(20) default 'view');
		insert into forum_category values(1, 'カテゴリ');
		insert into forum_category_owner values(1, 'admin');
		insert into forum_forum(forum_id, category_id, forum_name) values(1, 1, 'フォーラム');
		insert into forum_topic(topic_id, forum_id, topic_name) values(1, 1, 'トピック')"/>
	<c:if test="${not empty param.post_id}">
	<c:catch var="failed">
		<%-- the writer has read the post; a used post id fails the second statement and rolls back the first --%>
		<nyx:sql update="true" to="read" st="insert into forum_post_viewinfo(post_id, user_id) values(?, ?)">
			<nyx:param type="integer" val="${param.post_id}"/><nyx:paramselfid/>
		</nyx:sql>
		<nyx:sql update="true" to="added" st="insert into forum_post(post_id, topic_id, user_id, post_status, post_text) values(?, 1, ?, ?, ?)">
			<nyx:param type="integer" val="${param.post_id}"/><nyx:paramselfid/>
			<nyx:param val="${param.post_status}"/><nyx:param val="${param.post_text}"/>
		</nyx:sql>
	</c:catch>
	</c:if>
</nyx:transaction>
<c:if test="${not empty failed}"><div id="failed">投稿できません: <c:out value="${failed.message}"/></div></c:if>
<nyx:transaction>
	<nyx:sql to="posts" st="select post_id, user_id, post_status, post_text from forum_post where topic_id=? order by post_id">
		<nyx:param type="integer" val="1"/>
	</nyx:sql>
</nyx:transaction>
<nyx:table>
	<nyx:tr><nyx:th>番号</nyx:th><nyx:th>投稿者</nyx:th><nyx:th>本文</nyx:th></nyx:tr>
	<c:forEach items="${posts}" var="p">
	<nyx:tr>
		<nyx:td>${p.post_id}</nyx:td>
		<nyx:td><c:out value="${p.user_id}"/></nyx:td>
		<nyx:td><nyx:isstike status="${p.post_status}">(<c:out value="${p.post_status}"/>) </nyx:isstike><c:out value="${p.post_text}"/></nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<nyx:isforumadd category_id="1"><div id="noadd">フォーラムを追加できません</div></nyx:isforumadd>
<nyx:isforumedit category_id="1" forum_id="1"><div id="noedit">フォーラムを編集できません</div></nyx:isforumedit>
<nyx:isviewpostforforum forum_id="1"><div id="allread">未読の投稿はありません</div></nyx:isviewpostforforum>
<nyx:form id="f">
	<nyx:text id="post_id"/>
	<nyx:select id="post_status">
		<nyx:option value="view" text="公開"/><nyx:option value="viewonly" text="閲覧のみ"/><nyx:option value="hidden" text="非表示"/>
	</nyx:select>
	<nyx:text id="post_text"/>
	<nyx:button id="b" value="投稿" onclick="document.forms['f'].submit();"/>
</nyx:form>
</nyx:body>
</nyx:html>
