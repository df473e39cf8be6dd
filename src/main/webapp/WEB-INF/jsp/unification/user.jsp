<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- unified users (UnifiedUserController): search and list with the groups, the add and edit form with the group
	membership (the group choice dialog fills the list; memberships of hidden context types are kept), delete --%>
<nyx:html title="統合ユーザー管理">
<nyx:header/>
<nyx:body>
<div id="header">統合ユーザー管理</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	ID <nyx:text name="id_search" value="${param.id_search}"/>
	名前 <nyx:text name="user_name_search" value="${param.user_name_search}"/>
	グループ <nyx:text name="context_name_search" value="${param.context_name_search}"/>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>名前</nyx:th><nyx:th>グループ</nyx:th><nyx:th>メール</nyx:th><nyx:th>利用期間</nyx:th><nyx:th>利用</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${users}" var="u" varStatus="st">
	<nyx:tr>
		<nyx:td><c:out value="${u.userId}"/></nyx:td>
		<nyx:td><c:out value="${u.userName}"/></nyx:td>
		<nyx:td><c:forEach items="${u.contextLink}" var="cl"><c:if test="${not empty visibleContextType[cl.contextType]}"><c:out value="${cl.contextName}"/><br/></c:if></c:forEach></nyx:td>
		<nyx:td><c:out value="${u.ext.email.fieldValue}"/></nyx:td>
		<nyx:td>${u.verifyStartDay} - ${u.verifyEndDay}</nyx:td>
		<nyx:td>${u.ext.color.fieldValue}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="user_id" value="${u.userId}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="削除" onclick="if(confirm('削除しますか？'))document.forms['r${st.index}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<c:if test="${not empty user}">
<br/>
<nyx:form id="f">
	<nyx:hidden name="mode" value="${param.mode == 'edit' ? 'editdo' : 'adddo'}"/>
	<nyx:table>
		<nyx:tr><nyx:th>ID</nyx:th><nyx:td>
			<c:choose>
			<c:when test="${param.mode == 'edit'}"><nyx:hidden name="user_id" value="${user.userId}"/><c:out value="${user.userId}"/></c:when>
			<c:otherwise><nyx:text name="user_id" value=""/></c:otherwise>
			</c:choose>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><nyx:text name="user_name" value="${user.userName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>パスワード</nyx:th><nyx:td><nyx:password name="password" value=""/> 確認 <nyx:password name="password2" value=""/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>メール</nyx:th><nyx:td><nyx:text name="mail" value="${email}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>グループ</nyx:th><nyx:td>
			<nyx:select id="context_sel" name="context" multiple="true" size="5">
			<c:forEach items="${user.contextLink}" var="cl"><c:if test="${not empty visibleContextType[cl.contextType]}"><nyx:option value="${cl.contextCode}" then="${cl.contextCode}" text="${cl.contextName}"/></c:if></c:forEach>
			</nyx:select>
			<c:forEach items="${user.contextLink}" var="cl"><c:if test="${empty visibleContextType[cl.contextType]}"><nyx:hidden name="context_hidden" value="${cl.contextCode}"/></c:if></c:forEach>
			<nyx:contextchoice id="context_choice" targetId="context_sel" value="グループ選択" nested="true"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${user.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${user.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${user.enable}"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="var f=document.forms['f'];for(var i=0;i<f.context.options.length;i++)f.context.options[i].selected=true;f.submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
