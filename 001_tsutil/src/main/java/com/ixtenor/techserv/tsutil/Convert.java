package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains methods to be used in converting data between types.
 *
 */
public class Convert {
   /****************************************************************************
    * Constants
    ***************************************************************************/
   private static final String US_StatesXrefTable = "US-StatesAndTerritories";
   /**
    * Cross reference table name used for Canadian province lookups.
    */
   private static final String CA_ProvincesXrefTable = "Canada-Provinces";

   /**
    * The same file name is read first as a bundled resource under "data/" and then from the config
    * folder.
    */
   private static final String StdCrossReferenceDataFile = "StdCrossReferenceData.dat";
   /**
    * Key under which the loaded manager is cached in the rule context.
    */
   private static final String StdCrossReferenceMgrName = "StdCrossReferenceMgr";

   /**
    * Matches http(s) URLs, www hosts and host/path forms, and allows one level of nested
    * parentheses. The last character may not be punctuation or a quote, so a trailing period or
    * comma stays outside the link. Group 1 is the whole link.
    */
   private static String linkRegex = "(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:(?:(?!&(?:quot|lt|gt);)[^\\s()<>])+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|(?!&(?:quot|lt|gt);)[^\\s`!()\\[\\]{};:'\".,<>?\u00ab\u00bb\u201c\u201d\u2018\u2019]))";
   private static Pattern linkPattern = Pattern.compile(linkRegex);

   /****************************************************************************
    * Public methods
    ***************************************************************************/

   /**
    * Try to interpret the specified object as a boolean value. The following
    * return values are considered TRUE: "T" or "True". Any other string
    * interpretation will be considered as a FALSE value.
    *
    * @param value Boolean object
    * @return true or false as described above
    */
   public static boolean toBoolean(Object value) {
      boolean retValue = Boolean.FALSE;
      // Every beginLibTrace here is closed by endLibTrace in a finally block, including on
      // exceptions.
      Log.beginLibTrace(value);

      try {
         if (Util.isEmpty(value)) {
            retValue = false;
         } else if (value instanceof Boolean) {
            retValue = ((Boolean) value).booleanValue();
         }
         // If it's not a boolean instance, then try some different conversions
         else {
            // Any value that is neither Boolean nor String makes this cast throw
            // ClassCastException. So "yes" or "1" give false, not an error.
            String strValue = ((String) value).trim();
            if (strValue.equalsIgnoreCase("T") || strValue.equalsIgnoreCase("True")) {
               retValue = Boolean.TRUE;
            }
         } // end else "Not a Boolean instance"
      } // end try
      finally {
         Log.endLibTrace(retValue);
      } // end finally

      return retValue;
   }

   /**
    * Try to interpret the specified string as a Yes/No boolean value. The
    * following return values are considered TRUE: "Y" or "Yes". Any other string
    * interpretation will be considered as a FALSE value.
    *
    * @param value String value
    * @return true or false as described above
    */
   public static boolean yesNoToBoolean(String value) {
      boolean retValue = Boolean.FALSE;
      Log.beginLibTrace(value);

      try {
         // Null or empty input gives false.
         if (!Util.isEmpty(value)) {
            value = value.trim();
            if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("Yes")) {
               retValue = Boolean.TRUE;
            }
         }
      } // end try
      finally {
         Log.endLibTrace(retValue);
      } // end finally

