/*
 * Checks one paid-invoice record read from XML and fills in derived values that a token replacer
 * reads later. validate runs the steps in a fixed order: find exactly one matching invoice, parse
 * the payment date, then parse the payment amount and compare it with the matched invoice's
 * amount. It then cuts the payment method and check number down to their maximum lengths. Each
 * step records problems through addError instead of throwing, so later steps still run after an
 * earlier one fails. Subclasses supply the message enum constants and their text.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.suite.InvoiceUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * MSG is the subclass's message enum; each abstract error method maps one failure case to one of
 * its constants.
 */
public abstract class StdPaidInvoiceBase<MSG extends Enum<MSG>> extends APImportObject<StdPaidInvoiceTokenReplacer, MSG> {

    // Populated from XML
    @XStreamAlias("Invoice_ID")
    private String invoiceIdString;
    @XStreamAlias("VendorNumber")
    private String vendorNumber;
    @XStreamAlias("InternalInvoiceNumber")
    private String internalInvoiceNumber;
    @XStreamAlias("PaymentAmount")
    private String paymentAmount;
    @XStreamAlias("PaymentDate")
    private String paymentDate;
    @XStreamAlias("PaymentMethod")
    private String paymentMethod;
    @XStreamAlias("CheckNumber")
    private String checkNumber;

    // Validation results
    private BigDecimal paymentAmountValue;
    /**
     * Stays null when the payment date is empty or does not parse.
     */
    private Date paymentDateValue;
    /**
     * Set only when exactly one invoice matched; validatePaymentAmount and the token replacer both
     * branch on it being null.
     */
    private Invoice matchedInvoice;
    /**
     * Stays false when no invoice matched or the amount is missing or invalid.
     */
    private boolean paidInFull;

    protected abstract MSG errorInvalidInvoiceId();
    protected abstract MSG errorNoMatchingInvoice();
    protected abstract MSG errorMultipleMatchingInvoices();
    protected abstract MSG errorInvalidPaymentDate();
    protected abstract MSG errorMissingPaymentAmount();
    protected abstract MSG errorInvalidPaymentAmount();
    /**
     * Turns a constant into the text that addError(MSG) records.
     */
    protected abstract String message(MSG msg);

    @Override
    public void validate() {
        Log.beginLibTrace();
        Log.debug("Validating: " + this);
        try {
            // findMatchingInvoice must run before validatePaymentAmount, because the paid-in-full
            // check needs the matched invoice.
            findMatchingInvoice();
            validatePaymentDate();
            validatePaymentAmount();
            validatePaymentMethod();
            validateCheckNumber();
        } catch (Exception e) {
            // Any unexpected exception is recorded as an error rather than propagated to the
            // caller.
            addError(e);
        } finally {
            Log.endLibTrace();
        }
    }

