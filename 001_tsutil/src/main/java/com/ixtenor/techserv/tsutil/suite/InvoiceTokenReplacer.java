/*
 * Fills a token-to-value table with one invoice's fields so that a template, like the one built in
 * main, can have its tokens replaced through the inherited replaceTokens. The constructors
 * register every token name, pair AdjustedBaseAmount with InvoiceAmount as an alias, and then
 * optionally load an invoice. The id path reads selected invoice fields from the database through
 * retrieveInvoice and hands the result to setInvoice(Invoice). That method calls one typed setter
 * per token, and each setter picks string, integer, date, decimal or currency formatting from the
 * base class. When the invoice carries no vendor object, the vendor name comes from a direct query
 * on the Entity table.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Expr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.SearchCondition;

import java.util.Date;

/**
 * Each public setter writes exactly one token, so a caller can override single values after an
 * invoice has been loaded.
 */
public class InvoiceTokenReplacer extends BaseTokenReplacer
{
    /////// Token names
    public static final String invoiceIdToken = "InvoiceId";
    public static final String invoiceStatusToken = "InvoiceStatus";
    public static final String ourInvoiceNumberToken = "OurInvoiceNumber";
    public static final String invoiceNumberToken = "InvoiceNumber";
    public static final String internalInvoiceToken = "InternalInvoice";
    public static final String serviceStartDateToken = "ServiceStartDate";
    public static final String serviceEndDateToken = "ServiceEndDate";
    public static final String invoiceDateToken = "InvoiceDate";
    public static final String receivedDateToken = "ReceivedDate";
    public static final String currencyCodeToken = "CurrencyCode";
    public static final String conversionRateToken = "ConversionRate";
    public static final String originalAmountToken = "OriginalAmount";
    public static final String adjustedBilledAmountToken = "AdjustedBilledAmount";
    public static final String invoiceAmountToken = "InvoiceAmount";
    public static final String taxBilledAmountToken = "TaxBilledAmount";
    public static final String discountPercentToken = "DiscountPercent";
    public static final String discountAmountToken = "DiscountAmount";
    public static final String adjustmentAmountToken = "AdjustmentAmount";
    public static final String paymentMethodToken = "PaymentMethod";
    public static final String paymentDateToken = "PaymentDate";
    public static final String checkNumberToken = "CheckNumber";
    public static final String paymentAmountToken = "PaymentAmount";
    public static final String onHoldDateToken = "OnHoldDate";
    public static final String postedDateToken = "PostedDate";
    public static final String createdDateToken = "CreatedDate";
    public static final String vendorNameToken = "VendorName";
    public static final String invoiceCommentsToken = "InvoiceComments";
    public static final String invoiceLinkToken = "InvoiceLink";

    /**
     * No setter writes this name, so its value can only come from the alias pairing made in the
     * constructor.
     */
    public static final String adjustedBaseAmountToken = "AdjustedBaseAmount"; // alias

    /**
     * The constructor registers only the names in this array, so any new token constant also needs
     * an entry here; the alias name is included so that it is registered before it is paired.
     */
    private static final String[] allTokens =
     {
        invoiceIdToken, invoiceStatusToken, ourInvoiceNumberToken, invoiceNumberToken, 
        internalInvoiceToken, serviceStartDateToken, serviceEndDateToken, invoiceDateToken, 
        receivedDateToken, currencyCodeToken, conversionRateToken, originalAmountToken, 
        adjustedBilledAmountToken, invoiceAmountToken, taxBilledAmountToken, discountPercentToken, 
        discountAmountToken, adjustmentAmountToken, paymentMethodToken, paymentDateToken, 
        checkNumberToken, paymentAmountToken, onHoldDateToken, postedDateToken, 
        createdDateToken, vendorNameToken, invoiceCommentsToken, invoiceLinkToken, 
        adjustedBaseAmountToken
     };

