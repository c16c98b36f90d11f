package com.ixtenor.techserv.tsutil;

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
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Properties-specific wrapper class for RuleVariableMgr.  
 * Mirrors RuleVariableMgr methods.
 * <p>
 * Special support is provided for properties with names 
 * suffixed with "PropertiesAutoLoad".  Values of properties
 * with such names are assumed to consist of paths to 
 * properties file.  Each such property is loaded and then removed.
 * Subsequent lookup attempts for a removed property will fail.
 */
public class PropertyMgr extends RuleVariableMgr {
	/**
	 * Lowercased once here so the suffix test in processAutoloadProperties can compare against a
	 * lowercased name. For example, "ExtraPropertiesAutoLoad" and "extrapropertiesautoload" both
	 * qualify.
	 */
	static final public String propertiesAutoLoadSuffix = "PropertiesAutoLoad".toLowerCase();

	public PropertyMgr() { 
    	super("Property");
    }

	/**
     * Merge properties from a specified properties file into 
     * those currently in this manager.  If a property in the 
     * file shadows one that was previously set, the older 
     * value is replaced.  Throws a configuration error if the 
     * specified properties file is missing or unreadable and
     * the file is required.
     * @param propFile File object for properties file
     * @param isRequired when true, generates exception if file does not exist, is not a regular file, or cannot be read.
     * @throws Exception if properties cannot be merged
     */
    public void mergePropertiesFile(File propFile, boolean isRequired) throws Exception { 
    	// Checked before path resolution, so a bad argument is reported under the "Properties
    	// file" label.
    	Util.check(propFile, "Properties file");
    	Log.debug("Attempting to merge properties in file: " + propFile); 
    	// Relative paths are taken relative to the data root folder of the running process, the
    	// same base that file properties use.
    	propFile = Paths.resolvePath(propFile, Paths.dataRootFolder(Util.getUserData()));
    	Log.debug("Resolved path: " + propFile); 
		// Merge, then autoload, then common processing. Autoloaded files are merged before
		// processCommonProperties runs, so the log options, base URL, snippet length and trace
		// patterns reflect every file pulled in. The autoload pass calls back into this method for
		// each named file, and each nested call repeats all three steps.
		if (Paths.isReadableFile(propFile)) {
			mergeProperties(propFile);
			processAutoloadProperties();
	    	processCommonProperties();
			Log.debug("Properties file loaded: " + propFile); 
		} else {
			String msg = "Properties file does not exist, is not a regular file, or cannot be read: " + propFile;
			Log.debug(msg); 
			// A missing or unreadable optional file is only logged. No properties change and no
			// exception is thrown.
			if (isRequired)
				throw new RuleConfigurationError(msg);
		}
    }
    
    /**
     * Merge properties from a Java.Utils.Properties structure
     * into those currently in the manager.  If a property
     * shadows an existing entry, the older definition is replaced.
     * @param props Properties structure containing properties to merge into existing set
     */
    public void mergeProperties(Properties props) {
    	// Once ForbidConsoleCapture is true, no later properties file can turn it off. The entry
    	// is removed from the caller's Properties object itself, not from a copy. While the flag
    	// is false or unset, an incoming file may still set it.
    	if (forbidConsoleCapture())
   			props.remove("ForbidConsoleCapture");	//ensure not honored from properties
		// Keys and values are cast to String. Properties read from files hold only strings, but a
		// hand-built Properties with other types fails here with ClassCastException.
		for (Map.Entry entry : props.entrySet()) {
			String propName = (String) entry.getKey();
			String value = (String) entry.getValue();
			// setProperty replaces an earlier value, so when names repeat across files the last
			// merged file wins.
			setProperty(propName, value);
		}
    }

    /**
     * Validates that there are no missing required variables.
     * This method should be called only by RuleSupport.
     * Rule developers should use RuleSupport.validateLoadedVariables.
     * @throws RuleConfigurationError if missing required variables found
     */
    public void validate() throws RuleConfigurationError {
		validateRequiredVariables();
	}
	
    /**
     * Validates the required variables against the names 
     * specified by an enum type.
     * <p>
     * This method should be called only by RuleSupport as 
     * a convenience for rule development.
     * @param enumClass class of enum
     * @throws RuleConfigurationError if the check of required variables fails
     */
	@SuppressWarnings("unchecked")
    public void validateEnumPropertyNames(Class<? extends Enum> enumClass) throws RuleConfigurationError {
    	// The trace is always closed in the finally block, even when validation throws.
    	Log.beginLibTrace();
    	try {
        	// A null enum class skips validation silently instead of failing.
        	if (enumClass != null) {
        		//create generic string set from declared options of enum
        		Enum[] values = enumClass.getEnumConstants();
        		// Names are taken from toString(), not name(). An enum that overrides toString is
        		// validated against those strings.
        		Set<String> enumProperties = new HashSet<String>(values.length);
        		for (Enum value : values)
        			enumProperties.add(value.toString());
		    	
		    	//use this manager to check
		    	validateRequiredVariables(enumProperties);
		    }		
    	} finally {
    		Log.endLibTrace();
    	}
    }
    
