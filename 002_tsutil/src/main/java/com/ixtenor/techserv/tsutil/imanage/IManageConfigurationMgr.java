package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;

import java.io.File;
import java.util.Date;
import java.util.Set;

/**
 * Configuration manager for all IManageExport plugins. Instances of this class also wrap a {@link IManageDbMgr iManageDbMgr} instance which is
 * used to access the database associated the current {@link com.ixtenor.techserv.tsutil.BaseConfigurationMgr settings file}.
 */
public abstract class IManageConfigurationMgr extends BaseConfigurationMgr {
  
  //<editor-fold defaultstate="collapsed" desc="Property Definitions">
  
  // Properties and default values
  /**
   * The date format to use for message replacement tokens. The default value will be equivalent to the value of {@link
   * SuiteUtil#getSuiteDateFormat()}.
   */
  @Optional
  static public final String dateFormatMessagesProperty = "DateFormat.Messages";
  /**
   * <p>The date/time format to use for tokens in filenames.</p>
   * The default value of this property is <tt>yyyyMMdd_HHmmssSSS</tt>.
   */
  @Required
  static public final String dateTimeFormatFilenamesProperty = "DateTimeFormat.Filenames";
  /**
   * A Date User Field ID for the field to be populated with a date upon successfully exporting the associated Matter to a matter export file.
   */
  @Optional
  static public final String dateSentToIManageUfpIdProperty = "DateSentToIManageUfpId";
  /**
   * <p>Template used to dynamically generate filenames for the data file for new matters.</p>
   */
  @Optional
  static public final String matterCreationFilenameTemplateProperty = "MatterCreationFilenameTemplate";
  /**
   * <p>Template used to dynamically generate filenames for the data file for new workspaces.</p>
   */
  @Optional
  static public final String workspaceCreationFilenameTemplateProperty = "WorkspaceCreationFilenameTemplate";
  // Logging properties
  @Optional
  static public final String logFilenameTemplateProperty = "Logging.FilenameTemplate";
  /**
   * One or more primary "To" mail addresses for the email sent when this rule completes execution. May be in this form:<br/>
   * <pre><code>   user1@mail.example
   *   user1@mail.example; user2@mail.example
   *   user1@mail.example, user2@mail.example</code></pre>
   * 
   * The default value is blank, meaning the log is not mailed.
   */
  @Optional
  static public final String logEmailToAddressesProperty = "Logging.EmailToAddresses";
  /**
   * The "From" mail address for the email sent when this rule completes execution.
   */
  @Optional
  static public final String logEmailFromAddressProperty = "Logging.EmailFromAddress";
  /**
   * The format string used to create each log entry. Tokens in it are replaced using the matter's token replacer.
   */
  @Optional
  static public final String logDetailContentProperty = "Logging.DetailContent";
  /**
   * When set to <tt>true</tt>, the log file will be mailed even if empty.
   */
  @Optional
  static public final String logSendEmptyLogProperty = "Logging.SendEmptyLog";
  /**
   * An optional template for the body of the notification mail.
   */
  @Optional
  static public final String logEmailTemplatePathProperty = "Logging.EmailTemplatePath";
  /**
   * The subject of the email that is sent when this rule completes execution.
   */
  @Optional
  static public final String logEmailSubjectProperty = "Logging.EmailSubject";
  /**
   * When set to <tt>true</tt>, the log file will be attached to the email that is sent when this rule completes execution.
   * If <tt>false</tt>, the log text be included in the body of the email.
   */
  @Optional
  static public final String logSendLogAsAttachmentProperty = "Logging.SendLogAsAttachment";
  
  
  /**
   * Read through debugDontSetSentToImanageDate().
   */
  @Optional
  static public final String debugDontSetSentToImanageDateProperty = "Debug.DontSetSentToImanageDate";
  
  //</editor-fold>
  
  private Date runDate;
  /**
   * runDate and runDateTime are both set once in initObject(), so every filename and message in
   * one run shares a single moment.
   */
  private Date runDateTime;
  private IManageMessageMgr msgMgr;
  private BaseTokenReplacer filenameGeneratorTokenReplacer;
  private IManageDbMgr dbMgr;
  private IManageLogFileManager logFileMgr;
  private IManageMatterExporter matterExporter;
  protected IManageObjectFactory factory;
  private File matterCreationFilePath;
  private File workspaceCreationFilePath;


