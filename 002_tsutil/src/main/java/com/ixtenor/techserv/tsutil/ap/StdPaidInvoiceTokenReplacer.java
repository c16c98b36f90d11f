/*
 * Builds the token values for messages about one paid-invoice record. It combines the standard
 * invoice tokens with the internal invoice number, vendor number and payment file name, plus the
 * payment fields taken from the validated record.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.InvoiceTokenReplacer;

public class StdPaidInvoiceTokenReplacer extends InvoiceTokenReplacer {

    public static final String internalInvoiceNumberToken = "InternalInvoiceNumber";
    public static final String vendorNumberToken = "VendorNumber";
    public static final String paymentFileNameToken = "PaymentFileName";

    private final String[] tokens = new String[] {
        internalInvoiceNumberToken,
        vendorNumberToken,
        paymentFileNameToken
    };

    public StdPaidInvoiceTokenReplacer(StdPaidInvoiceBase invc) throws Exception {

        // Start with the standard suite invoice tokens
        if (invc.getMatchedInvoice() != null) {
            // With a matched invoice, the standard tokens come from its id. Otherwise InvoiceId
            // shows the raw id, or text such as "A12 for vendor number V7".
            setInvoice(invc.getMatchedInvoice().getInvoice_id());
        } else if (!Util.isEmpty(invc.getInvoiceIdString())) {
            putStringValue("InvoiceId", invc.getInvoiceIdString());
        } else {
            putStringValue("InvoiceId", invc.getInternalInvoiceNumber() + " for vendor number " + invc.getVendorNumber());
        }

        registerTokens(tokens);

        putStringValue(internalInvoiceNumberToken, invc.getInternalInvoiceNumber());
        putStringValue(vendorNumberToken, invc.getVendorNumber());
        // Amount and date use the parsed values, not the raw strings, so they are null when
        // parsing failed or was skipped.
        putDecimalValue("PaymentAmount", invc.getPaymentAmountValue());
        putDateValue("PaymentDate", invc.getPaymentDateValue());
        putStringValue("PaymentMethod", invc.getPaymentMethod());
        putStringValue("CheckNumber", invc.getCheckNumber());
        // The file name comes from the importer's current file through getPaymentFile.
        putStringValue(paymentFileNameToken, invc.getPaymentFile().getName());
    }
}
