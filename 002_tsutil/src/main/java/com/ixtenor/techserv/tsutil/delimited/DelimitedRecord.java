package com.ixtenor.techserv.tsutil.delimited;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.NewLine;

import java.io.Writer;
import java.math.BigDecimal;
import java.text.Format;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * base class used to model a delimited record and its associated fields.
 * 
 *
 * @param <E>  type of the object associated with the record.
 */
public abstract class DelimitedRecord<E>
{
	/**
	 * Modes for quoteField: NONE never quotes, ALL always quotes, and AUTO quotes only when the
	 * value holds the quote character or the field delimiter.
	 */
	public enum QuoteBehavior
	{
		ALL,
		AUTO,
		NONE;
	}
	
	/**
	 * Used to store field numbers by field name, per class.<br>
	 * outer map key is the class name.<br>
	 * inner map key is the field name and the value is the field number for the class.
	 * 
	 */
	protected static Map<String, Map<String, Integer>> fieldNameMaps = new CaseInsensitiveMap();
	
	protected String dateFormat;
	protected String dateTimeFormat;
	
	/**
	 * Created on first use by getFieldValues with one slot per entry of fieldNames(), and dropped
	 * by clearValues.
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
	 * Get the field number for the specified field name.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return zero-based field number, or null if the field does not exist
	 * @throws RuleError	thrown if the field names of the class are missing, empty or duplicated
	 */
	public Integer getFieldIndex(String fieldName) throws RuleError
	{
		Integer retValue = null;
		if (!Util.isEmpty(fieldName))
		{
			// The cache is keyed by the runtime class name, so each subclass builds and checks its
			// own name map once and then reuses it.
			String key = getClass().getName();
			Map<String, Integer> nameMap = fieldNameMaps.get(key);
			if (nameMap == null)
			{
				nameMap = new CaseInsensitiveMap();
				fieldNameMaps.put(key, nameMap);
				String[] fieldNames = fieldNames();
				if (Util.isEmpty(fieldNames))
				{
					throw new RuleError("No fields defined in class: " + key);
				}
				
				// Indexes are zero-based, but the error message counts from 1. Because the map
				// ignores case, "Id" and "ID" count as duplicates.
				for (int i = 0; i < fieldNames.length; ++i)
				{
					String name = fieldNames[i];
					if (Util.isEmpty(name))
					{
						throw new RuleError("Empty field name (field " + (i + 1) + ") in class: " + key);
					}
					if (nameMap.containsKey(name))
					{
						throw new RuleError("Duplicate field name in class: " + name);
					}
					nameMap.put(name, i);
				}
			}
			// The lookup ignores case. An unknown name gives null rather than an error.
			retValue = nameMap.get(fieldName);
		}
		
		return retValue;
	}

	/**
	 * return the raw data value for the field.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return  raw field value, or null if the field does not exist
	 * @throws RuleError	thrown if the field name is empty or the field names of the class are invalid
	 */
	public String getFieldValue(String fieldName) throws RuleError
	{
		String retValue = null;
		Util.check(fieldName, "Field Name");
		Integer fieldNum = getFieldIndex(fieldName);
		// A null index means the name is unknown. The value is then logged and returned as null.
		if (fieldNum != null && fieldNum >= 0)
		{
			retValue = getFieldValues()[fieldNum];
		}
		
		Log.debug("Raw Field: " + fieldName + " = \"" + retValue + "\"");
			
		return retValue;
	}

	/**
	 * Date format used to load dates that are pure dates.
	 * 
	 * @return format string
	 */
	public String getDateFormat()
	{
		return dateFormat;
	}

