package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.error.RuleError;

/**
 * Common base for the routing exceptions in this package. As a RuleError, it is handled wherever
 * rule errors are caught.
 */
public class InvoiceRoutingException extends RuleError {
    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Constructor.
     * @param msg Error message.
     */
    public InvoiceRoutingException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Throwable object that caused the error.
     */
    public InvoiceRoutingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
