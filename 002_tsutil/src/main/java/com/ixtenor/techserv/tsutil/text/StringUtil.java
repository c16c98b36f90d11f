package com.ixtenor.techserv.tsutil.text;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StringUtility class supplies String formatting methods.
 *
 */
public class StringUtil {

	// class members

	private static Pattern newLinePattern;		// saves us from having to compile multiple times

	/**
	 * Null-safe routine to trim leading/trailing white space from inString. Returns a non-null value (empty string if inString is null).
	 * @param inString string to have leading and trailing blanks removed.
	 * @return the "trimmed" string.
	 */
	public static String trimToEmpty(String inString) {
		return inString == null ? "" : inString.trim();
	}

	/**
	 * Null-safe routine to trim leading/trailing white space from inString. Returns null if inString is null or empty after trimming.
	 * @param inString string to have leading and trailing blanks removed.
	 * @return the "trimmed" string or null if inString is null or empty after trimming.
	 */
	public static String trimToNull(String inString) {
		if (inString != null)
			inString = inString.trim();
		return (inString == null || inString.length() == 0 ? null : inString);
	}

	/**
	 * Returns the new line string used on the current platform.
	 * @return the new line string used on the current platform.
	 */
	public static String newLine() {
		return System.getProperty("line.separator");
	}

	/**
	 * Returns a compiled regular expression pattern for a new line sequence.
	 * @return a compiled regular expression pattern for a new line sequence.
	 */
	public static Pattern newLinePattern() {
		// Compiled on the first call and reused on every later call.
		if (newLinePattern == null)
			newLinePattern = Pattern.compile(newLineRegex());
		return newLinePattern;
	}

	/**
	 * Returns a regular expression pattern for Windows, Unix and Mac native new line sequences.
	 * @return a regular expression pattern for Windows, Unix and Mac native new line sequences.
	 */
	public static String newLineRegex() {
		// The Windows sequence comes first so "\r\n" matches as one line break rather than "\r"
		// followed by "\n"; "a\r\nb" has exactly one match.
		return "(" + NewLine.WINDOWS_NEWLINE + "|" + NewLine.MAC_NEWLINE + "|" + NewLine.UNIX_NEWLINE + ")";
	}

	// public methods

	/**
	 * Determines whether value is a numeric value (digits only, no `+`, '-', or floating point characteres).
	 * @param value the value to be checked for numeric characters; null value is *not* considererd numeric.
	 * @return true if value contains all numeric characters, false otherwise.
	 */
	public static boolean isNumeric(String value) {

		boolean retValue = true;

		// Null or empty input is not numeric.
		if (Util.isEmpty(value))
			retValue = false;
		else
			for (char ch : value.toCharArray()) {
				// Character.isDigit also accepts non-ASCII digits, and length is not limited, so
				// the result does not mean the value fits an int.
				if (!Character.isDigit(ch)) {
					retValue = false;
					break;
				}
			}

		return retValue;
	}

	/**
	 * Test whether or not String value contains a valid integer.
	 * @param value the string to be tested.
	 * @return true if value contains a valid integer; false otherwise.
	 */
	@SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
	public static boolean isInteger(String value) {
		boolean retValue = false;
		try {
			// parseInt accepts a leading sign, so "+5" and "-3" pass, while values outside the int
			// range fail.
			if (!Util.isEmpty(value)) {
				@SuppressWarnings("unused")
				int tmpInt = Integer.parseInt(trimToEmpty(value));
				retValue = true;
			}
		} catch (Exception e) {
			// important not to log this failure - just return false
		}
		return retValue;
	}

	/**
	 * Test whether or not String value contains a valid integer > 0.
	 * @param value the string to be tested.
	 * @return true if value contains a valid positive integer, false otherwise.
	 */
	public static boolean isPositiveInteger(String value) {
		return isValidIntegerInRange(value, 0, null, false, null);
	}

	/**
	 * Test whether or not String value contains a valid integer >= 0.
	 * @param value the string to be tested.
	 * @return true if value contains a valid non-negative integer, false otherwise.
	 */
	public static boolean isNonNegativeInteger(String value) {
		return isValidIntegerInRange(value, 0, null, true, null);
	}

