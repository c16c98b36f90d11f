package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.SubstitutionToken;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/******************************************************************
 * Parent class for managing the configuration of a DSL rule.
 *****************************************************************/
public abstract class BaseConfigurationMgr
    {
    /*************************************************************************
     * Fields whose name ends in {@code "Parameter"} are assumed to define
     * a parameter for this rule.  Such fields are registered by
     * {@code registerOptionalParameters}.
     *************************************************************************/
    protected static final Pattern parameterPattern = 
        Pattern.compile("[a-zA-Z0-9_]+Parameter$");
    /**
     * These patterns are applied with matches(), so the whole field name must fit. At least one
     * letter, digit or underscore must come before the suffix, and the suffix is case-sensitive,
     * so a field named fooparameter does not qualify.
     */
    protected static final Pattern parameterTagPattern = 
        Pattern.compile("[a-zA-Z0-9_]+paramName$");
    protected static final Pattern propertyNamePattern = 
        Pattern.compile("[a-zA-Z0-9_]+Property$");
    private PropertyMgr propMgr;
    private ParameterMgr paramMgr;
    protected boolean isDefaultPropertiesFileRequired;
    /**
     * These are sets, so a method added both by annotation and by name runs once per call. A
     * method collected again on a repeated validate() also runs once. HashSet gives no order, so
     * validation methods must not depend on running in a particular sequence.
     */
    protected Set<Method> preActivateValidationMethods = new HashSet<Method>();
    protected Set<Method> postActivateValidationMethods = new HashSet<Method>();
    /**
     * Set in a finally block of onRuleActivation(), so the activation hooks run at most once per
     * manager, even when the first attempt throws.
     */
    private boolean onRuleActivationDone;


    /****************************************************************
     * Marks a String, String[], or RuleParameter field as an optional
     * parameter of the enclosing rule
     **************************************************************/
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Optional
        {
        }


    /****************************************************************
     * Marks a field as a required property of the enclosing rule
     **************************************************************/
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Required
        {
        }


    /****************************************************************
     * Marks a method as a pre-activation rule validation method.
     ***************************************************************/
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface PreActivationValidationMethod
        {
        }


    /****************************************************************
     * Marks a method as a post-activation rule validation method.
     ***************************************************************/
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface PostActivationValidationMethod
        {
        }


    /*************************************************************************
     * Returns true if the field name ends in {@code "paramName"}, i.e. the
     * field holds a rule parameter name.
     *************************************************************************/
    public static boolean isParameterTagField(String fieldName)
        {
        return parameterTagPattern.matcher(fieldName).matches();
        }


    /*************************************************************************
     * Returns true if the field name ends in {@code "Parameter"}, i.e. the
     * field defines a rule parameter.
     *************************************************************************/
    public static boolean isParameterField(String fieldName)
        {
            return parameterPattern.matcher(fieldName).matches();
        }


    /*************************************************************************
     * Returns true if the field name ends in {@code "Property"}, i.e. the
     * field holds a rule property name.
     *************************************************************************/
    public static boolean isPropertyField(String fieldName)
        {
        return propertyNamePattern.matcher(fieldName).matches();
        }


    /**
     * A rule context must already exist. Expected use: construct, load parameters and properties,
     * then call validate(). Registration in initObject() runs before any subclass constructor
     * body. That works because it reads only static fields, and those are initialized before any
     * instance is built.
     */
    public BaseConfigurationMgr() throws RuleError
        {
        initObject();
        }


    /*************************************************************************
     * Loads the rule's parameters from the given profile and engine.
     *************************************************************************/
    public void loadParameters(RulesEngineProfile prof, RulesEngine eng, boolean isScheduled) throws Exception
        {
        // Paired with endLibTrace() in finally so the trace calls stay balanced even if loading
        // throws.
        Log.beginLibTrace();
        try
            {
            this.paramMgr().loadParameters(prof, eng, isScheduled);
            }
        finally
            {
            Log.endLibTrace();
            }
        }


    /*******************************************************************************
     * Loads a rule properties file and merges its contents into the master set.
     * The {@code validate()} method is expected to be called after loading all
     * parameters and properties.<p>
     * 
     * The {@code isRequired} flag is passed on to the property manager.
     ******************************************************************************/
    public void loadProperties(File propFile, boolean isRequired) throws Exception
        {
        Log.beginLibTrace();
        try
            {
            propMgr().mergePropertiesFile(propFile, isRequired);
            }
        finally
            {
            Log.endLibTrace();
            }
        }


    /*************************************************************************
     * Logs and validates the parameters and properties, calls the
     * pre-activation validation methods and, in configuration test mode or
     * for a scheduled rule, activates the rule.  Throws if any rule
     * configuration errors were collected.
     *************************************************************************/
    public void validate() throws Exception
        {
        Log.beginLibTrace();
        try
            {
            paramMgr().logParameters();
            propMgr().logProperties();

            // The thrown error is dropped so property validation and the validation methods still
            // run. The final check throws whatever was recorded in the rule's configuration error
            // list, so all problems are reported together.
            try { paramMgr().validate(); } catch (RuleConfigurationError ex) {}

            // Recorded, not thrown, and only when the required flag is set; otherwise an absent
            // default file is allowed.
            File defProperties = PropertyMgr.defaultPropertiesFile();
            if (this.isDefaultPropertiesFileRequired && !defProperties.exists())
                {
                Util.addRuleConfigurationError("Required properties file not found: " + defProperties);
                }

            try { propMgr().validate(); } catch (RuleConfigurationError ex) {}

            // Annotated methods are collected on every call, together with any added earlier by
            // name; the set keeps each method once.
            this.preActivateValidationMethods.addAll(ReflectionUtil.getAnnotatedMethodsForClass(this, BaseConfigurationMgr.PreActivationValidationMethod.class));
            if (!Util.isEmpty(this.preActivateValidationMethods))
                {
                Log.debug("Calling the pre-activation validation methods...");
                callValidationMethods(this.preActivateValidationMethods);
                }

            // in configuration test mode or for a scheduled rule, fully activate the rule
            if (testConfiguration() || Util.isScheduledRule())
                {
                // onRuleActivation() runs its own error check, so in these modes a RuleErrorList
                // can be thrown from here, before the final check; endLibTrace() still runs.
                onRuleActivation();
                }
            }
        finally
            {
            Log.endLibTrace();
            }

        // if we encountered any configuration errors in validation,
        // just bail out now.
        checkRuleConfigurationErrors();
        }


    public void checkRuleConfigurationErrors() throws RuleErrorList
        {
        // if we encountered any configuration errors in validation,
        // just bail out now.
        RuleErrorList errors = Util.getRuleConfigurationErrors();
        // Nothing is thrown when the list is empty. Otherwise the collected errors are wrapped
        // under a heading that names the rule, and the new list is thrown.
        if (!Util.isEmpty(errors))
            {
            RuleErrorList rel = new RuleErrorList();
            rel.addError("The " + Util.getRuleName() + " rule could not be run because of the following configuration errors:");
            rel.addError(errors);
            throw rel;
            }
        }


    public void onRuleActivation() throws RuleConfigurationError, RuleErrorList
        {
        // The flag is set in finally, so a second call skips validateOnActivation() and the
        // post-activation methods even if the first call threw. The error check is still repeated
        // on every call.
        try
            {
            // don't do activation validation more than once.
            if (!this.onRuleActivationDone)
                {
                // Empty by default, meant to be overridden in rules.
                validateOnActivation();
                // Post-activation methods are collected only on the first call; methods added by
                // name after that are never run.
                this.postActivateValidationMethods.addAll(ReflectionUtil.getAnnotatedMethodsForClass(this, BaseConfigurationMgr.PostActivationValidationMethod.class));
                if (!Util.isEmpty(this.postActivateValidationMethods))
                    {
                    Log.debug("Calling the post-activation validation methods...");
                    callValidationMethods(this.postActivateValidationMethods);
                    }
                }
            }
        finally
            {
            this.onRuleActivationDone = true;
            }

        // if we encountered any configuration errors in validation,
        // just bail out now.
        checkRuleConfigurationErrors();
        }


    /*************************************************************************
     * Returns whether or not the default properties file must exist
     * during rule validation.
     *************************************************************************/
    public boolean isDefaultPropertiesFileRequired()
        {
        return isDefaultPropertiesFileRequired;
        }


    /*************************************************************************
     * Sets whether or not the default properties file must exist
     * during rule validation.
     *************************************************************************/
    public void setDefaultPropertiesFileRequired(boolean newValue)
        {
        this.isDefaultPropertiesFileRequired = newValue;
        }


    /*****************************************************************
     * Retrieves a property value.
     ****************************************************************/
    public String getStringProperty(Enum enumValue) throws RuleConfigurationError
        {
        // The enum constant's toString() is used as the property name, so an enum that overrides
        // toString() changes which property is read.
        return getStringProperty(enumValue.toString());
        }


    /*************************************************************************
     * Retrieves a property value and tokenizes it using the specified tokenizer
     *************************************************************************/
    public String getTokenizedStringProperty(Enum enumValue, BaseTokenReplacer tr) throws RuleConfigurationError
        {
        return getTokenizedStringProperty(enumValue.toString(), tr);
        }


    /********************************************************************************
     * Retrieves a property and converts it to an Integer.  The value is validated as
     * being a valid integer or an error is added to the rule's error list.
     ********************************************************************************/
    public Integer getIntegerProperty(String propName) throws RuleConfigurationError
        {
        // Null bounds skip the range check.
        return getIntegerProperty(propName, null, null);
        }


    /********************************************************************************
     * Retrieves a parameter value and converts it to an Integer.  The value is validated as
     * being a valid integer or an error is added to the rule's error list.
     ********************************************************************************/
    public Integer getIntegerParameter(String paramName) throws RuleConfigurationError
        {
        return getIntegerParameter(paramName, null, null);
        }


    /*************************************************************************
     * Returns a string parameter's value
     *************************************************************************/
    public String getStringParameter(String paramName) throws RuleConfigurationError
        {
        return paramMgr().getStringParameter(paramName);
        }


    /*************************************************************************
     * Retrieves a parameter value and tokenizes it using the specified 
     * tokenizer
     *************************************************************************/
    public String getTokenizedStringParameter(String paramName, BaseTokenReplacer<SubstitutionToken> tr) throws RuleConfigurationError
        {
        String retValue = paramMgr().getStringParameter(paramName);

        // Token replacement is skipped when no replacer is given or the value is empty, and the
        // value is then returned as read.
        if (tr != null && !Util.isEmpty(retValue))
            retValue = tr.replaceTokens(retValue);

        return retValue;
        }


    /*****************************************************************
     * Retrieves a parameter value and converts it to an Integer.  The 
     * value is validated as being a valid integer, being greater than or
     * equal to the {@code minValue}, and less than or equal to the 
     * {@code maxValue}.  If there is a problem, an error is added to the 
     * rule's error list.<p>
     *
     * If a {@code minValue} or a {@code maxValue} is not required, set 
     * the param to {@code null}.
     ****************************************************************/
    public Integer getIntegerParameter(String paramName, Integer minValue, Integer maxValue) throws RuleConfigurationError
        {
        return paramMgr().getIntegerParameter(paramName, minValue, maxValue);
        }


    /*****************************************************************
     * Retrieves a parameter value and converts it to a Boolean.
     * If the value is not one of the valid Boolean representations 
     * an error is added to the rule's error list.
     ****************************************************************/
    public Boolean getBooleanParameter(String paramName) throws RuleConfigurationError
        {
        return paramMgr().getBooleanParameter(paramName);
        }


    /*****************************************************************
     * Retrieves a parameter value and converts it to a BigDecimal.
     * If the value is not a proper number an error is added to the 
     * rule's error list.
     ****************************************************************/
    public BigDecimal getDecimalParameter(String paramName) throws RuleConfigurationError
        {
        return paramMgr().getDecimalParameter(paramName);
        }


    /*****************************************************************
     * Converts a parameter value to a File.
     *
     * @param paramName the name of the parameter to retrieve
     * @param flags bitwise options for checking the returned file
     *
     * @return the File for the parameter's value
     *
     * @throws RuleConfigurationError if configuration validation
     *     has failed
     ****************************************************************/
    public File getFileParameter(String paramName, int flags) throws RuleConfigurationError
        {
        return paramMgr().getFileParameter(paramName, flags);
        }


    /*****************************************************************
     * Convenience method for retrieving a parameter holding a
     * file path. <p>
     * 
     * @see #getFileParameter(String, int)
     ****************************************************************/
    public File getFileParameter(String paramName) throws RuleConfigurationError
        {
        return paramMgr().getFileParameter(paramName);
        }


    /***************************************************************
     * Retrieves a parameter value and validates it as a UFP_ID.
     ***************************************************************/
    public Integer getUfpIdParameter(String paramName) throws RuleConfigurationError
        {
        return paramMgr().getUfpIdParameter(paramName);
        }


    /***************************************************************
     * Retrieves a parameter value and tokenizes it to a set of strings.
     ***************************************************************/
    public Set<String> getStringSetParameter(String paramName, boolean forceLowercase, String noneToken) throws RuleConfigurationError
        {
        return paramMgr().getStringSetParameter(paramName, forceLowercase, noneToken);
        }


    /**************************************************************************
     * Retrieves a parameter value and tokenizes it to a set of strings,
     * using the parameter manager's default case handling.
     **************************************************************************/
    public Set<String> getStringSetParameter(String paramName, String noneToken) throws RuleConfigurationError
        {
        return paramMgr().getStringSetParameter(paramName, noneToken);
        }


    /*************************************************************************
     * Loads default properties from the properties file.
     *************************************************************************/
    public void loadDefaultProperties() throws Exception
        {
        propMgr().loadDefaultProperties();
        }


    /*****************************************************************
     * Inspects all static final fields of a rule and registers those 
     * matching the expected naming convention and tagged with the
     * {@link com.ixtenor.techserv.tsutil.BaseConfigurationMgr.Optional} annotation.
     ****************************************************************/
    public void registerOptionalParameters()
        {
        Set<Field> optionalParams = ReflectionUtil.getAnnotatedFieldsForClass(this, Optional.class);
        for (Field field : optionalParams)
            {
            try
                {
                int mods = field.getModifiers();
                // Annotated fields that are not static final, or whose names lack a Parameter or
                // paramName suffix, are skipped without a log message.
                if (Modifier.isStatic(mods) && Modifier.isFinal(mods)
                    && (isParameterField(field.getName()) 
                        || isParameterTagField(field.getName())))
                    {
                    // For a static field the instance argument of get() is ignored, so reading
                    // works even during construction.
                    Object value = field.get(this);
                    if (value != null)
                        {
                        if (value instanceof String)
                            registerOptionalParameter((String)value);
                        else if (value instanceof String[])
                            {
                            String[] values = (String[])value;
                            // Only the first element of an array is registered; an empty array
                            // registers nothing.
                            if (values.length > 0)
                                registerOptionalParameter(values[0]);
                            }
                        else if (value instanceof RuleParameter)
                            registerOptionalParameter(((RuleParameter)value).name);
                        else
                            Log.debug("Unrecognized parameter type: " + value.getClass());
                        }
                    }
                }
            catch (Exception ignored)
                {
                // A field that cannot be read is logged and skipped, so the remaining fields are
                // still registered.
                Log.exception(ignored);
                }
            }
        }


    /*****************************************************************
     * Registers an optional parameter.
     *
     * @param paramName the name of the optional parameter
     * @see #registerOptionalParameters() for the standard way this
     *     is used, i.e., using a static member variable.
     ****************************************************************/
    public void registerOptionalParameter(String paramName)
        {
        // Does nothing when no parameter manager has been set.
        if (paramMgr() != null)
            paramMgr().registerOptionalParameter(paramName);
        }


    public void registerOptionalParameters(Collection<String> paramNames)
        {
        paramMgr().registerOptionalParameters(paramNames.toArray(new String[0]));
        }


    public void registerOptionalParameters(String[] paramNames)
        {
        paramMgr().registerOptionalParameters(paramNames);
        }


    /*****************************************************************
     * Registers a required property.
     *
     * @param propName the name of the required property
     * @see #registerRequiredProperties() for the standard way this
     *     is used, i.e., using a static member variable.
     ****************************************************************/
    public void registerRequiredProperty(String propName)
        {
        // Tests the field directly, so an override of propMgr() does not affect whether
        // registration happens.
        if (this.propMgr != null)
            this.propMgr().registerRequiredProperty(propName);
        }


    /*****************************************************************
     * Inspects all static final fields of a rule and registers those 
     * matching the expected naming convention and tagged with the
     * {@link com.ixtenor.techserv.tsutil.BaseConfigurationMgr.Required} annotation.
     ****************************************************************/
    public void registerRequiredProperties()
        {
        // This set is case-insensitive, so names differing only in case, such as Foo.Path and
        // foo.path, are registered once. Whichever is added first is kept.
        Set<String> propNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        Set<Field> requiredProps = ReflectionUtil.getAnnotatedFieldsForClass(this, Required.class);
        for (Field field : requiredProps)
            {
            try
                {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods) && Modifier.isFinal(mods) && isPropertyField(field.getName()))
                    {
                    Object value = field.get(this);
                    if (value != null)
                        {
                        // Any non-null value is accepted, and its toString() becomes the property
                        // name.
                        propNames.add(value.toString());
                        }
                    }
                }
            catch (Exception ignored)
                {
                // unreadable fields are logged and skipped
                Log.exception(ignored);
                }
            }

        // The property manager is called only when at least one name was found.
        if (!Util.isEmpty(propNames))
            {
            propMgr().registerRequiredProperties(propNames);
            }
        }


    public void registerRequiredProperties(Collection<String> propNames)
        {
        propMgr().registerRequiredProperties(propNames.toArray(new String[0]));
        }


    public void registerRequiredProperties(String[] propNames)
        {
        propMgr().registerRequiredProperties(propNames);
        }


    /*****************************************************************
     * Retrieves a property value.
     ****************************************************************/
    public String getStringProperty(String propName) throws RuleConfigurationError
        {
        return propMgr().getStringProperty(propName);
        }


    /*************************************************************************
     * Retrieves a property value and tokenizes it using the specified tokenizer
     *************************************************************************/
    public String getTokenizedStringProperty(String propName, BaseTokenReplacer<SubstitutionToken> tr) throws RuleConfigurationError
        {
        String retValue = propMgr().getStringProperty(propName);

        if (tr != null && !Util.isEmpty(retValue))
            retValue = tr.replaceTokens(retValue);

        return retValue;
        }


    /*****************************************************************
     * Retrieves a property value.  The value is validated as being 
     * an integer or an error is added to the rule's error list.
     ****************************************************************/
    public Integer getIntegerProperty(String propName, Integer minValue, Integer maxValue) throws RuleConfigurationError
        {
        return propMgr().getIntegerProperty(propName, minValue, maxValue);
        }


    /*****************************************************************
     * Retrieves a property value and converts it to a Boolean.
     * If the value is not one of the valid Boolean representations 
     * an error is added to the rule's error list.
     ****************************************************************/
    public Boolean getBooleanProperty(String propName) throws RuleConfigurationError
        {
        return this.propMgr().getBooleanProperty(propName);
        }


    /*****************************************************************
     * Retrieves a property value and converts it to a BigDecimal.
     * If the value is not a proper number an error is added to the 
     * rule's error list.
     ****************************************************************/
    public BigDecimal getDecimalProperty(String propName) throws RuleConfigurationError
        {
        return this.propMgr().getDecimalProperty(propName);
        }


    /*****************************************************************
     * Converts a property value to a File.
     *
     * @param propName the name of the property to retrieve
     * @param flags bitwise options for checking the returned file
     *
     * @return the File for the property's value
     *
     * @throws RuleConfigurationError if configuration validation
     *     has failed
     ****************************************************************/
    public File getFileProperty(String propName, int flags) throws RuleConfigurationError
        {
        return propMgr().getFileProperty(propName, flags);
        }


    /*****************************************************************
     * Convenience method for retrieving a property holding a
     * file path. <p>
     * 
     * @see #getFileProperty(String, int)
     ****************************************************************/
    public File getFileProperty(String propName) throws RuleConfigurationError
        {
        return propMgr().getFileProperty(propName);
        }


    /***************************************************************
     * Retrieves a property value and validates it as a UFP_ID.
     ***************************************************************/
    public Integer getUfpIdProperty(String propName) throws RuleConfigurationError
        {
        return propMgr().getUfpIdProperty(propName);
        }


    /***************************************************************
     * Retrieves a property value and tokenizes it to a set of strings.
     ***************************************************************/
    public Set<String> getStringSetProperty(String propName, boolean forceLowercase) throws RuleConfigurationError
        {
        return propMgr().getStringSetProperty(propName, forceLowercase);
        }


    /*****************************************************************
     * Retrieves a property value and converts it to an instance 
     * of the given enum class.
     ****************************************************************/
    public <E extends Enum> E getEnumProperty(String propName, Class<E> enumClass, boolean allowPartialMatches) throws RuleConfigurationError
        {
        return propMgr().getEnumProperty(propName, enumClass, allowPartialMatches);
        }


    /*****************************************************************
     * Returns all properties whose names match the specified pattern,
     * matched case-insensitively.
     ****************************************************************/
    public Map<String, String> getPropertiesByPattern(Pattern pattern)
        {
        pattern = insureCaseInsensitivity(pattern);
        return propMgr().getPropertiesByPattern(pattern);
        }


    /*****************************************************************
     * Returns all property names matching the specified pattern,
     * matched case-insensitively.
     ****************************************************************/
    public Set<String> getPropertyNamesByPattern(Pattern pattern)
        {
        pattern = insureCaseInsensitivity(pattern);
        return propMgr().getPropertyNamesByPattern(pattern);
        }


    /*****************************************************************
     * Retrieves a property value and converts it to a Date.
     * If the value is not in the specified format, an error is added 
     * to the rule's error list.
     * @param propName Name of the property to retrieve
     * @param dateFormat Format string for a date (ex. M/d/yyyy)
     ****************************************************************/
    public Date getDateProperty(String propName, String dateFormat) throws RuleConfigurationError
        {
        return propMgr().getDateProperty(propName, dateFormat);
        }


    /*****************************************************************
     * Retrieves a parameter value and converts it to a Date.
     * If the value is not in the specified format, an error is added 
     * to the rule's error list.
     * @param paramName Name of the parameter to retrieve
     * @param dateFormat Format string for a date (ex. M/d/yyyy)
     ****************************************************************/
    public Date getDateParameter(String paramName, String dateFormat) throws RuleConfigurationError
        {
        return paramMgr().getDateParameter(paramName, dateFormat);
        }


    /*****************************************************************
     * Retrieves a parameter value and converts it to an instance 
     * of the given enum class.
     ****************************************************************/
    public <E extends Enum> E getEnumParameter(String paramName, Class<E> enumClass, boolean allowPartialMatches) throws RuleConfigurationError
        {
        return paramMgr().getEnumParameter(paramName, enumClass, allowPartialMatches);
        }


    /*****************************************************************
     * Complete no-op.
     ****************************************************************/
    @Deprecated
    public void setCacheValues(boolean value)
        {
        // no-op
        }


    public Set<String> getRequiredParameters()
        {
        // These accessors return null or false instead of throwing when the matching manager is
        // absent.
        return (this.paramMgr() == null) ? null : this.paramMgr().getRequiredParameters();
        }


    public Set<String> getOptionalParameters()
        {
        return (this.paramMgr() == null) ? null : this.paramMgr().getOptionalParameters();
        }


    public boolean parameterHasValue(String paramName)
        {
        return (this.paramMgr() == null) ? false : this.paramMgr().parameterHasValue(paramName);
        }


    public boolean parameterExists(String paramName)
        {
        return (this.paramMgr() == null) ? false : this.paramMgr().parameterExists(paramName);
        }


    public Set<String> getRequiredProperties()
        {
        return (this.propMgr() == null) ? null : this.propMgr().getRequiredProperties();
        }


    public Set<String> getOptionalProperties()
        {
        return (this.propMgr() == null) ? null : this.propMgr().getOptionalProperties();
        }


    public boolean propertyExists(String propName)
        {
        return (this.propMgr() == null) ? false : this.propMgr().propertyExists(propName);
        }


    public boolean propertyHasValue(String propName)
        {
        return (this.propMgr() == null) ? false : this.propMgr().propertyHasValue(propName);
        }


    public Set<String> ruleAdministratorEmailToAddress()
        {
        return (this.propMgr() == null) ? null : this.propMgr().ruleAdministratorEmailToAddress();
        }


    public String ruleAdministratorEmailFromAddress()
        {
        return (this.propMgr() == null) ? null : this.propMgr().ruleAdministratorEmailFromAddress();
        }


    public File ruleAdministratorEmailTemplate()
        {
        return (this.propMgr() == null) ? null : this.propMgr().ruleAdministratorEmailTemplate();
        }


    public String ruleAdministratorEmailSubject()
        {
        return (this.propMgr() == null) ? null : this.propMgr().ruleAdministratorEmailSubject();
        }


    /*************************************************************************
     * Override this if you want to adjust the accumulated
     * rule configuration errors.  Make your modifications
     * then return the error list.
     *************************************************************************/
    public RuleErrorList handleRuleConfigurationErrors(RuleErrorList errors)
        {
        // no-op in core
        return errors;
        }


    /*************************************************************************
     * Override this if you want to adjust the exception thrown by a rule.
     * Make your modifications then return the modified exception or a 
     * totally different exception back to the rule.
     *************************************************************************/
    public Throwable handleRuleException(Throwable e)
        {
        // no-op in core
        return e;
        }


    /*************************************************************************
     * Returns whether configuration/exception error emails will be sent to
     * the rule's administrators.  Subclasses can override this.
     *
     * @return true if the "RuleAdministratorEmail.ToAddress" property
     * has a value
     *************************************************************************/
    public boolean sendRuleAdminErrors()
        {
        // Only the presence of a value counts; the addresses themselves are not checked here.
        return propertyHasValue("RuleAdministratorEmail.ToAddress");
        }


    /*************************************************************************
     * Adds the standard set of parameters.
     *************************************************************************/
    public static ParameterCollection addStandardParameters(ParameterCollection params)
        {
        return ParameterMgr.addStandardParameters(params);
        }


    private Pattern insureCaseInsensitivity(Pattern pattern)
        {
        if (pattern != null)
            {
            // A pattern without CASE_INSENSITIVE is recompiled with that flag added to its own
            // flags. Without UNICODE_CASE this matching folds only US-ASCII letters.
            // Null and already case-insensitive patterns are returned unchanged.
            boolean isNotCaseInsensitive = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
            if (isNotCaseInsensitive)
                pattern = Pattern.compile(pattern.pattern(), pattern.flags() | Pattern.CASE_INSENSITIVE);
            }

        return pattern;
        }


    /****************************************************************
     * Initializes the configuration manager object: establishes
     * the rule context, registers itself as the rule's configuration 
     * manager, and finds fields/parameters exposed by the rule.
     ****************************************************************/
    protected void initObject() throws RuleError
        {
        // Fails fast with RuleError when no rule context exists, since both the property manager
        // and the registration depend on it.
        if (!Util.hasRuleContext())
            {
            String msg = "BaseConfigurationMgr: Configuration Manager creation attempted with no Rule Context available. Class must be instantiated after core rule initialization.";
            throw new RuleError(msg);
            }

        RuleContext rc = Util.getRuleContext();

        // Each manager gets its own ParameterMgr, while the PropertyMgr comes from the rule
        // context and is shared with it. Both are set before the registration below, because
        // registration needs them.
        setParameterMgr(new ParameterMgr());
        setPropertyMgr(rc.getPropertyMgr());

        // Register our new instance with the rule context so we can get a handle on
        // it later.
        rc.setConfigurationMgr(this);

        // This runs from the constructor, so a subclass override of either method runs before that
        // subclass's own instance fields are initialized.
        registerOptionalParameters();
        registerRequiredProperties();
        }


    /*************************************************************************
     * Returns true if the rule should be run in configuration test mode.
     *************************************************************************/
    protected boolean testConfiguration()
        {
        boolean retValue = false;

        // Without log options, test mode is off.
        if (Util.getLogOptions() != null)
            {
            retValue = Util.getLogOptions().testConfiguration();
            }

        return retValue;
        }


    /*****************************************************************
     * Configuration logic that need to occur after generalized
     * configuration.  Use this manual activation hook to initialize 
     * rule values that are dependent on the rule parameters or 
     * properties, e.g. do NOT do this in the ConfigurationMgr's 
     * constructor because parameters/properties have not been loaded!
     ****************************************************************/
    protected void validateOnActivation() throws RuleConfigurationError
        {
        }


    protected void addPreActivateValidationMethods(String[] methodNames)
        {
        addValidationMethods(this.preActivateValidationMethods, methodNames);
        }


    protected void addPreActivateValidationMethod(String methodName)
        {
        addValidationMethods(this.preActivateValidationMethods, new String[] {methodName});
        }


    protected void addPostActivateValidationMethods(String[] methodNames)
        {
        addValidationMethods(this.postActivateValidationMethods, methodNames);
        }


    protected void addPostActivateValidationMethod(String methodName)
        {
        addValidationMethods(this.postActivateValidationMethods, new String[] {methodName});
        }


    /*****************************************************************
     * Adds custom pre- or post-activation rule validation methods
     * to the specified collection.  Names that do not resolve to a
     * method are skipped.
     ****************************************************************/
    protected void addValidationMethods(Collection<Method> list, String[] methodNames)
        {
        Log.beginLibTrace();
        try
            {
            // A null array throws here; names for which no method is found are skipped silently.
            for (String methodName : methodNames)
                {
                Method m = BeanUtils.getBeanMethod(this, methodName, null, false);
                if (m != null)
                    {
                    list.add(m);
                    }
                }
            }
        finally
            {
            Log.endLibTrace();
            }
        }


    protected void callValidationMethods(Collection<Method> methods)
        {
        Log.beginLibTrace();
        try
            {
            for (Method method : methods)
                {
                try
                    {
                    Log.libTrace("Calling validation method: " + method.getName());
                    // The null argument array means no arguments, so validation methods must take
                    // no parameters. A method with parameters fails with an exception that is
                    // handled below.
                    method.invoke(this, null);
                    }
                catch (Throwable e)
                    {
                    // Reflection wraps a method's exception in InvocationTargetException, hence
                    // the unwrap. A RuleConfigurationError is not added here. Anything else, even
                    // an Error, is added to the list, and the remaining methods still run.
                    Throwable unwrapped = Util.unwrapException(e);
                    if (!(unwrapped instanceof RuleConfigurationError))
                        Util.addRuleConfigurationError(unwrapped);
                    }
                }
            }
        finally
            {
            Log.endLibTrace();
            }
        }


    protected ParameterMgr paramMgr()
        {
        return this.paramMgr;
        }


    protected void setParameterMgr(ParameterMgr paramMgr)
        {
        this.paramMgr = paramMgr;
        }


    protected PropertyMgr propMgr()
        {
        return this.propMgr;
        }


    protected void setPropertyMgr(PropertyMgr propMgr)
        {
        this.propMgr = propMgr;
        }


    /*****************************************************************
     * Creates a {@link RuleParameter} using the specified name
     * and description.<p>
     * 
     * Shorthand for {@code new RuleParameter(<name>,<description>)}.
     *  
     * @see RuleParameter
     ****************************************************************/
    protected static RuleParameter param(String name, String description)
        {
        return new RuleParameter(name, description);
        }
    }
