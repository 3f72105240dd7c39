/*
 * Tests the applyXSL tag family end to end through a real servlet container. start() writes an XML
 * file and a stylesheet into a temp web root and boots an embedded Tomcat there. Each test builds
 * JSP markup and hands it to page(), which saves it as a new numbered page, fetches it over HTTP
 * and returns the status and trimmed body. All tests share the static server, root and file paths,
 * so start() must run before any page() call, and stop() shuts the server down once after every
 * test.
 */
package com.cj.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test writes a JSP page that uses the tags into a web app served by an embedded Tomcat,
 * requests it and checks the text that comes back.
 */
public class applyXslTagTest {
  /**
   * Prints the greeting parameter (default Hi), a colon, then each person's text in brackets, so
   * the two-person data file yields "Hi:[Ann][Bob]".
   */
  static final String XSL="<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
    +"<xsl:output method='text'/><xsl:param name='greeting'>Hi</xsl:param><xsl:template match='/'>"
    +"<xsl:value-of select='$greeting'/>:<xsl:for-each select='//person'>[<xsl:value-of select='.'/>]"
    +"</xsl:for-each></xsl:template></xsl:stylesheet>";
  /**
   * The DTD file it names never exists in the web root; the tests pair this document with
   * ignoreDTD='true' and expect normal output.
   */
  static final String DTD_XML="<?xml version='1.0'?>\n<!DOCTYPE people SYSTEM 'missing.dtd'>\n<people><person>Cy</person></people>";

  static Tomcat tomcat;
  static File root;
  static String xml, xsl;
  /**
   * Gives each page a fresh file name, so a JSP compiled for one request is never reused by
   * another.
   */
  static int pages;

