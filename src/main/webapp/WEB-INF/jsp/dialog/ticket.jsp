<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- access ticket dialog (TicketController), loaded into the dialog of the ticketbutton tag: the form
     #NTicketTag_FORM issues a ticket or revokes the issued one; that answer goes into the hidden
     element of the page's body and shows its status --%>
<c:choose>
<c:when test="${param.mode == 'issue' || param.mode == 'revoke'}">
<div id="NTicketTag_STATUS" class="${status.status}"><c:out value="${status.message}"/></div>
<script type="text/javascript">alert(jQuery('#NTicketTag_STATUS').text());</script>
</c:when>
<c:otherwise>
<c:if test="${not empty status.message}"><div class="${status.status}"><c:out value="${status.message}"/></div></c:if>
<c:if test="${not empty res.issue_user_id}">
<nyx:form id="NTicketTag_FORM" selfinit="true" onsubmit="return false;">
	<nyx:hidden name="mode" value="${res.issued ? 'revoke' : 'issue'}"/>
	<nyx:table>
	<c:choose>
	<c:when test="${res.issued}">
		<nyx:tr><nyx:th>発行ID</nyx:th><nyx:td><c:out value="${res.issue_user_id}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>URL</nyx:th><nyx:td><c:out value="${res.modification_value}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>期間</nyx:th><nyx:td><c:out value="${res.verifyStartDay}"/> - <c:out value="${res.verifyEndDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>メモ</nyx:th><nyx:td><c:out value="${res.use_memo}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:td colspan="2">OKでこのチケットを失効します。</nyx:td></nyx:tr>
	</c:when>
	<c:otherwise>
		<nyx:tr><nyx:th>発行ID</nyx:th><nyx:td><nyx:text id="issue_user_id" value="${res.issue_user_id}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>URL</nyx:th><nyx:td><nyx:text id="modification_value" value="${res.modification_value}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>パスワード</nyx:th><nyx:td><nyx:password id="password"/> <nyx:password id="password2"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>利用開始日</nyx:th><nyx:td><nyx:calendar id="verify_startdate" value="${res.verifyStartDay}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>有効日数</nyx:th><nyx:td><nyx:text id="verify_term" value="1"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>メモ</nyx:th><nyx:td><nyx:textarea id="use_memo"/></nyx:td></nyx:tr>
	</c:otherwise>
	</c:choose>
	</nyx:table>
</nyx:form>
</c:if>
</c:otherwise>
</c:choose>
