package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.logging.LogHandler;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;

/**
 * Wraps LogFileManagerBase under two fixed aliases, error and success. Messages go to a file only
 * when that alias is managed; otherwise they fall back to Log.
 */
public class SimpleLogFileManager {

  public static final String errorLogAlias = "error";
  public static final String successLogAlias = "success";
  protected LogFileManagerBase mgr = new LogFileManagerBase();
  protected int errorMsgCount = 0;
  protected int successMsgCount = 0;

  public SimpleLogFileManager() {
    super();
  }
  
  /**
   * The count is reset even when path is null, and a null path registers nothing.
   */
  public void createErrorLog(File path, boolean deleteIfExists, boolean createEmptyLog) throws Exception {
    this.errorMsgCount = 0;
    if (path != null) {
      mgr.addLog(errorLogAlias, path, deleteIfExists, createEmptyLog);
    }
  }
  
  /**
   * Defaults: delete any existing file, and do not create an empty log up front.
   */
  public void createErrorLog(File path) throws Exception {
    createErrorLog(path, true, false);
  }
  
  public void createSuccessLog(File path, boolean deleteIfExists, boolean createEmptyLog) throws Exception {
    this.successMsgCount = 0;
    if (path != null) {
      mgr.addLog(successLogAlias, path, deleteIfExists, createEmptyLog);
    }
  }
  
  public void createSuccessLog(File path) throws Exception {
    createSuccessLog(path, true, false);
  }

  public void addError(String msg) {
    // The matching endLibTrace sits in finally, so it runs even when the append fails.
    Log.beginLibTrace();
    try {
      if (useErrorLog()) {
        mgr.appendToLog(errorLogAlias, msg);
        // The count rises only after a successful append, so the mail methods skip sending when
        // nothing was written.
        this.errorMsgCount++;
      } else {
        Log.error(msg);
      }
    } catch (Exception e) {
      Log.exception(e);
    } finally {
      Log.endLibTrace();
    }
  }
  
  public void addInfo(String msg) {
    Log.beginLibTrace();
    try {
      if (useSuccessLog()) {
        mgr.appendToLog(successLogAlias, msg);
        this.successMsgCount++;
      } else {
        Log.info(msg);
      }
    } catch (Exception e) {
      Log.exception(e);
    } finally {
      Log.endLibTrace();
    }
  }
  
  public void exception(Throwable e) {
    if (useErrorLog()) {
      // Only the unwrapped message text reaches the error file. The full exception goes to Log
      // only when no error log is in use.
      e = Util.unwrapException(e);
      addError(Util.getMessage(e));
    } else {
      Log.exception(e);
    }
  }
  
  /**
   * Sets the default format used to prefix messages written to the log file with timestamps.
   */
  public void setTimestampFormat(String timestampFormat) {
    // This is a static call on LogHandler and is not scoped to this instance's manager.
    LogHandler.setDefaultTimestampFormat(timestampFormat);
  }
  
  /**
   * Use this when you DO NOT want any of the log messages to have time stamps written with them (e.g. when they will already contain their own timestamps, etc).
   */
  public void suppressLogTimestamps() {
    mgr.disableAllTimestamps();
  }
  
  public void mailErrorLog(String toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tr, boolean asAttachment) throws Exception {
    // Sends nothing when the error log was never created, or when no error has been added since
    // createErrorLog reset the count.
    if (this.useErrorLog() && this.errorMsgCount > 0) {
      // The attachment flag is set on the shared manager, so it stays in effect after this call.
      mgr.setMailLogsAsAttachments(asAttachment);
      mgr.mailLogUsingTemplate(errorLogAlias, toAddress, fromAddress, emailTemplate, tr);
    } else {
      Log.debug("Error log not in use or no errors logged");
    }
  }
  
  public void mailSuccessLog(String toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tr, boolean asAttachment) throws Exception {
    if (this.useSuccessLog() && this.successMsgCount > 0) {
      mgr.setMailLogsAsAttachments(asAttachment);
      mgr.mailLogUsingTemplate(successLogAlias, toAddress, fromAddress, emailTemplate, tr);
    } else {
      Log.debug("Success log not in use or no messages logged");
    }
  }
  
  public void mailSuccessLog(String toAddress, String fromAddress, String subject) throws Exception {
    if (this.useSuccessLog() && this.successMsgCount > 0) {
      mgr.mailLog(successLogAlias, toAddress, fromAddress, subject, null);
    } else {
      Log.debug("Success log not in use or no messages logged");
    }
  }
  
  public void mailErrorLog(String toAddress, String fromAddress, String subject) throws Exception {
    if (this.useErrorLog() && this.errorMsgCount > 0) {
      mgr.mailLog(errorLogAlias, toAddress, fromAddress, subject, null);
    } else {
      Log.debug("Error log not in use or no messages logged");
    }
  }
  
