/*
 * Installer log manager that echoes each info and error line to the console before logging it, and
 * can mail the error log.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.FileArchiver;
import com.ixtenor.techserv.tsutil.FileArchiverStandard;
import com.ixtenor.techserv.tsutil.SimpleLogFileManager;

import java.io.File;

public class InstallerLogFileManager extends SimpleLogFileManager
{
  private FileArchiver archiver = new FileArchiverStandard();

  public InstallerLogFileManager()
  {
  }

  public InstallerLogFileManager(File logFilePath) throws Exception
  {
    this();
    
    // Archive any existing log file before creating the new error and success logs
    if (logFilePath != null)
    {
      if (getArchiver() != null && logFilePath.exists()) getArchiver().archiveFile(logFilePath);
      createErrorLog(logFilePath, false, false);
      createSuccessLog(logFilePath, false, false);
    }
  }

  @Override
  public void addInfo(String msg)
  {
    System.out.println(msg);
    super.addInfo(msg);
  }

  @Override
  public void addError(String msg)
  {
    System.err.println(msg);
    super.addError(msg);
  }

  @Override
  public void exception(Throwable error)
  {
    // Only the message is logged, not the stack trace; a throwable with no message passes null to
    // addError.
    addError(error.getMessage());
  }

  public void sendLog(String subject, String toAddress, String fromAddress)
  {
    try
    {
      // Mails the "error" log; a failure is printed to standard error and not thrown, so callers
      // cannot tell it failed.
      mgr.mailLog("error", toAddress, fromAddress, subject, null);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public FileArchiver getArchiver()
  {
    return archiver;
  }

  public void setArchiver(FileArchiver archiver)
  {
    this.archiver = archiver;
  }
}
