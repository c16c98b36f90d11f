/*
 * Maps the status code text stored on an invoice to one of six statuses, and back to the text
 * through toString. The equals overloads trim the given code and compare it with each constant's
 * text, ignoring case; getStatus checks the constants in declaration order and returns the first
 * match, or null. Codes are display words, some with spaces such as "In Process", so only
 * surrounding whitespace is trimmed and the inner spacing must match.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

/**
 * Enumeration of Tech Suite Invoicing status codes.
 */
public enum InvoiceStatus {
    IMPORTED("Imported"),
    IN_PROCESS("In Process"),
    ON_HOLD("On Hold"),
    PAID("Paid"),
    POSTED("Posted"),
    REJECTED("Rejected");
    
    /**
     * The status text compared against an invoice's status code; it is also what toString returns.
     */
    private String statusCode;
    
    /**
     * Internal constructor
     */
    InvoiceStatus(String code) {
        this.statusCode = code;
    }
    
    @Override
    public String toString() {
        return statusCode;
    }
    
    /**
     * Overloads rather than overrides equals, so an argument typed as Object falls back to the
     * enum's identity equals.
     */
    public boolean equals(String code) {
        code = Util.trimToEmpty(code);
        if ((code != null) && statusCode.equalsIgnoreCase(code)) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean equals(Invoice inv) {
        // A null invoice is never equal to any status.
        if ((inv != null) && equals(inv.getInvoiceStatus_cd())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Find enum value from code
     */
    public static InvoiceStatus getStatus(String code) {
        InvoiceStatus retValue = null;
        Log.beginLibTrace(code);
        try {
            code = Util.trimToEmpty(code);
            for (InvoiceStatus is : InvoiceStatus.values()) {
                // "  on hold " matches ON_HOLD, since the code is trimmed and case is ignored.
                if (is.equals(code)) {
                    retValue = is;
                    break;
                }
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
    
    /**
     * Get invoice's status
     */
    public static InvoiceStatus getStatus(Invoice inv) {
        InvoiceStatus retValue = null;
        if (inv != null) {
            // A null invoice gives null without going through the traced lookup.
            retValue = getStatus(inv.getInvoiceStatus_cd());
        }
        return retValue;
    }
}
