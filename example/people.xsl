<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:param name="title">People</xsl:param>
  <xsl:template match="/">
    <h2><xsl:value-of select="$title"/></h2>
    <ul><xsl:for-each select="//person"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
  </xsl:template>
</xsl:stylesheet>