	/**
	 * Test whether or not String strValue contains a valid integer in a specific numeric range.
	 *
	 * @param strValue string containing an integer to be validated
	 * @param minValue minimum value to be used for range testing or null to skip minimum range testing
	 * @param maxValue maximum value to be used for range testing or null to skip maximum range testing
	 * @param allowMinValue true to allow minimum value, false otherwise. - can be null in which case false is assumed
	 * @param allowMaxValue true to allow maximum value, false otherwise. - can be null in which case false is assumed
	 * @return true if strValue contains a valid integer in a specific numeric range ranges; false otherwise.
	 */
	public static boolean isValidIntegerInRange(String strValue, Integer minValue, Integer maxValue, Boolean allowMinValue, Boolean allowMaxValue) {
		boolean retValue = true; // until we prove otherwise
		Log.beginLibTrace();
		try {
			if (strValue != null)
				strValue = strValue.trim();
			// Null or non-integer input fails here; strValue is already trimmed, so the Integer
			// constructor below parses it.
			if (isInteger(strValue)) {
				Integer value = new Integer(strValue);
				// Bounds are exclusive unless the matching allow flag is true, and a null flag
				// counts as false. For example, min 0 with exclusive bound rejects "0" and accepts
				// "1".
				if (retValue && minValue != null) {
					if (allowMinValue != null && allowMinValue.booleanValue())
						retValue = value.compareTo(minValue) >= 0;
					else
						retValue = value.compareTo(minValue) > 0;
				}
				// The maximum is checked only when the minimum test passed.
				if (retValue && maxValue != null) {
					if (allowMaxValue != null && allowMaxValue.booleanValue())
						retValue = value.compareTo(maxValue) <= 0;
					else
						retValue = value.compareTo(maxValue) < 0;
				}
			} else {
				retValue = false;
			}
		} finally {
			Log.endLibTrace(Boolean.valueOf(retValue));
		}
		return retValue;
	}

	/**
	 * Test whether or not String value contains a valid decimal values. For purpose of this method, valid decimal values translates to anything
	 * that can be parsed as a standard (non-currency) number for the default locale. Note that if a string contains embedded currency & grouping symbols
	 * that the entire string must be parsed to be considered "valid"--generally, use isCurrency to test for such strings.
	 * @param value the string to be tested.
	 * @return true if value contains a valid decimal string, false otherwise.
	 */
	public static boolean isDecimal(String value) {
		boolean retValue = false;
		try {
			if (!Util.isEmpty(value)) {
				DecimalFormat df = new DecimalFormat();
				// Parsing to BigDecimal avoids double rounding of long or precise values.
				df.setParseBigDecimal(true);
				ParsePosition pos = new ParsePosition(0);
				value = value.trim();
				df.parse(value, pos);
				// The whole string must be consumed; for "12abc" parsing stops at index 2, so the
				// result is false.
				if (pos.getIndex() == value.length())
					retValue = true;
			}
		} catch (Exception e) {
			// important not to log this failure - just return false
		}
		return retValue;
	}

	/**
	 * Test whether or not String value contains a valid positive decimal values.
	 * @param value the string to be tested.
	 * @return true if value contains a valid positive decimal string, false otherwise.
	 */
	public static boolean isPositiveDecimal(String value) {
		return isValidDecimalInRange(value, BigDecimal.ZERO, null, false, null);
	}

	/**
	 * Test whether or not String value contains a valid non-negative decimal values.
	 * @param value the string to be tested.
	 * @return true if value contains a valid non-negative decimal string, false otherwise.
	 */
	public static boolean isNonNegativeDecimal(String value) {
		return isValidDecimalInRange(value, BigDecimal.ZERO, null, true, null);
	}

