<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- documents (DocumentController): new document of a type, search with step and status,
     attachments; the document forms themselves are XML shown through doc_xsl.jsp --%>
<c:if test="${res.xslmode}"><jsp:forward page="/WEB-INF/jsp/app/wf/doc_xsl.jsp"/></c:if>
<nyx:html title="文書">
<nyx:header/>
<nyx:body>
<div id="header">文書</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}"><c:out value="${status.message}"/></div>
</c:if>
<c:if test="${not empty def}">
<nyx:form id="n" action="doc.sv">
	<nyx:hidden name="mode" value="addpre"/>
	新規作成
	<nyx:select id="new_document_define_id" name="document_define_id">
		<c:forEach items="${def}" var="d"><nyx:option value="${d.documentDefineId}" text="${d.documentDefineCategory} ${d.documentDefineName}"/></c:forEach>
	</nyx:select>
	<nyx:button id="add" value="作成" onclick="document.forms['n'].submit();"/>
</nyx:form>
</c:if>
<nyx:form id="s" action="doc.sv">
	<nyx:hidden name="mode" value="searchdo"/>
	文書名 <nyx:text id="document_name_search" name="document_name_search" value="${param.document_name_search}"/>
	<c:if test="${not empty def}">
	種類 <nyx:select id="document_define_id" name="document_define_id">
		<nyx:option value="" text="すべて"/>
		<c:forEach items="${def}" var="d"><nyx:option value="${d.documentDefineId}" text="${d.documentDefineCategory} ${d.documentDefineName}"/></c:forEach>
	</nyx:select>
	</c:if>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
</nyx:form>
<c:if test="${not empty docStatus}">
<div>状態: <c:forEach items="${docStatus}" var="st"><c:out value="${st.desc}"/> </c:forEach></div>
</c:if>
<c:if test="${not empty document}">
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>文書名</nyx:th><nyx:th>段階</nyx:th><nyx:th>処理</nyx:th><nyx:th>状態</nyx:th><nyx:th>添付</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${document}" var="d">
	<nyx:tr>
		<nyx:td>${d.documentId}</nyx:td>
		<nyx:td><a href="doc.sv?mode=editpre&amp;edit_document_id=${d.documentId}"><c:out value="${d.documentName}"/></a></nyx:td>
		<nyx:td>${d.step}</nyx:td>
		<%-- the issuers first: the status is worked out from them --%>
		<nyx:td><c:forEach items="${d.issuers}" var="i"><c:out value="${i.issuerAction}"/>(<c:forEach items="${i.users}" var="u"><c:out value="${u.userName}"/></c:forEach>) </c:forEach></nyx:td>
		<nyx:td><c:out value="${d.documentStatus.desc}"/></nyx:td>
		<nyx:td><c:forEach items="${d.attachments}" var="a"><a href="doc.sv?mode=dldo&amp;down_id=${a.attachmentId}"><c:out value="${a.attachmentName}"/></a> </c:forEach></nyx:td>
		<nyx:td>
			<nyx:form id="del_${d.documentId}" action="doc.sv">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="document_id" value="${d.documentId}"/>
				<nyx:button id="del_button_${d.documentId}" value="削除" onclick="if(confirm('削除しますか？'))document.forms['del_${d.documentId}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
</c:if>
</nyx:body>
</nyx:html>
