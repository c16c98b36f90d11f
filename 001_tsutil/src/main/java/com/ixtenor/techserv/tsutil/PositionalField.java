package com.ixtenor.techserv.tsutil;

/**
 * Generic interface for fixed-width fields<br />
 * Implements necessary functions to process content that is fixed-width, based upon
 * a field width.
 */
public interface PositionalField
{
  public String getFormattedValue() throws Exception;
  public String getStringValue()    throws Exception;
  
  /**
   * Implementations shown here store unparseable input as text with a parse error instead of
   * throwing.
   */
  public void setFieldValue(Object newValue) throws Exception;
  
  public int getFieldWidth() throws Exception;
  public void setFieldWidth(int width) throws Exception;
}
