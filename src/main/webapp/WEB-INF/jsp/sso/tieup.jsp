<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- tie-up servers of the kernel database (TieupController): list, the add and edit form, delete --%>
<nyx:html title="連携管理">
<nyx:header/>
<nyx:body>
<div id="header">連携管理</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	<nyx:button id="search" value="一覧" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>コード</nyx:th><nyx:th>名前</nyx:th><nyx:th>連携型</nyx:th><nyx:th>用法</nyx:th><nyx:th>プロトコル</nyx:th><nyx:th>サーバー</nyx:th><nyx:th>修飾語</nyx:th><nyx:th>有効</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${tieups}" var="t" varStatus="st">
	<nyx:tr>
		<nyx:td>${t.tieupCode}</nyx:td>
		<nyx:td><c:out value="${t.tieupName}"/></nyx:td>
		<nyx:td><c:out value="${t.tieupType}"/></nyx:td>
		<nyx:td><c:out value="${t.tieupUse}"/></nyx:td>
		<nyx:td><c:out value="${t.tieupProtocol}"/></nyx:td>
		<nyx:td><c:out value="${t.tieupServer}"/></nyx:td>
		<nyx:td><c:out value="${t.tieupModify}"/></nyx:td>
		<nyx:td>${t.enableString}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="tieup_code" value="${t.tieupCode}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="削除" onclick="if(confirm('削除しますか？'))document.forms['r${st.index}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<c:if test="${not empty tieup}">
<br/>
<nyx:form id="f">
	<nyx:hidden name="mode" value="${param.mode == 'edit' ? 'editdo' : 'adddo'}"/>
	<nyx:hidden name="tieup_code" value="${tieup.tieupCode}"/>
	<nyx:table>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><nyx:text name="tieup_name" value="${tieup.tieupName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>連携型</nyx:th><nyx:td><nyx:select name="tieup_type"><c:forEach items="${tiupTypes}" var="t"><nyx:option value="${t.value}" then="${tieup.tieupType}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>用法</nyx:th><nyx:td><nyx:select name="tieup_use"><c:forEach items="${tiupUses}" var="t"><nyx:option value="${t.value}" then="${tieup.tieupUse}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>プロトコル</nyx:th><nyx:td><nyx:text name="tieup_protocol" value="${tieup.tieupProtocol}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>サーバー</nyx:th><nyx:td><nyx:text name="tieup_server" value="${tieup.tieupServer}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>修飾語</nyx:th><nyx:td><nyx:text name="tieup_modify" value="${tieup.tieupModify}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>備考</nyx:th><nyx:td><nyx:textarea name="tieup_note"><c:out value="${tieup.tieupNote}"/></nyx:textarea></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${tieup.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${tieup.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${tieup.enable}"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
