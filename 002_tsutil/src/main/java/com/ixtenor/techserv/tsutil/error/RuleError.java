package com.ixtenor.techserv.tsutil.error;

/**
 * This exception is thrown when a method or API call encounters an unrecoverable error
 * and the requesting method cannot perform valid work.
 * 
 */
public class RuleError extends RuleException {
    private static final long serialVersionUID = 4512522887613809457L;

    public RuleError() {
        super();
    }
    
    public RuleError(String errorMessage) {
        super(errorMessage);
    }
    
    public RuleError(Throwable cause) {
        // The message stays null here, unlike Exception(Throwable), which would copy the cause's
        // text.
        this(null, cause);
    }
    
    public RuleError(String message, Throwable cause) {
        super (message, cause);
    }
}
