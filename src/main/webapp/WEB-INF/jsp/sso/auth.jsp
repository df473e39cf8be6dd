<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SSO auth rules (AuthController): search and list, the add and edit form with its sites, users, contexts,
	apps, tie-up and ext fields, delete; the user, context and app searches answer the choices that the
	form loads into its layers --%>
<c:choose>
<c:when test="${param.mode == 'user_search'}">
<c:forEach items="${users}" var="u"><nyx:checkbox selfinit="true" name="user" value="${u.userId}"/><c:out value="${u.userName} (${u.userId})"/><br/></c:forEach>
</c:when>
<c:when test="${param.mode == 'context_search'}">
<c:forEach items="${contexts}" var="ctx"><nyx:checkbox selfinit="true" name="context" value="${ctx.contextCode}"/><c:out value="${ctx.contextName} (${ctx.contextCode})"/><br/></c:forEach>
</c:when>
<c:when test="${param.mode == 'app_search'}">
<c:forEach items="${apps}" var="s"><nyx:checkbox selfinit="true" name="app" value="${s.siteId}"/><c:out value="${s.siteName} (${s.siteId})"/><br/></c:forEach>
</c:when>
<c:otherwise>
<nyx:html title="認証ルール管理">
<nyx:header/>
<nyx:body>
<div id="header">認証ルール管理</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	名前 <nyx:text name="auth_name_search" value="${param.auth_name_search}"/>
	認証方式 <nyx:select name="auth_type_search"><nyx:option value="all" then="${param.auth_type_search}" text="全て"/><c:forEach items="${authTypes}" var="t"><nyx:option value="${t.value}" then="${empty param.auth_type_search ? 'BASIC_AUTH' : param.auth_type_search}" text="${t.text}"/></c:forEach></nyx:select>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>名前</nyx:th><nyx:th>認証方式</nyx:th><nyx:th>用法</nyx:th><nyx:th>認証サイト</nyx:th><nyx:th>転送先サイト</nyx:th><nyx:th>利用期間</nyx:th><nyx:th>有効</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${auths}" var="a" varStatus="st">
	<nyx:tr>
		<nyx:td>${a.authId}</nyx:td>
		<nyx:td><c:out value="${a.authName}"/></nyx:td>
		<nyx:td><c:out value="${a.authType}"/></nyx:td>
		<nyx:td><c:out value="${a.authUse}"/></nyx:td>
		<nyx:td>${a.triggerSiteIdInt}</nyx:td>
		<nyx:td>${a.validSiteIdInt}</nyx:td>
		<nyx:td>${a.verifyStartDay} - ${a.verifyEndDay}</nyx:td>
		<nyx:td>${a.enableString}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="auth_id" value="${a.authId}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="ビュー" onclick="var f=document.forms['r${st.index}'];f.action='view.sv';f.mode.value='auth';f.submit();"/>
				<nyx:button value="削除" onclick="if(confirm('削除しますか？'))document.forms['r${st.index}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<c:if test="${not empty auth}">
