package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.scheduler.BaseTask;
import com.ixtenor.scheduler.TaskParameter;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;
import com.ixtenor.util.scripting.ParameterCollection;
import com.ixtenor.util.scripting.ScriptUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Manages rule parameters, including default validations on the values obtained from parameter
 * getters. Parameter values are loaded from the rule profile or the rules engine via
 * {@link #loadParameters(RulesEngineProfile, RulesEngine, boolean)} and read with typed getters
 * such as {@link #getStringParameter(String)}, {@link #getStringParameter(String, String[])},
 * {@link #getYesNoParameter(String)}, {@link #getIntegerParameter(String, Integer, Integer)},
 * {@link #getDecimalParameter(String, BigDecimal, BigDecimal)}, {@link #getFileParameter(String, int)},
 * {@link #getDateParameter(String, String)}, and {@link #getEnumParameter(String, Class, boolean)}.
 * <br>
 * The standard "_lo" parameter supports setting diagnostic log options for the current rule only.
 * Call {@link #logParameters()} to write the current parameter settings to the log.
 */
public class ParameterMgr extends RuleVariableMgr
{
	/* The name of the standard rule parameter that can be used to turn on per-rule diagnostic logging. */
	public static final String logOptionsParamName = "_lo";

	public static final String logOptionsParamDesc = "Rule Diagnostic Options";

	/* Suite supplies some rule parameters that can be totally ignored within rule logic. */
	protected static final String [] ignoredParameters = {"Script"};
	protected static final String [] optionalStdParameters = {logOptionsParamName};

	public static final String defaultNoneToken = "none";

	public ParameterMgr()
	{
		// Every variable name and message produced by the base manager is tagged with "Parameter".
		super("Parameter");
		
		// Marking "_lo" as optional here means validate() never requires it, even when the rule
		// definition declares it.
		registerOptionalParameters(optionalStdParameters);
	}
	
	// all parameters are stored in the variable manager. after logic code is done reading
	// parameters, it should call validate(), which registers every parameter that is not
	// flagged as optional as required and validates the required variables
	public void loadParameters(RulesEngineProfile ruleProfile, RulesEngine ruleEngine,
		boolean isScheduled)
		throws Exception
	{
		// Every trace begun here must be closed, so endLibTrace sits in the finally block and
		// still runs when a check or a load throws.
		Log.beginLibTrace();
		
		try {
			Util.check(ruleProfile, "Rule profile");
			Util.check(ruleEngine, "Rule engine");

			// get the parameter table for non-scheduled and scheduled rules
			Map<String, Object> paramTable = getScriptParams(ruleProfile, ruleEngine, isScheduled);
			// Loaded values go into the variable store before processStdParameters runs, because
			// that step reads "_lo" back from the store. Swapping the two lines would leave log
			// options unset.
			putAll(paramTable);

			processStdParameters();
		}
		finally {
			Log.endLibTrace();
		}
	}		

	/**
	 * Registers every parameter defined for the rule that is not optional as required, then
	 * validates the required variables. Parameters that do not apply to the current run can be
	 * registered as optional so they do not cause validation errors here.
	 * 
	 * @throws RuleConfigurationError if the validation fails
	 */
	public void validate()
		throws RuleConfigurationError
	{
		// Names come from the rule's parameter definitions, not from the loaded values. A defined
		// parameter with no loaded value is therefore still registered and fails validation unless
		// it was registered optional first.
		Set<String> theseOnesAreRequired = getAllParameterNames();
		for(String oneName : theseOnesAreRequired) {
			// Optional registration has to happen before this call. Registering a name optional
			// afterwards does not undo the required registration made here.
			if(! isOptionalParameter(oneName)) {
				registerRequiredParameter(oneName);
			}
		}

		validateRequiredVariables();
	}	

	public Set<String> getAllParameterNames()
	{
		/* case-insensitive just to make it work right for getParameter etc. */
		Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		Collection<ScriptParameter> defs = SuiteUtil.getParameterDefinitions(Util.getRuleProfile());
		for(ScriptParameter def : defs) {
			String paramName = def.getName();
			// Names such as "Script" are skipped here, so they are never registered as required.
			if(! isIgnoredParameter(paramName)) {
				retValue.add(paramName);
			}
		}
		
		return retValue;
	}
	
	/**
	 * Adds the standard _lo parameter to the given ParameterCollection if it is not already there.
	 * 
	 * @param params the params; a new collection is created if null
	 * @return the params
	 */
	public static ParameterCollection addStandardParameters(ParameterCollection params)
	{
		// A null argument yields a new collection holding only "_lo". Callers must use the
		// returned reference, since reassigning the argument does not reach them.
		if(params == null) {
			params = new ParameterCollection();
		}

		// This check keeps repeated calls from adding a second "_lo" entry.
		if(! parameterExists(params, ParameterMgr.logOptionsParamName)) {
			Util.addStringParameter(params, ParameterMgr.logOptionsParamName, logOptionsParamDesc);
		}
		
		return params;
	}

	/**
	 * Should be called once to process standard parameters.
	 */
	public void processStdParameters()
	{
		// Any failure while applying log options is logged and swallowed, so a bad "_lo" value
		// never stops parameters from loading.
		try {
			// process logging options parameters
			if(isLogOptionsParameterSet()) {
				// The property is checked only to explain the override in the debug log. When
				// "_lo" is set, the parameter always replaces the property's options.
				if(isLogOptionsPropertySet()) {
					Log.debug("LogOptions parameter overriding LogOptions property. New log options: " + logOptions());
				}

				Log.setLogOptions(logOptions());
			}
		}
		catch(Exception e) {
			Log.exception(e);
		}
	}	

	// @return true if the current rule context (if any) has a value for the LogOptions property
	// @throws RuleConfigurationError if there is a problem reading the property
	private boolean isLogOptionsPropertySet()
		throws RuleConfigurationError
	{
		boolean retValue = false;

		// With no current rule context, the property counts as unset.
		RuleContext rc = RuleContext.getCurrent();
		if(rc != null) {
			String opts = rc.getPropertyMgr().getStringProperty("LogOptions");
			retValue = ! Util.isEmpty(opts);
		}

		return retValue;
	}	

	/**
	 * Determines whether the _lo parameter has a value.
	 * 
	 * @return true if the _lo parameter has a value
	 */
	public boolean isLogOptionsParameterSet()
	{
		// logOptions() returns an empty set when reading fails or the none token is selected.
		// Those cases count the same as having no options.
		return ! Util.isEmpty(logOptions());
	}
	
	/**
	 * Gets the set of log options that are enabled via the {@link #logOptionsParamName} parameter,
	 * read as a comma-separated list.
	 * 
	 * @return the log options, in lower case
	 */
	protected Set<String> logOptions()
	{
		Set<String> retValue = new HashSet<String>();
		
	     // The list delimiter is changed only for the duration of this read. The finally block
	     // restores the previous value even when the read throws, so other list parsing keeps its
	     // own delimiter.
	     Object oldDelimiter = Util.setListDelimiter(",");
	     	
	 	try {
	        // explicit listDelimiter set above - convert the multi-select values directly from string: 
			retValue = getStringSetParameter(logOptionsParamName, true, defaultNoneToken);
	    } 
	    catch(Exception e) {
	        // On error the method returns the empty set created above instead of propagating the
	        // exception.
	        Log.exception(e);
	    }
	    finally {
		    Util.setListDelimiter(oldDelimiter);
	    }	     	
	 	
		return retValue;
	}
	
	public static String getParamDescForName(String parameterName)
	{
		// The name itself is returned when no definition matches or the lookup throws. Callers
		// always get a non-null label when given a non-null name.
		String retValue = parameterName;

		Log.beginLibTrace(parameterName);
		
		try {	
			// get a collection of all of the script parameters
		    Collection<ScriptParameter> pc = Util.getRuleParameterDefinitions();
	
		    // loop through the parameters until you find the name of the one you want
		    for(ScriptParameter sp : pc) {
		        // Null definitions are skipped. The match ignores case and the first match wins.
		        if(sp != null) {
		            if(sp.getName().equalsIgnoreCase(parameterName)) {
		            	retValue = sp.getDesc();
		                break;
		            }
		        }
		    }
		    
		}
		catch (Exception e) {
			Log.exception(e);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Gets the value of the parameter as a String.
	 * 
	 * @param paramName case-insensitive parameter name
	 * @return the value
	 */
	public String getStringParameter(String paramName)
		throws RuleConfigurationError
	{
		// Lookup ignores the case of paramName.
		return getStringVariable(paramName);
	}

	/**
	 * Gets the value of the parameter as a String.
	 * 
	 * @param paramName case-insensitive parameter name
	 * @param validValues pass null if not needed
	 * @return the value
	 */
	public String getStringParameter(String paramName, String [] validValues)
		throws RuleConfigurationError
	{
		return getStringVariable(paramName, validValues);
	}
	
	/**
	 * Gets the value of the parameter as an Integer.
	 * 
	 * @param paramName -- The name of the parameter to get the value of.
	 * @param minValue -- The minimum value the parameter can have.
	 * @param maxValue -- The maximum value the parameter can have.
	 * @return the value
	 * @throws RuleConfigurationError -- If unable to convert the parameter value to an integer,
	 * or if the value is less than minValue or greater than maxValue.
	 */
	public Integer getIntegerParameter(String paramName, Integer minValue, Integer maxValue)
		throws RuleConfigurationError
	{
	    return getIntegerVariable(paramName, minValue, maxValue);
	}

	/**
	 * See {@link #getIntegerParameter}. No min/max values are passed.
	 * 
	 * @throws RuleConfigurationError -- If unable to convert the parameter value to an integer.
	 */
	public Integer getIntegerParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getIntegerParameter(paramName, null, null);
	}
	
	/**
	 * Gets a boolean parameter switch.
	 * 
	 * @param paramName case-insensitive parameter name
	 * @return the flag value
	 * @throws RuleConfigurationError if the value is not a boolean value
	 */
	public Boolean getBooleanParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getBooleanVariable(paramName);
	}

	/**
	 * Gets a yes/no parameter.
	 * 
	 * @param paramName the param name
	 * @return the yes no parameter
	 */
	public Boolean getYesNoParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getYesNoVariable(paramName);
	}	
	
	/**
	 * Gets the value of the parameter as a BigDecimal.
	 * 
	 * @param paramName -- The name of the parameter to get the value of.
	 * @param minValue -- The minimum value the parameter can have, or null
	 * @param maxValue -- The maximum value the parameter can have, or null
	 * @return the value
	 */
	public BigDecimal getDecimalParameter(String paramName, BigDecimal minValue, BigDecimal maxValue)
		throws RuleConfigurationError
	{
	    return getDecimalVariable(paramName, minValue, maxValue);
	}

	/**
	 * See {@link #getDecimalParameter}. No min/max values are passed.
	 */
	public BigDecimal getDecimalParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getDecimalParameter(paramName, null, null);
	}

	/**
	 * Gets the value of the parameter as a Java File object.
	 * 
	 * @param paramName -- The name of the parameter to get the value of.
	 * @param flags bit flags for validation, or 0 if no validation is needed
	 * @return the File object corresponding to the parameter value
	 */
	public File getFileParameter(String paramName, int flags)
		throws RuleConfigurationError
	{
	    return getFileVariable(paramName, flags);
	}
	
	/**
	 * See {@link #getFileParameter(String, int)}. Passes no validation flags.
	 * 
	 * @param paramName -- The name of the parameter to get the value of.
	 * @return the File object corresponding to the parameter value
	 */
	public File getFileParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getFileParameter(paramName, 0);
	}

	/**
	 * Gets the ufp id.
	 * 
	 * @param paramName the param name
	 * @return the ufp id parameter
	 */
	public Integer getUfpIdParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getUfpIdVariable(paramName);
	}
	
	/**
	 * Gets a set of strings corresponding to a multi-select string parameter.
	 * 
	 * @param paramName the param name
	 * @param forceLowercase flag indicating that all of the strings should be converted to lower
	 *     case after reading them
	 * @param noneToken the value that indicates that no values are selected
	 * @return the string set parameter
	 */
	public Set<String> getStringSetParameter(String paramName, boolean forceLowercase, String noneToken)
		throws RuleConfigurationError	
	{
		return getStringSetVariable(paramName, forceLowercase, noneToken);
	}

	/**
	 * See {@link #getStringSetParameter(String, boolean, String)}.
	 * 
	 * @param paramName the param name
	 * @param noneToken the none token
	 * @return the string set parameter
	 */
	public Set<String> getStringSetParameter(String paramName, String noneToken)
		throws RuleConfigurationError
	{
		return getStringSetParameter(paramName, false, noneToken);
	}

	/**
	 * Gets the value of the parameter as a Date.
	 * 
	 * @param paramName -- The name of the parameter to get the value of.
	 * @param dateFormat the date format
	 * @return the value
	 * @throws RuleConfigurationError -- If unable to convert the parameter value to a Date
	 */
	public Date getDateParameter(String paramName, String dateFormat)
		throws RuleConfigurationError
	{
	    return getDateVariable(paramName, dateFormat);
	}
	
	/**
	 * See {@link #getDateParameter(String, String)}. No date format is passed.
	 * 
	 * @param paramName -- The name of the parameter to get the value of.
	 * @return the date parameter
	 */
	public Date getDateParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getDateParameter(paramName, null);
	}

	/**
	 * Returns the enumeration constant that corresponds to the parameter text.
	 * 
	 * @param <E> the element type
	 * @param paramName the param name
	 * @param enumClass the enumeration type for the current parameter
	 * @param allowPartialMatches flag indicating whether to allow partial matches comparing text
	 *     in the selected enum value to the constant name
	 * @return the enum parameter
	 */
	public <E extends Enum> E getEnumParameter(String paramName, Class<E> enumClass, boolean allowPartialMatches)
		throws RuleConfigurationError
	{
		return getEnumVariable(paramName, enumClass, allowPartialMatches);
	}
	
	/**
	 * Gets a parameter that contains a set of email addresses.
	 * 
	 * @param paramName the param name
	 * @return the set of email addresses
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getEmailListParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getEmailListVariable(paramName);
	}

	/**
	 * Gets a parameter that contains an email address. 
	 * 
	 * @param paramName the param name
	 */
	@SuppressWarnings("unchecked")
	public String getEmailParameter(String paramName)
		throws RuleConfigurationError
	{
	    return getEmailVariable(paramName);
	}

	/**
	 * Gets the rule script parameters collection. For scheduled rules whose logic creator is a
	 * BaseTask, the task's parameter table is used; for other scheduled rules, the rules engine
	 * parameters are used; for non-scheduled rules, the parameters are parsed from the rule profile.
	 * 
	 * @param ruleProfile the rule profile for the currently running rule
	 * @param ruleEngine the rule engine in which the currently running rule script is executing
	 * @param isScheduled flag indicating whether we are running a scheduled or a non-scheduled rule
	 * @return the script parameters, keyed case-insensitively
	 * @throws Exception if a float type parameter is found in a scheduled rule - an error is
	 * logged as well.
	 */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> getScriptParams(RulesEngineProfile ruleProfile, RulesEngine ruleEngine,
		boolean isScheduled)
		throws Exception
	{
		// Keys are case-insensitive. Two source keys that differ only by case end up as one entry,
		// and the later one wins.
		Map<String, Object> retValue = new CaseInsensitiveMap();

		Log.beginLibTrace();
		
		try {
			// These checks are repeated here because this static method can be called without
			// loadParameters.
			Util.check(ruleProfile, "Rule profile");
			Util.check(ruleEngine, "Rule engine");

			if(isScheduled) {
				LogicCreator lc = ruleEngine.getLogicCreator();
				if(lc instanceof BaseTask) {
					BaseTask baseTask = (BaseTask) lc;
					Map<String, TaskParameter> params = baseTask.parameterTable();
					for(Map.Entry<String, TaskParameter> en: params.entrySet()) {
						String key = en.getKey();
						Object value = null;
						if(en.getValue() != null) {
							// A null TaskParameter is still stored under its key, with a null
							// value.
							value = en.getValue().getValue();
						}
						// float type parameters are rejected for scheduled rules
						if(en.getValue() != null && en.getValue().getType().equals(TaskParameter.TYPE_FLOAT) == true) {
							String ruleName = SuiteUtil.getRuleName(ruleProfile);
							String msg = "Rule " + ruleName + " has a float type parameter defined. !!!" +
								" FLOAT TYPE PARAMETERS FOR SCHEDULED RULES ARE BROKEN IN SUITE! USE ANOTHER TYPE. !!!";
							Log.systemError(msg);
							throw new RuleConfigurationError(msg);
						}
						retValue.put(key, value);
					}		
					// processed params from a BaseTask rule, so we should return now
					return retValue;
				}
				// else use the rule engine parameters
				if(ruleEngine.getParameters() != null) {
					// A null parameter map from the engine leaves the result empty, which is not
					// treated as an error.
					retValue.putAll(ruleEngine.getParameters());
				}
			}
			else {
				// non-scheduled rules: parse the parameters from the rule profile
				String paramStr = SuiteUtil.getParameters(ruleProfile);
				// adding parameters to map ONLY if there are any
				if(Util.isEmpty(paramStr) == false) {
					// An empty parameter string is not parsed at all, and an empty map is
					// returned.
					retValue.putAll(ScriptUtil.parseParameters(paramStr));
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	// allows parameter values to be checked explicitly against a list of valid values
	@Override
	public void validateChoice(String paramValue, String paramDesc, String[] validValues)
			throws RuleConfigurationError
	{
		super.validateChoice(paramValue, paramDesc, validValues);
	}
	
	/**
	 * Logs the parameters in the current parameter collection.
	 */
	public void logParameters()
	{
		debugLogVariables();
	}

  /**
   * Set value of parameter - parameter will be overwritten if it already exists.
   * 
   * @param paramName case-insensitive parameter name
   * @param paramValue -- The value (object) to associate with the parameter; null is stored as ""
   */
	public Object setParameterValue(String paramName, Object paramValue)
	{
	    if(paramValue == null) {
	        // Null is replaced with "" so that a stored parameter always has a non-null value.
	        paramValue = "";
	    }
		
		return setVariable(paramName, paramValue);
	}
	
	/**
	 * Suite will set parameters for scheduled rules that are of no use to the rule logic and 
	 * which can be completely, safely ignored. Subclasses can override this.
	 * 
	 * @param paramName the param name
	 * @return true, if is ignored parameter
	 */
	public boolean isIgnoredParameter(String paramName)
	{
		// The comparison ignores case, so "script" is ignored the same as "Script".
		return Util.containsIgnoreCase(ignoredParameters, paramName);
	}

	/**
	 * Checks whether the parameter has a value.
	 * 
	 * @param paramName the param name
	 * @return true if the parameter exists and has a value
	 */
	public boolean parameterHasValue(String paramName)
	{
		return variableHasValue(paramName);
	}
	
	/**
	 * Register required parameter.
	 * 
	 * @param paramName the param name
	 */
	public void registerRequiredParameter(String paramName)
	{
		registerRequiredVariable(paramName);
	}
	
	/**
	 * Register required parameters.
	 * 
	 * @param paramNames the param names
	 */
	public void registerRequiredParameters(Collection<String> paramNames)
	{
		registerRequiredVariables(paramNames);
	}
	
	/**
	 * Register required parameters.
	 * 
	 * @param paramNames the param names
	 */
	public void registerRequiredParameters(String [] paramNames)
	{
		registerRequiredVariables(paramNames);
	}
	
	/**
	 * See {@link #registerRequiredParameter(String)}.
	 * 
	 * @param paramName the param name
	 * @return true, if is required parameter
	 */
	public boolean isRequiredParameter(String paramName)
	{
		return isRequiredVariable(paramName);
	}

	/**
	 * Gets the required parameters.
	 * 
	 * @return the required parameters
	 */
	public Set<String> getRequiredParameters()
	{
		return getRequiredVariables();
	}
	
	/**
	 * Register optional parameter.
	 * 
	 * @param paramName the param name
	 */
	public void registerOptionalParameter(String paramName)
	{
		registerOptionalVariable(paramName);
	}
	
	/**
	 * Register optional parameters.
	 * 
	 * @param paramNames the param names
	 */
	public void registerOptionalParameters(Collection<String> paramNames)
	{
		registerOptionalVariables(paramNames);
	}
	
	/**
	 * Register optional parameters.
	 * 
	 * @param paramNames the param names
	 */
	public void registerOptionalParameters(String [] paramNames)
	{
		registerOptionalVariables(paramNames);
	}
	
	/**
	 * See {@link #registerOptionalParameter(String)}.
	 * 
	 * @param paramName the param name
	 * @return true, if is optional parameter
	 */
	public boolean isOptionalParameter(String paramName)
	{
		return isOptionalVariable(paramName);
	}
	
	/**
	 * Gets the optional parameters.
	 * 
	 * @return the optional parameters
	 */
	public Set<String> getOptionalParameters()
	{
		return getOptionalVariables();
	}

	/**
	 * Returns the description of the parameter from the rule parameter definitions, or the
	 * variable name if no description is found.
	 * 
	 * @param variableName Name of the variable for which to get the description
	 * @return the variable description
	 */
	@Override
	protected String getVariableDescription(String variableName)
	{
		// The base manager's messages show the definition's description when one exists, and fall
		// back to the raw name otherwise.
		return getParamDescForName(variableName);
	}
	
	public boolean parameterExists(String paramName)
	{
		return variableExists(paramName);
	}
	
	public static boolean parameterExists(ParameterCollection params, String paramName)
	{
		boolean retValue = false;
		
		// A null collection or an empty name returns false without looking anything up.
		if(params != null) {
			if(Util.isEmpty(paramName) == false) {
				retValue = (params.getParam(paramName) != null);
			}
		}
		
		return retValue;
	}
	
	// validates that the named parameters hold ufp id values
	public void validateUfpIds(String[] parameterNames)
		throws Exception
	{
		validateUfpIdVariables(parameterNames);
	}	
}
