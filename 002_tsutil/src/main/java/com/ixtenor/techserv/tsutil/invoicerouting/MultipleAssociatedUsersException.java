package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Routing error for more than one associated user. PreapproverProcessor catches it and rethrows a
 * new one with a prefixed message.
 */
public class MultipleAssociatedUsersException extends InvoiceRoutingException  {
    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Constructor.
     * @param msg Error message.
     */
    public MultipleAssociatedUsersException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * @param msg Error message.
     * @param cause Throwable object that caused the error.
     */
    public MultipleAssociatedUsersException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
