/*
 * Fills invoice-related tokens from a StdPaidInvoiceBase, so messages about a payment can name the
 * invoice, the payment details and the payment file.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.InvoiceTokenReplacer;

public class StdPaidInvoiceTokenReplacer extends InvoiceTokenReplacer {

    private static final String internalInvoiceNumberToken = "InternalInvoiceNumber";
    private static final String vendorNumberToken          = "VendorNumber";
    private static final String paymentFileNameToken       = "PaymentFileName";

    private static final String[] tokens = { internalInvoiceNumberToken, vendorNumberToken, paymentFileNameToken };

    /**
     * InvoiceId comes from the matched invoice when validation found one. Otherwise it is the
     * number parsed from Invoice_ID, which is null if that text did not parse. Failing both, it is
     * text built from the two numbers, such as "A-17 for vendor number V9".
     */
    public StdPaidInvoiceTokenReplacer(StdPaidInvoiceBase paidInvoice) throws Exception {
        if (paidInvoice.getMatchedInvoice() != null) {
            setInvoice(paidInvoice.getMatchedInvoice().getInvoice_id());
        } else if (!Util.isEmpty(paidInvoice.getInvoiceId())) {
            putIntegerValue("InvoiceId", paidInvoice.getInvoiceIdValue());
        } else {
            putStringValue("InvoiceId", paidInvoice.getInternalInvoiceNumber() + " for vendor number " + paidInvoice.getVendorNumber());
        }
        registerTokens(tokens);
        putStringValue(internalInvoiceNumberToken, paidInvoice.getInternalInvoiceNumber());
        putStringValue(vendorNumberToken, paidInvoice.getVendorNumber());
        putDecimalValue("PaymentAmount", paidInvoice.getPaymentAmountValue());
        putDateValue("PaymentDate", paidInvoice.getPaymentDateValue());
        putStringValue("PaymentMethod", paidInvoice.getPaymentMethod());
        putStringValue("CheckNumber", paidInvoice.getCheckNumber());
        putStringValue(paymentFileNameToken, paidInvoice.getPaymentFile().getName());
    }

}
