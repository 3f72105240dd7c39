/*
 * A nested tag whose trimmed body text becomes the enclosing applyXslTag's inline stylesheet,
 * optionally with a system id. The parent must exist, or doEndTag throws.
 */
package com.cj.xsl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class setXSLTag extends BodyTagSupport {
  private String value="";
  private String systemId = null;

  public void setSystemId(String systemId){
    this.systemId=systemId;
  }

  public String getSystemId(){
    return systemId;
  }


  public setXSLTag() {

  }

  public int doStartTag() throws JspException {
    value="";
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody() throws JspException{
    BodyContent body=getBodyContent();
    if(body==null) {
      value="";
    } else {
      value=(body.getString()).trim();
    }
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException {
    applyXslTag xsltag=(applyXslTag)findAncestorWithClass(this,applyXslTag.class);
    if(xsltag==null){
      throw new JspException("setXSL: could not find ancestor applyXSL");
    }
    if(value.length()>0){
      xsltag.setXslString(value);
      // The system id is copied only when the body is non-empty; the parent then sets it on both
      // its XML and XSL sources.
      if(systemId!=null){
        xsltag.setSystemId(systemId);
      }
    }
    dropData();
    return EVAL_PAGE;
  }

  public void release(){
    dropData();
    systemId = null;
  }

  private void dropData(){
    value=null;
  }
}
