/*
 * SAX callback that collects servlet settings while a document is parsed: attributes of property
 * elements fill one ServletEnv, and each servlet element becomes a ServletSpec stored under its
 * name attribute. Only start tags are handled; text and end tags are ignored. After parsing,
 * getServletEnv and getServletSpec return the filled objects themselves.
 */
package com.pelrivo.lib;

import java.io.Serializable;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLStreamHandler extends DefaultHandler implements Serializable {

  /**
   * Local names of the elements and attributes that startElement looks for.
   */
  protected static final String HOME_DIR       = "tmpdir";
  protected static final String TMP_DIR        = "tmpdir";
  protected static final String TID_DIR        = "tiddir";
  protected static final String LOG_DIR        = "logdir";
  protected static final String CONFIG_DIR     = "configdir";
  protected static final String ENGINE_HOST    = "enginehost";
  protected static final String ENGINE_PORT    = "engineport";
  protected static final String SERVLET        = "servlet";
  protected static final String SERVLET_NAME   = "name";
  protected static final String RUN_MODE       = "runmode";
  protected static final String RUN_SCRIPT     = "script";  
  protected static final String PROPERTY       = "property";
  ServletEnv ne = null;
  Hashtable  si = null;
  
  /**
   * Both results start empty, so a document with no matching elements yields an empty table and a
   * ServletEnv as its constructor leaves it.
   */
  public XMLStreamHandler() {
     si = new Hashtable();
     ne = new ServletEnv();
  }
   
  /**
   * Elements and attributes are matched by local name, so the parser must report local names; a
   * SAX parser that is not namespace-aware may pass them empty, and then nothing is recorded.
   */
  public void startElement(String uri, String lname, String qname, Attributes attributes) {

    String attrName = null;
    String attrValue = null;
	  
    if (lname.equals(PROPERTY)) {
      System.out.println("-------------------------------------");
      int numberOf = attributes.getLength();
      for (int i = 0; i < numberOf; i++) {
        attrName = attributes.getLocalName(i);
        attrValue = attributes.getValue(i);
        System.out.println("Attr Name: "+attrName);
        System.out.println("Attr value: "+attrValue);
        // Later property elements overwrite earlier values, and unknown attributes are skipped.
        if (attrName.equals(TMP_DIR)) {
          ne.tmpdir = attrValue;
        } else if (attrName.equals(TID_DIR)) {
          ne.tiddir = attrValue;
        } else if (attrName.equals(LOG_DIR)) {
          ne.logdir = attrValue;
        } else if (attrName.equals(CONFIG_DIR)) {
          ne.configdir = attrValue;
        } else if (attrName.equals(ENGINE_HOST)) {
          ne.enginehost = attrValue;
        } else if (attrName.equals(ENGINE_PORT)) {
          // The port is kept as the attribute string; no number is parsed here.
          ne.engineport = attrValue;
        }
      }
	  return;
    }

    if (lname.equals(SERVLET)) {
      // A new spec for each element, so run mode and script come only from this element's
      // attributes; absent ones stay as ServletSpec leaves them.
      ServletSpec s = new ServletSpec();
      String typeName = null;
      int numberOf = attributes.getLength();
      for (int i = 0; i < numberOf; i++) {
        attrName = attributes.getLocalName(i);
        attrValue = attributes.getValue(i);
        if (attrName.equals(SERVLET_NAME)) {
          typeName = attrValue;
        } else if (attrName.equals(RUN_MODE)) {
          s.runMode = attrValue;
        } else if (attrName.equals(RUN_SCRIPT)) {
          s.script = attrValue;
        }
      }
      // A servlet element without a name attribute is skipped. A repeated name replaces the
      // earlier spec.
      if (typeName != null) {
        si.put(typeName, s);
      }
      return;
    }
  }

  public Hashtable getServletSpec() {
    return si;
  }

  public ServletEnv getServletEnv() {
    return ne;
  }

  public void characters(char[] chars, int start, int length) {
  }
 
  public void endElement(String uri, String lname, String qname) {
  }

}
