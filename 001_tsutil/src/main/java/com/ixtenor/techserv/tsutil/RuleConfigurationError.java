/*
 * An error type whose message and Throwable constructors also record the failure through
 * Util.addRuleConfigurationError, the Throwable form taking its message from Util.getMessage; the
 * no-argument form records nothing.
 */
package com.ixtenor.techserv.tsutil;

public class RuleConfigurationError extends RuleError
    {
    private static final long serialVersionUID      = -7505948189207614784L;
    
    
    public RuleConfigurationError()
        {
        super();
        }
    
    
    public RuleConfigurationError(String errorMessage)
        {
        super(errorMessage);
        
        Util.addRuleConfigurationError(errorMessage);
        }
    
    
    public RuleConfigurationError(Throwable e)
        {
        super(Util.getMessage(e));

        Util.addRuleConfigurationError(e);
        }
    }
