<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SSO contexts (ContextController): search and list, the add and edit form, delete; the user, owner and
	bridge searches answer the choices that the form loads into its layers --%>
<c:choose>
<c:when test="${param.mode == 'user_search' || param.mode == 'owner_search'}">
<c:forEach items="${users}" var="u"><nyx:checkbox selfinit="true" name="${param.mode == 'owner_search' ? 'owner' : 'user'}" value="${u.userId}" then="false"/><c:out value="${u.userName} (${u.userId})"/><br/></c:forEach>
</c:when>
<c:when test="${param.mode == 'bridge_search'}">
<c:forEach items="${bridges}" var="b"><nyx:checkbox selfinit="true" name="bridge" value="${b.contextCode}" then="false"/><c:out value="${b.contextName} (${b.contextCode})"/><br/></c:forEach>
</c:when>
<c:otherwise>
<nyx:html title="コンテキスト管理">
<nyx:header/>
<nyx:body>
<div id="header">コンテキスト管理</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	コード <nyx:text name="context_code_search" value="${param.context_code_search}"/>
	名前 <nyx:text name="context_name_search" value="${param.context_name_search}"/>
	種別 <nyx:select name="context_type_search"><nyx:option value="all" then="${param.context_type_search}" text="全て"/><c:forEach items="${contextTypes}" var="t"><nyx:option value="${t.value}" then="${param.context_type_search}" text="${t.text}"/></c:forEach></nyx:select>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>コード</nyx:th><nyx:th>名前</nyx:th><nyx:th>種別</nyx:th><nyx:th>利用期間</nyx:th><nyx:th>有効</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${contexts}" var="ctx" varStatus="st">
	<nyx:tr>
		<nyx:td>${ctx.contextCode}</nyx:td>
		<nyx:td><c:out value="${ctx.contextName}"/></nyx:td>
		<nyx:td><c:out value="${ctx.contextType}"/></nyx:td>
		<nyx:td>${ctx.verifyStartDay} - ${ctx.verifyEndDay}</nyx:td>
		<nyx:td>${ctx.enableString}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="context_code" value="${ctx.contextCode}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="ビュー" onclick="var f=document.forms['r${st.index}'];f.action='view.sv';f.mode.value='context';f.submit();"/>
				<nyx:button value="削除" onclick="if(confirm('削除しますか？'))document.forms['r${st.index}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<c:if test="${not empty context}">
<br/>
<nyx:form id="f">
	<nyx:hidden name="mode" value="${param.mode == 'edit' ? 'editdo' : 'adddo'}"/>
	<nyx:hidden name="context_code" value="${context.contextCode}"/>
	<nyx:table>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><nyx:text name="context_name" value="${context.contextName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>種別</nyx:th><nyx:td><nyx:select name="context_type"><c:forEach items="${contextTypes}" var="t"><nyx:option value="${t.value}" then="${context.contextType}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>ユーザー</nyx:th><nyx:td>
			<c:forEach items="${context.user}" var="u"><nyx:checkbox name="user" value="${u.userId}" then="${u.userId}"/><c:out value="${u.userName} (${u.userId})"/><br/></c:forEach>
			<div id="user_lay"></div>
			<nyx:text name="user_key" value=""/>
			<nyx:button id="user_search" value="ユーザー検索" onclick="layUpdate('user_lay','context.sv','mode=user_search&keyvalue='+encodeURIComponent(document.forms['f'].user_key.value));"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>オーナー</nyx:th><nyx:td>
			<c:forEach items="${context.owner}" var="u"><nyx:checkbox name="owner" value="${u.userId}" then="${u.userId}"/><c:out value="${u.userName} (${u.userId})"/><br/></c:forEach>
			<div id="owner_lay"></div>
			<nyx:text name="owner_key" value=""/>
			<nyx:button id="owner_search" value="オーナー検索" onclick="layUpdate('owner_lay','context.sv','mode=owner_search&keyvalue='+encodeURIComponent(document.forms['f'].owner_key.value));"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>ブリッジ</nyx:th><nyx:td>
			<c:forEach items="${context.bridge}" var="b"><c:set var="code" value="${context.contextType == 'nested' ? b.contextCode : b.parentContextCode}"/><nyx:checkbox name="bridge" value="${code}" then="${code}"/>${code}<br/></c:forEach>
			<div id="bridge_lay"></div>
			<nyx:text name="bridge_key" value=""/>
			<nyx:button id="bridge_search" value="ブリッジ検索" onclick="var f=document.forms['f'];layUpdate('bridge_lay','context.sv','mode=bridge_search&context_type='+f.context_type.value+'&keyvalue='+encodeURIComponent(f.bridge_key.value));"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${context.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${context.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${context.enable}"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
</c:otherwise>
</c:choose>
