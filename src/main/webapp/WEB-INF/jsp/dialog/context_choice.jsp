<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- group choice dialog (ContextChoiceController), loaded into the dialog of the contextchoice tag: the search
     (mode=search answers the found list) and #NContextChoiceTag_TARGET, the chosen groups --%>
<c:set var="url" value="${nyx.base_app_url.value}"/>
<c:choose>
<c:when test="${param.mode == 'search'}">
<nyx:select id="NContextChoiceTag_FOUND" multiple="true" size="5" selfinit="true">
	<c:forEach items="${res.contexts}" var="ctx"><nyx:option value="${ctx.contextCode}" text="${ctx.contextName}"/></c:forEach>
</nyx:select>
</c:when>
<c:otherwise>
<c:if test="${not empty status.message}"><div><c:out value="${status.message}"/></div></c:if>
<nyx:form id="NContextChoiceTag_SEARCH" selfinit="true" onsubmit="return false;">
	<nyx:hidden name="mode" value="search"/>
	<%-- the context types the tag asked for --%>
	<c:forTokens items="group,operator,nested,app,wr" delims="," var="t"><nyx:hidden name="${t}" value="${param[t]}"/></c:forTokens>
	<nyx:text id="search_context"/>
	<nyx:layload layname="NContextChoiceTag_FOUND_AREA" path="${url}/app/dialog/context_choice.sv" paramform="NContextChoiceTag_SEARCH">検索</nyx:layload>
</nyx:form>
<nyx:form id="NContextChoiceTag_LIST" selfinit="true" onsubmit="return false;">
	<nyx:table uselayout="true"><nyx:tr>
		<nyx:td><div id="NContextChoiceTag_FOUND_AREA"></div></nyx:td>
		<nyx:td>
			<nyx:button id="NContextChoiceTag_ADD" value="追加" onclick="var t = jQuery('#NContextChoiceTag_TARGET');jQuery('#NContextChoiceTag_FOUND option:selected').each(function(){var v = this.value;if(!t.find('option').filter(function(){return this.value == v;}).length){t.append(new Option(this.text, v));}});"/><br/>
			<nyx:button id="NContextChoiceTag_REMOVE" value="削除" onclick="jQuery('#NContextChoiceTag_TARGET option:selected').remove();"/>
		</nyx:td>
		<nyx:td><nyx:select id="NContextChoiceTag_TARGET" multiple="true" size="5"></nyx:select></nyx:td>
	</nyx:tr></nyx:table>
</nyx:form>
</c:otherwise>
</c:choose>
