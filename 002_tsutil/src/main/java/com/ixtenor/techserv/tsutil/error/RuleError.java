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
        // As Exception(Throwable), the message is the cause's text.
        this(cause == null ? null : cause.toString(), cause);
    }
    
    public RuleError(String message, Throwable cause) {
        super (message, cause);
    }
}
