package com.ixtenor.techserv.tsutil;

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
 * Useful utility methods for {@code String} objects.
 * 
 * 
 */
public class StringUtil {

	/**
	 * Cached {@code Pattern} for newline matching
	 * 
	 */
	private static Pattern newLinePattern = null;

	/**
	 * Returns an empty (non-null) string if the input string is null; else the
	 * trimmed string.
	 * 
	 * @param s
	 *            Input string
	 * @return New string
	 */
	public static String trimToEmpty(String s) {
		// Null becomes "" and never stays null, so callers can chain String methods without a null
		// check.
		return (s == null) ? "" : s.trim();
	}

	/**
	 * Returns a trimmed version of the input string. If the string is {@code null}
	 * or blank, then it is set to {@code null}. Blank is defined as the string is
	 * empty.
	 * 
	 * @param s
	 *            Input string
	 *
	 * @return The trimmed string, or null if it is blank.
	 */
	public static String trimToNull(String s) {
		// Only leading and trailing whitespace is removed before the length test. "  " and null
		// both give null, and " a " gives "a".
		if (s != null) {
			s = s.trim();
		}

		return ((s == null) || (s.length() == 0)) ? null : s;
	}

	/**
	 * Returns the newline character for this computer.
	 *
	 * @return newline
	 */
	public static String newLine() {
		// This is the platform separator, not a fixed "\n". Text built with it differs between
		// systems.
		return System.getProperty("line.separator");
	}

	/**
	 * Returns a pattern that can be used to match newline characters, for splitting
	 * strings into lines.
	 *
	 * @return pattern
	 */
	public static Pattern newLinePattern() {
		// The pattern is compiled only on first use and then reused from the static field.
		if (StringUtil.newLinePattern == null) {
			// set up the pattern used to extract the values from the lines in the input
			// string
			StringUtil.newLinePattern = Pattern.compile(newLineRegex());
		}

		return StringUtil.newLinePattern;
	}

	/**
	 * Returns a regex that matches newline characters
	 *
	 * @return regex
	 */
	public static String newLineRegex() {
		// "\r\n" is listed before "\r" so that a CRLF pair counts as one line break rather than
		// two.
		return "(\r\n|\r|\n)";
	}

	/**
	 * Returns true if the given string contains only digits (no signs or
	 * decimal points).
	 * 
	 * @param str
	 *            String to validate
	 * @return True if the string is valid, false otherwise.
	 */
	public static boolean isNumeric(String str) {
		// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9. Signs, decimal
		// points and separators make the result false.
		boolean retValue = true;

		// An empty input is not numeric.
		if (Util.isEmpty(str)) {
			retValue = false;
		} else {
			for (char ch : str.toCharArray()) {
				if (!Character.isDigit(ch)) {
					retValue = false;
					break;
				}
			}
		}

		return retValue;
	}

	/**
	 * Returns true if the given string is in integer format, not including the
	 * comma separator. For example, passing the string "2,323" would return false.
	 * See {@code parseInt()} for detailed information on what would yield a true
	 * value.
	 *
	 * @param value
	 *            Value to test
	 * @return True if the value is an integer, false otherwise
	 */
	public static boolean isInteger(String value) {
		// Integer.parseInt accepts a leading '+' or '-' but no grouping separators. Anything
		// outside the int range, such as "2147483648", fails and yields false.
		boolean retValue = false;

		try {
			if (!Util.isEmpty(value)) {
				Integer.parseInt(StringUtil.trimToEmpty(value));
				retValue = true;
			}
		} catch (Exception e) {
			;
		}

		return retValue;
	}

    /**
     * True if the value is a positive Integer (excluding zero).
     * 
     * @param value
     * @return
     */
    public static boolean isPositiveInteger(final String value) {
        // The lower bound is exclusive, so "0" gives false and "1" gives true.
        return isValidIntegerInRange(value, 0, null, false, null);
    }

    /**
     * True if the value is a non-negative Integer (including zero).
     * 
     * @param value
     * @return
     */
    public static boolean isNonNegativeInteger(final String value) {
        // The lower bound is inclusive, so "0" gives true and "-1" gives false.
        return isValidIntegerInRange(value, 0, null, true, null);
    }

