/*
 * Fills invoice-related placeholder tokens for one matter-invoice row. It combines its own seven
 * currency tokens with two helper replacers, one holding invoice tokens and one holding matter
 * tokens. The constructor creates and registers both helpers, and most setters here only forward
 * to one of them, so each token value lives in the replacer that owns that token. setMatterInvoice
 * is the main entry: it loads the row by id through retrieveMatterInvoice, hands the matter id and
 * invoice id to the helpers, and stores the seven amounts locally.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.math.BigDecimal;
import java.util.Date;

/**	Provides token replacer for MatterInvoices in tandem with InvoiceTokenReplacer and MatterTokenReplacer
 */
public class MatterInvoiceTokenReplacer extends BaseTokenReplacer
{
	public static final String matterInvoiceAmountToken = "MatterInvoiceAmount";
	public static final String matterInvoiceDiscountAmountToken = "MatterInvoiceDiscountAmount";
	public static final String matterInvoiceAdjustmentAmountToken = "MatterInvoiceAdjustmentAmount";
	public static final String matterInvoiceOriginalAmountToken = "MatterInvoiceOriginalAmount";
	public static final String matterInvoiceAdjustedPreTaxBilledAmountToken = "MatterInvoiceAdjustedPreTaxBilledAmount";
	public static final String matterInvoiceAdjustedBilledAmountToken = "MatterInvoiceAdjustedBilledAmount";
	public static final String matterInvoiceTaxBilledAmountToken = "MatterInvoiceTaxBilledAmount";

	/**
	 * Registered by the constructor; a new token constant must also be listed here to be
	 * registered.
	 */
	private final String[] tokens =
    {
		matterInvoiceAmountToken,
		matterInvoiceDiscountAmountToken,
		matterInvoiceAdjustmentAmountToken,
		matterInvoiceOriginalAmountToken,
		matterInvoiceAdjustedPreTaxBilledAmountToken,
		matterInvoiceAdjustedBilledAmountToken,
		matterInvoiceTaxBilledAmountToken
    };
	
	/**
	 * Owns the invoice tokens, and every invoice setter below only forwards to it. It is assigned
	 * in the constructor, so it is null until then.
	 */
	protected InvoiceTokenReplacer invoiceTokenReplacer;
	protected MatterTokenReplacer matterTokenReplacer;
	
	/**
	 * Builds both helpers before registering anything, so registerHelper never receives null. This
	 * class's own tokens are registered first, then the invoice helper, then the matter helper.
	 */
	public MatterInvoiceTokenReplacer() throws Exception
	{
		invoiceTokenReplacer = new InvoiceTokenReplacer();
		matterTokenReplacer = new MatterTokenReplacer();
		
		registerTokens(tokens);
		registerHelper(invoiceTokenReplacer);
		registerHelper(matterTokenReplacer);
	}
	
	/**
	 * Chains to the no-argument constructor first, so both helpers exist before setMatterInvoice
	 * forwards the matter and invoice ids to them. A null id leaves every token unset.
	 */
	public MatterInvoiceTokenReplacer(Integer matterInvoiceId) throws Exception
	{
		this();
		
		setMatterInvoice(matterInvoiceId);
	}
	