  /**
   * Generates and returns a new file object that points to
   * a log file dated with the current timestamp.
   *  
   * @param folderPath The path to the folder where the log file will be created in
   * @param baseName The base name to give to the file. 
   * @param extension The file extension to use.
   * @param timestampFormat The format to use when formatting the timestamp, like yyyy-MM-dd etc
   */
  public File generateLogFilePath(File folderPath, String baseName, String extension, String timestampFormat) throws Exception {
    return mgr.generateLogFilePath(folderPath, baseName, extension, timestampFormat);
  }
  
  /**
   * Generates and returns a new file object that points to
   * a log file in the given folder.
   *  
   * @param folderPath The path to the folder where the log file will be created in
   * @param baseName The base name to give to the file. 
   * @param tokenReplacer The token replacer used when generating the path
   */
  public File generateLogFilePath(File folderPath, String baseName, BaseTokenReplacer tokenReplacer) throws Exception {
    // Passes a null extension to the manager along with the token replacer.
    return mgr.generateLogFilePath(folderPath, baseName, null, tokenReplacer);
  }
  
  /**
   * Generates and returns a new file object that points to
   * a log file dated with the current timestamp.
   *  
   * @param folderPath The path to the folder where the log file will be created in
   * @param baseName The base name to give to the file. 
   * @param extension The file extension to use.
   */
  public File generateLogFilePath(File folderPath, String baseName, String extension) throws Exception {
    return mgr.generateLogFilePath(folderPath, baseName, extension);
  }
  
  /**
   * Generates and returns a new file object that points to
   * a log file dated with the current timestamp.
   *  
   * @param folderPath The path to the folder where the log file will be created in
   * @param baseName The base name to give to the file. 
   */
  public File generateLogFilePath(File folderPath, String baseName) throws Exception {
    return mgr.generateLogFilePath(folderPath, baseName);
  }
  
  /**
   * True only once the alias has been added to the manager.
   */
  protected boolean useErrorLog() {
    return mgr.isManagedLog(errorLogAlias);
  }
  
  protected boolean useSuccessLog() {
    return mgr.isManagedLog(successLogAlias);
  }
  
  /**
   * Sets the message format to use when messages are written to the specified log.
   * "Alias" refers to either the error or success log on which to set the message format.
   * Use the constants defined at the top of this class to specify its alias.
   * 
   * Here is an example of a pattern layout: "%d{ISO8601} %T:%R %V %-5p %m%n".
   * 
   * The format specifiers are documented here: http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/PatternLayout.html
   */
  public void setMessageFormat(String alias, String format) throws RuleError {
    // The alias should be errorLogAlias or successLogAlias.
    mgr.setMessageFormat(alias, format);
  }
  
  /**
   * Sets the maximum log size for the log with the given alias.
   */
  public void setMaxLogSize(String alias, String maxLogSize) throws RuleError {
    mgr.setMaxLogSize(alias, maxLogSize);
  }
  
  /**
   * Sets the number of backups to keep for the log with the given alias.
   */
  public void setMaxBackups(String alias, int maxBackups) throws RuleError {
    mgr.setMaxBackups(alias, maxBackups);
  }
  
  /**
   * Utility method to set the format of both the success and error log (if applicable) to the builtin rule log format.
   */
  public void useRuleLogMessageFormat() throws RuleError {
    // Logs not yet created are skipped, so call these format helpers after createErrorLog or
    // createSuccessLog.
    if (useSuccessLog()) {
      mgr.setMessageFormat(successLogAlias, "%d{ISO8601} %T:%R %V %-5p %m%n");
    }
    if (useErrorLog()) {
      mgr.setMessageFormat(errorLogAlias, "%d{ISO8601} %T:%R %V %-5p %m%n");
    }
  }
  
  /**
   * Utility method to set the format of both the success and error log (if applicable) 
   * to the long user log format: %d{ISO8601} %m%n
   */
  public void useUserLogMessageFormat() throws RuleError {
    if (useSuccessLog()) {
      mgr.setMessageFormat(successLogAlias, "%d{ISO8601} %m%n");
    }
    if (useErrorLog()) {
      mgr.setMessageFormat(errorLogAlias, "%d{ISO8601} %m%n");
    }
  }
  
  /**
   * Utility method to set the format of both the success and error log (if applicable) to the plain format: %m%n
   */
  public void usePlainMessageFormat() throws RuleError {
    if (useSuccessLog()) {
      mgr.setMessageFormat(successLogAlias, "%m%n");
    }
    if (useErrorLog()) {
      mgr.setMessageFormat(errorLogAlias, "%m%n");
    }
  }
  
}
