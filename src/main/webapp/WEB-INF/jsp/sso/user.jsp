<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SSO users (UserController): search and list, the add and edit form with the ext fields, delete --%>
<nyx:html title="ユーザー管理">
<nyx:header/>
<nyx:body>
<div id="header">ユーザー管理</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	ID <nyx:text name="user_id_search" value="${param.user_id_search}"/>
	名前 <nyx:text name="user_name_search" value="${param.user_name_search}"/>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>名前</nyx:th><nyx:th>種別</nyx:th><nyx:th>UID/GID</nyx:th><nyx:th>利用期間</nyx:th><nyx:th>有効</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${users}" var="u" varStatus="st">
	<nyx:tr>
		<nyx:td><c:out value="${u.userId}"/></nyx:td>
		<nyx:td><c:out value="${u.userName}"/></nyx:td>
		<nyx:td><c:out value="${u.userType}"/></nyx:td>
		<nyx:td>${u.unixUid}/${u.unixGid}</nyx:td>
		<nyx:td>${u.verifyStartDay} - ${u.verifyEndDay}</nyx:td>
		<nyx:td>${u.enableString}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="user_id" value="${u.userId}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="ビュー" onclick="var f=document.forms['r${st.index}'];f.action='view.sv';f.mode.value='user';f.submit();"/>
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
		<nyx:tr><nyx:th>種別</nyx:th><nyx:td><nyx:select name="user_type"><c:forEach items="${userTypes}" var="t"><nyx:option value="${t.value}" then="${user.userType}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>修飾ID / 修飾値</nyx:th><nyx:td><nyx:text name="modification_id" value="${user.modificationId}"/> <nyx:text name="modification_value" value="${user.modificationValue}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>UID / GID / グループ名</nyx:th><nyx:td>
			<nyx:text name="unix_uid" value="${param.mode == 'edit' ? user.unixUid : ''}"/> <nyx:text name="unix_gid" value="${param.mode == 'edit' ? user.unixGid : ''}"/> <nyx:text name="unix_gname" value="${user.unixGname}"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${user.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${user.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${user.enable}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>拡張項目</nyx:th><nyx:td>
			<c:forEach items="${extKeies}" var="k">
			<nyx:hidden name="field_name[]" value="${k}"/><c:out value="${k}"/>
			<nyx:text name="field_value[${k}]" value="${user.ext[k].fieldValue}"/>
			公開範囲 <nyx:text name="field_modify[${k}]" value="${user.ext[k].fieldModify}"/>
			削除 <nyx:checkbox name="field_del[${k}]" value="true" then="false"/><br/>
			</c:forEach>
			追加 <nyx:text name="field_name_new" value=""/> <nyx:text name="field_value_new" value=""/> 公開範囲 <nyx:text name="field_modify_new" value="open"/>
		</nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
