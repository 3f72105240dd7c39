/*
 * A nested tag whose trimmed body text becomes the enclosing applyXslTag's inline XML. A missing
 * ancestor raises JspException.
 */
package com.cj.xsl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class setXMLTag extends BodyTagSupport {
  private String value="";

  public int doStartTag() throws JspException {
    value="";
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody() throws JspException{
    BodyContent body=getBodyContent();
    if(body==null){
      value="";
    }else{
      value=(body.getString()).trim();
    }
    return SKIP_BODY;
  }
  public int doEndTag() throws JspException{
    applyXslTag xsltag=(applyXslTag)findAncestorWithClass(this,applyXslTag.class);
    if(xsltag==null){
      throw new JspException("setXML: could not find ancestor applyXSL");
    }

    // An empty body leaves xmlString unset, so the parent's xmlData attribute can still supply the
    // document.
    if(value.length()>0){
      xsltag.setXmlString(value);
    }
    return EVAL_PAGE;
  }

  public void release(){
    value=null;
  }
}
