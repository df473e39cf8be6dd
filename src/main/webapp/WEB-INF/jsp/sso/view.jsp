<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- cross view (ViewController) of one user, context, auth rule or site: its users, contexts, auth rules and sites --%>
<nyx:html title="ビュー">
<nyx:header/>
<nyx:body>
<div id="header">ビュー</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="v">
	<nyx:select name="mode"><c:forTokens items="user,context,auth,site" delims="," var="m"><nyx:option value="${m}" then="${param.mode}" text="${m}"/></c:forTokens></nyx:select>
	ユーザーID <nyx:text name="user_id" value="${param.user_id}"/>
	コンテキスト <nyx:text name="context_code" value="${param.context_code}"/>
	認証ルール <nyx:text name="auth_id" value="${param.auth_id}"/>
	サイト <nyx:text name="site_id" value="${param.site_id}"/><br/>
	<c:forTokens items="user,context,auth" delims="," var="k">
	<c:set var="o" value="${k}_offset"/><c:set var="l" value="${k}_limit"/>
	${k} <nyx:text name="${o}" value="${empty requestScope[o] ? 0 : requestScope[o]}"/> / <nyx:text name="${l}" value="${empty requestScope[l] ? 20 : requestScope[l]}"/>
	</c:forTokens>
	<nyx:button id="show" value="表示" onclick="document.forms['v'].submit();"/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>ユーザーID</nyx:th><nyx:th>名前</nyx:th></nyx:tr>
	<c:forEach items="${users}" var="u">
	<nyx:tr><nyx:td><c:out value="${u.userId}"/></nyx:td><nyx:td><c:out value="${u.userName}"/></nyx:td></nyx:tr>
	</c:forEach>
</nyx:table>
<br/>
<nyx:table>
	<nyx:tr><nyx:th>コード</nyx:th><nyx:th>コンテキスト</nyx:th><nyx:th>種別</nyx:th></nyx:tr>
	<c:forEach items="${contexts}" var="ctx">
	<nyx:tr><nyx:td>${ctx.contextCode}</nyx:td><nyx:td><c:out value="${ctx.contextName}"/></nyx:td><nyx:td><c:out value="${ctx.contextType}"/></nyx:td></nyx:tr>
	</c:forEach>
</nyx:table>
<br/>
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>認証ルール</nyx:th><nyx:th>認証方式</nyx:th><nyx:th>認証サイト</nyx:th></nyx:tr>
	<c:forEach items="${auths}" var="a">
	<nyx:tr><nyx:td>${a.authId}</nyx:td><nyx:td><c:out value="${a.authName}"/></nyx:td><nyx:td><c:out value="${a.authType}"/></nyx:td><nyx:td><c:out value="${a.triggerSiteId.sitePath}"/></nyx:td></nyx:tr>
	</c:forEach>
</nyx:table>
<br/>
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>サイト</nyx:th><nyx:th>種別</nyx:th><nyx:th>パス</nyx:th></nyx:tr>
	<c:forEach items="${sites}" var="s">
	<nyx:tr><nyx:td>${s.siteId}</nyx:td><nyx:td><c:out value="${s.siteName}"/></nyx:td><nyx:td><c:out value="${s.siteType}"/></nyx:td><nyx:td><c:out value="${s.sitePath}"/></nyx:td></nyx:tr>
	</c:forEach>
</nyx:table>
</nyx:body>
</nyx:html>
