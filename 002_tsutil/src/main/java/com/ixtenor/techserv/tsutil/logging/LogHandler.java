package com.ixtenor.techserv.tsutil.logging;

import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * A common output log file handler, as a general framework for writing logs.
 * 
 */
public class LogHandler
{
  protected static final String FileHeaderTrailerSectionName = "File Header & Trailer";

  /**
   * Default format for timestamps when writing direct to file instead of using a log4j appender.<br>
   * <br>
   * This format is used when {@link #write(String)} is called on a LogHandler instance that was
   * constructed without an appender.<br>
   * <br>
   * This field can be set to a <code>null</code> to disable the automatic prefixing of a date/time
   * stamp. It can also be set (statically) to override the default format. However, a reference to
   * a <code>SimpleDateFormat</code> instance cannot be used, as a new one will be created each time
   * a LogHandler is constructed.
   * 
   * @see LogWriter#defaultPlainMessageFormat
   */
  protected static String defaultTimestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * Built for each instance from defaultTimestampFormat at construction, so a later change to the
   * static default only affects handlers created afterwards. Null means no timestamp prefix.
   */
  private SimpleDateFormat formatter;
  private LogSection       fileHeaderTrailer;
  private LogSection       currentLogSection;
  private LogWriter        writer;

  /**
   * Constructor
   * 
   * @param logFilePath The path of the log file to which to write.
   * @param useAppender Whether to use a log4j appender or write directly to file.
   */
  public LogHandler(File logFilePath, boolean useAppender)
  {
    if (!Util.isEmpty(defaultTimestampFormat))
    {
      // A null or empty default leaves formatter null, which turns the prefix off for this
      // handler.
      this.formatter = new SimpleDateFormat(defaultTimestampFormat);
    }
    
    // The mode is fixed in the writer for the handler's lifetime. useAppender() always asks the
    // writer rather than keeping a copy.
    this.writer = new LogWriter(logFilePath, useAppender);
  }

  /**
   * Writes a message to the log, instantly if using an appender that is buffered,
   * or immediately if using direct writer mode.
   * 
   * @param msg The message to write.
   * @throws IOException If an error occurs while attempting to write the message.
   */
  public void write(String msg) throws IOException
  {
    // Make sure any file header has been written before we begin writing to log.
    writeFileHeader();
    
    // Comes after the file header so a section header never appears before it. Each header is
    // written only once, because LogSection keeps the flag.
    writeSectionHeader();
    
    // Only direct-write mode gets a prefix here, since in appender mode the layout supplies any
    // timestamp. The result is the formatted time, one space, then the message. Headers and
    // trailers go straight to the writer and never get this prefix.
    if (!useAppender() && getFormatter() != null)
    {
      msg = getFormatter().format(Dates.now()) + " " + msg;
    }

    getWriter().write(msg);
  }

  /**
   * If one has been set, writes the log file header.
   * 
   * @throws IOException If an error occurs while attempting to write the header content.
   */
  private void writeFileHeader() throws IOException
  {
    // Null until a file header or trailer accessor creates it. Once it exists, the first write
    // marks its header written even when the content is empty. So header content should be set
    // before the first write.
    if (fileHeaderTrailer != null)
    {
      fileHeaderTrailer.writeHeader();
    }
  }
  
  /**
   * If one has been set, writes the log file trailer.
   * 
   * @throws IOException If an error occurs while attempting to write the trailer content.
   */
  private void writeFileTrailer() throws IOException
  {
    // endLog calls this after the section trailer, so this is the last text in the file. It does
    // not depend on write() having run, so a trailer can appear with no header before it.
    if (fileHeaderTrailer != null)
    {
      fileHeaderTrailer.writeTrailer();
    }
  }

  /**
   * If the current log section has a header declared, writes the header to the log if not already
   * written.
   * 
   * @throws IOException If an error occurs writing the section header content to the log.
   */
  private void writeSectionHeader() throws IOException
  {
    if (currentLogSection != null)
    {
      currentLogSection.writeHeader();
    }
  }

  /**
   * If the current log section has a trailer declared, writes the trailer to the log if not already
   * written.
   * 
   * @throws IOException If an error occurs writing the section trailer content to the log.
   */
  private void writeSectionTrailer() throws IOException
  {
    if (getCurrentLogSection() != null)
    {
      getCurrentLogSection().writeTrailer();
    }
  }

  /**
   * Starts a new log section, ending the current one first if there is one.
   * 
   * @param sectionName A name to identify the beginning of a new log section.
   * @return The new current log section.
   * @throws Exception If an error occurs.
   */
  public LogSection startLogSection(String sectionName) throws Exception
  {
    LogSection retValue = null;
    
    if (getCurrentLogSection() != null)
    {
      // Ends the old section first, so its trailer is written before anything from the new one.
      endCurrentLogSection();
    }
    
    // The new section's header is not written here but by the next write() call. A section that
    // gets no messages never writes its header.
    retValue = new LogSection(this, sectionName);
    
    setCurrentLogSection(retValue);

    return retValue;
  }

  /**
   * Ends the current log section, writing the section trailer if not already written.
   * 
   * @throws Exception If an error occurs during the operation.
   */
  public void endCurrentLogSection() throws Exception
  {
    if (getCurrentLogSection() != null)
    {
      // The section stays current after ending. Its trailer flag stops endLog from writing the
      // trailer a second time.
      getCurrentLogSection().endSection();
    }
  }

  /**
   * Ends the log, writing out the trailer for the current section if one was set and not written. 
   * 
   * @throws IOException If an error occurs during the operation.
   */
  public void endLog() throws IOException
  {
    // Write an ending for the last section.
    writeSectionTrailer();
    
    // Now write any trailer for the whole file.
    writeFileTrailer();
  }
  