  @BeforeClass
  public static void start() throws Exception {
    // The temp directory is also the web app root, so written files are reachable both by file
    // path and as pages.
    root=Files.createTempDirectory("xslweb").toFile();
    xml=write("data.xml", "<people><person>Ann</person><person>Bob</person></people>");
    xsl=write("names.xsl", XSL);
    tomcat=new Tomcat();
    tomcat.setBaseDir(new File(root, "tomcat").getPath());
    // Port 0 lets the system choose a free port; page() reads the real port back from the
    // connector.
    tomcat.setPort(0);
    // Calling getConnector() creates the default HTTP connector, without which start() would not
    // listen for requests.
    tomcat.getConnector();
    // The empty context path serves the root at "/", so page N is at /pN.jsp.
    tomcat.addWebapp("", root.getPath());
    tomcat.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  static String write(String name, String text) throws Exception {
    File file=new File(root, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    // The returned path is what the tests embed as xmlData or xslData.
    return file.getPath();
  }

  /** Serves body as a new page and returns the status and the trimmed text, as "200 text". */
  static String page(String body) throws Exception {
    String name="p"+(pages++)+".jsp";
    // Every page binds prefix x to the tag library URI, so bodies only hold the tags themselves.
    write(name, "<%@ taglib prefix=\"x\" uri=\"urn:com.cj.xsl\" %>"+body);
    HttpURLConnection con=(HttpURLConnection)new URL("http://localhost:"+tomcat.getConnector().getLocalPort()+"/"+name).openConnection();
    // For status 400 and above getInputStream throws, so the error page, which carries the
    // exception message, is read from the error stream.
    InputStream in=con.getResponseCode()<400 ? con.getInputStream() : con.getErrorStream();
    // The \A delimiter matches only at the start of input, so next() returns the whole body as one
    // token; an empty body gives "".
    try(Scanner s=new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return con.getResponseCode()+" "+(s.hasNext() ? s.next().trim() : "");
    }
  }

  @Test
  public void transformsFromFileAndUrl() throws Exception {
    // xslData is given as a file: URI while xmlData is a plain path; both must load.
    assertEquals("200 Hi:[Ann][Bob]", page("<x:applyXSL xmlData='"+xml+"' xslData='"+new File(xsl).toURI()+"'/>"));
  }

  @Test
  public void takesInlineBodiesAndStrings() throws Exception {
    // The third tag shows whitespace-only setXML and setXSL bodies do not count as a second
    // source, so the attributes are still used.
    assertEquals("200 Hi:[Cy]|Hi:[Di]|Hi:[Ann][Bob]", page(
        "<x:applyXSL><x:setXML> <people><person>Cy</person></people> </x:setXML><x:setXSL>"+XSL+"</x:setXSL></x:applyXSL>|"
        +"<x:applyXSL xmlString='<people><person>Di</person></people>' xslString=\""+XSL+"\"/>|"
        +"<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"'><x:setXML> </x:setXML><x:setXSL>\n</x:setXSL></x:applyXSL>"));
  }

  @Test
  public void passesParametersUnlessCondIsFalse() throws Exception {
    assertEquals("200 Yo:[Ann][Bob]|Hi:[Ann][Bob]", page(
        "<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"'><x:setParameter name='greeting'> Yo </x:setParameter></x:applyXSL>|"
        +"<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"'><x:setParameter name='greeting' cond='false'>Yo</x:setParameter></x:applyXSL>"));
  }

  @Test
  public void putsResultIntoPageVariable() throws Exception {
    // With id set, the result goes into page variable v instead of the output, leaving the
    // brackets empty.
    assertEquals("200 [](Hi:[Ann][Bob])", page("[<x:applyXSL id='v' xmlData='"+xml+"' xslData='"+xsl+"'/>](<%= v %>)"));
  }

  @Test
  public void cachesInEitherScopeAndRejectsOthers() throws Exception {
    String cached="<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"' xmlCacheScope='Application' xslCacheScope='session'/>";
    // Rendering the same tag twice shows the cached second use gives the same result;
    // "Application" is accepted with a capital letter.
    assertEquals("200 Hi:[Ann][Bob]|Hi:[Ann][Bob]", page(cached+"|"+cached));
    assertTrue(page("<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"' xmlCacheScope='page'/>").contains("invalid value for xmlCacheScope"));
    assertTrue(page("<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"' xslCacheScope='request'/>").contains("invalid value for xslCacheScope"));
  }

  @Test
  public void ignoresMissingDtdInFileAndInlineXml() throws Exception {
    // Cutting at the second '<' drops the XML declaration, so the inline body starts at the
    // DOCTYPE.
    String dtdXml=write("dtd.xml", DTD_XML);
    assertEquals("200 Hi:[Cy]|Hi:[Cy]|Di", page(
        "<x:applyXSL xmlData='"+dtdXml+"' xslData='"+xsl+"' ignoreDTD='true'/>|"
        +"<x:applyXSL xslData='"+xsl+"' ignoreDTD='true'><x:setXML>"+DTD_XML.substring(DTD_XML.indexOf('<', 1))+"</x:setXML></x:applyXSL>|"
        +"<x:applyXSL ignoreDTD='true'><x:setXML><p:people xmlns:p='urn:p'><p:person>Di</p:person></p:people></x:setXML><x:setXSL>"
        +"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:p='urn:p'><xsl:output method='text'/>"
        +"<xsl:template match='/'><xsl:value-of select='//p:person'/></xsl:template></xsl:stylesheet></x:setXSL></x:applyXSL>"));
  }

  @Test
  public void resolvesDocumentAgainstSetXslSystemId() throws Exception {
    // systemId makes document('data.xml') resolve against the web root; value-of on that node set
    // prints the first person, Ann.
    assertEquals("200 Ann", page("<x:applyXSL><x:setXML><a/></x:setXML><x:setXSL systemId='"+root.toURI()+"'>"
        +"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        +"<xsl:template match='/'><xsl:value-of select=\"document('data.xml')//person\"/></xsl:template></xsl:stylesheet>"
        +"</x:setXSL></x:applyXSL>"));
  }

  @Test
  public void failsWithoutExactlyOneSourceOrOutsideApplyXsl() throws Exception {
    // Each case pairs markup with a message that must appear in a 500 response.
    String[][] cases={
      {"<x:applyXSL xmlData='"+xml+"'/>", "You must set either xslData or xslString parameter"},
      {"<x:applyXSL xmlData='"+xml+"' xslData='"+xsl+"'><x:setXSL>"+XSL+"</x:setXSL></x:applyXSL>", "You must set only one parameter: xslData or xslString"},
      {"<x:applyXSL xslData='"+xsl+"'/>", "You must set either xmlData or xmlString parameter"},
      {"<x:applyXSL xmlData='"+xml+"' xmlString='<a/>' xslData='"+xsl+"'/>", "You must set only one parameter: xmlData or xmlString"},
      {"<x:setParameter name='a'>b</x:setParameter>", "setParameter: could not find ancestor applyXSL"},
    };
    for(int i=0;i<cases.length;i++) {
      String got=page(cases[i][0]);
      // Passing got as the assertion message shows the actual response when a case fails.
      assertTrue(got, got.startsWith("500 ") && got.contains(cases[i][1]));
    }
  }
}
