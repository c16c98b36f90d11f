package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;

/**
 * This class provides string token replacement functionality by extending functionality in the
 * BaseTokenReplacer class and combining it with functionality in the invoice and matter token
 * replacer classes.
 * 
 * The way the class is implemented, you will have a setMatterInvoice(Integer id) method and
 * separate assignment statements for a matter and an invoice, but you will not have an
 * overload like it using instances of objects.
 */
public class MatterInvoiceTokenReplacer extends BaseTokenReplacer {

	//
	// Classwide properties
	protected InvoiceTokenReplacer invoiceTokenReplacer;
	protected MatterTokenReplacer matterTokenReplacer;

	/**
	 * Default constructor
	 */
	public MatterInvoiceTokenReplacer() throws Exception {
		super();
		invoiceTokenReplacer = new InvoiceTokenReplacer();
		matterTokenReplacer = new MatterTokenReplacer();
		// Both helpers are kept in fields so that the setters below can delegate to them directly.
		registerHelper(invoiceTokenReplacer);
		registerHelper(matterTokenReplacer);
	}

	/**
	 * Overload constructor accepts a matter invoice id to extract values from
	 * 
	 * @param matterInvoiceId
	 */
	public MatterInvoiceTokenReplacer(Integer matterInvoiceId) throws Exception {
		this();
		setMatterInvoice(matterInvoiceId);
	}

	//
	// Methods setting invoice data
	public void setInvoice(Invoice invoice) throws Exception { invoiceTokenReplacer.setInvoice(invoice.getInvoice_id()); }
	public void setInvoice(Integer invoiceId) throws Exception { invoiceTokenReplacer.setInvoice(invoiceId); }
	public void setInvoiceNumber(String value) throws Exception { invoiceTokenReplacer.setInvoiceNumber(value); }
	public void setInvoiceStatus(String value) throws Exception { invoiceTokenReplacer.setInvoiceStatus(value); }
	public void setPaymentMethod(String value) throws Exception { invoiceTokenReplacer.setPaymentMethod(value); }
	public void setCheckNumber(String value) throws Exception { invoiceTokenReplacer.setCheckNumber(value); }
	public void setCurrencyCode(String value) throws Exception { invoiceTokenReplacer.setCurrencyCode(value); }
	public void setVendorName(String value) throws Exception { invoiceTokenReplacer.setVendorName(value); }
	public void setServiceStartDate(String value) throws Exception { invoiceTokenReplacer.setServiceStartDate(value); }
	public void setServiceEndDate(String value) throws Exception { invoiceTokenReplacer.setServiceEndDate(value); }
	public void setInvoiceDate(String value) throws Exception { invoiceTokenReplacer.setInvoiceDate(value); }
	public void setPaymentDate(String value) throws Exception { invoiceTokenReplacer.setPaymentDate(value); }
	public void setInvoiceAmount(String value) throws Exception { invoiceTokenReplacer.setInvoiceAmount(value); }
	public void setPaymentAmount(String value) throws Exception { invoiceTokenReplacer.setPaymentAmount(value); }
	public void setInvoiceLink(String value) throws Exception { invoiceTokenReplacer.setInvoiceLink(value); }

	//
	// Methods setting matter data
	@Override
	public void setNoValueString(String newValue) {
		// The value is forwarded to both helpers only; the base class's own setter is not called.
		matterTokenReplacer.setNoValueString(newValue);
		invoiceTokenReplacer.setNoValueString(newValue);
	}

	public void setMatter(Matter matter) throws Exception { matterTokenReplacer.setMatter(matter.getMatterNumber_id()); }
	public void setMatter(Integer matterId) throws Exception { matterTokenReplacer.setMatter(matterId); }
	public void setMatterName(String value) throws Exception { matterTokenReplacer.setMatterName(value); }
	public void setMatterNumber(String value) throws Exception { matterTokenReplacer.setMatterNumber(value); }
	public void setLegalSection(String value) throws Exception { matterTokenReplacer.setLegalSection(value); }
	public void setLawArea(String value) throws Exception { matterTokenReplacer.setLawArea(value); }
	public void setMatterType(String value) throws Exception { matterTokenReplacer.setMatterType(value); }
	public void setMatterLink(String value) throws Exception { matterTokenReplacer.setMatterLink(value); }

	//
	// Methods setting any & all data from matter invoice
	public void setMatterInvoice(Integer matterInvoiceId) throws Exception {
		// A null id leaves both helpers unchanged. The matter is set before the invoice.
		if (matterInvoiceId != null) {
			MatterInvoice mi = retrieveMatterInvoice(matterInvoiceId);
			if (mi == null) {
				throw new Exception("Matter invoice could not be retrieved: " + matterInvoiceId);
			}
			setMatter(mi.getMatterNumber_id());
			setInvoice(mi.getInvoice_id());
		}
	}

	protected MatterInvoice retrieveMatterInvoice(Integer matterInvoiceId) {
		MatterInvoice retValue = null;
		Log.beginLibTrace(matterInvoiceId);
		try {
			// Every failure here, including a null id, is logged and swallowed, so the method
			// returns null instead of throwing.
			Util.check(matterInvoiceId, "Matter Invoice Id is null");

			final String sql = "select :COLNAMES: from :TQ:MatterInvoice where (matterInvoiceNumber_id = ?)"; 
			Object[] params = { matterInvoiceId };
			String[] colNames = { "matterNumber_id", "invoice_id" };
			retValue = Sql.selectUnique(sql, params, colNames, MatterInvoice.class);

		} catch (Exception e) {
			Log.exception(e);

		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	};
}