  /**
   * Sets up rule log messages to use straight message text.<br>
   * <br>
   * If used in appender mode, this sets the writer message format to "%m%n" (only the message
   * text, followed by the system-dependent line-separator).<br>
   * <br>
   * If used in file mode, sets the time-stamp format for the log file entries to
   * <code>null</code> (no timestamp, only the message text).<br>
   * <br>
   */
  public void setUsePlainMessageFormat()
  {
    if (useAppender())
    {
      // The format is read only when the appender is first created, so call this before the first
      // write for it to take effect.
      this.setMessageFormat(LogWriter.defaultPlainMessageFormat);
    }
    else
    {
      // Drops only this handler's formatter. defaultTimestampFormat is left unchanged.
      this.setFormatter(null);
    }
  }
  
  /**
   * Gets the log writer.
   * 
   * @return The current writer of the log.
   */
  protected LogWriter getWriter()
  {
    return this.writer;
  }
  
  /**
   * Gets the message format pattern set for the log4j appender.
   * @see {@link LogWriter#getMessageFormat()}
   * 
   * @return The log4j message format pattern.
   */
  public String getMessageFormat()
  {
    return getWriter().getMessageFormat();
  }
  
  /**
   * Sets the message format pattern for the log4j appender.
   * @see {@link LogWriter#setMessageFormat(String)}
   * 
   * @param format The log4j message format pattern.
   */
  public void setMessageFormat(String format)
  {
    getWriter().setMessageFormat(format);
  }
  
  /**
   * Gets the MaxFileSize of the appender or <code>null</code> if it wasn't set.
   * @see {@link LogWriter#setMaxLogSize(String)}
   * 
   * @return The appender MaxFileSize.
   */
  public String getMaxLogSize()
  {
    return getWriter().getMaxLogSize();
  }
  
  /**
   * Sets the maximum log file size before creating a new file and rolling-over the old one.
   * @see {@link LogWriter#setMaxLogSize(String)}
   * 
   * @param maxLogSize The maximum log file size before creating a new file and rolling-over the
   * old one.
   */
  public void setMaxLogSize(String maxLogSize)
  {
    // The writer ignores this in direct mode and once its logger is open.
    getWriter().setMaxLogSize(maxLogSize);
  }
  
  /**
   * Gets the MaxBackupIndex of the appender.
   * @see {@link LogWriter#setMaxBackups(int)}
   * 
   * @return The appender MaxBackupIndex.
   */
  public int getMaxBackups()
  {
    return getWriter().getMaxBackups();
  }
  
  /**
   * Sets the maximum number of backups to keep around.
   * @see {@link LogWriter#setMaxBackups(int)}
   * 
   * @param maxBackups The maximum number of backups to keep around.
   */
  public void setMaxBackups(int maxBackups)
  {
    // The same restrictions as setMaxLogSize apply here.
    getWriter().setMaxBackups(maxBackups);
  }

  /**
   * @return The log file path.
   */
  public File getLogFilePath()
  {
    return getWriter().getFilePath();
  }

  /**
   * @return Whether this instance is configured to use an appender.
   */
  public boolean useAppender()
  {
    return getWriter().useAppender();
  }

  /**
   * @return The format for any non-appender timestamps.
   */
  public SimpleDateFormat getFormatter()
  {
    return this.formatter;
  }
  
  /**
   * Sets the format for any non-appender timestamps.
   * 
   * @param formatter The formatter to use, or <code>null</code> to turn off plain timestamps.
   */
  public void setFormatter(SimpleDateFormat formatter)
  {
    this.formatter = formatter;
  }

  /**
   * @see #defaultTimestampFormat
   * 
   * @return The static default format for timestamps.
   */
  public static String getDefaultTimestampFormat()
  {
    return defaultTimestampFormat;
  }
  
  /**
   * @see #defaultTimestampFormat
   * 
   * @param format Statically sets the default format for timestamps 
   */
  public static void setDefaultTimestampFormat(String format)
  {
    // Takes effect only for handlers constructed afterwards. Null or empty disables the prefix for
    // them.
    defaultTimestampFormat = format;
  }

  /**
   * Gets the file header content.
   * 
   * @return The contents of the header section.
   */
  public String getFileHeaderContent()
  {
    return getFileHeaderTrailer().getHeaderContent();
  }

  /**
   * Sets the file header content.
   * 
   * @param content The contents
   */
  public void setFileHeaderContent(String content)
  {
    getFileHeaderTrailer().setHeaderContent(content);
  }

  /**
   * Gets the file trailer content.
   * 
   * @return The contents of the trailer section.
   */
  public String getFileTrailerContent()
  {
    return getFileHeaderTrailer().getTrailerContent();
  }

  /**
   * Sets the file trailer content.
   * 
   * @param content The contents of the trailer section.
   */
  public void setFileTrailerContent(String content)
  {
    getFileHeaderTrailer().setTrailerContent(content);
  }
  
  /**
   * Gets the file header and trailer LogSection, instantiating it if necessary.
   * 
   * @return The file header and trailer LogSection instance.
   */
  public LogSection getFileHeaderTrailer()
  {
    if (this.fileHeaderTrailer == null)
    {
      // Created lazily, so merely reading the file header or trailer content turns on file header
      // and trailer writing for this handler.
      this.fileHeaderTrailer = new LogSection(this, FileHeaderTrailerSectionName);
    }
    
    return this.fileHeaderTrailer;
  }

  /**
   * @return The currentLogSection.
   */
  public LogSection getCurrentLogSection()
  {
    return this.currentLogSection;
  }
  
  /**
   * @param currSection The currentLogSection to set.
   */
  public void setCurrentLogSection(LogSection currSection)
  {
    this.currentLogSection = currSection;
  }
}