    /**
     * Returns the value of a string property where not 
     * restricted to a set of valid values.
     * Returns an empty string if the property 
     * exists and has no actual value.
     * <p>
     * @param propName name of property to retrieve
     * @return property value
     * @throws RuleConfigurationError  if property variable not found; if property variable has no string value
     */
	public String getStringProperty(String propName) throws RuleConfigurationError {
    	return getStringVariable(propName);
    }         
        
    /**
     * Returns the value of a string property given the name 
     * of the variable and a collection of valid strings.  
     * Throws a runtime exception if the property value is 
     * empty or null, or if its value does not case-insensitively 
     * equal one of the values in the required value set.
     * @param propName name of property to retrieve
     * @param validValues array of valid values for property
     * @return property value
     * @throws RuleConfigurationError  if property variable not found; if property variable has no string value
     */
	public String getStringProperty(String propName, String[] validValues) throws RuleConfigurationError {
    	return getStringVariable(propName, validValues);
    }        
         
    /**
     * Returns the value of an integer property given the name 
     * of the variable.
     * @param propName name of property to retrieve
     * @param minValue minimum allowable value, or null for no minimum
     * @param maxValue maximum allowable value, or null for no maximum
     * @return property value
     * @throws RuleConfigurationError  if property variable; if property value can't be converted to Integer; if property value does not reflect an integer
     */
	public Integer getIntegerProperty(String propName, Integer minValue, Integer maxValue) throws RuleConfigurationError {
    	return getIntegerVariable(propName, minValue, maxValue);
    }   
	
    /**
     * Returns the value of an unbounded integer property given the name 
     * of the variable.
     * @param propName name of property to retrieve
     * @return property value
     * @throws RuleConfigurationError  if property variable; if property value can't be converted to Integer; if property value does not reflect an integer
     */
	public Integer getIntegerProperty(String propName) throws RuleConfigurationError {
    	// Null bounds mean no minimum and no maximum are enforced.
    	return getIntegerProperty(propName, null, null);
    }           
    
    /**
     * Returns the value of a Boolean property given the name 
     * of the variable.
     * <p>
     * Throws a runtime exception if the property value  
     * cannot be coerced to a boolean value.  
     * <p>
     * Returns null, indicating no Boolean value, 
     * if a property by the specified name has been defined but has 
     * no value.  This allows a default value for a missing
     * property to be set with setProperty.  If the value is not a Boolean 
     * attempts an interpretation.
     * @param propName name of property to retrieve
     * @return property value
     * @throws RuleConfigurationError  if property variable has no explicit value; if property value does not 
     * reflect a Boolean
     */
	public Boolean getBooleanProperty(String propName) throws RuleConfigurationError {
        return getBooleanVariable(propName);
    }   

    /**
     * Returns the boolean value of a Y or N property 
	 * given the name of the property.
     * @param propName name of property to retrieve
     * @return true if "Y" or "y", false if "N" or "n"
     */
	public Boolean getYesNoProperty(String propName) throws RuleConfigurationError {
        return getYesNoVariable(propName);
    }   
		
    /**
     * Returns the value of a bounded fixed-point decimal property 
     * optionally ranged-checked.
     * @param propName name of property to retrieve
     * @param minValue minimum allowable value, or NULL for no lower bound
     * @param maxValue maximum allowable value, or NULL for no upper bound
     * @return property value
     * @throws RuleConfigurationError  if property variable has no explicit value; if property value does not 
     * reflect a BigDecimal; if decimal value outside bounds
     */
	public BigDecimal getDecimalProperty(String propName, BigDecimal minValue, BigDecimal maxValue) throws RuleConfigurationError {
    	return getDecimalVariable(propName, minValue, maxValue);
    }         
         
    /**
     * Returns the value of an unbounded decimal property.
     * @param propName name of property to retrieve
     * @return property value
     * @throws RuleConfigurationError  if property variable has no explicit value; if property value does not 
     * reflect a BigDecimal; if decimal value outside bounds
     */
	public BigDecimal getDecimalProperty(String propName) throws RuleConfigurationError {
    	return getDecimalProperty(propName, null, null);
    }               
         
