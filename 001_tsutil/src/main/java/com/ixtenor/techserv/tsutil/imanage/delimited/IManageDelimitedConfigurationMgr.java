/*
 * Supplies the delimited-file settings for iManage export: whether headers are written, how values
 * are quoted, and which character separates fields, each read from the property manager by key.
 * Subclasses must also say where temporary files go. The writer, object factory and record classes
 * in this package read these values when they build writers and records.
 */
package com.ixtenor.techserv.tsutil.imanage.delimited;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.delimited.DelimitedRecord;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.imanage.IManageConfigurationMgr;

import java.io.File;

public abstract class IManageDelimitedConfigurationMgr extends IManageConfigurationMgr
{
  /**
   * The three keys below are marked optional; autoHeaders and fieldDelimiter fill in their own
   * defaults when a key is unset.
   */
  @BaseConfigurationMgr.Optional
  public static final String autoHeadersProperty = "DelimitedFile.AutoHeaders";
  @BaseConfigurationMgr.Optional
  public static final String quoteBehaviorProperty = "DelimitedFile.QuoteBehavior";
  @BaseConfigurationMgr.Optional
  public static final String fieldDelimiterProperty = "DelimitedFile.FieldDelimiter";

  public IManageDelimitedConfigurationMgr() throws Exception
  {
  }
    
  // ----------------------------------------
  // Abstract methods
  // ----------------------------------------
  
  public abstract File temporaryFolder() throws RuleConfigurationError;

  // ----------------------------------------
  // Configuration Properties
  // ----------------------------------------

  @BaseConfigurationMgr.PostActivationValidationMethod
  public Boolean autoHeaders() throws RuleConfigurationError
  {
    Boolean retValue = propMgr().getBooleanProperty(autoHeadersProperty);
    // An unset key yields true, so headers are written by default and only an explicit value turns
    // them off.
    if (!propertyHasValue(autoHeadersProperty)) retValue = true;
    return retValue;
  }

  @BaseConfigurationMgr.PostActivationValidationMethod
  public DelimitedRecord.QuoteBehavior quoteBehavior() throws RuleConfigurationError
  {
    boolean allowPartialMatches = false;
    // The false flag turns off partial name matching in the enum lookup.
    return propMgr().getEnumProperty(quoteBehaviorProperty, DelimitedRecord.QuoteBehavior.class, allowPartialMatches);
  }
  
  public Character fieldDelimiter() throws RuleConfigurationError
  {
    Character retValue = ',';
    String tmp = propMgr().getStringProperty(fieldDelimiterProperty);
    // getStringProperty trims, so a one-character value such as a tab is taken as it was set.
    Object value = propMgr().getProperties().get(fieldDelimiterProperty);
    if (value != null && value.toString().length() == 1) tmp = value.toString();
    // Unset, the file's default comma stays. A value longer than one character is rejected, and a
    // one-character value becomes the delimiter.
    if (tmp == null) return retValue;
    // For example, a value of "|" gives '|', while "||" fails here.
    if (tmp.length() > 1)
      throw new RuleConfigurationError("The " + fieldDelimiterProperty + " property value can only be a single character.");
    retValue = tmp.charAt(0);
    return retValue;
  }
  
}
