package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.FileArchiver;
import com.ixtenor.techserv.tsutil.FileArchiverStandard;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogFileManagerBase;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Manages log-file manipulation for common processes.
 */
public class IManageLogFileManager extends LogFileManagerBase {

  /**
   * The single alias under which the run log is added, appended to and mailed.
   */
  private String runLogAlias = "runLog";
  protected Collection<String> exportDetails;
  protected boolean runLogEnabled;

  /**
   * Creates a new IManageLogFileManager instance and calls {@link #createLogs()}.
   * @throws java.lang.Exception
   */
  public IManageLogFileManager() throws Exception {
    setMailLogsAsHtml(true);
    createLogs();
    // Run log should not have timestamps; this applies to the logs created above.
    disableAllTimestamps();
  }

  /**
   * Configures the necessary log files based on configuration properties. The configuration property {@link IManageConfigurationMgr#logFilenameTemplate() Logging.FilenameTemplate}
   * is used to determine whether the rule's run log is created. Each log is added using {@link #addLog(java.lang.String, java.io.File, com.ixtenor.techserv.tsutil.FileArchiver, boolean) addLog(String, File, FileArchiver, boolean)}.
   * @throws Exception
   */
  public void createLogs() throws Exception {
    // The finally block always pairs the trace end with this begin, even when a configuration
    // lookup throws.
    Log.beginLibTrace();

    try {
      // Gather the inputs for the log file path
      BaseTokenReplacer tokenReplacer = getFilenameGeneratorTokenReplacer();
      // The folder is resolved even when the template is blank, so a bad folder setting fails here
      // regardless.
      File folderPath = logFolder();
      FileArchiver archiver = new FileArchiverStandard();

      // Initialize the run log
      String runLogFilenameTemplate = logFilenameTemplate();
      // With a blank template, runLogEnabled stays false. Detail queuing, appending and mailing
      // then all do nothing, though the mail settings are still read.
      if (!Util.isEmpty(runLogFilenameTemplate)) {
        setRunLogEnabled(true);
        File pathToNewLog = generateLogFilePath(folderPath, runLogFilenameTemplate, null, tokenReplacer);
        addLog(runLogAlias, pathToNewLog, archiver, false);
      }
      
    } finally {
      Log.endLibTrace();
    }
  }

  ///// Start Protected Configuration Getter Methods /////
  
  /**
   * Returns an instance of {@link BaseTokenReplacer} for use in {@link #logFilenameTemplate() filename templates}. Delegates to {@link IManageConfigurationMgr#getFilenameGeneratorTokenReplacer()}.
   */
  protected BaseTokenReplacer getFilenameGeneratorTokenReplacer() throws Exception {
    return configMgr().getFilenameGeneratorTokenReplacer();
  }

  /**
   * Returns the path where log files will be created. Delegates to {@link IManageConfigurationMgr#logFolder() }.
   * @return the value returned by {@link IManageConfigurationMgr#logFolder()}
   * @throws RuleConfigurationError
   */
  protected File logFolder() throws RuleConfigurationError {
    return configMgr().logFolder();
  }

  /**
   * Returns the file pattern used to name the current run's log file. Delegates to {@link IManageConfigurationMgr#logFilenameTemplate()}.
   * @return  
   * @throws RuleConfigurationError 
   * @see #logFolder()
   */
  protected String logFilenameTemplate() throws RuleConfigurationError {
    return configMgr().logFilenameTemplate();
  }
  
  /**
   * Returns the value returned by {@link IManageConfigurationMgr#logDetailContent()}.
   * @return string
   * @throws RuleConfigurationError
   */
  protected String logDetailContent() throws RuleConfigurationError {
    return configMgr().logDetailContent();
  }
  
  /**
   * Returns the value returned by {@link IManageConfigurationMgr#sendLogAsAttachment()}.
   * @return
   * @throws RuleConfigurationError 
   */
  protected boolean sendLogAsAttachment() throws RuleConfigurationError {
    return configMgr().sendLogAsAttachment();
  }
  
  /**
   * Returns the value returned by {@link IManageConfigurationMgr#logEmailToAddresses()}
   * @return
   * @throws RuleConfigurationError 
   */
  protected Set<String> logEmailToAddresses() throws RuleConfigurationError {
    return configMgr().logEmailToAddresses();
  }

