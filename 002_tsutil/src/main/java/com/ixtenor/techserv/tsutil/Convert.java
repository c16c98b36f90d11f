package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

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

public class Convert {
	private static final String US_StatesXrefTable = "US-StatesAndTerritories";
	private static final String CA_ProvincesXrefTable = "Canada-Provinces";
	private static final String StdCrossReferenceDataFile = "StdCrossReferenceData.dat";
	private static final String StdCrossReferenceMgrName = "StdCrossReferenceMgr";

	/**
	 * Group 1 is the whole link: an http(s) scheme, a "www" prefix, or a domain followed by a
	 * slash, with trailing punctuation and quotes left out of the match.
	 */
	private static String linkRegex = "(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:(?:(?!&(?:quot|lt|gt);)[^\\s()<>])+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|(?!&(?:quot|lt|gt);)[^\\s`!()\\[\\]{};:'\".,<>?\u00AB\u00BB\u201C\u201D\u2018\u2019]))"; 
	private static Pattern linkPattern = Pattern.compile(linkRegex);


	/**
	 * Creates a boolean object from an input value of the type "Object"
	 * The value can be a Java boolean object or a string value of "T" or "True"
	 * 
	 * @param value The object's boolean like value
	 *
	 * @return The boolean object created from the value
	 */
	public static boolean toBoolean (Object value) {
		boolean retValue = Boolean.FALSE;
		Log.beginLibTrace(value); try {
			if (Util.isEmpty(value)) {
				retValue = false;
			} else {
				if (value instanceof Boolean) {
					retValue = ((Boolean) value).booleanValue();
				} else {
					// Text is trimmed and compared without case; anything other than "T" or "True"
					// gives false.
					String strValue = ((String) value).trim();
					if (strValue.equalsIgnoreCase("T") || strValue.equalsIgnoreCase("True")) {
						retValue = Boolean.TRUE;
					} 
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
 	 * Creates a boolean object from a string value of "Y" or "Yes" 
	 * 
	 * @param value The strings boolean like value
	 *
	 * @return The boolean object created from the value
	 */
	public static boolean yesNoToBoolean (String value) {
		boolean retValue = Boolean.FALSE;
		Log.beginLibTrace(value); try {
			if (!Util.isEmpty(value)) {
				// Text is trimmed and compared without case; anything other than "Y" or "Yes"
				// gives false.
				value = value.trim();
				if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("Yes")) {
					retValue = Boolean.TRUE;
				} 
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Creates a BigDecimal from an input value of the type "Object"
 	 * 
 	 * If the value passed in (object) is already a BigDecimal, then that object is returned, 
 	 * if the value passed in cannot be parsed as a number, then null is returned  
	 * 
	 * Analog to the toInteger method
	 * 
	 * @param value The object which may be a String equivalent of a BigDecimal value or a BigDecimal
	 *
	 * @return The BigDecimal object created from the value
	 */
	public static BigDecimal toBigDecimal (Object value) {
		BigDecimal retValue = null;
		Log.beginLibTrace(value); try {
			if (value instanceof BigDecimal) {
				retValue = (BigDecimal) value;
			} else {
				if (!Util.isEmpty(value)) { 
					DecimalFormat df = new DecimalFormat();
					df.setParseBigDecimal(true);
					// DecimalFormat uses the default locale, so grouping separators are accepted
					// ("1,234.5" gives 1234.5 in a US locale), and parsing stops at the first
					// character it can't read.
					retValue = (BigDecimal)df.parse (value.toString().trim());	
				}
			}
		} catch (Exception e) {
			// Don't bubble up conversion error - return null
		} finally {
			// This runs in finally, so it also applies to a BigDecimal passed in unchanged: any
			// zero such as 0.00 or -0 comes back as BigDecimal.ZERO, and a failed parse still
			// leaves null.
			if (retValue != null && retValue.compareTo(BigDecimal.ZERO) == 0) {
				// Normalize any zero value (e.g. -0 or 0.00) to BigDecimal.ZERO
				retValue = BigDecimal.ZERO;
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Creates an Integer object from the input value of type "Object"
 	 * 
 	 * If the value passed in (object) is already an Integer, then that object is returned, 
 	 * if the value passed in cannot be parsed or is out of the integer range, then a RuleError is thrown  
	 * 
	 * @param value The object which may be a String equivalent of an integer value or an Integer
	 *
	 * @return The Integer object created from the value
	 */
	public static Integer toInteger (Object value) throws RuleError {
		Integer retValue = null;
		Log.beginLibTrace(value); try {
			if (value instanceof Integer) {
				retValue = (Integer) value;
			} else {
				if (!Util.isEmpty(value)) {
					NumberFormat parser = NumberFormat.getIntegerInstance();
					parser.setParseIntegerOnly(true);
					// NumberFormat.parse reads only the leading number: "12abc" and "12.7" both
					// yield 12, and only text with no leading digits raises ParseException.
					Number num = parser.parse(value.toString().trim());
					if (num != null) {
						// A value too large even for long comes back as a Double whose longValue
						// clamps to Long.MAX_VALUE, so it still fails this range check.
						if (num.longValue() < Integer.MIN_VALUE || num.longValue() > Integer.MAX_VALUE) {
							String msg = "Not a valid integer value. Value must be between " + Integer.MIN_VALUE + " and " + Integer.MAX_VALUE;
							throw new RuleError(msg);
						}
						retValue = num.intValue();
					}
				}
			}
		} catch (ParseException e) {
			throw new RuleError(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Creates a BigInteger object from the input value of type "Object"
	 * 
	 * If the value passed in (object) is already a BigInteger, then that object is returned, 
	 * if the value passed in is empty, then null is returned  
	 *
	 * @param value The object to be converted to a BigInteger
	 *
	 * @return The BigInteger object created from the value
	 */
	public static BigInteger toBigInteger(Object value) {
		BigInteger retValue = null;
		Log.beginLibTrace(value); try {
			if (value instanceof BigInteger) {
				retValue = (BigInteger) value;
			} else {
				if (!Util.isEmpty(value)) {					
					// Unlike toBigDecimal, text that isn't an integer throws NumberFormatException
					// rather than returning null.
					retValue = new BigInteger(value.toString().trim());
				}
			}
		} finally {
					Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Creates a delimited form of the list of objects passed in.
 	 * 
	 * @param listObj An object which is a list of objects to be formatted.
	 * @param delimiter A string delimiting the items in the returned string.
	 *
	 * @return  A delimited form of the list of objects passed in
	 */
	public static String toDelimitedString (Collection<? extends Object> listObj, String delimiter) {
		return toDelimitedString(listObj, delimiter, true);
	}

	public static String toDelimitedString(Object[] listObj, String delimiter) {
		return toDelimitedString(Arrays.asList(listObj), delimiter, true);
	}

	/**
	 * Creates a delimited form of the list of objects passed in.
 	 * 
	 * @param collection An object which is a list of objects to be formatted.
	 * @param delimiter A string delimiting the items in the returned string.
	 * @param ignoreNullItems Passing a false value here will instruct this method to include "nulls"
	 *        in the final output always placing a delimiter between entries.
	 *
	 * @return  A delimited form of the list of objects passed in
	 */
	public static String toDelimitedString (Collection<? extends Object> collection, String delimiter, boolean ignoreNullItems) {
		String retValue = "";
		Log.beginLibTrace(collection); try {
			// A null delimiter joins the items with nothing between them.
			if (delimiter == null) delimiter = "";
			if (Util.isEmpty(collection)) {
				Log.debug("List is empty");
			} else {
				int objNum = 0;
				StringBuilder sb = new StringBuilder();
				for (Object obj : collection) {
					String strValue = obj == null ? "" : obj.toString();
					if (ignoreNullItems && Util.isEmpty(strValue)) {
						continue;
					}

					// objNum counts only appended items, so skipped nulls and empty strings never
					// leave doubled delimiters.
					if (objNum++ > 0) {
						sb.append(delimiter);
					}
					sb.append(strValue);
				}
				retValue = sb.toString();
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Creates a string in the form of a comma delimited list of strings from the
	 * input collection
	 *
	 * @param collection The collection to format
	 *
	 * @return A string in the form of a comma delimited list of strings from the
	 *         input collection
	 * 
	 */

	public static String toCommaSeparatedString(Collection<? extends Object> collection) {
		return toDelimitedString(collection, ", ");
	}

	/**
	 * Creates a formatted string from the passed in array. This function will simply
	 * generate a comma delimited string from the strings of the array
	 *
	 * @param array The array to format
	 *
	 * @return A formatted string from the passed in array
	 * 
	 */
	public static String toCommaSeparatedString(Object[] array) {
		// A null array gives null, whereas a null collection gives "".
		if (array != null) {
			return toCommaSeparatedString(Arrays.asList(array));
		} else {
			return null;
		}
	}

	/**
	 * Converts a delimited string to a Set
	 * @param value The delimited string
	 * @param delimiter The delimiter (required) passed in as a string or pattern
	 * @param forceLowerCase If true, then return only lower case items
	 *
	 * @return A Set object created from the parsed input string
	 * 
	 * @throws Exception
	 * 
	 */
	public static Set<String> toStringSet (Object value, Object delimiter, boolean forceLowerCase) throws Exception {
		// A LinkedHashSet keeps first-seen order and drops exact duplicates; empty items are not
		// retained.
		return (Set<String>) toStringCollection(value, delimiter, forceLowerCase, new LinkedHashSet<String>(), false); 
	}

	/**
	 * Converts a delimited string to a List
	 * @param value The delimited string
	 * @param delimiter The delimiter (required) passed in as a string or pattern
	 * @param forceLowerCase If true, then return only lower case items
	 *
	 * @return A List object created from the parsed input string
	 * 
	 * @throws Exception
	 * 
	 */
	public static List<String> toStringList (Object value, Object delimiter, boolean forceLowerCase) throws Exception {
		// A list keeps order and duplicates; empty items are not retained.
		return (List<String>) toStringCollection(value, delimiter, forceLowerCase, new ArrayList<String>(), false); 
	}

	/**
	 * Returns an empty collection if null, or the object unchanged
	 * <p>
	 * Intended for null transformation in for loops:
	 * <p>
	 * <pre>
	 * Collection<String> coll; 
	 * ... coll gets populated somewhere
	 * for (String val : Convert.nullToEmptyList(coll)) { ... }
	 * </pre>
	 * 
	 * @param coll The collection parameter to return (as is, or empty list if null)
	 * @return The input parameter or an empty List
	 */
	public static <T> Collection<T> nullToEmptyList (Collection<T> coll) {
		if (coll == null) {
			// Each null input gets its own new list, not a shared instance.
			coll = new ArrayList<T>();
		}
		return coll;
	}
	
	public static XRefManager xrefMgr() {
		XRefManager retValue = null;
		Log.beginLibTrace(); try {
			// The manager is cached in the rule context, so the data files are read once per
			// context.
			retValue = (XRefManager)Util.getFromRuleContext(StdCrossReferenceMgrName);
			if (retValue == null) {
				retValue = new XRefManager();
				String resourcePath = Util.getLibResourcesPath() + StdCrossReferenceDataFile;
				// The bundled resource is loaded first and the config-folder file, when readable,
				// after it.
				retValue.loadResource(resourcePath);
				File dataFile = new File(Paths.configFolder(), StdCrossReferenceDataFile);
				if ( Paths.isReadableFile(dataFile)) {
					retValue.loadFile(dataFile);
				}
				Util.putToRuleContext(StdCrossReferenceMgrName, retValue);
			}
		} catch (Exception e) {
			// A loading error is logged and rethrown; the manager is not stored, so the next call
			// tries the load again.
			Log.exception(e);
			throw new RuntimeException(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Converts a state's full name into a state abbreviation
	 * 
	 * @param name The state name
	 *
	 * @return The state abbreviation or null if the name was not recognized
	 * 
	 * @throws Exception
	 * 
	 */
	public static String stateNameToAbbrev(String name) throws Exception {
		return xrefMgr().getValue(US_StatesXrefTable, name);
	}

	/**
	 * Converts a state's abbreviation into the full name of the state
	 * 
	 * @param abbrev The state abbreviation
	 *
	 * @return The full state name or null if the abbreviation was not recognized
	 *
	 * @throws Exception
	 * 
	 */
	public static String stateAbbrevToName (String abbrev) throws Exception {
		return xrefMgr().getKey(US_StatesXrefTable, abbrev);
	}

	/**
	 * Converts a province's full name into a province abbreviation
	 * 
	 * @param name The province name
	 *
	 * @return The province abbreviation or null if the name was not recognized
	 *
	 * @throws Exception
	 * 
	 */
	public static String provinceNameToAbbrev(String name) throws Exception {
		return xrefMgr().getValue(CA_ProvincesXrefTable, name);
	}

	/**
	 * Converts a province's abbreviation into the full name of the province
	 * 
	 * @param abbrev The province abbreviation
	 *
	 * @return The full province name or null if the abbreviation was not recognized
	 * 
	 * @throws Exception
	 * 
	 */
	public static String provinceAbbrevToName(String abbrev) throws Exception {
		return xrefMgr().getKey(CA_ProvincesXrefTable, abbrev);
	}

	/**
	 * Converts a US state's or Canadian province's full name into a standard abbreviation.
	 * <p>
	 * Will check for a US state first, and if one is not found, a Canadian province next.
	 * 
	 * @param name The state or province name
	 *
	 * @return The state or province abbreviation or null if the name was not
	 *         recognized
	 *
	 * @throws Exception
	 * 
	 */
	public static String stateProvinceNameToAbbrev(String name) throws Exception {
		// The state table is searched first, so a name found in both tables resolves to the state.
		String retValue = stateNameToAbbrev(name);
		if (Util.isEmpty(retValue)) {
			retValue = provinceNameToAbbrev(name);
		}
		return retValue;
	}

	/**
	 * Converts a US state's or Canadian province's abbreviation into the full name of the state or province.
	 * <p>
	 * Will check for a US state first, and if one is not found, a Canadian province next.
	 *
	 * @param abbrev The state or province abbreviation
	 *
	 * @return The full state or province name or null if the abbreviation was not
	 *         recognized
	 *
	 * @throws Exception
	 * 
	 */
	public static String stateProvinceAbbrevToName(String abbrev) throws Exception {
		// The state table is searched first, so an abbreviation found in both tables resolves to
		// the state.
		String retValue = stateAbbrevToName(abbrev);
		if (Util.isEmpty(retValue)) {
			retValue = provinceAbbrevToName(abbrev);
		}
		return retValue;
	}

	/**
	 * Return the toString() output for a given object. 
	 * <p>
	 * Returns null for a null input parameter.
	 * 
	 * @param object The object to convert
	 * @return The string representation
	 */
	public static String toString(Object object) {
		// Unlike String.valueOf, null stays null rather than becoming "null".
		return (object != null) ? object.toString() : null;
	}

	/**
	 * Convert the object to the specified type.
	 *
	 * @param obj The object to convert
	 * @param destType The desired type
	 *
	 * @return The converted object
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toType (Object obj, Class<?> destType) throws RuleError {
		Object retValue = obj;
		Log.beginLibTrace(); 
		RuleError error = null;
		try {
			// A null object or a null target type converts to null.
			if (obj == null || destType == null) {
				retValue = null;
			} else if (Util.isSubclassOf(obj.getClass(), destType)) {
				// Requested type is the same as the current object 
				retValue = obj;    // Nothing to do then
			} else {
				// Requested type isn't the object type 
				
				// Automatically handle following string-like types as a String
				if (obj instanceof StringBuilder || obj instanceof StringBuffer) {
					// StringBuilder and StringBuffer are converted before srcType is taken, so
					// they follow the String branches below.
					obj = obj.toString();
				}
				Class<?> srcType = obj.getClass();
				if (destType == String.class) {
					retValue = obj.toString();
				} else {
					// Only a String source can become a type other than String.
					if (srcType == String.class) {
						if (destType == Integer.class) {
							retValue = toInteger(obj);
						} else if (destType == BigDecimal.class) {
							retValue = toBigDecimal(obj);
						} else if (destType == Boolean.class) {
							retValue = toBoolean(obj);
						} else if (destType == Character.class) {
							// Takes the first character; an empty string raises an exception,
							// which is wrapped as a RuleError below.
							retValue = obj.toString().toCharArray()[0];
						} else if (destType == File.class) {
							retValue = new File(obj.toString());
						} else if (Util.isSubclassOf(destType, Enum.class)) {
							Class<? extends Enum> enumClass = (Class<? extends Enum>) destType;
							retValue = Util.getEnumForString(enumClass, obj.toString());
						} else {
							error = new RuleError("Unsupported target object type: " + destType.getSimpleName());
						}
					} else {
						error = new RuleError("Unsupported source object type: " + srcType.getSimpleName());
					}
				}
			}
		} catch (RuleError e) {
			// Pass a RuleError
			error = e;
		} catch (Exception e) {
			// Wrap any other exception
			error = new RuleError(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		
		// Throw the new, converted error
		if (error != null) {
			throw error;
		}
		return retValue;
	}

	/**
	 * Convert the provided plain text to one with HTML anchors and line breaks.
	 * 
	 * This includes:
	 * - Wrapping links on the page in anchors
	 * - Replacing the second of two consecutive spaces with a space entity (&nbsp;)
	 * - Including line breaks where new lines are
	 * - Escaping double-quotes, the ampersand and angle brackets
	 * 
	 * @param plainText Plain text with links, new lines, etc.
	 * @return The same text, but with all links as anchors and lines converted to break tags for HTML display
	 */
	public static String toHtmlAnchor (String plainText) {
		String retValue = plainText;
		if (Util.isEmpty(plainText)) {
			return plainText;
		}
		
		// Make any breaks HTML line breaks (<br>).
		StringBuilder sb = new StringBuilder();
		boolean previousWasASpace = false;
		boolean previousWasCR = false;
		for (char c : plainText.toCharArray()) {
			// If the character is a space, and it follows a space, convert the space to a space entity
			if (c == ' ') {
				// Spaces alternate between literal and entity, so "a    b" (four spaces) becomes
				// "a &nbsp; &nbsp;b" and keeps its width in a browser that collapses runs of
				// spaces.
				if (previousWasASpace) {
					// Convert to a space entity if we just hit a space
					sb.append("&nbsp;");
					previousWasASpace = false;
					continue;
				} 
				previousWasASpace = true;
			} else {
				previousWasASpace = false;
			}
			
			// If this character is not a new line and the previous one was, append <br>
			// This allows hard line breaks to be replaced by <br>
			if (c != '\r' && c != '\n' && previousWasCR) {
				sb.append("<br>");
				previousWasCR = false;
			}
			
			// Add the character after escaping if necessary
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			// A carriage return is held back rather than emitted: "\r\n" gives one <br>, and a
			// lone "\r" gives its <br> when the next non-newline character arrives or at the end.
			case '\r':
				if (previousWasCR) {
					sb.append("<br>");
				}
				previousWasCR = true;
				break;
			case '\n':  // New line - convert to <br>
				previousWasCR = false; 
				sb.append("<br>");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		if (previousWasCR) {
			sb.append("<br>");
		}
		retValue = sb.toString();

		// Wrap all links in anchors
		Matcher matcher = linkPattern.matcher(retValue);
		retValue = matcher.replaceAll("<a href=\"$1\">$1</a>");
		return retValue;
    }

	/**
	 * Creates a decimal number from a string value that has no actual
	 * decimal place. That string values implied decimal point location is
	 * identified by the input impliedDecimals parameter.
	 * <p>
	 * Example:
	 * <pre>
	 *   fromImpliedDecimalString("10",1) = 1.0
	 *   fromImpliedDecimalString("23456",0) = 23456
	 *   fromImpliedDecimalString("456789",2) = 4567.89
	 *   fromImpliedDecimalString("9",1) = 0.9 or .9
	 *   fromImpliedDecimalString("1",2) = 0.01 or .01
	 * </pre>
	 * 
	 * @param value A string representing an integer number (with or without
	 *                 leading zeros) where the number's real decimal places are
	 *                 implied.
	 * @param impliedDecimals The number of decimal places in the right most portion
	 *                        of the string. This integer value must be greater than or equal
	 *                        to zero.
	 * @return The decimal value of the string number
	 * @throws RuleError
	 */
	public static BigDecimal fromImpliedDecimalString(String value, int impliedDecimals) throws RuleError {
		BigDecimal retValue = null;
		Log.beginLibTrace(); try {
			Util.check(impliedDecimals >= 0, "Implied decimals must be a positive integer");

			if (!Util.isEmpty(value)) {
				if (!Util.isInteger(value)) {
					throw new RuleError("String must represent an integer value");
				}
				// Values outside the int range are rejected here with a RuleError.
				Integer intValue = toInteger(value);
				if (intValue != null) {                    
					// For "456789" with 2 places, 456789 moves to 4567.89; the scale equals
					// impliedDecimals, so "10" with 1 keeps its trailing zero as 1.0.
					retValue = (new BigDecimal(intValue)).movePointLeft(impliedDecimals);
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		// Normalizes a zero result, so "000" with 2 places returns BigDecimal.ZERO rather than
		// 0.00.
		return toBigDecimal(retValue);
	}

	/**
	 * Creates an integer number string from the represented decimal number 
	 * using the specified number of implied decimal places.
	 * <p>
	 * Example:
	 * <pre>
	 * 
	 *   toImpliedDecimalString(1.234,3) = 1234
	 *   toImpliedDecimalString(1,2) = 100
	 *   toImpliedDecimalString(123,0) = 123
	 * </pre> 
	 * @param value The decimal number
	 * @param impliedDecimals The number of digits the in the final number used for the implied decimal places
	 * 
	 * @return The new integer number as a string
	 * 
	 * @throws RuleError
	 */
	public static String toImpliedDecimalString(BigDecimal value, int impliedDecimals) throws RuleError {
		String retValue = null;
		Log.beginLibTrace(); try {
			Util.check(impliedDecimals >= 0, "Implied decimals must be a positive integer");

			if (value != null) {
				// setScale without a rounding mode throws ArithmeticException if digits would be
				// lost: 1.234 with 2 places fails, while 1 with 2 places becomes 1.00, whose
				// unscaled value is "100".
				retValue = value.setScale(impliedDecimals).unscaledValue().toString();
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns a collection of the elements of a delimited string
	 * 
	 * @param value The delimited string
	 * @param delimiter The delimiter value (required) as a string or pattern
	 * @param forceLowerCase Indicates if the elements of the string should be forced to all lower case
	 * @param coll Collection instance to use for adding new elements
	 * @param retainEmptyElements If true, then all "" elements will be returned, otherwise
	 *        if false is passed in, then the equivalent functionality to String.split()
	 *        applies.
	 * 
	 * @return Collection representing the tokens of the delimited string
	 */
	public static Collection<String> toStringCollection(
			Object value, Object delimiter, boolean forceLowerCase, Collection<String> coll, boolean retainEmptyElements) throws Exception {
		Collection<String> retValue = coll;
		Log.beginLibTrace("Value: " + value + ", delimiter: \"" + delimiter + "\", force: " + forceLowerCase);
		try {
			Util.check(delimiter, "Delimiter");
			if (retValue == null) {
				// With no collection given, a case-insensitive TreeSet is used: items come back
				// sorted and "A" and "a" count as one.
				retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			}

			if (!Util.isEmpty(value)) {
				String patternString;
				if (delimiter instanceof Pattern) {
					patternString = ((Pattern)delimiter).pattern();
				} else {
					// Any delimiter other than a Pattern is matched literally, so "." or "|" split
					// on that character, not as a regex.
					patternString = Pattern.quote(delimiter.toString());
				}
				// A limit of -1 keeps trailing empty strings; 0 drops them. Empty items in the
				// middle are then dropped by the check below unless retained.
				int limit = retainEmptyElements ? -1 : 0;
				String[] tmpArray = value.toString().split(patternString, limit);
				if (!Util.isEmpty(tmpArray)) {
					for (int i = 0; i < tmpArray.length; i++) {
						String tmp = tmpArray[i];         // If there is the possibility of a null collection element, replace it
						if (tmp == null) {
							tmp = ""; 
						}
						if (!Util.isEmpty(tmp)) {     // Trim it up
							tmp = tmpArray[i].trim();
							if (forceLowerCase) {
								tmp = tmp.toLowerCase();
							}
						}
						// With "," as delimiter, "a, B,,c" gives [a, B, c]; retaining empties
						// gives [a, B, "", c].
						if (!Util.isEmpty(tmp) || retainEmptyElements)	{
							retValue.add(tmp);
						}
					}
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Parse a formatted currency string into a decimal value.
	 * @param formattedValue Currency string formatted with '$' and commas as appropriate
	 * @return decimal value of the currency string with no formating characters
	 */
	public static BigDecimal currencyToBigDecimal(String formattedValue) {
		BigDecimal retValue = null;
		try {
			if (!Util.isEmpty(formattedValue)) {
				formattedValue = stripCurrencyFormatting(formattedValue);
				retValue = toBigDecimal(formattedValue);
			}
		} catch (Exception ignored) {
			Log.exception(ignored);            
		}

		// Unparseable input yields null, and a zero result is normalized to BigDecimal.ZERO.
		return toBigDecimal(retValue);
	}

	/**
	 * Strip currency symbols from the provided currency string
	 * 
	 * @param value The formatted currency string
	 * @return  The string without the currency symbol data
	 */
	public static String stripCurrencyFormatting (String value) {
		if (!Util.isEmpty(value)) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			// Symbols come from the default locale, so "$1,234.50" becomes "1234.50" in a US
			// locale.
			value = value.replace(symbols.getCurrencySymbol(), "");
			value = value.replace(String.valueOf(symbols.getGroupingSeparator()), "");  // Locale specific, uses the current locale
		}
		return value;
	}

	/**
	 * Converts null values or zero-length strings to BigDecimal zero.
	 * 
	 * @param value The value to convert
	 * @return The BigDecimal zero (BigDecimal.ZERO) if the parameter was null, else the param converted to a BigDecimal.
	 */
	public static BigDecimal nullToBigDecimalZero (Object value) {
		BigDecimal retValue = toBigDecimal(value);
		// Text that can't be parsed also becomes zero, since toBigDecimal returns null for it.
		if (retValue == null) {
			retValue = BigDecimal.ZERO;
		}
		return retValue;
	}

	/**
	 * Convert a String array to a sorted TreeSet ignoring case differences in the strings.
	 *
	 * @param values The strings to add, may be null
	 * @return A TreeSet containing the input Strings, or null if the input was null
	 *
	 */
	public static Set<String> toStringSet (String[] values) {
		Set<String> retValue = null;

		if (values != null) {
			// Case-insensitive ordering keeps only the first of "A" and "a".
			retValue = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			retValue.addAll(Arrays.asList(values));
		}

		return retValue;
	}

	/**
	 * Convert a non-percent representation of a number into a percent representation.
	 * <p>
	 * Example:
	 * <pre>
	 *   toPercent(20) → 0.2
	 *   toPercent("2") →  0.02
	 * </pre>
	 * 
	 * @param value The value to convert to percentage representation
	 * @return A percentage representation of the value
	 */
	public static BigDecimal toPercent(Object value) {
		BigDecimal retValue = toBigDecimal(value);
		if (retValue != null) {
			// Exact division with no MathContext: 20 becomes 0.2 and "2" becomes 0.02.
			retValue = retValue.divide(Util.ONE_HUNDRED);
		}
		return retValue;
	}
	
	/**
	 * Only static methods; no instances.
	 */
	private Convert() { }
}