<br/>
<nyx:form id="f">
	<nyx:hidden name="mode" value="${param.mode == 'edit' ? 'editdo' : 'adddo'}"/>
	<nyx:hidden name="auth_id" value="${auth.authId}"/>
	<nyx:table>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><nyx:text name="auth_name" value="${auth.authName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>認証方式</nyx:th><nyx:td><nyx:select name="auth_type"><c:forEach items="${authTypes}" var="t"><nyx:option value="${t.value}" then="${auth.authType}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>用法</nyx:th><nyx:td><nyx:select name="auth_use"><c:forEach items="${authUses}" var="t"><nyx:option value="${t.value}" then="${auth.authUse}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>連携</nyx:th><nyx:td><nyx:select name="tieup_code"><nyx:option value="" text="なし"/><c:forEach items="${tieups}" var="t"><nyx:option value="${t.tieupCode}" then="${auth.tieupCode}" text="${t.tieupName}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>認証サイト</nyx:th><nyx:td><nyx:select name="trigger_site_id"><c:forEach items="${triggers}" var="s"><nyx:option value="${s.siteId}" then="${auth.triggerSiteIdInt}" text="${s.siteName} (${s.sitePath})"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>転送先サイト</nyx:th><nyx:td><nyx:select name="valid_site_id"><c:forEach items="${valids}" var="s"><nyx:option value="${s.siteId}" then="${auth.validSiteIdInt}" text="${s.siteName} (${s.sitePath})"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>エラーサイト</nyx:th><nyx:td><nyx:select name="failer_site_id"><nyx:option value="" text="なし"/><c:forEach items="${failers}" var="s"><nyx:option value="${s.siteId}" then="${auth.failerSiteIdInt}" text="${s.siteName} (${s.sitePath})"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>密告サイト</nyx:th><nyx:td><nyx:select name="inform_site_id"><nyx:option value="" text="なし"/><c:forEach items="${informs}" var="s"><nyx:option value="${s.siteId}" then="${informSiteId}" text="${s.siteName} (${s.sitePath})"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>ユーザー</nyx:th><nyx:td>
			<c:forEach items="${auth.user}" var="u"><nyx:checkbox name="user" value="${u.userId}" then="${u.userId}"/><c:out value="${u.userName} (${u.userId})"/><br/></c:forEach>
			<div id="user_lay"></div>
			<nyx:text name="user_key" value=""/>
			<nyx:button id="user_search" value="ユーザー検索" onclick="layUpdate('user_lay','auth.sv','mode=user_search&keyvalue='+encodeURIComponent(document.forms['f'].user_key.value));"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>コンテキスト</nyx:th><nyx:td>
			<c:forEach items="${auth.context}" var="ctx"><nyx:checkbox name="context" value="${ctx.contextCode}" then="${ctx.contextCode}"/><c:out value="${ctx.contextName} (${ctx.contextCode})"/><br/></c:forEach>
			<div id="context_lay"></div>
			<nyx:text name="context_key" value=""/>
			<nyx:button id="context_search" value="コンテキスト検索" onclick="layUpdate('context_lay','auth.sv','mode=context_search&keyvalue='+encodeURIComponent(document.forms['f'].context_key.value));"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>アプリ</nyx:th><nyx:td>
			<c:forEach items="${auth.appSiteId}" var="s"><nyx:checkbox name="app" value="${s.siteId}" then="${s.siteId}"/><c:out value="${s.siteName} (${s.siteId})"/><br/></c:forEach>
			<div id="app_lay"></div>
			<nyx:text name="app_key" value=""/>
			<nyx:button id="app_search" value="アプリ検索" onclick="layUpdate('app_lay','auth.sv','mode=app_search&keyvalue='+encodeURIComponent(document.forms['f'].app_key.value));"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${auth.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${auth.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>チケット</nyx:th><nyx:td><nyx:checkbox name="valid_ticket" value="true" then="${auth.validTicket}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${auth.enable}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>拡張項目</nyx:th><nyx:td>
			<c:forEach items="${extKeies}" var="k">
			<c:set var="x" value="${auth.ext[k]}"/>
			<nyx:hidden name="field_name[]" value="${k}"/><c:out value="${k}"/>
			<nyx:text name="field_value[${k}]" value="${x.fieldValue}"/>
			型 <nyx:text name="field_type[${k}]" value="${x.fieldType}"/>
			表示名 <nyx:text name="field_display[${k}]" value="${x.fieldDisplay}"/>
			削除 <nyx:checkbox name="field_del[${k}]" value="true" then="false"/><br/>
			</c:forEach>
			追加 <nyx:select name="field_name_new"><nyx:option value="" text=""/><c:forEach items="${authExtNames}" var="t"><nyx:option value="${t.value}" text="${t.text}"/></c:forEach></nyx:select>
			<nyx:text name="field_value_new" value=""/> 型 <nyx:text name="field_type_new" value=""/> 表示名 <nyx:text name="field_display_new" value=""/>
		</nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
</c:otherwise>
</c:choose>
