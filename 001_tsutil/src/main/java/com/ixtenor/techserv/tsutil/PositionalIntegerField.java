package com.ixtenor.techserv.tsutil;

import java.math.BigInteger;
import java.text.DecimalFormat;

public class PositionalIntegerField extends PositionalNumericField {

	public PositionalIntegerField(String fieldName, int fieldWidth) throws RuleError {
		super(fieldName, fieldWidth);
		decimalFormat.setParseIntegerOnly(true);
	}

	public PositionalIntegerField(String fieldName, int fieldWidth, char fillChar, Text.Justify justification) throws RuleError {
		this(fieldName, fieldWidth);
		setFillAndJustification(fillChar, justification);
	}

	/**
	 * A stored value that is not a BigInteger is converted by passing it back through
	 * setFieldValue, so this getter can replace the stored value.
	 */
	public BigInteger getNumericValue() { 
		BigInteger retValue = null;
		Log.beginLibTrace();
		try {
			Object obj = getFieldValue();
			if (obj instanceof BigInteger) {
				retValue = (BigInteger)obj;
			}
			else if (obj != null){
				setFieldValue(obj);
				obj = getFieldValue();
				if (obj instanceof BigInteger) {
					retValue = (BigInteger)obj;
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public String getFormattedValue() throws RuleError {
		String retValue = "";
		Log.beginLibTrace();
		try {
			BigInteger biValue = getNumericValue();
			if (biValue != null) {
				// Format using the current decimal format.
				retValue = getDecimalFormat().format(biValue);
				
				// For example, width 3 with value 1234 fails here rather than being cut.
				if (retValue.length() > getFieldWidth()) {
					/*
					 * Exceeds max width. Note that we cannot truncate to fit since 
					 * the characters eliminated would be the higher-order digits, 
					 * resulting in a different number. 
					 */
					String msg = getFieldName()+": "+
										"Formatted field value (\""+retValue+"\") exceeds maximum " +
										"field width ("+getFieldWidth()+")";
					throw new RuleError(msg);
				}
				
				if (retValue.length() < getFieldWidth()) {
					if (getFillChar() == '0') {
							
						/* 
						 * Since we're filling with zeroes, need to increase fixed width in 
						 * digit pattern by the number of pad characters. 
						 */
						int padSize = getFieldWidth() - retValue.length();
						int absValue = biValue.abs().toString().length();
						int newLen = absValue + padSize;
						
						// Width 5, value -42: "-42" needs 2 pad characters and has 2 digits, so 4
						// integer digits give "-0042", with the zeros after the sign. Padding the
						// text would give "00-42". The clone leaves the field's own format
						// unchanged for later calls.
						DecimalFormat df = (DecimalFormat)getDecimalFormat().clone();
						df.setMinimumIntegerDigits(newLen);
						df.setMaximumIntegerDigits(newLen);
						retValue = df.format(biValue);
					}
					else {
						// The value is already known to fit, so truncation is off.
						retValue = Text.padToWidth(retValue, getFieldWidth(), getJustify(), getFillChar(), false);
					}
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	@Override
	public void setFieldValue(Object newValue) {
		Object value = null;
		Log.beginLibTrace(newValue);
		try {
			if (newValue instanceof Number) {
				// Goes through toString, so a Number with a fractional part such as 1.5 is
				// stored as text with a parse error.
				try {
					value = new BigInteger(newValue.toString());
				}
				catch (NumberFormatException e) {
					value = newValue.toString();
					String msg = "Value is not a valid integer number: "+value;
					getTextField().setParseError(msg);
				}
			}
			else if (newValue != null){
				String strValue = newValue.toString().trim();
				if (!Util.isEmpty(strValue)) {
					if (Util.isInteger(strValue)) {
						// Standard integer format.
						value = new BigInteger(strValue);
					}
					else {
						// Not a recognized numeric format.
						value = strValue;
						// Invalid text is still stored as a string so it can be reported, and the
						// parse error marks the text field invalid.
						String msg = "Value is not a valid integer number: "+strValue;
						getTextField().setParseError(msg);
					}
				}
			}
		}
		finally {
			// Null or blank input stores null.
			getTextField().setFieldValue(value);
			Log.endLibTrace();
		}
	}
	
}