	/**
	 * Test whether or not String strValue contains a valid decimal in a specific numeric range.
	 * @param strValue the string to be tested.
	 * @return true if strValue contains a valid decimal in a specific numeric range ranges; false otherwise.
	 */
	public static boolean isValidDecimalInRange(String strValue, BigDecimal minValue, BigDecimal maxValue, Boolean allowMinValue, Boolean allowMaxValue) {
		boolean retValue = true; // until we prove otherwise
		Log.beginLibTrace();
		try {
			if (strValue != null)
				strValue = strValue.trim();
			if (isDecimal(strValue)) {
				// compareTo ignores scale, so "0.00" equals ZERO and isPositiveDecimal("0.00") is
				// false.
				DecimalFormat df = new DecimalFormat();
				df.setParseBigDecimal(true);
				BigDecimal value = (BigDecimal) df.parse(strValue, new ParsePosition(0));
				if (retValue && minValue != null) {
					if (allowMinValue != null && allowMinValue.booleanValue())
						retValue = value.compareTo(minValue) >= 0;
					else
						retValue = value.compareTo(minValue) > 0;
				}
				if (retValue && maxValue != null) {
					if (allowMaxValue != null && allowMaxValue.booleanValue())
						retValue = value.compareTo(maxValue) <= 0;
					else
						retValue = value.compareTo(maxValue) < 0;
				}
			} else {
				retValue = false;
			}
		} finally {
			Log.endLibTrace(Boolean.valueOf(retValue));
		}
		return retValue;
	}

