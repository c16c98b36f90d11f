package com.ixtenor.techserv.tsutil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Class models a single field in a positional data record.
 * Values for decimal fields can be formatted in one of two ways:  explicit
 * decimal place or no decimal place with an implied number of
 * decimal places.
 * <p>
 * For most physical file definitions, implied decimals should be used -
 * numeric values are resolved column-by-column from right-to-left,
 * where formatted values are written out column-by-column from left-to-right.
 * </p>
 * <p>
 * There are also configuration options available for specifying a 3-letter
 * currency code, which isn't explicitly sent to the stream.
 * </p>
 */
public class PositionalDecimalField extends PositionalNumericField
{
  // ------------------
  // Member variables
  // ------------------

  /** Number of decimals. */
  protected int numDecimals;

  /** When true, implied decimals should be used to format string output. */
  protected boolean useImpliedDecimals;

  /** Locale's decimal separating character. */
  private String decimalSeparator;

  // ----------------------
  // Constructors/Factory
  // ----------------------

  /**
   * Constructor.
   * @param fieldName Name of field.
   * @param fieldWidth The maximum possible width of the formatted
            field output, which should include the decimal symbol (if enabled).
   * @throws RuleError  Invalid parameter.
   */
  public PositionalDecimalField( String fieldName, int fieldWidth )
  throws RuleError {
    super( fieldName, fieldWidth ) ;
    // This makes parse return a BigDecimal, which the cast in parse() depends on.
    getDecimalFormat().setParseBigDecimal(true);
    // This is a placeholder limit; configureDecimals replaces the fraction digits before every
    // format.
    getDecimalFormat().setMaximumFractionDigits( fieldWidth );
  }

  /**
   * Constructor.
   * @param fieldName Name of field.
   * @throws RuleError  Invalid parameter.
   */
  public PositionalDecimalField( String fieldName, int fieldWidth,
            char fillChar, Text.Justify justification )
  throws RuleError {
    this( fieldName, fieldWidth);
    setFillAndJustification( fillChar, justification ) ;
  }

  // ------------------------------------
  // Implementation of abstract methods
  // ------------------------------------

  /**
   * Returns the field's value as a BigDecimal object (or null if not set).
   * If numeric format is being used then null will be returned when the
   * formatted field value is invalid.
   * @return Numeric value, which may be null.
   */
  public BigDecimal getNumericValue(){
    Object value = getFieldValue();
    return ( value instanceof BigDecimal ) ? (BigDecimal)value : null;
  }

  /**
   * Sets the field value.  If the specified object is a Number then it
   * will be directly converted to a BigDecimal.  If the object is a String
   * then it will be parsed using the
   * currently active decimal and grouping separators used by the underlying
   * NumberFormat object.
   * <p>
   * If a String value doesn't match the currently active formatting rules
   * then the mismatch will be reported as a parse error and calls
   * to getFieldValue() will return this String.  Until the field is set with
   * valid data the formatted value will simply be the supplied string.
   * </p>
   * <p>
   * <b>NOTE:</b>  If implied decimals are being used then the specified String
   * (if any) is expected to already have the decimal portion
   * supplied as the implied
   * portion.  For example, the field value 23.45 (decimal value) would need
   * to be passed in as "2,345" (implied decimal) if 2 implied decimal places
   * were being used.
   * </p>
   * <p>
   * An empty string sets the value to null.
   * </p>
   * <p>
   * Some applications do not explcitly parse numeric values
   * out of records; they return the
   * string values directly.  In this case String values that can parse
   * should also
   * be used. Field width overflows will still be reported as errors if
   * the truncate property is false.
   * </p>
   * @param newValue Numeric object value.
   */
  @Override
  public void setFieldValue( Object newValue ){
    Object value = null;
    Log.beginLibTrace( newValue );
    try {
      if ( newValue instanceof Number ){
        // Converting through toString keeps the printed decimal. A Double 0.1 becomes 0.1, not the
        // longer binary expansion.
        value = new BigDecimal( newValue.toString() ) ;
      }
      else if ( newValue != null ){
        // The string is trimmed first, so input made only of whitespace is treated as empty and
        // stores null.
        String strValue = newValue.toString().trim();
        if ( Util.isEmpty(strValue) ){
          Log.debug(
                "String value of object is empty; Field value will be set to null." );
        }
        else {
          String parseError = null;
          try {
            value = parse( strValue );
          }
          catch ( Throwable th ){
            String msg = Util.getMessage( th ) ;
            Log.debug(msg);
            if ( useImpliedDecimals() ){
              parseError = "Value is not a valid implied decimal value.";
            }
            else {
              parseError = "Value is not a valid decimal value.";
            }
            parseError += " (" + strValue + ") [" + msg + "]" ;
          }
          if (parseError != null){
            // The unparsed string is kept, so the formatted output is that string until a valid
            // value is set.
            value = (Object)strValue;
            getTextField().setParseError( parseError );
          }
        }
      }
    }
    finally {
      // This runs in finally, so the text field is updated on every path. Null or empty input
      // stores null.
      getTextField().setFieldValue(value);
      Log.endLibTrace();
    }
    return;
  }

