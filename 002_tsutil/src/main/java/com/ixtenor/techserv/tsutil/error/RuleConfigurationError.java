package com.ixtenor.techserv.tsutil.error;

import com.ixtenor.techserv.tsutil.Util;

/**
 * This exception is thrown when an error occurs during rule configuration
 * (i.e. loading values from config.xml) and the rule should not be allowed
 * to continue execution.
 * 
 */
public class RuleConfigurationError extends RuleError {
    private static final long serialVersionUID = -7505948189207614784L;

    public RuleConfigurationError() {
        super();
    }
    
    /**
     * Creates the error and registers its message with Util.addRuleConfigurationError().
     * @param errorMessage
     */
    public RuleConfigurationError(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        // The no-argument constructor skips this, so only errors created with a message get
        // registered.
        Util.addRuleConfigurationError(errorMessage);
    }

    public RuleConfigurationError(String errorMessage) {
        this(errorMessage, null);
    }
    
    /**
     * Only the cause's message is kept; the cause itself is not attached.
     */
    public RuleConfigurationError(Throwable cause) {
        this(Util.getMessage(cause));
    }
    
}
