package com.ixtenor.techserv.tsutil.logging;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleLogFileAppender;
import com.ixtenor.techserv.tsutil.Util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Log Writer implementing a configurable log4j appender when it is available, or an
 * equivalent output mechanism using direct file write access.
 * 
 */
public class LogWriter implements Closeable
{
  /**
   * Shared by all instances, so ids are unique within the class loader. The first writer gets 1.
   */
  private static final AtomicLong instanceIdGen = new AtomicLong();
  protected static final String LOG_MAX_SIZE_DEFAULT =  "10MB";
  protected static final int LOG_MAX_BACKUPS_DEFAULT = 10;
  
  /**
   * Default for case that uses a log4j appender to write an entry:<br/>
   * <ul>
   *   <li>Timestamp (ISO8601)</li>
   *   <li>Rule Tag</li>
   *   <li>Rule Recursion Depth</li>
   *   <li>Rule Version</li>
   *   <li>Log Message Severity Level</li>
   *   <li>Message Text</li>
   * </ul>
   * @see {@link RulePatternParser}
   * @see {@link #getMessageFormat()}
   */
  public static final String defaultRuleLogMessageFormat = 
      "%d{ISO8601} %T:%R %V %-5p %m%n";
    
  /**
   * Default for the case that uses a log4j appender to write an entry:<br/>
   * <ul>
   *   <li>Timestamp (ISO8601)</li>
   *   <li>Message Text</li>
   * </ul>
   * @see {@link #getMessageFormat()}
   */
  public static final String defaultUserLogMessageFormat = 
      "%d{ISO8601} %m%n";
    
  /**
   * Constant for use in logging a message text without any additional properties.<br/>
   * <ul>
   *   <li>Message Text</li>
   * </ul>
   * @see {@link #getMessageFormat()}
   */
  public static final String defaultPlainMessageFormat = "%m%n";
  
  private Boolean  useAppender;
  private File     filePath;
  /**
   * The field initializer runs before the constructor body, so every writer draws an id, even in
   * direct mode where the id is not used in any name.
   */
  private final long instanceId =  assignInstanceId();
  private String   loggerName;
  /**
   * Set lazily by getLogger. A non-null value counts as open, which locks maxLogSize and
   * maxBackups.
   */
  private transient Logger logger;
  
  private String  maxLogSize;
  /**
   * An Integer, so null can mean "not set". openLogger then applies the default of 10.
   */
  private Integer maxBackups;
  private String  messageFormat; 
  
  private boolean autoCloseOnRuleExit;

  /**
   * Constructor.
   * 
   * @param logFilePath The path of the log file to which to write.
   * @param useAppender Whether to use a log4j appender or write directly to file.
   * @see #getInstanceId()
   * @see #assignInstanceId()
   * @see #getLoggerName()
   */
  public LogWriter(
      File logFilePath,
      boolean useAppender)
  {
    setUseAppender(useAppender);
    setAutoCloseOnRuleExit(true);
    setFilePath(logFilePath);
  }

  /**
   * Returns the log4j message append pattern for the appender or <code>null</code> if it
   * wasn't set.  This is only useful when using a log4j appender.
   * 
   * @return The log4j message format pattern.
   */
  public String getMessageFormat()
  {
    // Direct mode always reports null, whatever was stored.
    return useAppender() ? messageFormat : null;
  }
  
  /**
   * Sets the log4j message append pattern for the appender.  This is only useful when using a 
   * log4j appender.
   * @see {@link #getMessageFormat()}
   * 
   * @param format The log4j message format pattern.
   */
  public void setMessageFormat(String format)
  {
    if (useAppender())
    {
      // The format is read once, when openLogger creates the appender. Later changes do not alter
      // an existing appender's layout.
      this.messageFormat = format;
    }
  }
  
  /**
   * Gets the MaxFileSize of the appender or <code>null</code> if it wasn't set.
   * 
   * @return The appender MaxFileSize.
   */
  public String getMaxLogSize()
  {
    return useAppender() ? maxLogSize : null;
  }
  
  /**
   * Sets the appender MaxFileSize before an existing log is rotated.  This is only useful
   * when using a log4j appender.
   * 
   * @param maxLogSize The appender MaxFileSize as a string.
   */
  public void setMaxLogSize(String maxLogSize)
  {
    // Ignored in direct mode and once the logger is open, because the appender is configured only
    // when it is created.
    if (useAppender() && !isLoggerOpen())
    {
      this.maxLogSize = maxLogSize;
    }
  }
  
  /**
   * Gets the MaxBackupIndex of the appender or <code>null</code> if it wasn't set.
   * 
   * @return The appender MaxBackupIndex.
   */
  public Integer getMaxBackups()
  {
    return useAppender() ? maxBackups : null;
  }
  
  /**
   * Sets the maximum number of backups to keep around.
   * 
   * @param maxBackups The maximum number of backups to keep around.
   */
  public void setMaxBackups(int maxBackups)
  {
    if (useAppender() && !isLoggerOpen())
    {
      this.maxBackups = maxBackups;
    }
  }
  
