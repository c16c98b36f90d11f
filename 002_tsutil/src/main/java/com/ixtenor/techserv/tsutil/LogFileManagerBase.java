package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.email.BasicEmail;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.logging.LogHandler;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;

/**
 * Keeps a set of named logs, each alias mapped to one LogHandler. Aliases are matched
 * case-insensitively because the map comes from getLogHandlersMap.
 */
public class LogFileManagerBase
{
  public static final String  ruleSupportLibraryErrorsLog = "RuleSupportLibraryErrors.log";

  ////////////////////////////////////////////////////////////
  // Data Members
  ////////////////////////////////////////////////////////////
  protected static String defaultFilenameTimestampFormat = "yyyyMMdd_HHmmssSSS";
  
  /**
   * Created lazily; always read it through getLogHandlersMap, because the field is null until that
   * method first runs.
   */
  protected Map<String,LogHandler> logHandlersMap;
  protected boolean                mailLogsAsHtml;
  protected boolean                mailLogsAsAttachments;
  protected boolean                ignoreMissingOrEmptyLogs;
  /**
   * Read by the generateLogFilePath overloads through the getter, so every generated name
   * shares this one instant.
   */
  private Date                     dateTimeForFilenames;
  private boolean                  useAppender;

  ////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////
  public LogFileManagerBase()
  {
    super();
    setUseAppender(true);
  }
  //----------------------------------------------------------
  
  public LogFileManagerBase(boolean useAppender)
  {
    // this() first sets the default of true, which the next line then overrides.
    this();
    setUseAppender(useAppender);
  }
  //----------------------------------------------------------
  
  ////////////////////////////////////////////////////////////
  // Public Methods
  ////////////////////////////////////////////////////////////
  /**
   * Generates a unique path to a log file based on a base name. If the token
   * replacer is null, an instance of DateTimeTokenReplacer is used, and its
   * timestamp format will be set to the defaultFilenameTimestampFormat setting
   * for this class.
   * @param folderPath a folder that must be writable; if it is not, the
   * system logs folder will be used.
   * @param baseName base name for the file (without folder specification);
   * optionally may include a placeholder for "Timestamp".
   * @param extension optional extension for the file. If not specified (or empty),
   * the extension from the baseName is used. If none is found, .log is used as
   * a final default value.
   * @param tokenReplacer optional token replacer
   * @return the file path based on the resolved file name
   * @throws Exception
   */
  public File generateLogFilePath(File folderPath, String baseName, String extension, BaseTokenReplacer tokenReplacer) throws Exception
  {
    // These checks run before the writability fallback, so a missing folder or base name fails
    // here instead of being redirected to the logs folder.
    Util.check(folderPath,"Folder Path");
    Util.check(baseName,"Base Name");
    // An unusable folder is not fatal: it is reported and the system logs folder is used instead.
    if (!Paths.isWritableFolder(folderPath))
    {
      Log.ruleError("Specified log file folder does not exist, cannot be written to, or is not a folder: " + folderPath + ". The system logs folder (" + Paths.logsFolder() + ") will be used instead. Please correct the rule configuration.");
      folderPath = Paths.logsFolder();
    }

    // Extension resolution order: the explicit argument first, then the base name's own extension,
    // then ".log".
    if (Util.isEmpty(extension))
    {
      extension = Paths.getFileExtension(baseName);
      if (Util.isEmpty(extension))
      {
        extension = ".log";
      }
    }
    
    // The default replacer uses the instance's shared filename instant, so names generated in one
    // run carry the same timestamp.
    if (tokenReplacer == null)
    {
      DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
      tr.setTimeStampFormat(defaultFilenameTimestampFormat);
      tr.setDateTimeValue(getDateTimeForFilenames());
      tokenReplacer = tr;
    }
    
    return FileNameGenerator.generateFilePath(folderPath, baseName, extension, tokenReplacer);
  }
  //----------------------------------------------------------