	/**
	 * Date format used to load dates that are pure dates.
	 * 
	 * @param dateFormat		date format string
	 */
	public void setDateFormat(String dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	/**
	 * Date format used to load dates that include time.
	 * 
	 * @return format string
	 */
	public String getDateTimeFormat()
	{
		return dateTimeFormat;
	}

	/**
	 * Date format used to load dates that include time.
	 * 
	 * @param dateTimeFormat		format string
	 */
	public void setDateTimeFormat(String dateTimeFormat)
	{
		this.dateTimeFormat = dateTimeFormat;
	}

	/**
	 * Write the contents of a list of field values as a delimited record.
	 * 
	 * @param writer		Writer to which formatted record will be written
	 * @param values		List of field values
	 * @throws Exception	thrown if unreported exception occurs
	 */
	public void write(Writer writer, String[] values) throws Exception
	{
		Log.beginLibTrace();
		try
		{
			// The writer is checked before the values, so a null writer fails even when there is
			// nothing to write.
			Util.check(writer, "Writer");
			// Null or empty values write nothing at all, not even a line break.
			if (!Util.isEmpty(values))
			{
				String record = formatRecord(values);
				if (!Util.isEmpty(record))
				{
					// Only write appends the line break. formatRecord and toString return the
					// record without one.
					writer.write(record + newLine());
				}
			}
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	/**
	 * NewLine string based on the configured {@link #newLineType}.
	 * 
	 * @return New Line character string
	 */
	public String newLine()
	{
		return NewLine.newLine(getNewLineType());
	}
	
	/**
	 * Write the contents of the embedded fields to the writer as a delimited record.
	 * 
	 * @param writer		Writer to which formatted record will be written
	 * @throws Exception	thrown if unreported exception occurs
	 */
	public void write(Writer writer) throws Exception
	{
		write(writer, getFieldValues());
	}

	/**
	 * Convert a List of field values into a delimited record.
	 * 
	 * @param values	List of field values
	 * @return	String			formatted delimiter-separated record.
	 */
	public String formatRecord(String[] values)
	{
		String retValue = null;
		Log.beginLibTrace(values);
		try
		{
			StringBuilder sb = new StringBuilder();
			if (!Util.isEmpty(values))
			{
				int fldNum = 0;
				for (String fld : values)
				{
					// A delimiter goes before every field but the first. With ALL, {"a","b"}
					// becomes "a","b" with each field quoted.
					if (fldNum++ > 0)
					{
						sb.append(getFieldDelimiter());
					}
					fld = quoteField(fld);
					sb.append(fld);
				}
			}
			retValue = sb.toString();
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	/**
	 * Return the embedded object delimited into a formatted record without writing the record to a file.
	 * 
	 * @return String containing a single formatted record
	 */
	public String formatRecord()
	{
		return formatRecord(getFieldValues());
	}

	/**
	 * Write the header record.
	 * 
	 * @param writer	Writer to which formatted record will be written
	 * @throws Exception	thrown if unreported exception occurs
	 */
	public void writeHeader(Writer writer) throws Exception
	{
		write(writer, headerNames());
	}

	/**
	 * Write the record.
	 * 
	 * @param writer	Writer to which formatted record will be written
	 * @throws Exception	thrown if unreported exception occurs
	 */
	public void writeRecord(Writer writer) throws Exception
	{
		write(writer, getFieldValues());
	}

	/**
	 * Return the embedded record as a delimited record without writing the record to a file.
	 * 
	 * @return String containing formatted record but without newline character.
	 */
	public String getFormattedRecord()
	{
		return formatRecord(getFieldValues());
	}

	/**
	 * Character used to delimit fields.  Default is ",".
	 * 
	 * @return Character used to delimit fields.
	 */
	public Character getFieldDelimiter() 
	{
		return fieldDelimiter;
	}

	/**
	 * Character used to delimit fields.  Default is ",".
	 * 
	 * @param fieldDelimiter Character used to delimit fields.
	 */
	public void setFieldDelimiter(Character fieldDelimiter) 
	{
		this.fieldDelimiter = fieldDelimiter;
	}

	/**
	 * String used to quote fields.  Default is double-quote character, """.
	 * 
	 * @return Character used to quote fields.
	 */
	public Character getQuoteCharacter() 
	{
		return quoteCharacter;
	}

	/**
	 * String used to quote fields.  Default is double-quote character, """.
	 * 
	 * @param quoteCharacter character used to quote fields.
	 */
	public void setQuoteCharacter(Character quoteCharacter) 
	{
		this.quoteCharacter = quoteCharacter;
	}

	/**
	 * the QuoteBehavior used to determine when string fields should be quoted.
	 * <br>AUTO: quotes string fields only when the field value contains a quote character or a field delimiter.
	 * <br>NONE: passes strings to output stream as-is.
	 * <br>ALL: quotes all string fields when they are exported.
	 * <br>Default value is QuoteBehavior.ALL.
	 * 
	 * @return QuoteBehavior.
	 */
	public QuoteBehavior getQuoteBehavior() 
	{
		return quoteBehavior;
	}

	/**
	 * the QuoteBehavior used to determine when string fields should be quoted.
	 * When quote characters are present in quoted string fields, the quote characters are doubled.
	 * When string fields are quoted, the quote character is added to the beginning and end of
	 * the string fields.
	 * 
	 * @param quoteBehavior the QuoteBehavior to apply when writing string fields
	 */
	public void setQuoteBehavior(QuoteBehavior quoteBehavior) 
	{
		this.quoteBehavior = quoteBehavior;
	}
	
	protected abstract String[] fieldNames();

	protected String[] headerNames()
	{
		return fieldNames();
	}
	
	/**
	 * Quoting rules for one field. Any quote character already in the value is doubled before the
	 * value is wrapped.
	 */
	protected String quoteField(String fldValue)
	{
		// A null value is written as an empty field.
		String retValue = (fldValue == null) ? "" : fldValue;
		boolean quoteField = false;
		
		if (getQuoteBehavior() == QuoteBehavior.NONE)
		{
			quoteField = false;
		}
		else if (getQuoteBehavior() == QuoteBehavior.ALL)
		{
			quoteField = true;
		}
		else
		{
			// AUTO decides on a trimmed copy. The value written is the one passed in.
			fldValue = Util.trimToEmpty(fldValue);
			if (fldValue.contains(getQuoteCharacter().toString()) ||
				fldValue.contains(getFieldDelimiter().toString()))
			{
				quoteField = true;
			}
		}
		
		if (quoteField)
		{
			String quoteString = getQuoteCharacter().toString();
			String doubleQuote = quoteString + quoteString;
			// Example with the quote character ": say "hi" is written as "say ""hi""".
			retValue = quoteString + retValue.replace(quoteString, doubleQuote) + quoteString;
		}
		
		return retValue;
	}
	
	public E getObject() throws Exception
	{
		return object;
	}

	public void setObject(E object) throws Exception
	{
		this.object = object;
	}

	/**
	 * Gets the field values, creating them filled with empty strings if not yet set.
	 * 
	 * @return String[]
	 */
	protected String[] getFieldValues()
	{
		// Built lazily and sized from fieldNames(). Filling with "" makes unset fields write as
		// empty text, not "null".
		if (fieldValues == null)
		{
			int numFields = numFields();
			fieldValues = new String[numFields];
			if (numFields > 0)
			{
				Arrays.fill(fieldValues, "");
			}
		}
		return fieldValues;
	}

	/**
	 * Clears the field values so that they will be set to default values if retrieved.
	 */
	public void clearValues()
	{
		// The next read rebuilds an array of empty strings.
		fieldValues = null;
	}

	/**
	 * Number of fields in the associated data class.
	 * 
	 * @return int
	 */
	protected int numFields()
	{
		// A null name array counts as zero fields, which gives an empty record.
		return fieldNames() != null ? fieldNames().length : 0;
	}
	
	/**
	 * Get the static text associated with the specified field.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return static string assigned to the field using setStringField
	 * @throws RuleError	thrown if the field does not exist
	 */
	protected String getStringField(String fieldName) throws RuleError 
	{
		// Unlike getFieldValue, an unknown name throws here instead of returning null.
		Integer idx = getFieldIndex(fieldName);
		if (idx == null)
		{
			throw new RuleError("Unrecognized field name: " + fieldName);
		}
		return getFieldValues()[idx];
	}

	/**
	 * Assign static text to be written to the specified field.
	 * 
	 * @param fieldName		name of field to assign to
	 * @param value			static text to be written
	 * @throws RuleError	if the specified field name does not exist in the class
	 */
	protected void setStringField(String fieldName, String value) throws RuleError
	{
		Integer idx = getFieldIndex(fieldName);
		if (idx == null)
		{
			throw new RuleError("Unrecognized field name: " + fieldName);
		}
		// Stored values are trimmed, and null is stored as "". Typed getters then read "" back as
		// null.
		getFieldValues()[idx] = Util.trimToEmpty(value);
	}
	
	/**
	 * Get the value of the specified integer field.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return  integer assigned to the field using setIntegerField
	 * @throws RuleError	thrown if the field does not exist
	 */
	protected Integer getIntegerField(String fieldName) throws RuleError 
	{
		Integer retValue = null;
		String value = getStringField(fieldName);
		// An empty field gives null, not zero.
		if (!Util.isEmpty(value))
		{
			retValue = Convert.toInteger(value);
		}
		return retValue;
	}

	/**
	 * Assign integer value to be written to the specified field.
	 * 
	 * @param fieldName		name of field to assign to
	 * @param value			integer to be written
	 * @throws RuleError	if the specified field name does not exist in the class
	 */
	protected void setIntegerField(String fieldName, Integer value) throws RuleError
	{
		String tmp = null;
		if (value != null)
		{
			tmp = value.toString();
		}
		setStringField(fieldName, tmp);
	}
	
	/**
	 * Get the value of the specified decimal field.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return  decimal assigned to the field using setDecimalField
	 * @throws RuleError	thrown if the field does not exist
	 */
	protected BigDecimal getDecimalField(String fieldName) throws RuleError 
	{
		BigDecimal retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value))
		{
			retValue = Convert.toBigDecimal(value);
		}
		return retValue;
	}

	/**
	 * Assign decimal value to be written to the specified field.
	 * This method will format using the decimal formatter if set, else the number formatter
	 * if set, else will call toPlainString.
	 * 
	 * @param fieldName		name of field to assign to
	 * @param value			decimal to be written
	 * @throws RuleError	if the specified field name does not exist in the class
	 */
	protected void setDecimalField(String fieldName, BigDecimal value) throws RuleError
	{
		String tmp = null;
		if (value != null)
		{
			// The formatter order is decimal formatter, then number formatter, then toPlainString.
			// toPlainString avoids exponent notation, so 1E+3 is written as "1000".
			if (getDecimalFormatter() != null)
			{
				tmp = getDecimalFormatter().format(value);
			}
			else if (getNumberFormatter() != null)
			{
				tmp = getNumberFormatter().format(value);
			}
			else
			{
				tmp = value.toPlainString();
			}
		}
		setStringField(fieldName, tmp);
	}

	/**
	 * Assign decimal value to be written to the specified field.
	 * This method will format based on the specified number of implied decimal places.
	 * 
	 * @param fieldName			name of field to assign to
	 * @param value				decimal to be written
	 * @param impliedDecimals	Number of implied decimal places
	 */
	protected void setImpliedDecimalField(String fieldName, BigDecimal value, int impliedDecimals) throws Exception
	{
		String tmp = null;
		if (value != null)
		{
			tmp = Convert.toImpliedDecimalString(value, impliedDecimals);
		}
		setStringField(fieldName, tmp);
	}

	/**
	 * Get the value of the specified date field.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return  date assigned to the field using setDateField
	 * @throws RuleError	thrown if the field does not exist
	 */
	protected Date getDateField(String fieldName) throws RuleError 
	{
		Date retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value))
		{
			// Parsed with the same dateFormat used by setDateField. Changing the format between a
			// set and a get can make the stored text fail to parse.
			retValue = Dates.parseDate(value, getDateFormat());
		}
		return retValue;
	}

	/**
	 * Assign date value to be written to the specified field.
	 * 
	 * @param fieldName		name of field to assign to
	 * @param value			date to be written
	 * @throws RuleError	if the specified field name does not exist in the class
	 */
	protected void setDateField(String fieldName, Date value) throws RuleError
	{
		String tmp = null;
		if (value != null)
		{
			// Formatted with the date-only pattern. setDateTimeField uses dateTimeFormat instead.
			tmp = Dates.formatDateTime(value, getDateFormat());
		}
		setStringField(fieldName, tmp);
	}
	
	/**
	 * Get the value of the specified date-time field.
	 * 
	 * @param fieldName		name of field to retrieve
	 * @return  date assigned to the field using setDateTimeField
	 * @throws RuleError	thrown if the field does not exist
	 */
	protected Date getDateTimeField(String fieldName) throws RuleError 
	{
		Date retValue = null;
		String value = getStringField(fieldName);
		if (!Util.isEmpty(value))
		{
			retValue = Dates.parseDate(value, getDateTimeFormat());
		}
		return retValue;
	}

	/**
	 * Assign date-time value to be written to the specified field.
	 * 
	 * @param fieldName		name of field to assign to
	 * @param value			date to be written
	 * @throws RuleError	if the specified field name does not exist in the class
	 */
	protected void setDateTimeField(String fieldName, Date value) throws RuleError
	{
		String tmp = null;
		if (value != null)
		{
			tmp = Dates.formatDateTime(value, getDateTimeFormat());
		}
		setStringField(fieldName, tmp);
	}

	/**
	 * Assign a number value to a string field, formatting using the number formatter if available.
	 * 
	 * @param fieldName		Name of field to write
	 * @param value			Number to write
	 * @throws RuleError	thrown if field does not exist
	 */
	protected void setNumberField(String fieldName, Number value) throws RuleError
	{
		String tmp = null;
		if (value != null)
		{
			// Only the number formatter is used here. The decimal formatter applies only to
			// setDecimalField.
			if (getNumberFormatter() != null)
			{
				tmp = getNumberFormatter().format(value);
			}
			else
			{
				tmp = value.toString();
			}
		}
		setStringField(fieldName, tmp);
	}

	protected Format getDecimalFormatter()
	{
		return decimalFormatter;
	}

	protected void setDecimalFormatter(Format decimalFormatter)
	{
		this.decimalFormatter = decimalFormatter;
	}

	protected Format getNumberFormatter()
	{
		return numberFormatter;
	}

	protected void setNumberFormatter(Format numberFormatter)
	{
		this.numberFormatter = numberFormatter;
	}

	/**
	 * Returns the formatted current field values without a line break.
	 */
	@Override
	public String toString()
	{
		return getFormattedRecord();
	}

	public NewLine.Type getNewLineType()
	{
		return newLineType;
	}

	public void setNewLineType(NewLine.Type newLineType)
	{
		this.newLineType = newLineType;
	}

}