  /**
   * Writes a message to the log, instantly if using an appender that is buffered,
   * or immediately if using direct writer mode.
   * <br>
   * In appender mode the message is written with Log4j using the configured message format
   * (by default <code>&nbsp;%d{ISO8601} %T:%R %V %-5p %m%n</code>).<br> 
   * <br>
   * Note that there is no message severity level involved in rule log writing, and so the Level
   * passed to the Logger is always {@link Level#INFO}.<br>
   *  
   * @param msg The message to write.
   * @throws IOException If an error occurs while attempting to write the message
   *                     using direct-write mode.
   */
  public void write(String msg) throws IOException
  {
    if (useAppender())
    {
      // The logger has level ALL and additivity off, so this INFO message reaches only the
      // appenders attached to this logger.
      getLogger().log(Level.INFO, msg);
    }
    else 
    {
      writeDirect(msg);
    }
  }
  
  /**
   * @return The LogWriter's unique instance id.
   * 
   * @see LogWriter#assignInstanceId()
   */
  public long getInstanceId()
  {
    return this.instanceId;
  }
  
  /**
   * @return Whether the Writer will clean up the Logger on rule exit.
   */
  public boolean autoCloseOnRuleExit()
  {
    return this.autoCloseOnRuleExit;
  }
  
  /**
   * Sets whether the Writer will clean up the Logger on rule exit. This should only
   * be set to <code>false</code> for a Writer that is expected to be closed manually.
   * 
   * @param autoCloseOnRuleExit Whether to automatically close the log on rule exit.
   */
  public void setAutoCloseOnRuleExit(boolean autoCloseOnRuleExit)
  {
    this.autoCloseOnRuleExit = autoCloseOnRuleExit;
  }
  
  /**
   * Atomically assigns a unique LogWriter instance Id.  This is primarily used for various
   * Log4j elements that are statically tracked by name.<br>
   * <br>
   * This method increments a static {@link AtomicLong} initialized to zero. The new value
   * is returned.  Specifically, the method starts with an initial value of 1 and assigns
   * this as the Id of the new LogWriter instance. Any subsequent LogWriter instances instantiated
   * afterwards, assuming the {@link #assignInstanceId()} method is invoked during their 
   * construction, will receive 2, 3, 4, ...
   * 
   * @return The new, unique instance Id.
   */
  protected static long assignInstanceId()
  {
    // With three writers created, the ids are 1, 2 and 3. Concurrent construction still yields
    // distinct ids.
    return instanceIdGen.incrementAndGet();
  }
  
  /**
   * Atomically decrements the static {@link AtomicLong} instance Id counter.
   * 
   * @return The decremented counter value.
   */
  protected static long unassignInstanceId()
  {
    return instanceIdGen.decrementAndGet();
  }

  /**
   * @return The Logger instance, or <code>null</code> if using a direct writer.
   */
  protected Logger getLogger()
  {
    if (useAppender() && (this.logger == null))
    {
      // If openLogger fails it returns null, the field stays null, and the next call tries to open
      // again.
      this.logger = openLogger();
    }
    
    return this.logger;
  }
  
  /**
   * @param logger The Logger instance to set.
   */
  protected void setLogger(
      Logger logger)
  {
    this.logger = logger;
  }
  
