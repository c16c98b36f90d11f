package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.Text;
import com.ixtenor.techserv.tsutil.text.Text.Justify;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A wrapper class for {@link PositionalNumericField} that provides the semantics
 * specific to non-fractional numeric data values (<code>BigInteger</code>).
 * 
 * 
 */
public class PositionalIntegerField extends PositionalNumericField {
    
    /**
     * Returns the field value.
     * 
     * @return The BigInteger field value
     */
    @Override
    public BigInteger getFieldValue() {
        return (BigInteger) super.getFieldValue();
    }
    
    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#setFieldValue(java.lang.Object)
     */
    @Override
    public void setFieldValue(Number newValue) throws RuleError {
        // Conversion goes through toString, so a Double 12.0 gives "12.0". BigInteger rejects that
        // with NumberFormatException rather than truncating it.
        BigInteger value = (newValue == null ? null : new BigInteger(newValue.toString()));
        super.setFieldValue(value);
    }

    /**
     * Sets the field value by parsing the specified text as a <code>BigInteger</code>.
     * 
     * @param newValue The numeric value, specified as text, to set
     * 
     * @throws RuleError If the specified value cannot be parsed
     */
    public void setFieldValue(String newValue) throws RuleError {
        try {
            // Cleared first, so null or empty text leaves the value null, and a parse failure
            // leaves it cleared.
            clearFieldValue();
            if (!Util.isEmpty(Util.trimToEmpty(newValue))) {
                // The padding is trimmed first. Because of setParseIntegerOnly(true), parsing stops
                // at the decimal separator: "12.7" gives 12, with the fraction dropped rather than
                // rounded. Any other text left unparsed is an error.
                DecimalFormat parser = (DecimalFormat) getDecimalFormat().clone();
                parser.setParseBigDecimal(true);
                ParsePosition position = new ParsePosition(0);
                Number value = parser.parse(newValue.trim(), position);
                String rest = newValue.trim().substring(position.getIndex());
                if (value == null || !rest.matches("(\\Q" + parser.getDecimalFormatSymbols().getDecimalSeparator() + "\\E\\d*)?"))
                    throw new ParseException(newValue, position.getIndex());
                setFieldValue(((BigDecimal) value).toBigInteger());
            }
        } catch (Throwable e) {
            String parseError = new StringBuilder("Value (\"").append(newValue).append("\") is not a valid integer value.").toString();
            throw new RuleError(parseError, e);
        }
    }

    /**
     * Returns the field value by formatting the encapsulated <code>BigInteger</code>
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
            BigInteger biValue = getFieldValue();

            // A null value is written as blanks of the field width.
            if (biValue != null) {
                retValue = getDecimalFormat().format(biValue);

                // Overlong text is always rejected; truncateToFit is not consulted here.
                if (retValue.length() > getFieldWidth()) {
                    throw new RuleError(new StringBuilder(String.valueOf(getFieldName())).append(": Formatted field value (\"").append(retValue).append("\") exceeds maximum field width (").append(getFieldWidth()).append(")").toString());
                }
 
                if (retValue.length() < getFieldWidth()) {
                    if (getFillChar() == '0') {
                        // Zero fill widens the integer digits by the missing width, which keeps a
                        // minus sign ahead of the zeros. Example: width 6, value -42 gives "-42"
                        // (3 chars), 2 + (6 - 3) = 5 digits, so "-00042".
                        int len = biValue.abs().toString().length();
                        int newMinMax = len + (getFieldWidth() - retValue.length());
                        // Works on a clone so the shared format keeps its integer-digit limits.
                        DecimalFormat clone = (DecimalFormat) getDecimalFormat().clone();
                        clone.setMinimumIntegerDigits(newMinMax);
                        clone.setMaximumIntegerDigits(newMinMax);
                        retValue = clone.format(biValue);
                    }
                    else {
                       retValue = Text.padToWidth(retValue, getFieldWidth(), getJustify(), getFillChar(), false);
                    }
                }
            } else {
                retValue = Text.padToWidth(retValue, getFieldWidth(), getJustify(), ' ', false);
            }
        } finally {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }






    /**
     * Constructor: Creates a new instance of <code>PositionalIntegerField</code> with the specified name, field width, 
     * fill character and justification.
     * 
     * @param name The text field's name
     * @param width The text field's character width
     * @param fill The text field's filler character
     * @param justifyType The justification mode (left or right)
     * 
     * @throws RuleError If <code>width</code> &lt; zero
     */
    public PositionalIntegerField(String name, int width, char fill, Justify justifyType) throws RuleError {

        super(name, width, fill, justifyType);

        // Makes setFieldValue(String) stop parsing at the decimal separator.
        getDecimalFormat().setParseIntegerOnly(true);

    }

    /**
     * Constructor: Creates a new instance of <code>PositionalIntegerField</code> with the specified name and field width.
     * This instance is initialized with a zero-fill characters and right-justify (following typical integer formatting 
     * conventions).
     * 
     * @param name The text field's name
     * @param width The text field's character width
     * 
     * @throws RuleError If <code>width</code> &lt; zero
     */
    public PositionalIntegerField(String name, int width) throws RuleError {
        // Defaults to zero fill, right justified.
        this(name, width, '0', Justify.Right);
    }

    
    
 
    
    /**
     * Returns the textual representation of this object.
     * 
     */
    @Override
    public String toString() {
 
        StringBuilder builder = new StringBuilder();

        builder.append("PositionalIntegerField [");
        builder.append("textField=");
        builder.append(textField);
        builder.append(", decimalFormat=");
        builder.append(decimalFormat);
        builder.append("]");

        return builder.toString();
    }
}
