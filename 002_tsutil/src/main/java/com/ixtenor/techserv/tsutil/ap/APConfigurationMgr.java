package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.BaseMessageMgr;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base configuration for accounting package rules. Subclasses supply the message manager and may
 * switch export, import or user-log support off by overriding the *Configured() methods.
 */
public 
abstract
class APConfigurationMgr<MSG extends Enum<MSG>> 
  extends BaseConfigurationMgr
{

  //---------------------------------------------------------------------------
  // 
  //                                 P R O P E R T I E S
  //
  //---------------------------------------------------------------------------
  /**
   ** Format for generating name-suffixes for filenames using a timestamp
   * (can be overridden if necessary)
   */
  @Optional
  public static final String timestampFormatFilenamesProperty = "TimestampFormat.Filenames";

  /**
   ** Date format used in all notification messages, e.g. emails, log entries, etc
   */
  @Required
  public static final String dateFormatMessagesProperty = "DateFormat.Messages";

  /**
   ** Date format used in data export files
   */
  public static final String dateFormatExportDataProperty = "DateFormat.ExportData";

  /**
   ** Template for naming accounting package data export files
   */
  public static final String exportFilenameTemplateProperty = "ExportFilenameTemplate";

  /**
   ** Date format used in payment import data
   */
  public static final String dateFormatImportDataProperty = "DateFormat.ImportData";

  /** 
   ** Pattern for recognizing payment files in import folder 
   */
  public static final String importFilenamePatternProperty = "ImportFilenamePattern";

  /**
   ** Template for naming export activity log files for rule run with at least one successful export
   * of an invoice
   */
  public static final String logFileTemplateExportSuccessProperty = "LogFileTemplate.ExportSuccess";

  /**
   * Template for naming export activity log files for rule run with NO successful export
   * of an invoice
   */
  public static final String logFileTemplateExportErrorsProperty = "LogFileTemplate.ExportErrors";

  /**
   ** Template for naming import activity log files for rule run with at least one successful import
   * of a payment file
   */
  public static final String logFileTemplateImportSuccessProperty = "LogFileTemplate.ImportSuccess";

  /**
   * Template for naming import activity log files for rule run with NO successful import
   * of a payment file
   */
  public static final String logFileTemplateImportErrorsProperty = "LogFileTemplate.ImportErrors";

  /**
   ** Debugging property that stops invoice exports from occurring
   */
  public static final String debugDisableInvoiceExportProperty = "Debug.DisableInvoiceExport";
  
  /**
   ** Debugging property that stops payment imports from occurring
   */  
  public static final String debugDisablePaymentImportProperty = "Debug.DisablePaymentImport";
  
  /**
   ** Debugging property that stops invoices from being marked as exported
   */  
  public static final String debugDontMarkInvoicesAsExportedProperty = "Debug.DontMarkInvoicesAsExported";
  
  /**
   ** Debugging property that stops payment files from being archived
   */  
  public static final String debugDisablePaymentFileArchivingProperty = "Debug.DisablePaymentFileArchiving";

  //---------------------------------------------------------------------------
  // 
  //                               I N S T A N C E   V A R I A B L E S
  //
  //---------------------------------------------------------------------------
  protected APIntegrationProcessor ap;
  /**
   * Created lazily on first use through createMessageMgr(), so a subclass factory is not called
   * during construction.
   */
  private BaseMessageMgr messageMgr;
  private APParameterDefinitions params;  
  /**
   * Created lazily by getRequiredProperties(), because the constructor already needs it before any
   * other initialisation of this class runs.
   */
  private Set<String> requiredProperties;
  private Date runDate;
  private Date runDateTime;

  //---------------------------------------------------------------------------
  // 
  //                             P U B L I C   M E T H O D S
  //
  //---------------------------------------------------------------------------
  public APConfigurationMgr(APIntegrationProcessor ap) throws RuleError
  {
    this.ap = ap;
    // Register required properties based on invoice export and payment import configuration flags
    if (invoiceExportsConfigured()) { 
      registerRequiredProperty(exportFilenameTemplateProperty);
    }      
    if (paymentImportsConfigured()) { 
      registerRequiredProperty(importFilenamePatternProperty);
    }  
    
    // insure sub-class required/optional property definitions are registered
    registerRequiredProperties(getRequiredProperties());
    // Calls getParameterDefinitions(), so createParameters() is also invoked during construction
    // and must not rely on subclass fields.
    registerOptionalParameters(getOptionalParameters());
    
    // Capture the current date/time once so that all processing within one rule run
    // uses the same timestamp
    runDateTime = Dates.now();
    // Both values come from one instant, so runDate is always the same day as runDateTime.
    runDate = Dates.discardTimeComponents(runDateTime);
  }
  
  
  //---------------------------------------------------------------------------
  // 
  //                             O V E R R I D D E N   M E T H O D S
  //
  //---------------------------------------------------------------------------
  
  /**
   ** Invoice export behavior: 
   *  (1) (DEFAULT) Invoice exports are supposed to be created
   * -or-
   *  (2) Invoice exports are NOT to be created
  */
  public boolean invoiceExportsConfigured() {
    return true;
  }
  
  /**
   ** Payment import behavior:
   *  (1) (DEFAULT) Payment import is supposed to be created
   * -or-
   *  (2) Payment imports are NOT to be created
   */
  public boolean paymentImportsConfigured() {
    return true;
  }  
  
  /**
   ** Test if user logs are configured
   */
  public boolean userLogsConfigured() {
    return true;
  }
    
  /**
   ** Test if invoice exports are enabled
   * 
   */
  public boolean invoiceExportsEnabled() throws RuleConfigurationError {
    return !debugDisableInvoiceExport();
  }
  
  /**
   ** Test if payment imports are enabled
   * 
   */
  public boolean paymentImportsEnabled() throws RuleConfigurationError {
    return !debugDisablePaymentImport();
  }
  
  /**
   ** Factory method to create parameters.  Subsystems may override to create a sub-class of 
   * APParameterDefinitions and extend the definitions accordingly
   * 
   */
  public APParameterDefinitions createParameters() {
    return new APParameterDefinitions();
  }
  
  /**
   ** Returns the APParameterDefinitions reference
   * 
   */
  public APParameterDefinitions getParameterDefinitions() {
    // Built once on first request; later calls return the same instance even if createParameters()
    // is overridden.
    if (params == null) { params = createParameters(); }
    return params;
  }

  /**
   ** Factory method to create MessageManager
   * 
   */
  protected abstract BaseMessageMgr<MSG> createMessageMgr();
  
  /**
   ** Lazily instantiate a MessageManager
   * 
   */
  protected BaseMessageMgr<MSG> getMessageMgr() {
    if (messageMgr == null) { messageMgr = createMessageMgr(); }
    return messageMgr;
  }
  
  //---------------------------------------------------------------------------
  // 
  //                             P A R A M E T E R   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /**
   ** Directory to which export data files will be created
   *
   */
  @PostActivationValidationMethod()
  public File exportFolder() throws Exception 
  {
    // Returns null when exports are not configured, so callers must handle a null folder. The
    // other folder methods below behave the same way.
    if (!invoiceExportsConfigured()) { return null; }
    return paramMgr().getFileParameter("exportFolder", 10);
  }

  /**
   ** Directory to watch for payment files
   *
   */
  @PostActivationValidationMethod()
  public File importFolder() throws Exception 
  {
    if (!paymentImportsConfigured()) { return null; }
    return paramMgr().getFileParameter("importFolder", 6);
  }

  /**
   ** Directory to archive payment import files to
   *
   */
  @PostActivationValidationMethod()
  public File importArchiveFolder() throws Exception 
  {
    if (!paymentImportsConfigured()) { return null; }
    return paramMgr().getFileParameter("importArchiveFolder", 10);
  }

  /**
   ** Directory to write log files to
   *
   */
  @PostActivationValidationMethod()
  public File logFolder() throws Exception 
  {
    if (!userLogsConfigured()) { return null; }
    return paramMgr().getFileParameter("logFolder", 10);
  }

  //---------------------------------------------------------------------------
  // 
  //                             P R O P E R T Y   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /** 
   ** Format string for adding timestamp to generated file names 
   * 
   */
  public String timestampFormatFilenames() throws RuleConfigurationError 
  {
    String retValue = propMgr().getStringProperty(timestampFormatFilenamesProperty);
    // An unset or empty property falls back to the default format, so this never returns an empty
    // format.
    if (Util.isEmpty(retValue)) {
      retValue = defaultTimestampFormatFilenames();
    }
    return retValue;
  }  
  
  /**
   ** Date format string  used in all notification messages, e.g. emails, log entries, etc
   * 
   */
  public String dateFormatMessages() throws RuleConfigurationError 
  {
    return propMgr().getStringProperty(dateFormatMessagesProperty);
  }  
 
  /**
   ** Date format string used in data export files
   * 
   */
  public String dateFormatExportData() throws RuleConfigurationError 
  {
    // exportPropertyNotSupported always throws, so the property is read only when exports are
    // configured.
    if (!invoiceExportsConfigured()) { exportPropertyNotSupported(dateFormatExportDataProperty); }
    return propMgr().getStringProperty(dateFormatExportDataProperty);
  }
  
  /**
   ** Template for naming accounting package data export files
   * 
   */
  public String exportFilenameTemplate() throws RuleConfigurationError 
  {
    if (!invoiceExportsConfigured()) { exportPropertyNotSupported(exportFilenameTemplateProperty); }
    return propMgr().getStringProperty(exportFilenameTemplateProperty);
  }
  
  /**
   ** Date format used in payment import data
   * 
   */
  public String dateFormatImportData() throws RuleConfigurationError 
  {
    // importPropertyNotSupported always throws, so the property is read only when imports are
    // configured.
    if (!paymentImportsConfigured()) { importPropertyNotSupported(dateFormatImportDataProperty); }
    return propMgr().getStringProperty(dateFormatImportDataProperty);
  }

  /** 
   ** Pattern for recognizing payment files in import folder 
   * 
   */
  public String importFilenamePattern() throws RuleConfigurationError 
  {
    if (!paymentImportsConfigured()) { importPropertyNotSupported(importFilenamePatternProperty); }
    return propMgr().getStringProperty(importFilenamePatternProperty);
  }
  
  /**
   ** Template for naming export activity log files for rule run with at least one successful export
   * of an invoice
   * 
   */
  public String logFileTemplateExportSuccess() throws RuleConfigurationError 
  {
    return propMgr().getStringProperty(logFileTemplateExportSuccessProperty);
  }
  
  /**
   ** Template for naming export activity log files for rule run with NO successful export
   * of an invoice
   * 
   */
  public String logFileTemplateExportErrors() throws RuleConfigurationError 
  {
    return propMgr().getStringProperty(logFileTemplateExportErrorsProperty);
  }
  
  /**
   ** Template for naming import activity log files for rule run with at least one successful import
   * of a payment file
   * 
   */
  public String logFileTemplateImportSuccess() throws RuleConfigurationError 
  {
    return propMgr().getStringProperty(logFileTemplateImportSuccessProperty);
  }
  
  /**
   ** Template for naming import activity log files for rule run with NO successful import
   * of a payment file
   * 
   */
  public String logFileTemplateImportErrors() throws RuleConfigurationError 
  {
    return propMgr().getStringProperty(logFileTemplateImportErrorsProperty);
  }

  /**
   ** Debugging property that stops invoice exports from occurring
   * 
   */
  public boolean debugDisableInvoiceExport() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(debugDisableInvoiceExportProperty));
  }
  
  /**
   ** Debugging property that stops payment imports from occurring
   * 
   */
  public boolean debugDisablePaymentImport() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(debugDisablePaymentImportProperty));
  }
  
  /**
   ** Debugging property that stops invoices from being marked as exported
   * 
   */
  public boolean debugDontMarkInvoicesAsExported() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(debugDontMarkInvoicesAsExportedProperty));
  }

  /**
   ** Debugging property that stops payment files from being archived
   * 
   */  
  public boolean debugDisableArchiving() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(debugDisablePaymentFileArchivingProperty));
  }
  
  //---------------------------------------------------------------------------
  // 
  //                             P U B L I C    M E T H O D S
  //
  //---------------------------------------------------------------------------
  public Date runDate() { return this.runDate; } 
  public Date runDateTime() { return this.runDateTime; }
  
  //---------------------------------------------------------------------------
  // 
  //                           O V E R R I D D E N    M E T H O D S
  //
  //---------------------------------------------------------------------------

  @Override
  public Set<String> getRequiredProperties() {
      if (requiredProperties == null) {
        // Case-insensitive ordering: names differing only in letter case count as one entry.
        requiredProperties = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      }
      return requiredProperties;
  }  

  @Override
  public Set<String> getOptionalParameters() {
    return getParameterDefinitions().getOptionalParameters();
  }
  
  //---------------------------------------------------------------------------
  // 
  //                             P R O T E C T E D   M E T H O D S
  //
  //---------------------------------------------------------------------------
  protected String defaultTimestampFormatFilenames() { return "yyyyMMdd_HHmmssSSS"; }
  
  /**
   * Always throws; it never returns normally.
   */
  protected void exportPropertyNotSupported(String propName) throws RuleConfigurationError
  {
    throw new RuleConfigurationError(
         "Property not supported since exports are not configured: " + propName);
  }
  
  protected void importPropertyNotSupported(String propName) throws RuleConfigurationError
  {
    throw new RuleConfigurationError(
         "Property not supported since imports are not configured: " + propName);
  }  
 
  /**
   ** Generate a file path from the specified folder and filename template.  
   * Replaces any date/time tokens in the filename template using the specified date
   * 
   */
  protected File generateFilePath(
          File folder, 
          String template, 
          Date date) 
          throws Exception
  {
    // Remains null if building the name throws, and that null is what the trace in the finally
    // block receives.
    File retValue = null;
    Log.beginLibTrace();
    try {
      DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
      // With the default format yyyyMMdd_HHmmssSSS a timestamp token becomes an 18-character
      // value: 8 date digits, an underscore and 9 time digits down to milliseconds.
      tr.setTimeStampFormat(timestampFormatFilenames());
      retValue = new File(folder, tr.replaceTokens(template, date));    
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  //---------------------------------------------------------------------------
  // 
  //                             M E S S A G E   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /**
   * Retrieve a simple message
   *    
   */  
  public String message(MSG msgType) throws RuleConfigurationError
  {
    return getMessageMgr().message(msgType);
  }
  
  /**
   * Retrieve a message for a given context and replace any tokens with relevant values
   *    
   */  
  public String message(MSG msgType, BaseTokenReplacer tr) throws RuleConfigurationError
  {
    return getMessageMgr().message(msgType, tr);
  }

}