  /**
   * @return Whether the internal Logger instance has been opened, or <code>false</code>
   *         if it is <code>null</code> or is not using an appender.
   */
  protected boolean isLoggerOpen()
  {
    if (this.logger != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Opens this LogWriter's log4j logger and appender (if using an appender).
   * 
   * @return The opened Logger, or <code>null</code> if {@link #useAppender()}<code> != true</code>,
   *         or an exception occurred during the opening process.
   */
  protected Logger openLogger()
  {
    Logger retValue = null;
    
    try
    {
      if (useAppender())
      {
        // Wait until now (after the user has had a chance to set them) to apply defaults.
        if (Util.isEmpty(getMaxLogSize()))
        {
          // These setters still work because this.logger is not assigned until openLogger returns,
          // so isLoggerOpen is false here.
          setMaxLogSize(LOG_MAX_SIZE_DEFAULT);
        }
        
        if(getMaxBackups() == null)
        {
          setMaxBackups(LOG_MAX_BACKUPS_DEFAULT);
        }
        
        if (Util.isEmpty(getMessageFormat()))
        {
          setMessageFormat(defaultRuleLogMessageFormat);
        }
      
        // log4j keeps loggers by name, so the same name returns the same logger on every call and
        // for every writer using it.
        retValue = Logger.getLogger(getLoggerName());
        
        retValue.setLevel(Level.ALL);
        // Without this, messages would also go to the appenders of parent loggers, such as the
        // root logger.
        retValue.setAdditivity(false);
        
        Appender appender = retValue.getAppender(getAppenderName());
        // Reuses an appender of the same name already on this logger rather than adding a second
        // one, which would write every message twice.
        if (appender == null)
        {
	        Layout layout = new RulePatternLayout(getMessageFormat());
	    
	        // Size and backup values are fixed from this point. With nothing set, MaxFileSize is
	        // "10MB" and MaxBackupIndex is 10.
	        appender = new RuleLogFileAppender(layout, getFilePath(), true);
	        appender.setName(getAppenderName());
	        // Written as UTF-8, the charset in which the log manager reads its logs back.
	        ((RuleLogFileAppender)appender).setEncoding("UTF-8");
	        ((RuleLogFileAppender)appender).activateOptions();
	        ((RuleLogFileAppender)appender).setMaxFileSize(getMaxLogSize());
	        ((RuleLogFileAppender)appender).setMaxBackupIndex(getMaxBackups());
	
	        retValue.addAppender(appender);
        }
      }
      
      //
      // Register this writer for auto-close on rule exit, unless auto-close
      // has been turned off, in which case the user closes it manually.
      // 
      if (autoCloseOnRuleExit())
      {
        // In this class it is reached only in appender mode, since only getLogger calls
        // openLogger, and only when useAppender is true.
        Util.registerObjectToClose(this);
      }
    }
    catch (Exception e)
    {
      // Failures are logged rather than thrown, and the caller gets null.
      Log.exception(e);
      retValue = null;
    }
    
    return retValue;
  }
  
  @Override
  public void close()
  {
    // Detaches and closes every appender on the logger, including any added under the same name
    // elsewhere. The logger reference is then cleared, so the next write opens it again.
    if (isLoggerOpen())
    {
      Logger log = getLogger();
      
      Enumeration<?> e = log.getAllAppenders();
      Appender app;
      
      while (e.hasMoreElements())
      {
        app = (Appender)e.nextElement();
        log.removeAppender(app);
        app.close();
      }
      setLogger(null);
    }
  }
  
  /**
   * @return Whether this instance is configured to use an appender for a log 
   *         with defined message attributes (true), or is only configured to 
   *         write to a log file with no additional attribute information 
   *         (false).
   */
  protected boolean useAppender()
  {
    // A null flag counts as direct-write mode.
    return (this.useAppender != null ? this.useAppender : false);
  }
  
  /**
   * Sets whether the LogWriter operates in "appender" or "direct write" mode.
   * <br>
   * If the "direct write" mode is selected, then messages are written immediately 
   * when {@link #write(String)} is invoked.  Otherwise messages are passed to a log4j
   * appender.
   * 
   * @param useAppender Whether this instance is configured to use an appender for a log 
   *                    with defined message attributes (true), or is only configured to 
   *                    write to a log file with no additional attribute information 
   *                    (false).
   */
  protected void setUseAppender(boolean useAppender)
  {
    this.useAppender = useAppender;
  }

  /**
   * @return The log file path.
   */
  protected File getFilePath()
  {
    return this.filePath;
  }
  
  /**
   * Sets the log file path.
   * 
   * @param filePath The full path to the log file.  
   */
  protected void setFilePath(File filePath)
  {
    this.filePath = filePath;
  }
  
  /**
   * Gets the name of this LogWriter's logger object.
   * <br>
   * If {@link #setLoggerName(String)} has not been called to explicitly set 
   * a name, then the default logger name is the name of the LogWriter class,
   * followed by the LogWriter instance id.
   *  
   * @return The name of this LogWriter's logger object.
   */
  protected String getLoggerName()
  {
    if (useAppender() && (this.loggerName == null))
    {
      // For the first writer this gives "com.ixtenor.techserv.tsutil.logging.LogWriter-1", and
      // getClass() gives a subclass its own name. In direct mode nothing is assigned, and null is
      // returned unless a name was set.
      this.loggerName = (this.getClass().getName() + '-' + getInstanceId());
    }
    
    return this.loggerName;
  }
  
  /**
   * Sets the name of this LogWriter's logger object, for log4j-based appenders.
   * @see {@link #getLoggerName()}
   * 
   * @param loggerName The new name to set to this instance's logger object.
   */
  protected void setLoggerName(String loggerName)
  {
    this.loggerName = loggerName;
  }
  
  /**
   * Gets the name of the appender, based upon the logger name.
   * 
   * @return The name of the appender.
   */
  protected String getAppenderName()
  {
    // For the first writer this gives "com.ixtenor.techserv.tsutil.logging.LogWriter-1-Appender". It
    // follows the logger name, so set that name before the logger is opened.
    return (getLoggerName() + "-Appender");
  }
  
  /**
   * Writes directly to the log file.
   * 
   * @param msg The message to write.
   * @throws IOException If an error occurs while writing the message.
   */
  protected void writeDirect(String msg) throws IOException
  {
    BufferedWriter bw = null;
    try
    {
      // Reopens the file in append mode for each message and closes it again, so every line is
      // flushed to the file before this returns. A missing file is created.
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFilePath(), true), "UTF-8"));
      bw.write(msg);
      // newLine uses the platform line separator.
      bw.newLine();
      bw.close();
    }
    finally
    {
      try
      {
        if (bw != null)
        {
          bw.close();
        }
      }
      catch (Exception e)
      {
        // The buffer is flushed and closed in the try block, so a failure there reaches the
        // caller; a failed close here follows an earlier failure and is only logged.
        Log.exception(e);
      }
    }
  }
}
