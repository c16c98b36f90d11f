/*
 * Error type the import and export processors throw when creating or running the importer, or when
 * fetching the next invoice id to export.
 */
package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.techserv.tsutil.error.RuleError;

public class APStandardException extends RuleError {
    private static final long serialVersionUID = -7957955423611655331L;

    public APStandardException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Keeps the original exception as the cause, so a wrapped failure such as "Payment file import
     * failed." still carries the underlying error.
     */
    public APStandardException(String message, Throwable cause) {
        super(message, cause);
    }

    public APStandardException(Throwable cause) {
        super(cause);
    }
}