    public InvoiceTokenReplacer() throws Exception
    {
        // Add all the supported token names and alias
        registerTokens(allTokens);
        // This runs after registerTokens, so both InvoiceAmount and AdjustedBaseAmount are already
        // registered names when they are paired.
        registerAlias(invoiceAmountToken, adjustedBaseAmountToken);
    }

    public InvoiceTokenReplacer(Invoice inv) throws Exception
    {
        // Calling this() first means every token is registered before setInvoice puts any value.
        this();
        setInvoice(inv);
    }

    public InvoiceTokenReplacer(Integer invoiceId) throws Exception
    {
        this();
        // This goes to the database; if the id is null or no row is found, the table stays mostly
        // unfilled rather than failing.
        setInvoice(invoiceId);
    }

    public void setInvoice(Invoice inv) throws Exception
    {
        // A null invoice leaves every token without a value and raises no exception.
        if (inv != null)
        {
            setInvoiceId(inv.getInvoice_id());
            setInvoiceStatus(inv.getInvoiceStatus_cd());
            setOurInvoiceNumber(inv.getOurInvoiceNumber());
            // The InvoiceNumber token carries the billing entity's invoice number, while
            // OurInvoiceNumber carries the internal one.
            setInvoiceNumber(inv.getBillingEntityInvoiceNumber());
            setInternalInvoice(inv.getInternalInvoice());
            setServiceStartDate(inv.getServiceStartDate());
            setServiceEndDate(inv.getServiceEndDate());
            setInvoiceDate(inv.getInvoiceDate());
            setReceivedDate(inv.getReceivedDate());
            // setCurrencyCode converts the raw code through Util.getCurrencyISOCode before storing
            // it.
            setCurrencyCode(inv.getCurrency_cd());
            setConversionRate(inv.getConversionRate());
            setOriginalAmount(inv.getOriginalAmount());
            // AdjustedBilledAmount and TaxBilledAmount are filled from the native-currency fields
            // (adjustedNativeAmount, taxNativeAmount), not from converted ones.
            setAdjustedBilledAmount(inv.getAdjustedNativeAmount());
            setInvoiceAmount(inv.getInvoiceAmount());
            setTaxBilledAmount(inv.getTaxNativeAmount());
            setDiscountPercent(inv.getDiscountPercent());
            setDiscountAmount(inv.getDiscountAmount());
            setAdjustmentAmount(inv.getAdjustmentAmount());
            setPaymentMethod(inv.getPaymentMethod_cd());
            setPaymentDate(inv.getPaymentDate());
            setCheckNumber(inv.getCheckNumber());
            setPaymentAmount(inv.getPaymentAmount());
            // The OnHoldDate token is filled from the invoice's holdDate field.
            setOnHoldDate(inv.getHoldDate());
            setPostedDate(inv.getPostedDate());
            setCreatedDate(inv.getCreatedDate());
            // The vendor name comes from the loaded vendor object if one is present. Otherwise it
            // comes from an Entity lookup by billing entity id, which costs an extra query. If
            // neither is available, VendorName is left unset.
            if (inv.getVendor() != null)
            {
                   setVendorName(inv.getVendor().getName());
            }
            else if (inv.getBillingEntity_eid() != null)
            {
                   Integer vendorId = inv.getBillingEntity_eid();
                   String vendorname = retrieveVendorName(vendorId);
                   setVendorName(vendorname);
            }
            // Comments live on a separate object, so InvoiceComments is set only when that object
            // was loaded.
            if (inv.getComments() != null)
            {
                   setInvoiceComments(inv.getComments().getComments());
            }
            // The link is built only from a non-null id, so an invoice without an id gets no
            // InvoiceLink value.
            if (inv.getInvoice_id() != null)
            {
                   setInvoiceLink(Util.formatInvoiceLink(inv.getInvoice_id(), true));
            }
        }
    }

