/*
 * A rule error signalling that a database operation needs a module ID. It can carry a type name,
 * which no constructor takes, so callers set it through setTypeName.
 */
package com.ixtenor.techserv.tsutil.error;

/**
 * The database requires the specification of a module ID.
 * 
 */
public class DbModuleIdRequiredException extends RuleError {
    private static final long serialVersionUID = -208852715459638728L;
    private String typeName;
    
    public DbModuleIdRequiredException() {
        super();
    }
    
    public DbModuleIdRequiredException(String errorMessage) {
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
