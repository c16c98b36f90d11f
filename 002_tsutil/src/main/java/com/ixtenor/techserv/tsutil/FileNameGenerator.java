/*
 * Builds java.io.File paths from a folder, a basename and an extension. An instance hands out a
 * run of sibling names: generateNextFile joins the basename, a suffix and the extension. The
 * suffix is empty once if the plain-basename flag is set, and is then "-0", "-1" and so on from a
 * shared counter. The static generateFilePath instead builds a single path: it normalizes the
 * extension against the basename, replaces tokens and sanitizes the result.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;

public class FileNameGenerator
{
	private File folderPath;
	private String basename;
	private String extension;
	/**
	 * Counter for numbered suffixes; it is read and advanced only through getNextFileNumber.
	 */
	private int nextFileNumber = 0;
	/**
	 * Cleared by getNextFileSuffix after its first use, so at most one unnumbered name is produced
	 * unless setUsePlainBasenameNext sets it again.
	 */
	private boolean usePlainBasenameNext;
	
	public FileNameGenerator( File folderPath, String basenameTemplate, String extension, boolean usePlainBasenameFirst )
	{
		this.folderPath = folderPath;
		this.basename = basenameTemplate;
		this.extension = extension;
		this.usePlainBasenameNext = usePlainBasenameFirst;
	}

	public File generateNextFile()
	{
		final String suffix = getNextFileSuffix();
		// The extension is appended as stored, with no dot added, so it must carry its own leading
		// dot: ".log" gives "out-0.log".
		return new File( this.getFolderPath(), this.getBasename() + suffix + this.getExtension() );
	}
	
	public static File generateFilePath( File folderPath, String baseTemplate, String extension, BaseTokenReplacer tr ) throws Exception
	{
		File ret = null;
		Log.beginLibTrace( "Folder: " + folderPath + ", BaseTemplate: " + baseTemplate + ", Extension: " + extension );
		try
		{
			Util.check( folderPath, "Folder Path" );
			Util.check( baseTemplate, "Basename Template" );
			baseTemplate = Util.trimToEmpty( baseTemplate );
			extension = Util.trimToEmpty( extension );
			String tempValue = null;
			if ( baseTemplate.equals( "." ) )
			{
				throw new RuleError( "Basename must be specified" );
			}
			else if ( extension.equals( "." ) )
			{
				extension = "";
			}
			if ( !Util.isEmpty( extension ) )
			{
				if ( !extension.startsWith( "." ) )
				{
					extension = "." + extension;
				}
				// A case-insensitive match drops the extension when the basename already ends with
				// it, so "data.CSV" with "csv" stays "data.CSV" rather than becoming
				// "data.CSV.csv".
				if ( baseTemplate.toLowerCase().endsWith( extension.toLowerCase() ) )
				{
					extension = "";
				}
				if ( baseTemplate.endsWith( "." ) )
				{
					// The trailing dot is removed only when an extension is still to be added, so
					// "report." with "csv" becomes "report.csv" rather than "report..csv".
					baseTemplate = baseTemplate.substring( 0, baseTemplate.length() - 1 );
				}
			}
			tempValue = baseTemplate;
			if ( !Util.isEmpty( extension ) )
			{
				tempValue += extension;
			}
			if ( tr != null )
			{
				// Tokens are replaced after the extension is attached, so tokens in either part
				// are expanded; sanitizing runs last so that replaced values are cleaned too.
				tempValue = tr.replaceTokens( tempValue );
			}
			tempValue = Paths.sanitizeFilename( tempValue );
			ret = new File( folderPath, tempValue );
		}
		finally
		{
			// Logs the result, which is still null if a check or the RuleError above threw.
			Log.endLibTrace( ret );
		}
		return  ret;		
	}

	public File getFolderPath()
	{
		return this.folderPath;
	}

	protected void setFolderPath( File folderPath )
	{
		this.folderPath = folderPath;
	}

	public String getBasename()
	{
		return this.basename;
	}

	protected void setBasename( String basenameTemplate )
	{
		this.basename = basenameTemplate;
	}

	public String getExtension()
	{
		return this.extension;
	}

	protected void setExtension( String extension )
	{
		this.extension = extension;
	}

	protected void setNextFileNumber( int fileNumber )
	{
		this.nextFileNumber = fileNumber;
	}

	protected int getNextFileNumber()
	{
		final int ret = this.nextFileNumber;
		// Post-increment: the first call returns 0, unless setNextFileNumber changed it, and
		// leaves the following value ready for the next call.
		this.nextFileNumber++;
		return ret;
	}
	
	protected String getNextFileSuffix()
	{
		String ret;
		if ( this.usePlainBasenameNext() )
		{
			ret = "";
			this.setUsePlainBasenameNext( false );
		}
		else
		{
			final int fileNum = this.getNextFileNumber();
			ret = "-" + String.valueOf( fileNum );
		}
		return ret;
	}
	
	public boolean usePlainBasenameNext()
	{
		return this.usePlainBasenameNext;
	}
	protected void setUsePlainBasenameNext( boolean usePlainBasenameNext )
	{
		this.usePlainBasenameNext = usePlainBasenameNext;
	}
}
