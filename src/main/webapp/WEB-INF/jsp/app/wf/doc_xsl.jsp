<%@ page contentType="text/xsl; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- XSL of a document form (DocumentController, doc{define}.{document}.xsl): the definition's
     fields (WEB-INF/jsp/app/wf/def/{define}.jsp, fields named _wf_a_b for the XPath /a/b,
     res.xpathMap holds the current values), an attachment, and a button per next action. --%>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html>
<head><title><c:out value="${res.def.documentDefineName}"/></title></head>
<body>
<div id="header"><c:out value="${res.def.documentDefineName}"/></div>
<form name="f" method="post" action="doc.sv" enctype="multipart/form-data">
<input type="hidden" name="mode" value="presave"/>
<input type="hidden" name="document_id" value="${res.doc.documentId}"/>
<input type="hidden" name="document_define_id" value="${res.def.documentDefineId}"/>
<table>
<tr><th>文書名</th><td><input type="text" name="document_name" value="<c:out value='${res.doc.documentName}'/>"/></td></tr>
<tr><th>段階</th><td>${res.doc.step}</td></tr>
<tr><th>日付</th><td>${res.nowdate}</td></tr>
<tr><th>ユーザー</th><td><c:out value="${res.self.userName}"/></td></tr>
</table>
<jsp:include page="/WEB-INF/jsp/app/wf/def/${res.def.documentDefineId}.jsp"/>
<p>添付 <input type="file" name="attachment"/></p>
<table>
<c:forEach items="${res.issuerActions}" var="a">
<c:set var="m" value="${a.type == 'APPLY' ? 'present' : a.type == 'ADMIT' ? 'admit' : a.type == 'COMMIT' ? 'commit' : ''}"/>
<tr><th><c:out value="${a.desc}"/></th>
<td><c:forEach items="${res.issuers[a]}" var="u"><span><c:out value="${u.userName}"/></span></c:forEach></td>
<td><c:if test="${not empty m}"><button type="button" id="${m}" onclick="document.forms['f'].mode.value='${m}';document.forms['f'].submit();"><c:out value="${a.desc}"/></button></c:if></td></tr>
</c:forEach>
</table>
<button type="button" id="presave" onclick="document.forms['f'].submit();">一時保存</button>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