  /**
   * Generates a unique path to a log file based on a base name and a unique
   * timestamp. Optionally, the timestamp format can be provided (to override the
   * defaultFilenameTimestampFormat setting for this class).
   * @param folderPath folder for the log file; if it is not writable, the
   * system logs folder will be used.
   * @param baseName base name for the file (without folder specification); if it
   * does not contain a placeholder for "Timestamp", one is appended to the name
   * before its extension.
   * @param extension optional extension for the file. If not specified (or empty),
   * the extension from the baseName is used. If none is found, .log is used as
   * a final default value.
   * @param timestampFormat defaults to the defaultFilenameTimestampFormat for this
   * class, but can be explicitly overridden on a per call basis.
   * @return the generated file path
   * @throws Exception
   */
  public File generateLogFilePath(File folderPath, String baseName, String extension, String timestampFormat) throws Exception
  {
    File retValue = null;
    Log.beginLibTrace("Folder: " + folderPath + ", Base: " + baseName + ", Ext:" + extension + ", tsPatt: " + timestampFormat);
    try
    {
      // Only the base name is checked here, because it is used before delegating; the folder is
      // checked by the delegate.
      Util.check(baseName,"Base Name");
      
      // Establish default for timestamp format
      if (Util.isEmpty(timestampFormat))
      {
        timestampFormat = defaultFilenameTimestampFormat;
      }
      
      
      // Ensure that the baseName contains Timestamp, if it doesn't already
      DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
      tr.setTimeStampFormat(timestampFormat);
      tr.setDateTimeValue(getDateTimeForFilenames());
      String tsToken = "Timestamp";
      // Without a Timestamp token, the formatted stamp is inserted literally before the extension.
      // With the default pattern, "run.log" becomes "run_" plus the 18-character stamp plus
      // ".log".
      if (!tr.containsToken(baseName,tsToken))
      {
        String base = Paths.getBaseFileName(baseName);
        String ext = Paths.getFileExtension(baseName);
        // The dot is added here, so a name without an extension gets no trailing dot.
        if (!Util.isEmpty(ext))
        {
          ext = "." + ext;
        }
        baseName = base + "_" + tr.getFormattedToken(tsToken) + ext;
      }
      
      // Passing the same replacer keeps the delegate's timestamp format and instant identical to
      // the one inserted above.
      retValue = generateLogFilePath(folderPath, baseName, extension, tr);
    }
    finally
    {
      // Runs on failure too, tracing a null result.
      Log.endLibTrace(retValue);
    }
    return retValue;
  }
  //----------------------------------------------------------

  /**
   * Generates a unique path to a log file based on a base name and a unique
   * timestamp, using the defaultFilenameTimestampFormat setting for this class.
   * @param folderPath folder for the log file; if it is not writable, the
   * system logs folder will be used.
   * @param baseName base name for the file (without folder specification);
   * optionally, it may include a placeholder for "Timestamp."
   * @param extension optional extension for the file. If not specified (or empty),
   * the extension from the baseName is used. If none is found, .log is used as
   * a final default value.
   * @return the generated file path
   * @throws Exception
   */
  public File generateLogFilePath(File folderPath, String baseName, String extension) throws Exception
  {
    // An empty format selects defaultFilenameTimestampFormat.
    return generateLogFilePath(folderPath, baseName, extension, "");
  }
  //----------------------------------------------------------

  /**
   * Generates a unique path to a log file based on a base name and a unique
   * timestamp, using the defaultFilenameTimestampFormat setting for this class
   * and the extension from the baseName (or .log if it has none).
   * @param folderPath folder for the log file; if it is not writable, the
   * system logs folder will be used.
   * @param baseName base name for the file (without folder specification);
   * optionally, it may include a placeholder for "Timestamp."
   * @return the generated file path
   * @throws Exception
   */
  public File generateLogFilePath(File folderPath, String baseName) throws Exception
  {
    // Empty strings select the extension fallback chain and the default timestamp format.
    return generateLogFilePath(folderPath, baseName, "", "");
  }
  //----------------------------------------------------------

