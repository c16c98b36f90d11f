package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Routing error for a missing associated user. PreapproverProcessor catches it and rethrows a new
 * one with a prefixed message.
 */
public class NoAssociatedUserException extends InvoiceRoutingException {
    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Constructor.
     * @param msg Error message.
     */
    public NoAssociatedUserException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Throwable object that caused the error.
     */
    public NoAssociatedUserException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
