package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * This exception signals that a request was made to add a non-existent
 * approver to an invoice.
 * 
 */
public class NoApproverException extends InvoiceRoutingException {

    private static final long serialVersionUID = 806356741260036793L;

    /**
     * Instantiates a new no approver exception.
     */
    public NoApproverException() {
    }

    /**
     * <p>Constructor for NoApproverException.</p>
     *
     * @param msg a {@link java.lang.String} object.
     */
    public NoApproverException(String msg) {
        // The message passes unchanged through InvoiceRoutingException to RuleError.
        super(msg);
    }

}