    /**
     * True if the string is a valid Integer in the range specifed.
     * 
     * @param strValue
     * @param minValue
     * @param maxValue
     * @param allowMinValue
     * @param allowMaxValue
     * @return
     */
    public static boolean isValidIntegerInRange(String strValue, final Integer minValue, final Integer maxValue, final Boolean allowMinValue, final Boolean allowMaxValue) {
        // The result starts as true so that each bound check can only narrow it. The same value is
        // handed to the trace in the finally block.
        boolean retValue = true;
        Log.beginLibTrace();
        try {
            if (strValue != null) {
                strValue = strValue.trim();
            }
            if (isInteger(strValue)) {
                Integer value = new Integer(strValue);
                // value format is valid; check its value
                if (retValue && (minValue != null)) {
                    if ((allowMinValue != null) && allowMinValue) {
                        retValue = (value.compareTo(minValue) >= 0);
                    } else {
                        retValue = (value.compareTo(minValue) > 0);
                    }
                }
                if (retValue && (maxValue != null)) {
                    if ((allowMaxValue != null) && allowMaxValue) {
                        retValue = (value.compareTo(maxValue) <= 0);
                    } else {
                        retValue = (value.compareTo(maxValue) < 0);
                    }
                }
            } else {
                // not an integer
                retValue = false;
            }
        } finally {
            com.ixtenor.techserv.tsutil.Log.endLibTrace(retValue);
        }
        return retValue;
    }

	/**
	 * Returns true if the given string is in decimal format. See {@code parseInt()}
	 * for detailed information on what would yield a true value. The string may
	 * contain a plus or minus sign and commas.
	 *
	 * @param value
	 *            Value to test
	 * @return True if the value is a decimal number, false otherwise
	 */
	public static boolean isDecimal(String value) {
		// Parsing uses the default locale's DecimalFormat, so the decimal and grouping characters
		// that are accepted depend on that locale.
		boolean retValue = false;

		try {
		    if (!Util.isEmpty(value)) {
				DecimalFormat df = new DecimalFormat();
				df.setParseBigDecimal(true);

				// OK this is so dumb -- the default parser will succeed even if the value
				// contains trailing garbage, as long as it starts with a valid number. Set the
				// parse position so we get an error if there is extra text
				ParsePosition pos = new ParsePosition(0);
				value = value.trim();
				// This form of parse reports failure through the position instead of throwing.
				// Only an index at the end of the trimmed string counts as a full match. For
				// example, "12abc" stops at index 2 and gives false.
				df.parse(value, pos);

				// parsed value is (in theory) OK, but there could be a trailing garbage string.
				// If there is an error index was set; value is only valid if it was parsed up
				// to the end of the total value string
				if (pos.getIndex() == value.length()) {
					retValue = true;
				}
			}
		} catch (Exception e) {
			;
		}

		return retValue;
	}

    /**
     * Returns true if the value is a valid positive decimal (strictly
     * greater than zero).
     * 
     * @param value
     * @return True if valid, false otherwise.
     */
    public static boolean isPositiveDecimal(String value) {
        // The lower bound is exclusive, so "0.00" gives false and "0.01" gives true.
        return isValidDecimalInRange(value, BigDecimal.ZERO, null, false, null);
    }

    /**
     * Returns true if the value is a valid non-negative decimal (zero or greater).
     * 
     * @param value
     * @return True if valid, false otherwise.
     */
    public static boolean isNonNegativeDecimal(String value) {
        // The lower bound is inclusive, so "0" gives true.
        return isValidDecimalInRange(value, BigDecimal.ZERO, null, true, null);
    }

