package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.techserv.tsutil.suite.UserFieldProfileUtil;
import com.ixtenor.util.DarUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/*******************************************************************************
* This class is a base class for interpreting and storing 
* variable values.
*******************************************************************************/
public class RuleVariableMgr
{
    //=========================================================================
    // Member variables
    //=========================================================================

    //Table of variables 
    protected Map<String, Object> variableTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    //Cache of parsed values by variable name
    protected Map<String, Object> valueCache;

    /** 
     * Required variables are variables that must have a value. They are
     * checked when their value is read and by validateRequiredVariables().
     */
    protected Set<String> requiredVariables;
    
    //Optional variables
    protected Set<String> optionalVariables;
    
    //Type name used in messages
    protected String typeNameLower;
    /**
     * Used only in the heading line of debugLogVariables.
     */
    protected String typeNameCapital;

    //Prints each value added to the cache when set
    protected boolean cacheDebug;
    /**
     * isNoLogVariable compares this suffix ignoring case.
     */
    protected static final String variableNoLogSuffix = ".NoLog";
    /**
     * 10001 is accepted and 10000 is rejected. getUfpIdVariable passes this as the minValue of
     * getIntegerVariable.
     */
    private static final int minUserFieldProfileId = 10001; //The lowest allowed UFPID


    //*************************************************************************
    // Section - Constructor / Initialization
    //*************************************************************************
    
    protected RuleVariableMgr(String typeName)
    {
        // With a null or empty typeName, both names stay null and messages show "null" in their
        // place.
        if (!Util.isEmpty(typeName))
        {
            typeNameLower = typeName.toLowerCase();
            typeNameCapital = Text.capitalize(typeName);
        }
    }


    //*************************************************************************
    // Section - Variable Methods (Get, Set, Remove)
    //*************************************************************************
    
    /***************************************************************************
     * This method returns the value for an array variable as a string.
     * The value is obtained from the variableTable Map.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return The string value of the variable.
     ***************************************************************************/
    protected String getStringVariable(String variableName) throws RuleConfigurationError
    {
        String retValue = null;
        // Each getter opens a library trace on entry and closes it in finally, so the trace stays
        // balanced whether the method returns or throws. On a failure the trace closes with
        // whatever result was set by then, usually null.
        Log.beginLibTrace(variableName);

        try
        {
            // Every typed getter calls this method on a cache miss, so the String cached here is
            // replaced right after by the typed value of that getter.
            if (cacheContains(variableName, String.class))
            {
                retValue = (String)getValueCache().get(variableName);
            }
            else
            {
                // The required check runs before anything is cached. A required variable without a
                // value therefore throws on every read, instead of caching null once and then
                // returning it without complaint.
                validateRequiredVariable(variableName);

                Object obj = variableTable.get(variableName);
                if (obj != null)
                {
                    // Stored values need not be strings. They are read through toString(), so an
                    // Integer 5 and the text "5" give the same result here.
                    retValue = Util.trimToNull(obj.toString());
                }

                //Store in cache
                addToCache(variableName, retValue);
            }
        }
        finally
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }


    /***************************************************************************
     * This is a utility method to add a value to the cache.
     * 
     * @param variableName  The name of the variable to be added
     * @param object        The value of the variable
     ***************************************************************************/
    protected void addToCache(String variableName, Object object)
    {
        if (cacheDebug)
        {
            // A null value prints with "no type", since there is no class to name.
            String type = object != null ? object.getClass().getSimpleName() : "no type";
            String msg = new StringBuilder("Adding to ")
                          .append(typeNameLower)
                          .append(" cache: ")
                          .append(variableName)
                          .append(" = ")
                          .append(object)
                          .append(" (")
                          .append(type)
                          .append(")")
                          .toString();

            System.out.println(msg);
        }
        getValueCache().put(variableName, object);
    }


