/*
 * Reads and updates Invoice rows for the AP stages. Lookups by invoice id, or by billing-entity
 * invoice number plus entity number, go through the Sql select helpers. The two update methods
 * fill a parameter table for the Invoice class, stamp last-change values with the rule tag and
 * save by invoice id; markInvoiceAsExported is called by the export stage, and updatePaidInvoice
 * stores a payment matched to an invoice.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.InvoiceStatus;

import java.util.Collection;
import java.util.Hashtable;

public class APDatabaseManager extends DbBase {
	
	protected APIntegrationProcessor ap;
	
	public APDatabaseManager(APIntegrationProcessor p){
		super();
		ap = p;
	}

	public void markInvoiceAsExported(Integer invoiceId) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(invoiceId, "Invoice Id");
			Class dataClass = Invoice.class;
			Hashtable<String, Object> params = createInputParameters();
			putParam(dataClass, params, "idValue", invoiceId);
			// exportedDate is the current time when the invoice is marked, not the run date kept
			// by the configuration manager.
			putParam(dataClass, params, "exportedDate", Dates.now());
			putLastChangeValues(dataClass, params, Util.getRuleTag());
			saveDataObject(dataClass, invoiceId, params);
		} finally {
			Log.endLibTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public Collection<Invoice> findInvoicesByInvoiceAndVendorNumbers(String billingEntityInvoiceNumber, String entityNumber) throws Exception {
		Collection<Invoice> retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(billingEntityInvoiceNumber, "Billing Entity Invoice Number");
			Util.check(entityNumber, "Entity Number");
			// Although the join is LEFT, the WHERE test on en.EntityNumber drops invoices with no
			// matching entity, since their EntityNumber is null; more than one row may match,
			// hence a collection.
			String sql = "SELECT :COLNAMES: FROM :TQ:Invoice inv " + 
					"LEFT JOIN :TQ:Entity en ON (en.Entity_EID = inv.BillingEntity_EID) " +
					"WHERE (inv.BillingEntityInvoiceNumber = ?) " +
					"AND (en.EntityNumber = ?)";

			Object[] params = { billingEntityInvoiceNumber,  entityNumber };
			String[] colNames = {"invoice_id", "invoiceAmount"};
			retValue = Sql.select(sql, params, colNames, Invoice.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public Invoice findInvoiceByInvoiceId(Integer invoiceId) throws Exception {
		Invoice retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(invoiceId, "Invoice Id");
			String sql = "SELECT :COLNAMES: FROM :TQ:Invoice inv " + 
					"LEFT JOIN :TQ:Entity en ON (en.Entity_EID = inv.BillingEntity_EID) " +
					"WHERE (inv.Invoice_ID = ?)";

			Object[] params = { invoiceId };
			String[] colNames = {"invoice_id", "invoiceAmount"};
			// selectUnique is used because Invoice_ID picks out one row; here the join does not
			// filter the result.
			retValue = (Invoice) Sql.selectUnique(sql, params, colNames, Invoice.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public void updatePaidInvoice(StdPaidInvoiceBase inv) throws Exception{
		Log.beginLibTrace();
		try {
			Class dataClass = Invoice.class;
			Hashtable params = createInputParameters();
			// The id comes from the invoice the payment was matched to, so the payment must be
			// matched before this is called.
			Integer invoiceId = inv.getMatchedInvoice().getInvoice_id();
			Util.check(invoiceId, "Invoice Id");
			putParam(dataClass, params, "idValue", invoiceId);
			// Status becomes PAID whether or not isPaidInFull is true; the full-payment flag goes
			// into its own column.
			putParam(dataClass, params, "invoiceStatus_cd", InvoiceStatus.PAID);
			putParam(dataClass, params, "paidInFull", inv.isPaidInFull());
			putParamNull(dataClass, params, "paymentAmount", inv.getPaymentAmount());
			putParamNull(dataClass, params, "paymentDate", inv.getPaymentDate());
			putParamNull(dataClass, params, "paymentMethod_cd", inv.getPaymentMethod());
			putParamNull(dataClass, params, "checkNumber", inv.getCheckNumber());
			putLastChangeValues(dataClass, params, Util.getRuleTag());
			saveDataObject(dataClass, invoiceId, params);
		} finally {
			Log.endLibTrace();
		}
		
	}

}
