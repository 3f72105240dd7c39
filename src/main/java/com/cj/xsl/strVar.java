/*
 * Declares for the JSP compiler a String scripting variable named by the tag's id attribute,
 * available after the end tag; without an id, no variable is declared.
 */
package com.cj.xsl;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVar extends TagExtraInfo{
  public VariableInfo[] getVariableInfo(TagData data){
    String id=data.getAttributeString("id");

    if(id==null){
      return null;
    }else{
      // AT_END matches doEndTag, which stores the result under this id in page scope.
      VariableInfo var=new VariableInfo(id,"java.lang.String", true, VariableInfo.AT_END);
      return (new VariableInfo[] {var});
    }
  }
}
