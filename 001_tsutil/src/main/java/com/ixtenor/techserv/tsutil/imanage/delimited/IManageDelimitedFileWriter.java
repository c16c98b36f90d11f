/*
 * Adapts the shared delimited file writer to the iManage export writer contract. Open, write and
 * close go straight to one DelimitedFileWriter, and the formatting accessors read or change that
 * same instance. The instance is made on first use and given the configured temporary folder, so
 * settings may be applied before open. Only append mode is held here, and it reaches the writer
 * when open passes it along.
 */
package com.ixtenor.techserv.tsutil.imanage.delimited;

import com.ixtenor.techserv.tsutil.delimited.DelimitedFileWriter;
import com.ixtenor.techserv.tsutil.delimited.DelimitedRecord;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.text.NewLine;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.imanage.IManageExportFileWriter;
import com.ixtenor.techserv.tsutil.imanage.IManageUtil;

import java.io.File;

public class IManageDelimitedFileWriter implements IManageExportFileWriter<IManageDelimitedRecord>
{
  private DelimitedFileWriter writer;
  /**
   * Held locally rather than on the writer; it must be set before open, because open is where the
   * value is handed to the writer.
   */
  private boolean appendMode;
  
  @Override
  public void open(File exportFile) throws Exception
  {
    getWriter().open(exportFile, appendMode());
  }
  
  @Override
  public void close() throws Exception
  {
    getWriter().close();
  }

  @Override
  public void write(IManageDelimitedRecord record) throws Exception
  {
    getWriter().writeRecord(record);
  }

  public boolean autoHeaders()
  {
    return getWriter().autoHeaders();
  }
  
  public void setAutoHeaders(boolean autoWriteHeaders)
  {
    getWriter().setAutoHeaders(autoWriteHeaders);
  }
  
  public boolean appendMode()
  {
    return appendMode;
  }
  
  public void setAppendMode(boolean appendMode)
  {
    this.appendMode = appendMode;
  }
  
  public String getCommentStr()
  {
    return getWriter().getCommentStr();
  }
  
  public void setCommentStr(String commentStr)
  {
    getWriter().setCommentStr(commentStr);
  }

  public Character getFieldDelimiter()
  {
    return getWriter().getFieldDelimiter();
  }

  public void setFieldDelimiter(Character fieldDelimiter)
  {
    getWriter().setFieldDelimiter(fieldDelimiter);
  }

  public DelimitedRecord.QuoteBehavior getQuoteBehavior()
  {
    return getWriter().getQuoteBehavior();
  }

  public void setQuoteBehavior(DelimitedRecord.QuoteBehavior quoteBehavior)
  {
    getWriter().setQuoteBehavior(quoteBehavior);
  }
  
  public Character getQuoteCharacter()
  {
    return getWriter().getQuoteCharacter();
  }
  
  public void setQuoteCharacter(Character quoteCharacter)
  {
    getWriter().setQuoteCharacter(quoteCharacter);
  }
  
  public NewLine.Type getNewLineType()
  {
    return getWriter().getNewLineType();
  }
  
  public void setNewLineType(NewLine.Type newLineType)
  {
    getWriter().setNewLineType(newLineType);
  }
  
  /**
   * Builds the writer lazily and keeps it for the life of this object, so open, write, close and
   * every accessor share one instance.
   */
  protected DelimitedFileWriter getWriter()
  {
    if (writer == null)
    {
      writer = new DelimitedFileWriter();
      try
      {
        // A failure to read the temporary folder is only logged; the writer is still returned,
        // just without a temporary folder set.
        if (temporaryFolder() != null) writer.setTempFolderPath(temporaryFolder());
      }
      catch (Exception e)
      {
        Log.exception(e);
      }
    }
    return writer;
  }
  
  protected IManageDelimitedConfigurationMgr configMgr()
  {
    return (IManageDelimitedConfigurationMgr)IManageUtil.configMgr();
  }
  
  protected File temporaryFolder() throws RuleConfigurationError
  {
    return configMgr().temporaryFolder();
  }
  
}
