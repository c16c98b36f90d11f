package com.ixtenor.techserv.tsutil;

/**
 * Model of a single field in a positional data record or
 * character printer style output file.
 * <p>
 * This family of classes is useful where records have zero, one, or more fields
 * on each line in a printer-like fixed format file.  In addition to formatting
 * numbers with implied decimals, string fields have a field width and
 * portion of a line that they occupy.
 * </p>
 */
public class PositionalTextField
extends BasicField
implements PositionalField
{
  // ------------------
  // Member variables
  // ------------------

  /** Width of this field; Total number of characters that it occupies. */
  protected int fieldWidth ;

  /** Character used to fill in field if the string doesn't take up the
      total width.  */
  protected char fillChar = ' ' ;

  /** Justify type. */
  protected Text.Justify justify = DefaultJustification ;

  /**
   * When not null, describes the parse error encountered during
   * setFieldValue(). */
  protected String parseError;

  /** Default justification for strings. */
  private static final Text.Justify DefaultJustification = Text.Justify.Left;

  /** When true (default) truncation may be performed to limit the
   * field's value to the field width during formatting.
   */
  protected boolean truncateToFit = true;


  // ------------
  // Constructor
  // ------------

  /**
   * Constructor.
   * @param fieldName Name of field.
   * @param fieldWidth The maximum possible width of the formatted field
            output.
   * @throws RuleError  Invalid parameters.
   */
  public PositionalTextField( String fieldName, int fieldWidth)
  throws RuleError {
    super( fieldName ) ;
    Util.check( fieldWidth > 0,
                  "Invalid field width specified: " + fieldWidth ) ;
    setFieldWidth( fieldWidth ) ;
  }

  /**
   * Constructor.
   * @param fieldName Name of field.
   * @param fieldWidth The maximum possible width of the formatted field
   *            output.
   * @param fillChar Character used to pad the formatted value.
   * @param justification The justification used to pad the formatted value.
   * @throws RuleError  Invalid parameters.
   */
  public PositionalTextField( String fieldName, int fieldWidth,
                              char fillChar, Text.Justify  justification)
  throws RuleError {
    this( fieldName, fieldWidth ) ;
    setFillChar( fillChar ) ;
    setJustify( justification ) ;
  }


  // ------------------------
  // Implemented Methods
  // ------------------------

  /**
   * Returns the formatted string for this field, using the field-width
   * and justification.
   * @return Formatted value.
   * @throws RuleError Data formatting error.
   */
  public String getFormattedValue() throws RuleError {
    String retValue = null ;
    Log.beginLibTrace() ;
    RuleError ruleError = null;
    try {
      // The value is padded to the width with the fill character and justification; the text is
      // cut only when truncation is enabled.
      retValue = Text.padToWidth( getStringValue(),
                       getFieldWidth(), getJustify(), getFillChar(),
                       truncateToFit() ) ;
      // When truncation is off, an over-long value is reported rather than silently written wider
      // than the field.
      if ( !truncateToFit() && retValue.length() > getFieldWidth() ){
        throw new RuleError( getFieldName() +
                   " field value too long; Maximum width = " + getFieldWidth() ) ;
      }
    }
    catch( RuleError ex ){
      // Every RuleError is rethrown with the field name as a prefix, so record-level errors
      // identify the field.
      String msg = getFieldName() + ": " + Util.getMessage( ex );
      ruleError = new RuleError( msg );
    }
    finally {
      Log.endLibTrace( retValue ) ;
    }
    // The error is thrown only after the finally block, so the trace is always closed first.
    if ( ruleError != null ){
      throw ruleError;
    }
    return retValue ;
  }

  // -------------------
  // Internal Overrides
  // -------------------

  /** Property access. */
  public char getFillChar() {
    return fillChar ;
  }
  /** Property set method.  */
  public void setFillChar( char newValue )
  throws RuleError {
    // Any character is accepted. A fill of '0' makes PositionalDecimalField zero-fill numbers
    // instead of padding them.
    fillChar = newValue ;
    return;
  }

  /** Property access. */
  public Text.Justify getJustify() {
    return justify ;
  }
  /** Property set method.  */
  public void setJustify( Text.Justify newValue )
  throws RuleError {
    // Justification may not be null, because padToWidth needs it for every formatted value.
    Util.check( newValue, "Justify type cannot be null") ;
    justify = newValue ;
    return;
  }

  /**
   * The trimmed String value of the current field value
   * (or empty String if null).
   */
  public String getStringValue() throws RuleError  {
    Object obj = getFieldValue();
    // Surrounding spaces are removed before padding, so a stored value of " ab " is padded as
    // "ab".
    return  obj != null ? Util.trimToEmpty( obj.toString() ) : "" ;
  }

  /** Property accessor. */
  public int getFieldWidth() {
    return fieldWidth ;
  }
  /** Property set method. */
  public void setFieldWidth( int newValue )
  throws RuleError {
    // Widths must be at least 1, and the constructors rely on this same rule.
    Util.check( newValue > 0,
                  "Invalid field width; Must be greater than zero." ) ;
    fieldWidth = newValue ;
    return;
  }

  /** {@inheritDoc}  */
  public boolean isValid(){
    // A null or empty parse error counts as valid.
    return Util.isEmpty(getParseError());
  }

  /** {@inheritDoc}  */
  public String getParseError(){
    return parseError;
  }
  /** Internal setter method for parse errors. */
  protected void setParseError( String msg ) {
    parseError = msg ;
    return;
  }

  /** {@inheritDoc}  */
  public boolean truncateToFit(){
    return truncateToFit;
  }
  /** Setter method. */
  public void setTruncateToFit( boolean truncateToFit ){
    this.truncateToFit = truncateToFit;
  }

}  // End of PositionalTextField class.