	/**
	 * Stores the amount as a currency value under the matter invoice amount token. The other six
	 * amount setters below do the same, each for its own token.
	 */
	public void setMatterInvoiceAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceAmountToken, value);
	}
	
	public void setMatterInvoiceDiscountAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceDiscountAmountToken, value);
	}
	
	public void setMatterInvoiceAdjustmentAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceAdjustmentAmountToken, value);
	}
	
	public void setMatterInvoiceOriginalAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceOriginalAmountToken, value);
	}
	
	public void setMatterInvoiceAdjustedPreTaxBilledAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceAdjustedPreTaxBilledAmountToken, value);
	}
	
	public void setMatterInvoiceAdjustedBilledAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceAdjustedBilledAmountToken, value);
	}
	
	public void setMatterInvoiceTaxBilledAmount(BigDecimal value) throws Exception
	{
		putCurrencyValue(matterInvoiceTaxBilledAmountToken, value);
	}
	
	/*************************************************************************
     * Set the InvoiceTokenReplacer invoice object.
     *@param invoice the Invoice object.
     */
	public void setInvoice(Invoice invoice) throws Exception
	{
		// Only the invoice id is taken from the object and its other fields are not used here. A
		// null invoice throws NullPointerException on this line.
		invoiceTokenReplacer.setInvoice(invoice.getInvoice_id());
	}
	
	/*************************************************************************
     * Set the InvoiceTokenReplacer invoice id.
     *@param invoiceId the Invoice id.
     */
	public void setInvoice(Integer invoiceId) throws Exception
	{
		invoiceTokenReplacer.setInvoice(invoiceId);
	}
	
	/*************************************************************************
	 * InvoiceTokenReplacer values, passed on to the InvoiceTokenReplacer.
	 */
	public void setInvoiceNumber(String value) throws Exception
	{
		// Forwarded unchanged, so formatting of the value is whatever the invoice helper applies
		// to its own token.
		invoiceTokenReplacer.setInvoiceNumber(value);
	}
	
	public void setInvoiceStatus(String value) throws Exception
	{
		invoiceTokenReplacer.setInvoiceStatus(value);
	}
	
	public void setPaymentMethod(String value) throws Exception
	{
		invoiceTokenReplacer.setPaymentMethod(value);
	}
	
	public void setCheckNumber(String value) throws Exception
	{
		invoiceTokenReplacer.setCheckNumber(value);
	}
	
	public void setCurrencyCode(String value) throws Exception
	{
		invoiceTokenReplacer.setCurrencyCode(value);
	}
	
	public void setVendorName(String value) throws Exception
	{
		invoiceTokenReplacer.setVendorName(value);
	}
	
	/*************************************************************************
    * Set the service start date.
    */
   public void setServiceStartDate(Date value) throws Exception
   {
	   invoiceTokenReplacer.setServiceStartDate(value);
   }
   
   /*************************************************************************
    * Set the service end date.
    */
   public void setServiceEndDate(Date value) throws Exception
   {
	   invoiceTokenReplacer.setServiceEndDate(value);
   }
   
   /*************************************************************************
    * Set the invoice date.
    */
   public void setInvoiceDate(Date value) throws Exception
   {
	   invoiceTokenReplacer.setInvoiceDate(value);
   }
   
   /*************************************************************************
    * Set the payment Date.
    */
   public void setPaymentDate(Date value) throws Exception
   {
	   invoiceTokenReplacer.setPaymentDate(value);
   }
   
   /*************************************************************************
    * Set the invoice amount.
    */
   public void setInvoiceAmount(Number value) throws Exception
   {
	   invoiceTokenReplacer.setInvoiceAmount(value);
   }
   
   /*************************************************************************
    * Set the payment amount.
    */
   public void setPaymentAmount(Number value) throws Exception
   {
	   invoiceTokenReplacer.setPaymentAmount(value);
   }

   /*************************************************************************
    * Set the invoice link to given value.
    */
   public void setInvoiceLink(String value) throws Exception
   {
	   invoiceTokenReplacer.setInvoiceLink(value);
   }
   
   /*************************************************************************
    * Set the noValueString to given value for both tokenReplacers.
    */
   @Override
   public void setNoValueString(String newValue)
   {
	   // The base call sets this replacer's own string. The two forwards give the helpers, which
	   // hold the invoice and matter tokens, the same no-value string.
	   super.setNoValueString(newValue);
	   matterTokenReplacer.setNoValueString(newValue);
	   invoiceTokenReplacer.setNoValueString(newValue);
   }
	
	/*************************************************************************
	 * MatterTokenReplacer values and handling. Pulls values of matter and stores
	 */
   public void setMatter(Matter matter) throws Exception
   {
	   // As with setInvoice, only the matter id is forwarded. A null matter throws
	   // NullPointerException here.
	   matterTokenReplacer.setMatter(matter.getMatterNumber_id());
   }
   
   public void setMatter(Integer matterId) throws Exception
   {
	   matterTokenReplacer.setMatter(matterId);
   }
   
   public void setMatterName(String value) throws Exception
   {
	   matterTokenReplacer.setMatterName(value);
   }
   
   public void setMatterNumber(String value) throws Exception
   {
	   matterTokenReplacer.setMatterNumber(value);
   }
   
   public void setLegalSection(String value) throws Exception
   {
	   matterTokenReplacer.setLegalSection(value);
   }
   
   public void setLawArea(String value) throws Exception
   {
	   matterTokenReplacer.setLawArea(value);
   }
   
   public void setMatterType(String value) throws Exception
   {
	   matterTokenReplacer.setMatterType(value);
   }
   
   public void setMatterLink(String value) throws Exception
   {
	   matterTokenReplacer.setMatterLink(value);
   }
	
	/**	Takes the id of a MatterInvoice and does a basic retrieval of its object from the DB.
	 * It then takes the relevant data for Matter and Invoice and passes these values to
	 * the corresponding TokenReplacers to store.
	 */
	public void setMatterInvoice(Integer matterInvoiceId) throws Exception
	{
		// A null id returns without logging and leaves every token in all three replacers as it
		// was.
		if(null != matterInvoiceId)
		{
			MatterInvoice mi = retrieveMatterInvoice(matterInvoiceId);
			// retrieveMatterInvoice returns null only for a missing row; a query failure is thrown.
			if(null == mi)
			{
				// Nothing is set for a missing row, so values put earlier in all three replacers
				// remain.
				Log.error("No matterInvoice found for matterInvoice id: " + matterInvoiceId);
				return;
			}
			
			// Matter and invoice tokens are filled by id inside the helpers, and the next seven
			// lines fill this class's tokens. The first four amounts go through
			// Convert.toBigDecimal, while the last three are passed as their getters return them.
			setMatter(mi.getMatterNumber_id());
			setInvoice(mi.getInvoice_id());
			setMatterInvoiceAmount(Convert.toBigDecimal(mi.getMatterInvoiceAmount()));
			setMatterInvoiceDiscountAmount(Convert.toBigDecimal(mi.getDiscountAmount()));
			setMatterInvoiceAdjustmentAmount(Convert.toBigDecimal(mi.getAdjustmentAmount()));
			setMatterInvoiceOriginalAmount(Convert.toBigDecimal(mi.getOriginalAmount()));
			setMatterInvoiceAdjustedPreTaxBilledAmount(mi.getAdjustedPreTaxNativeAmount());
			setMatterInvoiceAdjustedBilledAmount(mi.getAdjustedNativeAmount());
			setMatterInvoiceTaxBilledAmount(mi.getTaxNativeAmount());
		}
	}
	
	/**
	 * Loads one MatterInvoice by id, asking only for the nine listed columns. A getter not backed
	 * by one of them returns its default. A new token read in setMatterInvoice therefore needs its
	 * column added to colNames.
	 */
	protected MatterInvoice retrieveMatterInvoice(Integer matterInvoiceId)
    {
        MatterInvoice retValue = null;
        Log.beginLibTrace(matterInvoiceId);
        try
        {
        	// A null id fails this check. The exception is caught below and, because the id is
        	// null, it is not rethrown, so null is returned.
        	Util.check(matterInvoiceId, "Matter Invoice Id is null");
        	String sql = "select :COLNAMES: from :TQ:MatterInvoice where (matterInvoiceNumber_id = ?)";
        	Object[] params = { matterInvoiceId };
        	String[] colNames =
        	    { "matterNumber_id", "invoice_id", "matterInvoiceAmount", "discountAmount", "adjustmentAmount", "originalAmount", "adjustedNativeAmountPreTax", "adjustedNativeAmount", "taxNativeAmount" };
        	
        	retValue = (MatterInvoice) Sql.selectUnique(sql, params, colNames, MatterInvoice.class);
        }
        catch (Exception e)
        {
            // A failure is logged and rethrown, so null means a missing row or a null id.
            Log.exception(e);
            // Wrapping in RuntimeException lets the checked exception leave the method without a
            // throws clause.
            if (matterInvoiceId != null)
            {
                throw new RuntimeException(e);
            }
        }
        finally
        {
            // Runs on every path. When the rethrow happens, retValue is still null, so the trace
            // ends with null.
            Log.endLibTrace(retValue);
        }
        return retValue;
    }
}