	/**
	 * Test whether or not String strValue contains a valid currency.
	 * @param value the string to be tested.
	 * @return true if value contains a valid currency string, false otherwise.
	 */
	public static boolean isCurrency(String value) {
		boolean retValue = false; // assume unsuccessful
		try {
			if (!Util.isEmpty(value)) {
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(); // default symbols;
				// Only the first currency symbol is removed. The symbol is quoted because symbols
				// such as "$" are regex metacharacters.
				value = value.replaceFirst(Pattern.quote(symbols.getCurrencySymbol()), "");
				// grouping separators are optional between any groups of digits, so remove them all
				value = value.replace(String.valueOf(symbols.getGroupingSeparator()), "");
				retValue = isDecimal(value);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * Concatenates strings contained in the specified strings array, separated by separator.
	 * @param strings
	 *            an array of strings to concatenate; null elements are treated as empty strings
	 * @param separator
	 *            a separator string to place between values(s) joined in the return string
	 *
	 * @return the separated strings (separated by separator).
	 */
	public static String concatenate(String[] strings, String separator) {
		String retValue = null;
		StringBuilder sb = new StringBuilder();
		int partNum = 0;
		for (String part : strings) {
			if (part == null)
				part = "";
			// The separator goes only between parts, so one part yields no separator.
			if (partNum++ > 0)
				sb.append(separator);
			sb.append(part);
		}
		retValue = sb.toString();
		return retValue;
	}

	/**
	 * Null safe method to test whether or not two strings are equal ignoring case (and leading/trailing white space).
	 * @param str1 the first string to be compared.
	 * @param str2 the second string to be compared.
	 * @return true if and only if str1 and str2 are equal ignoring case, false otherwise.
	 */
	public static boolean areEqualIgnoreCase(String str1, String str2) {
		boolean retValue;
		// The same reference, including both null, counts as equal.
		if (str1 == str2)
			retValue = true;
		else if (str1 != null && str2 != null)
			retValue = str1.trim().equalsIgnoreCase(str2.trim());
		else
			retValue = false; // one is null and other is not
		return retValue;
	}

	/**
	 * Determines whether format is a valid number format for a java.text.DecimalFormat object.
	 * @param format the format to be tested.
	 * @return true if format is a valid number format for a java.text.DecimalFormat object, false otherwise.
	 */
	public static boolean isValidDecimalFormatPattern(String format) {
		boolean retValue = true;

		// Any failure, including an invalid pattern, yields false.
		try {
			@SuppressWarnings("unused")
			DecimalFormat tmp = new DecimalFormat(format);
		} catch (Throwable e) {
			// no need to log a failure if it occurs
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Method resourceToString returns the content of a resource file as a String.
	 *
	 * This method does no newline character translation or HTML decoding.
	 *
	 * @param clazz
	 *            the class from which the resource will by read.
	 * @param resourcePath
	 *            the path for the resource to be read.
	 * @return a string containing the resource content, or null if the resource is not found.
	 * @throws IOException if the resource cannot be read.
	 *
	 */
	public static String resourceToString(Class<?> clazz, String resourcePath) throws IOException {
		return resourceToString(clazz, resourcePath, null);
	}

	/**
	 * Method resourceToString returns the content of a resource file as a String. Optionally, newline characters may
	 * be translated to some specified lineTerminator characters.
	 *
	 * This method does no HTML decoding.
	 *
	 * @param clazz
	 *            the class from which the resource will by read.
	 * @param resourcePath
	 *            the path for the resource to be read.
	 * @param lineTerminator
	 *            the string to use for line terminators - all line terminators in source are replaced with
	 *            lineTerminator
	 * @return a string containing the resource content, or null if the resource is not found.
	 * @throws IOException if the resource cannot be read.
	 *
	 */
	public static String resourceToString(Class<?> clazz, String resourcePath, String lineTerminator) throws IOException {
		String retValue = null;
		final String encoding = "UTF-8";
		InputStream inStream = null;
		InputStreamReader isr = null;
		try {
			// Class.getResourceAsStream resolves a relative path against the class's package; a
			// leading "/" makes it absolute.
			inStream = clazz.getResourceAsStream(resourcePath);

			if (inStream != null) {
				isr = new InputStreamReader(inStream, encoding);
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(isr);
				for (int c = br.read(); c != -1; c = br.read())
					sb.append((char) c);

				retValue = sb.toString();
				// lineTerminator is a replaceAll replacement, so any "$" or "\" in it has
				// replacement-syntax meaning.
				if (!Util.isEmpty(lineTerminator))
					retValue = retValue.replaceAll(newLineRegex(), lineTerminator);
			} else {
				Log.debug("Unable to open resource path: " + resourcePath);
			}
			
		} finally {
			// Close failures are ignored, so content that was already read is still returned.
			try {
				if (isr != null)
					isr.close();
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
				// ignore on close
			}
		}

		return retValue;
	}

	/**
	 * Returns true if string starts with prefix, ignoring case; false otherwise.
	 * @param string The string to be tested.
	 * @param prefix The prefix to be tested for.
	 * @return true if string starts with prefix after ignoring case, false otherwise.
	 * @throws {@link NullPointerException} if string or prefix or null.
	 */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		return string.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/**
	 * Returns true if string ends with suffix, ignoring case; false otherwise.
	 * @param string The string to be tested.
	 * @param suffix The suffix to be tested for.
	 * @return true if string ends with suffix after ignoring case, false otherwise.
	 * @throws NullPointerException if string or suffix or null.
	 */
	public static boolean endsWithIgnoreCase(String string, String suffix) {
		return string.toLowerCase().endsWith(suffix.toLowerCase());
	}

	/**
	 * Process the text parameter, replacing all substrings matching the regular expression token with a matching blank ("") string.
	 * @param text the text to process/modify.
	 * @param token the substring to replace with a blank
	 * @param ignoreCase true for case insensitive matching, false for case sensitive matching of token substring.
	 * @return text with token substring replaced with a blank
	 */
	public static String removeAll(String text, String token, boolean ignoreCase) {
		int flags = ignoreCase ? Pattern.CASE_INSENSITIVE : 0;
		// A null token becomes an empty pattern, which matches only empty strings, so the text is
		// returned unchanged.
		if (token == null)
			token = "";
		// The token is a regex, so "." removes every character, not just periods.
		return removeAll(text, Pattern.compile(token, flags));
	}

	/**
	 * Process the text parameter, replacing all substrings matching the specified pattern with a blank ("") string.
	 * @param text the text to process/modify.
	 * @param pattern the Patter to designate the substring to replace with a blank
	 * @return text with all substring matches to pattern replaced with a blank.
	 */
	public static String removeAll(String text, Pattern pattern) {
		String retValue = null;
		// A null pattern returns text unchanged; a null text returns null.
		if (pattern == null)
			retValue = text;
		else if (text != null) {
			Matcher m = pattern.matcher(text);
			retValue = m.replaceAll("");
		}
		return retValue;
	}

	/**
	 * Return the result of trimming s (if necessary) so that the result will not be longer than maxLength. A null s is
	 * returned as null and a maxLength of 0 or less leaves s unchanged. Will truncate from the right if necesary.
	 * @param s the string to potentially truncate
	 * @param maxLength the maximum desired length (truncation length)
	 * @return a truncated string.
	 */
	public static String trimToLength(String s, int maxLength) {
		String retValue = s;
		// For example, ("abcdef", 3) returns "abc"; a maxLength of 0 or less never truncates.
		if (retValue != null && retValue.length() > maxLength && maxLength > 0)
			retValue = retValue.substring(0, maxLength);
		return retValue;
	}

	/**
	 * Only static methods are provided, so no instances are created.
	 */
	private StringUtil() {
	}

}
