package com.ixtenor.techserv.tsutil.error;

/**
 * This exception is thrown when a method or API is called with required
 * parameters to identify a unique record, such as a matter when the
 * client ID is not selected but the matter number exists in multiple
 * clients resulting in multiple matches.
 * 
 */
public class DbMultipleMatchesException extends RuleError {
    private static final long serialVersionUID = 8776475141526644715L;
    private String typeName;
    /**
     * This stays null unless the two-argument constructor or the setter is used.
     */
    private Integer matchesFound;
    
    public DbMultipleMatchesException() {
        super();
    }
    
    public DbMultipleMatchesException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Leaves the exception message null, so the type name and count are only reachable through the
     * getters.
     */
    public DbMultipleMatchesException(String typeName, Integer matchesFound) {
        super();
        this.typeName = typeName;
        this.matchesFound = matchesFound;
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

    public Integer getMatchesFound() {
        return matchesFound;
    }

    public void setMatchesFound(Integer matchesFound) {
        this.matchesFound = matchesFound;
    }

}
