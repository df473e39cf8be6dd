<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- portal settings (PortalSettingController): search and list, the add and edit form, delete --%>
<nyx:html title="ポータル設定">
<nyx:header/>
<nyx:body>
<div id="header">ポータル設定</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	設定名 <nyx:text name="name_search" value="${param.name_search}"/>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>設定名</nyx:th><nyx:th>設定値</nyx:th><nyx:th>利用期間</nyx:th><nyx:th>有効</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${settings}" var="s" varStatus="st">
	<nyx:tr>
		<nyx:td><c:out value="${s.name}"/></nyx:td>
		<nyx:td><c:out value="${s.value}"/></nyx:td>
		<nyx:td>${s.verifyStartDay} - ${s.verifyEndDay}</nyx:td>
		<nyx:td>${s.enableString}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="name" value="${s.name}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="削除" onclick="if(confirm('削除しますか？'))document.forms['r${st.index}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<c:if test="${not empty setting}">
<br/>
<nyx:form id="f">
	<nyx:hidden name="mode" value="${param.mode == 'edit' ? 'editdo' : 'adddo'}"/>
	<nyx:table>
		<nyx:tr><nyx:th>設定名</nyx:th><nyx:td><nyx:text name="name" value="${setting.name}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>設定値</nyx:th><nyx:td><nyx:textarea name="value"><c:out value="${setting.value}"/></nyx:textarea></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${setting.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${setting.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${setting.enable}"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
