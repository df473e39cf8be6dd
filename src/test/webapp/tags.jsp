<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="nyx" uri="/WEB-INF/nyx.tld" %>
<nyx:html title="tags"><nyx:header/><nyx:body>
[<nyx:username/>]<nyx:isadmin>[admin]</nyx:isadmin><nyx:isadmin not="true">[not admin]</nyx:isadmin>
<nyx:isempty val="${param.v}">[empty]</nyx:isempty><nyx:isempty val="${param.v}" not="true">[filled]</nyx:isempty>
<nyx:form id="f">
<nyx:select id="t"><nyx:option value="1" text="one" then="1"/></nyx:select>
<nyx:dialogbutton id="d" value="open" openPath="/blank.html" doPath="/blank.html" doForm="f"/>
<nyx:userchoice id="u" value="user" targetId="t"/>
</nyx:form>
</nyx:body></nyx:html>
