package com.ixtenor.techserv.tsutil.logging;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.IOException;

/**
 * A section of a log file.
 * 
 */
public class LogSection
{
  /**
   * Holds one header and one trailer, each written at most once. The two flags below are the only
   * guard, so resetting them allows a repeat.
   */
  private LogHandler handler;
  private String name;
  private String headerContent;
  private String trailerContent;
  private boolean headerWritten;
  private boolean trailerWritten;

  /**
   * Constructor.
   * 
   * @param handler The log handler for which this instance is a section.
   * @param sectionName The name of the section (useful for debugging).
   */
  public LogSection(LogHandler handler, String sectionName)
  {
    super();
    
    this.setHandler(handler);
    this.setName(sectionName);
    this.setHeaderWritten(false);
    this.setTrailerWritten(false);
  }

  /**
   * Writes the header for this section (only once).
   * 
   * @throws IOException If an error occurs during writing.
   */
  public void writeHeader() throws IOException
  {
    // The flag is set even when the content is empty, so header content set after this first call
    // is never written.
    if (!headerWritten())
    {
      if (!Util.isEmpty(getHeaderContent()))
      {
        Log.libTrace("Writing Header for section \"" + getName() + "\" to log");
        
        writeSection(getHeaderContent());
      }
      else 
      {
        Log.libTrace("Header for section \"" + getName() + "\" has no content.");
      }
      
      this.setHeaderWritten(true);
    }
  }
  
  /**
   * Writes the trailer for this section (only once).
   * 
   * @throws IOException If an error occurs during writing.
   */
  public void writeTrailer() throws IOException
  {
    if (!trailerWritten())
    {
      // Follows the same once-only rule as the header. Null or empty content just marks the
      // trailer written.
      if (!Util.isEmpty(getTrailerContent()))
      {
        Log.libTrace("Writing Trailer for section \"" + getName() + "\" to log");
        writeSection(getTrailerContent());
      }
      else 
      {
        Log.libTrace("Trailer for section \"" + getName() + "\" has no content.");
      }
      
      this.setTrailerWritten(true);
    }
  }
  
  /**
   * Ends this section, e.g. by invoking the writing of the section trailer if it hasn't
   * been written already.
   * 
   * @throws Exception If an error occurs during the operation.
   */
  public void endSection() throws Exception
  {
    // Ending a second time writes nothing more. The trailer flag also covers a later call from
    // LogHandler.endLog.
    writeTrailer();
  }
  
  /**
   * @return The name of this section.
   */
  public String getName()
  {
    return this.name;
  }
  
  /**
   * Sets the name of this section (should be appropriate for output to a log).
   * 
   * @param name The name of this section.
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * @return The header string or <code>null</code> if no header defined.
   */
  public String getHeaderContent()
  {
    return this.headerContent;
  }
  
  /**
   * @param headerContent The header string to set.
   */
  public void setHeaderContent(String headerContent)
  {
    this.headerContent = headerContent;
  }
  
  /**
   * @return The trailer string or <code>null</code> if no trailer defined.
   */
  public String getTrailerContent()
  {
    return this.trailerContent;
  }
  
  /**
   * @param trailerContent The trailer string to set.
   */
  public void setTrailerContent(String trailerContent)
  {
    this.trailerContent = trailerContent;
  }
  
  /**
   * @return Whether the header for this section has been written.
   */
  public boolean headerWritten()
  {
    return this.headerWritten;
  }
  
  /**
   * @param headerWritten Whether the header for this section has been written.
   */
  public void setHeaderWritten(boolean headerWritten)
  {
    this.headerWritten = headerWritten;
  }
  
  /**
   * @return Whether the trailer for this section has been written.
   */
  public boolean trailerWritten()
  {
    return this.trailerWritten;
  }
  
  /**
   * @param trailerWritten Whether the trailer for this section has been written.
   */
  public void setTrailerWritten(boolean trailerWritten)
  {
    this.trailerWritten = trailerWritten;
  }
  
  /**
   * @return The log handler for this section.
   */
  protected LogHandler getHandler()
  {
    return handler;
  }

  /**
   * @param handler The log handler for this section.
   */
  protected void setHandler(LogHandler handler)
  {
    this.handler = handler;
  }
  
  /**
   * Writes the given string content to this section of the log file. This method simply acts as
   * a convenience for getHandler().getWriter().write(content).
   * 
   * @param content The text to write to this section of the log file.
   * 
   * @throws IOException If an i/o error occurs.
   */
  protected void writeSection(String content) throws IOException
  {
    // With no handler or writer the content is dropped, yet the caller still marks it written.
    // Content goes to the writer without a prefix, so in direct mode headers and trailers carry no
    // timestamp.
    if (getHandler() != null && getHandler().getWriter() != null)
    {
    	getHandler().getWriter().write(content);
    }
  }
}
