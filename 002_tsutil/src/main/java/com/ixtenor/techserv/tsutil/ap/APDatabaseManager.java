package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.suite.InvoiceStatus;
import com.ixtenor.util.DarUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

/**
 ** Database manager for "Accounting Package" processes 
 */
public class APDatabaseManager 
  extends DbBase
{

  //---------------------------------------------------------------------------
  //
  //                               I N S T A N C E   V A R I A B L E S
  //
  //---------------------------------------------------------------------------
  protected APIntegrationProcessor ap;


  //---------------------------------------------------------------------------
  // 
  //                             P U B L I C   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /**
   ** Constructor
   * 
   */  
  public APDatabaseManager(APIntegrationProcessor ap) {
    this.ap = ap;
  }
  
  
  /**
   ** Update an Invoice to indicate that it has been exported  
   * 
   */
  public void markInvoiceAsExported(Integer invoiceId) throws Exception 
  {
    Log.beginLibTrace();
    try {
      Util.check(invoiceId, "Invoice Id");
      Class dataClass = Invoice.class;
      Hashtable<String, Object> params = createInputParameters();
      putParam(dataClass, params, "idValue", invoiceId);    
      // The current time is used here, not the configuration manager's run timestamp, so each
      // invoice gets its own export time.
      putParam(dataClass, params, "exportedDate", Dates.now());
      // Records this rule as the last changer of the invoice row.
      putLastChangeValues(dataClass, params, Util.getRuleTag());
      saveDataObject(dataClass, invoiceId, params);
    }
    finally {
      Log.endLibTrace();  
    }    
  }  

  /**
   ** Retrieve Invoices using the billing entity's invoice number and the billing entity's entity number
   * NOTE: Requires the billing entity's invoice number and vendor number fields to be populated
   * 
   */
  public Collection<Invoice> retrieveInvoicesByInvoiceAndVendorNumbers(
    String billingEntityInvoiceNumber, 
    String entityNumber) 
    throws Exception
  {
    Collection<Invoice> retValue = null;
    Log.beginLibTrace();

    try {
      Util.check(billingEntityInvoiceNumber, "Billing Entity Invoice Number");
      Util.check(entityNumber, "Entity Number");    
      
      // The WHERE clause tests en.EntityNumber, so invoices with no matching Entity row are
      // excluded despite the LEFT JOIN. Several invoices may match, hence a collection.
      String sql =
        "SELECT :COLNAMES: FROM :TQ:Invoice inv " +
        "LEFT JOIN :TQ:Entity en ON (en.Entity_EID = inv.BillingEntity_EID) " +
        "WHERE (inv.BillingEntityInvoiceNumber = ?) AND (en.EntityNumber = ?)";
  
      // Bound in the order of the ? placeholders: invoice number first, then entity number.
      Object params[] = {
        billingEntityInvoiceNumber,
        entityNumber
      };
  
      String colNames[] = {};
  
      retValue = Sql.select(sql, params, colNames, Invoice.class);
      
    }
    finally {
      Log.endLibTrace(retValue);  
    }    

    return retValue;
  }  

  /**
   ** Retrieve an Invoice using the primary key/invoice id value
   * 
   */
  public Invoice retrieveInvoiceByInvoiceId(Integer invoiceId) throws Exception
  {
    Invoice retValue = null;
    Log.beginLibTrace();

    try {
      Util.check(invoiceId, "Invoice Id");
      
      String sql =
        "SELECT :COLNAMES: FROM :TQ:Invoice inv " +
        "LEFT JOIN :TQ:Entity en ON (en.Entity_EID = inv.BillingEntity_EID) " +
        "WHERE (inv.Invoice_ID = ?)";
  
      Object params[] = {
        invoiceId
      };
  
      String colNames[] = {};
  
      retValue = Sql.selectUnique(sql, params, colNames, Invoice.class);
      
    }
    finally {
      Log.endLibTrace(retValue);  
    }    

    return retValue;
  }

  /**
   ** Update an Invoice to indicate that a payment has been received for it.  Sets;
   * (1) invoiceStatus_cd
   * (2) paidInFull flag
   * (3) paid amount
   * (4) payment method
   * (5) check number
   * (6) payment date
   * 
   */
  public void updateInvoiceForPayment(APImportObject inv) throws Exception 
  {
    Log.beginLibTrace();
    try {
      Class dataClass = Invoice.class;
      Hashtable params = createInputParameters();
      
      // The id comes from the matched invoice, so an import record with no matched invoice has a
      // null id. That id is checked before any column is set.
      Integer invoiceId = Convert.toInteger(inv.getInvoiceId());
      Util.check(invoiceId, "Invoice Id");
      
      putParam(dataClass, params, "idValue", invoiceId); 
      // Status is set to PAID even when the amount differs from the invoice; paidInFull records
      // whether the amounts matched.
      putParam(dataClass, params, "invoiceStatus_cd", InvoiceStatus.PAID);
      putParam(dataClass, params, "paidInFull", inv.isPaidInFull());
      // Nullable columns use putParamNull so a missing value is written as null.
      // A standard paid-invoice record keeps the raw file text in getPaymentAmount()/getPaymentDate();
      // its validated values are written instead.
      boolean std = (inv instanceof StdPaidInvoiceBase);
      putParamNull(dataClass, params, "paymentAmount", std ? ((StdPaidInvoiceBase) inv).getPaymentAmountValue() : inv.getPaymentAmount());
      putParamNull(dataClass, params, "paymentMethod_cd", inv.getPaymentMethod());
      putParamNull(dataClass, params, "checkNumber", inv.getCheckNumber());
      
      // format date for SQL update statement
      Object obj = std ? ((StdPaidInvoiceBase) inv).getPaymentDateValue() : inv.getPaymentDate();
      String paymentDate = null;
      if (obj instanceof Date) {
        // Date values are formatted in the dialect the database needs, chosen by Sql.isOracle().
        paymentDate = DarUtil.formatDateForDb(toSqlDate((Date) obj), Sql.isOracle());
      }
      else if (obj != null) {
        // A non-Date value is passed through as its string form, so it must already be in a format
        // the database accepts.
        paymentDate = obj.toString();
      }
      putParamNull(dataClass, params, "paymentDate", paymentDate);
      
      putLastChangeValues(dataClass, params, Util.getRuleTag());
      saveDataObject(dataClass, invoiceId, params);

    }
    finally {
      Log.endLibTrace();  
    }    
  }

  //---------------------------------------------------------------------------
  // 
  //                             P R I V A T E   M E T H O D S
  //
  //---------------------------------------------------------------------------

  private java.sql.Date toSqlDate(Date date) {
    java.sql.Date retValue = null;
    // Null-safe: a null date yields null.
    if (date != null) { retValue = new java.sql.Date(date.getTime()); }
    return retValue;
  }
}