    protected void findMatchingInvoice() {
        Log.beginLibTrace();
        try {
            Collection<Invoice> matches = new ArrayList<Invoice>();
            // Invoice id takes precedence: when it is set, the internal and vendor numbers are
            // never used, even if the id is invalid. For example, id "abc" with both numbers set
            // records an invalid-id error and then a no-match error, because matches stays empty.
            if (!Util.isEmpty(invoiceIdString)) {
                // Try Invoice Id first, if set
                Log.debug("Invoice ID is set and will be used to locate invoice.");
                if (Util.isPositiveInteger(invoiceIdString)) {
                    try {
                        Integer invoiceId = Convert.toInteger(invoiceIdString);
                        Invoice match = dbMgr().retrieveInvoiceByInvoiceId(invoiceId);
                        if (match != null) {
                            Log.debug("Matching invoice found for id: " + invoiceId);
                            matches.add(match);
                        } else {
                            Log.debug("No matching invoice found for id: " + invoiceId);
                        }
                    } catch (RuleError err) {
                        // Should not ever get here because we just checked for an integer above
                        addError(errorInvalidInvoiceId());
                    }
                } else {
                    Log.debug("Invoice Id is not a valid positive integer: " + invoiceIdString);
                    addError(errorInvalidInvoiceId());
                }
            } else if (!Util.isEmpty(internalInvoiceNumber) && !Util.isEmpty(vendorNumber)) {
                // Try Invoice number and Vendor number, if set
                Log.debug("Invoice Id is not set, but Internal Invoice Number and Vendor Number are set and will be used to locate invoice.");
                // Replaces the empty list with the query result, which may hold several invoices.
                // If neither the id nor both numbers are set, matches stays empty.
                matches = dbMgr().retrieveInvoicesByInvoiceAndVendorNumbers(internalInvoiceNumber, vendorNumber);
            }
            // Make sure exactly one invoice was found in either case
            Invoice found = null;
            // Both lookup paths end here, so an empty result from any path, including an invalid
            // id, is reported as no match.
            if (matches.size() == 0) {
                Log.debug("No matching invoice found");
                addError(errorNoMatchingInvoice());
            } else if (matches.size() > 1) {
                Log.debug("Multiple matching invoices found");
                addError(errorMultipleMatchingInvoices());
            } else {
                // Reached only when the size is exactly one.
                found = matches.iterator().next();
            }
            // Save the invoice if found
            if (found != null) {
                setMatchedInvoice(found);
                Log.debug("Unique matching invoice found: id = " + getMatchedInvoice().getInvoice_id());
            }
        } catch (Exception e) {
            addError(e);
        } finally {
            Log.endLibTrace();
        }
    }

