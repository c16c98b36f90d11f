package com.ixtenor.techserv.tsutil;

import com.bridgeway.api.utilities.XmlUtilities;
import com.ixtenor.importexport.BSIXMLMapper;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * In addition to what is provided by MapperUtil:
 * <ul>
 *   <li><code>BSIXMLMapper</code> is provided to the constructor.</li>
 *   <li><code>getPathToAPExportFile()</code> returns a <code>File</code> 
 *   pointing to the current export file.</li>
 *   <li><code>getXPathStringElement()</code> returns the result of an XPath
 *   query as a <code>String</code>. The <code>getXPathDecimalElement()</code>
 *   and <code>getXPathDateElement()</code> do the same but parse the result 
 *   as a <code>BigDecimal</code> or <code>Date</code>. See also 
 *   <code>setDateParser(SimpleDateFormat)</code> for adjusting the 
 *   internal <code>SimpleDateFormat</code> used by 
 *   <code>getXPathDateElement()</code>.
 *   </li>
 * </ul>
 */
public class ExportMapperUtil extends MapperUtil {

  private BSIXMLMapper xmlMapper;
  private SimpleDateFormat dateParser;
  private SimpleDateFormat dateTimeParser;
  private String dateFormat;
  private String dateTimeFormat;
  
  public ExportMapperUtil(BSIXMLMapper xmlMapper) {
    this.xmlMapper = xmlMapper;
  }


  /**
   * Returns null when there is no mapper or the mapper has no output file.
   */
  public File getPathToAPExportFile() {
    File retValue = null;
    if (xmlMapper != null) {
      if (xmlMapper.getOutputXMLFile() != null) {
        retValue = new File(xmlMapper.getOutputXMLFile());
      }
    }
    return retValue;
  }

  
  
  
  /** 
   * Evaluates the given XPath expression in the given context and 
   * returns the result as a String. 
   */
  public String getXPathStringElement(Node node, String xpathQuery) {
    String retValue = null;
    Log.beginLibTrace();
    try {
      // Any failure, including a bad expression, is logged and gives null.
      retValue = (String) XmlUtilities.xpathEvaluate(xpathQuery, node, "String");
    } catch (Exception ex) {
      Log.exception(ex);
    } finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }


  /** 
   * Evaluates the given XPath expression in the given context and 
   * returns the result as a BigDecimal by parsing the string returned by 
   * <code>getXPathStringElement()</code>. 
   */
  public BigDecimal getXPathDecimalElement(Node node, String xpathQuery) {
    BigDecimal retValue = null;
    Log.beginLibTrace();
    try {
      String strValue = getXPathStringElement(node, xpathQuery);
      // A null or empty result gives null, not zero. Conversion errors are logged and also give
      // null.
      if (!Util.isEmpty(strValue)) {
        retValue = Convert.toBigDecimal(strValue);
      }
    } catch (Exception ex) {
      Log.exception(ex);
    } finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }
  

  
  /** 
   * Evaluates the given XPath expression in the given context and 
   * returns the result as a Date by parsing the string returned by 
   * <code>getXPathStringElement()</code>. 
   */
  public Date getXPathDateElement(Node node, String xpathQuery) {
    Date retValue = null;
    Log.beginLibTrace();
    try {
      String strValue = getXPathStringElement(node, xpathQuery);
      if (!Util.isEmpty(strValue)) {
        // This uses the date parser, not the date-time parser. SimpleDateFormat.parse(String)
        // stops after the pattern, so trailing text is ignored. Parse errors are logged and give
        // null.
        retValue = getDateParser().parse(strValue);
      }
    } catch (Exception ex) {
      Log.exception(ex);
    } finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }


  public SimpleDateFormat getDateParser() {
    // Built from the date format; setDateFormat() clears it so that the next call builds it
    // from the new format. An empty format gives SimpleDateFormat's locale default pattern. One
    // SimpleDateFormat instance is shared and is not thread-safe.
    if (dateParser == null) {
      String format = getDateFormat();
      if (Util.isEmpty(format)) {
        dateParser = new SimpleDateFormat();
      } else {
        dateParser = new SimpleDateFormat(format);
      }
    }
    return dateParser;
  }
  
  /**
   * A parser set here is used as given, in place of the one built from the date format.
   */
  public void setDateParser(SimpleDateFormat dateParser) {
    this.dateParser = dateParser;
  }
  
  public SimpleDateFormat getDateTimeParser() {
    // Same rules as getDateParser(), using the date-time format.
    if (dateTimeParser == null) {
      String format = getDateTimeFormat();
      if (Util.isEmpty(format)) {
        dateTimeParser = new SimpleDateFormat();
      } else {
        dateTimeParser = new SimpleDateFormat(format);
      }
    }
    return dateTimeParser;
  }

  public void setDateTimeParser(SimpleDateFormat dateTimeParser) {
    this.dateTimeParser = dateTimeParser;
  }

  public String getDateFormat() {
    return dateFormat;
  }
  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
    setDateParser(null);
  }
  public String getDateTimeFormat() {
    return dateTimeFormat;
  }
  public void setDateTimeFormat(String dateTimeFormat) {
    this.dateTimeFormat = dateTimeFormat;
    setDateTimeParser(null);
  }


  
  
  
}