  /**
   * Returns a formatted version of the current value.
   * @return Formatted field value.
   * @throws RuleError Formatting failed.
   */
  @Override
  public String getFormattedValue()
  throws RuleError {
    String retValue = "";
    Log.beginLibTrace();
    try {
      BigDecimal bdValue = getNumericValue();
      // A string that failed to parse is returned as it was supplied.
      if ( getFieldValue() instanceof String ){
        retValue = (String)getFieldValue();
        return retValue;
      }
      if ( bdValue != null ) {
        // Fraction digits are reset from numDecimals just before formatting, since numDecimals can
        // change after construction.
        configureDecimals();
        retValue = getDecimalFormat().format( bdValue );
        //Strip out the decimal separator if using implied decimal places.
        if ( useImpliedDecimals() ){
          // For example, with 2 decimals, 23.45 formats as "23.45" and is written as "2345".
          retValue = retValue.replace( getDecimalSeparator(), "" );
        }
        //Throw error if value exceeds field width
        if ( !truncateToFit() && retValue.length() > getFieldWidth() ){
          throw new RuleError ( getFieldName() +
                 ": Formatted field value (\"" + retValue + "\") exceeds maximum field width (" +
                 getFieldWidth() + ")" );
        }
      }
      //If the formatted value doesn't use the entire fixed field length
      //then add leading filler character(s).
      if ( retValue.length() < getFieldWidth() ){
        // Zero fill reformats with integer digits instead of padding, so a sign stays in front.
        // For example, -5 at width 4 with no decimals gives "-005".
        if ( getFillChar() == '0' ){
          if ( bdValue == null ){
            bdValue = BigDecimal.ZERO;
            configureDecimals();
            retValue = getDecimalFormat().format( bdValue );
            if ( useImpliedDecimals() ){
              retValue = retValue.replace( getDecimalSeparator(), "" );
            }
          }
          //If the bigInteger value has more digits then the intPortionLen will reflect that.
          int intPortionLen = bdValue.abs().toBigInteger().toString().length();
          //Min digits reflects the number of int digits necessary to
          //populate the field with the required number of zeroes.
          int minMaxDigits = getFieldWidth() - (retValue.length() - intPortionLen );
          //Clone the current format
          DecimalFormat clonedFormat =
            (DecimalFormat)getDecimalFormat().clone();
          //Set the max and min digits to guarantee enough zeroes.
          clonedFormat.setMinimumIntegerDigits( minMaxDigits ) ;
          // retValue is shorter than the width, so minMaxDigits always exceeds intPortionLen and
          // no leading digits are cut. For example, width 6, 2 implied decimals, 3.5: "350" gives
          // 6-(3-1)=4, and the output is "000350".
          clonedFormat.setMaximumIntegerDigits( minMaxDigits ) ;
          // The clone keeps these integer-digit limits off the shared format used by later calls.
          retValue = clonedFormat.format( bdValue ); //Reformat with explicit digits.
          //Strip out the decimal separator if using implied decimal places.
          if ( useImpliedDecimals() ){
            retValue = retValue.replace( getDecimalSeparator(), "" );
          }
        }
        else {
          // Non-zero fill characters use ordinary padding with the field's justification.
          retValue = Text.padToWidth( retValue, getFieldWidth(),
                                 getJustify(), getFillChar(), truncateToFit() );
        }
      }
      else if ( retValue.length() > getFieldWidth() ){
        // Only reached with truncation on; overlong text is cut to the field width.
        retValue = Text.padToWidth( retValue, getFieldWidth(),
                               getJustify(), getFillChar(), truncateToFit() );
      }
    }
    finally {
      Log.endLibTrace( retValue );
    }
    return retValue ;
  }