    protected void validatePaymentDate() {
        Log.beginLibTrace();
        try {
            // If present, verify date format
            if (!Util.isEmpty(paymentDate)) {
                Log.debug("Payment Date is populated: " + paymentDate);
                try {
                    // Any Throwable from parsing counts as an invalid date, and paymentDateValue
                    // then stays null.
                    Date date = Dates.parseDate(paymentDate, dateFormatPaymentFiles());
                    Log.debug("Payment Date is populated and is a valid date: " + paymentDate);
                    setPaymentDateValue(date);
                } catch (Throwable t) {
                    Log.debug("Payment Date is populated, but is not a valid date: " + paymentDate);
                    addError(errorInvalidPaymentDate());
                }
            } else {
                Log.debug("Payment Date is not populated");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    protected void validatePaymentAmount() {
        Log.beginLibTrace();
        try {

            // Amount is the only required field; date, method and check number may all be empty.
            if (Util.isEmpty(paymentAmount)) {
                Log.debug("Payment Amount not populated");
                addError(errorMissingPaymentAmount());
            } else if (!Util.isDecimal(paymentAmount)) {
                Log.debug("Payment Amount is populated but is not a valid decimal number: " + paymentAmount);
                addError(errorInvalidPaymentAmount());
            } else {
                Log.debug("Payment Amount is a valid decimal number: " + paymentAmount);
                BigDecimal amount = Convert.toBigDecimal(paymentAmount);
                // The parsed amount is stored even when no invoice matched, so the token replacer
                // still gets it.
                setPaymentAmountValue(amount);
                if (getMatchedInvoice() != null) {
                    BigDecimal invoiceAmount = Convert.toBigDecimal(getMatchedInvoice().getInvoiceAmount());
                    // compareTo ignores scale, so an amount of 100.0 equals an invoice amount of
                    // 100.00, where BigDecimal.equals would not.
                    if (amount.compareTo(invoiceAmount) == 0) {
                        setPaidInFull(true);
                        Log.debug("Payment Amount (" + amount + ") exactly equals invoice amount (" + invoiceAmount + "). Invoice will be marked Paid in Full.");
                    } else {
                        setPaidInFull(false);
                        Log.debug("Payment Amount (" + amount + ") does not exactly equal invoice amount (" + invoiceAmount + "). Invoice will not be marked Paid in Full.");
                    }
                } else {
                    Log.debug("No invoice found. Cannot determine Paid in Full status");
                }
            }

        } finally {
            Log.endLibTrace();
        }
    }

    protected void validatePaymentMethod() {
        Log.beginLibTrace();
        try {
            if (!Util.isEmpty(paymentMethod)) {
                Log.debug("Payment Method is populated: " + paymentMethod);
                // Truncate if necessary
                int len = InvoiceUtil.maxPaymentMethodLength();
                // Truncation overwrites the field, so getPaymentMethod returns the shortened value
                // afterwards. With a limit of 10, a 12-character value keeps its first 10
                // characters.
                if (paymentMethod.length() > len) {
                    Log.debug("Payment Method will be truncated to " + len + " characters.");
                    paymentMethod = paymentMethod.substring(0, len);
                } else {
                    Log.debug("Payment Method will not be truncated");
                }
            } else {
                Log.debug("Payment Method is not populated");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    protected void validateCheckNumber() {
        Log.beginLibTrace();
        try {
            if (!Util.isEmpty(checkNumber)) {
                Log.debug("Check Number is populated: " + checkNumber);
                // Truncate if necessary
                int len = InvoiceUtil.maxCheckNumberLength();
                // Same in-place truncation as the payment method, so getCheckNumber returns the
                // cut value.
                if (checkNumber.length() > len) {
                    Log.debug("Check number will be truncated to " + len + " characters.");
                    checkNumber = checkNumber.substring(0, len);
                } else {
                    Log.debug("Check number will not be truncated");
                }
            } else {
                Log.debug("Check Number is not populated");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    @Override
    public StdPaidInvoiceTokenReplacer getTokenReplacer() throws Exception {
        // Builds a fresh replacer from the current values, so it reflects validation only when
        // called after validate.
        return new StdPaidInvoiceTokenReplacer(this);
    }

    public String getInvoiceIdString() {
        return invoiceIdString;
    }

    public String getVendorNumber() {
        return vendorNumber;
    }

    public String getInternalInvoiceNumber() {
        return internalInvoiceNumber;
    }

    @Override
    public String getPaymentAmount() {
        return paymentAmount;
    }

    @Override
    public String getPaymentDate() {
        return paymentDate;
    }

    @Override
    public String getPaymentMethod() {
        return paymentMethod;
    }

    @Override
    public String getCheckNumber() {
        return checkNumber;
    }

    public BigDecimal getPaymentAmountValue() {
        return paymentAmountValue;
    }

    public void setPaymentAmountValue(BigDecimal paymentAmountValue) {
        this.paymentAmountValue = paymentAmountValue;
    }

    public Date getPaymentDateValue() {
        return paymentDateValue;
    }

    public void setPaymentDateValue(Date paymentDateValue) {
        this.paymentDateValue = paymentDateValue;
    }

    @Override
    public Invoice getMatchedInvoice() {
        return matchedInvoice;
    }

    public void setMatchedInvoice(Invoice matchedInvoice) {
        this.matchedInvoice = matchedInvoice;
    }

    @Override
    public boolean isPaidInFull() {
        return paidInFull;
    }

    public void setPaidInFull(boolean paidInFull) {
        this.paidInFull = paidInFull;
    }

    public File getPaymentFile() throws Exception {
        // Assumes the processor is an APPaymentImporter; any other processor type raises a
        // ClassCastException here.
        return ((APPaymentImporter) getProcessor()).getCurrentFile();
    }

    private APDatabaseManager dbMgr() {
        return getProcessor().databaseMgr();
    }

    private String dateFormatPaymentFiles() {
        // Pattern that validatePaymentDate uses to parse the payment date text.
        return "MM/dd/yyyy";
    }

    @Override
    protected void addError(MSG msg) {
        try {
            if (msg != null) {
                String message = message(msg);
                Log.debug("Adding error: \"" + message + "\"");
                addError(message);
            }
        } catch (Exception e) {
            addError(e);
        }
    }

    @Override
    public String toString() {
        // Used by validate's debug log to show the raw XML values and the paid-in-full flag.
        return "StdInvoiceBase [invoiceId=" + invoiceIdString + ", vendorNumber=" + vendorNumber + ", internalInvoiceNumber=" + internalInvoiceNumber +
            ", paymentAmount=" + paymentAmount + ", paymentDate=" + paymentDate +
            ", paymentMethod=" + paymentMethod + ", checkNumber=" + checkNumber +
            ", paidInFull=" + paidInFull + "]";
    }

}
