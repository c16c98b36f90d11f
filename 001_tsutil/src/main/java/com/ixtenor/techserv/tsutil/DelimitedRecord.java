/*
 * Holds one record of string fields for a delimited text file and turns it into a line of text.
 * Subclasses supply the field names, and getFieldIndex maps each name to its position, ignoring
 * case. That map is built once per concrete class and kept in a static map shared by every
 * instance. The typed get and set helpers convert numbers, decimals and dates to and from strings,
 * using the optional formatters and date patterns, and store them in a value array that is created
 * when first needed. formatRecord joins the values with the delimiter after quoteField has quoted
 * them, and write appends the line ending chosen by newLineType.
 */
package com.ixtenor.techserv.tsutil;

import java.io.Writer;
import java.math.BigDecimal;
import java.text.Format;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public abstract class DelimitedRecord<E> {
	
	/**
	 * ALL quotes every field and NONE quotes no field. AUTO quotes only fields whose trimmed text
	 * holds the quote character or the delimiter; see quoteField.
	 */
	public static enum QuoteBehavior { ALL, AUTO, NONE };
	
	/**
	 * Keyed by the concrete class name; each value maps a field name to its zero-based column.
	 * Both levels ignore case and are filled only when getFieldIndex first needs them.
	 */
	protected static Map<String, Map<String, Integer>> fieldNameMaps =
		new CaseInsensitiveMap(); 
	
	protected String dateFormat;
	protected String dateTimeFormat;
	
	/**
	 * Created on first use by getFieldValues with one empty string per field name, and dropped
	 * again by clearValues.
	 */
	private String[] fieldValues;
	private Character fieldDelimiter = ',';
	private Character quoteCharacter = '"';
	private QuoteBehavior quoteBehavior = QuoteBehavior.ALL;
	protected NewLine.Type newLineType;
	private E object;

	protected Format decimalFormatter;
	protected Format numberFormatter;
	
	/**
	 * Returns null for an empty name or for a name the class does not define. On the first lookup
	 * for a class it builds and caches the map from fieldNames. It throws RuleError if the list is
	 * empty, if a name is empty, or if two names match ignoring case. For names Id and Amount,
	 * "amount" gives 1.
	 */
	public Integer getFieldIndex(String fieldName) throws RuleError {
		Integer retValue = null;
		if (!Util.isEmpty(fieldName)) {
			String key = getClass().getName();
			Map<String, Integer> nameMap = fieldNameMaps.get(key);
			if (nameMap == null) {
				nameMap = new CaseInsensitiveMap();
				fieldNameMaps.put(key, nameMap);
				String[] fieldNames = fieldNames();
				if (Util.isEmpty(fieldNames)) {
					throw new RuleError("No fields defined in class: " + key);
				}
				for (int i = 0; i < fieldNames.length; ++i) {
					String name = fieldNames[i];
					if (Util.isEmpty(name)) {
						throw new RuleError("Empty field name (field " + 
								(i + 1) + ") in class: " + key);
					}
					if (nameMap.containsKey(name)) {
						throw new RuleError("Duplicate field name in class: " + name);
					}
					nameMap.put(name, i);
				}
			}
			retValue = nameMap.get(fieldName);
		}
		return retValue;
	}

	public String getFieldValue(String fieldName) throws RuleError {
		String retValue = null;

		Util.check(fieldName, "Field Name");
		
		Integer fieldNum = getFieldIndex(fieldName);
		// A null index means the name is unknown, so null is logged and returned instead of the
		// RuleError that getStringField throws.
		if (fieldNum != null && fieldNum >= 0) {
			retValue = getFieldValues()[fieldNum];
		}
		
		Log.debug("Raw Field: " + fieldName + " = \"" + retValue + "\"");

		return retValue;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	/**
	 * Does nothing when values is null or empty, or when the formatted record is empty; otherwise
	 * it writes one line ended by newLine().
	 */
	public void write(Writer writer, String[] values) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(writer, "Writer");
			if (!Util.isEmpty(values)) {
				String record = formatRecord(values);
				if (!Util.isEmpty(record)) {
					writer.write(record + newLine());
				}
			}
		} finally {
			Log.endLibTrace();
		}
	}
	
	public String newLine() {
		return NewLine.newLine(newLineType);
	}

	public void write(Writer writer) throws Exception {
		write(writer, getFieldValues());
	}

	/**
	 * Returns an empty string for null or empty input. For the values a and b,c with the default
	 * delimiter and quoting ALL, the result is "a","b,c".
	 */
	public String formatRecord(String[] values) {
		String retValue = null;
		
		Log.beginLibTrace(values);
		try {
			StringBuilder sb = new StringBuilder();
			if (!Util.isEmpty(values)) {
				int fldNum = 0;
				for (String fld : values) {						
					// The post-increment puts a delimiter before every field except the first.
					if (fldNum++ > 0) {
						sb.append(getFieldDelimiter());
					}
					fld = quoteField(fld);
					sb.append(fld);
				}
			}
			retValue = sb.toString();
		} finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	public String formatRecord() {
		return formatRecord(getFieldValues());
	}

	public void writeHeader(Writer writer) throws Exception {
		write(writer, headerNames());
	}

	public void writeRecord(Writer writer) throws Exception {
		write(writer, getFieldValues());
	}

	public String getFormattedRecord() {
		return formatRecord(getFieldValues());
	}

	public Character getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(Character fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public Character getQuoteCharacter() {
		return quoteCharacter;
	}

	public void setQuoteCharacter(Character quoteCharacter) {
		this.quoteCharacter = quoteCharacter;
	}
	
	public QuoteBehavior getQuoteBehavior() {
		return quoteBehavior;
	}

	public void setQuoteBehavior(QuoteBehavior quoteBehavior) {
		this.quoteBehavior = quoteBehavior;
	}

	public E getObject() throws Exception {
		return object;
	}

	public void setObject(E object) throws Exception {
		this.object = object;
	}

	public String toString() {
		return getFormattedRecord();
	}
	
	protected abstract String[] fieldNames();
	
	protected String[] headerNames() {
		return fieldNames();
	}
	
	/**
	 * Doubles every quote character inside a quoted field, so with the default quote, a"b becomes
	 * "a""b". In AUTO mode the trimmed value decides whether to quote, but the text returned keeps
	 * its original spacing.
	 */
	protected String quoteField(String fldValue) {
		String retValue = fldValue;
		
		boolean quoteField = false;
		
		if (quoteBehavior == QuoteBehavior.NONE) {
			quoteField = false;
		} else if (quoteBehavior == QuoteBehavior.ALL) {
			quoteField = true;
		} else {
			// assume AUTO 
			fldValue = Util.trimToEmpty(fldValue);
			if (fldValue.contains(quoteCharacter.toString()) ||
					fldValue.contains(getFieldDelimiter().toString())) {
				quoteField = true;
			}
		}
		
		if (quoteField) {
			String quoteString = quoteCharacter.toString();
			String doubleQuote = quoteString + quoteString;
			retValue = 
					quoteString + 
					retValue.replace(quoteString, doubleQuote) + 
					quoteString;
		}
		
		return retValue;
	}
	
	/**
	 * Sizes the array from numFields() on first use, so a class with no field names gets a
	 * zero-length array.
	 */
	protected String[] getFieldValues() {
		if (fieldValues == null) {
			int numFields = numFields();
			fieldValues = new String[numFields];
			if (numFields > 0) {
				Arrays.fill(fieldValues, "");
			}
		}
		return fieldValues;
	}
	
	/**
	 * After this, the next access recreates the array with every field set to the empty string.
	 */
	public void clearValues() {
		fieldValues = null;
	}

	protected int numFields() {
		return fieldNames() != null ? fieldNames().length : 0;
	}
	
	/**
	 * A null value passes null to setStringField. Otherwise the number formatter is used when one
	 * is set, and toString when it is not.
	 */
	protected void setNumberField(String fieldName, Number value) throws RuleError {
		String tmp = null;
		if (value != null) {
			if (getNumberFormatter() != null) {
				tmp = getNumberFormatter().format(value);
			} else {
				tmp = value.toString();
			}
		}
		setStringField(fieldName, tmp);
	}
	
	/**
	 * Empty text gives null rather than zero; non-empty text is converted by Convert.toInteger.
	 */
	protected Integer getIntegerField(String fieldName) throws RuleError {
		Integer retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value)) {
			retValue = Convert.toInteger(value);
		}
		return retValue;
	}
	
	protected BigDecimal getDecimalField(String fieldName) throws RuleError {
		BigDecimal retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value)) {
			retValue = Convert.toBigDecimal(value);
		}
		return retValue;
	}
	
	/**
	 * Prefers the decimal formatter, then the number formatter, then toPlainString. With no
	 * formatter, 1E+3 is therefore written as 1000 rather than in exponent form.
	 */
	protected void setDecimalField(String fieldName, BigDecimal value) throws RuleError {
		String tmp = null;
		if (value != null) {
			if (getDecimalFormatter() != null) {
				tmp = getDecimalFormatter().format(value);
			} else if (getNumberFormatter() != null) {
				tmp = getNumberFormatter().format(value);
			} else {
				tmp = value.toPlainString();
			}
		}
		setStringField(fieldName, tmp);
	}

	protected void setImpliedDecimalField(String fieldName, BigDecimal value, int impliedDecimals) throws Exception {
		String tmp = null;
		if (value != null) {
			tmp = Convert.toImpliedDecimalString(value, impliedDecimals);
		}
		setStringField(fieldName, tmp);
	}
	
	/**
	 * Date fields are read and written with dateFormat, and the DateTime pair uses dateTimeFormat;
	 * both patterns stay null until set.
	 */
	protected Date getDateField(String fieldName) throws RuleError {
		Date retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value)) {
			retValue = Dates.parseDate(value, dateFormat);
		}
		return retValue;
	}
	
	protected void setDateField(String fieldName, Date value) throws RuleError {
		String tmp = null;
		if (value != null) {
			tmp = Dates.formatDate(value, dateFormat);
		}
		setStringField(fieldName, tmp);
	}

	protected Date getDateTimeField(String fieldName) throws RuleError {
		Date retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value)) {
			retValue = Dates.parseDate(value, dateTimeFormat);
		}
		return retValue;
	}
	
	protected void setDateTimeField(String fieldName, Date value) throws RuleError {
		String tmp = null;
		if (value != null) {
			tmp = Dates.formatDateTime(value, dateTimeFormat);
		}
		setStringField(fieldName, tmp);
	}
	
	/**
	 * Unlike getFieldValue, an unknown name throws RuleError here.
	 */
	protected String getStringField(String fieldName) throws RuleError {
		Integer idx = getFieldIndex(fieldName);
		if (idx == null) {
			throw new RuleError("Unrecognized field name: " + fieldName);
		}
		return getFieldValues()[idx];
	}
	
	protected void setStringField(String fieldName, String value) throws RuleError {
		Integer idx = getFieldIndex(fieldName);
		if (idx == null) {
			throw new RuleError("Unrecognized field name: " + fieldName);
		}
		getFieldValues()[idx] = Util.trimToEmpty(value);
	}

	public NewLine.Type getNewLineType() {
		return newLineType;
	}

	public void setNewLineType(NewLine.Type newLineType) {
		this.newLineType = newLineType;
	}

	protected Format getDecimalFormatter() {
		return decimalFormatter;
	}

	protected void setDecimalFormatter(Format decimalFormatter) {
		this.decimalFormatter = decimalFormatter;
	}

	protected Format getNumberFormatter() {
		return numberFormatter;
	}

	protected void setNumberFormatter(Format numberFormatter) {
		this.numberFormatter = numberFormatter;
	}


}
