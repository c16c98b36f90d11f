/*
 * Holds a rule's configuration, reading parameters through a ParameterMgr it creates and
 * properties through the PropertyMgr of the current RuleContext, on which it registers itself as
 * configuration manager. Subclasses declare static final fields whose names end in Parameter,
 * ParamTag or Property and mark them Optional or Required; construction reflects over those fields
 * to register optional parameters and required properties. Construction needs a current
 * RuleContext. Parameters and properties are then loaded into the managers, and validate logs and
 * checks them, runs pre-activation validation methods and may trigger activation. It finally
 * throws a RuleErrorList if any configuration error was recorded through Util. The typed getters
 * delegate to one of the two managers.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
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

public abstract class BaseConfigurationMgr {

    /**
     * Annotation to mark static final parameter fields as optional parameters.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Optional {}

    /**
     * Annotation to mark static final property fields as required properties.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Required {}

    /**
     * Annotation to mark a method that is called to validate the configuration on rule activation.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PostActivationValidationMethod {}

    /**
     * Marks a no-argument method that validate calls through callValidationMethods before any
     * activation; such methods are found by reflection each time validate runs.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PreActivationValidationMethod {}

    /**
     * Suffix patterns used with matches(), so the whole field name must be letters, digits or
     * underscores ending in the suffix. At least one character must precede it: customerIdParamTag
     * matches, but ParamTag alone does not.
     */
    protected static final Pattern parameterTagPattern  = Pattern.compile("[a-zA-Z0-9_]+ParamTag$");
    protected static final Pattern parameterPattern     = Pattern.compile("[a-zA-Z0-9_]+Parameter$");
    protected static final Pattern propertyNamePattern  = Pattern.compile("[a-zA-Z0-9_]+Property$");

    /**
     * Taken from the current RuleContext in initObject, while paramMgr is created fresh for each
     * instance.
     */
    protected PropertyMgr       propMgr;
    protected ParameterMgr      paramMgr;
    protected boolean           isDefaultPropertiesFileRequired;

    /**
     * Sets keyed by Method, so a method that is both annotated and added by name is invoked only
     * once per call of callValidationMethods.
     */
    protected Set<Method>       preActivateValidationMethods    = new HashSet<Method>();
    protected Set<Method>       postActivateValidationMethods   = new HashSet<Method>();

    /**
     * Guards onRuleActivation so its validation body runs at most once; it is set in a finally
     * block, so a first attempt that throws is not retried.
     */
    private boolean             onRuleActivationDone;

    public BaseConfigurationMgr() throws RuleError {
        initObject();
    }
    
    /**
     * No-op.
     */
    @Deprecated
    public void setCacheValues(boolean value) {
    }

    /**
     * Fails fast with RuleError when no RuleContext is current. The managers must be assigned
     * before the register calls: registerOptionalParameter skips a null paramMgr, and
     * registerRequiredProperties dereferences propMgr.
     */
    protected void initObject() throws RuleError {
        if (RuleContext.getCurrent() == null) {
            String msg = "BaseConfigurationMgr: Configuration Manager creation attempted with no Rule Context available. Class must be instantiated after core rule initialization.";
            throw new RuleError(msg);
        }

        paramMgr                = new ParameterMgr();
        propMgr                 = RuleContext.getCurrent().getPropertyMgr();
        RuleContext.getCurrent().setConfigurationMgr(this);

        registerOptionalParameters();
        registerRequiredProperties();
    }

    /**
     * The finally block keeps beginLibTrace and endLibTrace paired even when loading throws.
     */
    public void loadParameters(RulesEngineProfile prof, RulesEngine eng, boolean isScheduled) throws Exception {
        Log.beginLibTrace();
        try {
            paramMgr.loadParameters(prof, eng, isScheduled);
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Merges the file into the context's property manager; isRequired is passed through unchanged.
     */
    public void loadProperties(File propFile, boolean isRequired) throws Exception {
        Log.beginLibTrace();
        try {
            propMgr.mergePropertiesFile(propFile, isRequired);
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Steps run in order: log both managers, check parameters, check the default properties file,
     * check properties, run pre-activation methods, optionally activate, then report every
     * recorded configuration error at once.
     */
    public void validate() throws Exception {
        Log.beginLibTrace();
        try {
            paramMgr.logParameters();
            propMgr.logProperties();

            // A RuleConfigurationError here is swallowed so that the remaining checks still run;
            // only errors recorded through Util reach checkRuleConfigurationErrors.
            try {
                paramMgr.validate();
            } catch (RuleConfigurationError ex) {
                // Ignored
            }

            File defProperties = PropertyMgr.defaultPropertiesFile();

            // A missing default file counts only after setDefaultPropertiesFileRequired(true). It
            // is recorded rather than thrown, so the later checks still run.
            if (isDefaultPropertiesFileRequired && !defProperties.exists()) {
                Util.addRuleConfigurationError("Required properties file not found: " + defProperties);
            }

            try {
                propMgr.validate();
            } catch (RuleConfigurationError ex) {
                // Ignored
            }

            // Annotated methods are gathered again on each call. The set removes repeats and keeps
            // methods added earlier by name alongside them.
            preActivateValidationMethods.addAll(ReflectionUtil.getAnnotatedMethodsForClass(this, PreActivationValidationMethod.class));
            if (!Util.isEmpty(preActivateValidationMethods)) {
                Log.debug("Calling the pre-activation validation methods...");
                callValidationMethods(preActivateValidationMethods);
            }

            // Activation happens here only in test-configuration mode or for scheduled rules;
            // otherwise it is left to a direct call of onRuleActivation.
            if (testConfiguration() || Util.isScheduledRule()) {
                onRuleActivation();
            }

        } finally {
            Log.endLibTrace();
        }

        // Sits outside the try, so it runs after endLibTrace, and it is skipped if an earlier step
        // threw.
        checkRuleConfigurationErrors();
    }

    /**
     * Reads Util's shared error set rather than state of this object, so an error recorded through
     * Util by any code counts. The thrown list starts with a message naming the rule, followed by
     * each error.
     */
    public void checkRuleConfigurationErrors() throws RuleErrorList {
        Set<String> errors = Util.getRuleConfigurationErrors();

        if (!Util.isEmpty(errors)) {
            RuleErrorList rel = new RuleErrorList();
            rel.addError("The " + Util.getRuleName() + " rule could not be run because of the following configuration errors:");
            rel.addErrors(errors);
            throw rel;
        }
    }

    /**
     * Returns false when there is no current context or it has no log options, so a missing
     * context never causes an exception here.
     */
    protected boolean testConfiguration() {

        boolean retValue = false;
        if (RuleContext.getCurrent()            != null &&
            RuleContext.getCurrent().getLogOptions()    != null) {
            retValue = RuleContext.getCurrent().getLogOptions().testConfiguration();
        }
        return retValue;
    }

    /**
     * The first call runs validateOnActivation and then the post-activation methods; later calls
     * skip both but still reach checkRuleConfigurationErrors, so they throw again while errors
     * remain recorded. A RuleConfigurationError from validateOnActivation escapes after the flag
     * is set, and the post-activation methods are then never run.
     */
    public void onRuleActivation() throws RuleConfigurationError, RuleErrorList {
        try {
            if (!onRuleActivationDone) {

                validateOnActivation();

                postActivateValidationMethods.addAll(ReflectionUtil.getAnnotatedMethodsForClass(this, PostActivationValidationMethod.class));
                if (!Util.isEmpty(postActivateValidationMethods)) {
                    Log.debug("Calling the post-activation validation methods...");
                    callValidationMethods(postActivateValidationMethods);
                }
            }
        } finally {
            onRuleActivationDone = true;
        }
        checkRuleConfigurationErrors();
    }

    /**
     * Subclass hook, empty here; it runs before the post-activation methods.
     */
    protected void validateOnActivation() throws RuleConfigurationError {
    }

    public boolean isDefaultPropertiesFileRequired() {
        return isDefaultPropertiesFileRequired;
    }

    public void setDefaultPropertiesFileRequired(boolean newValue) {
        this.isDefaultPropertiesFileRequired = newValue;
    }

    public static ParameterCollection addStandardParameters(ParameterCollection params) {
        return ParameterMgr.addStandardParameters(params);
    }

    /**
     * Looks the property up by the enum's toString, so an enum that overrides toString changes the
     * name used.
     */
    public String getStringProperty(Enum enumValue) throws RuleConfigurationError {
        return getStringProperty(enumValue.toString());
    }

    public String getTokenizedStringProperty(Enum enumValue, BaseTokenReplacer tr) throws RuleConfigurationError {
        return getTokenizedStringProperty(enumValue.toString(), tr);
    }

    public Integer getIntegerProperty(String propName) throws RuleConfigurationError {
        return getIntegerProperty(propName, null, null);
    }

    public Integer getIntegerParameter(String paramTag) throws RuleConfigurationError {
        return getIntegerParameter(paramTag, null, null);
    }
    public String getStringParameter(String paramTag) throws RuleConfigurationError {
        return paramMgr.getStringParameter(paramTag);
    }

    /**
     * Tokens are replaced only when a replacer is given and the value is non-empty; otherwise the
     * raw value, which may be null or empty, is returned.
     */
    public String getTokenizedStringParameter(String paramTag, BaseTokenReplacer<SubstitutionToken> tr) throws RuleConfigurationError {
        String retValue = paramMgr.getStringParameter(paramTag);
        if (tr != null && !Util.isEmpty(retValue)) {
            retValue = tr.replaceTokens(retValue);
        }
        return retValue;
    }

    public Integer getIntegerParameter(String paramTag, Integer minValue, Integer maxValue) throws RuleConfigurationError {
        return paramMgr.getIntegerParameter(paramTag, minValue, maxValue);
    }

    public Boolean getBooleanParameter(String paramTag) throws RuleConfigurationError {
        return paramMgr.getBooleanParameter(paramTag);
    }

    public BigDecimal getDecimalParameter(String paramTag) throws RuleConfigurationError {
        return paramMgr.getDecimalParameter(paramTag);
    }

    public File getFileParameter(String paramTag, int flags) throws RuleConfigurationError {
        return paramMgr.getFileParameter(paramTag, flags);
    }

    public File getFileParameter(String paramTag) throws RuleConfigurationError {
        return paramMgr.getFileParameter(paramTag);
    }

    public Integer getUfpIdParameter(String paramTag) throws RuleConfigurationError {
        return paramMgr.getUfpIdParameter(paramTag);
    }

    public Set<String> getStringSetParameter(String paramTag, boolean forceLowercase, String noneToken) throws RuleConfigurationError {
        return paramMgr.getStringSetParameter(paramTag, forceLowercase, noneToken);
    }

    public Set<String> getStringSetParameter(String paramTag, String noneToken) throws RuleConfigurationError {
        return paramMgr.getStringSetParameter(paramTag, noneToken);
    }

    public void loadDefaultProperties() throws Exception {
        propMgr.loadDefaultProperties();
    }

    /**
     * Only static final fields whose names end in Parameter or ParamTag count. The field value may
     * be a String name, a String[] whose first element is the name, or a RuleParameter. Null
     * values are ignored and other types are logged and skipped. A reflection failure is logged so
     * the remaining fields are still processed.
     */
    public void registerOptionalParameters() {
        Set<Field> optionalParams = ReflectionUtil.getAnnotatedFieldsForClass(
                this,
                Optional.class);
        for (Field field : optionalParams) {
            try {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods)
                 && Modifier.isFinal(mods) 
                 && (isParameterField(field.getName())
                     || isParameterTagField(field.getName()))) {
                    Object value = field.get(this);
                    if (value != null) {
                        if (value instanceof String) {
                            registerOptionalParameter((String)value);
                        }
                        else
                        if (value instanceof String[]) {
                            // Only element 0 is registered, and an empty array registers nothing.
                            String[] values = (String[])value;
                            if (values.length > 0) {
                                registerOptionalParameter(values[0]);
                            }
                        }
                        else
                        if (value instanceof RuleParameter) {
                            registerOptionalParameter(((RuleParameter)value).name);
                        }
                        else {
                            Log.debug("Unrecognized parameter type: " + value.getClass());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
    }

    /**
     * Does nothing while paramMgr is null.
     */
    public void registerOptionalParameter(String paramName) {
        if (paramMgr != null) {
            paramMgr.registerOptionalParameter(paramName);
        }
    }

    public void registerRequiredProperty(String propName) {
        if (propMgr != null) {
            propMgr.registerRequiredProperty(propName);
        }
    }

    /**
     * Names are gathered into a case-insensitive TreeSet, so Host and HOST from two fields
     * collapse into one entry, and they are registered in a single call. Each value's toString
     * gives the name. Nothing is registered when no field qualifies.
     */
    public void registerRequiredProperties() {
        Set<String> propNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Set<Field> requiredProps = ReflectionUtil.getAnnotatedFieldsForClass(
                this,
                Required.class);
        for (Field field : requiredProps) {
            try {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods)
                 && Modifier.isFinal(mods) 
                 && (isPropertyField(field.getName()))) {
                    Object value = field.get(this);
                    if (value != null) {
                        propNames.add(value.toString());
                    }
                }
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }

        if (!Util.isEmpty(propNames)) {
            propMgr.registerRequiredProperties(propNames);
        }
    }

    /**
     * Converts to an array for the property manager; a null collection throws NullPointerException
     * on toArray.
     */
    public void registerRequiredProperties(Collection<String> propNames) {
        propMgr.registerRequiredProperties(propNames.toArray(new String[0]));
    }

    public void registerRequiredProperties(String[] propNames) {
        propMgr.registerRequiredProperties(propNames);
    }

    public String getStringProperty(String propName) throws RuleConfigurationError {
        return propMgr.getStringProperty(propName);
    }

    public String getTokenizedStringProperty(String propName, BaseTokenReplacer<SubstitutionToken> tr) throws RuleConfigurationError {
        String retValue = propMgr.getStringProperty(propName);
        if (tr != null && !Util.isEmpty(retValue)) {
            retValue = tr.replaceTokens(retValue);
        }
        return retValue;
    }

    public Integer getIntegerProperty(String propName, Integer minValue, Integer maxValue) throws RuleConfigurationError {
        return propMgr.getIntegerProperty(propName, minValue, maxValue);
    }

    public Boolean getBooleanProperty(String propName) throws RuleConfigurationError {
        return propMgr.getBooleanProperty(propName);
    }

    public BigDecimal getDecimalProperty(String propName) throws RuleConfigurationError {
        return propMgr.getDecimalProperty(propName);
    }

    public File getFileProperty(String propName, int flags) throws RuleConfigurationError {
        return propMgr.getFileProperty(propName, flags);
    }

    public File getFileProperty(String propName) throws RuleConfigurationError {
        return propMgr.getFileProperty(propName);
    }

    public Integer getUfpIdProperty(String propName) throws RuleConfigurationError {
        return propMgr.getUfpIdProperty(propName);
    }

    public Set<String> getStringSetProperty(String propName, boolean forceLowercase) throws RuleConfigurationError {
        return propMgr.getStringSetProperty(propName, forceLowercase);
    }

    public <E extends Enum>E getEnumProperty(String propName, Class<E> enumClass, boolean allowPartialMatches) throws RuleConfigurationError {
        return propMgr.getEnumProperty(propName, enumClass, allowPartialMatches);
    }

    /**
     * The pattern is forced case-insensitive before matching property names.
     */
    public Map<String, String> getPropertiesByPattern(Pattern pattern) {
        pattern = insureCaseInsensitivity(pattern);
        return propMgr.getPropertiesByPattern(pattern);
    }

    public Set<String> getPropertyNamesByPattern(Pattern pattern) {
        pattern = insureCaseInsensitivity(pattern);
        return propMgr.getPropertyNamesByPattern(pattern);
    }

    public Date getDateProperty(String propName, String dateFormat) throws RuleConfigurationError {
        return propMgr.getDateProperty(propName, dateFormat);
    }

    public Date getDateParameter(String paramTag, String dateFormat) throws RuleConfigurationError {
        return paramMgr.getDateParameter(paramTag, dateFormat);
    }

    public <E extends Enum>E getEnumParameter(String paramTag, Class<E> enumClass, boolean allowPartialMatches) throws RuleConfigurationError {
        return paramMgr.getEnumParameter(paramTag, enumClass, allowPartialMatches);
    }

    protected void addPreActivateValidationMethods(String[] methodNames) {
        addValidationMethods(preActivateValidationMethods,  methodNames);
    }

    protected void addPreActivateValidationMethod(String methodName) {
        addValidationMethods(preActivateValidationMethods, new String[] { methodName });
    }

    protected void addPostActivateValidationMethods(String[] methodNames) {
        addValidationMethods(postActivateValidationMethods, methodNames);
    }

    protected void addPostActivateValidationMethod(String methodName) {
        addValidationMethods(postActivateValidationMethods, new String[] { methodName });
    }

    /**
     * Looks each name up through BeanUtils and skips names that yield no method, without logging
     * them.
     */
    protected void addValidationMethods(Collection<Method> list, String[] methodNames) {

        Log.beginLibTrace();
        try {
            for (String methodName : methodNames) {
                Method method = BeanUtils.getBeanMethod(this, methodName, null, false);
                if (method != null) {
                    list.add(method);
                }
            }
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Invokes each method with no arguments. The HashSet gives no defined order, so validation
     * methods must not depend on one another. Any throwable is unwrapped, and it is recorded as a
     * configuration error unless it is a RuleConfigurationError. One failing method therefore does
     * not stop the rest, and recorded errors surface later through checkRuleConfigurationErrors.
     */
    protected void callValidationMethods(Collection<Method> methods) {
        Log.beginLibTrace();
        try {
            for (Method method : methods) {

                try {
                    Log.libTrace("Calling validation method: " + method.getName());
                    // Call the method with no parameters
                    method.invoke(this, (Object[])null);
                } catch (Throwable ex) {
                    ex = Util.unwrapException(ex);
                    if (!(ex instanceof RuleConfigurationError)) {
                        Util.addRuleConfigurationError(ex);
                    }
                }
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Recompiles with CASE_INSENSITIVE as the only flag, so other flags of the given pattern, such
     * as MULTILINE, are dropped. A null pattern, or one that is already case-insensitive, is
     * returned as is.
     */
    private Pattern insureCaseInsensitivity(Pattern pattern) {

        if (pattern != null) {
            // Confirm that pattern is case-insensitive... force it if necessary
            boolean isNotCaseInsensitive = ((pattern.flags() & Pattern.CASE_INSENSITIVE) == 0);
            if (isNotCaseInsensitive) {
                pattern = Pattern.compile(pattern.pattern(), Pattern.CASE_INSENSITIVE);
            }
        }
        return pattern;
    }

    public static boolean isParameterTagField(String fieldName) {
        return (parameterTagPattern.matcher(fieldName).matches());
    }

    public static boolean isParameterField(String fieldName) {
        return (parameterPattern.matcher(fieldName).matches());
    }

    public static boolean isPropertyField(String fieldName) {
        return (propertyNamePattern.matcher(fieldName).matches());
    }

    /**
     * Shorthand for subclasses declaring RuleParameter constants; registerOptionalParameters reads
     * the name field of such values.
     */
    protected static RuleParameter param(String name, String description) {
        return new RuleParameter(name, description);
    }

    /**
     * These query methods hand straight through to paramMgr or propMgr with no checks of their
     * own.
     */
    public Set<String> getRequiredParameters() {
        return paramMgr.getRequiredParameters();
    }

    public Set<String> getOptionalParameters() {
        return paramMgr.getOptionalParameters();
    }

    public boolean parameterHasValue(String paramName) {
        return paramMgr.parameterHasValue(paramName);
    }

    public boolean parameterExists(String paramName) {
        return paramMgr.parameterExists(paramName);
    }

    public Set<String> getRequiredProperties() {
        return propMgr.getRequiredProperties();
    }

    public Set<String> getOptionalProperties() {
        return propMgr.getOptionalProperties();
    }

    public boolean propertyExists(String propName) {
        return propMgr.propertyExists(propName);
    }

    public boolean propertyHasValue(String propName) {
        return propMgr.propertyHasValue(propName);
    }
}
