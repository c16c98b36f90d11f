package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.Text;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Object representation of a numeric field belonging to a fixed-position record.
 * 
 * @see PositionalTextField.
 */
public class PositionalNumericField extends BasicField<Number> implements PositionalField<Number>{
  
  /**
   * The numeric value is held by BasicField, while this text field holds its string form and
   * supplies the name, width, fill, justification and output. The setters here keep both in step.
   */
  protected PositionalTextField textField;
  /**
   * This format is used only to parse string input. Output text always comes from the number's own
   * toString or toPlainString, so the prefix and suffix setters below change what parses, not what
   * is written.
   */
  protected DecimalFormat       decimalFormat;

  /**
   * Creates a new field, setting basic field information.
   * 
   * @param name        Field name.
   * @param width       Field width (must be greater than zero).
   * @param fillChar    Fill character to be inserted into the field.
   * @param justification Field justification.
   * @throws RuleError  Thrown if an invalid field width is specified.
   */
  public PositionalNumericField(String name, int width, char fillChar, Text.Justify justification)
    throws RuleError {
    
    // The text field must exist first, because setFillAndJustification writes to it and its error
    // message reads the name from it. It starts space-filled and left-justified until the next
    // line replaces both.
    setTextField(new PositionalTextField(name, width));
    setFillAndJustification(fillChar, justification);
    setDecimalFormat(new DecimalFormat());
    // With grouping off, a grouping separator in the input is not accepted as part of the number.
    getDecimalFormat().setGroupingUsed(false);
  }
  
  /**
   * Creates a new field, with a default fill character (zero) and default (right) justification, setting the field name and width.
   * 
   * @param name    Field name.
   * @param width   Field width (must be greater than zero).
   * @throws RuleError  Thrown if an invalid field width is specified.
   */
  public PositionalNumericField(String name, int width)
    throws RuleError {
    
    this(name, width, '0', Text.Justify.Right);
  }
  
  @Override
  public void setFieldValue(Number newValue) throws RuleError {
    
    // The number is stored here first, and the text form below is always derived from it. Null
    // input leaves the text field null as well.
    super.setFieldValue(newValue);
    
    // Pass the value to the actual text representation:
    String strValue = null;
    
    // For example, a BigDecimal of 1E+3 is written as "1000" rather than "1E+3".
    if(newValue instanceof BigDecimal)
      strValue = ((BigDecimal) newValue).toPlainString(); // Need to use plainString to insure no scientific notation or rounding
    else if(newValue != null)
      strValue = newValue.toString();
    
    getTextField().setFieldValue(strValue);
  }
  
  /**
   * Parses the whole text with the field's format; text left unparsed is an error.
   */
  protected Number parseWhole(String text) throws ParseException {
    ParsePosition position = new ParsePosition(0);
    Number value = getDecimalFormat().parse(text, position);
    if(value == null || position.getIndex() != text.length())
      throw new ParseException(text, position.getIndex());
    return value;
  }

  /**
   * @see com.ixtenor.techserv.tsutil.positional.PositionalField#setFieldValue(java.lang.String).
   */
  public void setFieldValue(String newValue) throws RuleError {
    
    try {
      
      // The field is cleared up front, so null or empty input leaves it empty, and a failed parse
      // never keeps the previous value.
      clearFieldValue();
      
      if(!Util.isEmpty(Util.trimToEmpty(newValue))) {
        
        // Let's parse the string value (without its padding) to insure it is valid:
        Number value = parseWhole(newValue.trim());
        
        // Parsed numbers are Long when integral and Double otherwise, so "007" is stored as 7 and
        // "1.50" as 1.5. Leading zeros only reappear through the fill character.
        setFieldValue(value);
      }
    } catch(Throwable e) {
      
      // Every failure, including a width rejection from the text field, surfaces with this message
      // and the original exception as its cause.
      String parseError = new StringBuilder("Value (\"")
        .append(newValue)
        .append("\") is not a valid decimal value.")
      .toString();
      
      throw new RuleError(parseError, e);
    }
  }
  
