package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.text.Text;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Interface to the ServiceName.properties file.
 */

public class PropertyMgr extends RuleVariableMgr {

    /**
     * Lower-cased so that processAutoloadProperties can match property names in any case. For
     * example, "Extra.PropertiesAutoLoad" and "extra.propertiesautoload" both match.
     */
    public static final String propertiesAutoLoadSuffix = "PropertiesAutoLoad".toLowerCase();

    /**
     * Holds the canonical paths of the files merged so far. It is created on first use by
     * getPropertiesFilesLoaded(). Do not read it directly, because it may still be null.
     */
    private Set<String> propertiesFilesLoaded;

    public PropertyMgr() {
        super("Property");
    }

    /*******************************************************************************************
     SECTION: Methods which process the common properties file and rule properties files.
     *******************************************************************************************/

    /**
     * Loads properties from a file. Merges the properties in the file with those already loaded, replacing properties with the same name.
     * processCommonProperties() is automatically called.
     *
     * @param propFile    The properties file.
     * @param isRequired  If true, the file is required.
     * @throws Exception
     */

    public void mergePropertiesFile(File propFile, boolean isRequired) throws Exception {
        // Checked before the path is resolved or logged.
        Util.check(propFile, "Properties file");

        Log.debug("Attempting to merge properties in file: " + propFile);

        // If the path is a relative path, resolve it to the root data folder.

        if (!propFile.isAbsolute())
            propFile = Paths.resolvePath(propFile, Paths.dataRootFolder(Util.getUserData()));

        Log.debug("Resolved path: " + propFile);

        // Unlike loadDefaultProperties, this checks that the path is a regular readable file, not
        // only that it can be read.
        if (Paths.isReadableFile(propFile)) {
            mergePropertiesFile(propFile);
            // Runs after every merge, including nested autoloaded files, so the log options, base
            // URL, snippet length and trace patterns always reflect the latest merged values.
            processCommonProperties();
        }
        else {
            String msg = "Properties file does not exist, is not a regular file, or cannot be read: " +  propFile;

            Log.debug(msg);
            // A missing optional file is only logged. Autoloaded files are always passed here as
            // required, so a missing one stops the merge with an error.
            if (isRequired)
                throw new RuleConfigurationError(msg);
        }
    }

    /**
     * Merges a list of properties with those already loaded.
     * Replaces existing properties with the same name.
     *
     * @param props Properties to include.
     * @throws Exception
     */

