package com.ixtenor.techserv.tsutil.error;

/**
 * A field name was given that the data class does not have.
 * 
 */
public class DbNoSuchColumnException extends RuleError {
    private static final long serialVersionUID = 4155128471235521069L;

    public DbNoSuchColumnException(String typeName, String fieldName) {
        super("No such field in " + typeName + ": " + fieldName);
    }

}
