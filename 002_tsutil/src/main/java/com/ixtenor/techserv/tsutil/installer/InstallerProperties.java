/*
 * Holds installer and rule-package settings in one java.util.Properties, read and written through
 * typed accessors keyed by the public name constants. Every typed getter reads through
 * getProperty, and every setter writes through setProperty, which rejects an empty name and stores
 * null as an empty string. The static arrays group names as internal, immutable or immediate, and
 * the isXxxProperty checks only test membership in them. Values enter from setters, from property
 * files through load, by merging other sets through addProperties, or as a whole map through
 * readObjectData.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.EnumUtil;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.crypt.EncryptionLevel;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

public class InstallerProperties implements Serializable {
	private static final long serialVersionUID = 2214324410168953865L;

	//----------------------------------------------------------------------------------------
	// Public constants
	//----------------------------------------------------------------------------------------
	public static final String ruleNameProperty = "RuleName";
	public static final String ruleFileNameProperty = "RuleFileName";
	public static final String ruleTypeProperty = "RuleType";
	public static final String isScheduledRuleProperty = "IsScheduledRule";
	public static final String ruleVersionProperty = "RuleVersion";
	public static final String encryptionLevelProperty = "RuleEncryption";
	public static final String ruleJarFilesProperty = "RuleJarFiles";
	public static final String packageFileNameProperty = "PackageFileName";
	public static final String sourceFolderProperty = "SourceFolder";
	public static final String sourcePathTemplateProperty = "SourcePathTemplate";
	public static final String copyToPathTemplateProperty = "CopyToPathTemplate";
	/**
	 * copyingDisabled returns true when the copy-to path template equals this token in any letter
	 * case.
	 */
	public static final String noneToken = "none";
	public static final String filesToIgnoreProperty = "FilesToIgnore";
	public static final String filesToInstallIfMissingProperty = "FilesToInstallIfMissing";
	public static final String filesToIncludeInPackageProperty = "FilesToIncludeInPackage";
	public static final String minimumRSLVersionProperty = "MinimumRSLVersion";
	public static final String installerJarFilesProperty = "RuleInstaller.JarFiles";
	public static final String rslVersionValidatedProperty = "RslVersionValidated";
	public static final String debugLoggingProperty = "RuleInstaller.DebugLogging";

	// Used to check if the user is trying to set a property that should not be set by them
	public static final String[] internalProperties = {
			isScheduledRuleProperty,
			packageFileNameProperty,
			ruleNameProperty,
			ruleFileNameProperty,
			ruleTypeProperty,
			ruleVersionProperty,
			ruleJarFilesProperty,
			sourceFolderProperty,
			installerJarFilesProperty,
			rslVersionValidatedProperty
	};

	// Once the properties below have been set, they cannot be changed (by the user).
	public static final String[] immutableProperties = {
			minimumRSLVersionProperty
	};

	// Properties that take immediate effect
	public static final String[] immediateProperties = {
			minimumRSLVersionProperty,
			filesToIgnoreProperty,
			filesToInstallIfMissingProperty,
			filesToIncludeInPackageProperty
	};

	/**
	 * getSourcePathTemplate and getCopyToPathTemplate read these environment variables only when
	 * their own property is empty.
	 */
	public static final String srcFolderTemplateEnvVariable = "RULE_PACKAGER_SRCPATH_TEMPLATE";
	public static final String dstFolderTemplateEnvVariable = "RULE_PACKAGER_DSTPATH_TEMPLATE";


	//----------------------------------------------------------------------------------------
	// Instance properties
	//----------------------------------------------------------------------------------------
	private Properties properties;


	//-----------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------


	public InstallerProperties()
	{
		// Starts with no entries, so every getter returns its null or default result until a value
		// is set or loaded.
		properties = new Properties();
	}


	//-----------------------------------------------------------------------------------------
	// Getters and Setters
	//-----------------------------------------------------------------------------------------

	// General
	public String getRuleName()
	{
		return getProperty(ruleNameProperty);
	}
	public void setRuleName(String value) throws Exception
	{
		setProperty(ruleNameProperty, value);
	}

	public String getRuleFileName()
	{
		return getProperty(ruleFileNameProperty);
	}
	public void setRuleFileName(String value) throws Exception
	{
		setProperty(ruleFileNameProperty, value);
	}

	public RuleType getRuleType() throws RuleError
	{
		RuleType retValue = null;
		String value = getProperty(ruleTypeProperty);
		// A missing value yields null. Otherwise EnumUtil.getEnumForString parses it, and its
		// declared RuleError propagates to the caller.
		if (!isEmpty(value))
		{
			retValue = EnumUtil.getEnumForString(RuleType.class, value);
		}
		return retValue;
	}
	public void setRuleType(RuleType ruleType) throws Exception
	{
		// A null ruleType throws NullPointerException here rather than clearing the property.
		setProperty(ruleTypeProperty, ruleType.toString());
	}

	public boolean isScheduledRule()
	{
		return Convert.toBoolean(getProperty(isScheduledRuleProperty));
	}
	public void setIsScheduledRule(boolean scheduledRule) throws Exception
	{
		setProperty(isScheduledRuleProperty, String.valueOf(scheduledRule));
	}

	public String getRuleVersion()
	{
		return getProperty(ruleVersionProperty);
	}
	public void setRuleVersion(String value) throws Exception
	{
		setProperty(ruleVersionProperty, value);
	}

	public EncryptionLevel getEncryptionLevel() throws RuleError
	{
		EncryptionLevel retValue = null;
		String value = getProperty(encryptionLevelProperty);
		if (!Util.isEmpty(value))
		{
			retValue = EncryptionLevel.create(value);
		}
		return retValue;
	}
	public void setEncryptionLevel(EncryptionLevel value) throws Exception
	{
		// setProperty stores value.toString(), and a null level is stored as an empty string.
		setProperty(encryptionLevelProperty, value);
	}

	public Set<String> getRuleJarFiles() throws Exception
	{
		// Splits the stored string on commas. setRuleJarFiles joins the names with
		// Convert.toCommaSeparatedString, so both sides must use the same separator.
		return Convert.toStringSet(getProperty(ruleJarFilesProperty), ",", false);
	}
	public void setRuleJarFiles(Collection<String> jarFileNames) throws Exception
	{
		setProperty(ruleJarFilesProperty, Convert.toCommaSeparatedString(jarFileNames));
	}

	public String getPackageFileName()
	{
		return getProperty(packageFileNameProperty);
	}
	public void setPackageFileName(String value) throws Exception
	{
		setProperty(packageFileNameProperty, value);
	}

	public File getSourceFolder()
	{
		return getFileProperty(sourceFolderProperty);
	}
	public void setSourceFolder(File folder) throws Exception
	{
		// The canonical form resolves the folder before storing, and this call can throw
		// IOException. A null folder throws NullPointerException here.
		setFileProperty(sourceFolderProperty, folder.getCanonicalFile());
	}

	public String getSourcePathTemplate()
	{
		String retValue = getProperty(sourcePathTemplateProperty);
		if (Util.isEmpty(retValue))
		{
			// If the environment variable is also unset, System.getenv returns null, so callers
			// must handle a null template.
			retValue = System.getenv(srcFolderTemplateEnvVariable);
		}
		return retValue;
	}
	public void setSourcePathTemplate(String folder) throws Exception
	{
		setProperty(sourcePathTemplateProperty, folder);
	}

	public String getCopyToPathTemplate()
	{
		String retValue = getProperty(copyToPathTemplateProperty);
		if (Util.isEmpty(retValue))
		{
			retValue = System.getenv(dstFolderTemplateEnvVariable);
		}
		return retValue;
	}
	public void setCopyToPathTemplate(String value) throws Exception
	{
		setProperty(copyToPathTemplateProperty, value);
	}
	public boolean copyingDisabled()
	{
		String value = getCopyToPathTemplate();
		// The null check is needed because neither the property nor the environment variable has
		// to be present. A value of "NONE" returns true.
		if ((value != null) && (value.equalsIgnoreCase(noneToken)))
		{
			return true;
		}
		return false;
	}

	public String getFilesToIgnore()
	{
		return getProperty(filesToIgnoreProperty);
	}
	public void addFilesToIgnore(Object patterns) throws Exception
	{
		// Appends to any patterns already stored instead of replacing them; see addPropertyValue.
		addPropertyValue(filesToIgnoreProperty, patterns);
	}

	public String getFilesToInstallIfMissing()
	{
		return getProperty(filesToInstallIfMissingProperty);
	}
	public void addFilesToInstallIfMissing(Object patterns) throws Exception
	{
		addPropertyValue(filesToInstallIfMissingProperty, patterns);
	}

	public String getFilesToIncludeInPackage()
	{
		return getProperty(filesToIncludeInPackageProperty);
	}
	public void addFilesToIncludeInPackage(Object patterns) throws Exception
	{
		addPropertyValue(filesToIncludeInPackageProperty, patterns);
	}

	public String getMininumRSLVersion()
	{
		String retValue = getProperty(minimumRSLVersionProperty);
		if (Util.isEmpty(retValue))
		{
			// Used as the default whenever the property is unset.
			retValue = "tsutil-5.11.jar";
		}
		return retValue;
	}
	public void setMinimumRSLVersion(String value) throws Exception
	{
		setProperty(minimumRSLVersionProperty, value);
	}

	public Set<String> getInstallerJarFiles() throws Exception
	{
		String value = getProperty(installerJarFilesProperty);
		if (!Util.isEmpty(value))
		{
			// Removes square brackets before splitting. For example, "[a.jar,b.jar]" becomes
			// "a.jar,b.jar", which then splits into two names.
			value = value.replaceAll("[\\[\\]]", "");
		}

		return Convert.toStringSet(value, ",", false);
	}
	public void setInstallerJarFiles(String[] fileNames) throws Exception
	{
		setProperty(installerJarFilesProperty, Convert.toCommaSeparatedString(fileNames));
	}

	public boolean rslVersionValidated()
	{
		return Convert.toBoolean(getProperty(rslVersionValidatedProperty));
	}

	public Boolean debugLogging()
	{
		return Convert.toBoolean(getProperty(debugLoggingProperty));
	}
	public void setDebugLogging(boolean value) throws Exception
	{
		setProperty(debugLoggingProperty, String.valueOf(value));
	}


	//-----------------------------------------------------------------------------------------
	// General property methods
	//-----------------------------------------------------------------------------------------

	public String getProperty(String propName)
	{
		// Every typed getter reads through here. The raw value is passed through Util.trimToNull
		// before it is returned.
		return Util.trimToNull(properties.getProperty(propName));
	}

	public void setProperty(String propName, Object propValue) throws Exception
	{
		// Precondition: the name must be non-empty, otherwise InstallerError is thrown and nothing
		// is stored.
		if (isEmpty(propName))
			throw new InstallerError("Property name must be set");

		// Properties.setProperty throws NullPointerException on a null value, so a null value
		// becomes an empty string instead.
		if (propValue == null)
			propValue = "";

		properties.setProperty(propName, propValue.toString());
	}

	public void addProperties(Properties props)
	{
		// Entries from props overwrite existing keys with the same name. A null argument throws
		// NullPointerException here, unlike the other overload.
		properties.putAll(props);
	}

	public void addProperties(InstallerProperties props)
	{
		if (props != null)
			properties.putAll(props.properties);
	}

	public void addPropertyValue(String propName, Object propValue) throws Exception
	{
		// Reads the raw stored value, not the value returned by getProperty. When nothing is
		// stored yet, the new value is stored as it is. Otherwise the old and new values are
		// joined by InstallerUtil.toDelimitedString.
		String currValue = properties.getProperty(propName);
		if (!isEmpty(currValue))
		{
			String strValue = (propValue == null) ? null : propValue.toString();
			propValue = InstallerUtil.toDelimitedString(new String[] { currValue, strValue });
		}

		setProperty(propName, propValue);
	}

	public Set getPropertyNames()
	{
		// Returns the key set of the underlying Properties, which is a view of it rather than a
		// copy.
		return properties.keySet();
	}


	//-----------------------------------------------------------------------------------------
	// Static methods
	//-----------------------------------------------------------------------------------------


	public static boolean isInternalProperty(String propName)
	{
		// An empty name always returns false. The same pattern is used by isImmutableProperty and
		// isImmediateProperty.
		if (!Util.isEmpty(propName))
		{
			if (Util.contains(internalProperties, propName, false))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isImmutableProperty(String propName)
	{
		if (!Util.isEmpty(propName))
		{
			if (Util.contains(immutableProperties, propName, false))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isImmediateProperty(String propName)
	{
		if (!Util.isEmpty(propName))
		{
			if (Util.contains(immediateProperties, propName, false))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isEmpty(Object obj)
	{
		return InstallerUtil.isEmpty(obj);
	}

	//-----------------------------------------------------------------------------------------
	// Misc methods
	//-----------------------------------------------------------------------------------------

	public String getBsiFileName()
	{
		String retValue = null;
		String ruleFileName = getRuleFileName();
		// Returns null when no rule file name is set. Otherwise ".bsi" is appended, so "MyRule"
		// becomes "MyRule.bsi".
		if (!Util.isEmpty(ruleFileName))
		{
			retValue = ruleFileName + ".bsi";
		}
		return retValue;
	}

	public void store(FileOutputStream fos) throws IOException
	{
		try
		{
			// A null stream is a no-op. Properties.store writes no comment header when given a
			// null comment.
			if (fos != null)
				properties.store(fos, null);
		}
		finally
		{
			// The stream is closed even when store fails, so this method takes ownership of it and
			// the caller must not reuse it afterwards.
			if (fos != null)
				fos.close();
		}
	}

	@Override public String toString()
	{
		return "InstallerProperties [" + "properties=" + properties + "]";
	}

	public void load(File file) throws IOException
	{
		// Loaded entries are added to or overwrite the current ones. The file stream is opened
		// here and always closed in finally.
		FileInputStream fis = new FileInputStream(file);
		try
		{
			properties.load(fis);
		}
		finally
		{
			fis.close();
		}
	}

	protected void load(FileInputStream inStream) throws IOException
	{
		// This overload leaves the stream open, so the caller still owns it and must close it.
		properties.load(inStream);
	}

	protected void writeObjectData(ObjectOutputStream outputStream) throws Exception {
		// Writes the whole map as one object. readObjectData must read it back in the same
		// position of the stream.
		outputStream.writeObject(properties);
	}

	protected void readObjectData(ObjectInputStream inputStream) throws Exception {
		// Replaces the current map entirely rather than merging with it.
		properties = (Properties) inputStream.readObject();
	}

	//-----------------------------------------------------------------------------------------
	// Private methods
	//-----------------------------------------------------------------------------------------


	private File getFileProperty(String propName)
	{
		File retValue = null;
		String value = getProperty(propName);
		// An empty value gives null instead of a File for an empty path.
		if (!isEmpty(value))
		{
			retValue = new File(value);
		}

		return retValue;
	}
	private void setFileProperty(String propName, File value) throws Exception
	{
		// A null file clears the property to an empty string. Otherwise the absolute path is
		// stored, which getFileProperty turns back into a File.
		if (value == null)
		{
			setProperty(propName, "");
		}
		else
		{
			setProperty(propName, value.getAbsolutePath());
		}
	}
}
