/*
 * Error raised for a fault in an install script, optionally tied to the script file, the raw
 * command line and its line number. Its message appends whichever of these are known after the
 * base message.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.installer.commands.InstallerCommand;

import java.io.File;

public class InstallScriptError extends RuleError
{
  private static final long serialVersionUID = 5251524809245508803L;
  private File scriptFile;
  private String scriptLine;
  private Integer scriptLineNum;

  public InstallScriptError(String message)
  {
    super(message);
  }

  public InstallScriptError(String message, InstallerCommand cmd)
  {
    super(message);
    // A null command leaves all three location fields null, so the message carries no bracketed
    // suffix.
    if (cmd != null)
    {
      setScriptFile(cmd.getScriptFile());
      setScriptLine(cmd.getRawCommandLine());
      setScriptLineNum(cmd.getScriptLineNumber());
    }
  }

  public InstallScriptError(String message, File file, String line, int lineNum)
  {
    this(message);
    setScriptFile(file);
    setScriptLine(line);
    setScriptLineNum(lineNum);
  }

  public File getScriptFile()
  {
    return scriptFile;
  }

  public void setScriptFile(File scriptFile)
  {
    this.scriptFile = scriptFile;
  }

  public String getScriptLine()
  {
    return scriptLine;
  }

  public void setScriptLine(String scriptLine)
  {
    this.scriptLine = scriptLine;
  }

  public Integer getScriptLineNum()
  {
    return scriptLineNum;
  }

  public void setScriptLineNum(Integer scriptLineNum)
  {
    this.scriptLineNum = scriptLineNum;
  }

  @Override
  public String getLocalizedMessage()
  {
    StringBuilder sb = new StringBuilder(super.getLocalizedMessage());
    StringBuilder info = new StringBuilder();
    if (!Util.isEmpty(getScriptLine()))
    {
      if (info.length() > 0) info.append("; ");
      info.append("Command: \"" + getScriptLine() + "\"");
    }
    if (getScriptFile() != null)
    {
      if (info.length() > 0) info.append("; ");
      // Only the file name is shown, not its path.
      info.append("File: " + getScriptFile().getName());
    }
    if (getScriptLineNum() != null)
    {
      if (info.length() > 0) info.append("; ");
      info.append("Line: " + getScriptLineNum());
    }
    if (info.length() > 0) sb.append(" [" + info + "]");
    return sb.toString();
  }
}