    /**
     * Retrieve Vendor name from Entity table for the given vendor id
     * @param vendorId
     * @return Vendor name
     */
    private String retrieveVendorName(Integer vendorId) throws Exception
    {
        String retValue = null;
        // The trace is ended in the finally block, so it closes even when the check or the query
        // throws. Any exception still propagates to setInvoice(Invoice), unlike in
        // retrieveInvoice.
        Log.beginLibTrace();

        try
        {
            // Ensure that the required information is provided
            Util.check(vendorId, "Vendor Id");

            // The selected column is supplied through colNames, and the vendor id binds to the
            // single ? placeholder.
            String sql = "SELECT :COLNAMES: FROM :TQ:Entity WHERE (Entity_EID = ?)";
            Object[] params = { vendorId };
            String[] colNames = { "name" };
            // If no row matches, the result assigned here is whatever selectUnique yields for that
            // case, and it is passed on to setVendorName unchanged.
            retValue = (String)Sql.selectUnique(sql, params, colNames, String.class);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    /**
     * Retrieve the Invoice from the database for the given invoice id
     * and then call setInvoice(Invoice)
     * Note: If no invoice for the given id is found, only the invoice id gets set
     * If invoice id is null, no values gets set
     */
    public void setInvoice(Integer invoiceId) throws Exception
    {
        // The id is passed to the trace so the log shows which invoice was requested.
        Log.beginLibTrace(invoiceId);

        try
        {
            if (invoiceId != null)
            {
                Invoice invoice = retrieveInvoice(invoiceId);

                // retrieveInvoice returns null both when no row matches and when the query threw,
                // so this branch logs the same message for both cases.
                if (invoice != null)
                {
                    // This refills every token from the loaded invoice. The setInvoiceId call that
                    // follows writes the same id a second time, which is harmless when the lookup
                    // succeeded.
                    setInvoice(invoice);
                }
                else
                {
                    Log.error("No invoice found for invoice id: " + invoiceId);
                }
                // Always set the id even if no corresponding invoice is found
                setInvoiceId(invoiceId);
            }
            else
            {
                // With a null id nothing is queried, and any values set earlier remain as they
                // were.
                Log.debug("Invoice id is null; No values set");
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    public void setInvoiceId(Integer value) throws Exception
    {
        // This is the only token stored through integer formatting.
        this.putIntegerValue(invoiceIdToken, value);
    }

    public void setInvoiceStatus(String value) throws Exception
    {
        // Plain string tokens are stored as given, without any conversion.
        this.putStringValue(invoiceStatusToken, value);
    }

    public void setOurInvoiceNumber(String value) throws Exception
    {
        this.putStringValue(ourInvoiceNumberToken, value);
    }

    public void setInvoiceNumber(String value) throws Exception
    {
        this.putStringValue(invoiceNumberToken, value);
    }

    public void setInternalInvoice(String value) throws Exception
    {
        this.putStringValue(internalInvoiceToken, value);
    }

    public void setServiceStartDate(Date value) throws Exception
    {
        // All date tokens go through putDateValue, so they share one date format.
        this.putDateValue(serviceStartDateToken, value);
    }

    public void setServiceEndDate(Date value) throws Exception
    {
        this.putDateValue(serviceEndDateToken, value);
    }

    public void setInvoiceDate(Date value) throws Exception
    {
        this.putDateValue(invoiceDateToken, value);
    }

    public void setReceivedDate(Date value) throws Exception
    {
        this.putDateValue(receivedDateToken, value);
    }

    public void setCurrencyCode(String value) throws Exception
    {
        // Note the conversion here: the stored value is the ISO form of the code, not the raw
        // input. For example, main passes the literal "CurrencyCode" through this conversion.
        this.putStringValue(currencyCodeToken, Util.getCurrencyISOCode(value));
    }

    public void setConversionRate(Number value) throws Exception
    {
        // Decimal rather than currency formatting
        this.putDecimalValue(conversionRateToken, value);
    }

    public void setOriginalAmount(Number value) throws Exception
    {
        // Monetary tokens use currency formatting, whereas ConversionRate and DiscountPercent use
        // decimal formatting.
        this.putCurrencyValue(originalAmountToken, value);
    }

    public void setAdjustedBilledAmount(Number value) throws Exception
    {
        this.putCurrencyValue(adjustedBilledAmountToken, value);
    }

    public void setInvoiceAmount(Number value) throws Exception
    {
        this.putCurrencyValue(invoiceAmountToken, value);
    }

    public void setTaxBilledAmount(Number value) throws Exception
    {
        this.putCurrencyValue(taxBilledAmountToken, value);
    }

    public void setDiscountPercent(Number value) throws Exception
    {
        // Decimal rather than currency formatting
        this.putDecimalValue(discountPercentToken, value);
    }

    public void setDiscountAmount(Number value) throws Exception
    {
        this.putCurrencyValue(discountAmountToken, value);
    }

    public void setAdjustmentAmount(Number value) throws Exception
    {
        this.putCurrencyValue(adjustmentAmountToken, value);
    }

    public void setPaymentMethod(String value) throws Exception
    {
        this.putStringValue(paymentMethodToken, value);
    }

    public void setPaymentDate(Date value) throws Exception
    {
        this.putDateValue(paymentDateToken, value);
    }

    public void setCheckNumber(String value) throws Exception
    {
        this.putStringValue(checkNumberToken, value);
    }

    public void setPaymentAmount(Number value) throws Exception
    {
        this.putCurrencyValue(paymentAmountToken, value);
    }

    public void setOnHoldDate(Date value) throws Exception
    {
        this.putDateValue(onHoldDateToken, value);
    }

    public void setPostedDate(Date value) throws Exception
    {
        this.putDateValue(postedDateToken, value);
    }

    public void setCreatedDate(Date value) throws Exception
    {
        this.putDateValue(createdDateToken, value);
    }

    public void setVendorName(String value) throws Exception
    {
        this.putStringValue(vendorNameToken, value);
    }

    public void setInvoiceComments(String value) throws Exception
    {
        this.putStringValue(invoiceCommentsToken, value);
    }

    public void setInvoiceLink(String value) throws Exception
    {
        // This accepts any string; setInvoice passes it the result of Util.formatInvoiceLink.
        this.putStringValue(invoiceLinkToken, value);
    }

    /**
     * Just wrap the generic retrieveObject call and catch the exception
     * no matter what.
     * @param invoiceId
     * @return the invoice object
     */
    protected Invoice retrieveInvoice(Integer invoiceId)
    {
        // Every exception is caught and logged, and null is returned, so callers cannot tell a
        // missing invoice from a failed query.
        Invoice retValue = null;
        Log.beginLibTrace(invoiceId);

        try
        {
            // A null id throws here, and the catch block below turns that into a null result.
            Util.check(invoiceId, "Invoice Id is null");
            // The single equality condition on invoice_id selects at most one invoice.
            SearchCondition [] criteria =
            { Expr.isEqual("invoice_id", invoiceId) };
            // Only these properties are loaded, and they match the getters that setInvoice reads.
            // The dotted names vendor.name and comments.comments pull the related objects' fields
            // in the same fetch, so setInvoice can take the vendor name without a separate Entity
            // query.
            String[] fields = 
            {
                "invoice_id", "invoiceStatus_cd", "ourInvoiceNumber", "billingEntityInvoiceNumber", 
                "internalInvoice", "serviceStartDate", "serviceEndDate", "invoiceDate", 
                "receivedDate", "currency_cd", "conversionRate", "originalAmount", 
                "adjustedNativeAmount", "invoiceAmount", "taxNativeAmount", "discountPercent", 
                "discountAmount", "adjustmentAmount", "paymentMethod_cd", "paymentDate", 
                "checkNumber", "paymentAmount", "holdDate", "postedDate", 
                "createdDate", "vendor.name", "comments.comments"
            };
            // retrieveUniqueObject expects a single match for the id criterion.
            retValue = (Invoice)DbBase.retrieveUniqueObject(Invoice.class, criteria, fields);
        }
        catch(Exception e)
        {
            Log.exception(e);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    public static void main(String [] argv) throws Exception
    {
        // The rule context is created with user data carrying a CurrencyInfo before any value is
        // put, so it is in place when the currency and decimal setters run.
        UserData userData = new UserData();
        CurrencyInfo ci = new CurrencyInfo();
        userData.setCurrencyInfo(ci);
        RuleContext rc = RuleContext.create();
        rc.setUserData(userData);
        // The no-argument constructor only registers tokens, so every value below is set by hand
        // and no database access is needed.
        InvoiceTokenReplacer tr = new InvoiceTokenReplacer();
        Date today = Dates.today();
        tr.setInvoiceId(1);
        tr.setInvoiceStatus("InvoiceStatus");
        tr.setOurInvoiceNumber("OurInvoiceNumber");
        tr.setInvoiceNumber("InvoiceNumber");
        tr.setInternalInvoice("InternalInvoice");
        tr.setServiceStartDate(today);
        tr.setServiceEndDate(today);
        tr.setInvoiceDate(today);
        tr.setReceivedDate(today);
        tr.setCurrencyCode("CurrencyCode");
        // These sample numbers exercise decimal formatting (ConversionRate 2.22, DiscountPercent
        // 7.77) alongside currency formatting (OriginalAmount 3.33 and the other amounts).
        tr.setConversionRate(2.22);
        tr.setOriginalAmount(3.33);
        tr.setAdjustedBilledAmount(4.44);
        tr.setInvoiceAmount(5.55);
        tr.setTaxBilledAmount(6.66);
        tr.setDiscountPercent(7.77);
        tr.setDiscountAmount(8.88);
        tr.setAdjustmentAmount(9.99);
        tr.setPaymentMethod("PaymentMethod");
        tr.setPaymentDate(today);
        tr.setCheckNumber("CheckNumber");
        tr.setPaymentAmount(1.23);
        tr.setOnHoldDate(today);
        tr.setPostedDate(today);
        tr.setCreatedDate(today);
        tr.setVendorName("VendorName");
        tr.setInvoiceLink("InvoiceLink");

        // The template lists each token wrapped in @ signs except InvoiceComments and
        // AdjustedBaseAmount. Those two are not exercised here, and setInvoiceComments is not
        // called.
        String test = "";

        test += "InvoiceId: @InvoiceId@\n";
        test += "InvoiceStatus: @InvoiceStatus@\n";
        test += "OurInvoiceNumber: @OurInvoiceNumber@\n";
        test += "InvoiceNumber: @InvoiceNumber@\n";
        test += "InternalInvoice: @InternalInvoice@\n";
        test += "ServiceStartDate: @ServiceStartDate@\n";
        test += "ServiceEndDate: @ServiceEndDate@\n";
        test += "InvoiceDate: @InvoiceDate@\n";
        test += "ReceivedDate: @ReceivedDate@\n";
        test += "CurrencyCode: @CurrencyCode@\n";
        test += "ConversionRate: @ConversionRate@\n";
        test += "OriginalAmount: @OriginalAmount@\n";
        test += "AdjustedBilledAmount: @AdjustedBilledAmount@\n";
        test += "InvoiceAmount: @InvoiceAmount@\n";
        test += "TaxBilledAmount: @TaxBilledAmount@\n";
        test += "DiscountPercent: @DiscountPercent@\n";
        test += "DiscountAmount: @DiscountAmount@\n";
        test += "AdjustmentAmount: @AdjustmentAmount@\n";
        test += "PaymentMethod: @PaymentMethod@\n";
        test += "PaymentDate: @PaymentDate@\n";
        test += "CheckNumber: @CheckNumber@\n";
        test += "PaymentAmount: @PaymentAmount@\n";
        test += "OnHoldDate: @OnHoldDate@\n";
        test += "PostedDate: @PostedDate@\n";
        test += "CreatedDate: @CreatedDate@\n";
        test += "VendorName: @VendorName@\n";
        test += "InvoiceLink: @InvoiceLink@\n";

        // Each @Name@ in the template is replaced with the value stored under Name, and the
        // resulting text is printed.
        System.out.println(tr.replaceTokens(test));
    }
}
