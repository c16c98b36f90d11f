package com.ixtenor.techserv.tsutil.text;

import com.ixtenor.techserv.tsutil.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;

/**
 * Class ListFormatter - formats a list of strings in a variety of ways.
 * <p>ListFormatter knows about the following formatting and presentation elements useful in composing a list:
 * <br>&nbsp;&nbsp;&#42;&nbsp; list is formatted in line or one item per line
 * <br>&nbsp;&nbsp;&#42;&nbsp; optional indent
 * <br>&nbsp;&nbsp;&#42;&nbsp; list is numbered
 * <br>&nbsp;&nbsp;&#42;&nbsp; list is bulleted
 * <p> The following shows a list formatted one item per line, indented and bulleted:
 * <span style="font-family: monospace;">
 * <pre>
 *   * this is a list item
 *   * this is also a list item
 *   * this is the final list item
 * </pre>
 * </span>
 * The same list is shown in-line as follows:
 * <br>&nbsp;&nbsp;* this is a list item. * this is also a list item. * this is the final list item
 * <p> The following shows one item per line, indented and numbered:
 * <span style="font-family: monospace;">
 * <pre>
 *   1. this is a list item
 *   2. this is also a list item
 *   3. this is the final list item
 * </pre>
 * </span>
 * The same list is shown in-line as follows:
 * <br>&nbsp;&nbsp;1. this is a list item. 2. this is also a list item. 3. this is the final list item
 * <p>
 *
 */
public class ListFormatter {

	/**
	 * Class ListStyle defines list item presentation styles.
	 */
	public static enum ListStyle {

		// PLAIN: list items are presented as is (list style parameters ignored).

		PLAIN,

		// BULLETS: list items are prefixed with bullets as specified by getBullet().

		BULLETS,

		// NUMBERED: list items are prefixed with ordered numbers as specified by getNumberFormat().

		NUMBERED
	};

	// administrative members

	private ListStyle style;

	// bulleted style members

	private String bulletString;

	// numbered style members

	private String numberFormat;
	/**
	 * Built lazily from getNumberFormat() by getNumberFormatter() and reused on later calls.
	 */
	private DecimalFormat numberFormatter;

	// in-line version members

	private boolean formatMultiLine;

	// general indent members

	private int indent;
	private String indentString;

	/*
	 * Constructs and returns a String that represents items of listItems in the list style specified by this object.
	 */

	public String format(Collection<String> listItems) {

		// Empty items still add a separator, so a blank line (multi-line) or an extra ". "
		// (in-line) marks their position.
		StringBuilder sb = new StringBuilder();
		String inString = getIndentString();
		int lineNum = 0;

		for (String item : listItems) {
			if (!Util.isEmpty(item)) {
				// Only non-empty items are counted, so ["a", "", "b"] numbers as 1 and 2, not 1
				// and 3.
				lineNum++;
				ListStyle listStyle = getStyle();
				if (listStyle == ListStyle.BULLETS)
					item = getBullet() + item;
				else if (listStyle == ListStyle.NUMBERED)
					item = getNumberFormatter().format(lineNum) + item;
				// The indent goes before the bullet or number, so an indented bullet reads "  *
				// item".
				if (inString != null)
					item = inString + item;
			}
			// Separators go only between items, never before the first one appended.
			if (sb.length() > 0) {
				if (formatMultiLine())
					sb.append(Util.newLine());
				else {
					// In-line mode supplies the period only when the previous item lacks one, so
					// "done." followed by "next" gives "done. next".
					if (sb.charAt(sb.length() - 1) != '.')
						sb.append('.');
					sb.append(" ");
				}
			}
			sb.append(item != null ? item : "");
		}

		return sb.toString();
	}

	// public methods - administratives

	/**
	 * Gets the list presentation style for items in the list.
	 * @return the list item style; ListStyle.PLAIN if no style has be explicitly set.
	 */
	public ListStyle getStyle() {
		return style != null ? style : ListStyle.PLAIN;
	}

	/**
	 * Sets the list presentation style for items in the list.
	 * @param the list item style.
	 */
	public void setStyle(ListStyle style) {
		this.style = style;
	}

	/**
	 * Gets the optional string to be used as a bullet prefix for the items of the bulleted list.
	 * @return the string to prefixed to each item of the bulleted list. If null, a default string is
	 * used (default string is defaultBulletString).
	 */
	public String getBullet() {
		return bulletString != null ? bulletString : defaultBulletString;
	}

