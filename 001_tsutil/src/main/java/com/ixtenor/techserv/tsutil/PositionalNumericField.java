/*
 * Fixed-width numeric field that keeps its value, name, width, fill character and justification in
 * a wrapped PositionalTextField and adds a DecimalFormat for number styling such as prefixes,
 * suffixes and separators. Most getters and setters pass straight through to the text field, while
 * the affix setters change the DecimalFormat. The constructor builds the text field first, then
 * the format, then applies fill and justification, which rely on the text field existing. Here the
 * formatted value comes from the text field alone; subclasses such as PositionalIntegerField
 * override formatting to use the DecimalFormat.
 */
package com.ixtenor.techserv.tsutil;

import java.text.DecimalFormat;

public class PositionalNumericField implements PositionalField {

	protected PositionalTextField textField;
	protected DecimalFormat decimalFormat;
	/**
	 * Separate from the text field's own flag, which is the one getFormattedValue here consults.
	 * setTruncateToFit sets both.
	 */
	protected boolean truncateToFit;

	/**
	 * Defaults to zero fill with right justification, the only justification that
	 * setFillAndJustification accepts with a '0' fill.
	 */
	public PositionalNumericField(String fieldName, int fieldWidth) throws RuleError {
		this(fieldName, fieldWidth, '0', Text.Justify.Right);
	}
	
	public PositionalNumericField(String fieldName, int fieldWidth, char fillChar, Text.Justify justification) throws RuleError {
		// Must run before setFillAndJustification, which reads the field name and stores fill and
		// justification through the text field.
		setTextField(new PositionalTextField(fieldName, fieldWidth));
		setDecimalFormat(new DecimalFormat());
		setFillAndJustification(fillChar, justification);
		// Default format style is with group separators; turn them off.
		getDecimalFormat().setGroupingUsed(false);
	}
	
	/**
	 * Ignores the DecimalFormat entirely, so prefix, suffix and separator settings take effect
	 * only in subclasses that format through it.
	 */
	public String getFormattedValue() throws Exception {
		return getTextField().getFormattedValue();
	}

	public void setFieldValue(Object newValue) {
		getTextField().setFieldValue(newValue);
	}

	public Object getFieldValue() {
		return getTextField().getFieldValue();
	}

	public String getFieldName() {
		return textField.getFieldName();
	}

	public int getFieldWidth() {
		return getTextField().getFieldWidth();
	}
	
	public Text.Justify getJustify() {
		return getTextField().getJustify();
	}

	public char getFillChar() {
		return getTextField().getFillChar();
	}

	/**
	 * Returns the formatted value of the underlying text field.
	 */
	public String getStringValue() throws RuleError {
		return getTextField().getFormattedValue();
	}

	public void setFieldWidth(int newValue) throws Exception {
		getTextField().setFieldWidth(newValue);
	}
	
	/**
	 * The affix setters modify the DecimalFormat in place, so every later format call, and any
	 * clone taken afterwards, sees the change.
	 */
	public String getPositivePrefix() {
		return getDecimalFormat().getPositivePrefix();
	}
	public void setPositivePrefix(String newValue) {
		getDecimalFormat().setPositivePrefix(newValue);
	}
	
	public String getNegativePrefix() {
		return getDecimalFormat().getNegativePrefix();
	}
	public void setNegativePrefix(String newValue) {
		getDecimalFormat().setNegativePrefix(newValue);
	}
	
	public String getPositiveSuffix() {
		return getDecimalFormat().getPositiveSuffix();
	}
	public void setPositiveSuffix(String newValue) {
		getDecimalFormat().setPositiveSuffix(newValue);
	}
	
	public String getNegativeSuffix() {
		return getDecimalFormat().getNegativeSuffix();
	}
	public void setNegativeSuffix(String newValue) {
		getDecimalFormat().setNegativeSuffix(newValue);
	}
	
	public void setDecimalSeparatorAlwaysShown(boolean newValue) {
		getDecimalFormat().setDecimalSeparatorAlwaysShown(newValue);
	}
	
	/**
	 * The check runs before either value is stored, so a rejected call leaves the fill and
	 * justification unchanged. For example, fill '0' with Left throws a RuleError whose message
	 * mentions "left-justified", while fill ' ' with Left is accepted.
	 */
	protected void setFillAndJustification(char fillChar, Text.Justify justification) throws RuleError {
		if (fillChar == '0' && justification != Text.Justify.Right) {
			String msg = getFieldName()+": "+
			"Fill character / justification mismatch: Cannot set fill character to zero for " +
			justification.toString().toLowerCase()+"-justified numeric fields.";
			throw new RuleError(msg);
		}
		getTextField().setFillChar(fillChar);
		getTextField().setJustify(justification);
	}
	
	protected PositionalTextField getTextField() {
		return textField;
	}
	
	protected void setTextField(PositionalTextField textField) {
		this.textField = textField;
	}
	
	protected DecimalFormat getDecimalFormat() {
		return decimalFormat;
	}
	
	protected void setDecimalFormat(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	public boolean truncateToFit() {
		return truncateToFit;
	}

	public void setTruncateToFit(boolean truncateToFit) {
		this.truncateToFit = truncateToFit;
		getTextField().setTruncateToFit(truncateToFit);
	}

}