  public Date getDateTimeForFilenames()
  {
    // The first call fixes the instant; later calls return the same value until the setter
    // replaces it.
    if (dateTimeForFilenames == null)
    {
      dateTimeForFilenames = Dates.now();
    }
    return dateTimeForFilenames;
  }
  //----------------------------------------------------------

  public void setDateTimeForFilenames(Date dateTime)
  {
    dateTimeForFilenames = dateTime;
  }
  //----------------------------------------------------------

  public void addLog(String alias, File pathToLog, boolean deleteIfExists, boolean createEmptyLog) throws Exception
  {
    // A request for an alias already managed is ignored, so its file is not deleted either.
    if (deleteIfExists && !isManagedLog(alias) && pathToLog.exists())
    {
      if (!pathToLog.delete())
      {
        // A failed delete aborts before anything is registered.
        throw new RuleError("Unable to delete existing file: " + pathToLog);
      }
    }
    addLog(alias,pathToLog,null,createEmptyLog);
  }
  //----------------------------------------------------------
  
  /**
   * Adds a new managed log, specifying an optional FileArchiver; if the
   * archiver is specified, it will be applied to the log file if it
   * already exists; otherwise the existing file is appended to.
   * 
   * If this method - or the version taking deleteIfExists - is called to add
   * a log with the same alias that's already being managed, the request is
   * ignored.
   * @param alias name for the log - for internal use purposes.
   * @param pathToLog specification of the log file
   * @param archiver optional archival behavior
   * @param createEmptyLog if true and the file does not exist, an empty log
   * file is created immediately.
   * @throws Exception
   */
  public void addLog(String alias, File pathToLog, FileArchiver archiver, boolean createEmptyLog) throws Exception
  {
    Log.beginLibTrace("Alias: " + alias + ", Path: " + pathToLog);
    try
    {
      Util.check(alias,"Alias is null or empty");
      Util.check(pathToLog,"File path is null");
      Util.check(Paths.isWritableFolder(pathToLog.getParentFile()),"Folder does not exist or is not writable: " + pathToLog.getParent());
      
      Log.debug("Adding log with alias \"" + alias + "\": " +pathToLog);
      // Archive an existing log file if so requested
      if (pathToLog.exists())
      {
        Log.debug("File with same name already exists...");
        if (archiver != null && !isManagedLog(alias))
        {
          Log.debug("The existing log file will be archived");
          archiver.archiveFile(pathToLog);
        }
        else
        {
          Log.debug("The existing log file will be appended to");
        }
      }
      else
      {
        Log.debug("Requested log file does not already exist...");
        if (createEmptyLog)
        {
          Log.debug("Empty initial log file will be created");
          pathToLog.createNewFile();
        }
        else
        {
          Log.debug("Log file will be created on first log entry");
        }
      }
      
      // Register the new log file
      if (!isManagedLog(alias))
      {
        getLogHandlersMap().put(alias,createLogHandler(pathToLog,useAppender()));
      }
      else
      {
        Log.debug("Ignoring redundant request to add log with alias \"" + alias + "\"");
      }
    }
    finally
    {
      Log.endLibTrace();
    }
  }
  //----------------------------------------------------------

  protected LogHandler createLogHandler(File logFilePath, boolean useLog4jAppender)
  {
    // Override point for subclasses that need a different handler.
    return new LogHandler(logFilePath,useLog4jAppender);
  }
  //----------------------------------------------------------

