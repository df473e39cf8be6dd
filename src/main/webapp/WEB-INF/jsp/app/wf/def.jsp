<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- document types (DocumentDefineController): definition file, index and issuer steps of each type --%>
<nyx:html title="文書定義">
<nyx:header/>
<nyx:body>
<div id="header">文書定義</div>
<c:if test="${not empty status.message}">
<div id="status" class="${status.status}"><c:out value="${status.message}"/></div>
</c:if>
<c:choose>
<c:when test="${param.mode == 'add' || param.mode == 'edit'}">
<nyx:form id="f" action="def.sv" fileup="true">
	<nyx:hidden name="mode" value="${param.mode}do"/>
	<nyx:hidden name="document_define_id" value="${doc.documentDefineId}"/>
	<nyx:table>
		<nyx:tr><nyx:th>名前</nyx:th><nyx:td><nyx:text id="document_define_name" name="document_define_name" value="${doc.documentDefineName}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>分類</nyx:th><nyx:td><nyx:text id="document_define_category" name="document_define_category" value="${doc.documentDefineCategory}"/></nyx:td></nyx:tr>
		<nyx:tr><nyx:th>定義ファイル</nyx:th><nyx:td><nyx:file id="document_define" name="document_define"/>
			<c:if test="${doc.documentDefineSize > 0}"><a href="def.sv?mode=dldo&amp;down_id=${doc.documentDefineId}">ダウンロード</a></c:if></nyx:td></nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="保存" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:when>
<c:when test="${param.mode == 'index'}">
<div><c:out value="${doc.documentDefineName}"/></div>
<nyx:form id="f" action="def.sv">
	<nyx:hidden name="mode" value="indexdo"/>
	<nyx:hidden name="document_define_id" value="${doc.documentDefineId}"/>
	<nyx:table>
		<nyx:tr><nyx:th>索引名</nyx:th><nyx:th>XPath</nyx:th><nyx:th>削除</nyx:th></nyx:tr>
		<c:forEach items="${doc.indexes}" var="i">
		<nyx:tr>
			<nyx:td><nyx:text id="index_name_${i.documentDefineIndexId}" name="index_name_${i.documentDefineIndexId}" value="${i.indexName}"/></nyx:td>
			<nyx:td><nyx:text id="index_xpath_${i.documentDefineIndexId}" name="index_xpath_${i.documentDefineIndexId}" value="${i.indexXPath}"/></nyx:td>
			<nyx:td><nyx:checkbox id="del_${i.documentDefineIndexId}" name="del_${i.documentDefineIndexId}" value="del"/></nyx:td>
		</nyx:tr>
		</c:forEach>
		<c:forTokens items="A,B,C" delims="," var="n">
		<nyx:tr>
			<nyx:td><nyx:text id="index_name_${n}" name="index_name_${n}" value=""/></nyx:td>
			<nyx:td><nyx:text id="index_xpath_${n}" name="index_xpath_${n}" value=""/></nyx:td>
			<nyx:td></nyx:td>
		</nyx:tr>
		</c:forTokens>
	</nyx:table>
	<nyx:button id="save" value="保存" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:when>
