<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- user choice dialog (UserChoiceController), loaded into the dialog of the userchoice tag: the search
     (mode=search answers the found list) and #NUserChoiceTag_TARGET, the chosen users --%>
<c:set var="url" value="${nyx.base_app_url.value}"/>
<c:choose>
<c:when test="${param.mode == 'search'}">
<nyx:select id="NUserChoiceTag_FOUND" multiple="true" size="5" selfinit="true">
	<c:forEach items="${res.users}" var="u"><nyx:option value="${u.userId}" text="${u.userName} (${u.userId})"/></c:forEach>
</nyx:select>
</c:when>
<c:otherwise>
<c:if test="${not empty status.message}"><div><c:out value="${status.message}"/></div></c:if>
<nyx:form id="NUserChoiceTag_SEARCH" selfinit="true" onsubmit="return false;">
	<nyx:hidden name="mode" value="search"/>
	<nyx:text id="search_user"/>
	<nyx:layload layname="NUserChoiceTag_FOUND_AREA" path="${url}/app/dialog/user_choice.sv" paramform="NUserChoiceTag_SEARCH">検索</nyx:layload>
</nyx:form>
<nyx:form id="NUserChoiceTag_LIST" selfinit="true" onsubmit="return false;">
	<nyx:table uselayout="true"><nyx:tr>
		<nyx:td><div id="NUserChoiceTag_FOUND_AREA"></div></nyx:td>
		<nyx:td>
			<nyx:button id="NUserChoiceTag_ADD" value="追加" onclick="var t = jQuery('#NUserChoiceTag_TARGET');jQuery('#NUserChoiceTag_FOUND option:selected').each(function(){var v = this.value;if(!t.find('option').filter(function(){return this.value == v;}).length){t.append(new Option(this.text, v));}});"/><br/>
			<nyx:button id="NUserChoiceTag_REMOVE" value="削除" onclick="jQuery('#NUserChoiceTag_TARGET option:selected').remove();"/>
		</nyx:td>
		<nyx:td><nyx:select id="NUserChoiceTag_TARGET" multiple="true" size="5"></nyx:select></nyx:td>
	</nyx:tr></nyx:table>
</nyx:form>
</c:otherwise>
</c:choose>
