/*
 * Fills a set of named text tokens with one invoice's fields so that a template holding markers
 * such as @InvoiceId@ can be expanded by the inherited replaceTokens. A constructor first
 * registers every token name and one alias. Either setInvoice overload then copies the values in:
 * the Invoice overload reads the object directly, and the Integer overload first loads the invoice
 * from the database through retrieveInvoice. Each typed setter passes one value to the base-class
 * put method for its kind (string, integer, date, decimal or currency), keyed by the token
 * constant. When the invoice carries no vendor object, a second query against the Entity table
 * supplies the vendor name.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Expr;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.SearchCondition;

import java.util.Date;

/**
 * Values live in the inherited token store, so an instance describes one invoice at a time, and a
 * later setInvoice call overwrites only the tokens that call writes.
 */
public class InvoiceTokenReplacer extends BaseTokenReplacer {

	/**
	 * Token names serve both to register tokens and as keys when values are put; in a template
	 * they appear between @ signs, as the sample in main shows.
	 */
	public final static String invoiceIdToken            = "InvoiceId";
	public final static String invoiceStatusToken        = "InvoiceStatus";
	public final static String ourInvoiceNumberToken     = "OurInvoiceNumber";
	public final static String invoiceNumberToken        = "InvoiceNumber";
	public final static String internalInvoiceToken      = "InternalInvoice";
	public final static String serviceStartDateToken     = "ServiceStartDate";
	public final static String serviceEndDateToken       = "ServiceEndDate";
	public final static String invoiceDateToken          = "InvoiceDate";
	public final static String receivedDateToken         = "ReceivedDate";
	public final static String currencyCodeToken         = "CurrencyCode";
	public final static String conversionRateToken       = "ConversionRate";
	public final static String originalAmountToken       = "OriginalAmount";
	public final static String adjustedPreTaxBilledAmountToken = "AdjustedPreTaxBilledAmount";
	public final static String adjustedBilledAmountToken = "AdjustedBilledAmount";
	public final static String invoiceAmountToken        = "InvoiceAmount";
	public final static String taxBilledAmountToken      = "TaxBilledAmount";
	public final static String discountPercentToken      = "DiscountPercent";
	public final static String discountAmountToken       = "DiscountAmount";
	public final static String adjustmentAmountToken     = "AdjustmentAmount";
	public final static String paymentMethodToken        = "PaymentMethod";
	public final static String paymentDateToken          = "PaymentDate";
	public final static String checkNumberToken          = "CheckNumber";
	public final static String paymentAmountToken        = "PaymentAmount";
	public final static String onHoldDateToken           = "OnHoldDate";
	public final static String postedDateToken           = "PostedDate";
	public final static String createdDateToken          = "CreatedDate";
	public final static String vendorNameToken           = "VendorName";
	public final static String invoiceCommentsToken      = "InvoiceComments";
	public final static String invoiceLinkToken          = "InvoiceLink";
	/**
	 * No setter here writes this token; it gets its value only through the alias to InvoiceAmount
	 * registered in the no-argument constructor.
	 */
	public final static String adjustedBaseAmountToken   = "AdjustedBaseAmount";
	
//-----------------------------------------------------------------------

	private final String[] tokens = new String[] 
		{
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
			adjustedPreTaxBilledAmountToken,
			invoiceAmountToken,
			taxBilledAmountToken,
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
			invoiceCommentsToken,
			invoiceLinkToken,
			adjustedBaseAmountToken
		};
	
//-----------------------------------------------------------------------

	public InvoiceTokenReplacer() throws Exception{
		super();
		// The full list is registered first, so both names of the alias pair below are already
		// among the registered tokens.
		registerTokens(tokens);
		
		//alias between the "InvoiceAmount" and "AdjustedBaseAmount" tokens
		registerAlias(invoiceAmountToken, adjustedBaseAmountToken);
	}		

