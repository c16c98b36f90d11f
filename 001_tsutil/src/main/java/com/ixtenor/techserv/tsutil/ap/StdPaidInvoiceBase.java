/*
 * Holds one paid-invoice record read from a payment file, with its raw text fields bound through
 * XStream aliases, and checks it against the database. validate runs its steps in a fixed order:
 * find the matching invoice, parse the date, parse the amount and compare it with the invoice,
 * then truncate the payment method and check number. Problems are recorded as error messages built
 * from subclass-supplied enum constants rather than thrown, so one bad field does not stop the
 * other fields being checked. The parsed values and the matched invoice then feed the token
 * replacer.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public abstract class StdPaidInvoiceBase extends APImportObject {

    @XStreamAlias("Invoice_ID") private String invoiceId;
    @XStreamAlias("VendorNumber") private String vendorNumber;
    @XStreamAlias("InternalInvoiceNumber") private String internalInvoiceNumber;
    @XStreamAlias("PaymentAmount") private String paymentAmount;
    @XStreamAlias("PaymentDate") private String paymentDate;
    @XStreamAlias("PaymentMethod") private String paymentMethod;
    @XStreamAlias("CheckNumber") private String checkNumber;

    /**
     * Parsed forms of the raw fields, filled in by validation; each stays null, or paidInFull
     * false, when its source field is missing or invalid.
     */
    private Integer invoiceIdValue;
    private BigDecimal paymentAmountValue;
    private Date paymentDateValue;
    private Invoice matchedInvoice;
    private boolean paidInFull;

    /* messages */

    abstract protected Enum errorInvalidInvoiceId();

    abstract protected Enum errorNoMatchingInvoice();

    abstract protected Enum errorMultipleMatchingInvoices();

    abstract protected Enum errorInvalidPaymentDate();

    abstract protected Enum errorMissingPaymentAmount();

    abstract protected Enum errorInvalidPaymentAmount();

    /* done with messages */

    @Override
    public void validate() {
        Log.beginLibTrace();
        Log.debug("Validating: " + this);
        try {
            // Order matters: validatePaymentAmount needs the invoice found here to decide
            // paidInFull. An exception escaping any step skips the steps after it and is added as
            // an error.
            findMatchingInvoice();
            validatePaymentDate();
            validatePaymentAmount();
            validatePaymentMethod();
            validateCheckNumber();
        } catch (Exception e) {
            addError(e);
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Looks the invoice up by Invoice_ID when that is set, otherwise by internal invoice number
     * plus vendor number when both are set, and requires exactly one match. With neither key set
     * the candidate list stays empty, so the record gets the no-matching-invoice error.
     */
    protected void findMatchingInvoice() {
        Log.beginLibTrace();
        try {
            Collection<Invoice> matchingInvoices = new ArrayList<Invoice>();
            if (!Util.isEmpty(invoiceId)) {
                Log.debug("Invoice ID is set and will be used to locate invoice.");
                // An ID rejected here gets the invalid-ID error and then, because the list stays
                // empty, the no-match error as well.
                if (Util.isPositiveInteger(invoiceId)) {
                    try {
                        setInvoiceIdValue(Convert.toInteger(invoiceId));
                        Invoice invoice = dbMgr().findInvoiceByInvoiceId(getInvoiceIdValue());
                        if (invoice != null) {
                            Log.debug("Matching invoice found for id: " + getInvoiceIdValue());
                            matchingInvoices.add(invoice);
                        } else {
                            Log.debug("No matching invoice found for id: " + getInvoiceIdValue());
                        }
                    } catch (RuleError err) {
                        addError(errorInvalidInvoiceId());
                    }
                } else {
                    Log.debug("Invoice Id is not a valid positive integer: " + invoiceId);
                    addError(errorInvalidInvoiceId());
                }
            } else if (!Util.isEmpty(internalInvoiceNumber) && !Util.isEmpty(vendorNumber)) {
                Log.debug("Invoice Id is not set, but Internal Invoice Number and Vendor Number are set and will be used to locate invoice.");
                matchingInvoices = dbMgr().findInvoicesByInvoiceAndVendorNumbers(internalInvoiceNumber, vendorNumber);
            }
            Invoice matchingInvoice = null;
            // Two or more matches, which only the invoice/vendor number lookup can produce, are
            // rejected rather than picking one.
            if (matchingInvoices.size() == 0) {
                Log.debug("No matching invoice found");
                addError(errorNoMatchingInvoice());
            } else if (matchingInvoices.size() > 1) {
                Log.debug("Multiple matching invoices found");
                addError(errorMultipleMatchingInvoices());
            } else {
                matchingInvoice = matchingInvoices.iterator().next();
            }
            if (matchingInvoice != null) {
                setMatchedInvoice(matchingInvoice);
                Log.debug("Unique matching invoice found: id = " + getMatchedInvoice().getInvoice_id());
            }
        } catch (Exception e) {
            addError(e);
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * A blank date is accepted without error and leaves paymentDateValue null. A set date must
     * parse with the pattern from dateFormatPaymentFiles, and any throwable from parsing becomes
     * the invalid-date error.
     */
    protected void validatePaymentDate() {
        Log.beginLibTrace();
        try {
            Date parsedDate;
            if (!Util.isEmpty(paymentDate)) {
                Log.debug("Payment Date is populated: " + paymentDate);
                try {
                    parsedDate = Dates.parseDate(paymentDate, dateFormatPaymentFiles());
                    Log.debug("Payment Date is populated and is a valid date: " + paymentDate);
                    setPaymentDateValue(parsedDate);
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

    /**
     * The amount is required. paidInFull comes from compareTo, which ignores scale: "100.0"
     * against an invoice amount of 100.00 gives 0 and marks it paid in full, while 99.99 sets it
     * false. When no invoice matched, paidInFull is left unchanged. A conversion exception is not
     * caught here and reaches validate, which skips the remaining steps.
     */
    protected void validatePaymentAmount() {
        Log.beginLibTrace();
        try {
            if (Util.isEmpty(paymentAmount)) {
                Log.debug("Payment Amount not populated");
                addError(errorMissingPaymentAmount());
            } else if (!Util.isDecimal(paymentAmount)) {
                Log.debug("Payment Amount is populated but is not a valid decimal number: " + paymentAmount);
                addError(errorInvalidPaymentAmount());
            } else {
                Log.debug("Payment Amount is a valid decimal number: " + paymentAmount);
                BigDecimal paidAmount = Convert.toBigDecimal(paymentAmount);
                setPaymentAmountValue(paidAmount);
                if (getMatchedInvoice() != null) {
                    BigDecimal invoiceAmount = Convert.toBigDecimal(getMatchedInvoice().getInvoiceAmount());
                    if (paidAmount.compareTo(invoiceAmount) == 0) {
                        setPaidInFull(true);
                        Log.debug("Payment Amount (" + paidAmount + ") exactly equals invoice amount (" + invoiceAmount + "). Invoice will be marked Paid in Full.");
                    } else {
                        setPaidInFull(false);
                        Log.debug("Payment Amount (" + paidAmount + ") does not exactly equal invoice amount (" + invoiceAmount + "). Invoice will not be marked Paid in Full.");
                    }
                } else {
                    Log.debug("No invoice found. Cannot determine Paid in Full status");
                }
            }
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Overlong values are cut, not rejected. With the default limit of 40, a 45-character method
     * keeps its first 40 characters and no error is added. The raw field is overwritten, so the
     * getter and the token replacer see the truncated text.
     */
    protected void validatePaymentMethod() {
        Log.beginLibTrace();
        try {
            if (!Util.isEmpty(paymentMethod)) {
                Log.debug("Payment Method is populated: " + paymentMethod);
                int maxLength = maxPaymentMethodLength().intValue();
                if (paymentMethod.length() > maxLength) {
                    Log.debug("Payment Method will be truncated to " + maxLength + " characters.");
                    paymentMethod = paymentMethod.substring(0, maxLength);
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

    /**
     * Same truncation as the payment method, with a default limit of 20 characters.
     */
    protected void validateCheckNumber() {
        Log.beginLibTrace();
        try {
            if (!Util.isEmpty(checkNumber)) {
                Log.debug("Check Number is populated: " + checkNumber);
                int maxLength = maxCheckNumberLength().intValue();
                if (checkNumber.length() > maxLength) {
                    Log.debug("Check number will be truncated to " + maxLength + " characters.");
                    checkNumber = checkNumber.substring(0, maxLength);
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
    public BaseTokenReplacer getTokenReplacer() throws Exception {
        // Builds a new replacer from the current field values on each call, so it carries parsed
        // and matched data only after validate has run.
        return new StdPaidInvoiceTokenReplacer(this);
    }

    /* getters and setters */

    public String getInvoiceId() {
        return invoiceId;
    }

    protected Integer getInvoiceIdValue() {
        return invoiceIdValue;
    }

    protected void setInvoiceIdValue(Integer invoiceIdValue) {
        this.invoiceIdValue = invoiceIdValue;
    }

    public String getVendorNumber() {
        return vendorNumber;
    }

    public String getInternalInvoiceNumber() {
        return internalInvoiceNumber;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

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

    public Invoice getMatchedInvoice() {
        return matchedInvoice;
    }

    public void setMatchedInvoice(Invoice matchedInvoice) {
        this.matchedInvoice = matchedInvoice;
    }

    public boolean isPaidInFull() {
        return paidInFull;
    }

    public void setPaidInFull(boolean paidInFull) {
        this.paidInFull = paidInFull;
    }

    /**
     * Gets the file from the importer's current file; the cast fails unless this record's
     * processor is an APPaymentImporter.
     */
    public File getPaymentFile() throws Exception {
        return ((APPaymentImporter<?>)getProcessor()).getCurrentFile();
    }

    /* protected utility methods to extend as needed for reuse */

    protected Integer maxCheckNumberLength() {
        return 20;
    }

    /**
     * Limit used by validatePaymentMethod; override to change it.
     */
    protected Integer maxPaymentMethodLength() {
        return 40;
    }

    /* private utility methods */

    private APDatabaseManager dbMgr() {
        return getProcessor().databaseMgr();
    }

    /**
     * Fixed pattern passed to Dates.parseDate for PaymentDate; because it is private, subclasses
     * cannot change it.
     */
    private String dateFormatPaymentFiles() {
        return "MM/dd/yyyy";
    }

    /**
     * A null cause adds nothing; if building the message text throws, that exception is added as
     * the error instead.
     */
    private void addError(Enum cause) {
        try {
            if (cause != null) {
                String msg = message(cause);
                Log.debug("Adding error: \"" + msg + "\"");
                addError(msg);
            }
        } catch (Exception e) {
            addError(e);
        }
    }

    /**
     * Turns one of the error enum constants above into the message text stored as the error.
     */
    protected abstract String message(Enum currentError);

    /* done with utility methods */

    @Override
    public String toString() {
        // Shows the raw fields and paidInFull only, not the parsed values or the matched invoice.
        return "StdInvoiceBase [invoiceId=" + invoiceId + ", vendorNumber=" + vendorNumber + ", internalInvoiceNumber=" + internalInvoiceNumber + ", paymentAmount=" + paymentAmount + ", paymentDate=" + paymentDate
                + ", paymentMethod=" + paymentMethod + ", checkNumber=" + checkNumber + ", paidInFull=" + paidInFull + "]";
    }

}
