/*
 * Carries an install-script failure together with where it happened: the script file, the raw
 * command text and its line number. These come from an InstallerCommand, from explicit arguments
 * or from the setters. getMessage appends whichever of them are set in a bracketed suffix after
 * the base message.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.installer.commands.InstallerCommand;

import java.io.File;

/**
 * Extends RuleError with the script file, the raw command line and the line number;
 * getMessage adds whichever of these are set to the message.
 */
public class InstallScriptError extends RuleError
{
	private static final long serialVersionUID = 5251524809245508803L;

	private File    scriptFile;
	private String  scriptLine;
	private Integer scriptLineNum;


	public InstallScriptError(String message)
	{
		super(message);
	}

	public InstallScriptError(String message, InstallerCommand cmd)
	{
		super(message);
		// A null command leaves all three location fields unset, so getMessage then returns only
		// the base message.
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
		// The int is autoboxed, so this constructor always sets a line number and getMessage
		// always shows "Line:".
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


	@Override public String getMessage()
	{
		StringBuilder sb = new StringBuilder(super.getMessage());

		StringBuilder info = new StringBuilder();

		if (!Util.isEmpty(getScriptLine()))
		{
			if (info.length() > 0) info.append("; ");
			info.append("Command: \"").append(getScriptLine()).append("\"");
		}

		if (getScriptFile() != null)
		{
			if (info.length() > 0) info.append("; ");
			// Only the file name goes into the message, not its directory path.
			info.append("File: ").append(getScriptFile().getName());
		}

		if (getScriptLineNum() != null)
		{
			if (info.length() > 0) info.append("; ");
			info.append("Line: ").append(getScriptLineNum());
		}

		if (info.length() > 0)
		{
			sb.append(" [").append(info).append("]");
		}

		return sb.toString();
	}
}