	public InvoiceTokenReplacer(Invoice inv) throws Exception{
		// Chaining to the no-argument constructor registers the tokens before any value is put.
		this();
		setInvoice(inv);
	}
	
	public InvoiceTokenReplacer(Integer invoiceId) throws Exception{
		// Chains the same way, then loads the invoice by id, so this constructor can query the
		// database and can throw the unchecked exception that retrieveInvoice raises.
		this();
		setInvoice(invoiceId);
	}
	
	public void setInvoice(Invoice inv) throws Exception{
		// A null invoice is ignored and leaves every token as it was.
		if (inv != null){
			// Each getter result goes straight to its setter, nulls included; the billing entity's
			// invoice number fills InvoiceNumber, and the native adjusted and tax amounts fill the
			// Billed tokens.
			setInvoiceId(inv.getInvoice_id());
			setInvoiceStatus(inv.getInvoiceStatus_cd());
			setOurInvoiceNumber(inv.getOurInvoiceNumber());
			setInvoiceNumber(inv.getBillingEntityInvoiceNumber());
			setInternalInvoice(inv.getInternalInvoice());
			setServiceStartDate(inv.getServiceStartDate());
			setServiceEndDate(inv.getServiceEndDate());
			setInvoiceDate(inv.getInvoiceDate());
			setReceivedDate(inv.getReceivedDate());
			setCurrencyCode(inv.getCurrency_cd());
			setConversionRate(inv.getConversionRate());
			setOriginalAmount(inv.getOriginalAmount());
			setAdjustedPreTaxBilledAmount(inv.getAdjustedPreTaxNativeAmount());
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
			setOnHoldDate(inv.getHoldDate());
			setPostedDate(inv.getPostedDate());
			setCreatedDate(inv.getCreatedDate());
			//fall back to the vendor name from the entity table
			if (inv.getVendor() != null) {
				setVendorName(inv.getVendor().getName());
			}
			else if (inv.getBillingEntity_eid() != null) {
				Integer vendorId = inv.getBillingEntity_eid();
				String vendorname = retrieveVendorName(vendorId);
				setVendorName(vendorname);
			}
			// Comments and link are written only when their source is present, so with null
			// comments or a null id, a value from an earlier setInvoice call is not overwritten
			// here.
			if (inv.getComments() != null) setInvoiceComments(inv.getComments().getComments());
			if (inv.getInvoice_id() != null) setInvoiceLink(Util.formatInvoiceLink(inv.getInvoice_id(), true));
		}
	}
	
/**
 * Reads the single name column of the Entity row with the given id after Util.check runs on the
 * id; the finally block logs the result, which is still null if the query throws.
 */
private String retrieveVendorName(Integer vendorId) throws Exception
{
	String retValue = null;
	Log.beginLibTrace();
	try {
		Util.check(vendorId, "Vendor Id");
		// :COLNAMES: and :TQ: are placeholders handed to Sql.selectUnique along with colNames, and
		// the id is bound to the ? parameter rather than joined into the text.
		String sql = "SELECT :COLNAMES: FROM :TQ:Entity WHERE (Entity_EID = ?)";
		Object params[] = {vendorId};
		String colNames[] = { "name" };
		retValue = Sql.selectUnique(sql, params, colNames, String.class);
	} finally {
		Log.endLibTrace(retValue);
	}
	return retValue;
}
	public void setInvoice(Integer invoiceId) throws Exception{
		Log.beginLibTrace(invoiceId);
		try {
			// A null id is only logged at debug level, so no query runs and no token changes.
			if (invoiceId != null){
				Invoice invoice = retrieveInvoice(invoiceId);
				if (invoice != null ){
					setInvoice(invoice);
				} else {
					Log.error("No invoice found for invoice id: " + invoiceId);
				}
				// This runs after the lookup so that InvoiceId is set even when no row matched:
				// for id 42 with no row, the error is logged, InvoiceId becomes 42 and every other
				// token keeps its earlier value.
				setInvoiceId(invoiceId);
			} else {
				Log.debug("Invoice id is null; No values set");
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Each setter below stores one value under its token constant, and the put method it uses
	 * decides how the base class renders the value.
	 */
	public void setInvoiceId(Integer value) throws Exception{
		putIntegerValue(invoiceIdToken, value);
	}
	
	public void setInvoiceStatus(String value) throws Exception{
		putStringValue(invoiceStatusToken, value);
	}
	
	public void setOurInvoiceNumber(String value) throws Exception{
		putStringValue(ourInvoiceNumberToken, value);
	}
	
	public void setInvoiceNumber(String value) throws Exception{
		putStringValue(invoiceNumberToken, value);
	}
	
	public void setInternalInvoice(String value) throws Exception{
		putStringValue(internalInvoiceToken, value);
	}
	
	public void setServiceStartDate(Date value) throws Exception{
		putDateValue(serviceStartDateToken, value);
	}
	
	public void setServiceEndDate(Date value) throws Exception{
		putDateValue(serviceEndDateToken, value);
	}
		
	public void setInvoiceDate(Date value) throws Exception{
		putDateValue(invoiceDateToken, value);
	}
		
	public void setReceivedDate(Date value) throws Exception{
		putDateValue(receivedDateToken, value);
	}
		
	public void setCurrencyCode(String value) throws Exception{
		// Util.getCurrencyISOCode converts the code before it is stored, so the token holds the
		// converted form rather than the raw currency_cd.
		putStringValue(currencyCodeToken, Util.getCurrencyISOCode(value));
	}
		
	public void setConversionRate(Number value) throws Exception{
		// The rate is stored as a plain decimal, not as a currency amount; DiscountPercent below
		// is handled the same way.
		putDecimalValue(conversionRateToken, value);
	}
	
	public void setOriginalAmount(Number value) throws Exception{
		putCurrencyValue(originalAmountToken, value);
	}
		
	public void setAdjustedBilledAmount(Number value) throws Exception{
		putCurrencyValue(adjustedBilledAmountToken, value);
	}
	
	public void setAdjustedPreTaxBilledAmount(Number value) throws Exception{
		putCurrencyValue(adjustedPreTaxBilledAmountToken, value);
	}
	
	public void setInvoiceAmount(Number value) throws Exception{
		putCurrencyValue(invoiceAmountToken, value);
	}
		
	public void setTaxBilledAmount(Number value) throws Exception{
		putCurrencyValue(taxBilledAmountToken, value);
	}

	public void setDiscountPercent(Number value) throws Exception{
		putDecimalValue(discountPercentToken, value);
	}
	
	public void setDiscountAmount(Number value) throws Exception{
		putCurrencyValue(discountAmountToken, value);
	}

	public void setAdjustmentAmount(Number value) throws Exception{
		putCurrencyValue(adjustmentAmountToken, value);
	}

	public void setPaymentMethod(String value) throws Exception{
		putStringValue(paymentMethodToken, value);
	}

	public void setPaymentDate(Date value) throws Exception{
		putDateValue(paymentDateToken, value);
	}
	
	public void setCheckNumber(String value) throws Exception{
		putStringValue(checkNumberToken, value);
	}
	
	public void setPaymentAmount(Number value) throws Exception{
		putCurrencyValue(paymentAmountToken, value);
	}
	
	public void setOnHoldDate(Date value) throws Exception{
		putDateValue(onHoldDateToken, value);
	}
	
	public void setPostedDate(Date value) throws Exception{
		putDateValue(postedDateToken, value);
	}
	
	public void setCreatedDate(Date value) throws Exception{
		putDateValue(createdDateToken, value);
	}
	
	public void setVendorName(String value) throws Exception{
		putStringValue(vendorNameToken, value);
	}
	
	public void setInvoiceComments(String value) throws Exception{
		putStringValue(invoiceCommentsToken, value);
	}
	
	public void setInvoiceLink(String value) throws Exception{
		putStringValue(invoiceLinkToken, value);
	}
	
	/**
	 * Loads only the listed fields of the invoice with the given id, including the vendor name and
	 * the comment text through their nested paths, so setInvoice(Invoice) can read them without
	 * further queries. It is protected, so a subclass can change how the invoice is obtained.
	 */
	protected Invoice retrieveInvoice(Integer invoiceId){
		Invoice retValue = null;
		Log.beginLibTrace(invoiceId);
		try {
			Util.check(invoiceId, "Invoice Id is null");
			SearchCondition[] criteria = new SearchCondition[]{
					Expr.isEqual("invoice_id", invoiceId)
			};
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
					"adjustedPreTaxNativeAmount",
					"invoiceAmount",
					"taxNativeAmount",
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
					"vendor.name",
					"comments.comments",
			};
			// A lookup failure is logged and rethrown, so null means a missing row or a null id.
			retValue = DbBase.retrieveUniqueObject(Invoice.class, criteria, fields); 
		} catch (Exception e) {
			Log.exception(e);
			// With a null id the exception is logged and swallowed and null is returned; any other
			// failure is wrapped in an unchecked RuntimeException, which setInvoice(Integer) does
			// not catch.
			if (invoiceId != null) {
				throw new RuntimeException(e);
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

//-----------------------------------------------------------------------
	
	public static void main(String[] args) throws Exception{
		// Gives a RuleContext user data that carries a CurrencyInfo before any value is put, then
		// fills every token with sample values and prints the expanded template to standard
		// output.
		UserData userData = new UserData();
		CurrencyInfo ci = new CurrencyInfo();
		userData.setCurrencyInfo(ci);
		RuleContext rc = RuleContext.create();
		rc.setUserData(userData);
		InvoiceTokenReplacer tr = new InvoiceTokenReplacer();
		Date today = Dates.today();
		//Sample data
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
		// Plain double literals autobox to Double, which satisfies the Number parameters.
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
		// Each marker is a token name between @ signs; AdjustedPreTaxBilledAmount, InvoiceComments
		// and AdjustedBaseAmount have no line in this sample text.
		String test = 
			"InvoiceId: @InvoiceId@\n" +
			"InvoiceStatus: @InvoiceStatus@\n" +
			"OurInvoiceNumber: @OurInvoiceNumber@\n" +
			"InvoiceNumber: @InvoiceNumber@\n" +
			"InternalInvoice: @InternalInvoice@\n" +
			"ServiceStartDate: @ServiceStartDate@\n" +
			"ServiceEndDate: @ServiceEndDate@\n" +
			"InvoiceDate: @InvoiceDate@\n" +
			"ReceivedDate: @ReceivedDate@\n" +
			"CurrencyCode: @CurrencyCode@\n" +
			"ConversionRate: @ConversionRate@\n" +
			"OriginalAmount: @OriginalAmount@\n" +
			"AdjustedBilledAmount: @AdjustedBilledAmount@\n" +
			"InvoiceAmount: @InvoiceAmount@\n" +
			"TaxBilledAmount: @TaxBilledAmount@\n" +
			"DiscountPercent: @DiscountPercent@\n" +
			"DiscountAmount: @DiscountAmount@\n" +
			"AdjustmentAmount: @AdjustmentAmount@\n" +
			"PaymentMethod: @PaymentMethod@\n" +
			"PaymentDate: @PaymentDate@\n" +
			"CheckNumber: @CheckNumber@\n" +
			"PaymentAmount: @PaymentAmount@\n" +
			"OnHoldDate: @OnHoldDate@\n" +
			"PostedDate: @PostedDate@\n" +
			"CreatedDate: @CreatedDate@\n" +
			"VendorName: @VendorName@\n" +
			"InvoiceLink: @InvoiceLink@\n" +			
			"";
		System.out.println(tr.replaceTokens(test));
	}
}
