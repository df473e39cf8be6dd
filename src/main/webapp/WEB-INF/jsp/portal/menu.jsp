<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- portal menu (EditMenuController): order and visibility of the user's menus --%>
<c:set var="url" value="${nyx.base_app_url.value}"/>
<nyx:html title="メニュー編集">
<nyx:header/>
<nyx:body>
<script type="text/javascript">
function menuDo(f, mode){
	document.forms[f].mode.value = mode;
	document.forms[f].submit();
}
</script>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}"><c:out value="${status.message}"/></div>
</c:if>
<nyx:table>
	<nyx:tr><nyx:th>メニュー</nyx:th><nyx:th>表示</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${menu}" var="m">
	<nyx:tr>
		<nyx:td><c:out value="${m.displayName}"/></nyx:td>
		<nyx:td>${m.displayMode == 'hidden' ? '非表示' : '表示'}</nyx:td>
		<nyx:td>
			<nyx:form id="m${m.menuId}" action="${url}/portal/menu.sv">
				<nyx:hidden name="mode" value=""/>
				<nyx:hidden name="menu_id" value="${m.menuId}"/>
				<nyx:button id="m${m.menuId}_top" value="先頭" onclick="menuDo('m${m.menuId}', 'topdo');"/>
				<nyx:button id="m${m.menuId}_up" value="上へ" onclick="menuDo('m${m.menuId}', 'updo');"/>
				<nyx:button id="m${m.menuId}_down" value="下へ" onclick="menuDo('m${m.menuId}', 'downdo');"/>
				<nyx:button id="m${m.menuId}_bottom" value="末尾" onclick="menuDo('m${m.menuId}', 'bottomdo');"/>
				<nyx:button id="m${m.menuId}_display" value="表示切替" onclick="menuDo('m${m.menuId}', 'displaydo');"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
</nyx:body>
</nyx:html>