  @Override
  public void clearFieldValue() {
    
    super.clearFieldValue();
    getTextField().clearFieldValue();
  }
  
  /**
   * Gets the string which precedes a positive value.
   * 
   * @return Positive prefix.
   */
  public String getPositivePrefix() {
    
    return getDecimalFormat().getPositivePrefix();
  }
  
  /**
   * Sets the string which precedes a positive value.
   * 
   * @param newValue New Positive prefix.
   */
  public void setPositivePrefix(String newValue) {
    
    getDecimalFormat().setPositivePrefix(newValue);
  }
  
  /**
   * Gets the string which precedes a negative value.
   * 
   * @return Negative prefix.
   */
  public String getNegativePrefix() {
    
    return getDecimalFormat().getNegativePrefix();
  }
  
  /**
   * Sets the string which precedes a negative value.
   * 
   * @param newValue Negative prefix.
   */
  public void setNegativePrefix(String newValue) {
    
    getDecimalFormat().setNegativePrefix(newValue);
  }
  
  /**
   * Gets the string which follows a positive value.
   * 
   * @return Positive suffix.
   */
  public String getPositiveSuffix() {
    
    return getDecimalFormat().getPositiveSuffix();
  }
  
  /**
   * Sets the string which follows a positive value.
   * 
   * @param newValue Positive suffix.
   */
  public void setPositiveSuffix(String newValue) {
    
    getDecimalFormat().setPositiveSuffix(newValue);
  }
  
  /**
   * Gets the string which follows a negative value.
   * 
   * @return Negative suffix.
   */
  public String getNegativeSuffix() {
    
    return getDecimalFormat().getNegativeSuffix();
  }
  
  /**
   * Sets the string which follows a negative value.
   * 
   * @param newValue Negative suffix.
   */
  public void setNegativeSuffix(String newValue) {
    
    getDecimalFormat().setNegativeSuffix(newValue);
  }
  
  /**
   * Allows field to alway show the decimal separator.
   * 
   * @param newValue True always shows decimal.
   */
  public void setDecimalSeparatorAlwaysShown(boolean newValue) {
    
    getDecimalFormat().setDecimalSeparatorAlwaysShown(newValue);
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

  protected void setFillAndJustification(char fillChar, Text.Justify justification) throws RuleError {
    
    // Zero fill with anything but right justification would change the magnitude: 5 left-justified
    // in width 3 with zero fill reads 500. The check runs before either setting changes, so a
    // rejected pair leaves the text field as it was.
    if(fillChar == '0' && justification != Text.Justify.Right) {
      
      String msg = new StringBuilder()
        .append(getFieldName()).append(": ")
        .append("Fill character / justification mismatch: Cannot set fill character to zero for ")
        .append(justification.toString().toLowerCase())
        .append("-justified numeric fields")
      .append(".").toString();
      
      throw new RuleError(msg);
    }
    
    getTextField().setFillChar(fillChar);
    getTextField().setJustify(justification);
  }

  public String getFormattedValue() throws Exception {
    
    return getTextField().getFormattedValue();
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
   * Unlike PositionalTextField.getStringValue, this returns the padded, fixed-width text rather
   * than the raw value.
   */
  public String getStringValue() throws RuleError {
    
    return getTextField().getFormattedValue();
  }

  public void setFieldWidth(int newValue) throws Exception {
    
    getTextField().setFieldWidth(newValue);
  }

  public boolean truncateToFit() {
    return getTextField().truncateToFit();
  }

  public void setTruncateToFit(boolean truncateToFit) {
    getTextField().setTruncateToFit(truncateToFit);
  }

  @Override
  public String getFieldName() {
    // The name lives only in the text field, because BasicField is never given one here.
    return getTextField().getFieldName();
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("PositionalNumericField [textField=")
      .append(textField)
      .append(", decimalFormat=")
      .append(decimalFormat)
      .append("]")
      .toString();
  }
}