  /**
   * Returns the value returned by {@link IManageConfigurationMgr#logSendEmptyLog()}.
   * @return
   * @throws RuleConfigurationError 
   */
  protected boolean logSendEmptyLog() throws RuleConfigurationError {
    return configMgr().logSendEmptyLog();
  }
  
  /**
   * Returns the value returned by {@link IManageConfigurationMgr#logEmailTemplatePath()}
   * @return
   * @throws RuleConfigurationError 
   */
  protected File logEmailTemplatePath() throws RuleConfigurationError {
    return configMgr().logEmailTemplatePath();
  }

  /**
   * Returns the value returned by {@link IManageConfigurationMgr#logEmailSubject()}.
   * @return
   * @throws RuleConfigurationError 
   */
  protected String logEmailSubject() throws RuleConfigurationError {
    return configMgr().logEmailSubject();
  }

  /**
   * Returns the value returned by {@link IManageConfigurationMgr#logEmailFromAddress()}.
   * @return
   * @throws RuleConfigurationError
   */
  protected String logEmailFromAddress() throws RuleConfigurationError {
    return configMgr().logEmailFromAddress();
  }

  ///// End Protected Configuration Getter Methods /////
  
  /**
   * Queues a detail entry for the given matter, to be written to the run log by {@link #logDetails()}.
   * @param matterInfo
   * @throws java.lang.Exception 
   */
  public void addExportDetail(IManageMatterInfo matterInfo) throws Exception {
    // Nothing is queued for a null matter or a disabled run log. Without a token replacer the raw
    // template is queued, and an empty result is dropped.
    if (matterInfo != null && runLogEnabled()) {
      String msg = logDetailContent();
      BaseTokenReplacer tr = matterInfo.getTokenReplacer();
      
      if (tr != null) {
        msg = tr.replaceTokens(msg);
      }
      
      if (!Util.isEmpty(msg)) {
        getExportDetails().add(msg);
        Log.debug(msg);
      }
    }
  }

  /**
   * The details follow a blank line. The queue is then cleared, so a second call writes only
   * entries added since.
   */
  public void logDetails() throws Exception {
    if (runLogEnabled() && !getExportDetails().isEmpty()) {
      appendBlankLineToLog(runLogAlias);
      for (String detail : getExportDetails()) {
        appendToLog(runLogAlias, detail);
      }
      
      getExportDetails().clear();
    }
  }
  
  /**
   * Appends text to the current run's log file. First checks to ensure that the run log is enabled.
   * If the check fails, the text is not appended to the log. In addition, any Throwable raised as a result is properly handled (i.e., logged via
   * {@link com.ixtenor.techserv.tsutil.Log#exception(java.lang.Throwable)} and otherwise ignored).
   * @param obj
   */
  public void logSuccess(Object obj) {
    // Throwable is caught and only logged, so a failure writing the run log never interrupts the
    // export.
    try {
      if (runLogEnabled()) {
        appendToLog(runLogAlias, obj);
      }
    } catch (Throwable e) {
      Log.exception(e);
    }
  }
  
  /**
   * Errors go into the same run log as successes and are handled the same way on failure.
   */
  public void logError(Object obj) {
    logSuccess(obj);
  }
  
  /**
   * The unwrapped exception goes both to the application log and, as text, to the run log.
   */
  public void logException(Throwable e) {
    if (e != null) {
      e = Util.unwrapException(e);
      Log.exception(e);
      logError(e);
    }
  }

  public void mailFinalLogs() throws RuleConfigurationError, Exception {
    Log.beginLibTrace();

    try {
      // Applied before the enabled check, so this property is read even when no run log exists.
      setMailLogsAsAttachments(sendLogAsAttachment());

      if (runLogEnabled()) {
        // With SendEmptyLog off, a missing or empty log is skipped rather than mailed.
        setIgnoreMissingOrEmptyLogs(!logSendEmptyLog());
        
        Set<String> toAddr = logEmailToAddresses();
        File emailTemplate = logEmailTemplatePath();
        String emailSubject = logEmailSubject();
        mailLog(runLogAlias, toAddr, emailTemplate, emailSubject);
      }
    } finally {
      Log.endLibTrace();
    }
  }

