package com.ixtenor.techserv.tsutil.text;


import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import java.util.Arrays;

/**
 * {@code Text} encapsulates text manipulation functions. These functions are
 * fairly simple on the surface, but when combined can add quite a bit of power
 * & flexibility for formatting text into complex templates.
 *
 */
public class Text {

	/**
	 * This is the snippet length that textSnippet(String) uses unless textSnippetLength is
	 * changed.
	 */
	public static final int defaultTextSnippetLength = 100;

	public static int textSnippetLength = Text.defaultTextSnippetLength;

	/**
	 * Possible justification of text inside a width, if it fits.
	 *
	 */
	public static enum Justify {
		Left, Right, Center
	}

	public static final Justify justificationDefault = Justify.Left;

	/**
	 * Protected constructor, because none of the elements in this class are meant to
	 * be instantiated.
	 */
	protected Text() {

	}

	/**
	 * Pads the input value with leading and/or trailing instances of
	 * {@code padChar} so that it is exactly {@code width} characters wide, using
	 * the specified {@code justification}.
	 * 
	 * @param value
	 *            String to pad
	 * @param width
	 *            Requested field width; if zero or less, no padding is added
	 * @param justify
	 *            Desired justification to place the original string in the padded
	 *            string
	 * @param padChar
	 *            Character to fill in left, right or both sides of the value
	 * @param truncate
	 *            Indicates whether the string is allowed to be truncated (keeping
	 *            its leading characters) to make it fit in the width indicated.
	 *            Normally this should be disabled; this is to enforce maximum
	 *            field widths.
	 * 
	 * @return Padded string
	 */
	public static String padToWidth(String value, int width, Justify justify, char padChar, boolean truncate) {
		// The trace is closed in the finally block, so begin and end stay paired even when an
		// exception is thrown.
		Log.beginLibTrace("Value: \"" + value + "\", Width: " + width + ", Justify: " + justify + ", Pad: '" + padChar
				+ "', Truncate: " + truncate );
		try {
			// A null value is padded like an empty string, so it becomes width pad characters.
			if (value == null) {
				value = "";
			}

			if (justify == null) {
				justify = Text.justificationDefault;
			}

			// only do something if the specified width is positive;
			// otherwise leave the length alone
			if (width > 0) {
				// if truncation is enabled and the value is too long, truncate
				// some characters to start with
				int w = width;
				// Truncation keeps the leading characters. "abcdef" with width 4 gives "abcd".
				if (truncate && (value.length() > w)) {
					value = value.substring(0, w);
				}

				// value is now equal to or less than width; pad to final
				// width, if it's not long enough.
				int len = value.length();
				if (len < w) {
					int padSize = w - len;

					// pad the final string with the indicated number of characters
					char[] tmp = new char[padSize];
					Arrays.fill(tmp, padChar);
					String pad = new String(tmp);

					switch (justify) {
					case Left:
						value += pad;
						break;

					case Right:
						value = pad + value;
						break;

					case Center:
						// With an odd pad count the extra character goes on the right. "ab"
						// centered in 7 has a pad of 5, giving 2 before and 3 after.
						value = pad.substring(0, padSize / 2) + value + pad.substring(0, padSize / 2 + padSize % 2);
						break;
					}
				}
			}
		} finally {
			Log.endLibTrace(value);
		}

		return value;
	}

	/**
	 * Unconditionally pads {@code value} with leading zeros to ensure it is exactly
	 * {@code width} characters wide. If it is already {@code width} or more
	 * characters, then no padding is added. If it is longer than {@code width},
	 * then nothing is removed.
	 * 
	 * @param value
	 *            String to pad
	 * @param width
	 *            Desired width of the result, if zeros needed to be added
	 * @return {@code width}-length string
	 */
	public static String padWithLeadingZeros(String value, int width) {
		// "42" with width 5 gives "00042". A longer value is returned unchanged.
		return Text.padToWidth(value, width, Justify.Right, '0', false);
	}

	/**
	 * Unconditionally pads {@code value} with leading spaces to ensure it is exactly
	 * {@code width} characters wide. If it is already {@code width} or more
	 * characters, then nothing is added or removed.
	 * 
	 * @param value
	 *            String to pad
	 * @param width
	 *            Desired width of the result, if spaces needed to be added
	 * @return {@code width}-length string
	 */
	public static String padWithLeadingSpaces(String value, int width) {
		// "42" with width 5 gives "   42". A longer value is returned unchanged.
		return Text.padToWidth(value, width, Justify.Right, ' ', false);
	}

	/**
	 * Returns a quoted snippet of text. This snippet may be truncated to a maximum
	 * of {@code textSnippetLength} characters, and an ellipsis ("...") may be added
	 * to the string.
	 *
	 * @param text
	 *            Source text
	 *
	 * @return Text snippet of up to {@code maxSnippetLength} characters. Also
	 *         includes the total number of characters in the text if more than the
	 *         snippet is available.
	 */
	public static String textSnippet(String text) {
		return Text.textSnippet(text, Text.textSnippetLength);
	}

