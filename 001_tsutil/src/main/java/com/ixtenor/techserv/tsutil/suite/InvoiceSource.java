/*
 * Maps the import source code stored on an invoice to one of five named sources, and back to the
 * code through toString. The equals overloads trim the given code and compare it with each
 * constant's code, ignoring case; getSource checks the constants in declaration order and returns
 * the first match, or null if none matches. MANUAL_ENTRY has the empty code, so any input that
 * trims to an empty string resolves to it rather than to null.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

/**
 * Enumeration of all Tech Suite invoice sources.
 */
public enum InvoiceSource {
    MANUAL_ENTRY(""),
    MANUAL_IMPORT("M"),
    EMAIL("E"),
    CORRIDOR("W"),
    COLLABORATI("C");
    
    /**
     * The code compared against an invoice's import source; it is also the value toString returns.
     */
    private String importSource;
    
    /**
     * Internal constructor
     */
    InvoiceSource(String code) {
        importSource = code;
    }
    
    /**
     * To string method
     */
    @Override
    public String toString() {
        return importSource;
    }
    
    /**
     * Check for text
     */
    public boolean equals(String code) {
        // Overloads equals and does not override it: a call whose argument is typed as Object
        // still uses the enum's identity equals.
        code = Util.trimToEmpty(code);
        return importSource.equalsIgnoreCase(code);
    }
    
    /**
     * Check for invoice source
     */
    public boolean equals(Invoice inv) {
        // A null invoice is never equal to any source.
        if ((inv != null) && equals(inv.getImportSource())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Get source for static text
     */
    public static InvoiceSource getSource(String code) {
        InvoiceSource retValue = null;
        Log.beginLibTrace(code);
        try {
            code = Util.trimToEmpty(code);
            for (InvoiceSource is : InvoiceSource.values()) {
                // Uses the String overload, so matching ignores case: " e " finds EMAIL.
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
     * Get source for an invoice
     */
    public static InvoiceSource getSource(Invoice inv) {
        InvoiceSource retValue = null;
        if (inv != null) {
            // A null invoice gives null without logging, while a non-null one goes through the
            // traced lookup above.
            retValue = getSource(inv.getImportSource());
        }
        return retValue;
    }
}
