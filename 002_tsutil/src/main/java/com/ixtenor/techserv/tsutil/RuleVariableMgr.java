package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.techserv.tsutil.email.MailUtil;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.suite.UserFieldProfileUtil;
import com.ixtenor.techserv.tsutil.text.Text;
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

/**
 * Holds named rule variables and converts them on demand to strings, booleans, numbers, files,
 * dates, enums and email addresses. The variable table, the value cache and the required and
 * optional name sets all use String.CASE_INSENSITIVE_ORDER, so "MaxRows" and "maxrows" name the
 * same variable. The cache keeps one converted value per name, so getters of different types for
 * the same name replace each other's cache entry.
 */
public class RuleVariableMgr { 

/** Map that contains the rule variables and their values*/
protected Map<String,Object> variableTable = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);

/** Cache for storing converted values to prevent repeatedly converting variables that 
 * are reused by the rule or suite 
 * 
 *  This is very beneficial when getting rule variables since the rule may use these 
 *  variables several times and validating and converting them each time can be very slow */
protected Map<String,Object> valueCache;
                                                              
                                                              
/** Stores variables that are required and their values can be tested through 
 *  a single call to {@link #validateRequiredVariables()} */
protected Set<String> requiredVariables; 
                                           
                                                                                          
/** Stores variables that are registered as optional */
protected Set<String> optionalVariables;
                                           
                                                                                          
/** Used to identify the variable type in error messages */
protected String typeNameLower;  
protected String typeNameCapital; 
                                  
                               
/** True to cause the cache actions to get logged to the console for debugging */
protected boolean cacheDebug;

/** Variables whose names end with this suffix are not written to the debug log */
protected static final String variableNoLogSuffix = ".NoLog";

protected RuleVariableMgr(String typeName) {
   
   // With an empty typeName, both type-name fields stay null, and the error and debug messages
   // then show the text "null" where the type name would go.
   if (!Util.isEmpty(typeName)) {
      this.typeNameLower = typeName.toLowerCase();
      this.typeNameCapital = Text.capitalize(typeName);
   }
}

/***********************************************************************************************
 * Generically retrieve the value of a variable with the given name in string format
 * @return The converted value of the variable with the given name. 
 ***********************************************************************************************/
protected String getStringVariable(String variableName) throws RuleConfigurationError {
   
   String retValue = null;
   Log.beginLibTrace(variableName);
   
   try {
      if (cacheContains(variableName, String.class)) {
         retValue = (String)getValueCache().get(variableName);
         
      } else { 
         /* Make sure required variables have values */   
         validateRequiredVariable(variableName);
         
         Object tableValue = variableTable.get(variableName);
         if (tableValue != null) {
            // Any stored object is read through toString and trimmed. Whitespace-only text becomes
            // null, and that null is cached like any other value.
            retValue = Util.trimToNull(tableValue.toString());
         }
   
         // Put the converted value into the cache to allow quicker retrieval later
         addToCache(variableName, retValue);
      }
   } finally {
      // endLibTrace is in finally so that every beginLibTrace is closed, even when the read
      // throws.
      Log.endLibTrace(retValue);
   }

   return retValue;
}

// see comments on the valueCache member variable
protected void addToCache(String variableName, Object object) {
   // Debug output goes to System.out rather than the suite log. The class name of the value is
   // printed so that type-driven cache misses can be traced.
   if (cacheDebug) {
      String type = object != null ? object.getClass().getSimpleName() : "no type";
      String msg = (new StringBuilder("Adding to ")).append(typeNameLower).append(" cache: ").append(variableName).append(" = ").append(object).append(" (").append(type).append(")").toString();
      System.out.println(msg);
   }
   
   getValueCache().put(variableName, object);
}

// True if the cache contains an entry for this variableName and it is null or of the correct type. 
protected boolean cacheContains(String variableName, Class type) {
   boolean retValue = false; 
   if (getValueCache().containsKey(variableName)) {
      Object cachedValue = getValueCache().get(variableName);
      if (cachedValue == null || type.isInstance(cachedValue)) {
         retValue = true;
      }
   }

   return retValue;
}

/***********************************************************************************************
 * Generically retrieve the value of a variable with the given name in string format
 * validValues Valid values for the variable. These are the only values acceptable for the 
 * variable when it is allowed to be chosen from a list of values. (Combo boxes, etc)
 * @return The converted value of the variable with the given name. 
 ***********************************************************************************************/
