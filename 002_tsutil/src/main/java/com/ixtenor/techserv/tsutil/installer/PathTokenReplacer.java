package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.crypt.EncryptionLevel;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;
import java.util.regex.Pattern;

public class PathTokenReplacer extends BaseTokenReplacer
{
	public static final String		clientNameToken					= "ClientName";
	public static final String		clientFolderPathToken			= "ClientFolderPath";
	public static final String		packageBaseNameToken			= "PackageBaseName";
	public static final String		encryptionLevelToken			= "EncryptionLevel";
	public static final String		sourcePathTemplateToken			= "SourcePathTemplate";
	public static final String		copyToPathTemplateToken			= "CopyToPathTemplate";

	/**
	 * Every name in this array is registered by the constructor before any value is put.
	 */
	public final String[]			tokens							= { clientNameToken, clientFolderPathToken, encryptionLevelToken, packageBaseNameToken,
																		sourcePathTemplateToken, copyToPathTemplateToken };

	public static final String		defaultStdEncryptionFolder		= "Standard Encryption";
	public static final String		defaultUnlEncryptionFolder		= "Unlimited Encryption";

	private File					sourceFolder					= null;
	
	public PathTokenReplacer(File sourceFolder) throws Exception
	{
		registerTokens(tokens);
		setSourceFolder(sourceFolder);
	}

	@Override
	public String replaceTokens(Object templateText)
	{
		// A failure while deriving the client folder path is logged. Replacement then goes on with
		// whatever value that token already held.
		try
		{
			// refresh the client folder path token from the current source folder and client name...
			if (getClientFolderPath() != null)
			{
				putStringValue(clientFolderPathToken, getClientFolderPath().getPath());
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
		}

		return super.replaceTokens(templateText);
	}

	
	public void setClientName(String value) throws Exception
	{
		putStringValue(clientNameToken, value);
	}
	
	public void setEncryptionLevel(String value) throws Exception
	{
		putStringValue(encryptionLevelToken, value);
	}
	
	public void setEncryptionLevel(EncryptionLevel value) throws Exception
	{
		// A null level stores a null value rather than the text "null".
		putStringValue(encryptionLevelToken, value != null ? value.toString() : null);
	}
	
	public void setPackageBaseName(String value) throws Exception
	{
		putStringValue(packageBaseNameToken, value);
	}

	public void setSourcePathTemplate(String value) throws Exception
	{
		// Templates are stored with forward slashes, so "a\b\c" becomes "a/b/c". The "/"
		// replacement holds no $ or backslash, so it is taken literally.
		value = value.replaceAll(Pattern.quote("\\"), "/");	// regex-safe quote of the backslash...
		putStringValue(sourcePathTemplateToken, value);
	}
	
	public void setCopyToPathTemplate(String value) throws Exception
	{
		value = value.replaceAll(Pattern.quote("\\"), "/");	// regex-safe quote of the backslash...
		putStringValue(copyToPathTemplateToken, value);
	}
	
	public String getClientName() throws Exception
	{
		// The stored value must be a String, or this cast throws.
		return (String) getValue(clientNameToken);
	}
	
	public String getPackageBaseName() throws Exception
	{
		return (String) getValue(packageBaseNameToken);
	}

	/**
	 * Returns null when there is no source folder or the client name is empty.
	 */
	public File getClientFolderPath() throws Exception
	{
		File retValue = null;

		// given a client folder name, and a folder path parsed from a package based name (source folder),
		// the client folder path is the portion of the path that ends with the client folder name.
		// i.e. if client folder name is "SampleClient" and source folder is 
		//		"Q:\SampleClient\Region\Staging\Target", then the
		//			client path is "Q:\SampleClient".
		if (getSourceFolder() != null &&
			!Util.isEmpty(getClientName()))
		{
			String path = getSourceFolder().getPath();
			// Everything from the first separator after the client name to the end is cut off. If
			// the client name does not occur in the path, the path comes back unchanged.
			String regex = new StringBuilder("(").append(Pattern.quote(getClientName())).append(")(").append(Pattern.quote(File.separator)).append(".*)?").toString();
			retValue = new File(path.replaceAll(regex, "$1"));
		}
		
		return retValue;
	}

	// package folder path is the portion of the source folder path that ends with the
	// PackageBaseName folder....
	public File getPackageFolderPath() throws Exception
	{
		// Returns null when there is no source folder or the package base name is empty. Otherwise
		// the path is cut as in getClientFolderPath.
		File retValue = null;

		if (getSourceFolder() != null &&
			!Util.isEmpty(getPackageBaseName()))
		{
			String path = getSourceFolder().getPath();
			String regex = new StringBuilder("(").append(Pattern.quote(getPackageBaseName())).append(")(").append(Pattern.quote(File.separator)).append(".*)?").toString();
			retValue = new File(path.replaceAll(regex, "$1"));
		}
		
		return retValue;
	}

	
	public File getSourceFolder()
	{
		return sourceFolder;
	}

	public void setSourceFolder(File sourceFolder)
	{
		this.sourceFolder = sourceFolder;
	}

}