    /**
     * Returns the file represented by the value of a file property given 
     * the name of the property.  Throws a runtime error if the property 
     * does not exist, has an empty value, or the value does not represent a 
     * valid file path.  Assumes that values with relative paths are 
     * relative to the "data root folder" indicated by the Util.getUserData 
     * value for the running process.  Converts all forward slashes to 
     * operating system-specific file separators. 
     * <p>
     * Optional file features can be checked by specifying flags.  
     * Multiple options can be combined bit-wise.
     * See FileRef class for details.
     * @param propName name of property to retrieve
     * @param requiredFeatures bitmask of required file features
     * @return property value
     * @throws RuleConfigurationError  if property variable does not exist; if property variable has no explicit 
     * value; if value does not represent a file path
     */
	public File getFileProperty(String propName, int requiredFeatures) throws RuleConfigurationError {
        return getFileVariable(propName, requiredFeatures);
    }  
        
	/**
     * Returns the file represented by the value of a file property given 
     * the name of the property.  Throws a runtime error if the property 
     * does not exist, has an empty value, or the value does not represent a 
     * valid file path.  Assumes that values with relative paths are 
     * relative to the "data root folder" indicated by the Util.getUserData 
     * value for the running process.  Converts all forward slashes to 
     * operating system-specific file separators. 
     * <p>
     * @param propName name of property to retrieve
     * @return property value
     * @throws RuleConfigurationError  if property variable does not exist; if property variable has no explicit 
     * value; if value does not represent a file path
     */
	public File getFileProperty(String propName) throws RuleConfigurationError {
        // A feature mask of 0 requests no optional file-feature checks.
        return getFileProperty(propName, 0);
    }  
        
	/**
     * Returns an Integer UFP computer user or system ID value given the name 
     * of the property.  Returns null if the user ID property exists 
     * but has no value.
     * @param propName name of property to retrieve
     * @return UFP user or system ID
     * @throws RuleConfigurationError  if property variable does not exist; if property value cannot be converted 
     * to an Integer
     */
	public Integer getUfpIdProperty(String propName) throws RuleConfigurationError { 
        return getUfpIdVariable(propName);
    }  
         
    /**
     * Returns the value of a string property as a set, allowing either
     * lower case to be forced or assuming case-sensitivity.
     * Set members are assumed to be delimited by the List delimiter
     * returned by getListDelimiter.
     * @param propName name of property to retrieve
     * @param forceLowercase pass true if elements should be forced to lowercase
     * @return property value
     * @throws RuleConfigurationError  if property variable not found; if property variable has no string value
     * @return Set&lt;String&gt; Set form of property value
     */
	public Set<String> getStringSetProperty(String propName, boolean forceLowercase) throws RuleConfigurationError {
    	return getStringSetVariable(propName, forceLowercase, null);
    }         
        
    /**
     * Overloads getStringSetProperty to omit the forceLowercase flag.  
     * Assumes clients are interested in case-sensitive results.
     * See getStringSetProperty for details of return formatting.
     * @param propName name of property to retrieve
     * @return property value
     * @throws RuleConfigurationError  if property variable not found; if property variable has no string value
     * @return Set&lt;String&gt; Set form of property value
     */
	public Set<String> getStringSetProperty(String propName) throws RuleConfigurationError {
    	return getStringSetProperty(propName, false);
    }         
        
    /**
     * Returns the value of a date property given the name 
     * of the property and optionally a expected format.
     * Optionally checks against expected date format.
     * @param propName name of property to retrieve
     * @param format SimpleDateFormat string for date parsing
     * @return property value
     * @throws RuleConfigurationError  if property value not found; if property value not parsable as date
     */
	public Date getDateProperty(String propName, String format) throws RuleConfigurationError {
    	return getDateVariable(propName, format);
     }         
         
    /**
     * Returns the value of an enumerated property given the name of the property.
     * @param propName name of property to retrieve
     * @param enumType class for enumerated type to which value is compared
     * @param ignoreCase passed to the variable manager as the partial-match flag
     * @return value of enumerated type corresponding to the property value
     * @throws RuleConfigurationError  if property value has no match in enum type; if property value not found
     */
	public<E extends Enum> E getEnumProperty(String propName, Class<E> enumType, boolean ignoreCase) throws RuleConfigurationError {
    	return getEnumVariable(propName, enumType, ignoreCase);
    }         
	
    /**
     * Returns the value of a string property whose value represents 
     * a delimited list of email addresses as a set.
     * @param propName property whose value represents an email address or list of email address
     * @return set of addresses
     * @throws RuleConfigurationError  if addresses cannot be retrieved
     */
	public Set<String> getEmailListProperty(String propName) throws RuleConfigurationError {
		return getEmailListVariable(propName);
	}
	
    /**
     * Returns the value of a string property that represents a single email address.
     * @param propName property whose value represents an email address
     * @return address
     * @throws RuleConfigurationError  if not exactly one address found
     */
	public String getEmailProperty(String propName) throws RuleConfigurationError {
		return getEmailVariable(propName);
	}
	