<c:when test="${param.mode == 'issuer'}">
<div><c:out value="${doc.documentDefineName}"/></div>
<nyx:form id="f" action="def.sv">
	<nyx:hidden name="mode" value="issuerdo"/>
	<nyx:hidden name="document_define_id" value="${doc.documentDefineId}"/>
	<nyx:table>
		<nyx:tr><nyx:th>段階</nyx:th><nyx:th>処理</nyx:th><nyx:th>担当者</nyx:th><nyx:th>グループコード</nyx:th><nyx:th>削除</nyx:th></nyx:tr>
		<c:forEach items="${doc.issuers}" var="i">
		<c:set var="n" value="${i.documentDefineIssuerId}"/>
		<nyx:tr>
			<nyx:td><nyx:text id="number_${n}" name="number_${n}" value="${i.number}"/></nyx:td>
			<nyx:td><nyx:select id="issuer_action_${n}" name="issuer_action_${n}">
				<c:forEach items="${issuerAction}" var="a"><nyx:option value="${a.type}" text="${a.desc}" then="${i.issuerAction}"/></c:forEach>
			</nyx:select></nyx:td>
			<nyx:td><nyx:select id="issuer_condition_${n}" name="issuer_condition_${n}">
				<c:forEach items="${issuerCondition}" var="a"><nyx:option value="${a.type}" text="${a.desc}" then="${i.issuerCondition}"/></c:forEach>
			</nyx:select></nyx:td>
			<nyx:td><nyx:text id="context_${n}" name="context_${n}" value="${i.contextCodeInt}"/></nyx:td>
			<nyx:td><nyx:checkbox id="del_${n}" name="del_${n}" value="del"/></nyx:td>
		</nyx:tr>
		</c:forEach>
		<nyx:tr>
			<nyx:td><nyx:text id="number_A" name="number_A" value=""/></nyx:td>
			<nyx:td><nyx:select id="issuer_action_A" name="issuer_action_A">
				<c:forEach items="${issuerAction}" var="a"><nyx:option value="${a.type}" text="${a.desc}"/></c:forEach>
			</nyx:select></nyx:td>
			<nyx:td><nyx:select id="issuer_condition_A" name="issuer_condition_A">
				<nyx:option value="" text=""/>
				<c:forEach items="${issuerCondition}" var="a"><nyx:option value="${a.type}" text="${a.desc}"/></c:forEach>
			</nyx:select></nyx:td>
			<nyx:td><nyx:text id="context_A" name="context_A" value=""/></nyx:td>
			<nyx:td></nyx:td>
		</nyx:tr>
	</nyx:table>
	<nyx:button id="save" value="保存" onclick="document.forms['f'].submit();"/>
</nyx:form>
</c:when>
<c:otherwise>
<nyx:form id="s" action="def.sv">
	<nyx:hidden name="mode" value="searchdo"/>
	名前 <nyx:text id="document_define_name_search" name="document_define_name_search" value="${param.document_define_name_search}"/>
	分類 <nyx:text id="document_define_category_search" name="document_define_category_search" value="${param.document_define_category_search}"/>
	<nyx:button id="search" value="検索" onclick="document.forms['s'].submit();"/>
	<a href="def.sv?mode=add">新規作成</a>
</nyx:form>
<c:if test="${not empty document_define}">
<nyx:table>
	<nyx:tr><nyx:th>ID</nyx:th><nyx:th>分類</nyx:th><nyx:th>名前</nyx:th><nyx:th>操作</nyx:th></nyx:tr>
	<c:forEach items="${document_define}" var="d">
	<nyx:tr>
		<nyx:td>${d.documentDefineId}</nyx:td>
		<nyx:td><c:out value="${d.documentDefineCategory}"/></nyx:td>
		<nyx:td><c:out value="${d.documentDefineName}"/></nyx:td>
		<nyx:td>
			<a href="def.sv?mode=edit&amp;document_define_id=${d.documentDefineId}">編集</a>
			<a href="def.sv?mode=index&amp;document_define_id=${d.documentDefineId}">索引</a>
			<a href="def.sv?mode=issuer&amp;document_define_id=${d.documentDefineId}">担当者</a>
			<a href="def.sv?mode=dldo&amp;down_id=${d.documentDefineId}">ダウンロード</a>
			<nyx:form id="del_${d.documentDefineId}" action="def.sv">
				<nyx:hidden name="mode" value="deldo"/>
				<nyx:hidden name="document_define_id" value="${d.documentDefineId}"/>
				<nyx:button id="del_button_${d.documentDefineId}" value="削除" onclick="if(confirm('削除しますか？'))document.forms['del_${d.documentDefineId}'].submit();"/>
			</nyx:form>
		</nyx:td>
	</nyx:tr>
	</c:forEach>
</nyx:table>
</c:if>
</c:otherwise>
</c:choose>
</nyx:body>
</nyx:html>
