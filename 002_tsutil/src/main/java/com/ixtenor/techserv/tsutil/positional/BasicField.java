/*
 * Stores a named value of type T for positional fields; the name goes through a check, while
 * values are stored unchecked.
 */
package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

public class BasicField<T>  {

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String newValue) throws RuleError {
        Util.check(newValue, FIELD_NAME_NULL_EMPTY);
        fieldName = newValue;
    }

    protected T getFieldValue() {
        return fieldValue;
    }

    /**
     * Declares RuleError without throwing it, so overriding subclasses may validate and reject
     * values.
     */
    protected void setFieldValue(T newValue) throws RuleError {
        this.fieldValue = newValue;
    }

    private String fieldName;
    private T fieldValue;
    
    private static final String FIELD_NAME_NULL_EMPTY       = "Field Name cannot be null or empty";

 
    /**
     * Constructor 
     * 
     */
    public BasicField() {

    }

    /**
     * Constructor 
     * 
     */
    public BasicField(String name) throws RuleError {
        // The no-argument constructor skips this, leaving the name null until it is set.
        setFieldName(name);
    }


    /**
     * PositionalDateTimeField overrides this to also clear its text field.
     */
    public void clearFieldValue() {
        fieldValue = null;
    }


}
