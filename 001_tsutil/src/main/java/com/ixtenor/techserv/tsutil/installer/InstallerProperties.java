/*
 * Holds installer settings in one java.util.Properties map, with typed accessors that store values
 * as strings: booleans as "true" or "false", collections as comma-separated lists and files as
 * paths. Reads trim values and treat blank ones as null, so an empty string set by a writer reads
 * back as null. Static name lists sort keys into internal, immutable and immediate groups for
 * callers to test with the is...Property methods. The map can be saved and loaded as a properties
 * file or written to an object stream.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.EnumUtil;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.Util;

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

public class InstallerProperties implements Serializable
{
  private static final long serialVersionUID = 2214324410168953865L;

  public static final String isScheduledRuleProperty = "IsScheduledRule";
  public static final String ruleNameProperty = "RuleName";
  public static final String ruleFileNameProperty = "RuleFileName";
  public static final String ruleTypeProperty = "RuleType";
  public static final String ruleVersionProperty = "RuleVersion";
  public static final String ruleJarFilesProperty = "RuleJarFiles";
  public static final String sourceFolderProperty = "SourceFolder";
  public static final String filesToIgnoreProperty = "FilesToIgnore";
  public static final String filesToInstallIfMissingProperty = "FilesToInstallIfMissing";
  public static final String filesToIncludeInPackageProperty = "FilesToIncludeInPackage";
  public static final String minimumRSLVersionProperty = "MinimumRSLVersion";
  public static final String debugLoggingProperty = "RuleInstaller.DebugLogging";
  public static final String installerJarFilesProperty = "RuleInstaller.JarFiles";
  public static final String rslVersionValidatedProperty = "RslVersionValidated";
  /**
   * Keys the installer sets itself; isInternalProperty tests names against this list.
   */
  public static final String[] internalProperties = new String[] { isScheduledRuleProperty, ruleNameProperty, ruleFileNameProperty,
      ruleTypeProperty, ruleVersionProperty, ruleJarFilesProperty, sourceFolderProperty, installerJarFilesProperty, rslVersionValidatedProperty };
  public static final String[] immutableProperties = new String[] { minimumRSLVersionProperty };
  public static final String[] immediateProperties = new String[] { minimumRSLVersionProperty, filesToIgnoreProperty,
      filesToInstallIfMissingProperty, filesToIncludeInPackageProperty };

  /**
   * The single instance field, shared by all instance accessors and replaced wholesale by
   * readObjectData.
   */
  private Properties properties = new Properties();

  public InstallerProperties()
  {
  }

  public boolean isScheduledRule()
  {
    return Convert.toBoolean(getProperty(isScheduledRuleProperty));
  }

  public void setIsScheduledRule(boolean scheduledRule) throws Exception
  {
    setProperty(isScheduledRuleProperty, String.valueOf(scheduledRule));
  }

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
    // A blank value gives null without parsing; otherwise the text is looked up among RuleType
    // constants, and getEnumForString may throw RuleError.
    if (!isEmpty(value)) retValue = EnumUtil.getEnumForString(RuleType.class, value);
    return retValue;
  }

  public void setRuleType(RuleType ruleType) throws Exception
  {
    // ruleType must not be null, as its toString is called.
    setProperty(ruleTypeProperty, ruleType.toString());
  }

  public String getRuleVersion()
  {
    return getProperty(ruleVersionProperty);
  }

  public void setRuleVersion(String value) throws Exception
  {
    setProperty(ruleVersionProperty, value);
  }

  public Set<String> getRuleJarFiles() throws Exception
  {
    // Splits the comma-separated text written by setRuleJarFiles back into a set.
    return Convert.toStringSet(getProperty(ruleJarFilesProperty), ",", false);
  }

  public void setRuleJarFiles(Collection<String> jarFileNames) throws Exception
  {
    setProperty(ruleJarFilesProperty, Convert.toCommaSeparatedString(jarFileNames));
  }

  public File getSourceFolder()
  {
    return getFileProperty(sourceFolderProperty);
  }

  public void setSourceFolder(File folder) throws Exception
  {
    // Relative paths are resolved to a canonical file before storing; folder must not be null, and
    // resolution can throw IOException.
    setFileProperty(sourceFolderProperty, folder.getCanonicalFile());
  }

  public String getFilesToIgnore()
  {
    return getProperty(filesToIgnoreProperty);
  }

  public void addFilesToIgnore(Object patterns) throws Exception
  {
    // Appends to any existing patterns rather than replacing them.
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

  public Boolean debugLogging()
  {
    return Convert.toBoolean(getProperty(debugLoggingProperty));
  }

  public void setDebugLogging(boolean value) throws Exception
  {
    setProperty(debugLoggingProperty, String.valueOf(value));
  }

  public String getMininumRSLVersion()
  {
    String retValue = getProperty(minimumRSLVersionProperty);
    // A blank or missing value falls back to a fixed default jar name.
    if (Util.isEmpty(retValue)) retValue = "tsutil-5.11.jar";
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
      // Square brackets are stripped before splitting on commas, so "[a.jar,b.jar]" splits into
      // a.jar and b.jar.
      value = value.replaceAll("[\\[\\]]", "");
    }
    return Convert.toStringSet(value, ",", false);
  }

  public void setInstallerJarFiles(String[] fileNames) throws Exception
  {
    setProperty(installerJarFilesProperty, Convert.toCommaSeparatedString(fileNames));
  }

  public void setProperty(String propName, Object propValue) throws Exception
  {
    if (isEmpty(propName)) throw new InstallerError("Property name must be set");
    // A null value deletes the key; any other value, including an empty string, is stored as its
    // toString text.
    String strValue = propValue == null ? null : propValue.toString();
    if (strValue == null) properties.remove(propName);
    else properties.setProperty(propName, strValue);
  }

  public void addPropertyValue(String propName, Object propValue) throws Exception
  {
    String currValue = properties.getProperty(propName);
    // Reads the raw stored text; a blank current value is replaced outright, otherwise old and new
    // are joined by InstallerUtil.toDelimitedString.
    if (!isEmpty(currValue))
    {
      String strValue = propValue == null ? null : propValue.toString();
      propValue = InstallerUtil.toDelimitedString(new String[] { currValue, strValue });
    }
    setProperty(propName, propValue);
  }

  public static boolean isEmpty(Object obj)
  {
    return InstallerUtil.isEmpty(obj);
  }

  public String getProperty(String propName)
  {
    // Whitespace-only or missing values come back as null.
    return Util.trimToNull(properties.getProperty(propName));
  }

  public void addProperties(Properties props)
  {
    // Entries with the same key overwrite existing ones.
    properties.putAll(props);
  }

  public void addProperties(InstallerProperties props)
  {
    // A null argument is ignored; keys from props overwrite matching keys here.
    if (props != null) properties.putAll(props.properties);
  }

  public String getBsiFileName()
  {
    String retValue = null;
    String ruleFileName = getRuleFileName();
    // For example, RuleFileName "MyRule" gives "MyRule.bsi"; an unset name gives null.
    if (!Util.isEmpty(ruleFileName)) retValue = ruleFileName + ".bsi";
    return retValue;
  }

  public Set getPropertyNames()
  {
    // Returns the map's live key view, not a copy.
    return properties.keySet();
  }

  public void store(FileOutputStream fileOutputStream) throws IOException
  {
    try
    {
      // The stream is closed in every case, even if storing fails, so the caller hands it over; a
      // null stream is ignored.
      if (fileOutputStream != null) properties.store(fileOutputStream, null);
    } finally
    {
      if (fileOutputStream != null) fileOutputStream.close();
    }
  }

  // ----------------------------------------
  // Overridden methods
  // ----------------------------------------

  @Override
  public String toString()
  {
    return "InstallerProperties [properties=" + properties + "]";
  }

  // ----------------------------------------
  // Protected methods
  // ----------------------------------------

  protected void load(FileInputStream inStream) throws IOException
  {
    // Merges loaded entries into the current map; the caller remains responsible for closing the
    // stream.
    properties.load(inStream);
  }

  protected void writeObjectData(ObjectOutputStream outputStream) throws Exception
  {
    // Writes the map as one object; readObjectData reads it back in the same form.
    outputStream.writeObject(properties);
  }

  protected void readObjectData(ObjectInputStream inputStream) throws Exception
  {
    // Replaces the whole map with the one read from the stream.
    properties = (Properties) inputStream.readObject();
  }

  // ----------------------------------------
  // Private methods
  // ----------------------------------------

  private File getFileProperty(String propName)
  {
    File retValue = null;
    String value = getProperty(propName);
    if (!isEmpty(value)) retValue = new File(value);
    return retValue;
  }

  private void setFileProperty(String propName, File value) throws Exception
  {
    // A null file is stored as an empty string, which getProperty then reads as null. Unlike
    // setSourceFolder, this stores the absolute path but does not make it canonical.
    if (value == null) setProperty(propName, "");
    else setProperty(propName, value.getAbsolutePath());
  }

  public boolean rslVersionValidated()
  {
    return Convert.toBoolean(getProperty(rslVersionValidatedProperty));
  }

  public static boolean isInternalProperty(String propName)
  {
    // A null or empty name is never internal.
    if (!Util.isEmpty(propName) && Util.contains(internalProperties, propName, false)) return true;
    return false;
  }

  public static boolean isImmutableProperty(String propName)
  {
    if (!Util.isEmpty(propName) && Util.contains(immutableProperties, propName, false)) return true;
    return false;
  }

  public static boolean isImmediateProperty(String propName)
  {
    if (!Util.isEmpty(propName) && Util.contains(immediateProperties, propName, false)) return true;
    return false;
  }
}