  /**
   * Creates a new IManageConfigurationMgr instance.
   * @throws Exception
   */
  public IManageConfigurationMgr() throws Exception {
  }

  /**
   * Each subclass decides where export files are written.
   */
  public abstract File exportFolder() throws RuleConfigurationError;
  
  /**
   * IManageLogFileManager builds the run log path in this folder. It resolves the folder even when
   * no run log is configured.
   */
  public abstract File logFolder() throws RuleConfigurationError;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initObject() throws RuleError {
    // Parent initialization runs first. Any failure creating the message manager is logged and
    // rethrown as a RuleError.
    super.initObject();
    
    try {
      msgMgr = getFactory().createMessageMgr();
      runDateTime = Dates.now();
      // Same instant as runDateTime with the time of day dropped, so the date and timestamp never
      // describe different days.
      runDate = Dates.discardTimeComponents(runDateTime);
    } catch (Exception e) {
      Log.exception(e);
      throw new RuleError(e);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void validate() throws Exception {
    super.validate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validateOnActivation() throws RuleConfigurationError {
    super.validateOnActivation();
  }

  /**<p>
   *  The date format to use for formatting messages. Returns the value of property {@link #dateFormatMessagesProperty}.
   * @return 
   * @throws java.lang.Exception
   * @see #dateFormatMessagesProperty
   */
  public String dateFormatMessages() throws Exception {
    // Unless overridden, messages use the suite-wide date format.
    String defaultFormat = SuiteUtil.getSuiteDateFormat();
    return propMgr().getStringProperty(dateFormatMessagesProperty, defaultFormat);
  }
  
  /**
   * The date/time format to use for filenames. Returns the value of property {@link #dateTimeFormatFilenamesProperty}.
   * @return  
   * @throws RuleConfigurationError 
   * @see #dateTimeFormatFilenamesProperty
   */
  public String dateTimeFormatFilenames() throws RuleConfigurationError {
    // The default includes milliseconds, so two runs in the same second still get different
    // filenames. It also sorts lexically in time order.
    String defaultFormat = "yyyyMMdd_HHmmssSSS";
    return propMgr().getStringProperty(dateTimeFormatFilenamesProperty, defaultFormat);
  }
  
  /**
   * The User Field ID of a Date user field that is set with the system date when a Matter is exported.
   * @return 
   * @throws RuleConfigurationError 
   * @see #dateSentToIManageUfpIdProperty
   */
  @PostActivationValidationMethod()
  public Integer dateSentToIManageUfpId() throws RuleConfigurationError {
    // IManageDbMgr treats a null result as "do not stamp a date on exported matters".
    return propMgr().getUfpIdProperty(dateSentToIManageUfpIdProperty);
  }
  
  /**
   * The pattern used to generate filenames matter creation export file.Returns the value of property {@link #matterCreationFilenameTemplateProperty}.
   * @return  
   * @throws RuleConfigurationError 
   * @see #matterCreationFilenameTemplateProperty
   */
  public String matterCreationFilenameTemplate() throws RuleConfigurationError {
    String retValue = propMgr().getStringProperty(matterCreationFilenameTemplateProperty);
    
    // The template is required only while the matter creation file is enabled. A subclass that
    // turns the file off may leave the property blank.
    if (createMatterCreationExportFile() && Util.isEmpty(retValue)) {
      throw new RuleConfigurationError(matterCreationFilenameTemplateProperty + " property must be set");
    }

    return retValue;
  }
  
  /**
   * The pattern used to generate filenames workspace creation export file.Returns the value of property {@link #workspaceCreationFilenameTemplateProperty}.
   * @return  
   * @throws RuleConfigurationError 
   * @see #workspaceCreationFilenameTemplateProperty
   */
  public String workspaceCreationFilenameTemplate() throws RuleConfigurationError {
    String retValue = propMgr().getStringProperty(workspaceCreationFilenameTemplateProperty);
    
    // The template is required only while the workspace creation file is enabled. Otherwise a
    // blank value is returned as is.
    if (createWorkspaceCreationExportFile() && Util.isEmpty(retValue)) {
      throw new RuleConfigurationError(workspaceCreationFilenameTemplateProperty + " property must be set");
    }

    return retValue;
  }
  
  /**
   * The full path of the file for new Matter creation data that is generated during export.
   * @return 
   * @throws java.lang.Exception 
   * @see #matterCreationFilenameTemplate()
   */
  public File matterCreationFilePath() throws Exception {
    // The path is computed once and cached, so later calls return the same file for the whole run.
    // The blank-template check below can only trip when createMatterCreationExportFile() returns
    // false, because otherwise the getter has already thrown.
    if (matterCreationFilePath == null) {
      String template = matterCreationFilenameTemplate();
      if (Util.isEmpty(template)) {
        throw new RuleConfigurationError("Cannot generate path to Matter Creation file as filename template is not set.");
      }
      matterCreationFilePath = IManageUtil.generateFilePathForFilenameTemplate(template);
    }
    
    return matterCreationFilePath;
  }
  
  /**
   * The full path of the file for new Workspace creation data that is generated during export.
   * @return 
   * @throws java.lang.Exception 
   * @see #workspaceCreationFilenameTemplate()
   */
  public File workspaceCreationFilePath() throws Exception {
    // Cached after the first call. The blank-template check can only trip when
    // createWorkspaceCreationExportFile() returns false, because otherwise the getter has already
    // thrown.
    if (workspaceCreationFilePath == null) {
      String template = workspaceCreationFilenameTemplate();
      if (Util.isEmpty(template)) {
        throw new RuleConfigurationError("Cannot generate path to Workspace Creation file as filename template is not set.");
      }
      workspaceCreationFilePath = IManageUtil.generateFilePathForFilenameTemplate(template);
    }
    
    return workspaceCreationFilePath;
  }
  
  /**
   * The pattern used for dynamically generating log filenames. This property has no default value.
   * @return  
   * @throws RuleConfigurationError 
   * @see #logFilenameTemplateProperty
   */
  public String logFilenameTemplate() throws RuleConfigurationError {
    // There is no default. A blank value makes IManageLogFileManager skip the run log entirely.
    return propMgr().getStringProperty(logFilenameTemplateProperty);
  }
  
  /**
   * One or more primary "To" mail addresses for the email sent when this rule completes execution.
   * @return 
   * @throws RuleConfigurationError 
   * @see #logEmailToAddressesProperty
   */
  @PostActivationValidationMethod()
  public Set<String> logEmailToAddresses() throws RuleConfigurationError {
    return propMgr().getEmailListProperty(logEmailToAddressesProperty);
  }
  
  /**
   * The "From" mail address for the email sent when this rule completes execution.
   * @return 
   * @throws RuleConfigurationError 
   * @see #logEmailFromAddressProperty
   */
  @PostActivationValidationMethod()
  public String logEmailFromAddress() throws RuleConfigurationError {
    return propMgr().getEmailProperty(logEmailFromAddressProperty);
  }
  
  /**
   * The format string used to create each log entry. There are specific tokens that can be used here.
   * @return
   * @throws RuleConfigurationError 
   * @see IManageMatterInfo#getTokenReplacer() 
   */
  public String logDetailContent() throws RuleConfigurationError {
    return propMgr().getStringProperty(logDetailContentProperty);
  }
  
  /**
   * When set to <code>true</code>, the log file will be mailed even if empty.
   * @return 
   * @throws RuleConfigurationError 
   * @see #logSendEmptyLogProperty
   */
  @PostActivationValidationMethod()
  public Boolean logSendEmptyLog() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(logSendEmptyLogProperty));
  }

  /**
   * An optional template for the body of the notification mail.
   * @return 
   * @throws RuleConfigurationError 
   * @see #logEmailTemplatePathProperty
   */
  @PostActivationValidationMethod()
  public File logEmailTemplatePath() throws RuleConfigurationError {
    return propMgr().getFileProperty(logEmailTemplatePathProperty, 5);
  }

  /**
   * The subject of the email that is sent when this rule completes execution.
   * @return 
   * @throws RuleConfigurationError 
   * @see #logEmailSubjectProperty
   */
  public String logEmailSubject() throws RuleConfigurationError {
    return propMgr().getStringProperty(logEmailSubjectProperty);
  }

  /**
   * Whether the log file is attached to the email that is sent when this rule completes execution.
   * @return 
   * @throws RuleConfigurationError 
   * @see #logSendLogAsAttachmentProperty
   */
  @PostActivationValidationMethod()
  public Boolean sendLogAsAttachment() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(logSendLogAsAttachmentProperty));
  }
  
  @PostActivationValidationMethod()
  public Boolean debugDontSetSentToImanageDate() throws RuleConfigurationError {
    return Boolean.TRUE.equals(propMgr().getBooleanProperty(debugDontSetSentToImanageDateProperty));
  }
  
  /**
   * Retrieves the date used to export matter information.
   * @return 
   * @see #runDateTime()
   */
  public Date runDate() {
    return runDate;
  }

  /**
   * Retrieves the initial date and time used to export matter information.
   * @return 
   * @see #runDate()
   */
  public Date runDateTime() {
    return runDateTime;
  }
  
  /**
   * Returns the raw message text for a given message name as specified in the properties file's MESSAGE section. Delegates to {@link IManageMessageMgr#message(String)}.
   * @param msgName name of the message
   * @return The raw message text
   */
  public String message(String msgName) throws RuleConfigurationError {
    // msgMgr is assigned only in initObject(), so messages cannot be read before initialization.
    return msgMgr.message(msgName);
  }

  /**
   * Returns the message text for a given message name as specified in the properties file's MESSAGE section with tokens replaced by values from the specified {@link BaseTokenReplacer}. Delegates to {@link IManageMessageMgr#message(String, com.ixtenor.techserv.tsutil.text.BaseTokenReplacer)}.
   * @param msgName name of the message
   * @param tr an instance of {@link BaseTokenReplacer} that contains the appropriate values for any tokens in the message
   * @return Message text with tokens replaced
   */
  public String message(String msgName, BaseTokenReplacer tr) throws RuleConfigurationError {
    return msgMgr.message(msgName, tr);
  }

  /**
   * Built once and cached. It relies on runDateTime already being set by initObject(), and that
   * value is fixed into the replacer for the rest of the run.
   */
  public BaseTokenReplacer getFilenameGeneratorTokenReplacer() throws Exception {
    if (filenameGeneratorTokenReplacer == null) {
      DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
      // Both the date/time value and the run date/time come from the same instant and use the
      // filename format, so either token gives identical text in a filename.
      tr.setDateTimeValue(runDateTime());
      tr.setDateTimeFormat(dateTimeFormatFilenames());
      tr.setRunDateTimeValue(runDateTime());
      tr.setTimeStampFormat(dateTimeFormatFilenames());
      filenameGeneratorTokenReplacer = tr;
    }
    
    return filenameGeneratorTokenReplacer;
  }
  
  /**
   * A subclass may assign the protected factory field beforehand. Otherwise
   * IManageObjectFactory.getInstance() is used on first call.
   */
  protected IManageObjectFactory getFactory() {
    if (factory == null) {
      factory = IManageObjectFactory.getInstance();
    }
    return factory;
  }

  /**
   * Created through the factory on first use and then reused for the life of this manager.
   */
  public IManageDbMgr dbMgr() throws Exception {
    if (dbMgr == null) {
      @SuppressWarnings("LocalVariableHidesMemberVariable")
      IManageDbMgr dbMgr = getFactory().createDbMgr();
      this.dbMgr = dbMgr;
    }

    return dbMgr;
  }
  
  /**
   * One log file manager per configuration manager. Its constructor already creates the run log,
   * so the first call here reads the logging properties.
   */
  public IManageLogFileManager logFileMgr() throws Exception {
    if (logFileMgr == null) {
      logFileMgr = getFactory().createLogFileManager();
    }
    
    return logFileMgr;
  }

  /**
   * One exporter per configuration manager. Its statistics are what IManageLogFileManager reports
   * at the end of a run.
   */
  public IManageMatterExporter matterExporter() throws Exception {
    if (matterExporter == null) {
      matterExporter = getFactory().createMatterExporter();
    }
    return matterExporter;
  }
  
  /**
   * Indicates whether the matter creation export file should be created. Returns <code>true</code> by default; subclasses may
   * override this method to return <code>false</code>.
   * @return 
   */
  public boolean createMatterCreationExportFile() {
    // Returning false also makes the matter creation filename template optional.
    return true;
  }

  /**
   * Indicates whether the workspace creation export file should be created. Returns <code>true</code> by default; subclasses may
   * override this method to return <code>false</code>.
   * @return 
   */
  public boolean createWorkspaceCreationExportFile() {
    // Returning false also makes the workspace creation filename template optional.
    return true;
  }
}
