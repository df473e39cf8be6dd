<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SSO sites (SiteController): search and list, the add and edit form with the site parameters, delete --%>
<nyx:html title="サイト管理">
<nyx:header/>
<nyx:body>
<div id="header">サイト管理</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	名前 <nyx:text name="site_name_search" value="${param.site_name_search}"/>
	パス <nyx:text name="site_path_search" value="${param.site_path_search}"/>
	種別 <nyx:select name="site_type_search"><nyx:option value="all" then="${param.site_type_search}" text="全て"/><c:forEach items="${siteTypes}" var="t"><nyx:option value="${t.value}" then="${empty param.site_type_search ? 'trigger' : param.site_type_search}" text="${t.text}"/></c:forEach></nyx:select>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="add" value="新規登録" onclick="document.forms['s'].mode.value='add';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>名前</nyx:th><nyx:th>種別</nyx:th><nyx:th>URL</nyx:th><nyx:th>優先度</nyx:th><nyx:th>利用期間</nyx:th><nyx:th>有効</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${sites}" var="s" varStatus="st">
	<nyx:tr>
		<nyx:td>${s.siteId}</nyx:td>
		<nyx:td><c:out value="${s.siteName}"/></nyx:td>
		<nyx:td><c:out value="${s.siteType}"/></nyx:td>
		<nyx:td><c:out value="${s.siteProtocol}://${s.siteHost}:${s.sitePort}${s.sitePath}"/></nyx:td>
		<nyx:td>${s.sitePriority}</nyx:td>
		<nyx:td>${s.verifyStartDay} - ${s.verifyEndDay}</nyx:td>
		<nyx:td>${s.enableString}</nyx:td>
		<nyx:td>
			<nyx:form id="r${st.index}">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="site_id" value="${s.siteId}"/>
				<nyx:button value="編集" onclick="var f=document.forms['r${st.index}'];f.mode.value='edit';f.submit();"/>
				<nyx:button value="ビュー" onclick="var f=document.forms['r${st.index}'];f.action='view.sv';f.mode.value='site';f.submit();"/>
				<nyx:button value="削除" onclick="if(confirm('削除しますか？'))document.forms['r${st.index}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
<c:if test="${not empty site}">
<br/>
<nyx:form id="f">
	<nyx:hidden name="mode" value="${param.mode == 'edit' ? 'editdo' : 'adddo'}"/>
	<nyx:hidden name="site_id" value="${site.siteId}"/>
	<nyx:table>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><nyx:text name="site_name" value="${site.siteName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>種別</nyx:th><nyx:td><nyx:select name="site_type"><c:forEach items="${siteTypes}" var="t"><nyx:option value="${t.value}" then="${site.siteType}" text="${t.text}"/></c:forEach></nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>プロトコル / ホスト / ポート</nyx:th><nyx:td><nyx:text name="site_protocol" value="${site.siteProtocol}"/> <nyx:text name="site_host" value="${site.siteHost}"/> <nyx:text name="site_port" value="${site.sitePort}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>パス</nyx:th><nyx:td><nyx:text name="site_path" value="${site.sitePath}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>優先度</nyx:th><nyx:td><nyx:text name="site_priority" value="${site.sitePriority}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用期間</nyx:th><nyx:td><nyx:calendar name="verify_startdate" value="${site.verifyStartDay}"/> - <nyx:calendar name="verify_enddate" value="${site.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効</nyx:th><nyx:td><nyx:checkbox name="enable" value="true" then="${site.enable}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>パラメータ</nyx:th><nyx:td>
			<c:forEach items="${paramKeies}" var="k">
			<c:set var="p" value="${site.param[k]}"/>
			<nyx:hidden name="field_name[]" value="${k}"/><c:out value="${k}"/>
			<nyx:text name="field_value[${k}]" value="${p.fieldValue}"/>
			<nyx:select name="field_type[${k}]"><c:forEach items="${siteParamTypes}" var="t"><nyx:option value="${t.value}" then="${p.fieldType}" text="${t.text}"/></c:forEach></nyx:select>
			表示名 <nyx:text name="field_display[${k}]" value="${p.fieldDisplay}"/>
			削除 <nyx:checkbox name="field_del[${k}]" value="true" then="false"/><br/>
			</c:forEach>
			追加 <nyx:text name="field_name_new" value=""/> <nyx:text name="field_value_new" value=""/>
			<nyx:select name="field_type_new"><c:forEach items="${siteParamTypes}" var="t"><nyx:option value="${t.value}" text="${t.text}"/></c:forEach></nyx:select>
			表示名 <nyx:text name="field_display_new" value=""/>
		</nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="${param.mode == 'edit' ? '更新' : '登録'}" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:if>
</nyx:body>
</nyx:html>
