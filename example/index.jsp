<%@ taglib prefix="x" uri="urn:com.cj.xsl" %>
<% String xml=application.getRealPath("/people.xml"), xsl=application.getRealPath("/people.xsl"); %>
<html><body>
<h1>XSL tag library example</h1>

<%-- 1. XML from a file, stylesheet from a URL --%>
<x:applyXSL xmlData="<%= xml %>" xslData="<%= new java.io.File(xsl).toURI().toString() %>"/>

<%-- 2. Inline XML and inline stylesheet --%>
<x:applyXSL>
  <x:setXML><people><person>Cy (inline)</person></people></x:setXML>
  <x:setXSL><xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html"/>
    <xsl:template match="/"><p>Inline: <xsl:value-of select="//person"/></p></xsl:template>
  </xsl:stylesheet></x:setXSL>
</x:applyXSL>

<%-- 3. A stylesheet parameter --%>
<x:applyXSL xmlData="<%= xml %>" xslData="<%= xsl %>">
  <x:setParameter name="title">People, with a parameter</x:setParameter>
</x:applyXSL>

<%-- 4. The result into the page variable "result" --%>
<x:applyXSL id="result" xmlData="<%= xml %>" xslData="<%= xsl %>"/>
<p>Page variable holds <%= result.length() %> characters.</p>
</body></html>
