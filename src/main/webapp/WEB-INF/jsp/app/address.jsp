<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- address book (AddressController): search, a user's details (masked where the viewer may not see them), editdo --%>
<c:set var="url" value="${nyx.base_app_url.value}"/>
<c:set var="fields" value="self,email,subemail,telephone,mobaile,sex,birthday,address"/>
<nyx:html title="アドレス帳">
<nyx:header/>
<nyx:body>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}"><c:out value="${status.message}"/></div>
</c:if>
<c:choose>
<c:when test="${param.mode == 'view' && not empty res.user}">
<c:set var="u" value="${res.user}"/>
<nyx:form id="edit" action="${url}/app/address.sv">
	<nyx:hidden name="mode" value="editdo"/>
	<nyx:hidden name="user_id" value="${u.userId}"/>
	<nyx:table>
		<nyx:tr><nyx:th>ID</nyx:th><nyx:td><c:out value="${u.userId}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><c:out value="${u.userName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>グループ</nyx:th><nyx:td>
			<c:forEach items="${u.contextLink}" var="cl"><c:if test="${not empty res.visibleContextType[cl.contextType]}"><c:out value="${cl.contextName}"/> </c:if></c:forEach>
		</nyx:td></nyx:tr>
		<c:forTokens items="${fields}" delims="," var="f">
		<nyx:tr><nyx:th><c:out value="${f}"/></nyx:th><nyx:td>
			<c:choose>
			<c:when test="${res.disable}"><c:out value="${u.ext[f].fieldValue}"/></c:when>
			<c:otherwise>
			<nyx:text id="${f}" value="${u.ext[f].fieldValue}"/>
			<nyx:checkbox id="${f}_check" value="open" then="${u.ext[f].fieldModify}" label="公開"/>
			</c:otherwise>
			</c:choose>
		</nyx:td></nyx:tr>
		</c:forTokens>
		<c:if test="${not res.disable}">
		<nyx:tr><nyx:th>参照を許可するユーザー</nyx:th><nyx:td>
			<nyx:select id="user" multiple="true" size="4">
				<c:forEach items="${u.accessUser}" var="au"><nyx:option value="${au.verifyUserId}" text="${au.verifyUserName}"/></c:forEach>
			</nyx:select>
			<nyx:userchoice id="user_choice" value="選択" targetId="user"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>参照を許可するグループ</nyx:th><nyx:td>
			<nyx:select id="context" multiple="true" size="4">
				<c:forEach items="${u.accessContext}" var="ac"><nyx:option value="${ac.verifyContextCode}" text="${ac.verifyContextName}"/></c:forEach>
			</nyx:select>
			<nyx:contextchoice id="context_choice" value="選択" targetId="context"/>
		</nyx:td></nyx:tr>
		</c:if>
	</nyx:table>
	<c:if test="${not res.disable}">
	<nyx:button id="edit_button" value="変更" onclick="jQuery('#user option, #context option').prop('selected', true);document.forms['edit'].submit();"/>
	</c:if>
</nyx:form>
</c:when>
<c:otherwise>
<nyx:form id="search" action="${url}/app/address.sv">
	<nyx:hidden name="mode" value="searchdo"/>
	名前 <nyx:text id="user_name_search" value="${param.user_name_search}"/>
	グループ <nyx:text id="context_name_search" value="${param.context_name_search}"/>
	<nyx:button id="search_button" value="検索" onclick="document.forms['search'].submit();"/>
</nyx:form>
<c:if test="${param.mode == 'searchdo'}">
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>名前</nyx:th></nyx:tr>
	<c:forEach items="${res.users}" var="u">
	<c:if test="${not empty u}">
	<nyx:tr>
		<nyx:td><a href="<c:url value='/app/address.sv'><c:param name='mode' value='view'/><c:param name='user_id' value='${u.userId}'/></c:url>"><c:out value="${u.userId}"/></a></nyx:td>
		<nyx:td><c:out value="${u.userName}"/></nyx:td>
	</nyx:tr>
	</c:if>
	</c:forEach>
</nyx:table>
<c:url var="page" value="/app/address.sv"><c:param name="mode" value="searchdo"/><c:param name="user_name_search" value="${param.user_name_search}"/><c:param name="context_name_search" value="${param.context_name_search}"/></c:url>
${res.rowcount} 件
<c:if test="${res.offset > 0}"><a href="${page}&amp;offset=${res.offset - res.limit}">前へ</a></c:if>
<c:if test="${res.offset + res.limit < res.rowcount}"><a href="${page}&amp;offset=${res.offset + res.limit}">次へ</a></c:if>
</c:if>
</c:otherwise>
</c:choose>
</nyx:body>
</nyx:html>
