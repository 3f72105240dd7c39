/*
 * A nested tag that captures its trimmed body text as an XSLT parameter value and hands it, under
 * the name attribute, to the nearest enclosing applyXslTag when cond is true. It must run inside
 * that tag's body, after the parent's doStartTag has created the parameter map.
 */
package com.cj.xsl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class setParameterTag extends BodyTagSupport {
  private String name=null;
  private String value=null;
  /**
   * Defaults to true, and release restores it; when false, the parameter is skipped.
   */
  private boolean cond=true;

  public void setCond(boolean cond) {
    this.cond=cond;
  }

  public boolean getCond() {
    return cond;
  }


  public String getName(){
    return name;
  }

  public void setName(String name){
    this.name=name;
  }

  public int doStartTag() throws JspException {
    // If the body is empty, doAfterBody may not run, so the value stays "".
    value="";
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody() throws JspException{
    BodyContent body=getBodyContent();
    if(body==null){
      value="";
    }else{
      value=(body.getString()).trim();
      body.clearBody();
    }
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException{
    if(cond==true) {
      // The nearest applyXslTag ancestor receives the parameter.
      applyXslTag xsltag=(applyXslTag)findAncestorWithClass(this,applyXslTag.class);
      if(xsltag==null){
        throw new JspException("setParameter: could not find ancestor applyXSL");
      }
      xsltag.addParameter(name, value);
    }
    dropData();
    return EVAL_PAGE;
  }


  public void release(){
    name=null;
    cond=true;
  }

  private void dropData(){
    value=null;
  }

}