    /**
     * Returns true if the value is a valid decimal within the range specified.
     * 
     * @param strValue
     * @param minValue
     * @param maxValue
     * @param allowMinValue
     * @param allowMaxValue
     * @return
     */
    public static boolean isValidDecimalInRange(String strValue, final BigDecimal minValue, final BigDecimal maxValue, final Boolean allowMinValue, final Boolean allowMaxValue) {
        boolean retValue = true;
        Log.beginLibTrace();
        try {
            if (strValue != null) {
                strValue = strValue.trim();
            }
            if (isDecimal(strValue)) {
                DecimalFormat df = new DecimalFormat();
                df.setParseBigDecimal(true);
                BigDecimal value = (BigDecimal) df.parse(strValue, new ParsePosition(0));
                // value format is valid; check its value
                if (retValue && (minValue != null)) {
                    if ((allowMinValue != null) && allowMinValue) {
                        retValue = (value.compareTo(minValue) >= 0);
                    } else {
                        retValue = (value.compareTo(minValue) > 0);
                    }
                }
                if (retValue && (maxValue != null)) {
                    if ((allowMaxValue != null) && allowMaxValue) {
                        retValue = (value.compareTo(maxValue) <= 0);
                    } else {
                        retValue = (value.compareTo(maxValue) < 0);
                    }
                }
            } else {
                retValue = false;
            }
        } finally {
            com.ixtenor.techserv.tsutil.Log.endLibTrace(retValue);
        }
        return retValue;
    }

