<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- notices (NoticeController): received and sent lists, view, add/adddo (to users and groups, by mail when asked), deldo --%>
<c:set var="url" value="${nyx.base_app_url.value}"/>
<nyx:html title="通知">
<nyx:header/>
<nyx:body>
<div id="header">
	<a href="${url}/app/notice.sv?mode=searchdo">受信一覧</a>
	| <a href="${url}/app/notice.sv?mode=searchdo&amp;mode_search=send_list">送信一覧</a>
	| <a href="${url}/app/notice.sv?mode=add">新規通知</a>
</div>
<c:if test="${not empty status.message}">
<%-- the status messages of NoticeUtility are HTML (user names escaped there) --%>
<div id="status" class="${status.status}">${status.message}</div>
</c:if>
<c:choose>
<c:when test="${param.mode == 'view'}">
<nyx:table>
	<nyx:tr><nyx:th>タイトル</nyx:th><nyx:td><c:out value="${notice.title}"/></nyx:td></nyx:tr>
	<nyx:tr><nyx:th>差出人</nyx:th><nyx:td><c:out value="${notice.fromUserName}"/></nyx:td></nyx:tr>
	<nyx:tr><nyx:th>宛先</nyx:th><nyx:td><c:out value="${notice.userName}"/></nyx:td></nyx:tr>
	<nyx:tr><nyx:th>通知日</nyx:th><nyx:td><c:out value="${notice.noticeDay}"/></nyx:td></nyx:tr>
	<nyx:tr><nyx:th>期間</nyx:th><nyx:td><c:out value="${notice.displayStartDay}"/> - <c:out value="${notice.displayEndDay}"/></nyx:td></nyx:tr>
	<nyx:tr><nyx:th>URL</nyx:th><nyx:td><c:out value="${notice.url}"/></nyx:td></nyx:tr>
	<%-- the controller turned line ends into <br/>: escaped, then those put back --%>
	<nyx:tr><nyx:th>メッセージ</nyx:th><nyx:td>${fn:replace(fn:escapeXml(notice.message), '&lt;br/&gt;', '<br/>')}</nyx:td></nyx:tr>
</nyx:table>
</c:when>
<c:when test="${param.mode == 'add'}">
<nyx:form id="add" action="${url}/app/notice.sv">
	<nyx:hidden name="mode" value="adddo"/>
	<nyx:table>
		<nyx:tr><nyx:th>タイトル</nyx:th><nyx:td><nyx:text id="title"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>メッセージ</nyx:th><nyx:td><nyx:textarea id="message" rows="5" cols="40"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>URL</nyx:th><nyx:td><nyx:text id="url"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>期間</nyx:th><nyx:td><nyx:calendar id="display_start"/> - <nyx:calendar id="display_end"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>宛先ユーザー</nyx:th><nyx:td>
			<nyx:select id="user" multiple="true" size="4"></nyx:select>
			<nyx:userchoice id="user_choice" value="選択" targetId="user"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>宛先グループ</nyx:th><nyx:td>
			<nyx:select id="context" multiple="true" size="4"></nyx:select>
			<nyx:contextchoice id="context_choice" value="選択" targetId="context"/>
		</nyx:td></nyx:tr>
		<nyx:tr><nyx:th>メール</nyx:th><nyx:td><nyx:checkbox id="sendmail" label="メールでも送る"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="add_button" value="送信" onclick="jQuery('#user option, #context option').prop('selected', true);document.forms['add'].submit();"/>
</nyx:form>
</c:when>
<c:otherwise>
<c:set var="sent" value="${param.mode_search == 'send_list'}"/>
<nyx:form id="search" action="${url}/app/notice.sv">
	<nyx:hidden name="mode" value="searchdo"/>
	<nyx:hidden name="mode_search" value="${param.mode_search}"/>
	タイトル <nyx:text id="title_search" value="${param.title_search}"/>
	${sent ? '宛先' : '差出人'} <nyx:text id="${sent ? 'user_name_search' : 'from_user_name_search'}" value="${sent ? param.user_name_search : param.from_user_name_search}"/>
	<nyx:button id="search_button" value="検索" onclick="document.forms['search'].submit();"/>
</nyx:form>
<c:if test="${not empty notices}">
<nyx:form id="list" action="${url}/app/notice.sv">
	<nyx:hidden name="mode" value="deldo"/>
	<nyx:hidden name="mode_search" value="${param.mode_search}"/>
	<nyx:table>
		<nyx:tr><nyx:th></nyx:th><nyx:th>タイトル</nyx:th><nyx:th>${sent ? '宛先' : '差出人'}</nyx:th><nyx:th>通知日</nyx:th><nyx:th>状態</nyx:th></nyx:tr>
		<c:forEach items="${notices}" var="n">
		<nyx:tr>
			<nyx:td><nyx:checkbox id="seq_${n.seq}" name="seq[]" value="${n.seq}"/></nyx:td>
			<nyx:td><a href="${url}/app/notice.sv?mode=view&amp;seq=${n.seq}"><c:out value="${n.title}"/></a></nyx:td>
			<nyx:td><c:out value="${sent ? n.userName : n.fromUserName}"/></nyx:td>
			<nyx:td><c:out value="${n.noticeDay}"/></nyx:td>
			<nyx:td>${n.displayMode == 'hidden' ? '既読' : '未読'}</nyx:td>
		</nyx:tr>
		</c:forEach>
	</nyx:table>
	<nyx:button id="del_button" value="削除" onclick="if(confirm('削除しますか？'))document.forms['list'].submit();"/>
</nyx:form>
<c:url var="page" value="/app/notice.sv"><c:param name="mode" value="searchdo"/><c:param name="mode_search" value="${param.mode_search}"/></c:url>
${res.rowcount} 件
<c:if test="${res.offset > 0}"><a href="${page}&amp;offset=${res.offset - res.limit}">前へ</a></c:if>
<c:if test="${res.offset + res.limit < res.rowcount}"><a href="${page}&amp;offset=${res.offset + res.limit}">次へ</a></c:if>
</c:if>
</c:otherwise>
</c:choose>
</nyx:body>
</nyx:html>