  public BigDecimal parse( String source )
  throws ParseException {
    // The whole string must be read as a number; unread trailing characters or no number at the
    // start are reported as a ParseException.
    ParsePosition pos = new ParsePosition( 0 );
    BigDecimal retValue = (BigDecimal)getDecimalFormat().parse( source, pos );
    if ( retValue == null || pos.getIndex() != source.length() ){
      throw new ParseException( "Unparseable number: \"" + source + "\"",
            pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex() );
    }
    //If implied decimals are in use, shift the decimal point
    if ( useImpliedDecimals() ){
      // With implied decimals, the parsed digits are shifted left. For example, "2345" with 2
      // decimals becomes 23.45.
      retValue = retValue.movePointLeft( getNumDecimals() );
    }
    return retValue;
  }

  // --------------
  // Access Methods
  // --------------

  /**
   * Returns the number of decimal places.
   */
  public int getNumDecimals(){
    return numDecimals ;
  }

  /**
   * Sets the number of decimal places.  This is the number of digits
   * that follow the decimal or "decimal implied" position in a numeric String.
   * @param numDecimals Number of decimals, which should be set
   *                    appropriately for the underlying numeric field's
   *                    data type.  A floating point
   *                     data-type like a BigDecimal may have more decimal
   *                     places than can be supplied for integer
   *                     (decimal implied) type fields.
   * @throws RuleError Invalid number of decimal places.
   */
  public void setNumDecimals( int numDecimals ) throws RuleError  {
    // Zero is allowed and gives whole-number output.
    Util.check( numDecimals >= 0 , "Number of decimals must be >= 0" ) ;
    this.numDecimals = numDecimals ;
    return;
  }

  /** Returns true when using implied decimals. */
  public boolean useImpliedDecimals(){
    return useImpliedDecimals;
  }

  /**
   * Setter method.
   * @param value If true decimals will be implied.
   */
  public void setUseImpliedDecimals( boolean value ){
    useImpliedDecimals = value;
  }

  /**
   * Configures number of implied decimals; Implied decimals are enabled
   * and the number of decimal places is set.
   * @param numDecimals Number of implied decimal places.
   * @throws RuleError Invalid number of decimal places.
   */
  public void setImpliedDecimals( int numDecimals )
  throws RuleError {
    setUseImpliedDecimals( true );
    setNumDecimals( numDecimals ) ;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDecimalSeparatorAlwaysShown(boolean alwaysShowDecimal) {
    super.setDecimalSeparatorAlwaysShown( alwaysShowDecimal );
    // A visible decimal separator conflicts with implied decimals, so showing it always turns
    // implied decimals off.
    if ( alwaysShowDecimal ){
      setUseImpliedDecimals( false );
    }
  }

  /**
   * Modifies the field's locale so that its associated currency symbol,
   * which is typically the 3-letter ISO 4217 currency code, matches
   * what is specified.
   * The currency code, while it isn't actually written to the stream,
   * can be useful for files that are sent to different geographic locations.
   *
   * @param currencyCode ISO 4217 currency code; Can be null/empty to
   * leave the current currency code unchanged. Codes are
   * converted to uppercase.
   * <p>
   * For example, the currency code for the United Stated Dollar is USD,
   * while the code for the Canadian Dollar is CAD.
   * </p>
   */
  public void setCurrencyCode( String currencyCode ){
    if ( !Util.isEmpty(currencyCode) ){
      currencyCode = currencyCode.trim().toUpperCase();
      // The symbols returned are a copy, so the change takes effect only when set back on the
      // format below.
      DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
      symbols.setInternationalCurrencySymbol( currencyCode );
      decimalFormat.setDecimalFormatSymbols(symbols);
    }
    return;
  }

  /**
   * Returns the number of implied decimals, which is either the explicilty
   * set number of decimals or 0 if explicit decimals are being formatted.
   * @return Number of implied decimals, which is either the explicitly
   * set number of decimals or 0.
   */
  protected int getNumImpliedDecimals(){
    // This returns 0 when decimals are written explicitly, because no digits are implied.
    return useImpliedDecimals() ? getNumDecimals() : 0 ;
  }

  /**
   * Configures the format's decimals, which must happen just before
   * formatting a value.
   */
  protected void configureDecimals() {
    // The multiplier is reset so the value is never scaled. A multiplier of 100 would turn 1.5
    // into 150.
    getDecimalFormat().setMultiplier( 1 ) ;
    getDecimalFormat().setMinimumFractionDigits(numDecimals) ;
    getDecimalFormat().setMaximumFractionDigits(numDecimals) ;
  }

  protected String getDecimalSeparator(){
    if ( decimalSeparator == null ){
      // The separator comes from the default locale and is cached after the first call.
      DecimalFormatSymbols sym = new DecimalFormatSymbols();
      decimalSeparator = sym.getDecimalSeparator() + "" ;
    }
    return decimalSeparator;
  }

} // End of PositionalDecimalField class.
