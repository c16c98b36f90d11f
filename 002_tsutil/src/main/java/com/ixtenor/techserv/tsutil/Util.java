package com.ixtenor.techserv.tsutil;

import bsh.BshClassManager;
import bsh.Interpreter;
import bsh.TargetError;
import bsh.classpath.BshClassLoader;

import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.techserv.tsutil.email.RuleAdminErrorsEmail;
import com.ixtenor.techserv.tsutil.error.RecursiveInvocationBlocked;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;
import com.ixtenor.techserv.tsutil.text.StringUtil;
import com.ixtenor.techserv.tsutil.text.Text;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Externally-accessible Rule framework library methods
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Util {

    /** Global instance of MathContext with a precision of 34 digits and rounding mode of HALF_UP (rounds up if digit to right is 5 or greater) */
    public static final MathContext mathContext = new MathContext(34, RoundingMode.HALF_UP);

    /** BigDecimal constant for 100.0 -- commonly used in percentage calculations */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100.0");

    /** Base package name for this library as a whole (including trailing period character) */
    static final String libPkgPrefix = "com.ixtenor.techserv.tsutil.";

    /** Path to the root data folder for this library as a whole; constant string value is relative to BeanShell classpath and does *not* use OS-specific directory separator characters */
    static final String libResourcesPath = "/com/ixtenor/techserv/tsutil/data/";

    /**
     * Method to initialize the Rules Engine framework library for the currently-running rule process.  If the currently-running rule
     * has already been initialized, then this method simply returns the existing RuleContext for the currently-running rule process.
     * Otherwise, this method handles all necessary initialization of the new rule process and then returns the new RuleContext.
     * <pre>
     *     Example usage:
     *
     *     try
     *     {
     *         // Get object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     *         RulesEngineProfile ruleProfile = getRuleProfile();
     *
     *         // Pass information from the rule context into the Rule Framework library for general initialization
     *         RuleContext rc = ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion);
     *     }
     *     catch (Exception e)
     *     {
     *         postException(e);
     *     }
     * 		
     * 	   ... // normal script processing
     * </pre>
     * <pre>
     * 		NOTE: BeanShell scripts must *either* call ruleInit to initialize the rule framework library <i>or</i> they 
     * 			  must use the import() function to import a single class from the rule library.  A *require* of the 
     *            entire rule library will cause the rule framework library initialization to fail and the script will 
     *            not be able to use any rule framework methods.
     *            
     *            See the setApplicationBaseUrl documentation for an example of correct library import usage.  
     * </pre>
     *     
     * @param ruleProfile (required) object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     * @param ruleEngine (required) Rules Engine object passed in to the rule from the Rules Engine
     * @param ruleService (required) string representing the name of this rule's source code file (could be a java class file or a bsi script file)
     * @param ruleName (required) string representing the name of this rule, as entered on the Rule Settings form for this rule in the Rules Engine
     * @param ruleTag (required) string representing the internal Rules Engine tag name for this rule
     * @param ruleVersion (required) string representing the version of this rule, as entered by the rule developer in the Javadoc comment block for the rule
     * @param runRulesOnUpdates (optional; default=false) modifier for two basic behaviors (determined by the rule process type):
     * <br><br>
     * 			1) For {@link com.ixtenor.techserv.tsutil.RuleType#WORKFLOW} and {@link com.ixtenor.techserv.tsutil.RuleType#VALIDATION Validation/Restriction} 
     *          rules:  If set to <code>false</code>, then the rules engine framework will ensure that the rule is only 
     *                  invoked on New Matter events and when the <b>Enable update rules for all matters</b> flag is selected
     *                  on the Rules Settings form in the Rules Engine.
     *          <br><br>
     *          		If set to <code>true</code>, then the rules engine framework will ensure that the rule is invoked 
     *                  on New Matter events and whenever the <b>Enable update rules for all matters</b> flag is selected
     *                  on the Rules Settings form in the Rules Engine.
     *  <br><br>
     *     		2) For {@link com.ixtenor.techserv.tsutil.RuleType#ALERT Proactive Alert} rules:  If set to <code>false</code>, 
     *         		then the rules engine framework will ensure that the rule is only invoked on Invoice Imports and on 
     *         		Schedule events.
     *      <br><br>
     *     			If set to <code>true</code>, then the rules engine framework will ensure that the rule is invoked
     *          	on Invoice Imports, on Invoice deletions, on Invoice additions and updates, and on Schedule events.
     * @param allowRecursion (optional; default=false) boolean flag defining how recursive behavior will be handled if the rule makes 
     * 					                               an internal call to an updateInvoice, createInvoice, or deleteInvoice method,
     * 					                               and that call would cause the currently-running rule to be invoked again.
     * 	               The behavior exhibited will depend on whether running in BeanShell or Java mode.
     * <table border="1" cellpadding="10">
     * <tr>
     * <th>If this setting is:</th><th>Then in BeanShell mode...</th><th>Then in Java mode...</th></tr>
     * <tr>
     * <td valign="top">true</td><td>Rule <i>does</i> cause itself to
     * be invoked recursively.&nbsp;&nbsp;<b>Use this setting with great care</b>
     * but be aware that <b>this setting may be necessary under certain circumstances</b>.</td>
     * <td valign="top">Rule <i>does</i> cause itself to
     * be invoked recursively.&nbsp;&nbsp;<b>Use this setting with great care</b>
     * but be aware that <b>this setting may be necessary under certain circumstances</b>.</td>
     * </tr>
     * <tr>
     * <td valign="top">false</td>
     * <td valign="top">Rule <i>does not</i> cause itself to
     * be invoked recursively.&nbsp;&nbsp;Any internal rule recursion requests are silently ignored by
     * the BeanShell interpreter.&nbsp;&nbsp;</td>
     * <td valign="top">Rule <i>does</i> cause itself to
     * be invoked recursively.&nbsp;&nbsp;The <code>ruleInit</code> method raises an <code>RecursiveInvocationBlocked</code>
     * exception and then ceases rule execution.&nbsp;&nbsp;<b>The last line of executed code in a Java rule that sets this value to
     * false  <i>must</i> be the call to the <code>ruleInit</code> method</b>.</td>
     * </tr>
     * </table>
     * @return (required) {@link com.ixtenor.techserv.tsutil.RuleContext} object that records all relevant application-level information
     * that may be needed by the Rule Framework library
     * @throws Exception if an error occurs
     */
    public RuleContext ruleInit(RulesEngineProfile ruleProfile,
                                RulesEngine ruleEngine,
                                String ruleService,
                                String ruleName,
                                String ruleTag,
                                String ruleVersion,
                                boolean runRulesOnUpdates,
                                boolean allowRecursion) throws Exception
    {
        RuleContext rc = null;

        // The profile and engine are checked before either is used on the following lines.
        check(ruleProfile, "Rules Engine Profile");
        check(ruleEngine, "Rules Engine");

        // Get the LogicCreator from the Rules Engine
        LogicCreator logicCreator = ruleEngine.getLogicCreator();
        
        // Get AppLogger object used for all library trace logging
        AppLogger logger = ruleEngine.getLogger();
        
        //get option list from standard parameters before creating RuleContext w/ default log option values to prevent logging from starting in proper lib folder
        LogOptions logOptions = getLogOptionsFromStdParameters(ruleProfile, ruleEngine);
        
        // Determine the type of the current rule
        RuleType ruleType = SuiteUtil.getRuleTypeForEngine(ruleEngine);

        // Initialize application-specific context information for currently-executing rule (or reinitialize if already de-initialized)
        UserData userData = logicCreator.getUserData();
        // The profile's id is handed to RuleContext.create; the application-level entry point
        // passes null instead.
        Integer ruleDatabaseId = ruleProfile.getId();
               
        
        // All context setup, the recursion check and the validations happen inside this call. The
        // rule profile and profiling flag are attached only afterwards, so they are not on the
        // context while that setup runs. They are never attached when the call throws, as it does
        // for a blocked recursive invocation.
        rc = ruleInit(ruleEngine, logicCreator, userData, logOptions, logger, ruleService, ruleName, ruleTag, ruleVersion, ruleType, ruleDatabaseId, runRulesOnUpdates, allowRecursion);
 
  
        // Add the RulesEngineProfile object to the current RuleContext
        rc.setRuleProfile(ruleProfile);

        // Set a flag in the current RuleContext indicating application-level profiling state
        rc.setProfilingEnabled(isProfilingEnabled(ruleEngine));
                
        // Runs only under debug, since it fetches and casts the trigger item.
        if (Log.logDebug())
        {
            logUserFieldTriggerId();
        }
        
        // The mode is recomputed from the current trigger state on each call.
        Log.debug("Invocation Mode: " +  getInvocationMode(ruleType));

        return rc;
    }

    /**
     * Method to initialize the Rule Framework library for the currently-running rule process.  If the currently-running rule
     * has already been initialized, then this method simply returns the existing RuleContext for the currently-running rule process.
     * Otherwise, this method handles all necessary initialization of the new rule process and then returns the new RuleContext.
     * <pre>
     *     Example usage:
     *
     *     try
     *     {
     *         // Get the logic creator and user data objects from the eCounsel datalogic and datalogic library
     *         BaseLogic logic = getLogicCreator();
     *         UserData userData = logic.getUserData();
     *
     *         // Pass information from the rule context into the Rule Framework library for general initialization
     *         RuleContext rc = ruleInit(APP_SERVICE, APP_NAME, appVersion, logic, userData, logger);
     *     }
     *     catch (Exception e)
     *     {
     *         postException(e);
     *     }
     * 		
     * 	   ... // normal script processing
     * </pre>
     * <pre>
     * 		NOTE: BeanShell scripts must *either* call ruleInit to initialize the rule framework library <i>or</i> they 
     * 			  must use the import() function to import a single class from the rule library.  A *require* of the 
     *            entire rule library will cause the rule framework library initialization to fail and the script will 
     *            not be able to use any rule framework methods.
     *            
     *            See the setApplicationBaseUrl documentation for an example of correct library import usage.
     * </pre>
     *          
     * @param appService (required) string representing the name of the application's source code file (used as the rule service name)
     * @param appName (required) string representing the name of the user-interface application from which this method was called
     * @param appVersion (required) string representing the version of the user-interface application from which this method was called
     * @param logicCreator (required) {@link BaseLogic} object to initialize in the RuleContext, providing access to all data-related routines for the currently-logged-in user
     * @param userData (required) {@link UserData} object for the currently-logged-in user
     * @param logger (required) {@link AppLogger} object from the currently-executing business application
     * @return (required) {@link com.ixtenor.techserv.tsutil.RuleContext} object that records all relevant
     *         application-level information which may be needed by the Rule Framework library
     * @throws Exception if an error occurs
     */
    public RuleContext ruleInit(String appService,
                                String appName,
                                String appVersion,
                                LogicCreator logicCreator,
                                UserData userData,
                                AppLogger logger) throws Exception
    {
        // The application entry point has no rules engine, tag, rule type or database id. The tag
        // becomes "NoTag", and appName serves as both the rule name and the entry method on the
        // call stack. The length checks in doValidations are skipped because the engine is null.
        // Updates and recursion are both off.
        RuleContext rc = ruleInit(null, logicCreator, userData, logger, appService, appName, null, appVersion, null, false, false);
        
        return rc;
    }

    /**
     * Method to initialize the Rule Framework library for the currently-running rule process.  If the currently-running rule
     * has already been initialized, then this method simply returns the existing RuleContext for the currently-running rule process.
     * Otherwise, this method handles all necessary initialization of the new rule process and then returns the new RuleContext.
     * <pre>
     *     Example usage:
     *
     *     try
     *     {
     *         // Get object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     *         RulesEngineProfile ruleProfile = getRuleProfile();
     *
     *         // Pass information from the rule context into the Rule Framework library for general initialization
     *         RuleContext rc = ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion, runRulesOnUpdates);
     *     }
     *     catch (Exception e)
     *     {
     *         postException(e);
     *     }
     * 		
     * 	   ... // normal script processing
     * </pre>
     * <pre>
     * 		NOTE: BeanShell scripts must *either* call ruleInit to initialize the rule framework library <i>or</i> they 
     * 			  must use the import() function to import a single class from the rule library.  A *require* of the 
     *            entire rule library will cause the rule framework library initialization to fail and the script will 
     *            not be able to use any rule framework methods.
     *            
     *            See the setApplicationBaseUrl documentation for an example of correct library import usage.
     * </pre>
     *     
     * @param ruleProfile (required) object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     * @param ruleEngine (required) Rules Engine object passed in to the rule from the Rules Engine
     * @param ruleService (required) string representing the name of this rule's source code file (could be a java class file or a bsi script file)
     * @param ruleName (required) string representing the name of this rule, as entered on the Rule Settings form for this rule in the Rules Engine
     * @param ruleTag (required) string representing the internal Rules Engine tag name for this rule
     * @param ruleVersion (required) string representing the version of this rule, as entered by the rule developer in the Javadoc comment block for the rule
     * @param runRulesOnUpdates (optional; default=false) modifier for two basic behaviors (determined by the rule process type):
     * <br><br>
     * 			1) For {@link com.ixtenor.techserv.tsutil.RuleType#WORKFLOW} and {@link com.ixtenor.techserv.tsutil.RuleType#VALIDATION Validation/Restriction} 
     *          rules:  If set to <code>false</code>, then the rules engine framework will ensure that the rule is only 
     *                  invoked on New Matter events and when the <b>Enable update rules for all matters</b> flag is selected
     *                  on the Rules Settings form in the Rules Engine.
     *          <br><br>
     *          		If set to <code>true</code>, then the rules engine framework will ensure that the rule is invoked 
     *                  on New Matter events and whenever the <b>Enable update rules for all matters</b> flag is selected
     *                  on the Rules Settings form in the Rules Engine.
     *  <br><br>
     *     		2) For {@link com.ixtenor.techserv.tsutil.RuleType#ALERT Proactive Alert} rules:  If set to <code>false</code>, 
     *         		then the rules engine framework will ensure that the rule is only invoked on Invoice Imports and on 
     *         		Schedule events.
     *      <br><br>
     *     			If set to <code>true</code>, then the rules engine framework will ensure that the rule is invoked
     *          	on Invoice Imports, on Invoice deletions, on Invoice additions and updates, and on Schedule events.
     * @return (required) {@link com.ixtenor.techserv.tsutil.RuleContext} object that records all relevant application-level information
     * that may be needed by the Rule Framework library
     * @throws Exception if an error occurs
     */
    public RuleContext ruleInit(RulesEngineProfile ruleProfile,
                                RulesEngine ruleEngine,
                                String ruleService,
                                String ruleName,
                                String ruleTag,
                                String ruleVersion,
                                boolean runRulesOnUpdates) throws Exception
    {
        return ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion, runRulesOnUpdates, false);
    }

    /**
     * Method to initialize the Rule Framework library for the currently-running rule process.  If the currently-running rule
     * has already been initialized, then this method simply returns the existing RuleContext for the currently-running rule process.
     * Otherwise, this method handles all necessary initialization of the new rule process and then returns the new RuleContext.
     * <pre>
     *     Example usage:
     *
     *     try
     *     {
     *         // Get object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     *         RulesEngineProfile ruleProfile = getRuleProfile();
     *
     *         // Pass information from the rule context into the Rule Framework library for general initialization
     *         RuleContext rc = ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion);
     *     }
     *     catch (Exception e)
     *     {
     *         postException(e);
     *     }
     * 		
     * 	   ... // normal script processing
     * </pre>
     * <pre>
     * 		NOTE: BeanShell scripts must *either* call ruleInit to initialize the rule framework library <i>or</i> they 
     * 			  must use the import() function to import a single class from the rule library.  A *require* of the 
     *            entire rule library will cause the rule framework library initialization to fail and the script will 
     *            not be able to use any rule framework methods.
     *            
     *            See the setApplicationBaseUrl documentation for an example of correct library import usage.
     *  
     * </pre>
     *
     * @param ruleProfile (required) object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     * @param ruleEngine (required) Rules Engine object passed in to the rule from the Rules Engine
     * @param ruleService (required) string representing the name of this rule's source code file (could be a java class file or a bsi script file)
     * @param ruleName (required) string representing the name of this rule, as entered on the Rule Settings form for this rule in the Rules Engine
     * @param ruleTag (required) string representing the internal Rules Engine tag name for this rule
     * @param ruleVersion (required) string representing the version of this rule, as entered by the rule developer in the Javadoc comment block for the rule
     * @return (required) {@link com.ixtenor.techserv.tsutil.RuleContext} object that records all relevant application-level information
     * that may be needed by the Rule Framework library
     * @throws Exception if an error occurs
     */
    public RuleContext ruleInit(RulesEngineProfile ruleProfile,
                                RulesEngine ruleEngine,
                                String ruleService,
                                String ruleName,
                                String ruleTag,
                                String ruleVersion) throws Exception
    {
        return ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion, false);
    }

    /**
     * Method to de-initialize the rule framework library (flushing the current RuleContext), which ultimately results in setting the
     * current RuleContext to null.
     * <p>
     * <b>NOTE: This method must be invoked at most once, immediately before the rule terminates.&nbsp;&nbsp;
     * No other rule framework code and no code in the client/server application process should be executed after the call to ruleEnd.</b>
     * <p>
     * <b>This method must be called even if the rule posts an error message instead of completing successfully; it is recommended that
     * this call be placed within the <code>finally</code> portion of a <a href="http://download.oracle.com/javase/tutorial/essential/exceptions/finally.html">try-finally block</a>.</b></p>
     */
    public void ruleEnd()
    {
        // The finally always removes the current context, even when a cleanup step throws, so no
        // context outlives ruleEnd.
        try
        {
            // getRuleContext creates a context (logging a system error) when none exists. Calling
            // ruleEnd without a prior ruleInit therefore still runs the cleanup below against an
            // empty context before removing it.
            RuleContext rc = getRuleContext();
            if (rc != null)
            {
                // Handle both the rule configuration errors gathered during execution and possibly other unhandled errors that may be in the errors collection as well
                handleRuleConfigurationErrors();

                // Configuration errors are handled first, while logging and the property manager
                // are still in place. Temporary files are deleted next.
                deleteTemporaryFiles();
    
                String msg = "<<<<<< " + rc.getRuleName();
                Log.debug(msg);
                
                //reset custom parameter to state prior to ruleInit.
                Serializable oldValue = rc.get("ignoreTabReadOnly");
                // A null saved value means ruleInit found no value, so the parameter is removed
                // rather than written back. Any other saved value is restored as it was. An
                // invocation blocked as recursive saved nothing, so it leaves the outer rule's value.
                if(oldValue != null)
                {
                    putCustomParam("ignoreTabReadOnly", oldValue);
                }
                else if (!rc.abortingRecursiveInvocation())
                {
                    removeCustomParam("ignoreTabReadOnly");
                }
    
                // Reset the flag indicating the rule has finished running
                rc.setRuleRunning(false);
                // Log the amount of time this rule took to execute
                if (Log.logProfile())
                {
                    Long elapsedTime = System.currentTimeMillis() - rc.getRuleStartTime();
                    // "aborting" marks an invocation that ruleInit blocked as recursive.
                    String status = (!rc.abortingRecursiveInvocation()) ? "exiting" : "aborting";
                    Log.forcedTrace(Util.getCurrentMethod(), "Rule " + status + ", total time: " + elapsedTime + " ms");
                }

                // Objects are closed before Log.closeAll because closeObjectsOnExit logs each
                // close and any close failure.
                closeObjectsOnExit();

                // De-initialize and close all output streams being logged to and shutdown the logging framework
                Log.closeAll();

                // Log options are reset only after a normal run. An invocation aborted as
                // recursive leaves them as they are.
                if (!rc.abortingRecursiveInvocation())
                {
                    Log.resetLogOptions();
                }
            }
        }
        finally
        {
            // Removes the current context whether or not a context was found above.
            RuleContext.remove();
        }
    }

     /**
     * Method to reset the active LogicCreator after calling home() on expensive reports during forms creation
     */
    public void setLogicCreator(LogicCreator logicCreator)
    {
        // The argument must be a BaseLogic; any other LogicCreator fails with ClassCastException.
        getRuleContext().setLogicCreator((BaseLogic)logicCreator);
    }
    
    public String getInvocationMode(RuleType ruleType)
    {
        String retValue;
        
        // Invoice audit takes precedence, then scheduled. After that the first of insert, update
        // and delete that holds decides the mode.
        if (ruleType == RuleType.INVOICEAUDIT)
            retValue = "INVOICE AUDIT";
        else
        if (isScheduledRule()){
            retValue = "SCHEDULED";
        }
        else
        if (this.isInsert()){
            retValue = "INSERT";
        }
        else
        if (this.isUpdate()){
            retValue = "UPDATE";
        }
        else
        if (this.isDelete()){
            retValue = "DELETE";
        }
        else
        {
            retValue = "UNKNOWN";
        }
        
        return retValue;
        
    }

    // Always true in this class. The recursion flag stored by ruleInit therefore equals
    // allowRecursion, and the abort test depends only on that flag. If this returned false, the
    // stored flag would be false but the abort test could never fire, so recursive invocations
    // would run.
    public boolean rulesCanRecurse()
    {
        return true;
    }

    public static String getServerName()
    {
        // "<unknown>" is returned when the local host name cannot be resolved.
        String retValue = "<unknown>";

        try
        {
            retValue = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // Keep the default value
        }

        return retValue;
    }

    public static String getServerAddress()
    {
        // "<unknown>" is returned when the local host address cannot be resolved.
        String retValue = "<unknown>";

        try
        {
            retValue = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // Keep the default value
        }

        return retValue;
    }

    /**
     * Strips BeanShell and reflection wrapper exceptions to get at the underlying exception.
     */
    public static Throwable unwrapException(Throwable t)
    {
        // Each pass strips one TargetError or InvocationTargetException layer. For example, a
        // TargetError around an InvocationTargetException around a RuleError yields the RuleError.
        // A wrapper whose target is null is returned as is, and null input returns null.
        while (t != null && (t instanceof TargetError || t instanceof InvocationTargetException))
        {
            Throwable tmp = null;

            if (t instanceof TargetError)
            {
                tmp = ((TargetError) t).getTarget();
            }
            else if (t instanceof InvocationTargetException)
            {
                tmp = ((InvocationTargetException) t).getTargetException();
            }

            if (tmp == null)
            {
                break;
            }

            t = tmp;
        }

        return t;
    }

    public static Object getListDelimiter()
    {
        return getRuleContext().getListDelimiter();
    }

    /**
     * Sets the list delimiter (either a Pattern or a non-empty string) and returns the previous value.
     */
    public static Object setListDelimiter(Object newValue)
    {
        RuleContext rc = getRuleContext();
        Object retValue = rc.getListDelimiter();

        // A Pattern is stored as given, and any other non-null value is stored as its toString
        // text. Null, or a value whose text is empty, leaves the current delimiter unchanged. The
        // previous value is returned in every case so callers can restore it.
        if (newValue instanceof Pattern)
        {
            rc.setListDelimiter(newValue);
        }
        else if (newValue != null)
        {
            String strValue = newValue.toString();
            if (!isEmpty(strValue))
            {
                rc.setListDelimiter(strValue);
            }
        }

        return retValue;
    }

    public static Object putToRuleContext(String name, Object value)
    {
        return getRuleContext().put(name, value);
    }

    public static Object getFromRuleContext(String name)
    {
        return getRuleContext().get(name);
    }

    public static Object removeFromRuleContext(String name)
    {
        return getRuleContext().remove(name);
    }

    public static Stack<String> getRuleCallStack()
    {
        return getRuleContext().getRuleCallStack();
    }

    public static String getCurrentMethod()
    {
        String retValue = "<unknown>";

        // getRuleCallStack creates a context when none exists, so this never fails for lack of
        // one. An empty stack gives "<unknown>".
        if (!getRuleCallStack().isEmpty())
        {
            retValue = getRuleCallStack().peek();
        }

        return retValue;
    }

    /**
     * Builds a rule name of at most 50 characters, with the rule version (if any) appended.
     */
    public static String getStandardizedRuleName(String rawRuleName, String ruleVersion)
    {
        StringBuilder retValue = new StringBuilder();

        rawRuleName = trimToEmpty(rawRuleName);
        ruleVersion = trimToEmpty(ruleVersion);

        if (isEmpty(rawRuleName))
        {
            // A blank name gets a fixed placeholder, and the placeholder is subject to the same
            // truncation.
            rawRuleName = "THIS RULE HAS NO NAME";
        }

        int maxTextLen = 50;
        // Room is kept for a space plus the version. Version "1.2" leaves 50 - 4 = 46 characters,
        // so a 60-character name is cut to 46 and the result is exactly 50 characters. A version
        // of 50 or more characters makes the limit negative, and substring then throws
        // StringIndexOutOfBoundsException for any name.
        if (ruleVersion.length() > 0)
        {
            maxTextLen -= ruleVersion.length() + 1;
        }

        if (rawRuleName.length() > maxTextLen)
        {
            rawRuleName = rawRuleName.substring(0, maxTextLen);
        }

        retValue.append(rawRuleName);

        if (ruleVersion.length() > 0)
        {
            retValue.append(" " + ruleVersion);
        }

        return retValue.toString();
    }

    /**
     * Builds a rule description of at most 255 characters, with the list of required libraries (if any) appended.
     */
    public static String getStandardizedRuleDescription(String rawRuleDesc, String ruleVersion, String[] libsRequired)
    {
        StringBuilder retValue = new StringBuilder();

        rawRuleDesc = trimToEmpty(rawRuleDesc);
        ruleVersion = "";

        int maxTextLen = 255;
        if (ruleVersion.length() > 0)
        {
            maxTextLen -= ruleVersion.length() + 1;
        }

        String libText = "";
        // The library text is built first so its length can be taken out of the 255-character
        // budget. For {"a.jar", "b.jar"}, Arrays.toString gives "[a.jar, b.jar]" and the regex
        // strips the brackets. The text then becomes a space, two newLine() values and "(Required
        // libraries: a.jar, b.jar)". Square brackets inside a library name are stripped as well.
        if (!isEmpty(libsRequired))
        {
            libText = " " + newLine() + newLine() + "(Required libraries: "
                    + Arrays.toString(libsRequired).replaceAll("[\\[\\]]", "") + ")";
            maxTextLen -= libText.length();
        }

        // Only the description is shortened, through Text.textEllipsis, so the library text is
        // always appended whole.
        if (rawRuleDesc.length() > maxTextLen)
        {
            rawRuleDesc = Text.textEllipsis(rawRuleDesc, maxTextLen);
        }

        retValue.append(rawRuleDesc);

        if (ruleVersion.length() > 0)
        {
            retValue.append(" " + ruleVersion);
        }

        if (libText.length() > 0)
        {
            retValue.append(libText);
        }

        return retValue.toString();
    }

    public static String getStandardizedRuleDescription(String rawRuleDesc, String ruleVersion)
    {
        return getStandardizedRuleDescription(rawRuleDesc, ruleVersion, null);
    }

    // Returns the same text as libPkgPrefix; the two must change together.
    public static String getLibPkgPrefix()
    {
        return "com.ixtenor.techserv.tsutil.";
    }

    // Returns the same text as libResourcesPath; the two must change together.
    public static String getLibResourcesPath()
    {
        return "/com/ixtenor/techserv/tsutil/data/";
    }

    /**
     * Returns the current RuleContext, creating a new one if none exists.
     */
    public static RuleContext getRuleContext()
    {
        RuleContext retValue = null;

        try
        {
            // A ClassCastException from getCurrent is logged and treated as no context, so a fresh
            // context is created below.
            retValue = RuleContext.getCurrent();
        }
        catch (ClassCastException e)
        {
            Log.exception(e);
        }

        // Every static accessor that goes through this method creates a context as a side effect
        // when none exists. getRuleType, getLogOptions, getConfigFolder, getPropertyMgr and
        // setBshInterpreter test hasRuleContext first to avoid that.
        if (retValue == null)
        {
            Log.systemError("Util.getRuleContext(): !!!! NO CURRENT RULE CONTEXT FOUND; CREATING ONE !!!!");
            retValue = RuleContext.create();
        }

        return retValue;
    }

    public static boolean hasRuleContext()
    {
        return RuleContext.hasRuleContext();
    }

    public static boolean isIgnoredException(Throwable e)
    {
        boolean retValue = false;

        // Wrappers are removed first, so a RecursiveInvocationBlocked raised inside a BeanShell or
        // reflective call is still recognised. Null also counts as ignorable.
        e = unwrapException(e);

        if (e == null)
        {
            retValue = true;
        }
        else if (e instanceof RecursiveInvocationBlocked)
        {
            retValue = true;
        }

        return retValue;
    }

    // Returns false when there is no property manager.
    public static boolean forbidConsoleCapture()
    {
        return (getPropertyMgr() == null) ? false : getPropertyMgr().forbidConsoleCapture();
    }

    public static String replaceSqlTokens(String sql)
    {
        return replaceSqlTokens(sql, getTablePrefix());
    }

    /**
     * Replaces the table qualifier token ":TQ:" in the given SQL with the given prefix.
     */
    public static String replaceSqlTokens(String sql, String prefix)
    {
        if (prefix == null)
        {
            prefix = "";
        }

        if (!isEmpty(sql))
        {
            // Every ":TQ:" occurrence is replaced literally, since String.replace does not use a
            // regex. ":TQ:matter" with prefix "dbo." gives "dbo.matter", and a null prefix simply
            // removes the token.
            sql = sql.replace(":TQ:", prefix);
        }

        return sql;
    }

    public static String escapeSqlString(String sql)
    {
        if (!isEmpty(sql))
        {
            // Each single quote is doubled, as SQL string literals require: "it's" becomes
            // "it''s". Nothing else is changed.
            sql = sql.replace("'", "''");
        }

        return sql;
    }

    /**
     * Returns the difference between the scaled target value and the sum of the scaled property values of the given objects.
     */
    public static BigDecimal getRoundingError(BigDecimal targetValue, int numDecimals, Object[] objects, String property) throws RuleError
    {
        BigDecimal retValue = null;

        Log.beginLibTrace();
        try
        {
            check(targetValue, "Target Sum");
            check(objects, "Object array");
            check(property, "Object property");
            check(numDecimals >= 0, "Number of decimals must be a non-negative integer");

            BigDecimal total = BigDecimal.ZERO;

            Log.debug("Unscaled target sum: " + targetValue.toPlainString());
            // The target and each value are rounded HALF_UP to numDecimals before summing, so the
            // result is the error introduced by rounding the parts. Example: target 10 with 2
            // decimals and values 3.333, 3.333, 3.333. Each value becomes 3.33, the total is 9.99
            // and the error is 0.01. A target of 10.004 is first scaled to 10.00.
            targetValue = targetValue.setScale(numDecimals, RoundingMode.HALF_UP);
            Log.debug("Scaled target sum: " + targetValue.toPlainString());

            if (!isEmpty(objects))
            {
                Log.debug("Calculating sum of objects");
            }
            else
            {
                Log.debug("Object array is empty; sum is zero");
            }

            int i = 0;
            // An empty array gives a total of zero, so the error equals the scaled target. A null
            // property value, or one Convert.toBigDecimal cannot convert, stops the whole
            // calculation with a RuleError.
            for (Object object : objects)
            {
                i++;

                Object value = BeanUtils.getProperty(object, property);
                if (value == null)
                {
                    throw new RuleError("Unable to get property \"" + property + "\" for object");
                }

                BigDecimal bdValue = Convert.toBigDecimal(value);
                if (bdValue == null)
                {
                    throw new RuleError("Unable to convert property \"" + property + "\" to a decimal number");
                }

                Log.debug("Unscaled value " + i + ": " + bdValue.toPlainString());
                bdValue = bdValue.setScale(numDecimals, RoundingMode.HALF_UP);
                Log.debug("Scaled value " + i + ": " + bdValue.toPlainString());

                total = total.add(bdValue);
            }

            Log.debug("Calculated sum: " + total.toPlainString());

            retValue = targetValue.subtract(total);
            Log.debug("Rounding Error: " + retValue.toPlainString());

            return retValue;
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
    }

    public static BigDecimal getRoundingError(BigDecimal targetValue, int numDecimals, Collection objects, String property) throws RuleError
    {
        // The collection must be non-null, because toArray runs before the checks in the array
        // overload.
        return getRoundingError(targetValue, numDecimals, objects.toArray(new Object[0]), property);
    }

    /**
     * Applies the rounding error (if any) to the first object's property and returns the rounding error.
     */
    public static BigDecimal fixRoundingError(BigDecimal targetValue, int numDecimals, Object[] objects, String property, BigDecimal maxError) throws Exception
    {
        BigDecimal retValue = null;

        Log.beginLibTrace();
        try
        {
            // A null maxError means no limit. A zero or negative limit is rejected before any work
            // is done.
            if (maxError != null && maxError.compareTo(BigDecimal.ZERO) <= 0)
            {
                throw new RuleError("Maximum rounding fix must be a positive number.");
            }

            BigDecimal roundingError = getRoundingError(targetValue, numDecimals, objects, property);
            if (roundingError == null)
            {
                throw new RuleError("Rounding error calculation failed");
            }

            if (roundingError.compareTo(BigDecimal.ZERO) != 0)
            {
                Log.debug("Rounding fix necessary; Difference is " + roundingError);

                // The absolute error is compared, so a limit of 0.005 rejects both +0.01 and
                // -0.01.
                if (maxError != null && roundingError.abs().compareTo(maxError) > 0)
                {
                    throw new RuleError("Rounding error exceeds maximum allowed correction; Fix is not applied");
                }

                // The whole correction goes to the first element, so at least one element is
                // needed whenever the error is non-zero. In the getRoundingError example, 3.333
                // becomes 3.33 + 0.01 = 3.34. The other elements keep their unscaled 3.333, so
                // only their rounded values sum to the target.
                Object object = objects[0];
                BigDecimal oldValue = Convert.toBigDecimal(BeanUtils.getProperty(object, property));
                BigDecimal newValue = oldValue.setScale(numDecimals, RoundingMode.HALF_UP);
                newValue = newValue.add(roundingError);
                BeanUtils.setSimpleProperty(object, property, newValue);

                Log.debug("Value of first element changed from " + oldValue.toPlainString() + " to " + newValue.toPlainString());
            }
            else
            {
                Log.debug("No rounding fix necessary");
            }

            // The error found before the fix is returned, not the remaining difference, which is
            // zero after a fix.
            retValue = roundingError;
        }
        finally
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    public static BigDecimal fixRoundingError(BigDecimal targetValue, int numDecimals, Collection objects, String property, BigDecimal maxError) throws Exception
    {
        return fixRoundingError(targetValue, numDecimals, objects.toArray(new Object[0]), property, maxError);
    }

    public static RuleErrorList getRuleConfigurationErrors()
    {
        RuleErrorList retValue = null;
        RuleContext rc = getRuleContext();

        if (rc != null)
        {
            retValue = rc.getRuleConfigurationErrors();
        }

        return retValue;
    }

    public static boolean hasRuleConfigurationErrors()
    {
        return !isEmpty(getRuleConfigurationErrors());
    }

    public static void addRuleConfigurationError(Object error)
    {
        RuleContext rc = getRuleContext();

        if (rc != null)
        {
            rc.addRuleConfigurationError(error);
        }
    }

    public static String getClientName() throws RuleConfigurationError
    {
        String retValue = null;
        PropertyMgr pm = getPropertyMgr();

        if (pm != null)
        {
            retValue = pm.clientName();
        }

        // A missing property manager and an empty client name both give "(unknown)".
        if (isEmpty(retValue))
        {
            retValue = "(unknown)";
        }

        return retValue;
    }

    public static Set<File> getTemporaryFiles()
    {
        return getRuleContext().getTemporaryFiles();
    }

    public static void addTemporaryFile(File file)
    {
        getRuleContext().addTemporaryFile(file);
    }

    public static Collection<Closeable> getObjectsToClose()
    {
        return getRuleContext().getObjectsToClose();
    }

    public static void registerObjectToClose(Closeable closeable)
    {
        getRuleContext().registerObjectToClose(closeable);
    }

    public static String getRuleSupportLibraryJarName()
    {
        // The version in this name also appears in ruleInit's entry log message; keep the two in
        // step.
        return "tsutil-7.20.jar";
    }

    public static String getClientEnvironment() throws RuleConfigurationError
    {
        String retValue = null;
        PropertyMgr pm = getPropertyMgr();

        if (pm != null)
        {
            retValue = pm.clientEnvironment();
        }

        // A missing property manager and an empty environment both give "(unknown)".
        if (isEmpty(retValue))
        {
            retValue = "(unknown)";
        }

        return retValue;
    }

    /**
     * Returns the index of the given method of the given class in the current thread's stack trace, or -1 if not found.
     */
    static int getStackOffset(Class<?> clazz, String methodName)
    {
        int retValue = -1;

        if (clazz != null && !isEmpty(methodName))
        {
            String className = clazz.getName();
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

            // The innermost matching frame wins. The class is matched by its binary name, as the
            // stack names it, so nested classes ('$') match too.
            for (int i = 0; i < stackTrace.length; i++)
            {
                StackTraceElement ste = stackTrace[i];
                if (ste.getClassName().equals(className) && ste.getMethodName().equals(methodName))
                {
                    retValue = i;
                    break;
                }
            }

            if (retValue == -1)
            {
                Log.systemError("Unable to find method in stack: " + clazz + "." + methodName);
            }
        }

        return retValue;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// PROTECTED METHODS ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    protected RuleContext ruleInit(RulesEngine ruleEngine, 
                                LogicCreator logicCreator, 
                                UserData userData, 
                                LogOptions logOptions,
                                AppLogger logger, 
                                String ruleService, 
                                String ruleName, 
                                String ruleTag, 
                                String ruleVersion,
                                RuleType ruleType, 
                                Integer ruleDatabaseId, 
                                boolean runRulesOnUpdates, 
                                boolean allowRecursion) throws Exception

    {
        boolean initOk = false;

        // A blank tag is replaced before the context is created, because the tag is one of the
        // values handed to RuleContext.create.
        if (isEmpty(ruleTag))
        {
            ruleTag = "NoTag";
        }

        // The context is created outside the try because the finally block reads it. If creation
        // itself throws, none of the completion messages is logged.
        RuleContext rc = RuleContext.create(ruleTag, ruleType, ruleDatabaseId);
        
        // Without a standard log options parameter, and always on the application path, the
        // context keeps its default log options.
        if(logOptions != null)
        {
            rc.setLogOptions(logOptions);
        }

        try
        {
            rc.setRuleName(isEmpty(ruleName) ? "NoRuleName" : ruleName);
            rc.setRuleVersion(isEmpty(ruleVersion) ? "NoVersion" : ruleVersion);
            rc.setRuleEngine(ruleEngine);

            // One argument sets the update behavior for alert, validation and workflow rules
            // alike.
            rc.setInvokeAlertRulesOnUpdates(runRulesOnUpdates);
            rc.setInvokeValidationRulesOnUpdates(runRulesOnUpdates);
            rc.setInvokeWorkflowRulesOnUpdates(runRulesOnUpdates);

            rc.setRuleType(ruleType);

            // Initialize current rule call stack with main method for rule type
            // Use rule name as main method when no rule type is given
            String entryMethod = (ruleType != null) ? getMainMethodForType(ruleType) : ruleName;

            // An empty entry method leaves the call stack empty, and getCurrentMethod then reports
            // "<unknown>". This happens for rule types that have no case in getMainMethodForType.
            if (!isEmpty(entryMethod))
            {
                rc.getRuleCallStack().push(entryMethod);
            }

            // This flag is set using a separate method so that it can only be set, not reset, from the outside
            // This is both the BeanShell and Java rule library interface.
            rc.setAllowRuleToRecurse(rulesCanRecurse() ? allowRecursion : false);

            // This check runs after the name, version, engine and type are already on the context.
            // A failure here leaves a partly filled context, and the finally block logs a failed
            // initialization.
            if (isEmpty(ruleService))
            {
                throw new RuleError("Rule Service Name is null or empty");
            }

            rc.setRuleClassName(ruleClassName(ruleService));
            // BeanShell mode depends only on a case-insensitive ".bsi" suffix on the service name.
            // "Rule.BSI" runs in BeanShell mode; "Rule.java" and "Rule" run in Java mode.
            rc.setBeanShellMode(ruleService.toLowerCase().endsWith(".bsi"));

            check(logger, "App Logger");
            rc.setLogger(logger);

            check(userData, "User Data");
            rc.setUserData(userData);

            // The cast requires a BaseLogic; any other LogicCreator fails here with
            // ClassCastException after the engine and flags are already set.
            rc.setLogicCreator((BaseLogic)logicCreator);
            
            // Set a flag in the current RuleContext indicating that we're inside a rule (so nested rules can be disabled instead of silently returning results or failures!)
            // If the rule is already logged as running, abort this nested invocation immediately
            boolean ruleIsAlreadyRunning = rc.isRuleRunning();
            
            // The previous running state is read on the line above, before this set. Reading it
            // afterwards would make every invocation look recursive. The flag is set even for an
            // invocation that is about to be blocked, and ruleEnd sets it back to false.
            rc.setRuleRunning(true);
            
            // rulesCanRecurse() returns true here, so the abort fires exactly when the context
            // already shows a running rule and allowRecursion was false. The aborting flag is set
            // before the throw. That way the finally block below, ruleEnd's profile line and
            // ruleEnd's log-option reset all treat this call as an aborted recursion rather than a
            // failure.
            if (ruleIsAlreadyRunning && rulesCanRecurse() && !rc.allowRuleToRecurse())
            {
                rc.setAbortingRecursiveInvocation(true);
                // isIgnoredException treats this exception as ignorable, even when it arrives
                // wrapped in a TargetError or InvocationTargetException.
                throw new RecursiveInvocationBlocked(rc.getRuleName());
            }

            // Initialize properties loading and set the effective config folder from the Paths class
            rc.setConfigFolder(Paths.defaultConfigFolder());
            // Properties are loaded only when the context has a property manager, and only after
            // the config folder is set.
            if (rc.getPropertyMgr() != null)
            {
                rc.getPropertyMgr().loadDefaultProperties();
            }
            
            Log.debug("Effective config folder: " + rc.getConfigFolder());

            // Log a message indicating that we're now inside this rule's logic (valuable when using a text log with log support debug enabled; allows distinguishing internal log messages from rule-specific log messages)
            String msg = ">>>>>> " + rc.getRuleName() + "; Rule Version: " + rc.getRuleVersion() + "; RSL Version: " + "7.20";
            // The library version in this message also appears in getRuleSupportLibraryJarName;
            // keep the two in step.
            Log.debug(msg);

            Log.debug("Run Rules On Update: " + runRulesOnUpdates);
            // Logs the requested flag, not the stored one, which also depends on rulesCanRecurse.
            Log.debug("Allow Rule Recursion: " + allowRecursion);

            // Save the custom parameter's current value so ruleEnd can restore it
            rc.put("ignoreTabReadOnly", getCustomParam("ignoreTabReadOnly"));
            // The pre-init value must be stored in the context first, on the line above. Swapping
            // the two lines would save "true", and ruleEnd would then leave the parameter at
            // "true" after the rule.
            putCustomParam("ignoreTabReadOnly", "true");
            // Validation runs after the recursion check and after the custom parameter is set. A
            // blocked recursion therefore never reaches it, and a validation failure leaves the
            // parameter at "true" until ruleEnd restores it.
            doValidations(rc);

            // Log various debugging information (if needed) about this rule
            if (Log.logDebug())
            {
                // The engine dump is skipped for scheduled rules, even in debug.
                if (!isScheduledRule())
                {
                    ObjectLogger.logObject(ruleEngine);
                }
            }

            logSystemProperties();
            logSystemEnvironment();
            logJavaClasspath();

            // Log information about server machine and current database connection
            if (Log.logDebug())
            {
                logDbAndHostInfo();
            }
            
            // Indicate that this rule interface library initialization was successful
            initOk = true;
        }
        finally
        {
            // Indicate that this rule interface library initialization was either successful or unsuccessful
            if (rc.abortingRecursiveInvocation())
            {
                // The abort case is tested first because a blocked recursion also leaves initOk
                // false.
                Log.debug("Ignoring recursive rule invocation");
            }
            else if (initOk)
            {
                Log.debug("Rule framework library initialization complete");
            }
            else
            {
                Log.debug("Rule framework library initialization failed");
            }
        }

        return rc;
    }

    protected RuleContext ruleInit(RulesEngine ruleEngine, 
                                LogicCreator logicCreator, 
                                UserData userData, 
                                AppLogger logger, 
                                String ruleService, 
                                String ruleName, 
                                String ruleTag, 
                                String ruleVersion,
                                RuleType ruleType, 
                                boolean runRulesOnUpdates, 
                                boolean allowRecursion) throws Exception
    {

        // This path passes no log options and no database id, so the context keeps its default log
        // options.
        RuleContext rc = ruleInit(ruleEngine, logicCreator, userData, null, logger, ruleService, ruleName, ruleTag, ruleVersion, ruleType, null, runRulesOnUpdates, allowRecursion);
        
        return rc;

    }    
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// PRIVATE METHODS /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private static void logDbAndHostInfo()
    {
        Log.info("######### Server Info #########");
        Log.info("Server: " + getServerName());
        Log.info("Server IP: " + getServerAddress());
        DatabaseInfo dbi = getDbInfo();
        if (dbi != null)
        {
            Log.info("######### Database Info #########");
            Log.info("Display Name: " + dbi.getDisplayName());
            Log.info("Is Datasource: " + dbi.getDatasource());
            Log.info("Datasource Name: " + dbi.getDatasourceName());
            Log.info("URL: " + dbi.getUrl());
            Log.info("Driver: " + dbi.getDriver());
            Log.info("Host: " + dbi.getHost());
            Log.info("Port: " + dbi.getPort());
            Log.info("Catalog: " + dbi.getCatalog());
            Log.info("Db Number: " + dbi.getDbNum());
            Log.info("Table Qualifier: " + dbi.getTableQualifier());
        }
        UserData ud = getUserData();
        if (ud != null)
        {
            Log.info("Login Name: " + ud.getLoginName());
            Log.info("User ID: " + ud.getUserID());
            Log.info("Full Name: " + ud.getUserFullName());
            Log.info("Entity Name: " + ud.getUserEntityName());
            Log.info("Login Name: " + ud.getLoginName());
        }
    }

    private void logUserFieldTriggerId()
    {
        RuleContext rc = getRuleContext();
        if (rc != null)
        {
            String triggerTable = trimToEmpty(rc.getTriggerTable());
            if (triggerTable.equalsIgnoreCase("USERFIELD"))
            {
                // On delete the original item is logged, otherwise the new one. Both are cast to
                // UserField, which relies on the trigger table being USERFIELD.
                UserField uf = (UserField)((isDelete()) ? getOriginalItem() : getNewItem());
                Log.info("####### UserField Info ########");
                Log.info("UserField Trigger Id: " + uf.getUserFieldProfile_id() + " (" + uf.getDescription() + ")");
            }
        }
    }

    // Name, tag and version must be non-empty in every mode. The length limits apply only when a
    // rules engine is set on the context.
    private static void doValidations(RuleContext rc) throws RuleError
    {
        // Validate rule name
        if (isEmpty(rc.getRuleName()))
        {
            throw new RuleError("Rule Name is null or empty");
        }

        // Validate rule tag
        if (isEmpty(rc.getRuleTag()))
        {
            throw new RuleError("Rule Tag is null or empty");
        }

        // Validate rule version
        if (isEmpty(rc.getRuleVersion()))
        {
            throw new RuleError("Rule Version is null or empty");
        }

        // Only validate lengths when running inside the Rules Engine
        if (rc.getRuleEngine() != null)
        {
            // Validate rule name length (max of 50 characters)
            String ruleName = rc.getRuleName();
            // The 50-character limit matches the one getStandardizedRuleName builds to, so names
            // it produces pass this check.
            if (ruleName.length() > 50)
            {
                throw new RuleError("Rule Name \"" + ruleName + "\" is too long; Maximum is " + 50 + " characters.");
            }

            // Validate rule tag length (max of 20 characters)
            String ruleTag = rc.getRuleTag();
            // The default tag "NoTag" is well inside this 20-character limit.
            if (ruleTag.length() > 20)
            {
                throw new RuleError("Rule Tag \"" + ruleTag + "\" is too long; Maximum is " + 20 + " characters.");
            }
        }
    }

    private void deleteTemporaryFiles()
    {
        Log.beginLibTrace();
        try
        {
            Collection<File> files = getTemporaryFiles();
            if (!Util.isEmpty(files))
            {
                Log.debug("Temporary files registered for deletion: " + files.size());
                // Files registered with addTemporaryFile are deleted here, at rule end.
                FileUtil.deleteFiles(files);
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    private void closeObjectsOnExit()
    {
        Log.beginLibTrace();
        try
        {
            Collection<Closeable> objects = getObjectsToClose();
            if (!Util.isEmpty(objects))
            {
                Log.debug("Objects registered to be closed: " + objects.size());
                int i = 0;
                for (Closeable obj : objects)
                {
                    // Null entries are skipped. An IOException from one close is logged and the
                    // remaining objects are still closed. The counter counts only non-null
                    // entries, so with nulls present the last number shown is below the total.
                    if (obj != null)
                    {
                        String typeName = obj.getClass().getSimpleName();
                        try
                        {
                            Log.debug("Closing object " + ++i + "/" + objects.size() + ": " + typeName);
                            obj.close();
                        }
                        catch (IOException e)
                        {
                            Log.error("Exception closing object of class " + typeName);
                            Log.exception(e);
                        }
                    }
                }
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    private void handleRuleConfigurationErrors()
    {
        Log.beginLibTrace();
        try
        {
            // Validate and fetch the current RuleContext (return immediately if no current context found)
            RuleContext rc = getRuleContext();
            if (rc == null)
            {
                return;
            }

            // Validate and fetch the current PropertyMgr (return immediately if no current PropertyMgr found)
            PropertyMgr pm = rc.getPropertyMgr();
            // Without a property manager, the collected errors are neither logged nor emailed.
            if (pm == null)
            {
                return;
            }

            RuleErrorList errors = rc.getRuleConfigurationErrors();

            if (isEmpty(errors))
            {
                return;
            }

            // Let the configuration manager (if any) handle the errors first
            if (getConfigurationMgr() != null)
            {
                // The configuration manager may consume some or all of the errors. Only what it
                // returns is logged and emailed.
                errors = getConfigurationMgr().handleRuleConfigurationErrors(errors);
            }

            // Assuming we have some rule configuration or unhandled errors collection still,
            // log them and notify the global to admin
            if (isEmpty(errors))
            {
                return;
            }

            for (String error : errors.getUniqueMessages())
            {
                Log.error("Rule Configuration Error: " + error);
            }

            try
            {
                // Always send email alert to global to admin for rule configuration errors
                RuleAdminErrorsEmail email = new RuleAdminErrorsEmail(errors);
                // A failure to send is logged and swallowed, so ruleEnd continues with its
                // cleanup.
                email.send();
            }
            catch (Exception e)
            {
                Log.exception(e);
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }
        
    /**
     * Collects Parameters based on configuration of RulesEngine parameters to obtain the LogOptions represented by the Standard Log Options Parameter. 
     * @param ruleProfile (required) object representing the Rule Settings form data entered by the user when configuring this rule in the Rules Engine
     * @param ruleEngine (required) Rules Engine object passed in to the rule from the Rules Engine
     * 
     *  @return (optional) {@link com.ixtenor.techserv.tsutil.LogOptions} - null if no Standard Log Options Parameter  defined.
    */
    private LogOptions getLogOptionsFromStdParameters(RulesEngineProfile ruleProfile, RulesEngine ruleEngine)  throws Exception
    {
        // A throwaway context with a fixed tag lets parameter loading run before the rule's own
        // context exists. The options are read back from that context, not from the ParameterMgr.
        // The context is removed in the finally even when loading throws, and null is returned
        // when the standard log options parameter is not set.
        LogOptions retValue = null;
        
        String dummyRuleTag = "getLogOptionsFromStdParameters";
      
        //create temp rule context
        RuleContext rc = RuleContext.create(dummyRuleTag, null, null);

        try
        {
                ParameterMgr tmp = new ParameterMgr();

                tmp.loadParameters(ruleProfile, ruleEngine, isScheduledRule(ruleProfile));
                if (tmp.isLogOptionsParameterSet())
                {
                    retValue = rc.getLogOptions();
                }
        }
        finally
        {   
            RuleContext.remove(rc);
        }
        
        return retValue;
    }

    private String getMainMethodForType(RuleType ruleType)
    {
        String retValue = null;

        // Alert, validation and workflow rules map to fixed entry method names. Invoice audit and
        // the two mapper script types use the enum constant's own text, and any other type gets
        // null. A null ruleType would throw NullPointerException on the switch; ruleInit tests for
        // null before calling.
        switch (ruleType)
        {
            case ALERT:
                retValue = "createAlerts";
                break;
            case VALIDATION:
                retValue = "validate";
                break;
            case WORKFLOW:
                retValue = "execute";
                break;
            case INVOICEAUDIT:
            case EXPORTMAPPERSCRIPT:
            case IMPORTMAPPERSCRIPT:
                retValue = ruleType.toString();
                break;
            default:
                break;
        }

        return retValue;
    }

    private void logSystemProperties() throws RuleConfigurationError
    {
        List<String> keys = null;

        // With the option off, five common properties are still logged, without the header.
        if (getPropertyMgr() != null && getPropertyMgr().logSystemProperties())
        {
            Log.info("####### System Properties #######");
            keys = new ArrayList<String>((Collection) System.getProperties().keySet());
        }
        else
        {
            // Log at least the most common system properties (useful for debugging)
            String[] defaultKeys =
                    {
                            "java.version",
                            "java.vm.name",
                            "os.arch",
                            "os.name",
                            "os.version"
                    };
            keys = Arrays.asList(defaultKeys);
        }

        if (keys != null)
        {
            // Keys are sorted so the logged order is the same from run to run.
            Collections.sort(keys);
            for (String key : keys)
            {
                Log.info(key + "=\"" + System.getProperties().get(key) + "\"");
            }
        }
    }

    private void logSystemEnvironment() throws RuleConfigurationError
    {
        List<String> keys = null;

        // Log sorted list of system environment variables, if option is enabled
        if (getPropertyMgr() != null && getPropertyMgr().logSystemEnvironment())
        {
            Log.info("####### System Environment #######");
            keys = new ArrayList<String>(System.getenv().keySet());
        }

        // Nothing is logged when the option is off.
        if (keys != null)
        {
            Collections.sort(keys);
            for (String key : keys)
            {
                Log.info(key + "=\"" + System.getenv().get(key) + "\"");
            }
        }
    }

    private void logJavaClasspath() throws RuleConfigurationError
    {
        if (getPropertyMgr() != null && getPropertyMgr().logJavaClasspath())
        {
            Log.info("######### Java Classpath ########");
            ClasspathLogger.logClasspath();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    /////////// PASSTHROUGHS TO ObjectUtil.java LIBRARY (STATIC METHODS) ///////////
    ////////////////////////////////////////////////////////////////////////////////
    public static boolean isEmpty(Object obj)
    {
        return com.ixtenor.techserv.tsutil.ObjectUtil.isEmpty(obj);
    }


    public static String toString(Object obj)
    {
        return com.ixtenor.techserv.tsutil.ObjectUtil.toString(obj);
    }


    public static boolean equals(Object o1, Object o2)
    {
        return com.ixtenor.techserv.tsutil.ObjectUtil.equals(o1, o2);
    }


    public static boolean areEqual(Object o1, Object o2)
    {
        return com.ixtenor.techserv.tsutil.ObjectUtil.areEqual(o1, o2);
    }


    public static boolean isSubclassOf(Class child, Class parent)
    {
        return com.ixtenor.techserv.tsutil.ObjectUtil.isSubclassOf(child, parent);
    }


    public static String getClassName(Object obj)
    {
        return com.ixtenor.techserv.tsutil.ObjectUtil.getClassName(obj);
    }


    ////////////////////////////////////////////////////////////////////////////////
    /////////// PASSTHROUGHS TO StringUtil.java LIBRARY (STATIC METHODS) ///////////
    ////////////////////////////////////////////////////////////////////////////////
    public static Pattern newLinePattern()
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.newLinePattern();
    }

    public static String trimToEmpty(String s)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.trimToEmpty(s);
    }


    public static String trimToNull(String s)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.trimToNull(s);
    }


    public static String newLine()
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.newLine();
    }


    public static String newLineRegex()
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.newLineRegex();
    }


    public static boolean isNumeric(String str)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isNumeric(str);
    }


    public static boolean isInteger(String value)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isInteger(value);
    }


    public static boolean isPositiveInteger(String value)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isPositiveInteger(value);
    }


    public static boolean isNonNegativeInteger(String value)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isNonNegativeInteger(value);
    }


    public static boolean isDecimal(String value)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isDecimal(value);
    }


    public static boolean isPositiveDecimal(String value)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isPositiveDecimal(value);
    }


    public static String concatenate(String[] strings, String separator)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.concatenate(strings, separator);
    }


    public static boolean areEqualIgnoreCase(String s1, String s2)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.areEqualIgnoreCase(s1, s2);
    }


    public static boolean isValidDecimalFormatPattern(String format)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.isValidDecimalFormatPattern(format);
    }


    public static String resourceToString(Class<?> clazz, String resourcePath) throws IOException
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.resourceToString(clazz, resourcePath);
    }


    public static String resourceToString(Class<?> clazz, String resourcePath, String lineTerminator) throws IOException
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.resourceToString(clazz, resourcePath, lineTerminator);
    }


    public static boolean startsWithIgnoreCase(String string, String prefix)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.startsWithIgnoreCase(string, prefix);
    }


    public static boolean endsWithIgnoreCase(String string, String suffix)
    {
        return com.ixtenor.techserv.tsutil.text.StringUtil.endsWithIgnoreCase(string, suffix);
    }

    public static String removeAll(String text, String regex, boolean ignoreCase)
    {
        return StringUtil.removeAll(text, regex, ignoreCase);
    }

    public static String removeAll(String text, Pattern pattern)
    {
        return StringUtil.removeAll(text, pattern);
    }


    /////////////////////////////////////////////////////////////////////////////////
    /////////// PASSTHROUGHS TO EnumUtil.java LIBRARY (STATIC METHODS)      ////////
    ///////////////////////////////////////////////////////////////////////////////// 
    public static <E extends Enum> E getEnumForString(Class<E> enumClass, String value) throws RuleError
    {
        return com.ixtenor.techserv.tsutil.EnumUtil.getEnumForString(enumClass, value);
    }

    public static <E extends Enum> E getEnumForString(Class<E> enumClass, String value, boolean lenient) throws RuleError
    {
        return com.ixtenor.techserv.tsutil.EnumUtil.getEnumForString(enumClass, value, lenient);
    }

    public static <E extends Enum> boolean isValidEnumValue(Class<E> enumClass, String value, boolean lenient)
    {
        return com.ixtenor.techserv.tsutil.EnumUtil.isValidEnumValue(enumClass, value, lenient);
    }

    public static <E extends Enum> String getEnumValueNamesString(Class<E> enumClass)
    {
        return com.ixtenor.techserv.tsutil.EnumUtil.getEnumValueNamesString(enumClass);
    }

    public static <E extends Enum> String[] getEnumValueNames(Class<E> enumClass)
    {
        return com.ixtenor.techserv.tsutil.EnumUtil.getEnumValueNames(enumClass);
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////// PASSTHROUGHS TO MiscUtil.java LIBRARY (STATIC METHODS)    /////////
    ////////////////////////////////////////////////////////////////////////////////      
    public static Object getIgnoreCase(Map<String, ?> map, String key)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.getIgnoreCase(map, key);
    }

    public static boolean contains(Object[] values, Object testValue, boolean ignoreCase)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.contains(values, testValue, ignoreCase);
    }

    public static boolean contains(Collection<?> values, Object value, boolean ignoreCase)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.contains(values, value, ignoreCase);
    }

    public static boolean containsIgnoreCase(Collection<?> values, String value)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.containsIgnoreCase(values, value);
    }

    public static boolean containsIgnoreCase(Object[] values, String value)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.containsIgnoreCase(values, value);
    }

    public static boolean containsAll(Object[] arrayToTest, Object[] searchValues, boolean ignoreCase)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.containsAll(arrayToTest, searchValues, ignoreCase);
    }

    public static boolean containsAll(Collection collToTest, Collection searchValues, boolean ignoreCase)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.containsAll(collToTest, searchValues, ignoreCase);
    }


    public static boolean containsAllIgnoreCase(Object[] arrayToTest, String[] searchValues)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.containsAllIgnoreCase(arrayToTest, searchValues);
    }


    public static boolean containsAllIgnoreCase(Collection<?> collToTest, Collection<String> searchValues)

    {
        return com.ixtenor.techserv.tsutil.MiscUtil.containsAllIgnoreCase(collToTest, searchValues);
    }


    public static boolean isIncluded(Collection<String> inclusionList, String value, String includeAllToken)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.isIncluded(inclusionList, value, includeAllToken);
    }


    public static boolean isExcluded(Collection<String> exclusionList, String value, String excludeNoneToken)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.isExcluded(exclusionList, value, excludeNoneToken);
    }


    /**
     * Returns true if the given method appears in the current call stack in the given class.
     * <pre>
     *     The following example shows proposed usage:
     *
     *     public void myRecursiveMethod()
     *     {
     *         if (calledBy(getClass(), "myRecursiveMethod"))
     *         {
     *             ...
     *         }
     *         else
     *         {
     *             ...
     *             myRecursiveMethod();
     *         }
     *     }
     * </pre>
     *
     * @param clazz      (required) the class that (supposedly) defines (or previously defined) the
     *                               given method
     * @param methodName (required) the name of the method in question
     * @return (required) <code>true</code> if the given method is found in the current call stack
     *         in the given class, otherwise <code>false</code>.
     * @see #calledBy(Class)
     */
    public static boolean calledBy(Class<?> clazz, String methodName)    {
        return com.ixtenor.techserv.tsutil.MiscUtil.calledBy(clazz, methodName);
    }


    /**
     * This method searches the current call stack for the given class.
     * <pre>
     *     If this method is used inside a method called calledBy():
     *
     *     public void calledBy()
     *     {
     *          ...
     *         if (calledBy(getClass()))
     *         {
     *             ...
     *         }
     *         ...
     *     }
     *
     *     Then an appropriate value will be returned.  The following code
     *     will not work properly however:
     *
     *     public class Foo
     *     {
     *          public boolean calledBy()
     *          {
     *              return (Util.calledBy(getClass()));
     *          }
     *     }
     *
     *     public class Bar
     *     {
     *          public void test
     *          {
     *
     *          }
     *     }
     * </pre>
     *
     * @param clazz (required) the class that (supposedly) defines (or previously defined) the
     *                        given method
     * @return (required) <code>true</code> if the given class is found in the current call
     *         stack, otherwise <code>false</code>.
     * @see #calledBy(Class, String)
     */
    public static boolean calledBy(Class<?> clazz)
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.calledBy(clazz);
    }



    /**
     * This method determines if this process is running on Windows.
     * @return (required) <code>true</code> if this method is being executed on Windows,
     * otherwise <code>false</code>.
     */
    public static boolean isWindows()
    {
        return com.ixtenor.techserv.tsutil.MiscUtil.isWindows();
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////////// PASSTHROUGHS TO MiscUtil.java LIBRARY (STATIC METHODS) ////////////
    ////////////////////////////////////////////////////////////////////////////////
    public static void check(Object obj, String objName) throws RuleError
    {
        com.ixtenor.techserv.tsutil.MiscUtil.check(obj, objName);
    }

    public static void check(boolean testResults, String msg) throws RuleError
    {
        com.ixtenor.techserv.tsutil.MiscUtil.check(testResults, msg);
    }


    ////////////////////////////////////////////////////////////////////////////////
    //////////// PASSTHROUGHS TO SuiteUtil.java LIBRARY (STATIC METHODS) ///////////
    ////////////////////////////////////////////////////////////////////////////////
    public static String ruleClassName(String ruleService)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.ruleClassName(ruleService);
    }


    public static boolean runningAsBeanShellScript()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.runningAsBeanShellScript();
    }


    public static boolean runningAsJavaClass()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.runningAsJavaClass();
    }


    public static Boolean isInsert()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isInsert();
    }


    public static Boolean isUpdate()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isUpdate();
    }


    public static Boolean isDelete()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isDelete();
    }


    public static RulesEngineProfile getRuleProfile()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleProfile();
    }


    public static RulesEngine getRuleEngine()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleEngine();
    }


    public static AppLogger getLogger()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getLogger();
    }


    public static Logger getSuiteLoggerForRule()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getSuiteLoggerForRule();
    }


    public static String getLogFile()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getLogFile();
    }


    public static BaseLogic<?> getLogicCreator()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getLogicCreator();
    }


    public static UserData getUserData()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getUserData();
    }


    public static DatabaseInfo getDbInfo()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getDbInfo();
    }


    public static String getTablePrefix()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getTablePrefix();
    }


    public static Object getNewItem()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getNewItem();
    }


    public static Object getOriginalItem()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getOriginalItem();
    }


    public static URL getApplicationBaseUrl() throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getApplicationBaseUrl();
    }


    public static void setApplicationBaseUrl(String value)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.setApplicationBaseUrl(value);
    }


    public static String getRuleClassName()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleClassName();
    }


    public static String getRuleName()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleName();
    }


    public static String getRuleTag()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleTag();
    }


    public static String getRuleVersion()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleVersion();
    }


    public static void addStringParameter(ParameterCollection params, RuleParameter parameter)
    {
        // Uses the RuleParameter's name and description fields as the tag and description.
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addStringParameter(params, parameter.name, parameter.description);
    }

    public static void addStringParameter(ParameterCollection params, String tag, String desc)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addStringParameter(params, tag, desc);
    }


    public static void addIntegerParameter(ParameterCollection params, RuleParameter parameter)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addIntegerParameter(params, parameter.name, parameter.description);
    }

    public static void addIntegerParameter(ParameterCollection params, String tag, String desc)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addIntegerParameter(params, tag, desc);
    }


    public static void addDecimalParameter(ParameterCollection params, RuleParameter parameter)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addDecimalParameter(params, parameter.name, parameter.description);
    }

    public static void addDecimalParameter(ParameterCollection params, String tag, String desc)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addDecimalParameter(params, tag, desc);
    }


    public static String getSuiteSystemSetting(String settingName)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getSuiteSystemSetting(settingName);
    }


    public static boolean invokeAlertRulesOnUpdates()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.invokeAlertRulesOnUpdates();
    }


    public static void setInvokeAlertRulesOnUpdates(boolean newValue)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.setInvokeAlertRulesOnUpdates(newValue);
    }


    public static boolean invokeValidationRulesOnUpdates()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.invokeValidationRulesOnUpdates();
    }


    public static void setInvokeValidationRulesOnUpdates(boolean newValue)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.setInvokeValidationRulesOnUpdates(newValue);
    }


    public static boolean invokeWorkflowRulesOnUpdates()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.invokeWorkflowRulesOnUpdates();
    }


    public static void setInvokeWorkflowRulesOnUpdates(boolean newValue)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.setInvokeWorkflowRulesOnUpdates(newValue);
    }


    public static String userFieldParamRegex(Integer ufpId) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.userFieldParamRegex(ufpId);
    }


    public static String userFieldParamRegex(Integer ufpId, String field) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.userFieldParamRegex(ufpId, field);
    }


    public static String getUserFieldValueFromInputParameters(Integer ufpId) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getUserFieldValueFromInputParameters(ufpId);
    }


    public static Object getUserFieldFieldFromInputParameters(Integer ufpId, String field) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getUserFieldFieldFromInputParameters(ufpId, field);
    }

    public static UserField getUserFieldFromInputParameters(Integer ufpId) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getUserFieldFromInputParameters(ufpId);
    }


    public static Serializable putCustomParam(String paramName, Serializable paramValue)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.putCustomParam(paramName, paramValue);
    }

    public static Serializable getCustomParam(String paramName)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getCustomParam(paramName);
    }


    public static Serializable removeCustomParam(String paramName)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.removeCustomParam(paramName);
    }


    public static boolean customParamExists(String paramName)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.customParamExists(paramName);
    }


    public static Collection<ScriptParameter> getRuleParameterDefinitions()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getRuleParameterDefinitions();
    }


    public static String formatInvoiceLink(Integer invoiceId, boolean asHtmlLink)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.formatInvoiceLink(invoiceId, asHtmlLink);
    }


    public static String formatMatterLink(Integer matterId, URL baseUrl, String dbNum, boolean asHtmlLink)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.formatMatterLink(matterId, baseUrl, dbNum, asHtmlLink);
    }


    public static String formatMatterLink(Integer matterId, boolean asHtmlLink) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.formatMatterLink(matterId, asHtmlLink);
    }


    public static boolean isScheduledRule(RulesEngineProfile prof)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isScheduledRule(prof);
    }


    public static boolean isScheduledRule()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isScheduledRule();
    }


    public static boolean isTriggeredRule(RulesEngineProfile prof)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isTriggeredRule(prof);
    }


    public static boolean isTriggeredRule()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isTriggeredRule();
    }


    public static boolean isProfilingEnabled()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isProfilingEnabled();
    }


    public static boolean isProfilingEnabled(RulesEngine eng)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isProfilingEnabled(eng);
    }


    public static boolean isInvoiceImportProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isInvoiceImportProcess();
    }


    public static boolean isInvoiceDeleteProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isInvoiceDeleteProcess();
    }


    public static boolean isInvoiceRollupProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isInvoiceRollupProcess();
    }


    public static boolean isInvoiceAllocationRecalcProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isInvoiceAllocationRecalcProcess();
    }


    public static boolean isGlobalAssignWizardProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isGlobalAssignWizardProcess();
    }


    public static boolean isGlobalReassignWizardProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isGlobalReassignWizardProcess();
    }


    public static boolean isGlobalUnassignWizardProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isGlobalUnassignWizardProcess();
    }


    public static boolean isNewMatterWizardProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isNewMatterWizardProcess();
    }


    public static boolean isCopyMatterProcess()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isCopyMatterProcess();
    }


    public static boolean isOnDemandTab(Integer tabId) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.TabUtil.isOnDemandTab(tabId);
    }


    public static Object getInputParameterObject(String key)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getInputParameterObject(key);
    }

    public static String getInputParameter(String key)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getInputParameter(key);
    }

    public static void addValidationError(Object obj)
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.addValidationError(obj);
    }


    public static UserData createSystemUserData(DatabaseInfo dbi, String appname) throws RuleError
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.createSystemUserData(dbi, appname);
    }


    public static LogicCreator createLogicCreator(DatabaseInfo dbi, UserData userData, String appName) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.createLogicCreator(dbi, userData, appName);
    }

    public static String formatBaseCurrencyValue(BigDecimal value) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.formatBaseCurrencyValue(value);
    }

    public static String formatBaseCurrencyValue(double value) throws Exception
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.formatBaseCurrencyValue(value);
    }

    public static CurrencyInfo getBaseCurrencyInfo()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getBaseCurrencyInfo();
    }

    public static String getBaseCurrency()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getBaseCurrency();
    }

    public static String[] parseCurrency(String eCounselCurrencyCode)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.parseCurrency(eCounselCurrencyCode);
    }

    public static String getCurrencyISOCode(String eCounselCurrencyCode)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getCurrencyISOCode(eCounselCurrencyCode);
    }

    public static String getBaseCurrencyISOCode()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.getBaseCurrencyISOCode();
    }

    public static boolean isBaseCurrency(String currencyCode)
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isBaseCurrency(currencyCode);
    }

    public static boolean isEcounsel()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isEcounsel();
    }

    public static boolean isSecretariat()
    {
        return com.ixtenor.techserv.tsutil.suite.SuiteUtil.isSecretariat();
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////// PASSTHROUGHS TO SuiteUtil.java LIBRARY (STATIC METHODS) /////////////
    ////////////////////////////////////////////////////////////////////////////////

    public static void refreshAllServerSettings() throws Exception
    {
        com.ixtenor.techserv.tsutil.suite.SuiteUtil.refreshAllServerSettings();
    }



    ///////////////////////////////////////////////////////////////////////////
    //////////////////// PASSTHROUGH METHODS TO THE CURRENT RULECONTEXT INSTANCE
    ///////////////////////////////////////////////////////////////////////////
    public static int getRuleRecursionDepth()
    {
        return getRuleContext().getRuleRecursionDepth();
    }

    public static int setRuleRunning(boolean isRunning)
    {
        return getRuleContext().setRuleRunning(isRunning);
    }

    public static boolean isRuleRunning()
    {
        return getRuleContext().isRuleRunning();
    }

    public static BaseConfigurationMgr getConfigurationMgr()
    {
        return getRuleContext().getConfigurationMgr();
    }

    public static boolean isBeanShellMode()
    {
        return getRuleContext().isBeanShellMode();
    }


    public static void setBshInterpreter(Interpreter value)
    {
        // Without a context the interpreter is dropped, rather than creating a context to hold it.
        if (hasRuleContext())
        {
            getRuleContext().setBshInterpreter(value);
        }
    }

    public static Interpreter getBshInterpreter()
    {
        return getRuleContext().getBshInterpreter();
    }

    public static BshClassManager getBshClassManager()
    {
        return getRuleContext().getBshClassManager();
    }

    public static BshClassLoader getBshClassLoader()
    {
        return getRuleContext().getBshClassLoader();
    }



    /****
     * Combines the Throwable message and cause message (if exists) into a single status string.
     *
     * @param t the throwable to describe (may be null)
     * @return the combined message, or null if t is null
     */
    public static String getMessage(Throwable t)
    {
        String retValue = null;

        if (t != null)
        {
            // The message is taken from the unwrapped exception, and only one level of cause is
            // added. A RuleError "Bad value" caused by an IOException "disk full" gives "Bad value
            // (disk full)". An exception with no message gives its simple class name, such as
            // "NullPointerException".
            t = Util.unwrapException(t);

            if (!Util.isEmpty(t.getMessage()))
            {
                retValue = t.getMessage();
            }
            else
            {
                retValue = t.getClass().getSimpleName();
            }

            Throwable cause = t.getCause();

            if (cause != null)
            {
                String msg = cause.getMessage();
                if (!Util.isEmpty(msg))
                {
                    retValue += " (" + msg + ")";
                }
            }
        }

        return retValue;
    }

    public static String encodeString(String value)
    {
        String retValue = value;

        try
        {
            // On failure, including null input, the exception is logged and the input is returned
            // unchanged. Example: "a b&c" encodes to "a+b%26c".
            retValue = URLEncoder.encode(value, "UTF-8");
        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        return retValue;
    }

    public static String decodeString(String value)
    {
        String retValue = value;

        try
        {
            // "a+b%26c" decodes to "a b&c". A malformed escape such as "%zz" raises
            // IllegalArgumentException, which is logged, and the input is returned unchanged.
            retValue = URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        return retValue;
    }

    public static RuleType getRuleType()
    {
        // Unlike getRuleContext, this returns null when there is no context instead of creating
        // one.
        return (!hasRuleContext()) ? null : getRuleContext().getRuleType();
    }

    public static LogOptions getLogOptions()
    {
        return (!hasRuleContext()) ? null : getRuleContext().getLogOptions();
    }

    public static File getConfigFolder()
    {
        return (!hasRuleContext()) ? null : getRuleContext().getConfigFolder();
    }


    public static String globalToAddressOverride() throws RuleConfigurationError
    {
        String retValue = null;
        PropertyMgr pm = getPropertyMgr();

        if (pm != null)
        {
            retValue = pm.globalToAddressOverride();
        }

        return retValue;
    }
    
    public static PropertyMgr getPropertyMgr()
    {
        return (!hasRuleContext()) ? null : getRuleContext().getPropertyMgr();
    }
}