    /**
	 * Returns the common default properties file object (may not exist).
	 * @return File object for default common properties file path
	 */
    static public File commonPropertiesFile() {
		// Returns null when the default config folder cannot be determined. The exception is
		// logged rather than thrown, so callers must test for null.
		File 	retValue	= null;

		try {
			retValue = new File(Paths.defaultConfigFolder(), "RuleCommon.properties");
		} catch (Exception ex) {
			Log.exception(ex); 
		}
    	return retValue; 
    }

    /**
	 * Returns the default properties file object for the rule service (may not exist).
	 * @return File object for default properties file path
	 */
    static public File defaultPropertiesFile() {
		// The file name is the rule class name from Util.getRuleClassName with ".properties"
		// appended. It lives in the current config folder, which a ConfigFolderOverride may
		// already have redirected.
		File 	retValue	= null;

		try {
		    // Any failure here, including in getting the rule class name, is logged and leaves the
		    // result null.
		    String svcName = Util.getRuleClassName(); 								   
			retValue = new File(Paths.configFolder(), svcName + ".properties");
		} catch (Exception ex) {
			Log.exception(ex); 
		}
    	return retValue; 
    }

    /**
     * Loads the properties from the default configuration 
     * properties file.
     * @throws Exception if properties cannot be loaded
     */
    public void loadDefaultProperties() throws Exception {
        //load properties that are common to all services (ignore if file not found)
		File propFile = commonPropertiesFile();
		// The common file is loaded first and the rule-specific file second, so rule values
		// override common ones with the same name.
		Log.debug("Processing common properties file: " + propFile); 
		// Both files are optional. isRequired is false, so an absent file never throws.
		if ((propFile != null) && propFile.canRead()) {
			mergePropertiesFile(propFile, false);
        	// This must run before defaultPropertiesFile is computed below. A ConfigFolderOverride
        	// in the common file can then redirect where the rule's own file is looked up. The
        	// common file itself always comes from the default config folder.
        	processSpecialProperties();
		} else {
			Log.debug("Common properties file not found or cannot be read");
		}

        //load default properties for the rule
		propFile = defaultPropertiesFile();
		Log.debug("Processing default properties file: " + propFile); 
		if ((propFile != null) && propFile.canRead()) {
        	mergePropertiesFile(propFile, false);
		} else {
			Log.debug("Default properties file for rule not found or cannot be read");
		}
    }
    
    /**
     * Returns a set of session log output channels and options.
     * @return Set of log channel/option names and values
     * @throws RuleConfigurationError  if the log option or format properties cannot be read
     */
    public Set<String> logOptions() throws RuleConfigurationError {
        Set<String> retValue = new HashSet<String>();
        // The list delimiter is global state in Util. The finally block restores the previous
        // value even when a lookup throws, so other list properties are not split on ","
        // afterwards.
        Object oldDelimiter = Util.setListDelimiter(",");   //sets list delimiter so "," in value formats don't confuse
        try {
	        String propName = "LogOptions";
	        // Channel names are forced to lowercase. The format entries added below keep their
	        // mixed-case names.
	        retValue = getStringSetProperty(propName, true);
	        propName = "RuleLogMessageFormat";
	        String value = getStringProperty(propName);
	        // A format is added as a single "name=value" element, for example
	        // "ConsoleMessageFormat=%m". An empty format is omitted, not added with a blank value.
	        if (!Util.isEmpty(value)) 
	        	retValue.add(propName + "=" + value);
	        propName = "ConsoleMessageFormat";
	        value = getStringProperty(propName);
	        if (!Util.isEmpty(value)) 
	        	retValue.add(propName + "=" + value);
        } finally {
        	Util.setListDelimiter(oldDelimiter);
        }
        return retValue;
    }        

    /**
     * Returns the path patterns for library trace instrumentation.
     * @return Set of library trace patterns, or null if none
     * @throws RuleConfigurationError  for invalid patterns;
     */
    public Set<String> libTracePatterns() throws RuleConfigurationError {
        Set<String> retValue = new HashSet<String>();
        Object oldDelimiter = Util.setListDelimiter(",");   //sets list delimiter
        try {
	        retValue = getStringSetProperty("LibTracePatterns", true);
	        // An empty set is turned into null so callers can tell that no patterns are
	        // configured. libTraceExcludePatterns does not do this.
	        if (Util.isEmpty(retValue)) 
	        	retValue = null;
        } finally {
        	Util.setListDelimiter(oldDelimiter);
        }
        return retValue;
    }        

