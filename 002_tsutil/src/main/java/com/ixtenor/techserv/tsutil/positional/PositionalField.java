package com.ixtenor.techserv.tsutil.positional;

/**
 * Contract for a fixed-width field: a typed value plus its text rendering at a set character
 * width. Rendering may throw when the text does not fit. In the implementations shown,
 * getStringValue returns the same text as getFormattedValue.
 */
public interface PositionalField<T> {

    /**
     * Returns the field's unique name.
     * 
     * @return The field's name
     * 
     */
    public abstract String getFieldName();

    /**
     * Retrieves the formatted, string value of the field based on its
     * intrinsic data type and/or class.  
     * 
     * @return The formatted value
     * 
     * @throws Exception If the value's formatted length exceeds the field width
     */
    public abstract String getFormattedValue() throws Exception;

    /**
     * Retrieves the field's string value.  This method simple returns the formatted (display-ready) field value.
     * 
     * @return The field's string value
     * 
     * @throws Exception If the string value's length exceeds the specified field character width
     */
    public abstract String getStringValue() throws Exception;

    /**
     * Sets the field's internal data value.
     * 
     * @param newValue The field's new data value
     * 
     * @throws Exception If the value cannot be set
     */
    public abstract void setFieldValue(T newValue) throws Exception;

    /**
     * Sets the field's value from its text, as found in a fixed-position record.
     * 
     * @param newValue The field's text
     * 
     * @throws Exception If the text is not a valid value for the field
     */
    public abstract void setFieldValue(String newValue) throws Exception;

    /**
     * Retrieves the field's width, in characters.
     * 
     * @return The positional field width
     * 
     * @throws Exception If the field has not been configured yet
     */
    public abstract int getFieldWidth() throws Exception;

    /**
     * Sets the field's width, in characters.
     * 
     * @param newValue The new field character width
     * 
     * @throws Exception If <code>newValue</code> &lt; zero
     */
    public abstract void setFieldWidth(int newValue) throws Exception;

}
