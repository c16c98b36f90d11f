package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Subtype of InvoiceRoutingException that adds no state beyond the message.
 */
public class NoRoutingException extends InvoiceRoutingException {

    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Instantiates a new no routing exception.
     */
    public NoRoutingException() {
    }

    /**
     * <p>Constructor for NoRoutingException.</p>
     *
     * @param msg a {@link java.lang.String} object.
     */
    public NoRoutingException(String msg) {
        super(msg);
    }

}
