package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.Text;
import com.ixtenor.techserv.tsutil.text.Text.Justify;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * A wrapper for {@link PositionalTextField} for handling values of type {@link BigDecimal}.
 * 
 *
 */
public class PositionalDecimalField extends PositionalNumericField {

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.BasicField#getFieldValue()
     */
    @Override
    public BigDecimal getFieldValue() {
        // setFieldValue(Number) below stores only a BigDecimal or null.
        return (BigDecimal) super.getFieldValue();
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#setFieldValue(java.lang.Object)
     */
    @Override
    public void setFieldValue(Number newValue) throws RuleError {

        BigDecimal value = null;
        
        if (newValue != null) {
            if (newValue instanceof BigDecimal) {
                value = (BigDecimal) newValue;
            }
            else {
                // Conversion goes through toString, so a Double 0.1 becomes 0.1 rather than its
                // binary expansion. NaN or Infinity throws NumberFormatException.
                value = new BigDecimal(newValue.toString());
            }
        }
        
        super.setFieldValue(value);
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalNumericField#setFieldValue(java.lang.String)
     */
    @Override
    public void setFieldValue(String newValue) throws RuleError {

        try {
            // The value is cleared first, so null or empty text leaves it null. A parse failure
            // also leaves it cleared rather than holding the previous value.
            clearFieldValue();

            if (!Util.isEmpty(Util.trimToEmpty(newValue))) {
                // The padding is trimmed first: DecimalFormat.parse refuses leading blanks.
                // parse(String) rejects trailing text after a leading number and applies implied
                // decimals.
                setFieldValue(parse(newValue.trim()));
            }

        } catch (Throwable e) {
            String parseError = new StringBuilder("Value (\"").append(newValue).append("\") is not a valid decimal value.").toString();
            throw new RuleError(parseError, e);
        }
    }

    /**
     * Returns the field value by formatting the encapsulated <code>BigDecimal</code>
     * field value, suitable for direct writing to a file.
     * 
     * @return The positional field value, formatted as a text string
     * 
     * @throws RuleError If the value's formatted length exceeds the field width
     */
    public String getFormattedValue() throws RuleError {

        String retValue = "";

        Log.beginLibTrace();

        try {
            BigDecimal bdValue = getFieldValue();

            if (bdValue != null) {
                // Fraction digits are fixed to numDecimals immediately before each format, so
                // changes made after construction take effect.
                configureDecimals();
                retValue = getDecimalFormat().format(bdValue);
                
                if (useImpliedDecimals()) {
                    // Implied decimals drop the separator. Example: numDecimals 2, value 12.5
                    // gives "12.50", then "1250".
                    retValue = retValue.replace(getDecimalSeparator(), "");
                }
                
                // Overlong text is rejected only when truncateToFit is off.
                if (!truncateToFit() && (retValue.length() > getFieldWidth())) {
                    throw new RuleError(new StringBuilder(String.valueOf(getFieldName())).append(": Formatted field value (\"").append(retValue).append("\") exceeds maximum field width (").append(getFieldWidth()).append(")").toString());
                }
            }

            // A null value is always padded with spaces, whatever fill character is configured.
            char fill = (bdValue != null ? getFillChar() : ' ');
            
            if (retValue.length() < getFieldWidth()) {
                
                if (fill == '0') {
                    if (bdValue == null) {
                        bdValue = BigDecimal.ZERO;
                        retValue = "0";
                    }

                    // Zero fill is produced by widening the integer digits so the total matches
                    // the width; this keeps a minus sign ahead of the zeros. Example: width 8, 2
                    // decimals, 12.5 gives "12.50" (5 chars), 8 - (5 - 2) = 5 digits, so
                    // "00012.50". For -12.5: "-12.50", 8 - 4 = 4, so "-0012.50".
                    int intPortionLen = bdValue.abs().toBigInteger().toString().length();
                    int newMinMax = getFieldWidth() - (retValue.length() - intPortionLen);
                    // Works on a clone so the shared format keeps its integer-digit limits for
                    // later calls.
                    DecimalFormat clone = (DecimalFormat) getDecimalFormat().clone();
                    clone.setMinimumIntegerDigits(newMinMax);
                    clone.setMaximumIntegerDigits(newMinMax);
                    retValue = clone.format(bdValue);
                    if (useImpliedDecimals()) {
                        retValue = retValue.replace(getDecimalSeparator(), "");
                    }
                }
                    
                else {	
                    retValue = Text.padToWidth(retValue, getFieldWidth(), getJustify(), fill, truncateToFit());
                }
            }
            else if (retValue.length() > getFieldWidth()) {
                // Only reached with truncateToFit on; overlong text is cut to the field width.
                retValue = Text.padToWidth(retValue, getFieldWidth(), getJustify(), fill, truncateToFit());
            }
        }
        finally {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }
    
    /**
     * Parse a string producing a <code>BigDecimal</code>. This method handles implied decimals
     * where the <code>DecimalFormat</code> class does not.
     * 
     * @param source the string to parse
     * @return <code>BigDecimal</code> the parsed value
     * @throws ParseException
     */
    public BigDecimal parse(String source) throws ParseException {
        
        // The cast relies on setParseBigDecimal(true) in the constructor. With 2 implied decimals,
        // "1250" parses to 1250, then becomes 12.50.
        BigDecimal retValue = (BigDecimal) parseWhole(source);

        if (useImpliedDecimals()) {
            retValue = retValue.movePointLeft(getNumDecimals());
        }

        return retValue;
    }

    
    /**
     * Returns the field's number of decimal places.
     * 
     * @return The current number of decimal places
     */
    public int getNumDecimals() {
        return numDecimals;
    }

    /**
     * Sets the field's number of decimal places.
     * 
     * @param numDecimals The new number of decimal places
     * 
     * @throws RuleError If <code>numDecimals</code> &lt; 0
     */
    public void setNumDecimals(int numDecimals) throws RuleError {
        Util.check(numDecimals >= 0, "Number of decimals must be >= 0");
        this.numDecimals = numDecimals;
    }

    /**
     * Returns the value of the implied decimals flag.
     * 
     * @return <code>TRUE</code> if implied decmials exist, else FALSE
     */
    public boolean useImpliedDecimals() {
        return useImpliedDecimals;
    }

    /**
     * Sets the use implied decimals flag.
     *
     * @param useImpliedDecimals true to use implied decimals, false to not use them
     */
    public void setUseImpliedDecimals(boolean useImpliedDecimals) {
        this.useImpliedDecimals = useImpliedDecimals;
    }

    /**
     * Utility method for turning on implied decimals and setting the number of decimals.
     * 
     * @param numDecimals The number of implied decimal places
     * 
     * @throws RuleError If <code>numDecimals</code> &lt; 0
     */
    public void setImpliedDecimals(int numDecimals) throws RuleError {
       // The flag is set before the count is checked, so a negative count throws with implied
       // decimals already switched on.
       setUseImpliedDecimals(true);
       setNumDecimals(numDecimals);
    }

    /*
     * (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalNumericField#setDecimalSeparatorAlwaysShown(boolean)
     */
    public void setDecimalSeparatorAlwaysShown(boolean alwaysShowDecimal) {
        super.setDecimalSeparatorAlwaysShown(alwaysShowDecimal);
        // Always showing the separator and implied decimals exclude each other. Passing false
        // leaves the implied flag as it was.
        if (alwaysShowDecimal) {
            setUseImpliedDecimals(false);
        }
    }
    
    /**
     * Set the international currency code on the field.
     * 
     * @param currencyCode a valid ISO-4217 currency code such as USD, GDP, etc
     */
    public void setCurrencyCode(String currencyCode) {
        // Null or empty codes are ignored. getDecimalFormatSymbols returns a copy, so the changed
        // symbols must be set back.
        if (!Util.isEmpty(currencyCode)) {
            currencyCode = currencyCode.trim().toUpperCase();
            DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
            symbols.setInternationalCurrencySymbol(currencyCode);
            decimalFormat.setDecimalFormatSymbols(symbols);
        }
    }
    
    /**
     * Returns the number of implied decimal places.
     * 
     * @return Num Implied Decimals
     */
    protected int getNumImpliedDecimals() {
        return (useImpliedDecimals() ? getNumDecimals() : 0);
    }

    protected void configureDecimals() {
        // Multiplier 1 writes the value unscaled.
        getDecimalFormat().setMultiplier(1);
        getDecimalFormat().setMinimumFractionDigits(numDecimals);
        getDecimalFormat().setMaximumFractionDigits(numDecimals);
    }
    
    /**
     * Returns the decimal separator, as a string.  The first time
     * this method is called, the separator is read from the decimal format
     * symbols and cached.  Each subsequent call retrieves the string from
     * the cache.
     * 
     * @return The decimal separator string
     */
    protected String getDecimalSeparator() {
        if (decimalSeparator == null) {
            // Read from the default locale's symbols at first use, then cached. Later locale
            // changes do not affect it.
            DecimalFormatSymbols sym = new DecimalFormatSymbols();
            decimalSeparator = new StringBuilder(String.valueOf(sym.getDecimalSeparator())).toString(); 
        }

        return decimalSeparator;
    }
    
    /**
     * Constructor: Creates a new instance of <code>PositionalDecimalField</code> with the specified name and field width.
     * This instance is initialized with default settings (space for fill character, left justify).  The appropriate
     * mutator methods must be called to change the semantics.
     * 
     * @param name The text field's name
     * @param width The text field's character width
     * 
     * @throws RuleError If <code>width</code> &lt; zero
     */
    public PositionalDecimalField(String name, int width) throws RuleError {
        super(name, width);

        // BigDecimal parsing is required by the cast in parse(). The fraction limit here is only
        // initial; configureDecimals replaces it before each format.
        getDecimalFormat().setParseBigDecimal(true);
        getDecimalFormat().setMaximumFractionDigits(width);
    }

    /**
     * Constructor: Creates a new instance of <code>PositionalDecimalField</code> with the specified name, field width, 
     * fill character and justification.
     * 
     * @param name The text field's name
     * @param width The text field's character width
     * @param fillChar The fill character (e.g., ' ' (space))
     * @param justifyType The text field's justification configuration (e.g., left, right)
     * 
     * @throws RuleError If <code>width</code> &lt; zero, or any fill character / justification
     *                    mismatches are detected.
     */
    public PositionalDecimalField(String name, int width, char fillChar, Justify justifyType) throws RuleError {
        this(name, width);
        // Fill and justification are validated after the base field is built, so a '0' fill
        // without right justification throws from the constructor.
        setFillAndJustification(fillChar, justifyType);
    }

    /**
     * The field's fractional decimal places
     */
    protected int numDecimals;

    /**
     * Flag indicating the presence of implied decimal places.
     */
    protected boolean useImpliedDecimals;

    /**
     * The decimal separator string; cached when first accessed.
     */
    private String decimalSeparator;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PositionalDecimalField [numDecimals=");
        builder.append(numDecimals);
        builder.append(", useImpliedDecimals=");
        builder.append(useImpliedDecimals);
        builder.append(", decimalSeparator=");
        builder.append(decimalSeparator);
        builder.append("]");
        return builder.toString();
    }
 
}