protected String getStringVariable(String variableName, String[] validValues) throws RuleConfigurationError {

   String retValue = null;
   Log.beginLibTrace();
   
   String value = null;
   
   try {
         // The nested call caches the trimmed value under this name, so nothing more is cached
         // here. The valid values are checked on every call, cached or not.
         value = getStringVariable(variableName);
         // An empty or null validValues array accepts any value; an empty value is no value.
         if (value != null && !Util.isEmpty(validValues) && !Util.containsIgnoreCase(validValues, value)) {
            String msg = (new StringBuilder("Invalid value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\". Valid values are: ").append(Arrays.toString(validValues)).toString();
            throw(new RuleConfigurationError(msg));
         }
   
         retValue = value;      
   } finally {
      Log.endLibTrace(retValue);
   }

   return retValue;
}

/***********************************************************************************************
 * Retrieve the value of a variable with the given name as a boolean. Checks to see if the 
 * value is an empty string, null, or a valid boolean value, even if the variable doesn't exist
 * 
 * @return Boolean object, or null if not set. 
 ***********************************************************************************************/
protected Boolean getBooleanVariable(String variableName) throws RuleConfigurationError { 
   
   Boolean retValue = null;
   Log.beginLibTrace(variableName);

   String value = null;
   
   try {
      if (cacheContains(variableName, Boolean.class)) {
         retValue = (Boolean)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
         retValue = (value == null) ? null : Convert.toBoolean(value);
   
         // Put the converted value into the cache to allow quicker retrieval later
         addToCache(variableName, retValue);
      }
   } catch (RuleConfigurationError e) {
      // A RuleConfigurationError is rethrown unchanged so that a missing required value keeps its
      // own message. Without this clause, the Throwable handler would reword it as an invalid
      // boolean value.
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid boolean value: ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {      
      Log.endLibTrace(retValue);
   }

   return retValue;
}

/*********************************************************************************************
 * Retrieve the value of a variable with the given name as a yes no value.
 * Checks to see if the value is an empty string, null, or a valid yes no value, 
 * even if the variable doesn't exist. 
 * @return Boolean object, or null if not set. 
 ********************************************************************************************/
protected Boolean getYesNoVariable(String variableName) throws RuleConfigurationError { 
   
   Boolean retValue = null;
   Log.beginLibTrace(variableName);
   
   String value = null;
   
   try {
      if (cacheContains(variableName, Boolean.class)) {
         retValue = (Boolean)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
         retValue = (value == null) ? null : Convert.yesNoToBoolean(value);
         // Put the converted value into the cache to allow quicker retrieval later
         addToCache(variableName, retValue);
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid value: ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));

   } finally {  
      Log.endLibTrace(retValue);
   }

   return retValue;
}


/*********************************************************************************************
 * Retrieves a variable as an Integer. 
 * @param variableName    Name of the variable to retrieve. Never null or empty.
 * @param minValue        Minimum value, or null if there should be no minimum value limit. 
 * @param maxValue        Maximum value, or null if there should be no maximum value limit.
 * 
 * @return The Integer value from the Integer with the given name, or null if not set. 
 *********************************************************************************************/
protected Integer getIntegerVariable(String variableName, Integer minValue, Integer maxValue) throws RuleConfigurationError { 
   
   Integer retValue = null;
   Log.beginLibTrace(variableName);
   
   String value = null;
   
   try {
      // Checked before the cache lookup so that inverted bounds are reported on every call. For
      // example, min 10 and max 5 fail even when the value is already cached.
      Util.check(((minValue == null || maxValue == null) || (minValue.intValue() <= maxValue.intValue())), "MinValue must be <= MaxValue");

      Integer parsedValue = null;
      if (cacheContains(variableName, Integer.class)) {
         parsedValue = (Integer)getValueCache().get(variableName);
         
      } else {
         // When the value is empty, nothing is cached in this method. getStringVariable has
         // already cached null under the name, and that null is a cache hit on later calls.
         value = getStringVariable(variableName);
         if (!Util.isEmpty(value)) {
            if (!Util.isInteger(value)) {
               String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid integer number. ").toString();
               throw(new RuleConfigurationError(msg));
            }
   
            // Integer.valueOf throws NumberFormatException for text outside the int range, for
            // example "3000000000". The Throwable handler below reports that as a
            // RuleConfigurationError that includes the value.
            parsedValue = Integer.valueOf(value);
            
            // Put the converted value into the cache to allow quicker retrieval later
            addToCache(variableName, parsedValue);
         }
      }

      if (parsedValue != null) {
            // With minValue 1 and maxValue 10, the value "0" fails here with "must be greater than
            // or equal to 1. The current value is 0." The bounds are checked on every call, so a
            // cached value is checked too.
            if (minValue != null && parsedValue.compareTo(minValue) < 0) {
               String msg = (new StringBuilder("The value for ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" must be greater than or equal to ").append(minValue).append(". The current value is ").append(parsedValue).append(".").toString();
               throw(new RuleConfigurationError(msg));
            }
   
            if (maxValue != null && parsedValue.compareTo(maxValue) > 0) {
               String msg = (new StringBuilder("The value for ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" must be less than or equal to ").append(maxValue).append(". The current value is ").append(parsedValue).append(".").toString();
               throw(new RuleConfigurationError(msg));
            }
   
            retValue = parsedValue; 
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid integer number. ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {       
      Log.endLibTrace(retValue);
   }

   return retValue;
}

protected Integer getIntegerVariable(String variableName) throws RuleConfigurationError {
   
   return getIntegerVariable(variableName, null, null);
}

/*********************************************************************************************
 * Retrieve the value of a variable with the given name as a decimal number
 * minValue Minimum value, or null if there should be no minimum value limit. 
 * maxValue Maximum value, or null if there should be no maximum value limit.
 * @return BigDecimal object, or null if not set. 
 *********************************************************************************************/
protected BigDecimal getDecimalVariable(String variableName, BigDecimal minValue, BigDecimal maxValue) throws RuleConfigurationError { 
   
   BigDecimal retValue = null;
   Log.beginLibTrace(variableName);
   
   String value = null;
   
   try {
      if (minValue == null && maxValue == null && cacheContains(variableName, BigDecimal.class)) {
         retValue = (BigDecimal)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
         if (!Util.isEmpty(value)) {
            // The range check and the cached number use the stripped text, but error messages show
            // the value as entered. Parsing with Util.mathContext can round the value to that
            // context's precision.
            String bareValue = Convert.stripCurrencyFormatting(value);
            if (!Util.isDecimal(bareValue)) {
               String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid decimal number.").toString();
               throw(new RuleConfigurationError(msg));
            }
   
            BigDecimal parsedValue = new BigDecimal(bareValue, Util.mathContext);
            
            // compareTo ignores scale, so "1.50" passes a minimum of 1.5, where equals would treat
            // the two as different.
            if (minValue != null && (parsedValue.compareTo(minValue) < 0)) {
               String msg = (new StringBuilder("The value for ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" must be greater than or equal to ").append(minValue).append(". The current value is ").append(parsedValue).append(".").toString();
               throw(new RuleConfigurationError(msg));
            }
   
            if (maxValue != null && (parsedValue.compareTo(maxValue) > 0)) {
               String msg = (new StringBuilder("The value for ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" must be less than or equal to ").append(maxValue).append(". The current value is ").append(parsedValue).append(".").toString();
               throw(new RuleConfigurationError(msg));
            }
   
            retValue = parsedValue;
            
            // Put the converted value into the cache to allow quicker retrieval later
            addToCache(variableName, retValue);
         }
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid decimal number. ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
   } finally {      
      Log.endLibTrace(retValue);
   }

   return retValue;
}

/*** See {@link #getDecimalVariable } */
protected BigDecimal getDecimalVariable(String variableName) throws RuleConfigurationError {
   
   return getDecimalVariable(variableName, null, null);
}


/*****************************************************************************************
 * Validates the variable name and returns its value as a file path, resolved against 
 * the data root folder 
 * @param variableName
 * @param flags  Flags to check the attributes on the file 
 * @return 
 *****************************************************************************************/
protected File getFileVariable(String variableName, int flags) throws RuleConfigurationError {
   
   File retValue = null;
   Log.beginLibTrace(variableName);
   
   String value = null;
   String msg = null;

   try {
      if (cacheContains(variableName, File.class)) {
         retValue = (File)getValueCache().get(variableName);         
      } else {
         value = getStringVariable(variableName);
         if (!Util.isEmpty(value)) {
            // A relative path is resolved against the data root folder before the flags are
            // checked. Only a path that passes checkFlags is cached.
            retValue = Paths.resolvePath(new File(value), Paths.dataRootFolder());
            checkFlags(retValue, flags);
   
            // Put the converted value into the cache to allow quicker retrieval later
            addToCache(variableName, retValue);
         }
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      // A RuleError from checkFlags that is not a RuleConfigurationError arrives here and is
      // rethrown as a RuleConfigurationError, using the status message and the variable's value.
      Throwable e1 = Util.unwrapException(e);
      msg = (new StringBuilder("Invalid value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\": ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {     
      Log.endLibTrace(retValue);
   }

   return retValue;
}

protected static void checkFlags(File file, int flags) throws RuleError {

   try {
      // A null file or zero flags means there is nothing to check. This lets callers pass 0 to
      // skip the attribute tests.
      if (!(file == null || flags == 0)) {
         PathStatus status = Paths.checkAttributes(file, flags);
         if (!status.attributesMatch()) {
            throw(new RuleError(status.getErrorMessage()));
         }
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      // Any other failure while the attributes are checked is reduced to its message and rethrown
      // as a RuleError, so callers see a single error type.
      Throwable e1 = Util.unwrapException(e);
      String msg = Util.getMessage(e1);  
      throw(new RuleError(msg));
   }
}

// Minimum ID value for UserFieldProfile records.
private static final int minUserFieldProfileId = 10001;

/**********************************************************************************
 * Retrieves a variable as an UserFieldProfile ID value. 
 * Checks to see if the value is in the range of valid UserFieldProfile IDs. 
 * @return Integer representing the UserFieldProfile ID, or null if not set. 
 **********************************************************************************/
protected Integer getUfpIdVariable(String variableName) throws RuleConfigurationError { 
   
   Integer retValue = null;
   Log.beginLibTrace(variableName);
   
   Integer value = null;
   
   try {
      if (cacheContains(variableName, Integer.class)) {
         retValue = (Integer)getValueCache().get(variableName);
         
      } else {
         // The lower bound rejects anything below 10001 before any lookup is done. For example,
         // "10000" fails in getIntegerVariable and UserFieldProfileUtil is never called.
         value = getIntegerVariable(variableName, Integer.valueOf(minUserFieldProfileId), null);
         
         // The lookup runs only when a value is present. validateUfpId does nothing for a null id,
         // so an unset variable yields null and that null is cached.
         validateUfpId(value, getVariableDescription(variableName));
         retValue = value;
         
         // Put the converted value into the cache to allow quicker retrieval later
         addToCache(variableName, retValue);
      }
      
   } catch (RuleConfigurationError e) {
      // A value that did not pass validation is not left in the cache for a later call.
      getValueCache().remove(variableName);
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("Invalid value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\": ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {      
      Log.endLibTrace(retValue);
   }

   return retValue;
}

/********************************************************************************************
 * Validates the supplied UserFieldProfile ID. 
 * 
 * @throws RuleConfigurationError    If not valid or lookup failed
 * @param ufpId                      Id of the UserFieldProfile to validate
 * @param variableName               The name of the variable that the id came from, if any. 
 *                                   Used for error message text. Null is allowed. 
 ********************************************************************************************/
protected void validateUfpId(Integer ufpId, String variableName) throws RuleConfigurationError {
   Log.beginLibTrace(); 
   
   String msg = null;   
   
   try {
      if (ufpId != null) {
         
         UserFieldProfile ufprofile = UserFieldProfileUtil.retrieveUserFieldProfileById(ufpId);
         
         // A null lookup result means that no profile has this id. Any exception raised by the
         // lookup is reported by the handler below, with the id in the message.
         if (ufprofile == null) {
            msg = (new StringBuilder("The value of the \"")).append(getVariableDescription(variableName)).append("\" ").append(typeNameLower).append(" (").append(ufpId).append(") is not the id of an existing UserFieldProfile.").toString();
            throw(new RuleConfigurationError(msg));  
         }
        
         Log.debug((new StringBuilder(String.valueOf(getVariableDescription(variableName)))).append("(").append(ufpId).append(") matches \"").append(ufprofile.getDescription()).append("\" on tab \"").append(ufprofile.getTab().getDescription()).append("\" with type ").append(ufprofile.getDataType()).toString());
      }
      
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      msg = (new StringBuilder("Invalid value (")).append(ufpId).append(") for the ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\": ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {      
      Log.endLibTrace();
   }
}


/*********************************************************************************************
 * Validates UserFieldProfile variables that are IDs
 *
 * @param variableNames   List of variables (with types that are some form of ID) from which 
 *                        to get the UserFieldProfile ID. Must never be null. 
 *                        
 * @throw RuleConfigurationError      If a value is not a valid UserFieldProfile ID
 *********************************************************************************************/
protected void validateUfpIdVariables(String[] variableNames) throws RuleConfigurationError {
   
   RuleErrorList errors = new RuleErrorList();
   
   // Variables are checked in order. The first empty-but-required variable, non-integer value or
   // unknown id throws immediately from getIntegerVariable or validateUfpId.
   for (String variableName : variableNames) { 
      Integer value = getIntegerVariable(variableName);
      if (value != null) {
         validateUfpId(value, variableName);         
      }
   }
   
   if (errors.failed()) {
      throw(new RuleConfigurationError(errors));
   }
}

/*********************************************************************************************
 * Get the value of a variable in the form of a set of string values. 
 * @param variableName     Name of the variable
 * @param forceLowercase   True to force all values in the set to be lowercase, False to leave as specified 
 * @param noneToken        Token text to indicate the set should be empty, if any
 * @return Set<String> representing this variable's value. 
 *********************************************************************************************/
protected Set<String> getStringSetVariable(String variableName, boolean forceLowercase, String noneToken) throws RuleConfigurationError { 
   
   Set<String> retValue = null;
   Log.beginLibTrace(variableName);
   
   String value = null;
   
   try {
      if (cacheContains(variableName, Set.class)) {
         retValue = (Set<String>)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
         // The none token is matched without regard to case. A match is converted exactly as if
         // the variable had no value, so "NONE" and an empty value give the same result.
         if (!Util.isEmpty(noneToken) && noneToken.equalsIgnoreCase(value)) {
            value = null;
         }
         
         // The delimiter comes from Util.getListDelimiter at conversion time. The set is cached as
         // built, so forceLowercase only takes effect on the first conversion of the name.
         retValue = Convert.toStringSet(value, Util.getListDelimiter(), forceLowercase);
         
         // Put the converted value into the cache to allow quicker retrieval later
         addToCache(variableName, retValue);
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("Invalid value (")).append(value).append(") for the ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\": ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {      
      Log.endLibTrace(retValue);
   }
   
   return retValue;
}

/*************************************************************************************************
 * Retrieve the value of a variable with the given name as a date. If no date format is given, 
 * the user's date format is used. 
 * dateFormat DateFormat to format date with. Format is like mm/dd/yyyy or dd mmmm yyyy
 * @return {Date} object date value 
 *************************************************************************************************/
protected Date getDateVariable(String variableName, String dateFormat) throws RuleConfigurationError { 
   
   Date retValue = null;
   Log.beginLibTrace(variableName);
   
   String value = null;

   try {
      if (cacheContains(variableName, Date.class)) {
         retValue = (Date)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
         if (!Util.isEmpty(value)) {
            
            // With no format given, the date format comes from the current user's data, so the
            // same text can parse differently for different users. Only the local copy of
            // dateFormat is replaced.
            if (Util.isEmpty(dateFormat)) {
               dateFormat = DarUtil.getDateFormat(Util.getUserData(), true);
            }
   
            retValue = Dates.parseDate(value, dateFormat);
            
            // Put the converted value into the cache to allow quicker retrieval later
            addToCache(variableName, retValue);
         }
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("The value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" is not a valid date: ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {       
      Log.endLibTrace(retValue);
   }

   return retValue;
}

/** 
 * Retrieve the value of a variable as an instance of the given Enum type. 
 *  
 * @param variableName         Name of the registered variable. 
 * @param enumClass            Type of enum to convert variable's value to. 
 * @param allowPartialMatches  If true, the string value can be just the beginning of the Enum's 
 *                             name. If false, only exact matches are allowed.  
 * @return                     Instance of the Enum with this value or null if the variable 
 *                             doesn't exist or has no value. 
 *****************************************************************************************/ 
protected <E extends Enum> E getEnumVariable(String variableName, Class<E> enumClass, boolean allowPartialMatches) throws RuleConfigurationError {
	
   E retValue = null;
   Log.beginLibTrace();
   
   String value = null;

   try {
      if (cacheContains(variableName, enumClass)) {
         retValue = (E)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
         if (!Util.isEmpty(value)) {

            // With allowPartialMatches true, text that is just the beginning of a constant's name
            // can match. Failures from the lookup are reported through the Throwable handler with
            // the raw value.
            retValue = Util.getEnumForString(enumClass, value, allowPartialMatches);
            
            // Put the converted value into the cache to allow quicker retrieval later
            addToCache(variableName, retValue);
         }
      }
      
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("Invalid value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\". ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {      
      Log.endLibTrace(retValue);
   }
	
	return retValue;
}


/**********************************************************************************************
 * Generically retrieve the value of an email list variable with the given name. 
 *
 * @param variableName    Name of the email list variable.  
 * 
 * @return The converted value of the variable with the given name. 
 * @throws RuleConfigurationError 
 ***********************************************************************************************/
protected Set<String> getEmailListVariable(String variableName) throws RuleConfigurationError {
   
   Set<String> retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
   Log.beginLibTrace(variableName);
   
   String value = null;
   
   try {
      // A cached null from any getter is returned as null here, not as the empty set created
      // above.
      if (cacheContains(variableName, Set.class)) {
         retValue = (Set<String>)getValueCache().get(variableName);
         
      } else {
         value = getStringVariable(variableName);
   
         // Make sure outbound emailing is enabled
         if (!MailUtil.isServerSideEmailingEnabled()) { 

            String msg = "Server-side email is not enabled in Suite Manager. This rule cannot run properly without this enabled.";
            throw(new RuleConfigurationError(msg)); 
         }
         
         
         retValue = MailUtil.validateAddressList(value);
         
         // Put the converted value into the cache to allow quicker retrieval later
         addToCache(variableName, retValue);
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("Invalid value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\". ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
   
   } finally {   
      Log.endLibTrace(retValue); 
   }

   return retValue;   
}



/************************************************************************************************
 * Retrieve the value of an email variable, verifying its format
 * @return String containing an email address if the email is valid
 ************************************************************************************************/
protected String getEmailVariable(String variableName) throws RuleConfigurationError {
   
   String retValue = null;
   Log.beginLibTrace();
   
   String value = null;
   
   try {
      if (cacheContains(variableName, String.class)) {
         retValue = (String)getValueCache().get(variableName);
         
      } else {
         // This read enforces the required check and supplies the raw text for the error message
         // in the catch block. The address parsing itself is done by getEmailListVariable.
         value = getStringVariable(variableName);

         // Make sure there is only one.
         Set<String> emailList = getEmailListVariable(variableName);
         if (!Util.isEmpty(emailList)) {
            if (emailList.size() > 1) {
               String msg = (new StringBuilder("Invalid value for ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\". Only one email address is allowed.").toString();
               throw(new RuleConfigurationError(msg)); 
            }
            
            retValue = emailList.iterator().next();
            
            // Put the converted value into the cache to allow quicker retrieval later
            addToCache(variableName, retValue);
         }
      }
   } catch (RuleConfigurationError e) {
      throw(e);
      
   } catch (Throwable e) {
      Throwable e1 = Util.unwrapException(e);
      String msg = (new StringBuilder("Invalid value (")).append(value).append(") for ").append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\": ").append(Util.getMessage(e1)).toString();
      throw(new RuleConfigurationError(msg));
      
   } finally {
      Log.endLibTrace(retValue);
   }
   
   return retValue;
}


/************************************************************************************************
 * Add or set a variable in the variable table with the supplied value
 ************************************************************************************************/
protected Object setVariable(String variableName, Object varValue)  {

   // Because of the case-insensitive comparator, setting "Foo" after "foo" replaces the value but
   // keeps the key spelling first stored.
   getValueCache().remove(variableName);
   return variableTable.put(variableName, varValue);
}

/* Removes the specified variable from the variable table */
protected Object removeVariable(String variableName) {
   
   // The cached conversion is dropped along with the variable, so a later getter does not return
   // the old value.
   getValueCache().remove(variableName);
   return variableTable.remove(variableName);
}


protected Map<String,Object> getVariableTable() {
   
   // This is a read-only view, not a copy, so later setVariable and removeVariable calls show
   // through it.
   return Collections.unmodifiableMap(variableTable);
}


/* Put all of the values in the parameter table into the variable table */
protected void putAll(Map<? extends Object,Object> paramTable) {

   for (Map.Entry<? extends Object,Object> entry : paramTable.entrySet()) {
      // Keys are converted with toString, and keys that differ only in case collapse into one
      // variable. When two such keys are present, the one iterated last supplies the value.
      setVariable(entry.getKey().toString(), entry.getValue());
   }
}

/*******************************************************************************************
 * Compares a text value to an array of valid choices and throws ruleerror 
 * if needed
 * @param varValue     value to compare to array
 * @param displayName  Name of the variable to include in error message
 * @param validValues  String[] array of valid choice values
 *******************************************************************************************/
protected void validateChoice(String varValue, String displayName, String[] validValues) throws RuleConfigurationError { 
   
   // Empty values pass, so this enforces only the allowed choices and not presence. Use
   // registerRequiredVariable to demand a value.
   if (!(Util.isEmpty(varValue) || Util.containsIgnoreCase(validValues, varValue))) {
      throw new RuleConfigurationError((new StringBuilder(String.valueOf(displayName))).append(" must have one of the following values: ").append(Arrays.toString(validValues)).toString());
   }
}

/**************************************************************************************
 * True if a variable with the given name exists in the variable table, False if not 
 **************************************************************************************/
protected boolean variableExists(String variableName) {
   
   return variableTable.containsKey(variableName);
}


/**
 * Logs the keys and values in the variable table to the debug log for the suite
 */   
protected void debugLogVariables() {
   
   if (Log.logDebug()) {
      Map<String,Object> varTable = getVariableTable();
      
      List<String> keys = new ArrayList<String>(varTable.keySet());
      // The keys are re-sorted with natural, case-sensitive String order. Upper-case names
      // therefore list before lower-case names, unlike the table's own case-insensitive order.
      Collections.sort(keys);
      
      Log.debug((new StringBuilder("###### ")).append(typeNameCapital).append(" Values ######").toString());       
      for (String key : keys ) {
         if (isNoLogVariable(key)) {
            continue;
         }
         Log.debug((new StringBuilder(String.valueOf(key))).append(" = \"").append(varTable.get(key)).append("\"").toString());
      }
      
      Log.debug("#############################");
   }  
}

/**
 * Returns True if the passed in variable name indicates the value of this member variable 
 * should NOT be logged. This is specified by tacking the variableNoLogSuffix 
 * on the end of the variableName. 
 */
protected boolean isNoLogVariable(String variableName) {
   
   if (!Util.isEmpty(variableName)) {
      // The suffix is compared in lower case, so "Password.NoLog" and "password.nolog" are both
      // kept out of the debug log.
      if (variableName.toLowerCase().endsWith(variableNoLogSuffix.toLowerCase())) {
         return true;
      }
   }
   return false;
}

protected boolean variableHasValue(String variableName) {
   
   boolean retValue = false;
   
   if (!Util.isEmpty(variableName)) {
      retValue = !Util.isEmpty(variableTable.get(variableName));
   }
   
   return retValue;
}


/*********************************************************************************************
 * Indicate that the specified variable name is required to have a value and should be 
 * validated by a call to {@link #validateRequiredVariables()}. 
 * 
 * If the variable is registered as an optional variable, unregisters it now. 
 *  
 ********************************************************************************************/  
protected void registerRequiredVariable(String variableName) {
   
   if (!Util.isEmpty(variableName)) {
      // Required and optional registration exclude each other, and the last call wins. Registering
      // "Limit" as optional and then as required leaves it only in the required set.
      getRequiredVariables().add(variableName);
      
      // Check to see if this variable is registered as optional.
      getOptionalVariables().remove(variableName);  
   }
}


protected void registerRequiredVariables(Collection<String> variableNames) {
   
   if (!Util.isEmpty(variableNames)) {
      for (String variableName : variableNames) {
         registerRequiredVariable(variableName);
      }
   }
}

/**
 * Registers the variableNames as required variables 
 */   
protected void registerRequiredVariables(String[] variableNames) {
   
   if (!Util.isEmpty(variableNames)) {
      registerRequiredVariables(Arrays.asList(variableNames)); 
   }
}      

/** Returns True if this variable name is registered as required, False if not */
protected boolean isRequiredVariable(String variableName) {
   
   boolean retValue = false;
   if (!Util.isEmpty(variableName)) {
      retValue = getRequiredVariables().contains(variableName);
   }
   
   return retValue;
}


protected Set<String> getRequiredVariables() {
   // Created lazily. The case-insensitive order makes registering "Name" and "NAME" a single
   // entry.
   if (requiredVariables == null) {
      requiredVariables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
   }
   return requiredVariables;
}


/** 
 * Indicate that the specified variable name is optional. This will remove the variable 
 * if it is currently registered as a required variable. 
 */
protected void registerOptionalVariable(String variableName) {
   
   if (!Util.isEmpty(variableName)) {
      // Removing the name from the required set means validateRequiredVariable no longer insists
      // on a value for it.
      getOptionalVariables().add(variableName);
      // Check to see if this variable is registered as required.
      getRequiredVariables().remove(variableName);  
   }
}


protected void registerOptionalVariables(Collection<String> variableNames) {
   
   if (!Util.isEmpty(variableNames)) {
      for (String variableName : variableNames) {
         registerOptionalVariable(variableName);
      }
   }
}


protected void registerOptionalVariables(String[] variableNames) {
   
   if (!Util.isEmpty(variableNames)) {
      registerOptionalVariables(Arrays.asList(variableNames)); 
   }
}      

protected boolean isOptionalVariable(String variableName) {
   
   boolean retValue = false;
   if (!Util.isEmpty(variableName)) {
      retValue = getOptionalVariables().contains(variableName);
   }
   
   return retValue;
}


protected Set<String> getOptionalVariables() {
   if (optionalVariables == null) {
      optionalVariables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
   }
   return optionalVariables;
}


/**
 * Checks that the named variable has a value if it is registered as required.
 * 
 * @param variableName    Name of the variable to check. 
 * @throws RuleConfigurationError  If the variable is required and has no value
 */
protected void validateRequiredVariable(String variableName) throws RuleConfigurationError {
   
   // Names that are not registered as required pass without any check, even when they have no
   // value.
   if (isRequiredVariable(variableName)) {

      if (variableHasValue(variableName)) {
         if (Log.logTrace()) {
            // The message is built only when trace logging is on, so the lookup and string
            // building cost nothing otherwise.
            String msg = (new StringBuilder("The ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" has a value: \"").append(variableTable.get(variableName)).append("\"").toString();
            Log.libTrace(msg);
         }
		
      } else {
         String msg = (new StringBuilder("The ")).append(typeNameLower).append(" \"").append(getVariableDescription(variableName)).append("\" must be set.").toString();
         throw(new RuleConfigurationError(msg));
      }
   }   
}     

/** Override to return a pretty version of the variableName for use in exception messages, etc */
protected String getVariableDescription(String variableName) {
   
   // This is also used for names passed in that are already descriptions, as in validateUfpId, so
   // overrides should return unknown input unchanged.
   return variableName;
}


/**
 * Validates all the variables that have been set as required variables, see {@link #registerRequiredVariable(String)}.
 * 
 * RuleConfigurationErrors thrown by the validation calls are ignored; other exceptions 
 * are collected in a RuleErrorList. 
 * 
 * @throw RuleConfigurationError If other exceptions occur, this error will contain them, 
 * aggregated within a RuleErrorList. 
 */
protected void validateRequiredVariables() throws RuleConfigurationError {
   
   this.validateRequiredVariables(this.getRequiredVariables());
}


protected void validateRequiredVariables(Set<String> variableNames) throws RuleConfigurationError {
   
   Log.beginLibTrace();
   
   try {
      RuleErrorList errors = new RuleErrorList();
    
      // Every name is checked before anything is thrown, so all collected failures are reported
      // together.
      for (String variableName : variableNames) {
         
         try {
            validateRequiredVariable(variableName);
           
         } catch(RuleConfigurationError e) {            
            // Ignored; continue checking the remaining variables

         } catch(Exception e) {
            errors.addError(e);
         }
      }
     
      // A RuleConfigurationError carrying the whole list is thrown only when at least one
      // exception other than RuleConfigurationError was collected.
      if (errors.size() > 0) {
         throw(new RuleConfigurationError(errors));
      }
      
   } finally {
      Log.endLibTrace();
   }
}

public Map<String, Object> getValueCache() {
   
   // Created lazily with the same case-insensitive comparator as the variable table, so cache keys
   // match table keys regardless of case.
   if (valueCache == null) {
      valueCache = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
   }
   return valueCache;
}


}