  public void appendToLog(String alias, Object obj) throws Exception
  {
    Log.beginLibTrace(alias);
    try
    {
      // Empty input writes nothing.
      if (!Util.isEmpty(obj))
      {
        Object[] objArray;
        // Tested first so that the list's individual errors are written, not the list as one
        // object.
        if (obj instanceof RuleErrorList)
        {
          RuleErrorList errorList = (RuleErrorList)obj;
          objArray = errorList.getErrors().toArray();
        }
        else if (obj instanceof Collection)
        {
          objArray = ((Collection)obj).toArray();
        }
        else if (obj instanceof Object[])
        {
          objArray = (Object[])obj;
        }
        else if (obj instanceof Throwable)
        {
          // Only the exception's message is logged.
          objArray = new Object[] {Util.getMessage((Throwable)obj)};
        }
        else
        {
          objArray = new Object[] {obj};
        }
  
        // Duplicates are removed within this one call only; the same message sent in separate
        // calls is written each time.
        Object[] messages = filterMessages(objArray);
        for (Object msg : messages)
        {
          // A Throwable with a null message produces a null entry here.
          if (msg != null)
          {
            writeToLog(alias,msg.toString());
          }
        }
      }
    }
    finally
    {
      Log.endLibTrace();
    }
  }
  //----------------------------------------------------------

  public void appendBlankLineToLog(String alias) throws Exception
  {
    writeToLog(alias," ");
  }
  //----------------------------------------------------------

  public BasicEmail mailLogs(String[] aliases, Object toAddress, String fromAddress, String subject, String bodyIntro) throws Exception
  {
    // Canonical paths in a TreeSet merge aliases that point to the same file and sort the files by
    // path, so the mail follows path order rather than alias order.
    Set<File> logFiles = new TreeSet<File>();
    // Convert the log aliases to log file paths
    for (String alias : aliases)
    {
      // Unknown aliases are skipped silently.
      if (isManagedLog(alias))
      {
        logFiles.add(getPathToLog(alias).getCanonicalFile());
      }
    }
    return mailLogs(logFiles.toArray(new File[]{}),toAddress,fromAddress,subject,bodyIntro);
  }
  //----------------------------------------------------------

  public BasicEmail mailLog(String alias, Object toAddress, String fromAddress, String subject, String bodyIntro) throws Exception
  {
    return mailLogs(new String[] {alias},toAddress,fromAddress,subject,bodyIntro);
  }
  //----------------------------------------------------------

  public BasicEmail mailLogs(File[] logFiles, Object toAddress, String fromAddress, String subject, String bodyIntro) throws Exception
  {
    BasicEmail email = null;
    Log.beginLibTrace("Log Files: " + logFiles + ", To: " + toAddress + ", From: " + fromAddress + ", Subject: " + subject);
    try
    {
      Util.check(logFiles,"Log File Paths");
      Util.check(toAddress,"To Address");
      Util.check(fromAddress,"From Address");
      Util.check(subject,"Subject");
      
      email = new BasicEmail();
      email.setToAddressList(handleToAddress(toAddress));
      email.setFromAddress(fromAddress);
      email.setTemplateSubject(subject);
      email.setUseHtmlFormat(mailLogsAsHtml());
      
      // A null intro becomes an empty string.
      StringBuilder sb = new StringBuilder(Util.trimToEmpty(bodyIntro));
      int logsWithContent = 0;
      // Append each log file if it is not empty
      for (File logFile : logFiles)
      {
        // length() is 0 for both a missing and an empty file, hence one message covers both cases.
        if (logFile.length() > 0)
        {
          logsWithContent++;
          if (mailLogsAsAttachments())
          {
            email.addFileAttachment(logFile);
          }
          else
          {
            String logText = FileUtils.readFileToString(logFile, "UTF-8");
            if (mailLogsAsHtml())
            {
              logText = Convert.toHtmlAnchor(logText);
            }
            // Inlined logs are appended with no separator between them or after the intro.
            sb.append(logText);
          }
        }
        else if (!ignoreMissingOrEmptyLogs())
        {
          sb.append(Util.newLine() + "The log file could not be found or was empty: " + logFile);
        }
        else
        {
          Log.debug("Missing/Empty log file ignored: " + logFile);
        }
      }
      // The mail is sent unless empty logs are ignored and none has content. The email object is
      // returned whether or not it was sent.
      if (!ignoreMissingOrEmptyLogs() || (logsWithContent > 0))
      {
        email.setTemplateBody(sb.toString());
        email.send();
      }
      else
      {
        Log.debug("No log(s) have content; Email not sent");
      }
    }
    finally
    {
      Log.endLibTrace(email);
    }
    return email;
  }
  //----------------------------------------------------------