    /***************************************************************************
     * This is a utility method to check if a value is in the cache.
     * 
     * @param variableName The name of the variable to check for. 
     * @param type         The class that we expect the variable to be.
     * @return True if the varianle was in the cache, false otherwise.
     ***************************************************************************/
    protected boolean cacheContains(String variableName, Class type)
    {
        boolean retValue = false;
        // The cache keeps one entry per name, compared without regard to case, so it holds
        // whichever typed value was stored last. Reading "Limit" as a String and then as an
        // Integer replaces the String with the Integer, and a later String read misses and reads
        // the table again.
        if (getValueCache().containsKey(variableName))
        {
            Object obj = getValueCache().get(variableName);
            // A cached null matches any requested type, so once a variable has been read as empty,
            // every typed getter returns null from the cache without reading variableTable again.
            // A non-null entry matches only an instance of the type, subclasses included, so a
            // TreeSet cached earlier satisfies a check for Set.class.
            if (obj == null || (type.isInstance(obj)))
            {
                retValue = true;
            }
        }
        return retValue;
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a string.
     * The value is obtained from the variableTable Map. The variable must 
     * have one of the listed values, or it is considered invalid.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @param validValues   The valid choices for the value.
     * @return The string value of the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected String getStringVariable(String variableName, String[] validValues) throws RuleConfigurationError
    {
        String retValue = null;
        Log.beginLibTrace();

        String value = null;
        try 
        {
            if (cacheContains(variableName, String.class))
            {
                retValue = (String)getValueCache().get(variableName);
            }
            else
            {
                value = getStringVariable(variableName);

                //Make sure the value is allowed; an empty value is no value
                if (value != null && !Util.isEmpty(validValues) && 
                    !Util.containsIgnoreCase(validValues, value))
                {
                    String msg = new StringBuilder("Invalid value (")
                                                   .append(value)
                                                   .append(") for ")
                                                   .append(typeNameLower)
                                                   .append(" \"")
                                                   .append(getVariableDescription(variableName))
                                                   .append("\". Valid values are: ")
                                                   .append(Arrays.toString(validValues))
                                                   .toString();
                    getValueCache().remove(variableName);
                    throw new RuleConfigurationError(msg);
                }
                retValue = value;
            }
        } 
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a Boolean.
     * The value is obtained from the variableTable Map. 
     * The variable must permit boolean values.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return The Boolean value of the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected Boolean getBooleanVariable(String variableName) throws RuleConfigurationError
    {
        Boolean retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        try 
        {
            // getBooleanVariable and getYesNoVariable share one Boolean slot per name. A value
            // cached by one is returned by the other without going through its own conversion.
            if (cacheContains(variableName, Boolean.class))
            {
                retValue = (Boolean)getValueCache().get(variableName);
            }
            else
            {
                //Get the string value
                value = getStringVariable(variableName);
                
                //Convert to Boolean
                retValue = Convert.toBoolean(value);

                //Store in cache
                addToCache(variableName, retValue);
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Throw rule configuration error
            throw rce;
        }
        catch (Throwable e)
        {
            // Any other failure, including one raised by the conversion, is unwrapped and reported
            // with the raw text and the variable description. Without the RuleConfigurationError
            // catch above, those errors would land here too and their messages would be wrapped
            // again.
            e = Util.unwrapException(e);
            String msg = new StringBuilder("The value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\" is not a valid boolean value: ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a Boolean.
     * The value is obtained from the variableTable Map. 
     * The variable must permit either Yes or No as values.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return True is the value is Yes, False if the value is No, null otherwise.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected Boolean getYesNoVariable(String variableName) throws RuleConfigurationError
    {
        Boolean retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        try 
        {
            if (cacheContains(variableName, Boolean.class))
            {
                retValue = (Boolean)getValueCache().get(variableName);
            }
            else
            {
                //Get the string value
                value = getStringVariable(variableName);
                
                //Convert to Boolean
                retValue = Convert.yesNoToBoolean(value);

                //Store in cache
                addToCache(variableName, retValue);
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Throw rule configuration error
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("The value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\" is not a valid value: ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }


    /***************************************************************************
     * This method returns the value for an array variable as a integer.
     * The value is obtained from the variableTable Map, but validation 
     * occurs against the minValue and maxValue passed in.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @param minValue      The minimum allowed value. If minValue is null,
     *                      then there is no validation of a min value.
     * @param maxValue      The maximum allowed value. If maxValue is null,
     *                      then there is no validation of a max value.
     * @return The Integer value of the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected Integer getIntegerVariable(String variableName, Integer minValue, Integer maxValue) throws RuleConfigurationError 
    {
        Integer retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        try
        {
            //Validate params
            Util.check(minValue == null || maxValue == null || minValue <= maxValue, "MinValue must be <= MaxValue");

            if (cacheContains(variableName, Integer.class))
            {
                retValue = (Integer)getValueCache().get(variableName);
            }
            else
            {
                //Get the string value
                value = getStringVariable(variableName);
                
                // Empty text returns null without applying minValue or maxValue. getStringVariable
                // has already cached that null, so later reads of any type return null as well.
                if (!Util.isEmpty(value))
                {
                    if (!Util.isInteger(value))
                    {
                        String msg = new StringBuilder("The value (")
                                          .append(value)
                                          .append(") for ")
                                          .append(typeNameLower)
                                          .append(" \"")
                                          .append(getVariableDescription(variableName))
                                          .append("\" is not a valid integer number. ")
                                          .toString();
                        throw new RuleConfigurationError(msg);
                    }

                    // Text that passes isInteger but lies outside the int range makes valueOf
                    // throw NumberFormatException. That lands in the Throwable handler below and
                    // is reported as not a valid integer, for example with "3000000000".
                    Integer tmp = Integer.valueOf(value); 
                    if (minValue != null && tmp.compareTo(minValue) < 0)
                    {
                        String msg = new StringBuilder("The value for ")
                                          .append(typeNameLower)
                                          .append(" \"")
                                          .append(getVariableDescription(variableName))
                                          .append("\" must be greater than or equal to ")
                                          .append(minValue)
                                          .append(". The current value is ")
                                          .append(tmp)
                                          .append(".")
                                          .toString();
                        throw new RuleConfigurationError(msg);
                    }
                    
                    if (maxValue != null && tmp.compareTo(maxValue) > 0)
                    {
                        String msg = new StringBuilder("The value for ")
                                          .append(typeNameLower)
                                          .append(" \"")
                                          .append(getVariableDescription(variableName))
                                          .append("\" must be less than or equal to ")
                                          .append(maxValue)
                                          .append(". The current value is ")
                                          .append(tmp)
                                          .append(".")
                                          .toString();
                        throw new RuleConfigurationError(msg);
                    }

                    retValue = tmp;

                    //Store in cache
                    addToCache(variableName, retValue);
                }
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Throw rule configuration error
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("The value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\" is not a valid integer number. ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a integer.
     * The value is obtained from the variableTable Map.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return The Integer value of the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected Integer getIntegerVariable(String variableName) throws RuleConfigurationError 
    {
        return getIntegerVariable(variableName, null, null);
    }


    /***************************************************************************
     * This method returns the value for an array variable as a BigDecimal.
     * The value is obtained from the variableTable Map, but validation 
     * occurs against the minValue and maxValue passed in.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @param minValue      The minimum allowed value. If minValue is null,
     *                      then there is no validation of a min value.
     * @param maxValue      The maximum allowed value. If maxValue is null,
     *                      then there is no validation of a max value.
     * @return The BigDecimal value of the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected BigDecimal getDecimalVariable(String variableName, BigDecimal minValue, BigDecimal maxValue) throws RuleConfigurationError 
    {
        BigDecimal retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        try
        {
            if (minValue == null && maxValue == null && cacheContains(variableName, BigDecimal.class))
            {
                retValue = (BigDecimal)getValueCache().get(variableName);
            }
            else
            {
                //Get the string value
                value = getStringVariable(variableName);
                
                if (!Util.isEmpty(value))
                {
                    if (!Util.isDecimal(value))
                    {
                        String msg = new StringBuilder("The value (")
                                          .append(value)
                                          .append(") for ")
                                          .append(typeNameLower)
                                          .append(" \"")
                                          .append(getVariableDescription(variableName))
                                          .append("\" is not a valid decimal number.")
                                          .toString();
                        throw new RuleConfigurationError(msg);
                    }

                    // The text is parsed under Util.mathContext, so the value is rounded to that
                    // context before the bounds are compared and before it is cached. compareTo
                    // ignores scale, so "2.50" against a maxValue of 2.5 counts as equal and
                    // passes.
                    BigDecimal tmp = new BigDecimal(value, Util.mathContext); 
                    if (minValue != null && tmp.compareTo(minValue) < 0)
                    {
                        String msg = new StringBuilder("The value for ")
                                          .append(typeNameLower)
                                          .append(" \"")
                                          .append(getVariableDescription(variableName))
                                          .append("\" must be greater than or equal to ")
                                          .append(minValue)
                                          .append(". The current value is ")
                                          .append(tmp)
                                          .append(".")
                                          .toString();
                        throw new RuleConfigurationError(msg);
                    }
                    
                    if (maxValue != null && tmp.compareTo(maxValue) > 0)
                    {
                        String msg = new StringBuilder("The value for ")
                                          .append(typeNameLower)
                                          .append(" \"")
                                          .append(getVariableDescription(variableName))
                                          .append("\" must be less than or equal to ")
                                          .append(maxValue)
                                          .append(". The current value is ")
                                          .append(tmp)
                                          .append(".")
                                          .toString();
                        throw new RuleConfigurationError(msg);
                    }

                    retValue = tmp;

                    //Store in cache
                    addToCache(variableName, retValue);
                }
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Throw rule configuration error
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("The value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\" is not a valid decimal number. ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a BigDecimal.
     * The value is obtained from the variableTable Map.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return The BigDecimal value of the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected BigDecimal getDecimalVariable(String variableName) throws RuleConfigurationError 
    {
        return getDecimalVariable(variableName, null, null);
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a File.
     * The value is obtained from the variableTable Map. 
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @param flags         The attributes the file must have (0 for no check).
     * @return The File for the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected File getFileVariable(String variableName, int flags) throws RuleConfigurationError 
    {
        File retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        String msg = null;
        try 
        {
            // Flags are not part of the cache key. A File cached by an earlier call is returned
            // without checking this call's flags.
            if (cacheContains(variableName, File.class))
            {
                retValue = (File)getValueCache().get(variableName);
            }
            else
            {
                value = getStringVariable(variableName);
                
                // Empty text yields null and skips the attribute check. The cache then holds the
                // null stored by getStringVariable.
                if (!Util.isEmpty(value))
                {
                    //Resolve against data root folder
                    retValue = Paths.resolvePath(new File(value), Paths.dataRootFolder());

                    //Check the file / folder attributes
                    checkFlags(retValue, flags);

                    //Store in cache
                    addToCache(variableName, retValue);
                }
            }
        } 
        catch (RuleConfigurationError rce)
        {
            // RuleConfigurationError is passed on untouched so its message is not wrapped a second
            // time by the generic handler below. This catch must stay ahead of the Throwable
            // catch.
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            msg = new StringBuilder("Invalid value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\": ")
                          .append(Util.getMessage(e))
                          .toString();
                          
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This utility checks a File against the flags passed in.
     * 
     * @param file
     * @param flags
     ***************************************************************************/
    protected static void checkFlags(File file, int flags) throws RuleError
    {
        try
        {
            // A null file or flags of 0 skip the check entirely.
            if (file != null && flags != 0)
            {
                //Check the file attributes
                PathStatus status = Paths.checkAttributes(file, flags);

                if (!status.attributesMatch())
                {
                    throw new RuleError(status.getErrorMessage());
                }
            }
        }
        catch (RuleConfigurationError rce)
        {
            //Pass along
            throw rce;
        }
        catch (Throwable e)
        {
            // Other failures are unwrapped and passed on as a plain RuleError that carries only
            // the message text.
            e = Util.unwrapException(e);
            String msg = Util.getMessage(e);
            throw new RuleError(msg);
        }
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a UFPID.
     * The value is obtained from the variableTable Map. Invalid UFPIDs
     * result in an exception being thrown.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * 
     * @return The UFPID value for the variable.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected Integer getUfpIdVariable(String variableName) throws RuleConfigurationError 
    {
        Integer retValue = null;
        Log.beginLibTrace(variableName);

        Integer value = null;
        try 
        {
            if (cacheContains(variableName, Integer.class))
            {
                retValue = (Integer)getValueCache().get(variableName);
            }
            else
            {
                //Get integer value
                value = getIntegerVariable(variableName, minUserFieldProfileId, null);
                getValueCache().remove(variableName);

                //Validate the value
                validateUfpId(value, getVariableDescription(variableName));

                retValue = value;

                //Store in cache
                addToCache(variableName, retValue);
            }
        } 
        catch (RuleConfigurationError rce)
        {
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("Invalid value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\": ")
                          .append(Util.getMessage(e))
                          .toString();
                          
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }


    /***************************************************************************
     * This method checks if a passed in integer is a valid UFPID.
     * 
     * @param ufpId         The UFPID to check.
     * @param variableName  The name of the variable that is being set.
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected void validateUfpId(Integer ufpId, String variableName) throws RuleConfigurationError
    {
        Log.beginLibTrace();

        String msg = null;
        try
        {
            // A null id means the variable has no value and passes. Only a non-null id is looked
            // up.
            if (ufpId != null)
            {
                //Check if UFPID refers to an existing profile
                UserFieldProfile ufprofile = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
                
                if (ufprofile == null)
                {
                    msg = new StringBuilder("The value of the \"")
                                        .append(getVariableDescription(variableName))
                                        .append("\" ")
                                        .append(typeNameLower)
                                        .append(" (")
                                        .append(ufpId)
                                        .append(") is not the id of an existing UserFieldProfile.")
                                        .toString();
                    throw new RuleConfigurationError(msg);
                }
                // This is reached only when a profile was found. A failure while building this
                // line is caught below and reported as an invalid value for the id.
                Log.debug(new StringBuilder(String.valueOf(getVariableDescription(variableName)))
                           .append("(")
                           .append(ufpId)
                           .append(") matches \"")
                           .append(ufprofile.getDescription())
                           .append("\" on tab \"")
                           .append(ufprofile.getTab().getDescription())
                           .append("\" with type ")
                           .append(ufprofile.getDataType())
                           .toString());
            }
        }
        catch (RuleConfigurationError rce)
        {
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            msg = new StringBuilder("Invalid value (")
                           .append(ufpId)
                           .append(") for the ")
                           .append(typeNameLower)
                           .append(" \"")
                           .append(getVariableDescription(variableName))
                           .append("\": ")
                           .append(Util.getMessage(e))
                           .toString();

            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace();
        }
    }
    

    /***************************************************************************
     * This method validates an array of UFP ID variables. 
     * If errors are encountered, then exceptions are thrown.
     * 
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected void validateUfpIdVariables(String[] variableNames) throws RuleConfigurationError
    {
        RuleErrorList errors = new RuleErrorList();

        //Validate each variable
        for (String variableName : variableNames)
        {
            // Here the integer is read without the minUserFieldProfileId bound, so each value is
            // checked only by the profile lookup. The first failing variable throws out of the
            // loop, and the variables after it are not checked.
            Integer value = getIntegerVariable(variableName);

            if (value != null)
            {
                validateUfpId(value, variableName);
            }
        }

        if (errors.failed())
        {
            throw new RuleConfigurationError(errors);
        }
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a Set of Strings.
     * The value is obtained from the variableTable Map.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @param forceLowercase Whether the strings should be converted
     *                       to lower case.
     * @param noneToken      A value to skip (as it means there's no value).
     * @return The set of string values of the variable.
     ***************************************************************************/
    protected Set<String> getStringSetVariable(String variableName, boolean forceLowercase, String noneToken) throws RuleConfigurationError
    {
        Set<String> retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        try 
        {
            // forceLowercase and noneToken are also not part of the cache key. A set cached by an
            // earlier call is returned with that call's options, whatever this call passes.
            if (cacheContains(variableName, Set.class))
            {
                retValue = (Set<String>)getValueCache().get(variableName);
            }
            else
            {
                //Get the string value
                value = getStringVariable(variableName);

                //Remove None 
                if (!Util.isEmpty(noneToken) && (noneToken.equalsIgnoreCase(value)))
                {
                    value = null;
                }

                //Convert to string set
                retValue = Convert.toStringSet(value, Util.getListDelimiter(), forceLowercase);

                //Store in cache. Note: delimiter is not part of cache name.
                addToCache(variableName, retValue);
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Pass along the exception
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("Invalid value (")
                          .append(value)
                          .append(") for the ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\": ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns the value for an array variable as a date.
     * The value is obtained from the variableTable Map.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @param dateFormat    The format of the date. If null, then the default date
     *                      format is used.
     * @return The date for the variable.
     ***************************************************************************/
    protected Date getDateVariable(String variableName, String dateFormat) throws RuleConfigurationError 
    {
        Date retValue = null;
        Log.beginLibTrace(variableName);

        String value = null;
        try 
        {
            // dateFormat is not part of the cache key. A date parsed once is returned on later
            // calls whatever format they pass.
            if (cacheContains(variableName, Date.class))
            {
                retValue = (Date)getValueCache().get(variableName);
            }
            else
            {
                value = getStringVariable(variableName);

                if (!Util.isEmpty(value))
                {
                    //Make sure the value is a valid date
                    if (Util.isEmpty(dateFormat)) 
                    {
                        // This format is used only when the caller gives none, and it comes from
                        // the current user's data.
                        dateFormat = DarUtil.getDateFormat(Util.getUserData(), true);
                    }

                    retValue = Dates.parseDate(value, dateFormat);

                    //Store in cache
                    addToCache(variableName, retValue);
                }
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Throw rule configuration error
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("The value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\" is not a valid date: ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method parses out a ENUM for a given string variable.
     * 
     * @param variableName        The name of the variable.
     * @param enumClass           The ENUM class to parse the variable into
     * @param allowPartialMatches Whether the string must match in its entirety
     *                            or just begin with the string.
     * @return The enum that matches the string value.
     ***************************************************************************/
    protected <E extends Enum> E getEnumVariable(String variableName, Class<E> enumClass, boolean allowPartialMatches) throws RuleConfigurationError
    {
        E retValue = null;
        Log.beginLibTrace();

        String value = null;
        try 
        {
            // The check uses enumClass, so a value cached for another enum type misses and is
            // parsed again. allowPartialMatches is not part of the key.
            if (cacheContains(variableName, enumClass))
            {
                retValue = (E)getValueCache().get(variableName);
            }
            else
            {
                value = getStringVariable(variableName);

                if (!Util.isEmpty(value))
                {
                    // Empty text returns null without calling getEnumForString.
                    retValue = Util.getEnumForString(enumClass, value, allowPartialMatches);

                    //Store in cache
                    addToCache(variableName, retValue);
                }
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Pass along exception
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("Invalid value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\". ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns a set of email addresses for an array variable.
     * The value is obtained from the variableTable Map. Invalid email 
     * addresses trigger exceptions. The value can contain more than one
     * address.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return The set of email addresses of the variable.
     ***************************************************************************/
    protected Set<String> getEmailListVariable(String variableName) throws RuleConfigurationError 
    {
        // This empty set only shows in the trace when a failure comes before a result. Otherwise
        // it is replaced by the cached or validated set.
        Set<String> retValue = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Log.beginLibTrace(variableName);

        String value = null;
        try 
        {
            // A Set cached under this name by getStringSetVariable satisfies this check as well
            // and is returned as it is.
            if (cacheContains(variableName, Set.class))
            {
                retValue = (Set<String>)getValueCache().get(variableName);
            }
            else
            {
                value = getStringVariable(variableName);

                //Validate server-side email is enabled
                if (!MailUtil.isServerSideEmailingEnabled())
                {
                    // The setting is checked before the value. The read therefore fails while
                    // server-side email is off, even when the variable is empty.
                    String msg = "Server-side email is not enabled in Suite Manager. This rule cannot run properly without this enabled.";
                    throw new RuleConfigurationError(msg);
                }

                retValue = MailUtil.validateAddressList(value);

                //Store in cache
                addToCache(variableName, retValue);
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Pass exception along
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("Invalid value (")
                           .append(value)
                           .append(") for ")
                           .append(typeNameLower)
                           .append(" \"")
                           .append(getVariableDescription(variableName))
                           .append("\". ")
                           .append(Util.getMessage(e))
                           .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method returns an email address for an array variable.
     * The value is obtained from the variableTable Map. Invalid email 
     * addresses trigger exceptions. The value can only contain one
     * address.
     * 
     * @param variableName  The name of the variable you want the value for. 
     * @return The string value of the variable.
     ***************************************************************************/
    protected String getEmailVariable(String variableName) throws RuleConfigurationError 
    {
        String retValue = null;
        Log.beginLibTrace();

        String value = null; 
        try 
        {
            if (cacheContains(variableName, String.class))
            {
                retValue = (String)getValueCache().get(variableName);
            }
            else
            {
                // This read exists only so the error message below can show the raw text.
                value = getStringVariable(variableName);
                // This call caches the address Set under the same name. When exactly one address
                // is found, the String stored below replaces it. Otherwise the Set stays, and a
                // later call here misses the String check and parses again.
                Set<String> emailList = getEmailListVariable(variableName);

                // An empty list returns null, and nothing is cached as a String.
                if (!Util.isEmpty(emailList))
                {
                    //Verify just one was provided
                    if (emailList.size() > 1)
                    {
                        String msg = new StringBuilder("Invalid value for ")
                                       .append(typeNameLower)
                                       .append(" \"")
                                       .append(getVariableDescription(variableName))
                                       .append("\". Only one email address is allowed.")
                                       .toString();
                        throw new RuleConfigurationError(msg);
                    }
                    // The size is exactly one at this point.
                    retValue = emailList.iterator().next();

                    //Store in cache
                    addToCache(variableName, retValue);
                }
            }
        } 
        catch (RuleConfigurationError rce)
        {
            //Pass along the exception
            throw rce;
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            String msg = new StringBuilder("Invalid value (")
                          .append(value)
                          .append(") for ")
                          .append(typeNameLower)
                          .append(" \"")
                          .append(getVariableDescription(variableName))
                          .append("\": ")
                          .append(Util.getMessage(e))
                          .toString();
            throw new RuleConfigurationError(msg);
        }
        finally 
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    

    /***************************************************************************
     * This method sets a value for a variable.
     * 
     * @param variableName     The name of the variable.
     * @param varValue         The value of the variable.
     * @return The object that was stored for this variable previously
     *         (if anything).
     ***************************************************************************/
    protected Object setVariable(String variableName, Object varValue) 
    {
        // A parsed value already in valueCache for this name is dropped, so the getters read the
        // new value. Names compare without regard to case,
        // so setting "Path" replaces an earlier "PATH".
        getValueCache().remove(variableName);
        return variableTable.put(variableName, varValue);
    }

    
    /***************************************************************************
     * This method removes a variable.
     * 
     * @param variableName     The name of the variable.
     * @return The object that was stored for this variable previously
     *         (if anything).
     ***************************************************************************/
    protected Object removeVariable(String variableName) 
    {
        //Remove from the cache
        getValueCache().remove(variableName);

        //Remove from variable table
        return variableTable.remove(variableName);
    }


    /***************************************************************************
     * This method returns the map of all variables currently set. 
     * 
     * @return An unmodifiable map of variables. 
     ***************************************************************************/
    protected Map<String, Object> getVariableTable() {
        // This is a read-only view, not a copy. Later setVariable and removeVariable calls show
        // through it.
        return Collections.<String, Object>unmodifiableMap(variableTable);
    }


    /***************************************************************************
     * This method copies a set of parameters to the variable table.
     * Keys are converted to strings before being stored. 
     * 
     * @param paramTable A set of parameters to add to the variable table.
     ***************************************************************************/
    protected void putAll(Map<? extends Object, Object> paramTable) 
    {
        // Keys are stored through toString(), so two keys that differ only in case become one
        // entry, and the later one in the map's iteration order wins. A null key fails on
        // toString() with a NullPointerException.
        for (Map.Entry<? extends Object, Object> en : paramTable.entrySet())
        {
            setVariable(en.getKey().toString(), en.getValue());
        }
    }


    //*************************************************************************
    // Section - Validation Methods
    //*************************************************************************
    
    /***************************************************************************
     * This method validates a single value against a set of valid choices. 
     * 
     * @param varValue
     * @param displayName
     * @param validValues
     * @throws RuleConfigurationError 
     ***************************************************************************/
    protected void validateChoice(String varValue, String displayName, String[] validValues) throws RuleConfigurationError 
    {
        // An empty value is accepted, and choices are matched without regard to case.
        if (!Util.isEmpty(varValue) && !Util.containsIgnoreCase(validValues, varValue))
        {
            throw new RuleConfigurationError(new StringBuilder(String.valueOf(displayName))
                                          .append(" must have one of the following values: ")
                                          .append(Arrays.toString(validValues))
                                          .toString());
        }
    }


    /***************************************************************************
     * This utility method checks if a given variable exists. 
     * 
     * @param variableName
     * @return True if the variale exists, False otherwise.
     ***************************************************************************/
    protected boolean variableExists(String variableName)
    {
        return variableTable.containsKey(variableName);
    }


    //*************************************************************************
    // Section - Utility Methods
    //*************************************************************************
    
    /***************************************************************************
     * This method logs out all variables currently set, except those
     * marked as nolog.
     ***************************************************************************/
    protected void debugLogVariables() 
    {
        if (Log.logDebug())
        {
            Map<String, Object> varTable = getVariableTable();
            // Collections.sort uses the natural, case-sensitive String order rather than the
            // table's case-insensitive one, so "Zeta" is logged before "alpha".
            List<String> keys = new ArrayList(varTable.keySet());
            Collections.sort(keys);

            Log.debug(new StringBuilder("###### ")
                               .append(typeNameCapital)
                               .append(" Values ######")
                               .toString());
            for (String key : keys)
            {
                // Names ending in ".NoLog", in any letter case, are left out, so "Password.nolog"
                // is not logged. All other values are logged in their stored form.
                if (isNoLogVariable(key) == false) 
                {
                    Log.debug(new StringBuilder(key)
                             .append(" = \"")
                             .append(varTable.get(key))
                             .append("\"")
                             .toString());
                }
            }
            Log.debug("#############################");
        }
    }


    /***************************************************************************
     * This method checks if the given variable is marked as secure, 
     * and thus should not show up in the logs.
     * 
     * @param variableName The variable being checked.
     * @return Whether the value is marked as nolog or not.
     ***************************************************************************/
    protected boolean isNoLogVariable(String variableName) 
    {
        if (!Util.isEmpty(variableName) && 
            (variableName.toLowerCase().endsWith(variableNoLogSuffix.toLowerCase())))
        {
            return true;
        }
        return false;
    }
    

    /***************************************************************************
     * This method checks if a variable has a value.
     * 
     * @param variableName The variable being checked.
     * @return True if the variable has a value, false otherwise.
     ***************************************************************************/
    protected boolean variableHasValue(String variableName)
    {
        boolean retValue = false;
        if (!Util.isEmpty(variableName))
        {
            // This tests the raw stored object, not the text that getStringVariable produces from
            // it.
            retValue = !Util.isEmpty(variableTable.get(variableName));
        }
        return retValue;
    }


    //*************************************************************************
    // Section - Required Variables Methods
    //*************************************************************************
    
    /***************************************************************************
     * This method registers the given variable as required, i.e. it must
     * have a value.
     * 
     * @param variableName
     ***************************************************************************/
    protected void registerRequiredVariable(String variableName)
    {
        if (!Util.isEmpty(variableName))
        {
            // A name is kept in at most one of the required and optional sets, and the latest
            // registration wins. Both sets compare names without regard to case.
            getRequiredVariables().add(variableName);
            getOptionalVariables().remove(variableName);
        }
    }


    /***************************************************************************
     * This method registers the collection of variables as required.
     * 
     * @param variableNames The variables to require.
     ***************************************************************************/
    protected void registerRequiredVariables(Collection<String> variableNames)
    {
        if (!Util.isEmpty(variableNames))
        {
            for (String variableName : variableNames)
            {
                registerRequiredVariable(variableName);
            }
        }
    }


    /***************************************************************************
     * This method registers the array of variables as required.
     * 
     * @param variableNames The variables to require.
     ***************************************************************************/
    protected void registerRequiredVariables(String[] variableNames)
    {
        if (!Util.isEmpty(variableNames))
        {
            registerRequiredVariables(Arrays.asList(variableNames));
        }
    }


    /***************************************************************************
     * This method checks if the given variable is required (i.e., must be set).
     * 
     * @param variableName The variable being checked.
     * @return True if the variable must be set, false otherwise.
     ***************************************************************************/
    protected boolean isRequiredVariable(String variableName)
    {
        boolean retValue = false;
        if (!Util.isEmpty(variableName))
        {
            retValue = getRequiredVariables().contains(variableName);
        }
        return retValue;
    }


    /***************************************************************************
     * This utility method creates the list of required variables if needed.
     * 
     * @return The set of required variables. 
     ***************************************************************************/
    protected Set<String> getRequiredVariables()
    {
        // Created on first use, so code reading requiredVariables directly can find null.
        if (requiredVariables == null)
        {
            requiredVariables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        }
        return requiredVariables;
    }


    //=========================================================================
    // Optional Variables
    //=========================================================================

    /***************************************************************************
     * This method registers the given variable as an optional variable and
     * removes it from the required variables.
     * 
     * @param variableName The variable to register.
     ***************************************************************************/
    protected void registerOptionalVariable(String variableName)
    {
        if (!Util.isEmpty(variableName))
        {
            // This mirrors registerRequiredVariable, so an optional registration undoes an earlier
            // required one for the same name.
            getOptionalVariables().add(variableName);
            getRequiredVariables().remove(variableName);
        }
    }


    /***************************************************************************
     * This method registers the collection of variables as optional variables. 
     * 
     * @param variableNames
     ***************************************************************************/
    protected void registerOptionalVariables(Collection<String> variableNames)
    {
        if (!Util.isEmpty(variableNames))
        {
            for (String variableName : variableNames)
            {
                registerOptionalVariable(variableName);
            }
        }
    }


    /***************************************************************************
     * This method registers the array of variables as optional variables. 
     * 
     * @param variableNames
     ***************************************************************************/
    protected void registerOptionalVariables(String[] variableNames)
    {
        if (!Util.isEmpty(variableNames))
        {
            registerOptionalVariables(Arrays.asList(variableNames));
        }
    }


    /***************************************************************************
     * This method checks if the given variable is optional. 
     * 
     * @param variableName The variable being checked.
     * 
     * @return True if the variable is optional, false otherwise.
     ***************************************************************************/
    protected boolean isOptionalVariable(String variableName)
    {
        boolean retValue = false;
        if (!Util.isEmpty(variableName))
        {
            retValue = getOptionalVariables().contains(variableName);
        }
        return retValue;
    }


    /***************************************************************************
     * This utility method creates the list of optional variables if needed.
     * 
     * @return The set of optional variables. 
     ***************************************************************************/
    protected Set<String> getOptionalVariables()
    {
        if (optionalVariables == null)
        {
            // Created on first use, like the required set.
            optionalVariables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        }
        return optionalVariables;
    }


    //=========================================================================
    // Validation Methods
    //=========================================================================

    /***************************************************************************
     * This method validates that the given variable has a value (if 
     * it's required).
     * 
     * @param variableName The variable being checked.
     * 
     * @throws RuleConfigurationError
     ***************************************************************************/
    protected void validateRequiredVariable(String variableName) throws RuleConfigurationError
    {
        if (isRequiredVariable(variableName) && !variableHasValue(variableName))
        {
            String msg = new StringBuilder("The ")
                        .append(typeNameLower)
                        .append(" \"")
                        .append(getVariableDescription(variableName))
                        .append("\" must be set.")
                        .toString();
            // The message is handed to Util.addRuleConfigurationError, and the exception is thrown
            // without it. Callers that need the text must get it from there.
            Util.addRuleConfigurationError(msg);
            throw new RuleConfigurationError();
        }
    }


    /***************************************************************************
     * This method returns the name used for a variable in messages.
     * By default this is the variable name itself.
     * 
     * @param variableName The variable being described.
     * @return The description of the variable.
     ***************************************************************************/
    protected String getVariableDescription(String variableName)
    {
        // Every message in this class names the variable through this method, so an override
        // changes all of them.
        return variableName;
    }


    //=========================================================================
    // Utility Methods
    //=========================================================================

    /***************************************************************************
     * This method validates that all required variables have a value set.
     * 
     * @throws RuleConfigurationError
     ***************************************************************************/
    protected void validateRequiredVariables() throws RuleConfigurationError
    {
        // This checks every registered required name, including ones never set in variableTable.
        validateRequiredVariables(getRequiredVariables());
    }
    

    /***************************************************************************
     * This method validates that all given required variables have a value set.
     * 
     * @param variableNames The variables that must have a value set.
     * 
     * @throws RuleConfigurationError
     ***************************************************************************/
    protected void validateRequiredVariables(Set<String> variableNames) throws RuleConfigurationError
    {
        Log.beginLibTrace();
        try
        {
            int errors = 0;

            // Each failure is counted and the loop continues, so a message is recorded for every
            // missing variable before the single exception below. The catch takes any Exception,
            // so failures other than a missing value are counted too.
            for(String variableName : variableNames)
            {
                //Validate the required variable
                try
                {
                    validateRequiredVariable(variableName);
                }
                catch(Exception e)
                {
                    //Increment count of errors
                    errors++;
                }
            }

            if(errors > 0)
            {
                // This exception is thrown without a message. The per-variable messages were
                // already handed on by validateRequiredVariable.
                throw new RuleConfigurationError();
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }


    //=========================================================================
    // Getters and Setters
    //=========================================================================

    public Map<String, Object> getValueCache()
    {
        if (valueCache == null)
        {
            // The cache compares names without regard to case, like variableTable, so a cached
            // entry is found however the name is spelled.
            valueCache = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }
        return valueCache;
    }
}
