package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Routing error subtype. A handler that catches InvoiceRoutingException also catches this one.
 */
public class NoRoutingException extends InvoiceRoutingException {
    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Constructor.
     * @param msg Error message.
     */
    public NoRoutingException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Throwable object that caused the error.
     */
    public NoRoutingException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
