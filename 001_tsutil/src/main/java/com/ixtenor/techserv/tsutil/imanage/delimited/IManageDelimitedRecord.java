/*
 * Base for delimited export records that carry their own error list and take their field delimiter
 * and quote behaviour from configuration when built. Writing is handed back to the writer, which
 * then writes this record.
 */
package com.ixtenor.techserv.tsutil.imanage.delimited;

import com.ixtenor.techserv.tsutil.delimited.DelimitedRecord;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.imanage.IManageExportRecord;
import com.ixtenor.techserv.tsutil.imanage.IManageMatterInfo;

public abstract class IManageDelimitedRecord extends DelimitedRecord<IManageMatterInfo> implements IManageExportRecord<IManageDelimitedFileWriter>
{
  private RuleErrorList errors;
  
  public IManageDelimitedRecord()
  {
    try
    {
      // If the delimiter read fails, the quote behaviour read is skipped as well, and both keep
      // the values set by the superclass.
      setFieldDelimiter(configMgr().fieldDelimiter());
      setQuoteBehavior(configMgr().quoteBehavior());
    } catch (RuleConfigurationError e)
    {
      Log.exception(e);
    }
  }
  
  @Override
  public void writeRecord(IManageDelimitedFileWriter writer) throws Exception
  {
    writer.write(this);
  }

  @Override
  public RuleErrorList getErrors()
  {
    if (errors == null) errors = new RuleErrorList();
    return errors;
  }
  
  @Override
  public void addError(Object error)
  {
    getErrors().addError(error);
  }
  
  @Override
  public boolean hasErrors()
  {
    // Reads failed() from the list, creating an empty list first if none exists yet.
    return getErrors().failed();
  }
    
  // ----------------------------------------
  // Static methods
  // ----------------------------------------

  private static IManageDelimitedConfigurationMgr configMgr()
  {
    // Uses Util's configuration manager, which must be the delimited kind for the cast to hold.
    return (IManageDelimitedConfigurationMgr)Util.getConfigurationMgr();
  }

}
