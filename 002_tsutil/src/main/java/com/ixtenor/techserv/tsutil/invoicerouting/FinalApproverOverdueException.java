package com.ixtenor.techserv.tsutil.invoicerouting;

/**
 * Routing error that also carries the id of the approval it concerns. Callers can read that id
 * back through getApprovalId().
 */
public class FinalApproverOverdueException extends InvoiceRoutingException {
    private static final long serialVersionUID = -5494307206979056376L;

    private Integer approvalId;

    /**
     * Constructor.
     * @param approvalId Approval Id
     * @param msg Error message.
     * @param cause Throwable object that caused the error.
     */
    public FinalApproverOverdueException(Integer approvalId, String msg, Throwable cause) {
        super(msg, cause);
        this.setApprovalId(approvalId);
    }

    /**
     * Constructor.
     * @param approvalId Approval Id
     * @param msg Error message.
     */
    public FinalApproverOverdueException(Integer approvalId, String msg) {
        // Delegates with a null cause, so both constructors set the approval id through the same
        // path.
        this(approvalId, msg, null);
    }

    /**
     * @return the approvalId
     */
    public Integer getApprovalId() {
        return approvalId;
    }

    /**
     * @param approvalId the approvalId to set
     */
    public void setApprovalId(Integer approvalId) {
        this.approvalId = approvalId;
    }
}