    /**
     * Returns the path patterns for class exclusion by library trace instrumentation.
     * @return Set of library trace exclusion patterns
     * @throws RuleConfigurationError  for invalid patterns;
     */
    public Set<String> libTraceExcludePatterns() throws RuleConfigurationError {
        Set<String> retValue = new HashSet<String>();
        Object oldDelimiter = Util.setListDelimiter(",");   //sets list delimiter 
        try {
	        // Unlike libTracePatterns, an empty result is returned as is and never converted to
	        // null.
	        retValue = getStringSetProperty("LibTraceExcludePatterns", true);
        } finally {
        	Util.setListDelimiter(oldDelimiter);
        }
        return retValue;
    }        
    
    /**
     * For logging of current state
     */
    public void logProperties() {
    	debugLogVariables();
    }

    /**
     * Returns an unmodifiable view of the names of the currently loaded properties.
     * @return property name set public to client methods
     */
	public Set<String> getPropertyNames() {
		// The view is live: later property changes show through it. Attempts to modify it throw
		// UnsupportedOperationException.
		return Collections.unmodifiableSet(getVariableTable().keySet());
	}
	
    /**
     * Returns an unmodifiable view of the currently loaded properties.
     * @return Map&lt;String, Object&gt; property map available to client methods
     */
	public Map<String, Object> getProperties() {
		// This is a live, read-only view of the variable table. Changes must go through
		// setProperty or removeProperty.
		return Collections.unmodifiableMap(getVariableTable());
	}

	/**
     * Sets a property to a value, replacing any value 
     * previously set.
     * @param propName name of the property
     * @param value value to associate with property
     * @return result of setting the variable
     */
    public Object setProperty(String propName, Object value) {
    	// Removing first guarantees that the new value replaces any earlier one, whatever
    	// setVariable does with a name that already exists.
    	removeProperty(propName);	//clears a value that was previously set if any
    	return setVariable(propName, value);
    }
    
    /**
     * Clears a property.  
     * Necessary if the value of the property must be changed and properties can generally be
     * set but not unset via command line driver.
     * @param propName name of the property
     * @return old value for the variable
     */
    public Object removeProperty(String propName) {
    	return removeVariable(propName);
    }

    /**
     * Validates that a value is in a list of valid values.
     * Throws an exception if the value is not contained in the valid values list.  Values that differ only in case 
     * are considered equivalent.
     * @param varValue value to test
     * @param varName name to use for reporting diagnostics
     * @param validValues array of valid values
     * @throws CodeError if no valid values array or empty; 
     * @throws RuleError if value is missing, blank, or not in array of valid values (based on case-insensitive comparison) 
     */
    @Override
    public void validateChoice(String varValue, String varName, String[] validValues) throws RuleConfigurationError {
    	super.validateChoice(varValue, varName, validValues);
    }   
    
    //property getters for commonly used properties //////////////////////////////////////////////
    //..........................................................................................

    /**
     * Returns the folder to be used instead of the default 
     * configuration folder.
     * @return folder value
     * @throws RuleConfigurationError  if no explicit value and no default for property; 
     * if value exists but does not represent an existing folder 
     */
    public File configFolderOverride() throws RuleConfigurationError {
    	return getFileProperty("ConfigFolderOverride", 6);
    }   

    /**
     * Returns the boolean value of the property indicating 
     * if system properties should be logged at session start
     * @return property value
     * @throws RuleConfigurationError  if property value not found
     */
    public boolean logSystemProperties() throws RuleConfigurationError {
		return getBooleanProperty("LogSystemProperties");
    }   

    /**
     * Returns the base URL for links in emails to applications.
     * @return base URL for application link
     * @throws RuleConfigurationError  if property value not found
     */
    public String applicationBaseUrl() throws RuleConfigurationError {
		return getStringProperty("ApplicationBaseURL");
    }   

    /**
     * Returns the length for text snippets of long fields to be reported 
     * in emails and console logs
     * @return  length of snippet 
     * @throws RuleConfigurationError  if property value not found; if length not equal to or greater than 1
     */
    public Integer textSnippetLength() throws RuleConfigurationError {
		// The minimum is 1 and there is no maximum, so 0 or a negative length is rejected.
		return getIntegerProperty("TextSnippetLength", 1, null);
    }   
        
    /**
	 * Returns a global override recipient email address to which 
     * all notification emails are always sent instead of 
     * intended recipients.
     * Useful for testing.
	 * @return  override recipient address 
     * @throws RuleConfigurationError  if property value not found
     */
	public String globalToAddressOverride() throws RuleConfigurationError {
		return getStringProperty("GlobalToAddressOverride");
	}
        
    /**
     * Returns the set of email addresses for administrators of this rule.
     * Special error-handling emails may be sent to such addresses in the 
     * case of errors when running the rule.
     * @return set of one or more addresses
     */
	public Set<String> ruleAdministratorEmailToAddress() { 
		// Failures, including a missing property, are logged and the result is null. Callers must
		// handle null instead of catching an exception.
		Set<String> retValue = null;
		try { 
			retValue = getEmailListProperty("RuleAdministratorEmail.ToAddress");
		} catch (Exception ex) {
			Log.exception(ex);
		}
    	return retValue; 
    }