	/**
	 * Returns a quoted snippet of text. This snippet may be truncated to a maximum
	 * of {@code maxSnippetLength}, and an ellipsis ("...") may be added to the
	 * string.
	 *
	 * @param text
	 *            Source text
	 * @param maxSnippetLength
	 *            Maximum length of the snippet that will be returned. If less than
	 *            or zero, then there is no maximum.
	 *
	 * @return Text snippet of up to {@code maxSnippetLength} characters. Also
	 *         includes the total number of characters in the text if more than the
	 *         snippet is available.
	 */
	public static String textSnippet(String text, int maxSnippetLength) {
		return Text.textSnippet(text, maxSnippetLength, true);
	}

	/**
	 * Returns a quoted snippet of text. This snippet may be truncated to a maximum
	 * of {@code maxSnippetLength}, and an ellipsis ("...") may be added to the
	 * string.
	 *
	 * @param text
	 *            Source text
	 * @param maxSnippetLength
	 *            Maximum length of the snippet that will be returned. If less than
	 *            or zero, then there is no maximum.
	 *
	 * @param incTotalLength
	 *            if true, and if the text is longer than the snippet, include a
	 *            message about the total length of the text.
	 *
	 * @return Text snippet of up to {@code maxSnippetLength} characters. Also
	 *         includes the total number of characters in the text if more than the
	 *         snippet is available.
	 */
	public static String textSnippet(String text, int maxSnippetLength, boolean incTotalLength) {
		// The text is trimmed first, so the length limit and the reported total both refer to the
		// trimmed text.
		text = Util.trimToEmpty(text);
		// A limit of zero or less means no limit at all.
		if (maxSnippetLength <= 0) {
			maxSnippetLength = Integer.MAX_VALUE;
		}

		// value to append at end of the actual snippet text
		String tail = "";

		if (incTotalLength && (text.length() > maxSnippetLength)) {
			tail = " [Total length: " + text.length() + " characters]";
		}

		// A trimmed text of 250 characters with a limit of 100 gives its first 97 characters plus
		// "..." in quotes, followed by " [Total length: 250 characters]".
		String retValue = '"' + Text.textEllipsis(text, maxSnippetLength) + '"' + tail;

		return retValue;
	}

	/**
	 * Strips off excess characters at the end of a snippet of text, and adds an
	 * ellipsis to show that there is more text available.
	 *
	 * @param text
	 *            String to shorten; it is trimmed first
	 * @param maxLength
	 *            Maximum string length to return. If the trimmed string is longer
	 *            than this length, it is reduced at the end and an ellipsis is
	 *            added so that the result is exactly this long. If the max length
	 *            is 3 or less, no stripping is done.
	 * @return Text snippet of up to {@code maxSnippetLength} characters.
	 */
	public static String textEllipsis(String text, int maxLength) {
		String retValue = Util.trimToEmpty(text);
		String ellipsis = "...";
		int minLength = 3;

		// With a limit of 3 or less nothing is cut. Otherwise the result is exactly maxLength
		// long: "abcdefgh" with 6 gives "abc...".
		if ((maxLength > minLength) && (retValue.length() > maxLength)) {
			retValue = retValue.substring(0, maxLength - ellipsis.length()) + ellipsis;
		}

		return retValue;
	}

	/**
	 * Uppercases the initial character of each word in the string, leaving the
	 * rest of the characters unchanged.
	 *
	 * @param str
	 *            String to convert
	 *
	 * @return str converted such that the first character of each word is
	 *         uppercased.
	 */
	public static String capitalize(String str) {
		return Text.capitalize(str, true);
	}

	/**
	 * Uppercases the initial character of each word in the string and, unless
	 * {@code isPrestripped} is true, lowercases the rest of the characters.
	 *
	 * @param str
	 *            String to convert
	 *
	 * @param isPrestripped
	 *            If true, characters other than the initial ones are left
	 *            unchanged.
	 *
	 * @return str converted such that the first character of each word is
	 *         uppercased.
	 */
	public static String capitalize(String str, boolean isPrestripped) {
		// The result stays null when Util.isEmpty(str) is true.
		String retValue = null;

		Log.beginLibTrace(str);
		try {
			// don't bother if the string is empty
			if (!Util.isEmpty(str)) {
				// Words of interest are separated by one or more whitespace
				// characters. Keep a flag that indicates whether we have just
				// gone through a whitespace.

				boolean inWhitespace = true;

				char[] chars = str.toCharArray();

				// step through each character
				for (int i = 0; i < chars.length; i++) {
					// if we find whitespace, set the in whitespace flag;
					// continue to the next character
					if (Character.isWhitespace(chars[i])) {
						// Only whitespace starts a new word, so "o'neil-smith" becomes
						// "O'neil-smith".
						inWhitespace = true;
						continue;
					}

					// we've found a non-whitespace character.
					// if we're past a whitespace area, we will capitalize this one.
					if (inWhitespace) {
						chars[i] = Character.toUpperCase(chars[i]);
						inWhitespace = false;
					} else if (!isPrestripped) {
						// When isPrestripped is false, every later letter in a word is lowercased.
						// "hELLO wORLD" becomes "Hello World".
						chars[i] = Character.toLowerCase(chars[i]);
					}
				}

				retValue = new String(chars);
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
}
