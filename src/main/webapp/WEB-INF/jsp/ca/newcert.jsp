<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- Issued certificates (NewCertController): the list with its downloads, the issue form and the
     import form. dlcert and dlpkey answer with the PEM text alone. --%>
<c:set var="pem" value="${res.crt}${res.key}"/>
<c:choose>
<c:when test="${not empty pem}"><% response.setContentType("application/octet-stream"); %>${pem}</c:when>
<c:otherwise>
<nyx:html title="証明書発行">
<nyx:header/>
<nyx:body>
<div id="header">証明書発行</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}"><c:out value="${status.message}"/></div>
</c:if>
<nyx:form id="menu">
	<nyx:hidden name="mode" value=""/>
	<nyx:button id="list_button" value="一覧" onclick="document.forms['menu'].submit();"/>
	<nyx:button id="add_button" value="発行" onclick="document.forms['menu'].mode.value='add';document.forms['menu'].submit();"/>
	<nyx:button id="import_button" value="インポート" onclick="document.forms['menu'].mode.value='import';document.forms['menu'].submit();"/>
</nyx:form>
<c:choose>
<c:when test="${param.mode == 'add'}">
<nyx:form id="adddo">
	<nyx:hidden name="mode" value="adddo"/>
	<nyx:table>
		<nyx:tr><nyx:th>発行CA</nyx:th><nyx:td><nyx:select id="issuer_unique_no" name="issuer_unique_no">
			<c:forEach items="${certs}" var="cert"><nyx:option value="${cert.uniqueNo}" text="${cert.subjectNameString}"/></c:forEach>
		</nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>証明書タイプ</nyx:th><nyx:td><nyx:select id="cert_type" name="cert_type">
			<nyx:option value="server" text="サーバ"/><nyx:option value="client" text="クライアント"/><nyx:option value="subca" text="下位CA"/>
		</nyx:select></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>CN</nyx:th><nyx:td><nyx:text id="CN" name="CN"/></nyx:td></nyx:tr>
		<c:forTokens items="C,ST,L,O,OU" delims="," var="n">
		<nyx:tr><nyx:th>${n}</nyx:th><nyx:td><nyx:text id="${n}" name="${n}" value="${nyx['ca_init_'.concat(fn:toLowerCase(n))].value}"/></nyx:td></nyx:tr>
		</c:forTokens>
		<nyx:tr><nyx:th>有効日数</nyx:th><nyx:td><nyx:text id="issuer_day" name="issuer_day" value="365"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>別名</nyx:th><nyx:td><nyx:text id="alias" name="alias"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="adddo_button" value="発行" onclick="document.forms['adddo'].submit();"/>
</nyx:form>
</c:when>
<c:when test="${param.mode == 'import'}">
<nyx:form id="importdo" fileup="true">
	<nyx:hidden name="mode" value="importdo"/>
	<nyx:table>
		<nyx:tr><nyx:th>証明書</nyx:th><nyx:td><nyx:file id="cert" name="cert"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>秘密鍵</nyx:th><nyx:td><nyx:file id="privatekey" name="privatekey"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>秘密鍵パスワード</nyx:th><nyx:td><nyx:text id="keypass" name="keypass"/></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="importdo_button" value="インポート" onclick="document.forms['importdo'].submit();"/>
</nyx:form>
</c:when>
<c:otherwise>
<nyx:table>
	<nyx:tr><nyx:th>シリアル</nyx:th><nyx:th>主体者</nyx:th><nyx:th>発行者</nyx:th><nyx:th>別名</nyx:th><nyx:th>有効期間</nyx:th><nyx:th>秘密鍵</nyx:th></nyx:tr>
	<c:forEach items="${certs}" var="cert" varStatus="i">
	<nyx:tr>
		<nyx:td><c:out value="${cert.serialno}"/></nyx:td>
		<nyx:td><c:out value="${cert.subjectNameString}"/></nyx:td>
		<nyx:td><c:out value="${cert.issuerNameString}"/></nyx:td>
		<nyx:td><c:out value="${cert.alias}"/></nyx:td>
		<nyx:td><c:out value="${cert.verifyStartDay} - ${cert.verifyEndDay}"/></nyx:td>
		<nyx:td>
			<c:if test="${cert.keyEntry == 't'}">
			<nyx:form id="c${i.index}">
				<nyx:hidden name="mode" value=""/>
				<nyx:hidden name="serialno" value="${cert.serialno}"/>
				<nyx:hidden name="issuer_name" value="${cert.issuerNameString}"/>
				<nyx:button id="c${i.index}_dlcert" value="証明書" onclick="document.forms['c${i.index}'].mode.value='dlcert';document.forms['c${i.index}'].submit();"/>
				<nyx:button id="c${i.index}_dlpkey" value="秘密鍵" onclick="document.forms['c${i.index}'].mode.value='dlpkey';document.forms['c${i.index}'].submit();"/>
			</nyx:form>
			</c:if>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
</c:otherwise>
</c:choose>
</nyx:body>
</nyx:html>
</c:otherwise>
</c:choose>
