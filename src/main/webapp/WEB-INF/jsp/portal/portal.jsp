<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- portal (PortalController): the user's menus beside the start page and the unread notices; modes pass, passdo, version, logoff --%>
<c:set var="url" value="${nyx.base_app_url.value}"/>
<nyx:html title="ポータル">
<nyx:header/>
<nyx:body>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<c:choose>
<c:when test="${param.mode == 'pass'}">
<nyx:form id="pass" action="${url}/portal.sv">
	<nyx:hidden name="mode" value="passdo"/>
	<nyx:table>
		<nyx:tr><nyx:th>新しいパスワード</nyx:th><nyx:td><nyx:password id="password"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>パスワード(確認)</nyx:th><nyx:td><nyx:password id="password2"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="pass_button" value="変更" onclick="document.forms['pass'].submit();"/>
</nyx:form>
</c:when>
<c:when test="${param.mode == 'passdo'}">
<a href="${url}/portal.sv" target="_top">ポータルへ</a>
<c:if test="${status.status == 'Successed'}">
<script type="text/javascript">top.location.href = '${url}/portal.sv';</script>
</c:if>
</c:when>
<c:when test="${param.mode == 'version'}">
<nyx:table>
	<nyx:tr><nyx:th>カーネル</nyx:th><nyx:td><c:out value="${nyx.kernel_version.value}"/></nyx:td></nyx:tr>
	<nyx:tr><nyx:th>ライブラリ</nyx:th><nyx:td><c:out value="${nyx.kernel_library.value}"/></nyx:td></nyx:tr>
</nyx:table>
</c:when>
<c:when test="${param.mode == 'logoff'}">
<div id="logoff">ログオフしました。</div>
</c:when>
<c:otherwise>
<div id="header">
	<c:out value="${self.userName}"/>
	| <a href="${url}/portal.sv?mode=pass" target="portal_main">パスワード変更</a>
	| <a href="${url}/portal/menu.sv" target="portal_main">メニュー編集</a>
	| <a href="${url}/portal.sv?mode=version" target="portal_main">バージョン</a>
	| <a href="${url}/portal.sv?mode=logoff" target="_top">ログオフ</a>
</div>
<nyx:table uselayout="true">
<nyx:tr>
	<nyx:td width="240" valign="top">
		<nyx:form id="menus">
		<c:forEach items="${menu}" var="m">
		<div class="menu"><a href="<c:out value='${m.sitePath}${m.param}'/>" target="portal_main"><c:out value="${m.displayName}"/></a>
		<c:if test="${fn:startsWith(m.sitePath, '/')}"><nyx:ticketbutton id="ticket_${m.siteId}" value="チケット" issueUrl="${url}${m.sitePath}"/></c:if>
		</div>
		</c:forEach>
		</nyx:form>
		<c:if test="${not empty opemenu}"><hr/></c:if>
		<c:forEach items="${opemenu}" var="m">
		<div class="opemenu"><a href="<c:out value='${m.sitePath}${m.param}'/>" target="portal_main"><c:out value="${m.displayName}"/></a></div>
		</c:forEach>
		<c:forEach items="${notice}" var="n">
		<%-- title and message come entity-encoded from the controller --%>
		<div class="notice"><b>${n.title}</b><br/>${n.message}</div>
		</c:forEach>
	</nyx:td>
	<nyx:td valign="top">
		<iframe name="portal_main" src="<c:out value='${startPath}'/>" style="width:100%;height:600px;border:0;"></iframe>
	</nyx:td>
</nyx:tr>
</nyx:table>
</c:otherwise>
</c:choose>
</nyx:body>
</nyx:html>
