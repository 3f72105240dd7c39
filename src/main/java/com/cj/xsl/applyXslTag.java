/*
 * A JSP body tag that runs an XSLT transformation over an XML document and either writes the
 * result to the page or stores it as a page attribute. Attributes and the nested setXML, setXSL
 * and setParameter tags fill the XML, XSL and parameter fields while the body runs. doStartTag
 * checks the cache scopes and creates the parameter map, and doAfterBody discards the body text.
 * doEndTag builds both sources, transforms them, emits the result and resets every field through
 * dropData. Named inputs come from getSource, which opens a file or URL and can keep file sources
 * in an application- or session-scoped Hashtable checked against the file's modification time.
 */
package com.cj.xsl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class applyXslTag extends BodyTagSupport implements EntityResolver, URIResolver {

  /**
   * Attribute key under which the file-source Hashtable is kept; the application and session
   * caches use the same key.
   */
  private static final String XSLTCACHE="xsltcachecj2003"; 

  /**
   * Maps parameter names to values for the transformer. It is created in doStartTag and set to
   * null by dropData, so addParameter only works between those two calls.
   */
  private HashMap params=null;
  /**
   * Path or URL handed to getSource; by doEndTag exactly one of xmlData and xmlString must be set,
   * and the same holds for xslData and xslString.
   */
  private String xmlData=null;
  private String xslData=null;

  /**
   * Inline document text, set directly or by the nested setXML and setXSL tags.
   */
  private String xmlString=null;
  private String xslString=null;

  /**
   * Stored upper-cased; null means no caching, otherwise only APPLICATION or SESSION passes
   * doStartTag.
   */
  private String xmlCacheScope;
  private String xslCacheScope;
  /**
   * When set, the result goes to a page attribute of this name instead of the output; strVar
   * declares the matching String variable.
   */
  private String id=null;
  
  /**
   * Set on every source doEndTag builds, both XML and XSL, but a source taken from the cache keeps
   * the id it was stored with.
   */
  private String systemId=null;
  private boolean ignoreDTD=false;

  public applyXslTag(){
  }

  public void setId(String id){
    this.id=id;
  }

  public String getId(){
    return id;
  }

  public void setSystemId(String systemId){
    this.systemId=systemId;
  }

  public String getSystemId(){
    return systemId;
  }

  public String getXmlData(){
    return xmlData;
  }

  public void setXmlData(String xmlData){
    this.xmlData=xmlData;
  }

  public String getXslData(){
    return xslData;
  }

  public void setXslData(String xslData){
    this.xslData=xslData;
  }

    public String getXslString() {
    return xslString;
  }
  
  public void setXslString(String xsl) {
    this.xslString = xsl;
  }



  public String getXmlString() {
    return xmlString;
  }
  
  public void setXmlString(String xml) {
    this.xmlString = xml;
  }


  public void setXmlCacheScope(String scope){
    // Upper-casing lets "session" match the check in validCacheScope; a null argument throws
    // NullPointerException here.
    this.xmlCacheScope=scope.toUpperCase();
  }

  public String getXmlCacheScope(){
    return xmlCacheScope;
  }

  public void setXslCacheScope(String scope) {
    this.xslCacheScope=scope.toUpperCase();
  }

  public String getXslCacheScope(){
	return xslCacheScope;
	}

  public void setIgnoreDTD(boolean ignoreDTD) {
    this.ignoreDTD = ignoreDTD;
  }
  
  public boolean getIgnoreDTD() {
    return this.ignoreDTD;
  }
  
  /**
   * Bad scopes fail before the body runs, so no nested tag has added data yet; each start gets a
   * fresh, empty parameter map.
   */
  public int doStartTag() throws JspException {
    if(validCacheScope(xmlCacheScope)==false)
      throw new JspException("invalid value for xmlCacheScope");
    if(validCacheScope(xslCacheScope)==false)
      throw new JspException("invalid value for xslCacheScope");
    params=new HashMap();
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody() throws JspException{
    // Clears the buffered body so literal text between the nested tags is never emitted; the
    // nested tags have already passed their data to this tag by this point.
    getBodyContent().clearBody();
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException {
    // For example, with both xmlData and xmlString set, the fourth check throws, and no
    // transformation is attempted.
    if(xslData==null && xslString==null) {
      throw new JspException("You must set either xslData or xslString parameter");
    }
    if(xslData!=null && xslString!=null){
      throw new JspException("You must set only one parameter: xslData or xslString");
    }
    if(xmlData==null && xmlString==null){
      throw new JspException("You must set either xmlData or xmlString parameter");
    }
    if(xmlData!=null && xmlString!=null){
      throw new JspException("You must set only one parameter: xmlData or xmlString");
    }
    TransformerFactory tFactory=TransformerFactory.newInstance();
    try{
      StreamSource xmlDataSrc;
      if(xmlString!=null) {
        xmlDataSrc = new StreamSource(new StringReader(xmlString));
        if(this.systemId!=null){
          xmlDataSrc.setSystemId(systemId);
        }
      } else {
        xmlDataSrc = getSource(xmlData, xmlCacheScope,systemId);
      }
      
      Source xslDataSrc;
      if(xslString!=null) {
        xslDataSrc = new StreamSource(new StringReader(xslString));
        if(this.systemId!=null){
          xslDataSrc.setSystemId(systemId);
        }
      } else {
        xslDataSrc = getSource(xslData, xslCacheScope,systemId);
      }
      // The stylesheet is parsed through createReader, so external entities and external DTDs are
      // not loaded while the Transformer is built.
      Transformer transformer=tFactory.newTransformer(new SAXSource(createReader(), SAXSource.sourceToInputSource(xslDataSrc)));
      transformer.clearParameters();
      
      // Each value is passed as the String that setParameterTag collected.
      if(params.size() >0 ) {
        Iterator itr=params.keySet().iterator();
        while(itr.hasNext()) {
          String name=(String)itr.next();
          transformer.setParameter(name, params.get(name));
        }
      }        
      
      // The result is collected in memory so the same text can go either to an attribute or to the
      // page writer.
      StringWriter buffWrite=new StringWriter();
      StreamResult resultStream=new StreamResult(buffWrite);

      // Entities are resolved by resolveEntity. The input is taken from the whole source (file,
      // URL stream or inline reader), read with a parser of its own rather than createReader.
      if(this.ignoreDTD==true) {
        // This reader does not get createReader's feature settings; instead, each external entity
        // it asks for is answered by resolveEntity.
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setValidating(false); // sadly, this is useless
        saxFactory.setNamespaceAware(true);
        SAXParser saxParser = saxFactory.newSAXParser();
        XMLReader reader = saxParser.getXMLReader();
        reader.setEntityResolver(this);
        InputSource inputSrc=SAXSource.sourceToInputSource(xmlDataSrc);
        Source src = new SAXSource(reader, inputSrc);  
        transformer.transform(src, resultStream);
      } else {
        // Without ignoreDTD, the XML goes through the same restricted reader as the stylesheet.
        transformer.transform(new SAXSource(createReader(), SAXSource.sourceToInputSource(xmlDataSrc)),resultStream);
      }
      
      StringBuffer stringBuff=buffWrite.getBuffer();
      if(id!=null){
        pageContext.setAttribute(id, stringBuff.toString(), PageContext.PAGE_SCOPE);
      } else {
        pageContext.getOut().write(stringBuff.toString());
      }
    }catch(Exception e){
      // Only the exception's text is kept. On this path dropData is not reached, but release still
      // clears the fields.
      throw new JspException( e.toString());
    }
    // Resets the tag so a reused instance starts with no leftover sources, parameters, scopes or
    // id.
    dropData();
    return EVAL_PAGE;
  }

  /**
   * Called by setParameterTag. A repeated name replaces the earlier value. Outside doStartTag to
   * doEndTag, params is null and this throws NullPointerException.
   */
  public void addParameter(String name, String value) {
    params.put(name, value);
  }


  public void release(){
    dropData();
  }

  /**
   * ignoreDTD, the scopes and the id are reset too, so each use must set its attributes again.
   */
  private void dropData(){
    params=null;
    xmlData=null;
    xslData=null;

    xmlString=null;
    xslString=null;
    
    xmlCacheScope=null;
    xslCacheScope=null;
    
    ignoreDTD=false;
    id=null;
    systemId=null;
  }

  // external entities and resources are replaced by an empty document
  public InputSource resolveEntity(String publicId, String systemId) {
    // A new stream is built on each call because the parser consumes the one it is given.
    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
  }
  /**
   * Answers each href with the same empty document as resolveEntity.
   */
  public Source resolve(String href, String base) {
    return new StreamSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
  }

  /**
   * A new factory is built on each call. It turns off external general entities, external
   * parameter entities and external DTD loading. If setFeature fails, the error reaches doEndTag's
   * catch and becomes a JspException.
   */
  private XMLReader createReader() throws ParserConfigurationException, SAXException {
    SAXParserFactory saxFactory = SAXParserFactory.newInstance();
    saxFactory.setNamespaceAware(true);
    saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return saxFactory.newSAXParser().getXMLReader();
  }

  /**
   * Null means no caching; the match is case-sensitive, which the upper-casing setters allow for.
   */
  private boolean validCacheScope(String scope) {
    if(scope==null)
      return true;
    if(!scope.equals("APPLICATION") && !scope.equals("SESSION"))
      return false;
    else
      return true;
  }


  /**
   * Returns a stream for a path or URL. Anything that is not a regular file is opened with
   * URL.openStream, so a string that is neither a file nor a valid URL raises
   * MalformedURLException. A regular file is returned directly when there is no cache scope;
   * otherwise it goes through the cache for that scope.
   */
  private StreamSource getSource(String filename, String cacheScope, String systemId) throws MalformedURLException,IOException {
    File inFile=new File(filename);

    // anything that is not a regular file is opened as a URL

    if(inFile==null){
      StreamSource source = new StreamSource(new URL(filename).openStream());
      if(systemId!=null){
        source.setSystemId(systemId);
      }
      return source;
    }else if(inFile.isFile()==false){
      StreamSource source = new StreamSource(new URL(filename).openStream());
      if(systemId!=null){
        source.setSystemId(systemId);
      }
      return source;
    }

    // Without a scope, a new StreamSource over the file is built on every call.
    if(cacheScope==null) {
		StreamSource source=new StreamSource(inFile);
		if(systemId!=null){
			source.setSystemId(systemId);
		}
		return source;
    } else if(cacheScope.equals("APPLICATION")) {
      // The application cache is created lazily and shared by every page and request in the
      // application.
      Hashtable xsltCache=(Hashtable)pageContext.getAttribute(XSLTCACHE,PageContext.APPLICATION_SCOPE);
      if(xsltCache==null) {
        xsltCache=new Hashtable();
        pageContext.setAttribute(XSLTCACHE, xsltCache, PageContext.APPLICATION_SCOPE);
      }
      // Returns null when the file is not cached or has changed since it was stored.
      StreamSource xsltemplate=this.getCache(xsltCache,filename, inFile.lastModified());
      // ok, the cache file is stale or non existing, create new
      if(xsltemplate==null) {
        xsltemplate=new StreamSource(inFile);
        if(systemId!=null){
          xsltemplate.setSystemId(systemId);
        }
        // Stored with the file's current modification time, which the next getCache compares
        // against.
        this.setCache(xsltCache,filename, inFile.lastModified(), xsltemplate);
      }
      return xsltemplate;
    } else { // session scope
      // Same as the application branch, but the Hashtable lives in the user's session.
      Hashtable xsltCache=(Hashtable)pageContext.getAttribute(XSLTCACHE,PageContext.SESSION_SCOPE);
      if(xsltCache==null) {
        xsltCache=new Hashtable();
        pageContext.setAttribute(XSLTCACHE, xsltCache, PageContext.SESSION_SCOPE);
      }
      StreamSource xsltemplate=this.getCache(xsltCache, filename, inFile.lastModified());
      if(xsltemplate==null) { // cache file is stale
        xsltemplate=new StreamSource(inFile);
        if(systemId!=null){
          xsltemplate.setSystemId(systemId);
        }
        this.setCache(xsltCache,filename, inFile.lastModified(), xsltemplate);
      }
      return xsltemplate;
    }
  }


  /**
   * Each entry is an Object[2] holding the Long modification time and the source. For example,
   * with a stored time of 1000 and a file time of 2000, 1000<2000 gives null; if the two times are
   * equal, the cached source is returned.
   */
  private StreamSource getCache(Hashtable cache,String filename, long lastMod) {
    Object[] val=(Object[])cache.get(filename);
    if(val==null) // non existent
      return null;
    if(((Long)val[0]).longValue()<lastMod) // stale cache
      return null;
    return (StreamSource)val[1];
  }

  /**
   * Replaces any earlier entry for the same filename.
   */
  private void setCache(Hashtable cache,String filename, long lastMod, Source xsltemplate) {
    Object[] val=new Object[2];
    val[0]=new Long(lastMod);
    val[1]=xsltemplate;
    cache.put(filename,val);
  }

}
