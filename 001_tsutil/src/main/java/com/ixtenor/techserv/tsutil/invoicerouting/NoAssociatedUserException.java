package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Raised when a person has no active user login, so no login can act for them.
 */
public class NoAssociatedUserException extends InvoiceRoutingException {

    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Instantiates a new no associated user exception.
     */
    public NoAssociatedUserException() {
    }

    /**
     * <p>Constructor for NoAssociatedUserException.</p>
     *
     * @param msg a {@link java.lang.String} object.
     */
    public NoAssociatedUserException(String msg) {
        super(msg);
    }

}
