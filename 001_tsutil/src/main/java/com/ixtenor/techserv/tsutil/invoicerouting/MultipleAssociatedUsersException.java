package com.ixtenor.techserv.tsutil.invoicerouting;

import java.util.Collection;

/**
 * Raised when one person has several active user logins and no single one can be chosen.
 */
public class MultipleAssociatedUsersException extends InvoiceRoutingException {

    private static final long serialVersionUID = -1917478741889910993L;

    /**
     * Null unless set; PreapproverProcessor fills it with the conflicting logins.
     */
    private Collection<String> loginNames;

    /**
     * Instantiates a new multiple associated users exception.
     * 
     */
    public MultipleAssociatedUsersException() {
    }

    /**
     * Instantiates a new multiple associated users exception.
     * 
     * @param msg
     *            the error message
     */
    public MultipleAssociatedUsersException(String msg) {
        super(msg);
    }

    public Collection<String> getLoginNames() {
        return loginNames;
    }

    public void setLoginNames(Collection<String> loginNames) {
        this.loginNames = loginNames;
    }

}
