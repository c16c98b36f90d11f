/*
 * Maps an invoice record onto named tokens held by the BaseTokenReplacer parent, so that text can
 * refer to invoice values by token name. The no-argument constructor registers all the token names
 * first, and the other constructors chain to it before filling in values. Values come either from
 * an Invoice object or from one loaded by id through retrieveInvoice. setInvoice(Invoice) formats
 * dates, amounts and rates into strings and passes each to a per-token setter, which stores it
 * with putValue under its token constant.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.util.SearchCondition;

public class InvoiceTokenReplacer extends BaseTokenReplacer
{
  // ======================================================================
  // Token Definitions
  // ======================================================================

  // ----[ Invoice object
  public static final String invoiceIdToken                 = "InvoiceId";
  public static final String invoiceStatusToken             = "InvoiceStatus";
  public static final String ourInvoiceNumberToken          = "OurInvoiceNumber";
  public static final String invoiceNumberToken             = "InvoiceNumber";
  public static final String internalInvoiceToken           = "InternalInvoice";
  public static final String serviceStartDateToken          = "ServiceStartDate";
  public static final String serviceEndDateToken            = "ServiceEndDate";
  public static final String invoiceDateToken               = "InvoiceDate";
  public static final String receivedDateToken              = "ReceivedDate";
  public static final String currencyCodeToken              = "CurrencyCode";
  public static final String conversionRateToken            = "ConversionRate";
  public static final String originalAmountToken            = "OriginalAmount";
  public static final String adjustedBilledAmountToken      = "AdjustedBilledAmount";
  public static final String invoiceAmountToken             = "InvoiceAmount";
  public static final String discountPercentToken           = "DiscountPercent";
  public static final String discountAmountToken            = "DiscountAmount";
  public static final String adjustmentAmountToken          = "AdjustmentAmount";
  public static final String paymentMethodToken             = "PaymentMethod";
  public static final String paymentDateToken               = "PaymentDate";
  public static final String checkNumberToken               = "CheckNumber";
  public static final String paymentAmountToken             = "PaymentAmount";
  public static final String onHoldDateToken                = "OnHoldDate";
  public static final String postedDateToken                = "PostedDate";
  public static final String createdDateToken               = "CreatedDate";

  // ----[ Vendor object
  public static final String vendorNameToken                = "VendorName";
 
  // ----[ Utility tokens
  public static final String invoiceLinkToken               = "InvoiceLink";
  

  // All tokens collected for registration
  private static final String[] allTokens = new String[] {
    invoiceIdToken,
    invoiceStatusToken,
    ourInvoiceNumberToken,
    invoiceNumberToken,
    internalInvoiceToken,
    serviceStartDateToken,
    serviceEndDateToken,
    invoiceDateToken,
    receivedDateToken,
    currencyCodeToken,
    conversionRateToken,
    originalAmountToken,
    adjustedBilledAmountToken,
    invoiceAmountToken,
    discountPercentToken,
    discountAmountToken,
    adjustmentAmountToken,
    paymentMethodToken,
    paymentDateToken,
    checkNumberToken,
    paymentAmountToken,
    onHoldDateToken,
    postedDateToken,
    createdDateToken,
    vendorNameToken,
    invoiceLinkToken,
  };


  // ======================================================================
  // Constructors
  // ======================================================================
  
  public InvoiceTokenReplacer()
    throws Exception
  {
    // Registration must come before any putValue call, and the chaining constructors depend on
    // this() running it first. A new token constant only takes part once it is also listed in
    // allTokens.
    registerTokens(allTokens);
  }

  public InvoiceTokenReplacer(Invoice inv)
    throws Exception
  {
    // Chaining to the no-argument constructor registers the tokens before setInvoice stores
    // values; a null invoice stores nothing.
    this();
    setInvoice(inv);
  }

  public InvoiceTokenReplacer(Integer invoiceId)
    throws Exception
  {
    this();
    // Loads the invoice by id. A null id stores nothing, while an id with no matching record still
    // sets the InvoiceId token.
    setInvoice(invoiceId);
  }


  // ======================================================================
  // Setup Methods
  // ======================================================================

  public void setInvoice(Invoice inv)
    throws Exception
  {
    // A null invoice is ignored without logging, unlike setInvoice(Integer), which logs the null
    // case.
    if (inv != null)
    {
      setInvoiceId(inv.getInvoice_id());
      setInvoiceStatus(inv.getInvoiceStatus_cd());
      setOurInvoiceNumber(inv.getOurInvoiceNumber());
      // Token names and getters differ in places: InvoiceNumber comes from
      // billingEntityInvoiceNumber, AdjustedBilledAmount from adjustedNativeAmount and OnHoldDate
      // from holdDate.
      setInvoiceNumber(inv.getBillingEntityInvoiceNumber());
      setInternalInvoice(inv.getInternalInvoice());
      // Dates go through formatDate, amounts through formatCurrency, and rates and percentages
      // through formatDecimal, so every setter except setInvoiceId receives a string.
      setServiceStartDate(formatDate(inv.getServiceStartDate()));
      setServiceEndDate(formatDate(inv.getServiceEndDate()));
      setInvoiceDate(formatDate(inv.getInvoiceDate()));
      setReceivedDate(formatDate(inv.getReceivedDate()));
      // The code is passed on as held on the invoice, because setCurrencyCode does its own
      // conversion with Util.getCurrencyISOCode.
      setCurrencyCode(inv.getCurrency_cd());
      setConversionRate(formatDecimal(inv.getConversionRate()));
      setOriginalAmount(formatCurrency(inv.getOriginalAmount()));
      setAdjustedBilledAmount(formatCurrency(inv.getAdjustedNativeAmount()));
      setInvoiceAmount(formatCurrency(inv.getInvoiceAmount()));
      setDiscountPercent(formatDecimal(inv.getDiscountPercent()));
      setDiscountAmount(formatCurrency(inv.getDiscountAmount()));
      setAdjustmentAmount(formatCurrency(inv.getAdjustmentAmount()));
      setPaymentMethod(inv.getPaymentMethod_cd());
      setPaymentDate(formatDate(inv.getPaymentDate()));
      setCheckNumber(inv.getCheckNumber());
      setPaymentAmount(formatCurrency(inv.getPaymentAmount()));
      setOnHoldDate(formatDate(inv.getHoldDate()));
      setPostedDate(formatDate(inv.getPostedDate()));
      setCreatedDate(formatDate(inv.getCreatedDate()));
      // The vendor is checked before getName is called, so an invoice without a vendor leaves
      // VendorName unset instead of failing.
      if(inv.getVendor() != null)
        setVendorName(inv.getVendor().getName());
      
      // The link is built only from a non-null id, so an invoice without an id gets no InvoiceLink
      // value.
      if(inv.getInvoice_id() != null)
        setInvoiceLink(Util.formatInvoiceLink(inv.getInvoice_id(),true));
    }
  }

  public void setInvoice(Integer invoiceId)
    throws Exception
  {
    // The trace opened here is closed in the finally block, which keeps begin and end paired even
    // when retrieval or a setter throws.
    Log.beginLibTrace(invoiceId);
    try
    {
      if (invoiceId != null)
      {
        // retrieveInvoice returns null both when nothing matches and when the lookup throws, so
        // both cases reach the error log below.
        Invoice invoice = retrieveInvoice(invoiceId);
        if (invoice != null)
          setInvoice(invoice);
        else
          Log.error("No invoice found for invoice id: " + invoiceId);
        // This runs whether or not the invoice was found, so InvoiceId holds the requested id even
        // when every other token is unset. When the invoice was found, it stores the same token a
        // second time.
        setInvoiceId(invoiceId);
      }
      else
        Log.debug("Invoice id is null; No values set");
    }
    finally
    {
      Log.endLibTrace();
    }
  }

  /**
   * This is the only setter that takes an Integer rather than a preformatted string.
   */
  public void setInvoiceId(Integer value)
    throws Exception
  {
    putValue(invoiceIdToken, value);
  }

  public void setInvoiceStatus(String value)
    throws Exception
  {
    putValue(invoiceStatusToken, value);
  }

  public void setOurInvoiceNumber(String value)
    throws Exception
  {
    putValue(ourInvoiceNumberToken, value);
  }

  public void setInvoiceNumber(String value)
    throws Exception
  {
    putValue(invoiceNumberToken, value);
  }

  public void setInternalInvoice(String value)
    throws Exception
  {
    putValue(internalInvoiceToken, value);
  }

  public void setServiceStartDate(String value)
    throws Exception
  {
    putValue(serviceStartDateToken, value);
  }

  public void setServiceEndDate(String value)
    throws Exception
  {
    putValue(serviceEndDateToken, value);
  }

  public void setInvoiceDate(String value)
    throws Exception
  {
    putValue(invoiceDateToken, value);
  }

  public void setReceivedDate(String value)
    throws Exception
  {
    putValue(receivedDateToken, value);
  }

  public void setCurrencyCode(String value)
    throws Exception
  {
    // Unlike the other setters, this one converts its input with Util.getCurrencyISOCode before
    // storing it.
    putValue(currencyCodeToken, Util.getCurrencyISOCode(value));
  }
  
  public void setConversionRate(String value)
    throws Exception
  {
    putValue(conversionRateToken, value);
  }

  public void setOriginalAmount(String value)
    throws Exception
  {
    putValue(originalAmountToken, value);
  }

  public void setAdjustedBilledAmount(String value)
    throws Exception
  {
    putValue(adjustedBilledAmountToken, value);
  }

  public void setInvoiceAmount(String value)
    throws Exception
  {
    putValue(invoiceAmountToken, value);
  }

  public void setDiscountPercent(String value)
    throws Exception
  {
    putValue(discountPercentToken, value);
  }

  public void setDiscountAmount(String value)
    throws Exception
  {
    putValue(discountAmountToken, value);
  }

  public void setAdjustmentAmount(String value)
    throws Exception
  {
    putValue(adjustmentAmountToken, value);
  }

  public void setPaymentMethod(String value)
    throws Exception
  {
    putValue(paymentMethodToken, value);
  }

  public void setPaymentDate(String value)
    throws Exception
  {
    putValue(paymentDateToken, value);
  }

  public void setCheckNumber(String value)
    throws Exception
  {
    putValue(checkNumberToken, value);
  }

  public void setPaymentAmount(String value)
    throws Exception
  {
    putValue(paymentAmountToken, value);
  }

  public void setOnHoldDate(String value)
    throws Exception
  {
    putValue(onHoldDateToken, value);
  }

  public void setPostedDate(String value)
    throws Exception
  {
    putValue(postedDateToken, value);
  }

  public void setCreatedDate(String value)
    throws Exception
  {
    putValue(createdDateToken, value);
  }

  public void setVendorName(String value)
    throws Exception
  {
    putValue(vendorNameToken, value);
  }
  
  public void setInvoiceLink(String value)
    throws Exception
  {
    putValue(invoiceLinkToken, value);
  }


  // ======================================================================
  // Helper Methods
  // ======================================================================

  protected Invoice retrieveInvoice(Integer invoiceId)
  {
    // Starts as null so that the finally block and the return both see null if the lookup fails
    // before assignment.
    Invoice retValue = null;
    Log.beginLibTrace(invoiceId);
    try
    {
      Util.check(invoiceId, "Invoice Id is null");
      // A single equality condition on invoice_id selects the record to load.
      SearchCondition[] criteria = new SearchCondition[] {
        Expr.isEqual("invoice_id", invoiceId)
      };

      // Only these properties are requested, one for each getter that setInvoice reads, with
      // vendor.name supplying the name behind VendorName. A new token read from the invoice also
      // needs its property listed here to be fetched when loading by id.
      String[] fields = new String[] {
        "invoice_id",
        "invoiceStatus_cd",
        "ourInvoiceNumber",
        "billingEntityInvoiceNumber",
        "internalInvoice",
        "serviceStartDate",
        "serviceEndDate",
        "invoiceDate",
        "receivedDate",
        "currency_cd",
        "conversionRate",
        "originalAmount",
        "adjustedNativeAmount",
        "invoiceAmount",
        "discountPercent",
        "discountAmount",
        "adjustmentAmount",
        "paymentMethod_cd",
        "paymentDate",
        "checkNumber",
        "paymentAmount",
        "holdDate",
        "postedDate",
        "createdDate",
        "vendor.name"
      };
      retValue = DbBase.retrieveUniqueObject(Invoice.class, criteria, fields);
    }
    catch (Exception e)
    {
      // Any exception from the check or the lookup is logged and swallowed, so callers get null
      // instead of an exception.
      Log.exception(e);
    }
    finally
    {
      // The trace is closed with the result, which is null on any failure.
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

}
