/*
 * Produces the delimited flavour of the iManage export objects: the exporter, the file writers for
 * matter and workspace creation, and whether each export file is wanted. Subclasses supply the
 * database manager and the records themselves. Both writer kinds come from createExportFileWriter,
 * so they share one configuration path.
 */
package com.ixtenor.techserv.tsutil.imanage.delimited;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.imanage.IManageDbMgr;
import com.ixtenor.techserv.tsutil.imanage.IManageMatterInfo;
import com.ixtenor.techserv.tsutil.imanage.IManageObjectFactory;
import com.ixtenor.techserv.tsutil.imanage.IManageUtil;

public abstract class IManageDelimitedObjectFactory extends IManageObjectFactory<IManageDelimitedFileWriter, IManageDelimitedRecord>
{

  // ----------------------------------------
  // Abstract methods
  // ----------------------------------------

  @Override
  public abstract IManageDbMgr createDbMgr() throws Exception;

  @Override
  public abstract IManageDelimitedRecord createMatterCreationRecord(IManageMatterInfo matterInfo) throws Exception;

  @Override
  public abstract IManageDelimitedRecord createWorkspaceCreationRecord(IManageMatterInfo matterInfo) throws Exception;

  @Override
  public IManageDelimitedMatterExporter createMatterExporter()
  {
    return new IManageDelimitedMatterExporter();
  }

  @Override
  public IManageDelimitedFileWriter createMatterCreationFileWriter()
  {
    // Each call yields a fresh writer; matter and workspace writers are configured identically.
    return createExportFileWriter();
  }

  @Override
  public IManageDelimitedFileWriter createWorkspaceCreationFileWriter()
  {
    return createExportFileWriter();
  }

  // ----------------------------------------
  // Overridden/implemented methods
  // ----------------------------------------

  @Override
  protected boolean createMatterCreationExportFile()
  {
    return configMgr().createMatterCreationExportFile();
  }

  @Override
  protected boolean createWorkspaceCreationExportFile()
  {
    return configMgr().createWorkspaceCreationExportFile();
  }

  // ----------------------------------------
  // Protected methods
  // ----------------------------------------

  protected IManageDelimitedFileWriter createExportFileWriter()
  {
    IManageDelimitedFileWriter retValue = new IManageDelimitedFileWriter();
    // The settings are read in order, and if one read throws, the rest are skipped while the
    // writer keeps its defaults for them. For example, a two-character delimiter fails at the last
    // step, leaving headers and quoting set but the delimiter unchanged.
    try
    {
      retValue.setAutoHeaders(configMgr().autoHeaders());
      retValue.setQuoteBehavior(configMgr().quoteBehavior());
      retValue.setFieldDelimiter(configMgr().fieldDelimiter());
    } catch (RuleConfigurationError e)
    {
      Log.exception(e);
    }
    return retValue;
  }

  protected IManageDelimitedConfigurationMgr configMgr()
  {
    // The global configuration manager must be the delimited kind, or this cast throws
    // ClassCastException.
    return (IManageDelimitedConfigurationMgr) IManageUtil.configMgr();
  }

}
