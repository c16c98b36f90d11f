package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.Text;

/**
 * Object representation of a text field belonging to a fixed-position record.
 */
public class PositionalTextField extends BasicField<String> implements PositionalField<String> {
  
  /**
   * The defaults give left-justified, space-filled text, and truncation stays on unless it is
   * turned off.
   */
  protected int              fieldWidth;
  protected char             fillChar       = ' ';
  protected Text.Justify     justify        = Text.Justify.Left;
  protected String           parseError;
  protected boolean          truncateToFit = true;

  /**
   * Creates a new field, setting basic field information.
   * 
   * @param name        Field name.
   * @param width       Field width (must be greater than zero).
   * @param fill        Fill character to be inserted into the field.
   * @param justifyType Field justification.
   * @throws RuleError  Thrown if an invalid field width is specified.
   */
  public PositionalTextField(String name, int width, char fill, Text.Justify justifyType)
    throws RuleError {

    super(name);
    
    // The width is checked here as well as in setFieldWidth so that the message carries the
    // rejected width.
    Util.check(width > 0, new StringBuilder().append("Invalid field width specified: ").append(width).toString());
    
    setFieldWidth(width);
    setFillChar(fill);
    setJustify(justifyType);
  }
  
  /**
   * Creates a new field, with a default fill character (space) and default (left) justification, setting the field name and width.
   * 
   * @param name    Field name.
   * @param width   Field width (must be greater than zero).
   * @throws RuleError  Thrown if an invalid field width is specified.
   */
  public PositionalTextField(String name, int width)
    throws RuleError {
    
    this(name, width, ' ', Text.Justify.Left);
  }
  
  /** 
   * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getFormattedValue()
   */
  public String getFormattedValue()
    throws RuleError {

    // Padded value to be returned:
    String    retValue   = null;
    // Only RuleError is rewrapped here; it gains the field name as a prefix and loses its original
    // cause. Other exceptions pass through unchanged.
    RuleError ruleError  = null;
    
    Log.beginLibTrace();
    
    // A null value pads with spaces whatever the fill character, so an unset numeric field prints
    // blanks rather than zeros. An empty but non-null value still uses the fill character.
    try {
      
      // Check for empty string value (pad with spaces instead of defined fill character):
      char fill = (getFieldValue() == null) ? ' ' : getFillChar();
      
      // Get formatted field value w/ string truncation:
      retValue = Text.padToWidth(getStringValue(), getFieldWidth(), getJustify(), fill, truncateToFit());
      
      // The width rule applies only when truncation is off. When truncation is on, padToWidth is
      // asked to cut the value to fit.
      if(!truncateToFit() && retValue.length() > getFieldWidth())
        throw new RuleError(new StringBuilder().append(getFieldName()).append(" field value too long; Maximum width = ").append(getFieldWidth()).toString());
    } catch(RuleError e) {
      
      // Get error message:
      String msg = new StringBuilder().append(getFieldName()).append(": ").append(Util.getMessage(e)).toString();

      // Create a new rule error to add information about the field event occurred in:
      ruleError = new RuleError(msg);
    } finally {
      
      Log.endLibTrace(retValue);
    }
    
    if(ruleError != null) throw ruleError;
    
    return retValue;
  }
  
  /**
   * Gets the character used to pad fixed-position fields.
   * 
   * @return The fill character.
   */
  public char getFillChar() {
    
    return fillChar;
  }

  public void setFillChar(char newValue) throws RuleError {

    this.fillChar = newValue;
  }

  public Text.Justify getJustify() {
    
    return justify;
  }

  public void setJustify(Text.Justify newValue) throws RuleError {
    
    Util.check(newValue, "Justify type cannot be null");
    justify = newValue;
  }

  /**
   * Surrounding whitespace is dropped here, before padding, and the result is never null.
   */
  public String getStringValue() throws RuleError {
    
    // Get current value:
    String obj = getFieldValue();
    
    // Insure it is non-null:
    return (obj != null) ? Util.trimToEmpty(obj) : "";
  }

  /**
   * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getFieldWidth().
   */
  public int getFieldWidth() {

    return fieldWidth;
  }

  /**
   * @see com.ixtenor.techserv.tsutil.positional.PositionalField#setFieldWidth(int).
   */
  public void setFieldWidth(int newValue) throws RuleError {

    // The width must stay positive, because a record's parse offsets and total length are sums of
    // these widths.
    Util.check(newValue > 0, "Invalid field width; Must be greater than zero.");
    
    // Set width:
    fieldWidth   = newValue;
  }
  
  public boolean isValid() {
    
    return Util.isEmpty(getParseError());
  }
  
  /**
   * Gets the value of the last parse error for this field (if any).
   * 
   * @return Last parse error (null if no error).
   */
  public String getParseError() {
    
    return parseError;
  }
  
  protected void setParseError(String msg) {
    
    parseError = msg;
  }
  
  public boolean truncateToFit() {
    
    return truncateToFit;
  }
  
  public void setTruncateToFit(boolean truncateToFit) {
    
    this.truncateToFit = truncateToFit;
  }
  
  @Override
  public void setFieldValue(String newValue) throws RuleError {
  
    // Check for valid length:
    if((newValue != null) && !truncateToFit()) {
      
      // The check measures the trimmed value, as it is written, and runs only when truncation is
      // off. With truncation on, any length is accepted and cut when formatted.
      String strValue = newValue.trim();
      
      if(strValue.length() > getFieldWidth()) {
        
        // Construct error message:
        String msg = new StringBuilder()
          .append("Field value (\"")
          .append(strValue)
          .append("\") exceeds maximum field width (")
          .append(getFieldWidth())
          .append(")")
        .toString();
        
        // Cannot continue as-is:
        throw new RuleError(msg);
      }
    }
    
    super.setFieldValue(newValue);
  }

  /**
   * Gets the raw field value (not padded to the field width yet).
   * 
   * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getFieldValue()
   */
  @Override
  public String getFieldValue() {
    return super.getFieldValue();
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("PositionalTextField [fieldWidth=")
      .append(fieldWidth).append(", fillChar=")
      .append(fillChar).append(", justify=")
      .append(justify).append(", parseError=")
      .append(parseError).append(", truncateToFit=")
      .append(truncateToFit).append("]")
      .toString();
  }
}