    /**
     * Returns the set of email addresses for the purported 
     * sender of notifications to administrators of this rule.
     * @return set of one or more addresses
     */
    public Set<String> ruleAdministratorEmailFromAddress() { 
		// Same contract as the To address: failures are logged and the result is null.
		Set<String> retValue = null;
		try { 
			retValue = getEmailListProperty("RuleAdministratorEmail.FromAddress");
		} catch (Exception ex) {
			Log.exception(ex);
		}
    	return retValue; 
    }

    /**
	 * Returns an alternative template to use for email messages.
	 * @return  alternative template file to use for messages if set explicitly by a property
	 */
	public File ruleAdministratorEmailTemplate() { 
		File retValue = null;
		try { 
			// Any failure here yields null without logging. An absent template is treated as
			// normal.
			retValue = getFileProperty("RuleAdministratorEmail.Template", 5);
		} catch (Exception ex) {
		}
    	return retValue; 
    }
    
    /**
     * Returns the subject to use for error emails sent to administrators.
     * @return string subject template
     * @throws RuleConfigurationError if no property value
     */
    public String ruleAdministratorEmailSubject() throws RuleConfigurationError {
		return getStringProperty("RuleAdministratorEmail.Subject");
    }
    
	/**
     * Returns the name of the client for which this rule is running.
     * @return client name;
     * @throws RuleConfigurationError if no property value
	 */
    public String clientName() throws RuleConfigurationError {
    	return getStringProperty("Client.Name");
    }
    
	/**
     * Returns the environment (production, development, test, etc.) of the rule.
     * @return environment string;
     * @throws RuleConfigurationError if no property value
	 */
    public String clientEnvironment() throws RuleConfigurationError {
    	return getStringProperty("Client.Environment");
    }
    
    /**
     * Returns the boolean value of the property indicating that a rule should 
     * suppress capture and emailing of console output.
     * @return true if console capture should not be performed
     */
    public boolean forbidConsoleCapture() {
    	boolean retValue = false;
    	try {
    		// Any exception leaves the result false. That includes a missing property, and also an
    		// empty value whose null Boolean throws on unboxing.
    		retValue = getBooleanProperty("ForbidConsoleCapture");
    	} catch (Exception ex) {	
    		//intentionally left empty
    	}
    	return retValue; 
    }

    /**
     * Gets all properties whose names match a pattern.
     * Returns a TreeMap with case-insensitive key ordering.
     * @param pattern Pattern object to match
     * @return Map of qualifying key names and values
     */
    public Map<String, String> getPropertiesByPattern(Pattern pattern) {
    	//put matching properties in a map with case-insensitive key ordering
    	Map<String, String> retValue = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      	// A null pattern yields an empty map, not an exception.
      	if (pattern != null) {
      		for (Map.Entry<String, Object> prop : getProperties().entrySet()) {
      			String key		= prop.getKey();
      			// The cast assumes String values. A non-String object stored through setProperty
      			// would throw ClassCastException here.
      			String value	= (String) prop.getValue();
      			// matches() requires the whole name to match. For example, "Client\\..*" matches
      			// "Client.Name", but "Name" does not. Because of the case-insensitive key
      			// ordering, names that differ only in case collapse into one entry, and the last
      			// one iterated wins.
      			if (pattern.matcher(key).matches()) 
      				retValue.put(key, value);
      		}
      	}
      	return retValue;
    }

    /**
     * Gets names of all set properties whose names match a pattern.
     * @param pattern RegExp pattern as a Pattern object
     * @return Set of qualifying key names
     */
    public Set<String> getPropertyNamesByPattern(Pattern pattern) {
    	// The returned key set is backed by a fresh map built on each call. It does not track
    	// later property changes.
    	return getPropertiesByPattern(pattern).keySet();
    }

    /**
     * Returns true if properties table contains a property value.
     * Also returns true if a value is explicitly set.
     * @param propName Name of variable
     * @return true if variable name exists in variable array
     */
    public boolean propertyExists(String propName) {
		return variableExists(propName);
	}

    /**
     * Merge properties from a named properties file into 
     * those currently in the manager.  If a property in the 
     * file shadows one that was previously set, the older 
     * value is replaced.
     * @param propFile File object for properties file
     * @throws Exception if properties cannot be merged
     */
    protected void mergeProperties(File propFile) throws Exception { 
    	// UTF-8 is tried first. The result is null only when Properties.load(Reader) is
    	// unavailable, and only then does the default loader run. Any other failure propagates.
    	// Bytes that are not valid UTF-8 are decoded with replacement characters rather than
    	// triggering the fallback.
    	Properties props = loadPropertiesUTF8(propFile);	//try UTF-8
    	if (props == null) 
    		props = loadProperties(propFile);	//fall back on default loader
    	if (props != null)
    		mergeProperties(props);
    }
    