  public BasicEmail mailLogUsingTemplate(String alias, Object toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tokenReplacer) throws Exception
  {
    return mailLogsUsingTemplate(new String[] {alias},toAddress,fromAddress,emailTemplate,tokenReplacer);
  }
  //----------------------------------------------------------

  public boolean logFileExists(String alias) throws RuleError
  {
    boolean retValue = false;
    Log.beginLibTrace(alias);
    try
    {
      // An unknown alias throws from getHandler rather than returning false.
      Util.check(alias,"Log Alias");
      File path = getPathToLog(alias);
      if ((path != null) && path.isFile())
      {
        retValue = true;
      }
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }
  //----------------------------------------------------------

  public boolean logHasContent(String alias) throws RuleError
  {
    boolean retValue = false;
    Log.beginLibTrace(alias);
    try
    {
      Util.check(alias,"Log Alias");
      File path = getPathToLog(alias);
      if ((path != null) && path.isFile() && (path.length() > 0))
      {
        retValue = true;
      }
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }
  //----------------------------------------------------------

  public void disableTimestamp(String alias) throws RuleError
  {
    setTimestampFormat(alias,null);
  }
  //----------------------------------------------------------

  public void disableAllTimestamps()
  {
    // This changes a static default on LogHandler, so it also affects handlers created later by
    // any manager.
    LogHandler.setDefaultTimestampFormat(null);
    for (LogHandler logHandler : getLogHandlersMap().values())
    {
      logHandler.setUsePlainMessageFormat();
    }
  }
  //----------------------------------------------------------

  public void usePlainMessageFormat()
  {
    disableAllTimestamps();
  }
  //----------------------------------------------------------

  public boolean isManagedLog(String alias)
  {
    if (!Util.isEmpty(alias) && getLogHandlersMap().containsKey(alias))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  //----------------------------------------------------------

  public boolean mailLogsAsHtml()
  {
    return mailLogsAsHtml;
  }
  //----------------------------------------------------------

  public void setMailLogsAsHtml(boolean mailLogsAsHtml)
  {
    this.mailLogsAsHtml = mailLogsAsHtml;
  }
  //----------------------------------------------------------

  public boolean mailLogsAsAttachments()
  {
    return mailLogsAsAttachments;
  }
  //----------------------------------------------------------

  public void setMailLogsAsAttachments(boolean mailLogsAsAttachments)
  {
    this.mailLogsAsAttachments = mailLogsAsAttachments;
  }
  //----------------------------------------------------------

  public boolean ignoreMissingOrEmptyLogs()
  {
    return ignoreMissingOrEmptyLogs;
  }
  //----------------------------------------------------------

  public void setIgnoreMissingOrEmptyLogs(boolean ignoreMissingOrEmptyLogs)
  {
    this.ignoreMissingOrEmptyLogs = ignoreMissingOrEmptyLogs;
  }
  //----------------------------------------------------------

  public String getLogContent(String alias, boolean deleteDiskFile) throws Exception
  {
    // Null when the log file does not exist. Deleting the file leaves the alias registered.
    String retValue = null;
    if (logFileExists(alias))
    {
      File logFile = getPathToLog(alias);
      retValue = FileUtils.readFileToString(logFile, "UTF-8");

      // Delete the file if so requested
      if (deleteDiskFile)
      {
        deleteLog(alias);
      }
    }
    return retValue;
  }
  //----------------------------------------------------------

  public boolean deleteLog(String alias) throws RuleError
  {
    // True when there is no file to delete. The handler stays registered.
    boolean retValue = true;
    if (logFileExists(alias))
    {
      retValue = getPathToLog(alias).delete();
    }
    return retValue;
  }
  //----------------------------------------------------------

  /**
   * Combines other previously managed logs into a single new log, and
   * if specified, deletes the original logs after successfully copying
   * content into the combined log.
   * @param aliasList
   * @param outputFile
   * @param deleteOriginals
   * @param separatorText optional text to be inserted between the previous
   * logs in the combined log.
   * @throws Exception
   */
  public void combineLogs(String[] aliasList, File outputFile, boolean deleteOriginals, String separatorText) throws Exception
  {
    Log.beginLibTrace();
    try
    {
      // A null separator is treated as no separator.
      if (separatorText == null)
      {
        separatorText = "";
      }
      
      StringBuilder sb = new StringBuilder();
      
      // Add the content of each previously managed log to the combined log,
      // separating the sections with the optional separatorText
      for (String alias : aliasList)
      {
        String content = getLogContent(alias,false);
        // A log without a file or without content adds nothing.
        if (content == null || content.length() == 0)
        {
          continue;
        }
        // The separator is only added once there is content. For contents "", "A", "B" with
        // separator "--", the result is "A--B".
        if (sb.length() > 0)
        {
          sb.append(separatorText);
        }
        sb.append(content);
      }
      // The combined file is written before any deletion, so if the write throws, no original is
      // deleted.
      FileUtil.writeStringToFile(outputFile, sb.toString());
      
      // If we should also delete the log files for the old logs
      if (deleteOriginals)
      {
        for (String alias : aliasList)
        {
          deleteLog(alias);
        }
      }
    }
    finally
    {
      Log.endLibTrace();
    }
  }
  //----------------------------------------------------------

  public File getPathToLog(String alias) throws RuleError
  {
    return getHandler(alias).getLogFilePath();
  }
  //----------------------------------------------------------

  public String getLogHeader(String alias) throws RuleError
  {
    return getHandler(alias).getFileHeaderContent();
  }
  //----------------------------------------------------------

  public void setLogHeader(String alias, String header) throws RuleError
  {
    getHandler(alias).setFileHeaderContent(header);
  }
  //----------------------------------------------------------

  public String getMessageFormat(String alias) throws RuleError
  {
    return getHandler(alias).getMessageFormat();
  }
  //----------------------------------------------------------

  public void setMessageFormat(String alias, String format) throws RuleError
  {
    getHandler(alias).setMessageFormat(format);
  }
  //----------------------------------------------------------

  public String getMaxLogSize(String alias) throws RuleError
  {
    return getHandler(alias).getMaxLogSize();
  }
  //----------------------------------------------------------
  
  public void setMaxLogSize(String alias, String maxLogSize) throws RuleError
  {
    getHandler(alias).setMaxLogSize(maxLogSize);
  }
  //----------------------------------------------------------

  public int getMaxBackups(String alias) throws RuleError
  {
    return getHandler(alias).getMaxBackups();
  }
  //----------------------------------------------------------

  public void setMaxBackups(String alias, int maxBackups) throws RuleError
  {
    getHandler(alias).setMaxBackups(maxBackups);
  }
  //----------------------------------------------------------

  public void setTimestampFormat(String alias, String timestampFormat) throws RuleError
  {
    SimpleDateFormat format = null;
    // A null or empty pattern sets a null formatter, which is how disableTimestamp turns
    // timestamps off. An invalid pattern throws before the alias is looked up.
    if (!Util.isEmpty(timestampFormat))
    {
      format = new SimpleDateFormat(timestampFormat);
    }
    getHandler(alias).setFormatter(format);
  }
  //----------------------------------------------------------

  ////////////////////////////////////////////////////////////
  // Protected Methods
  ////////////////////////////////////////////////////////////
  protected LogHandler getHandler(String alias) throws RuleError
  {
    // Lookup is case-insensitive; an unregistered alias fails the check with its name in the
    // message.
    LogHandler logHandler = getLogHandlersMap().get(alias);
    Util.check(logHandler,"Invalid log alias: " + alias);
    return logHandler;
  }
  //----------------------------------------------------------

  protected Object[] filterMessages(Object[] objArray)
  {
    // Hook for subclasses; by default it only removes duplicates.
    return removeDuplicateMessages(objArray);
  }
  //----------------------------------------------------------

  protected Object[] removeDuplicateMessages(Object[] objArray)
  {
    // LinkedHashSet keeps first-occurrence order: ["a", "b", "a"] becomes ["a", "b"].
    Set<String> retValue = new LinkedHashSet<String>();
    for (Object obj : objArray)
    {
      if (obj instanceof Throwable)
      {
        // Unwrapping makes wrapped exceptions compare by the inner exception's message.
        obj = Util.unwrapException((Throwable)obj);
      }
      if (obj instanceof Throwable)
      {
        retValue.add(((Throwable)obj).getMessage());
      }
      else
      {
        retValue.add(obj == null ? null : obj.toString());
      }
    }
    return retValue.toArray(new String[] {});
  }
  //----------------------------------------------------------

  protected BasicEmail mailLogsUsingTemplate(String[] aliases, Object toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tokenReplacer) throws Exception
  {
    Collection<File> logFiles = new ArrayList<File>();
    for (String alias : aliases)
    {
      // Unlike the alias-based mailLogs, an unknown alias throws here, and duplicates and order
      // are kept.
      logFiles.add(getPathToLog(alias));
    }
    return mailLogsUsingTemplate(logFiles.toArray(new File[]{}),toAddress,fromAddress,emailTemplate,tokenReplacer);
  }
  //----------------------------------------------------------

  protected BasicEmail mailLogsUsingTemplate(File[] logFiles, Object toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tokenReplacer) throws Exception
  {
    BasicEmail email = null;
    Log.beginLibTrace();
    try
    {
      Util.check(emailTemplate,"Email Template");
      // This email only renders the template's subject and body; it is never sent.
      BasicEmail temp = new BasicEmail();
      temp.loadEmailTemplateFile(emailTemplate);
      temp.setSubjectTokenReplacer(tokenReplacer);
      temp.setBodyTokenReplacer(tokenReplacer);
      String body    = temp.generateBody();
      String subject = temp.generateSubject();
      // The rendered body becomes the intro text, with the logs appended after it.
      email = mailLogs(logFiles,toAddress,fromAddress,subject,body);
    }
    finally
    {
      Log.endLibTrace(email);
    }
    return email;
  }
  //----------------------------------------------------------

  protected String handleToAddress(Object toAddr)
  {
    String retValue;
    // A collection is joined with commas; anything else uses its toString.
    if (toAddr == null)
    {
      retValue = "";
    }
    else if (toAddr instanceof String)
    {
      retValue = (String)toAddr;
    }
    else if (toAddr instanceof Collection)
    {
      retValue = Convert.toCommaSeparatedString((Collection)toAddr);
    }
    else
    {
      retValue = toAddr.toString();
    }
    return retValue;
  }
  //----------------------------------------------------------

  protected boolean useAppender()
  {
    return useAppender;
  }
  //----------------------------------------------------------

  protected void setUseAppender(boolean useAppender)
  {
    this.useAppender = useAppender;
  }
  //----------------------------------------------------------

  protected void writeToLog(String alias, String msg) throws RuleError, IOException
  {
    getHandler(alias).write(msg);
  }
  //----------------------------------------------------------

  public void endLog(String alias) throws RuleError, IOException
  {
    getHandler(alias).endLog();
  }
  //----------------------------------------------------------

  ////////////////////////////////////////////////////////////
  // Helper Methods
  ////////////////////////////////////////////////////////////
  public Map<String,LogHandler> getLogHandlersMap()
  {
    if (logHandlersMap == null)
    {
      // Raw CaseInsensitiveMap, so "Main" and "main" address the same log.
      logHandlersMap = new CaseInsensitiveMap();
    }
    return logHandlersMap;
  }
  //----------------------------------------------------------

}
