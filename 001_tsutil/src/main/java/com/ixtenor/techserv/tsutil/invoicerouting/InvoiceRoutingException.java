package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.RuleError;

/**
 * 
 * This is a base class for throwable objects related to invoice routing.
 */
public class InvoiceRoutingException extends RuleError {

    /**
     * Catching this type catches every routing exception here: NoApprover, NoAssociatedUser,
     * MultipleAssociatedUsers and NoRouting.
     */
    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Instantiates a new invoice routing exception.
     */
    public InvoiceRoutingException() {

    }

    /**
     * Instantiates a new invoice routing exception.
     * 
     * @param msg
     *            the error message
     */
    public InvoiceRoutingException(String msg) {
        super(msg);
    }

}
