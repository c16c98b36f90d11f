package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Routing error subtype. A handler that catches InvoiceRoutingException also catches this one.
 */
public class NoApproverException extends InvoiceRoutingException {
    private static final long serialVersionUID = 806356741260036793L;

    /**
     * Constructor.
     * @param msg Error message.
     */
    public NoApproverException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Throwable object that caused the error.
     */
    public NoApproverException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
