package com.ixtenor.techserv.tsutil.error;

/**
 * This exception is thrown purely to get information out of a method. Just like the use of check boxes
 * on input screens the use of this type of exception can quickly become confusing. In general try to
 * keep the number of possible exception returns to a minimum with the exception of
 * carefully managed cases.
 * 
 */
public class RuleInfo extends RuleException {
    private static final long serialVersionUID = 1220329746495614985L;
    
    /**
     * Extends RuleException rather than RuleError, so handlers that catch RuleError let these
     * pass, keeping information apart from failures.
     */
    public RuleInfo() {
        this(null);
    }

    public RuleInfo(String msg) {
        super(msg);
    }
}