	/**
	 * Sets the optional string to be used as a bullet prefix for the items of the bulleted list.
	 * @param listBullet the string to prefixed to each item of the bulleted list.
	 */
	public void setBullet(String listBullet) {
		this.bulletString = listBullet;
	}

	/**
	 * Gets the optional number formatting specifier to be used to format the items in the numeric list.
	 * The format has the same effect as a java.text.DecimalFormat pattern.
	 * @return the optional number formatting specifier to be used to format the items in the numeric list.
	 * If null, a default format is used (default format is defaultNumberFormat).
	 */
	public String getNumberFormat() {
		return numberFormat != null ? numberFormat : defaultNumberFormat;
	}

	/**
	 * Sets the optional number formatting specifier to be used to format the items in the numeric list.
	 * The format has the same effect as a java.text.DecimalFormat pattern.
	 * @param the optional number formatting specifier to be used to format the items in the numeric list.
	 */
	public void setNumberFormat(String listNumberFormat) {
		this.numberFormat = listNumberFormat;
		setNumberFormatter(null);
	}

	/**
	 * Gets the indent to use for each line of the list.
	 * @return the indent to use for each line of the list.
	 */
	public int getIndent() {
		// A negative indent is treated as no indent.
		return indent > 0 ? indent : 0;
	}

	/**
	 * Sets the indent to use for each line of the list.
	 * @param the indent to use for each line of the list.
	 */
	public void setIndent(int indent) {
		this.indent = indent;
		// Clearing the string makes getIndentString() rebuild spaces for the new indent, replacing
		// any string set earlier.
		setIndentString(null);
	}

	/**
	 * Gets the optional string to be used as the prefix string for the items of the list.
	 * @return the string to prefixed to each line of the list. If null, a default string is
	 * used (spaces for the current indent size).
	 */
	public String getIndentString() {
		// An explicitly set indent string is kept as is; otherwise one is built once, e.g. indent
		// 4 gives four spaces.
		if (indentString == null && getIndent() > 0) {
			char[] tmp = new char[getIndent()];
			Arrays.fill(tmp, ' ');
			indentString = new String(tmp);
		}
		return indentString;
	}

	/**
	 * Sets the optional string to be used as the prefix string for the items of the list.
	 * Setting this value will override the value setting by setIndent().
	 * @param indentString the string to prefixed to each line of the list.
	 */
	public void setIndentString(String indentString) {
		this.indentString = indentString;
	}

	/**
	 * Sets the number formatter to be used to display numbered bullets.
	 * @param numberFormat a DecimalFormat object.
	 */
	public void setNumberFormat(DecimalFormat numberFormat) {
		this.numberFormatter = numberFormat;
	}

	/**
	 * Gets an indication of whether list items are formatted one per line (true) or in-line (false).
	 * @return true to format list one list item per lines, false to format all items on a single
	 * line.
	 */
	public boolean formatMultiLine() {
		return formatMultiLine;
	}

	/**
	 * Sets an indication and the format for this object of whether list items are formatted one per line (true)
	 * or in-line (false).
	 * @param formatMultiLine true to format list one list item per lines, false to format all items
	 * on a single line.
	 */
	public void setFormatMultiLine(boolean formatMultiLine) {
		this.formatMultiLine = formatMultiLine;
	}

	/**
	 * Gets the number formatter to be used to display numbered bullets.
	 * @return a DecimalFormat object that can be used to display numbered bullets.
	 */
	public DecimalFormat getNumberFormatter() {
		// A formatter given to setNumberFormatter() is used unchanged; otherwise one is built from
		// the pattern and cached.
		if (numberFormatter == null)
			numberFormatter = new DecimalFormat(getNumberFormat());
		return numberFormatter;
	}

	/**
	 * Sets the number formatter to be used to display numbered bullets.
	 * @param listNumberFormatter a DecimalFormat object to be used to display numbered bullets.
	 */
	public void setNumberFormatter(DecimalFormat listNumberFormatter) {
		this.numberFormatter = listNumberFormatter;
	}

	/**
	 * Define list item presentation style defaults.
	 */
	private static final String defaultBulletString="* ";		// default bullet used in bulleted style
	/**
	 * The period is the pattern's decimal separator and is always shown because no fraction digits
	 * follow, so 3 formats as "3. " where the locale uses a period.
	 */
	private static final String defaultNumberFormat="#. ";		// default number format for numbered style
}