    /**
     * Alternative to Properties.Load that loads UTF-8 encoded files.
     * <p>
     * Returns null if Properties.Load(Reader) is not implemented.
     * Incurs overhead of reflection for Java versions that support the method.
     * @param propFile path to source properties file
     */
	protected Properties loadPropertiesUTF8(File propFile) throws Exception {
    	Properties 				retValue	= null;
    	InputStream 			is			= null;
    	InputStreamReader		isr			= null;
    	
    	try {
    		//reflect on loader with Reader argument to see if it exists
    		Util.check(propFile, "Properties file");
    		Class[] paramTypes = { Reader.class } ;
    		// getMethod throws NoSuchMethodException when the Reader overload is absent. That is
    		// the one case turned into a null return below.
    		Method load = Properties.class.getMethod("load", paramTypes); 

    		//load properties file data with UTF-8 encoding
    		retValue = new Properties();
    		is = new ByteArrayInputStream(FileUtils.readFileToByteArray(propFile));
    		isr = new InputStreamReader(is, "UTF-8");
    		// Exceptions raised inside load arrive wrapped by reflection and propagate to the
    		// caller.
    		load.invoke(retValue, isr);		
    	} catch (NoSuchMethodException e) {
    		retValue = null;		//fall back on basic loader
    	} finally {
    	   // Failures on close are ignored. Both streams are in-memory by this point.
    	   try {
    		    if (isr != null) {
    		        isr.close();
    		    }
    		    if (is  != null) {
    		        is.close();
    	        }
		   } catch (IOException ioe) {
		    	//intentionally left empty
		   }
    	}
    	return retValue;
    }

    /**
     * Loads a properties file.
     * This direct load is used only if loadPropertiesUTF8 
     * returns null.
     * @param propFile path to source properties file
     * @throws Exception if properties cannot be loaded
     */
	protected Properties loadProperties(File propFile) throws Exception {
		Properties 				retValue	= null;
    	InputStream 			is			= null;
    	
    	try {
    		
    		//load properties file data with the default Properties encoding
    		Util.check(propFile, "Properties file");
    		is = new ByteArrayInputStream(FileUtils.readFileToByteArray(propFile));
    		retValue = new Properties();
    		retValue.load(is);
        } finally {
    	   try {
    		    if (is  != null) {
    		        is.close();
    	        }
		   } catch (IOException ioe) {
		    	//intentionally left empty
		   }
    	}
		return retValue;
	}

    /**
     * Perform processing that must occur whenever new properties 
     * are loaded that might affect properties global to the entire framework,
     * such as log options, application base URL, text snippet length
     * and library trace patterns.
     */
    protected void processCommonProperties() {
		// All steps share one try block. The first failure, such as an out-of-range
		// TextSnippetLength, is logged and skips every later step.
		try {
	    	Set<String> logOptions = logOptions();
	    	if (!Util.isEmpty(logOptions))
	    		Log.setLogOptions(logOptions);

	    	String appUrl = applicationBaseUrl();
	    	if (!Util.isEmpty(appUrl)) 
	    		Util.setApplicationBaseUrl(appUrl);

	    	Integer length = textSnippetLength();
	    	// Only a non-null length replaces the current Text.textSnippetLength.
	    	if (length != null) 
	    		Text.textSnippetLength = length;

	    	//load trace patterns, where excludePatterns overrides patterns
	    	Set<String> traceClassList = libTraceExcludePatterns();	
	    	// A non-empty exclude set takes precedence, and the include patterns are then ignored
	    	// entirely. Otherwise the include patterns are passed on, which may be null when none
	    	// are set.
	    	if (!Util.isEmpty(traceClassList)) 
	    		Log.setLibTracePatterns(traceClassList, true);
	    	else
	    		Log.setLibTracePatterns(libTracePatterns(), false);
		} catch (Exception ex) {
			Log.exception(ex); 
		}
    }

    /**
     * Process special handling for properties with a 
     * name that indicates they are an autoLoad property:
     * each such property is removed and the file it names is merged.
     * @throws Exception if problem loading autoload properties
     */
    private void processAutoloadProperties() throws Exception {
    	Log.beginLibTrace();
    	try {
			// A sorted copy is iterated. The loop removes names, and the nested merges add names,
			// so iterating the live view would break. Sorting also fixes the processing order by
			// name.
			SortedSet<String> propNames = new TreeSet<String>(getPropertyNames());
			for (String propName : propNames) {
				// Matching is case-insensitive because both the name and the suffix are
				// lowercased.
				if (propName.toLowerCase().endsWith(propertiesAutoLoadSuffix) && propertyExists(propName)) {
					File propFile =getFileProperty(propName);
					// The property is removed before its file is merged, so the nested autoload
					// pass does not see the same name again. Later lookups of this name fail.
					removeProperty(propName);
					// Autoloaded files are required: a path that is missing or unreadable throws
					// RuleConfigurationError.
					if (propFile != null)
						mergePropertiesFile(propFile, true);
				}
			}
    	} finally {
    		Log.endLibTrace();
    	}
    }

