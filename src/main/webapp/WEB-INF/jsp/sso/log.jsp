<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- gate log (LogController): search with its filters, counts by a column (group), delete of the checked rows or of
	the search result, import of the rolled log files --%>
<nyx:html title="ログ">
<nyx:header/>
<nyx:body>
<div id="header">ログ</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<nyx:form id="s">
	日付 <nyx:calendar name="log_date_start_search" value="${res.log_date_start_search}"/> - <nyx:calendar name="log_date_end_search" value="${res.log_date_end_search}"/>
	<c:forTokens items="log_level,act,auth_type,auth_use,auth_user_id,client_ip,trigger_method,trigger_url,valid_url,cause,session" delims="," var="k">
	<c:set var="n" value="${k}_search"/>
	${k} <nyx:text name="${n}" value="${res[n]}"/>
	</c:forTokens>
	件数 <nyx:text name="limit" value="${res.limit}"/>
	ページ <nyx:select name="offset"><c:forEach begin="1" end="${res.pagecount}" var="p"><nyx:option value="${(p - 1) * res.limit}" then="${res.offset}" text="${p} / ${res.pagecount}"/></c:forEach></nyx:select>
	集計 <nyx:select name="group"><nyx:option value="" text=""/><c:forTokens items="log_date,log_level,act,auth_type,auth_use,auth_user_id,client_ip,trigger_method,trigger_url,valid_url,cause,session" delims="," var="k"><nyx:option value="${k}" then="${param.group}" text="${k}"/></c:forTokens></nyx:select>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<nyx:button id="searchdel" value="検索結果を削除" onclick="if(confirm('削除しますか？')){document.forms['s'].mode.value='searchdeldo';document.forms['s'].submit();}"/>
	<nyx:button id="import" value="インポート" onclick="document.forms['s'].mode.value='importdo';document.forms['s'].submit();"/>
	<nyx:hidden name="mode" value=""/>
</nyx:form>
<c:if test="${not empty recode}">
<nyx:table>
	<nyx:tr><nyx:th><c:out value="${param.group}"/></nyx:th><nyx:th>件数</nyx:th></nyx:tr>
	<c:forEach items="${recode}" var="r">
	<nyx:tr><nyx:td><c:out value="${r.col}"/></nyx:td><nyx:td>${r.cnt}</nyx:td></nyx:tr>
	</c:forEach>
</nyx:table>
<br/>
</c:if>
<nyx:form id="l">
	<nyx:hidden name="mode" value="deldo"/>
	<nyx:table>
		<nyx:tr><nyx:th></nyx:th><nyx:th>日時</nyx:th><nyx:th>レベル</nyx:th><nyx:th>処理</nyx:th><nyx:th>ms</nyx:th><nyx:th>認証方式</nyx:th><nyx:th>用法</nyx:th><nyx:th>ユーザー</nyx:th><nyx:th>クライアント</nyx:th><nyx:th>メソッド</nyx:th><nyx:th>URL</nyx:th><nyx:th>転送先</nyx:th><nyx:th>原因</nyx:th><nyx:th>セッション</nyx:th></nyx:tr>
		<c:forEach items="${logs}" var="g">
		<nyx:tr>
			<nyx:td><nyx:checkbox name="seq" value="${g.seq}" then="false"/></nyx:td>
			<nyx:td>${g.logDateString}</nyx:td>
			<nyx:td><c:out value="${g.logLevel}"/></nyx:td>
			<nyx:td><c:out value="${g.act}"/></nyx:td>
			<nyx:td>${g.actMs}</nyx:td>
			<nyx:td><c:out value="${g.authType}"/></nyx:td>
			<nyx:td><c:out value="${g.authUse}"/></nyx:td>
			<nyx:td><c:out value="${g.authUserId}"/></nyx:td>
			<nyx:td><c:out value="${g.clientIp}"/></nyx:td>
			<nyx:td><c:out value="${g.triggerMethod}"/></nyx:td>
			<nyx:td><c:out value="${g.triggerUrl}"/></nyx:td>
			<nyx:td><c:out value="${g.validUrl}"/></nyx:td>
			<nyx:td><c:out value="${g.cause}"/></nyx:td>
			<nyx:td><c:out value="${g.session}"/></nyx:td>
		</nyx:tr>
		</c:forEach>
	</nyx:table>
	<nyx:button id="del" value="選択行を削除" onclick="if(confirm('削除しますか？'))document.forms['l'].submit();"/>
</nyx:form>
</nyx:body>
</nyx:html>