      return retValue;
   }

   /**
    * Returns a Big Decimal representation of a value. This will try to
    * create an instance of the big decimal value based on whatever input is
    * provided. This will convert Integer, String and Big Decimal values.
    * If nothing was provided for a string, then a null value will be returned.
    * If there was a problem converting the value, then a null value will be
    * returned.
    *
    * @param value The value to convert
    * @return real value or null if there was an error, or null was provided
    */
   public static BigDecimal toBigDecimal(Object value) {
      BigDecimal retValue = null;
      Log.beginLibTrace(value);

      try {
         if (value instanceof BigDecimal) {
            retValue = (BigDecimal) value;
         } else if (!Util.isEmpty(value)) {
            // Parses in the default locale and stops at the first character it cannot use. In a US
            // locale "1,234.50" gives 1234.50 and "12abc" gives 12.
            DecimalFormat df = new DecimalFormat();
            // Without this setting parse returns a Long or a Double, and the BigDecimal cast would
            // fail.
            df.setParseBigDecimal(true);
            retValue = (BigDecimal) df.parse(value.toString().trim());
         }
      } // end try
      catch (Exception e) {
         // Unconvertible values yield null
      } // end catch
      finally {
         Log.endLibTrace(retValue);
      } // end finally

      // Any zero, for example "0.00", comes back as BigDecimal.ZERO with scale 0.
      return toBigDecimalZero(retValue);
   }

   /**
    * Returns an integer representation of the specified value. This will
    * try to create an Integer instance based on whatever input is provided.
    * Integers are returned as is, other values are parsed from their string
    * form. If you pass in a null or empty value, then a null value will be
    * returned. If the value can't be parsed or is out of the integer range,
    * a RuleError is thrown.
    *
    * @param value value to convert
    * @return Integer instance or null if null was provided
    * @throws RuleError
    */
   public static Integer toInteger(Object value) throws RuleError {
      Integer retValue = null;
      Log.beginLibTrace(value);

      try {
         if (value instanceof Integer) {
            retValue = (Integer) value;
         } else if (!Util.isEmpty(value)) {
            // Integer-only parsing stops at the decimal separator without rounding. "12.7" gives
            // 12, and "1,234" in a US locale gives 1234.
            NumberFormat parser = NumberFormat.getIntegerInstance();
            parser.setParseIntegerOnly(true);
            Number num = parser.parse(value.toString().trim());
            if (num != null) {
               // Checked on the long value. For example "2147483648" is rejected rather than
               // wrapping to a negative int.
               if ((num.longValue() < Integer.MIN_VALUE) || (num.longValue() > Integer.MAX_VALUE)) {
                  String msg = "Not a valid integer value." + " Value must be between " + Integer.MIN_VALUE + " and " + Integer.MAX_VALUE;
                  throw new RuleError(msg);
               }
               retValue = num.intValue();
            }
         }
      } // end try
      catch (ParseException e) {
         // Thrown when the text has no leading number, such as "abc".
         throw new RuleError(e);
      } // end catch
      finally {
         Log.endLibTrace(retValue);
      } // end finally

      return retValue;
   }

   /**
    * Returns a BigInteger representation of the specified value
    *
    * @param value
    * @return value or null for empty input
    */
   public static BigInteger toBigInteger(Object value) {
      BigInteger retValue = null;
      Log.beginLibTrace(value);

      try {
         if (value instanceof BigInteger) {
            retValue = (BigInteger) value;
         } else if (!Util.isEmpty(value)) {
            // Throws NumberFormatException for text that is not a plain integer, including
            // grouping separators like "1,000". Nothing here catches it.
            retValue = new BigInteger(value.toString().trim());
         }
      } // end try
      finally {
         Log.endLibTrace(retValue);
      } // end finally

      return retValue;
   }

   /**
    * Will return the provided list object as
    * a delimited string.
    *
    * @param listObj Java Vector or Array object (IMPORTANT: BI's array should
    * not be passed in here)
    * @param delimiter Delimiter string
    * @return The object as a delimited string. NULL values will be ignored, but
    * be careful if you use an array for the object, since empty elements will NOT
    * be ignored!! You may get some leading, trailing or double delim
    * occurrences. Empty collection will return an empty string
    */
   public static String toDelimitedString(Collection<? extends Object> listObj, String delimiter) {
      return toDelimitedString(listObj, delimiter, true);
   }

   /**
    * Will return the provided list object as a delimited string.
    *
    * @param listObj Java array object
    * @param delimiter Delimiter string
    * @return The object as a delimited string.
    */
   public static String toDelimitedString(Object listObj[], String delimiter) {
      // Arrays.asList throws NullPointerException on a null array. Null elements are skipped
      // because ignoreNullItems is true.
      return toDelimitedString(Arrays.asList(listObj), delimiter, true);
   }

   /**
    * Will return the provided list object as a delimited string.
    *
    * @param collection Java Vector or Array object (IMPORTANT: should probably
    * not pass BI's array here)
    * @param delimiter Delimiter string
    * @param ignoreNullItems Flag which indicates if null items in the collection
    * should be ignored or not
    * @return The object as a delimited string. Null items (or empty items if
    * using an array for the object) will be ignored or not based on the
    * ignoreNullItems flag.
    * Could report extra/missing delimiters if items are empty and ignored
    */
   public static String toDelimitedString(Collection<? extends Object> collection, String delimiter, boolean ignoreNullItems)
   {
      String retValue = "";
      Log.beginLibTrace(collection);

      try {
         // A null delimiter joins the items with nothing between them.
         if (delimiter == null) {
            delimiter = "";
         }

         if (!Util.isEmpty(collection)) {
            StringBuilder sb = new StringBuilder();
            int objNum = 0;
            for (Object obj : collection) {
               // objNum counts only the items appended, so skipped nulls never leave doubled
               // delimiters. With ignoreNullItems false, a null becomes an empty string: [a, null,
               // b] with "," gives "a,,b".
               if (!ignoreNullItems || obj != null) {
                  String strValue = (obj == null ? "" : obj.toString());
                  if (objNum++ > 0) {
                     sb.append(delimiter);
                  }
                  sb.append(strValue);
               }
            }
            retValue = sb.toString();
         }
         else {
            Log.debug("List is empty");
         }
      }
      finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Will return the provided list as a delimited string, assuming a default
    * delimiter of ", "
    *
    * @param collection List of items
    * @return comma separated string
    */
   public static String toCommaSeparatedString(Collection<? extends Object> collection) {
      return toDelimitedString(collection, ", ");
   }

   /**
    * Will return the supplied array as a comma-separated string
    *
    * @param array Array of items
    * @return comma-separated string
    */
   public static String toCommaSeparatedString(Object array[]) {
      if (array != null) {
         return toCommaSeparatedString(Arrays.asList(array));
      } else {
         // Unlike the collection overload, a null array gives null rather than an empty string.
         return null;
      }
   }

   /**
    * Will return the supplied string as a set.
    *
    * @param value String to convert
    * @param delimiter Delimiter string
    * @param forceLowerCase Force values to lowercase?
    * @return Set
    */
   @SuppressWarnings("unchecked")
   public static Set<String> toStringSet(Object value, Object delimiter, boolean forceLowerCase) throws Exception {
      // LinkedHashSet keeps first-seen order and drops duplicates. Empty items are dropped.
      return (Set<String>)Convert.toStringCollection(value, delimiter, forceLowerCase, new LinkedHashSet<String>(), false);
   }

   /**
    * Will return the supplied string as a List.
    *
    * @param value String to convert
    * @param delimiter Delimiter string
    * @param forceLowerCase Force strings to lowercase?
    * @return List
    */
   @SuppressWarnings("unchecked")
   public static List<String> toStringList(Object value, Object delimiter, boolean forceLowerCase) throws Exception {
      return (List<String>)Convert.toStringCollection(value, delimiter, forceLowerCase, new ArrayList<String>(), false);
   }

   /**
    * If the supplied list is null, then a new empty list will be returned
    *
    * @param coll
    * @return Collection passed in, or a new empty collection for use if null
    */
   public static <T> Collection<T> nullToEmptyList(Collection<T> coll)
   {
      // A non-null argument is returned as the same instance, not a copy.
      if(coll == null)
         coll = new ArrayList<T>();
      return coll;
   }

   /**
    * Will return the cross reference manager to use for building quick lookups
    * for each supported type of xref table. These are built on the fly and
    * stored in the rule context if not already in the rule context. If you want
    * to persist a new version to the rule context, please do so outside of this
    * method.
    * @return cross reference manager
    */
   public static XRefManager xrefMgr() {
      XRefManager retValue = null;
      Log.beginLibTrace();

      try {
         // Check the rule context first
         retValue = (XRefManager)Util.getFromRuleContext(StdCrossReferenceMgrName);

         // If it's null, then load a new instance
         if(retValue == null) {
            // The bundled resource is loaded first and the config-folder file second, so the
            // file's entries are applied last.
            retValue = new XRefManager();

            // First check to see if we have the default xref data somewhere in our library
            String resourcePath = "data/" + StdCrossReferenceDataFile;

            // Load the default data from the library resource path
            retValue.loadResource(resourcePath);

            // Now, check resource override files
            File dataFile = new File(Paths.configFolder(), StdCrossReferenceDataFile);
            if(Paths.isReadableFile(dataFile))
               retValue.loadFile(dataFile);

            // Now cache the instance
            Util.putToRuleContext(StdCrossReferenceMgrName, retValue);
         } // end if "need a new instance"

      }
      catch(Exception e) {
         // A loading error is logged and rethrown; the manager is not cached, so the next call
         // tries loading again.
         Log.exception(e);
         throw new RuntimeException(e);
      }
      finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * This will convert a US state name to the 2-letter U.S. Postal Service state
    * abbreviation. This will return null if the value can't be converted.
    *
    * @param name State name, such as "HAWAII"
    * @return state abbreviation, such as "HI"
    */
   public static String stateNameToAbbrev(String name) throws Exception {
      // Name to abbreviation reads the table value; the reverse direction uses getKey.
      return xrefMgr().getValue(US_StatesXrefTable, name);
   }

   /**
    *
    * This will convert a U.S. Postal Service state abbreviation to a state name.
    * This will return null if the value can't be converted.
    *
    * @param abbrev 2-letter U.S. Postal Service state abbreviation, such as "HI"
    * @return State name, such as "HAWAII" or null on failure
    */
   public static String stateAbbrevToName(String abbrev) throws Exception {
      return xrefMgr().getKey(US_StatesXrefTable, abbrev);
   }

   /**
    * This will convert a Canadian province name to the 2-letter U.S. Postal Service
    * abbreviations used for all U.S. states and territories. This will return null if
    * the value can't be converted.
    *
    * @param name Province name, such as "ALBERTA"
    * @return province abbreviation, such as "AB"
    */
   public static String provinceNameToAbbrev(String name) throws Exception {
      return xrefMgr().getValue(CA_ProvincesXrefTable, name);
   }

   /**
    * This will convert a Canadian province abbroviation to the province name
    * This will return null if the value can't be converted.
    *
    * @param abbrev Province abbreviations, such as "AB"
    * @return province name such as "ALBERTA" or null;
    */
   public static String provinceAbbrevToName(String abbrev) throws Exception {
      return xrefMgr().getKey(CA_ProvincesXrefTable, abbrev);
   }


   /**
    * This will convert a State or Province name to the 2-letter U.S. Postal Service
    * abbreviations used for all U.S. states and territories. This will return null if
    * the value can't be converted.
    *
    * @param name State or Province name, such as "HAWAII"
    * @return abbrev state or province abbreviation, such as "HI"
    */
   public static String stateProvinceNameToAbbrev(String name) throws Exception {
      // The US states table is tried first. Provinces are consulted only when that gives nothing.
      String retValue = stateNameToAbbrev(name);
      if(Util.isEmpty(retValue))
         retValue= provinceNameToAbbrev(name);

      return retValue;
   }

   /**
    * This will convert a U.S. Postal Service state or province abbreviation to the
    * corresponding name. This will return null if the value can't be converted.
    *
    * @param abbrev 2-letter U.S. Postal Service state abbreviation, such as "HI"
    * @return State or Province name, such as "HAWAII" or null on failure
    */
   public static String stateProvinceAbbrevToName(String abbrev) throws Exception {
      String retValue = stateAbbrevToName(abbrev);
      if(Util.isEmpty(retValue))
         retValue= provinceAbbrevToName(abbrev);

      return retValue;
   }

   /**
    * Returns a string representation of the instance's value.
    * @param object
    * @return String representation or null if instance was null
    */
   public static String toString(Object object) {
      return object != null ? object.toString() : null;
   }

   /**
    * Returns an instance of the specified destination type cast from the
    * object that was passed.
    * <p/>
    * @param obj Object to convert
    * @param destType The type of object we want to change the object into
    * @return Instance of the type within the original object. If obj is already
    * an instance of the destType, no conversion will be done and the original
    * object reference will be returned. If obj is null, null is returned.
    * If destType is null, null is returned.
    * <p/>
    * @throws RuleError
    */
   public static Object toType(Object obj, Class<?> destType) throws RuleError {
      Object retValue = obj;
      Log.beginLibTrace();
      RuleError error = null; // Remember any errors here

      try {
         if ((obj == null) || (destType == null)) { // If one of the args is null, then return null
            retValue = null;
         } else if (Util.isSubclassOf(obj.getClass(), destType)) // obj is already inherited from the
         {
            retValue = obj; // destType, so we can return it as is
         } else {
            // Builders are turned into Strings so they take the String source path below.
            if (obj instanceof StringBuilder || obj instanceof StringBuffer) {
               obj = obj.toString();
            }

            Class<?> srcType = obj.getClass();
            // Any source converts to String through toString().
            if (destType == String.class) {
               retValue = obj.toString(); // All objects can be resolved to strings
            } else if (srcType == String.class) {
               if (destType == Integer.class) {
                  // Unparseable or out-of-range text raises RuleError here. The BigDecimal and
                  // Boolean branches instead give null or false.
                  retValue = Convert.toInteger(obj);
               } else if (destType == BigDecimal.class) {
                  retValue = Convert.toBigDecimal(obj);
               } else if (destType == Boolean.class) {
                  retValue = Convert.toBoolean(obj);
               } else if (destType == Character.class) {
                  // Only the first character is used, so "abc" gives 'a'. An empty string throws
                  // here and is wrapped into a RuleError below.
                  retValue = ((String) obj).toCharArray()[0];
               } else if (destType == File.class) {
                  retValue = new File((String) obj);
               } else if (Util.isSubclassOf(destType, Enum.class)) {
                  @SuppressWarnings("unchecked")
                  Class<? extends Enum> enumClass = (Class<? extends Enum>)destType;
                  retValue = Util.getEnumForString(enumClass, (String) obj);
               }
               else {
                  error = new RuleError("Unsupported target object type: " + destType.getSimpleName());
               }
            } // end else if "String as source"
            else {
               error = new RuleError("Unsupported source object type: " + srcType.getSimpleName());
            }
         } // end else "Destination type is different"
      } catch (RuleError e) {
         error = e;
      } catch (Exception e) {
         // Any other exception is wrapped, so callers only ever see RuleError from this method.
         error = new RuleError(e);
      } finally {
         Log.endLibTrace(retValue);
      }

      // Thrown after the finally block, so the trace is closed with the value reached so far.
      if (error != null) {
         throw error;
      }

      return retValue;
   }

   /**
    * Converts plain text into HTML text. Characters such as " or & are
    * converted into their HTML-based equivalent, line breaks become "<br>"
    * and links found in the text are turned into anchors.
    *
    * @param plainText Plain text to convert
    * @return HTML representation of the text
    */
   public static String toHtmlAnchor(String plainText) {
      String retValue = plainText;

      // Null or empty text is returned unchanged.
      if (Util.isEmpty(plainText)) {
         return plainText;
      }

      StringBuilder sb = new StringBuilder();
      boolean previousWasASpace = false;
      boolean previousWasCR = false;
      for (char c : plainText.toCharArray()) {
         // In a run of spaces every second one becomes &nbsp;, so browsers cannot collapse the
         // run. Three spaces give " &nbsp; ".
         if (c == ' ') {
            if (previousWasASpace) {
               sb.append("&nbsp;");
               previousWasASpace = false;
               continue;
            }

            previousWasASpace = true;
         } else {
            previousWasASpace = false;
         }

         // All this CR and LF madness is about making sure that every
         // CR and every LF always generates an "<br>" string.
         // I don't want any consecutive CR or LFs to be re-interpreted
         // after the browser does it's thing....plus if there is some mix,
         // then get the BR's on every line.
         if (c != '\r' && c != '\n' && previousWasCR) {
            sb.append("<br>");
            previousWasCR = false;
         }

         switch (c) {
            case '"':
               sb.append("&quot;");
               break;
            case '&':
               sb.append("&amp;");
               break;
            case '<':
               sb.append("&lt;");
               break;
            case '>':
               sb.append("&gt;");
               break;
            case '\n':
               previousWasCR = false;
               sb.append("<br>");
               break;
            case '\r':
               if (previousWasCR) {
                  sb.append("<br>");
               }
               previousWasCR = true;
               break;
            default:
               sb.append(c);
         } // end switch
      } // end for

      if (previousWasCR) {
         sb.append("<br>");
      }

      retValue = sb.toString();

      // Add active links
      Matcher matcher = linkPattern.matcher(retValue);
      // Links are added after escaping, so the href and the visible text both carry the escaped
      // form, for example &amp; for &.
      retValue = matcher.replaceAll("<a href=\"$1\">$1</a>");
      return retValue;
   }

   /**
    * Calculates the actual value of a string that represents an unedited
    * zoned field in a file, for which decimals are implied. Suppose a string of
    * "1234567" is passed in as the value and 2 is passed in as the implied
    * decimals. The return value will be 12345.67. Note that if a null or
    * zero-length string is passed, null is returned.
    *
    * @param value unedited string representation of the value. Must be a
    * representation of an integer value. If empty, null is returned.
    * @param impliedDecimals Number of decimals to pull out off the right side
    * of the value. Must be a non-negative integer.
    * @return Big Decimal value
    * @throws RuleError
    */
   public static BigDecimal fromImpliedDecimalString(String value, int impliedDecimals) throws RuleError {
      BigDecimal retValue = null;
      Log.beginLibTrace();

      try {
         // Zero is allowed and means no implied decimals.
         Util.check(impliedDecimals >= 0, "Implied decimals must be a positive integer");

         if (!Util.isEmpty(value)) {
            // Checked first because toInteger alone would accept "12.5" by stopping at the decimal
            // separator.
            if (!Util.isInteger(value)) {
               throw new RuleError("String must represent an integer value");
            }
            Integer intValue = Convert.toInteger(value);

            if (intValue != null) {
               // "1234567" with 2 gives 12345.67. The value must fit in an int, so text above
               // 2147483647 raises RuleError.
               retValue = new BigDecimal(intValue).movePointLeft(impliedDecimals);
            }
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      // A zero result such as "000" with 2 comes back as BigDecimal.ZERO, not 0.00.
      return toBigDecimalZero(retValue);
   }

   /**
    * Converts a BigDecimal value to a string that contains a implied
    * decimals.
    * @see #fromImpliedDecimalString(java.lang.String, int)
    *
    * @param value BigDecimal value to convert
    * @param impliedDecimals Number of decimals to pull out off the right side
    * of the value. Must be a non-negative integer. If less than zero,
    * an exception will be thrown
    * @return String representation or null
    */
   public static String toImpliedDecimalString(BigDecimal value, int impliedDecimals) throws RuleError {
      String retValue = null;
      Log.beginLibTrace();

      try {
         Util.check(impliedDecimals >= 0, "Implied decimals must be a positive integer");

         // Let's set the value's scale to whatever it is we need
         // Then we can just get the "un-scaled value"
         if (value != null) {
            // setScale has no rounding mode, so it throws ArithmeticException if non-zero digits
            // would be lost. 12.3 with 2 gives "1230", -12.3 gives "-1230", and 12.345 with 2
            // throws.
            retValue = value.setScale(impliedDecimals).unscaledValue().toString();
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /****************************************************************************
    * Private methods
    ***************************************************************************/

   /**
    * Private constructor. This class should not be instantiated
    */
   private Convert() {
      // Do not instantiate me
   }

   /****************************************************************************
    * Helper methods
    ***************************************************************************/

   /**
    * Will return the specified string as a collection of strings. Null or empty
    * string items are only added to the collection if retainEmptyElements
    * is set.
    *
    * @param value String to convert
    * @param delimiter Delimiter string or Pattern
    * @param forceLowerCase Force strings to lowercase?
    * @param coll Collection the items are added to
    * @param retainEmptyElements False if empty elements should be ignored
    * @return coll List of strings
    * @throws Exception
    */
   public static Collection<String> toStringCollection(Object value, Object delimiter, boolean forceLowerCase, Collection<String> coll, boolean retainEmptyElements) throws Exception {
      Collection<String> retValue = coll;
      Log.beginLibTrace("Value: " + value + ", delimiter: \"" + delimiter + "\", force: " + forceLowerCase);

      try {
         // A delimiter is required even when the value is empty.
         Util.check(delimiter, "Delimiter");

         if (!Util.isEmpty(value)) {
            String patternString;

            // Got a pattern already?
            if (delimiter instanceof java.util.regex.Pattern) {
               // Only the pattern's source text is kept, so flags given when the Pattern was
               // compiled do not apply to the split.
               patternString = ((java.util.regex.Pattern) delimiter).pattern();
            } // end if "object already is a pattern"
            else {
               // Quoting makes delimiters such as "." or "|" split literally.
               patternString = Pattern.quote(delimiter.toString()); // Won't interpret the delimiter as a pattern
            }

            // "a,,b," split on ",": limit 0 gives [a, "", b], while limit -1 gives [a, "", b, ""].
            int limit = 0; // Default will discard any empty trailing elements
            if (retainEmptyElements) {
               limit = -1; // Indicates to split() that we should retain all empty results
            }

            // Convert the string into an array
            String tmpArray[] = value.toString().split(patternString, limit);

            // If we've got any elements in the array, then we've got something
            if (!Util.isEmpty(tmpArray)) {
               for (int i = 0; i < tmpArray.length; i++) {
                  String tmp = tmpArray[i];
                  if (tmp == null) {
                     tmp = "";
                  }

                  // Whitespace-only items trim to empty and are then dropped unless empty elements
                  // are retained. " a , ,b" gives [a, b].
                  if (!Util.isEmpty(tmp)) {
                     tmp = tmpArray[i].trim();
                     if (forceLowerCase) {
                        // Lower-casing uses the default locale.
                        tmp = tmp.toLowerCase();
                     }
                  } // end if "non-null and non-empty element"
                  if (!Util.isEmpty(tmp) || retainEmptyElements) {
                     retValue.add(tmp);
                  }
               } // end for
            } // end if "array is NOT empty"
         } // end if "string is NOT empty"
      }     // end try
      finally {
         Log.endLibTrace(retValue);
      }     // end finally

      return retValue;
   }

   /**
    * Returns a BigDecimal value by converting the supplied value from a
    * currency value. If nothing is provided, then a null value will be returned.
    * If the value is not convertable, then a null value will be returned.
    * @param value The currency formatted value to convert
    * @return BigDecimal value or null if there was an error, or null was provided
    */
   public static BigDecimal currencyToBigDecimal(String value) {
      BigDecimal retValue = null;

      try {
         if (!Util.isEmpty(value)) {
            DecimalFormatSymbols cData = DecimalFormatSymbols.getInstance();
            // The default locale's currency symbol and grouping separator are stripped. In a US
            // locale "$1,234.56" gives 1234.56. Other symbols, or parentheses for negatives, make
            // the parse fail and give null.
            value = value.replace(cData.getCurrencySymbol(), "");
            value = value.replace(String.valueOf(cData.getGroupingSeparator()), "");

            retValue = toBigDecimal(value);
         }
      } catch (Exception ignored) {
         Log.exception(ignored);
      }

      return toBigDecimalZero(retValue);
   }

   /**
    * Returns a zero BigDecimal if the value is zero.
    *
    * @param value BigDecimal to check
    * @return BigDecimal Zero or same value if nonZero
    */
   public static BigDecimal toBigDecimalZero(BigDecimal value) {
      // compareTo ignores scale, so 0.00 and 0 both map to ZERO; equals would not match them.
      if ((value != null) && (value.compareTo(BigDecimal.ZERO) == 0)) {
         return BigDecimal.ZERO;
      }
      return value;
   }

   /**
    * Returns a zero BigDecimal for null
    *
    * @param value BigDecimal to check
    * @return BigDecimal equal to zero for null
    */
   public static BigDecimal nullToBigDecimalZero(BigDecimal value) {
      if (value == null) {
         return BigDecimal.ZERO;
      }
      return toBigDecimalZero(value);
   }

   /**
    * Converts array of strings to a tree set of strings
    *
    * @param values
    * @return case-insensitive set of the values, or null if values was null
    */
   public static Set<String> toStringSet(String values[]) {
      Set<String> retValue = null;

      if (values != null) {
         // Case-insensitive ordering keeps only the first of "Abc" and "ABC" and returns the
         // values sorted.
         retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
         retValue.addAll(Arrays.asList(values));
      }

      return retValue;
   }

} // end Convert class