  protected void mailLog(String alias, Set<String> toAddr, File template, String subject) throws Exception {
    // No recipients only produces a debug message. Recipients without a From address is a
    // configuration error.
    if (!Util.isEmpty(toAddr)) {
      String fromAddr = logEmailFromAddress();
      if (Util.isEmpty(fromAddr)) {
        throw new RuleConfigurationError("Email From Address must be specified");
      }

      // A template takes precedence, and the subject is then not passed on.
      if (template != null) {
        mailLogUsingTemplate(alias, toAddr, fromAddr, template, null);
      }else{
        mailLog(alias, toAddr, fromAddr, subject, null);
      }
    } else {
      Log.debug("No To Addresses for log specified. Log cannot be mailed.");
    }
  }

  ///// Start Protected Utility Methods /////
  
  protected Collection<String> getExportDetails() {
    if (exportDetails == null) {
      exportDetails = new ArrayList<String>();
    }
    return exportDetails;
  }

  /**
   * Returns the current {@link IManageConfigurationMgr} instance.
   */
  private IManageConfigurationMgr configMgr() {
    return IManageUtil.configMgr();
  }

  protected boolean runLogEnabled() {
    return runLogEnabled;
  }

  protected void setRunLogEnabled(boolean runLogEnabled) {
    this.runLogEnabled = runLogEnabled;
  }

  ///// Logging Methods /////
  
  /**
   * Writes the matter export statistics to the log.
   */
  public void logStatistics() throws RuleConfigurationError, Exception {
    // Example: 3 successes and 2 errors write both the error and success messages. 0 and 0 writes
    // only the no-matters message. 0 and 4 writes the error message plus the all-failed debug
    // line.
    IManageExportStatistics stats = configMgr().matterExporter().getExportStatistics();
    int successCnt = stats.getSuccessCount();
    int errorCnt = stats.getFailureCount();
    int totalCnt = successCnt + errorCnt;

    if (errorCnt > 0) {
      Log.debug(errorCnt + " error(s) occurred during matter export.");
      logErrorStats();
    }

    if (totalCnt == 0) {
      Log.debug("There were no matters to export.");
      logNoMatters();
    }

    if (successCnt > 0) {
      Log.debug("Matters successfully exported: " + successCnt);
      logSuccessStats();
    }

    // This case reaches only the debug log. The run log already holds the error statistics.
    if (totalCnt > 0 && totalCnt == errorCnt) {
      Log.debug("All matters had errors during export.");
    }
  }

  /**
   * Writes the matter export error statistics to the run log via {@link #logError(java.lang.Object)}. Delegates to {@link #statsMessage(java.lang.String)}.
   * @throws RuleConfigurationError 
   * @see #statsMessage(java.lang.String) 
   * @see #logError(java.lang.Object)
   */
  protected void logErrorStats() throws RuleConfigurationError, Exception {
    logError(statsMessage(IManageMsg.Message_ExportFailure.name()));
  }

  /**
   * Writes the "No matters to export" message to the log via {@link #logSuccess(java.lang.Object)}.
   * @throws RuleConfigurationError  
   * @see #logSuccess(java.lang.Object)
   */
  protected void logNoMatters() throws RuleConfigurationError, Exception {
    logSuccess(statsMessage(IManageMsg.Message_NoMattersToExport.name()));
  }

  /**
   * Writes the matter export success statistics to the log by delegating to {@link #logSuccess(java.lang.Object)} using {@link #statsMessage(java.lang.String)} to generate the log message.
   * @throws RuleConfigurationError
   * @see #statsMessage(java.lang.String)
   */
  protected void logSuccessStats() throws RuleConfigurationError, Exception {
    logSuccess(statsMessage(IManageMsg.Message_ExportSuccess.name()));
  }

  /**
   * Retrieves the statistics message for the given message name. The message text is retrieved using {@link IManageConfigurationMgr#message(java.lang.String, com.ixtenor.techserv.tsutil.text.BaseTokenReplacer)}
   * using the export statistics' token replacer as the <code>TokenReplacer</code> parameter.
   * @param msgName 
   * @throws RuleConfigurationError 
   * @see IManageMatterExporter#getExportStatistics()
   */
  protected String statsMessage(String msgName) throws RuleConfigurationError, Exception {
    IManageExportStatistics stats = configMgr().matterExporter().getExportStatistics();
    // The token replacer is built from the exporter's current statistics, so counts are as of this
    // call.
    return configMgr().message(msgName, stats.getTokenReplacer());
  }

  /**
   * Finalizes all logs where appropriate.
   */
  protected void finalizeLogs() throws Exception {
    // Statistics and queued details are written before mailing, so the mailed log contains both.
    Log.debug("Finalizing log files...");
    logStatistics();
    logDetails();
    mailFinalLogs();
  }
}