    /**
     * Process special handling for some properties.
     */
    private void processSpecialProperties() {
		try {
        	// Errors, including an invalid folder value, are logged and the current config folder
        	// is kept.
        	File newConfigFolder = configFolderOverride();
        	if (newConfigFolder != null)
        		Paths.overrideConfigFolder(newConfigFolder);
		} catch (Exception ex) {
			Log.exception(ex); 
		}
    }

	/**
	 * Returns true if property has a non-empty String value.
	 * @param propName name of the property
	 * @return true if property has a non-empty String value
     * @throws RuleError if no property name 
	 */
	public boolean propertyHasValue(String propName) {
		return variableHasValue(propName);
	}

	/**
	 * Registers a property as required.
	 * Does not do anything if property already registered.

	 * @param propertyName name of required property
	 */
	public void registerRequiredProperty(String propertyName) {
		registerRequiredVariable(propertyName);
	}
	
	/**
	 * Registers a collection of required property names.
	 * Properties that are already registered are ignored without error.
	 * @param propertyNames required property names
	 * @throws RuleError if null argument
	 */
	public void registerRequiredProperties(Collection<String> propertyNames) {
		registerRequiredVariables(propertyNames);
	}
	
	/**
	 * Registers an array of required property names.
	 * Properties that are already registered are ignored without error.
	 * @param propertyNames required property names
	 * @throws RuleError if null argument
	 */
	public void registerRequiredProperties(String[] propertyNames) {
		registerRequiredVariables(propertyNames);
	}
	
	/**
	 * Returns true if property is registered as required.
	 * @param propertyName name of property to evaluate
	 * @return true if property is registered as required
	 * @throws RuleError if no property name
	 */
	public boolean isRequiredProperty(String propertyName) {
		return isRequiredVariable(propertyName);
	}
	
	/**
	 * Returns set of properties that are registered as required.
	 * @return set of properties that are registered as required
	 */
	public Set<String> getRequiredProperties() {
		return getRequiredVariables();
	}

	/**
	 * Registers a property as optional.
	 * Does not do anything if property already registered.

	 * @param propertyName name of optional property
	 */
	public void registerOptionalProperty(String propertyName) {
		registerOptionalVariable(propertyName);
	}
	
	/**
	 * Registers a collection of optional property names.
	 * Properties that are already registered are ignored without error.
	 * @param propertyNames optional property names
	 * @throws RuleError if null argument
	 */
	public void registerOptionalProperties(Collection<String> propertyNames) {
		registerOptionalVariables(propertyNames);
	}

	
	/**
	 * Registers an array of optional property names.
	 * Properties that are already registered are ignored without error.
	 * @param propertyNames optional property names
	 * @throws RuleError if null argument
	 */
	public void registerOptionalProperties(String[] propertyNames) {
		registerOptionalVariables(propertyNames);
	}
	
	/**
	 * Returns true if property is registered as optional.
	 * @param propertyName name of property to evaluate
	 * @return true if property is registered as optional
	 * @throws RuleError if no property name
	 */
	public boolean isOptionalProperty(String propertyName) {
		return isOptionalVariable(propertyName);
	}
	
	/**
	 * Returns set of properties that are registered as optional.
	 * @return set of properties that are registered as optional
	 */
	public Set<String> getOptionalProperties() {
		return getOptionalVariables();
	}
	
    /**
     * Returns the value of a string property where not 
     * restricted to a set of valid values.
     * @param propertyName name of property to retrieve
     * @return property value, or defaultValue if value is null or empty
     * @throws RuleConfigurationError  if property variable not found;
     */
	public String getStringProperty(String propertyName, String defaultValue) throws RuleConfigurationError {
		// An empty value falls back to defaultValue just as null does. A missing property still
		// throws.
		String retValue = getStringProperty(propertyName);
		if (Util.isEmpty(retValue))
			retValue = defaultValue;
		return retValue;
    }         

    /** 
     * Checks that one or more variables contain values that are O.K. as UFP ID values.
     * @param varNames one or more variable names
     * @throws RuleConfigurationError if any variables do not contain values accepted as UFP ID value
    */
    public void validateUfpIds(String[] varNames) throws RuleConfigurationError {
    	validateUfpIdVariables(varNames);
    }
}
