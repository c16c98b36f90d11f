package com.ixtenor.techserv.tsutil.error;

/**
 * The database wrapper does not support the specific sort criteria 
 * supplied to the select method.
 * 
 */
public class DbUnsupportedSortCriteriaException extends RuleError {
    private static final long serialVersionUID = -4129660277359384147L;
    /**
     * No constructor takes the type name; it can only be set through the setter.
     */
    private String typeName;
    
    public DbUnsupportedSortCriteriaException() {
        super();
    }
    
    public DbUnsupportedSortCriteriaException(String errorMessage) {
        super(errorMessage);
    }

    //--------------------------
    // Accessors
    //--------------------------

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

}
