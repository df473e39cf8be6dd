<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- kernel settings (BaseSettingController): the settings table, and the database operations --%>
<nyx:html title="カーネル設定">
<nyx:header/>
<nyx:body>
<div id="header">カーネル設定</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:table>
	<nyx:tr><nyx:th>データベース</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forTokens items="sso,ca,app" delims="," var="db">
	<nyx:tr>
		<nyx:td>${db}</nyx:td>
		<nyx:td>
			<nyx:form id="${db}_connect">
				<nyx:hidden name="mode" value="${db}_connect"/>
				<nyx:button id="${db}_connect_button" value="接続確認" onclick="document.forms['${db}_connect'].submit();"/>
			</nyx:form>
			<c:if test="${db != 'app'}">
			<nyx:form id="${db}_init">
				<nyx:hidden name="mode" value="${db}_init"/>
				<nyx:button id="${db}_init_button" value="初期化" onclick="if(confirm('初期化しますか？'))document.forms['${db}_init'].submit();"/>
			</nyx:form>
			</c:if>
			<c:if test="${db == 'ca'}">
			<nyx:form id="ca_reset">
				<nyx:hidden name="mode" value="ca_reset"/>
				<nyx:button id="ca_reset_button" value="再設定" onclick="document.forms['ca_reset'].submit();"/>
			</nyx:form>
			</c:if>
		</nyx:td>
	</nyx:tr>
	</c:forTokens>
</nyx:table>
<br/>
<nyx:table>
	<nyx:tr><nyx:th>区分</nyx:th><nyx:th>名前</nyx:th><nyx:th>説明</nyx:th><nyx:th>値</nyx:th></nyx:tr>
	<c:forEach items="${nyx}" var="entry">
	<c:set var="s" value="${entry.value}"/>
	<nyx:tr>
		<nyx:td><c:out value="${s.parent}"/></nyx:td>
		<nyx:td><c:out value="${s.name}"/></nyx:td>
		<nyx:td><c:out value="${s.display}"/></nyx:td>
		<nyx:td>
			<c:choose>
			<c:when test="${s.mode == 'rw'}">
			<nyx:form id="f_${s.name}">
				<nyx:hidden name="mode" value="update"/>
				<nyx:hidden name="name" value="${s.name}"/>
				<nyx:text id="v_${s.name}" name="value" value="${s.value}"/>
				<nyx:button id="b_${s.name}" value="保存" onclick="document.forms['f_${s.name}'].submit();"/>
			</nyx:form>
			</c:when>
			<c:otherwise><c:out value="${s.value}"/></c:otherwise>
			</c:choose>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
</nyx:body>
</nyx:html>