    public void mergeProperties(Properties props) throws Exception
    {
        // Once ForbidConsoleCapture is true, a later file cannot turn it back off, because its
        // entry is dropped before merging.
        if (forbidConsoleCapture())
            props.remove(RuleCommonProperties.forbidConsoleCaptureProperty);

        // Autoload entries are removed from props and their files are merged first. The entries of
        // this file are then set afterwards, so they replace same-named values from the autoloaded
        // files.
        processAutoloadProperties(props);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // Assumes String keys and values, which holds for Properties read from a file.
            String propName = (String )entry.getKey();
            String value = (String )entry.getValue();

            setProperty(propName, value);
        }
    }

    /**
     * Checks only the names registered through
     * registerRequiredProperty/registerRequiredProperties.
     */
    public void validate() throws RuleConfigurationError {
        validateRequiredVariables();
    }


    /**
     * Each enum constant's toString() is treated as a required property name. A null class checks
     * nothing.
     */
    public void validateEnumPropertyNames( Class<? extends Enum> enumClass)
            throws RuleConfigurationError
    {
        // Every beginLibTrace must be matched by endLibTrace, hence the finally block.
        Log.beginLibTrace();
        try {
            if (enumClass != null) {
                Enum[] values = enumClass.getEnumConstants();
                Set<String> enumProperties = new HashSet<>(values.length);
                for (Enum value : values)
                    enumProperties.add(value.toString());

                validateRequiredVariables(enumProperties);
            }
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Returns a string property.
     *
     * @param  propName Property name.
     * @return String. If the property is required and does not exist
     *         then a RuleConfigurationError
     *         is thrown.
     */
    public String getStringProperty(String propName)
            throws RuleConfigurationError
    {
        return getStringVariable(propName);
    }

    /**
     * Returns a string property.
     *
     * @param  propName    Property name.
     * @param  validValues Valid values (can be null).
     * @return String. If the property is required and does not exist
     *         or is not one of the valid values then a RuleConfigurationError
     *         is thrown.
     */
    public String getStringProperty(String propName, String[] validValues)
            throws RuleConfigurationError
    {
        return getStringVariable(propName, validValues);
    }

    /**
     * Returns an integer property.
     *
     * @param  propName Property name.
     * @param  minValue Minimum value (inclusive, can be null).
     * @param  maxValue Maximum value (inclusive, can be null).
     * @return Integer value. If the property is required but does not exist, or is
     *         less than the minimum value, or is greater than the maximum value,
     *         then a RuleConfigurationError is thrown.
     */
    public Integer getIntegerProperty(String propName, Integer minValue, Integer maxValue)
            throws RuleConfigurationError
    {
        return getIntegerVariable(propName, minValue, maxValue);
    }

    /**
     * Returns an integer property.
     *
     * @param  propName Property name.
     * @return Integer value. If the property is required but does not exist, or is not
     *         an integer then a RuleConfigurationError is thrown.
     */
    public Integer getIntegerProperty(String propName)
            throws RuleConfigurationError
    {
        // Null bounds mean no range check.
        return getIntegerProperty(propName, null, null);
    }

    /**
     * Returns a Boolean property. The string "true" is converted to Boolean.TRUE.
     * The string "false" is converted to Boolean.FALSE. All other values are treated as null.
     *
     * @param  propName Property name.
     * @return  Boolean value. Return null if the value of the property is not "true" or "false".
     * @throws  If the property is required but does not exist or its value is not "true" or "false",
     *          then a RuleConfigurationError is thrown.
     */
    public Boolean getBooleanProperty(String propName)
            throws RuleConfigurationError
    {
        return getBooleanVariable(propName);
    }

    /**
     * Returns a Yes/No property. The string "yes" is converted to Boolean.TRUE.
     * The string "no" is converted to Boolean.FALSE. All other values are treated as null.
     *
     * @param  propName Property name.
     * @return  Boolean value. Return null if the value of the property is not "true", "false", "yes", or "no".
     * @throws  If the property is required but does not exist or its value is not one of the values described above,
     *          then a RuleConfigurationError is thrown.
     */
    public Boolean getYesNoProperty(String propName)
            throws RuleConfigurationError
    {
        return getYesNoVariable(propName);

    }

    /**
     * Get decimal property.
     *
     * @param propName  Property name.
     * @param minValue  Minimum value (inclusive, can be null).
     * @param maxValue  Maximum value (inclusive, can be null).
     * @return Decimal value.
     * @throws RuleConfigurationError  If the property is required but does not exist, or it is not
     * a valid number, or is less than the minimum value, or is greater than the maximum value.
     */
    public BigDecimal getDecimalProperty(String propName, BigDecimal minValue, BigDecimal maxValue)
            throws RuleConfigurationError
    {
        return getDecimalVariable(propName, minValue, maxValue);
    }

    /**
     * Get decimal property.
     *
     * @param propName  Property name.
     * @return Decimal value.
     * @throws RuleConfigurationError  If the property is required but does not exist, or it is not
     * a valid number.
     */
    public BigDecimal getDecimalProperty(String propName)
            throws RuleConfigurationError
    {
        return getDecimalProperty(propName, null, null);
    }

    /**
     * Get file property from a path string.
     *
     * @param propName  Property name.
     * @param flags     Flags.
     * @return
     */
    public File getFileProperty(String propName, int flags)
            throws RuleConfigurationError
    {
        return getFileVariable(propName, flags);
    }

    /**
     * Get file property from a path string.
     *
     * @param propName  Property name.
     * @return
     */
    public File getFileProperty(String propName)
            throws RuleConfigurationError
    {
        return getFileProperty(propName, 0);
    }

    /**
     * Returns UFP id (e.g. F001-001).
     * Convenience method.
     *
     * @param propName Property name.
     * @return         The UFP id. If the property is missing or not a valid UFP id
     *                 then a RuleConfigurationError is thrown.
     */
    public Integer getUfpIdProperty(String propName)
            throws RuleConfigurationError
    {
        return getUfpIdVariable(propName);
    }

    /**
     * Get a string set property.
     *
     * @param propName       Property name.
     * @param forceLowercase If true, set elements are converted to lower case.
     * @return                 String set.
     */
    public Set<String> getStringSetProperty(String propName, boolean forceLowercase)
            throws RuleConfigurationError
    {
        return getStringSetVariable(propName, forceLowercase, null);
    }

    /**
     * Get a string set property.
     *
     * @param propName         Property name.
     * @return                 String set.
     */
    public Set<String> getStringSetProperty(String propName)
            throws RuleConfigurationError
    {
        return getStringSetProperty(propName, false);
    }

    /**
     * Get a Date property.
     *
     * @param propName    Property name.
     * @param dateFormat  Date format to be used if the property value is not in standard format.
     * @return  Date corresponding to the property value.
     * @throws RuleConfigurationError
     */
    public Date getDateProperty(String propName, String dateFormat)
            throws RuleConfigurationError
    {
        return getDateVariable(propName, dateFormat);
    }

    /**
     * Get an enum property value.
     *
     * @param propName           Property name.
     * @param enumClass          Enum class.
     * @param allowPartialMatches  If true, partial matches are allowed.
     * @return Enum element.
     */
    public <E extends Enum> E getEnumProperty(String propName, Class<E> enumClass,
                                              boolean allowPartialMatches)
            throws RuleConfigurationError
    {
        return getEnumVariable(propName, enumClass, allowPartialMatches);
    }

    /**
     * Get a list of email addresses from a property.
     *
     * @param propName  Property name.
     * @return Set<String>  Email addresses.
     */
    public Set<String> getEmailListProperty(String propName)
            throws RuleConfigurationError
    {
        return getEmailListVariable(propName);
    }

    /**
     * Get an email property.
     *
     * @param propName  Property name.
     * @return String  Email address.
     */
    public String getEmailProperty(String propName)
            throws RuleConfigurationError
    {
        return getEmailVariable(propName);
    }

    /**
     * Get path for common properties file.
     * This method does not check whether the file exists.
     *
     * @return File
     */
    public static File commonPropertiesFile() {
        // Returns null if the default config folder cannot be determined. The exception is logged,
        // not thrown, so callers must test for null.
        File retValue = null;
        try {
            retValue = new File(Paths.defaultConfigFolder(), RuleCommonProperties.ruleCommonPropertiesFilename);
        } catch (Exception e) {
            Log.exception(e);
        }

        return retValue;
    }

    /**
     * Get path for rule properties file.
     * This method does not check whether the file exists.
     *
     * @return File
     */
    public static File defaultPropertiesFile() {
        File retValue = null;
        try {
            // The file is named after the rule class. For example, a rule class "X" gives
            // "X.properties" in the config folder.
            String svcName = Util.getRuleClassName();
            retValue = new File(Paths.configFolder(), svcName + ".properties");
        } catch (Exception e) {
            Log.exception(e);
        }

        return retValue;
    }

    /**
     * Loads the default properties for the application.
     * The default properties include the common properties file and the
     * properties file for the service.
     */
    public void loadDefaultProperties() throws Exception {
        // Load common properties file, if any
        File propFile = commonPropertiesFile();

        Log.debug("Processing common properties file: " +  propFile);
        // canRead() is tested before the merge, so the file is passed as optional. A file that
        // vanishes in between is only logged.
        if (propFile != null && propFile.canRead()) {
            mergePropertiesFile(propFile, false);
            // Only the common file is checked for special properties. This runs before
            // defaultPropertiesFile() below, so a ConfigFolderOverride from the common file is
            // already applied when the rule file path is built.
            processSpecialProperties();
        }
        else
            Log.debug("Common properties file not found or cannot be read");

        // Load default properties file
        propFile = defaultPropertiesFile();

        Log.debug("Processing default properties file: " + propFile);

        // The rule file is merged after the common file, so its values replace same-named common
        // values.
        if (propFile != null && propFile.canRead())
            mergePropertiesFile(propFile, false);
        else
            Log.debug("Default properties file for rule not found or cannot be read");
    }

    /**
     * Returns the log options.
     *
     * @return The options specified in the LogOptions property.
     *         Returns an empty list if no options have been specified.
     */
    public Set<String> logOptions() throws RuleConfigurationError {
        Set<String> retValue = new HashSet<>();

        // Lists are parsed with a comma while these properties are read. The previous delimiter is
        // restored in finally, even when a getter throws.
        Object oldDelimiter = Util.setListDelimiter(",");
        try {
            String propName = RuleCommonProperties.logOptionsProperty;
            // Elements are lower-cased. The initial empty set is replaced by the returned set.
            retValue = getStringSetProperty(propName, true);

            propName = RuleCommonProperties.ruleLogMessageFormatProperty;
            String value = getStringProperty(propName);
            // Formats are passed to Log as "name=value" entries in the same set. For example, a
            // value of "%m" adds "RuleLogMessageFormat=%m".
            if (!Util.isEmpty(value))
                retValue.add(propName + "=" + value);

            propName = RuleCommonProperties.consoleMessageFormatProperty;
            value = getStringProperty(propName);
            if (!Util.isEmpty(value))
                retValue.add(propName + "=" + value);
        }
        finally {
            Util.setListDelimiter(oldDelimiter);
        }

        return retValue;
    }

    /**
     * Returns patterns defining which classes to trace if library tracing is on
     *
     * @return A list of regular expressions specifying classes for which
     *         detailed tracing information may be logged.
     */
    public Set<String> libTracePatterns() throws RuleConfigurationError {
        Set<String> retValue = new HashSet<>();

        Object oldDelimiter = Util.setListDelimiter(",");
        try {
            String propName = RuleCommonProperties.LibTracePatternsProperty;
            retValue = getStringSetProperty(propName, true);

            // An empty set becomes null, unlike libTraceExcludePatterns, which returns the set as
            // read.
            if (Util.isEmpty(retValue))
                retValue = null;
        }
        finally {
            Util.setListDelimiter(oldDelimiter);
        }

        return retValue;
    }

    /**
     * Returns patterns defining which classes to exclude from tracing if library tracing is on.
     * Patterns are separated by commas.
     *
     * @return A list of regular expressions specifying classes which are excluded from tracing.
     */
    public Set<String> libTraceExcludePatterns() throws RuleConfigurationError {
        Set<String> retValue = new HashSet<>();

        Object oldDelimiter = Util.setListDelimiter(",");
        try {
            retValue = getStringSetProperty(RuleCommonProperties.LibTraceExcludePatternsProperty, true);
        }
        finally {
            Util.setListDelimiter(oldDelimiter);
        }

        return retValue;
    }

    /**
     * Log the properties in Properties.
     */
    public void logProperties() {
        debugLogVariables();
    }

    /**
     * Get the property names.
     *
     * @return The  property names.
     */
    public Set<String> getPropertyNames() {
        // Callers cannot modify the variable table through this set.
        return Collections.unmodifiableSet(super.getVariableTable().keySet());
    }

    public Map<String, Object> getProperties() {
        return (Collections.unmodifiableMap(super.getVariableTable()));
    }


    /**
     * Set property.
     *
     * @param propName Property name.
     * @param value    Property value.
     * @return         The old property value.
     */
    public Object setProperty(String propName, Object value) {
        // Any existing entry is removed before the new value is set. Values need not be Strings:
        // the setters below store a Set and a File. getPropertiesByPattern, however, casts the
        // value of every property whose name matches to String.
        Object oldValue = removeProperty(propName);
        setVariable(propName, value);
        return oldValue;
    }

    /**
     * Remove property.
     *
     * @param propName Property name.
     * @return         The property value.
     */
    public Object removeProperty(String propName) {
        return removeVariable(propName);
    }

    /**
     * Checks if the value of a property is one of the valid values.
     * If the property value is null or empty, no exception is thrown.
     *
     * @param propValue     Property value.
     * @param propName      Property name.
     * @param validValues   Valid values.
     */
    @Override
    public void validateChoice(String propValue, String propName, String[] validValues)
            throws RuleConfigurationError {
        super.validateChoice(propValue, propName, validValues);
    }

    /**
     * Returns the value of the ConfigFolderOverride property.
     *
     * @return The value of the ConfigFolderOverride property.
     *         Return null if the property does not exist.
     */
    public File configFolderOverride() throws  RuleConfigurationError {
        // Returns null when the property does not exist.
        return getFileProperty(RuleCommonProperties.configFolderOverrideProperty, 6);
    }

    /**
     * Get the value of the LogSystemEnvironment property.
     *
     * @return True if the property exists and its value is Yes or True.
     *         False if the propert does not exist.
     */
    public boolean logSystemEnvironment() throws RuleConfigurationError {
        // Boolean.TRUE.equals treats a null (missing or unrecognised) value as false.
        return Boolean.TRUE.equals(getBooleanProperty(RuleCommonProperties.logSystemEnvironmentProperty));
    }

    /**
     * Get the value of the LogSystemProperties property.
     *
     * @return True if the property exists and its value is "Yes" or "True".
     *         False if the property does not exist.
     */
    public boolean logSystemProperties() throws RuleConfigurationError {
        return Boolean.TRUE.equals(getBooleanProperty(RuleCommonProperties.logSystemPropertiesProperty));
    }

    /**
     * Get the value of the LogJavaClasspath property.
     *
     * @return True if the property exists and its value is "Yes" or "True".
     *         False if the property does not exist.
     */
    public boolean logJavaClasspath() throws RuleConfigurationError {
        return Boolean.TRUE.equals(getBooleanProperty(RuleCommonProperties.logJavaClasspathProperty));
    }

    /**
     * Get the value of the applicationBaseUrl property.
     *
     * @return Application base URL from properties.
     * @throws RuleConfigurationError
     */
    public String applicationBaseUrl() throws RuleConfigurationError {
        return getStringProperty(RuleCommonProperties.applicationBaseUrlProperty);
    }

    /**
     * Get the value of the textSnippetLength property.
     *
     * @return Text snippet length.
     * @throws RuleConfigurationError
     */
    public Integer textSnippetLength() throws RuleConfigurationError {
        // The minimum is 1 with no maximum. A zero or negative length is rejected with
        // RuleConfigurationError.
        return getIntegerProperty(RuleCommonProperties.textSnippetLengthProperty,
                1, null);
    }

    /**
     * Get the global to address override.
     *
     * @return String
     * @throws RuleConfigurationError
     */
    public String globalToAddressOverride() throws  RuleConfigurationError {
        return getStringProperty(RuleCommonProperties.globalToAddressOverrideProperty);
    }

    /**
     * Get the email address which rule admins use
     * as a default to address in automatically created reports.
     *
     * @return The to addresses. Null if the property does not exist.
     */
    public Set<String> ruleAdministratorEmailToAddress() {
        Set<String> retValue = null;
        try {
            // Any failure is logged and null is returned, so these getters never throw.
            retValue = getEmailListProperty(RuleCommonProperties.ruleAdministratorEmailToAddressProperty);
        }
        catch (Exception e) {
            Log.exception(e);
        }

        return retValue;
    }

    /**
     * Set the the email address which rule admins use
     * as a default to address in automatically created reports.
     *
     * @param values Addresses.
     */
    public void setRuleAdministratorEmailToAddress(Set<String> values) {
        setProperty(RuleCommonProperties.ruleAdministratorEmailToAddressProperty, values);
    }

    /**
     * Get the email address which rule admins use
     * as a default from address in automatically created reports.
     *
     * @return The address. Null if the property does not exist.
     */
    public String ruleAdministratorEmailFromAddress() {
        String retValue = null;
        try {
            retValue = getEmailProperty(RuleCommonProperties.ruleAdministratorEmailFromAddressProperty);
        }
        catch (Exception e) {
            Log.exception(e);
        }

        return retValue;
    }

    /**
     * Set the the email address which rule admins use
     * as a default from address in automatically created reports.
     *
     * @param value Address.
     */
    public void setRuleAdministratorEmailFromAddress(String value) {
        setProperty(RuleCommonProperties.ruleAdministratorEmailFromAddressProperty, value);
    }

    /**
     * Get the file which rule admins use
     * as a default e-mail template for automatically created reports.
     *
     * @return The template. Null if the property does not exist.
     */
    public File ruleAdministratorEmailTemplate() {
        File retValue = null;
        try {
            // A missing or invalid template yields null without logging.
            retValue = getFileProperty(RuleCommonProperties.ruleAdministratorEmailTemplateProperty, 5);
        }
        catch (Exception ignored) {
            // Not an error
        }

        return retValue;
    }

    /**
     * Set the file which rule admins use
     * as a default e-mail template in automatically created reports.
     *
     * @param value Email template file.
     */
    public void setRuleAdministratorEmailTemplate(File value) {
        setProperty(RuleCommonProperties.ruleAdministratorEmailTemplateProperty, value);
    }

    /**
     * Get the subject which rule admins use
     * as a default email subject in automatically created reports.
     *
     * @return The subject. Null if the property does not exist.
     */
    public String ruleAdministratorEmailSubject() {
        String retValue = null;
        try {
            retValue = getStringProperty(RuleCommonProperties.ruleAdministratorEmailSubjectProperty);
        }
        catch (Exception e) {
            Log.exception(e);
        }

        return retValue;
    }

    /**
     * Set the subject which rule admins use
     * as the default email subject in automatically created reports.
     *
     * @param value Subject.
     */
    public void setRuleAdministratorEmailSubjectAddress(String value) {
        setProperty(RuleCommonProperties.ruleAdministratorEmailSubjectProperty, value);
    }

    /**
     * Get the client name.
     *
     * @return  The client name.
     * @throws RuleConfigurationError
     */
    public String clientName() throws RuleConfigurationError {
        return getStringProperty(RuleCommonProperties.clientNameProperty);
    }

    /**
     * Get the client environment.
     *
     * @return  The client environment name.
     * @throws RuleConfigurationError
     */
    public String clientEnvironment() throws RuleConfigurationError {
        return getStringProperty(RuleCommonProperties.clientEnvironmentProperty);
    }

    /**
     * Returns true if the ForbidConsoleCapture property is true.
     * If the property is missing or invalid, false is returned.
     *
     * @return   Returns true if standard output and error capture is forbidden.
     */
    public boolean forbidConsoleCapture()
    {
        boolean retValue = false;
        try {
            // A null result from a missing or invalid value throws on unboxing. That exception is
            // caught, and the result stays false.
            retValue = getBooleanProperty(RuleCommonProperties.forbidConsoleCaptureProperty);
        }
        catch (Exception ignored) {
            // Not an error
        }
        return retValue;
    }

    /**
     * Gets the properties whose names match a certain pattern
     *
     * @param pattern  Compiled regular expression used to select the proper properties.
     * @return         Map of property names + values.
     */
    public Map<String, String> getPropertiesByPattern( Pattern pattern )
    {
        // Keys are sorted case-insensitively, so names that differ only in case collapse into one
        // entry, and the last one visited wins. A null pattern yields an empty map.
        Map<String, String> retValue = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        if (pattern != null) {
            for (Map.Entry<String, Object> prop : getProperties().entrySet()) {
                String key = prop.getKey();

                // The whole name must match. Case sensitivity is decided by how the caller
                // compiled the pattern.
                if (pattern.matcher(key).matches())
                    retValue.put(key, (String)prop.getValue());
            }
        }

        return retValue;
    }

    /**
     * Gets the names of the properties whose names match a certain pattern
     *
     * @param pattern  Compiled regular expression used to select the proper properties.
     * @return         Set of property names.
     */
    public Set<String> getPropertyNamesByPattern( Pattern pattern )
    {
        // This is the key set of a new map, so it does not change when properties are set later.
        return getPropertiesByPattern(pattern).keySet();
    }

    /**
     * Check if a property exists.
     *
     * @param propName Property name
     * @return True if the property exists, otherwise false
     */
    public boolean propertyExists( String propName )
    {
        return variableExists( propName );
    }

    /*******************************************************************************************
     Miscellaneous Protected Methods
     *******************************************************************************************/

    /**
     * Merge properties for a file with those already loaded.
     * Replace existing properties with the same name.
     * Add the file to the list of loaded files.
     *
     * @param  propFile The properties file.
     */
    protected void mergePropertiesFile(File propFile) throws Exception
    {
        // Canonical paths are stored in a case-insensitive set, so different spellings of the same
        // file count as one. For example, "a/../Rule.properties" and "RULE.properties" in the same
        // folder are the same entry.
        String path = propFile.getCanonicalPath();
        if (!getPropertiesFilesLoaded().contains(path)) {
            // The path is recorded before loading. This means a file that autoloads itself,
            // directly or through another file, is skipped instead of recursing. A file whose load
            // fails still counts as loaded.
            getPropertiesFilesLoaded().add(path);

            Properties props = loadPropertiesUTF8(propFile);
            // The fallback runs only when loadPropertiesUTF8 returns null, which happens only when
            // Properties.load(Reader) is not found.
            if (props == null)
                props = loadProperties(propFile);

            if (props != null) {
                mergeProperties(props);
                Log.debug("Properties file loaded: " + propFile);
            }
        }
        else
            Log.debug("Properties file has already been loaded: " + path);
    }

    /**
     * Load properties using the UTF-8 character set.
     *
     * @param propFile  The properties file.
     * @return Properties. Properties object if Properties.load(Reader)
     *         is available, otherwise null.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    protected Properties loadPropertiesUTF8(File propFile) throws Exception {
        Properties retValue = null;
        InputStream is = null;
        InputStreamReader isr = null;

        try {
            Util.check(propFile, "Properties file");
            Class[] paramTypes = { Reader.class };
            // Looked up by reflection. If the method is absent, retValue is never assigned and
            // stays null. Other failures, such as I/O errors or errors thrown by load itself,
            // propagate.
            Method load = Properties.class.getMethod("load", paramTypes);

            retValue = new Properties();
            is = new ByteArrayInputStream(FileUtils.readFileToByteArray(propFile));
            // The default decoder replaces malformed UTF-8 bytes rather than rejecting them, so
            // bad encoding never triggers the fallback.
            isr = new InputStreamReader(is, "UTF-8");
            load.invoke(retValue, isr);
        }
        catch (NoSuchMethodException e) {
            // Properties.load(Reader) is not available; the caller falls back to loadProperties().
        }
        finally {
            try {
                if (isr != null)
                    isr.close();
                if (is != null)
                    is.close();
            }
            catch (IOException ignored) {
                // Ignore
            }
        }

        return retValue;
    }

    /**
     * Load properties.
     *
     * @param propFile  The properties file.
     * @return Properties.
     * @throws Exception
     */
    protected Properties loadProperties(File propFile) throws Exception {
        Properties retValue = null;
        InputStream is = null;

        try {
            Util.check(propFile, "Properties file");

            is = new ByteArrayInputStream(FileUtils.readFileToByteArray(propFile));
            retValue = new Properties();
            // Properties.load(InputStream) reads the bytes as ISO-8859-1.
            retValue.load(is);
        }
        finally {
            try {
                if (is != null)
                    is.close();
            }
            catch (IOException ignored) {

            }
        }

        return retValue;
    }

    /**
     * Process common properties.
     */
    protected void processCommonProperties() {
        try {
            // Any exception is logged and ends this method, so a bad value in an earlier step
            // leaves the later settings unapplied.
            Set<String> logOptions = logOptions();
            // An empty set leaves Log's current options unchanged.
            if (!Util.isEmpty(logOptions))
                Log.setLogOptions(logOptions);

            String appUrl = applicationBaseUrl();
            if (!Util.isEmpty(appUrl))
                Util.setApplicationBaseUrl(appUrl);


            // set text snippet length
            Integer length = textSnippetLength();
            if (length != null)
                Text.textSnippetLength = length;

            // Exclude patterns take precedence; otherwise use the trace patterns
            Set<String> traceClassList = libTraceExcludePatterns();

            if (!Util.isEmpty(traceClassList))
                Log.setLibTracePatterns( traceClassList, true);
            else
                Log.setLibTracePatterns(libTracePatterns(), false);

        }
        catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * For each property whose name ends with the PropertiesAutoLoad suffix,
     * removes the property and loads the properties file named by its value.
     *
     * @param  props Properties.
     * @throws Exception
     */
    private void processAutoloadProperties(Properties props) throws Exception
    {
        Log.beginLibTrace();
        try {
            // Iterates over a sorted copy of the names, so the removal below is safe, and
            // autoloaded files are merged in name order.
            List list = Collections.list(props.propertyNames());
            SortedSet<String> propNames = new TreeSet<>(list);

            for (String propName : propNames) {
                if (propName.toLowerCase().endsWith(propertiesAutoLoadSuffix)) {
                    String value = props.getProperty(propName);

                    // The autoload entry is always removed, even when its value is empty, so it
                    // never becomes a property itself.
                    props.remove(propName);
                    if (!Util.isEmpty(value)) {
                        // A relative path is resolved against the data root folder by
                        // mergePropertiesFile(File, boolean), not against the current directory.
                        File propFile = new File(value);
                        mergePropertiesFile(propFile, true);
                    }
                }
            }
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Process properties which require special handling.
     * Prior to this method, mergeProperties() and processCommonProperties() are called.
     */
    private void processSpecialProperties() {
        try {
            // ConfigFolderOverride
            File newConfigFolder = configFolderOverride();
            // Null means the property is absent.
            if (newConfigFolder != null)
                Paths.overrideConfigFolder(newConfigFolder);
        }
        catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Check if a property has a value.
     */
    public boolean propertyHasValue(String propName) {
        return variableHasValue(propName);
    }

    public void registerRequiredProperty( String propertyName )
    {
        registerRequiredVariable( propertyName );
    }

    /**
     * @param propertyNames
     */
    public void registerRequiredProperties( Collection<String> propertyNames )
    {
        registerRequiredVariables( propertyNames );
    }

    /**
     * @param propertyNames
     */
    public void registerRequiredProperties( String[] propertyNames )
    {
        registerRequiredVariables( propertyNames );
    }

    /**
     * @param propertyName
     * @return
     */
    public boolean isRequiredProperty( String propertyName )
    {
        return isRequiredVariable( propertyName );
    }

    public Set<String> getRequiredProperties()
    {
        return getRequiredVariables();
    }

    /**
     * @param propertyName
     */
    public void registerOptionalProperty( String propertyName )
    {
        registerOptionalVariable( propertyName );
    }

    public void registerOptionalProperties( Collection<String> propertyNames )
    {
        registerOptionalVariables( propertyNames );
    }

    /**
     * @param propertyNames
     */
    public void registerOptionalProperties( String[] propertyNames )
    {
        registerOptionalVariables( propertyNames );
    }

    /**
     * @param propertyName
     * @return
     */
    public boolean isOptionalProperty( String propertyName )
    {
        return isOptionalVariable( propertyName );
    }

    public Set<String> getOptionalProperties()
    {
        return getOptionalVariables();
    }

    /**
     * Gets a string property, returning the default value if the property
     * value is null or empty.
     *
     * @param propertyName  String -- Name of the property
     * @param defaultValue  String -- Default value to return if the property
     *                               is not defined. Note that this may be null.
     *
     * @return  String -- The property value, unless it is null or empty, in
     *                    which case the default value is returned.
     */
    public String getStringProperty(String propertyName, String defaultValue)  throws RuleConfigurationError
    {
        // Get the property, ignore validation for now since in some cases the
        // default value may not be one of the valid values, so we will have to
        // validate after checking for the null or empty case

        String retValue = getStringProperty(propertyName);

        // Check for null or empty

        if (Util.isEmpty(retValue))
        {
            // The default is used for empty values too. The default is not validated against any
            // valid values.
            retValue = defaultValue;
        }

        return retValue;
    }

    /**
     * Validates properties as UFP ids.
     *
     * @param propertyNames List of property names.
     */
    public void validateUfpIds( String[] propertyNames )  throws RuleConfigurationError
    {
        validateUfpIdVariables( propertyNames );
    }

    /**
     * Returns the canonical paths of the properties files loaded so far.
     */
    public Set<String> getPropertiesFilesLoaded() {
        if (propertiesFilesLoaded == null) {
            // Case-insensitive, so paths differing only in case count as the same file.
            propertiesFilesLoaded = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        }

        return propertiesFilesLoaded;
    }
}
