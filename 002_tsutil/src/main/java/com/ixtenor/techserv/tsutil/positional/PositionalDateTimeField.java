package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.Text.Justify;

import java.util.Date;

/**
 * A format-specific wrapper for {@link PositionalTextField} for handling values of type {@link java.util.Date}.
 * 
 *
 */
public class PositionalDateTimeField extends BasicField<Date> implements PositionalField<Date> {

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#setFieldValue(java.lang.Object)
     */
    @Override
    public void setFieldValue(Date newValue) throws RuleError {
       // The Date is kept here, and its formatted text is mirrored into the wrapped text field.
       // That text is what getFormattedValue and getStringValue return.
       super.setFieldValue(newValue);
       // A null date clears the text rather than formatting it. The pattern is read only at this
       // point, so changing it later does not reformat a stored value until the value is set
       // again.
       String strValue = (newValue == null ? null : Dates.formatDateTime(newValue, getFormatPattern()));
       getTextField().setFieldValue(strValue);
    }

    /**
     * Sets the date from its text, parsed with the format pattern. Blank text clears the value.
     */
    public void setFieldValue(String newValue) throws RuleError {
        setFieldValue(Dates.parseDate(Util.trimToEmpty(newValue), getFormatPattern()));
    }

    /**
     * @see com.ixtenor.techserv.tsutil.positional.BasicField#clearFieldValue()
     */
    public void clearFieldValue() {
        // Clears both the Date and the text so the two cannot disagree.
        super.clearFieldValue();
        getTextField().clearFieldValue();
    }

    /**
     * Sets the format pattern applied to the date/time value.
     * 
     * @param formatPattern The date/time format pattern
     */
    public void setFormatPattern(String formatPattern) {
        this.dateTimeFormatPattern = formatPattern;
    }

    /**
     * Returns the format pattern applied to the date/time value.
     * 
     * @return The date/time format pattern
     */
    public String getFormatPattern() {
        return dateTimeFormatPattern;
    }
    
    /**
     * Returns the actual text field
     * 
     * @return The encapsulated {@link PositionalTextField} object
     */
    protected PositionalTextField getTextField() {
        return textField;
    }

    /**
     * Sets the actual text field
     *  
     * @param textField The encapsulated {@link PositionalTextField} object
     */
    protected void setTextField(PositionalTextField textField) {
        this.textField = textField;
    }


    /**
     * Constructor: Creates a new instance of <code>PositionalDateTimeField</code> with the specified name, field width, 
     * date/time format pattern, fill character and justification.
     * 
     * @param name The text field's name
     * @param width The text field's character width
     * @param format The format pattern to apply to the date/time value
     * @param fillChar The fill character (e.g., ' ' (space))
     * @param justification The text field's justification configuration (e.g., left, right)
     * 
     * @throws RuleError If any parameters are invalid
     */
    public PositionalDateTimeField(String name, int width, String format, char fillChar, Justify justification) throws RuleError {

        // The text field must exist before anything else here, because setFillAndJustification and
        // getFieldName both go through it.
        setTextField(new PositionalTextField(name, width));
        setFormatPattern(format);
        setFillAndJustification(fillChar, justification);

    }

    /**
     * Constructor: Creates a new instance of <code>PositionalDateTimeField</code> with the specified name, field width, 
     * and date/time format pattern.  A space (<code>" "</code>) fill character is used and the value is right-justified.
     * 
     * @param name The text field's name
     * @param width The text field's character width
     * @param format The format pattern to apply to the date/time value
     * 
     * @throws RuleError If any parameters are invalid
     */
    public PositionalDateTimeField(String name, int width, String format) throws RuleError {
        this(name, width, format, DEFAULT_FILL_CHAR, DEFAULT_JUSTIFY);
    }


    /**
     * An internal method used by the constructor to validate and set the
     * fill and justify attributes.
     * 
     * @param fillChar The Fill Character field
     * @param justification The field justify mode
     */
    protected void setFillAndJustification(char fillChar, Justify justification) throws RuleError {

        // A '0' fill is accepted only with right justification. Any other justification throws a
        // RuleError, e.g. "name: Fill character / justification mismatch: Cannot set fill
        // character to zero for left-justified numeric fields."
        if (fillChar == NUM_FILL_CHAR && justification != Justify.Right) {
            StringBuilder msg = new StringBuilder(String.valueOf(getFieldName())).append(FILL_MISMATCH_ERR).append(justification.toString().toLowerCase()).append("-justified numeric fields.");
            throw new RuleError(msg.toString());
        }
        getTextField().setFillChar(fillChar);
        getTextField().setJustify(justification);
    }


    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getFormattedValue()
     */
    public String getFormattedValue() throws Exception {
        return getTextField().getFormattedValue();
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getFieldWidth()
     */
    public int getFieldWidth() {
        return getTextField().getFieldWidth();
    }

    public Justify getJustify() {
        return getTextField().getJustify();
    }

    public char getFillChar() {
        return getTextField().getFillChar();
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getStringValue()
     */
    public String getStringValue() throws RuleError {
        // Returns the same padded text as getFormattedValue.
        return getTextField().getFormattedValue();
    }

    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#setFieldWidth(int)
     */
    public void setFieldWidth(int newValue) throws Exception {
        getTextField().setFieldWidth(newValue);
    }

    public boolean truncateToFit() {
        return getTextField().truncateToFit();
    }

    public void setTruncateToFit(boolean truncateToFit) {
        getTextField().setTruncateToFit(truncateToFit);
    }
    
    /* (non-Javadoc)
     * @see com.ixtenor.techserv.tsutil.positional.PositionalField#getFieldName()
     */
    public String getFieldName() {
        // The name comes from the wrapped text field, which the constructor sets. The name held by
        // BasicField is not used here.
        return getTextField().getFieldName();
    }

    protected PositionalTextField textField;
    
    protected String dateTimeFormatPattern;

    /**
     * Defaults used by the three-argument constructor: space fill, right justified.
     */
    protected static final Justify    DEFAULT_JUSTIFY        = Justify.Right;
    protected static final char       DEFAULT_FILL_CHAR      = ' ';

    protected static final char       NUM_FILL_CHAR          = '0';

 
    protected static final String FILL_MISMATCH_ERR    = ": Fill character / justification mismatch: Cannot set fill character to zero for ";

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PositionalDateTimeField [textField=");
        builder.append(textField);
        builder.append(", dateTimeFormatPattern=");
        builder.append(dateTimeFormatPattern);
        builder.append("]");
        return builder.toString();
    }
    
}