	/**
	 * Returns true if it is a valid decimal that contains a currency symbol. The
	 * exact currency symbol and group separator to check for are those of the
	 * current system default locale. For example, the string "$2.00" would return
	 * true in an English locale.
	 *
	 * @param value
	 *            String containing the currency value to test
	 *
	 * @return True if it's valid, false otherwise.
	 */
	public static boolean isCurrency(String value) {
		// Any exception is logged and the result stays false.
		boolean retValue = false;

		try {
			if (!Util.isEmpty(value)) {
				// get characters that might be present in a currency value. We will
				// remove these from the string to check; what is left should be a decimal
				// number, not including grouping separators. For example, if the string in a US
				// locale is "$2,323,000.32", then we will remove the "$" and the ",", leaving
				// "2323000.32". We will leave the period because we want to check the syntax of
				// the remaining part.
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				// Only the first currency symbol is removed, so "$$2" leaves "$2" and fails the
				// decimal check. Every grouping separator is removed.
				value = value.replaceFirst(java.util.regex.Pattern.quote(symbols.getCurrencySymbol()), "");
				value = value.replace(String.valueOf(symbols.getGroupingSeparator()), "");

				// test the value and return the result
				retValue = isDecimal(value);
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

	/**
	 * Returns the strings listed as a single string concatenated together,
	 * separated by the separator string.
	 * 
	 * @param strings
	 *            Array of strings to concatenate
	 * @param separator
	 *            Separator to add between strings
	 * 
	 * @return Concatenated string
	 */
	public static String concatenate(String[] strings, String separator) {
		// The array must not be null. A null element becomes an empty part but still gets its
		// separators, so {"a", null, "b"} with "," gives "a,,b".
		String retValue = null;

		StringBuilder sb = new StringBuilder();
		int partNum = 0;

		for (String part : strings) {
			if (part == null) {
				part = "";
			}

			// we'll only add the separator *between* substrings, not to the beginning
			if (partNum++ > 0) {
				sb.append(separator);
			}

			sb.append(part);
		}

		retValue = sb.toString();

		return retValue;
	}

	/**
	 * Returns true if the two strings are equal ignoring case, including with
	 * handling for null values (if two nulls are compared, this would return true).
	 * 
	 * @param s1
	 *            String #1
	 * @param s2
	 *            String #2
	 * @return True if the strings are equal, false otherwise
	 */
	public static boolean equals(String s1, String s2) {
		// The comparison ignores case. Two nulls are equal, and null never equals a non-null
		// string.
		if (s1 == s2) {
			return true;
		}
		if ((s1 == null) || (s2 == null)) {
			return false;
		}
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * Returns true if the given string is a valid {@code DecimalFormat} pattern.
	 *
	 * @param format
	 *            Format to test
	 *
	 * @return True if the format is valid, false otherwise. Result is based solely
	 *         on correct syntax of the pattern; it does not reflect whether it
	 *         makes sense as a decimal format. For example, the pattern "0.00" is
	 *         syntactically OK, so this method will return true. {@code true}
	 *         corresponds to syntactically-valid but illogical patterns, so "##.0"
	 *         would be considered a valid format.
	 *
	 */
	public static boolean isValidDecimalFormatPattern(String format) {
		// Any Throwable from the constructor makes the pattern count as invalid.
		boolean retValue = true;

		try {
			// this will throw an exception if the pattern is invalid
			new DecimalFormat(format);
		} catch (Throwable e) {
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Converts a resource file into a string and returns it.
	 * 
	 * @param clazz
	 *            {@code Class} object that has a matching resource path/file
	 * @param resourcePath
	 *            Path to the resource
	 * 
	 * @return Contents of the file
	 * 
	 * @throws IOException
	 *             Thrown if a file exception occurs
	 */
	public static String resourceToString(Class<?> clazz, String resourcePath) throws IOException {
		return resourceToString(clazz, resourcePath, null);
	}

	/**
	 * Converts a resource file into a string and returns it.
	 * 
	 * @param clazz
	 *            {@code Class} object that has a matching resource path/file
	 * @param resourcePath
	 *            Path to the resource
	 * @param lineTerminator
	 *            {@code String} containing the text to be used as line terminators
	 *            after file line breaks.
	 * 
	 * @return Contents of the file
	 * 
	 * @throws IOException
	 *             Thrown if a file exception occurs
	 */
	public static String resourceToString(Class<?> clazz, String resourcePath, String lineTerminator) throws IOException {
		// This returns null when the resource cannot be found, not an empty string.
		String retValue = null;

		InputStream inStream = null;
		InputStreamReader isr = null;

		try {
			inStream = clazz.getResourceAsStream(resourcePath);

			if (inStream != null) {
				// The resource is always decoded as UTF-8, whatever the platform default charset
				// is.
				isr = new InputStreamReader(inStream, "UTF-8");
				StringBuffer sb = new StringBuffer();

				BufferedReader br = new BufferedReader(isr);
				int c = br.read();
				while (c != -1) {
					sb.append((char) c);
					c = br.read();
				}

				retValue = sb.toString();

				// When a terminator is given, every CRLF, CR or LF is replaced by it. For example,
				// "a\r\nb\rc" with "\n" gives "a\nb\nc".
				if (!Util.isEmpty(lineTerminator)) {
					retValue = retValue.replaceAll(StringUtil.newLineRegex(), lineTerminator);
				}
			} else {
				Log.debug("Unable to open resource path: " + resourcePath);
			}
		} finally {
			// close streams that are still open
			try {
				if (isr != null) {
					isr.close();
				}

				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				;
			}
		}

		return retValue;
	}

	/**
	 * Neither argument may be null. Both are lowercased with the default locale before comparing.
	 */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		return string.toLowerCase().startsWith(prefix.toLowerCase());
	}

	public static boolean endsWithIgnoreCase(String string, String suffix) {
		return string.toLowerCase().endsWith(suffix.toLowerCase());
	}

	public static String removeAll(final String text, String regex, final boolean ignoreCase) {
		final int flags = ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0;
		// A null regex becomes the empty pattern. It matches only empty positions, so the text
		// comes back unchanged.
		if (regex == null) {
			regex = "";
		}
		return StringUtil.removeAll( text, java.util.regex.Pattern.compile(regex, flags));
	}

	public static String removeAll(String text, final Pattern pattern) {
		String retValue = null;
		// A null pattern returns the text unchanged, and null text returns null.
		if (pattern == null) {
			retValue = text;
		} else if (text != null) {
			Matcher m = pattern.matcher(text);
			retValue = m.replaceAll("");
		}
		return retValue;
	}

	/**
	 * If the value is longer than {@code maxLength}, truncates the input and returns
	 * the leading {@code maxLength} characters.
	 * 
	 * @param s
	 *            String to trim
	 * @param maxLength
	 *            Maximum length
	 * @return Input string with at most {@code maxLength} characters
	 */
	public static String trimToLength(String s, int maxLength) {
		String retValue = s;

		// A maxLength of zero or less disables truncation. "abcdef" with 3 gives "abc".
		if ((retValue != null) && (retValue.length() > maxLength) && (maxLength > 0)) {
			retValue = retValue.substring(0, maxLength);
		}

		return retValue;
	}

	/**
	 * Constructor for this class is private. All members of this class are static,
	 * and it is not intended to be an instantiable class, so just make the
	 * constructor private.
	 * 
	 */
	private StringUtil() {

	}
}
