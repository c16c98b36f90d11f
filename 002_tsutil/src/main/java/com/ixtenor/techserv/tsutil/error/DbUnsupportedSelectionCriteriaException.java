package com.ixtenor.techserv.tsutil.error;

/**
 * The database wrapper does not support the specific selection criteria
 * supplied to the select method.
 * 
 */
public class DbUnsupportedSelectionCriteriaException extends RuleError {
    private static final long serialVersionUID = 8772278682219202040L;
    /**
     * No constructor takes the type name; it can only be set through the setter.
     */
    private String typeName;
    
    public DbUnsupportedSelectionCriteriaException() {
        super();
    }
    
    public DbUnsupportedSelectionCriteriaException(String errorMessage) {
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
