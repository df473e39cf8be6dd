<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The database tags' error and type cases on the forum tables of forum.jsp. --%>
<c:if test="${param.m == 'date'}">
<nyx:transaction commit="true">
	<nyx:sql update="true" to="n" st="update forum_forum set last_update=? where forum_id=1">
		<nyx:param type="yyyy/MM/dd HH:mm:ss" val="${param.at}"/>
	</nyx:sql>
</nyx:transaction>
</c:if>
<c:if test="${param.m == 'init'}">
<nyx:transaction commit="true">
	<nyx:sql update="true" to="n" st="insert into forum_post(post_id, topic_id, post_text) values(90, 1, 'init failed')"/>
	<nyx:initdb checksql="select count(*) from forum_no_such_table" initsql="create table forum_no_such_table"/>
</nyx:transaction>
</c:if>
