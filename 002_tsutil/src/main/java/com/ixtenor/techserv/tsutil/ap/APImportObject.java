package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.math.BigDecimal;

/**
 ** Object that carries payment data from a payment import file record
 */
public abstract class APImportObject<
                          TR extends BaseTokenReplacer,
                          MSG extends Enum
                     > 
  extends APDataObject<TR,MSG>
{
  
  // Custom Fields
  protected boolean importedOK;

  //---------------------------------------------------------------------------
  //
  //                             A B S T R A C T   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /** Return the Invoice database object that identifies the invoice being paid
   *  May be NULL when corresponding invoice cannot be found
   */
  public abstract Invoice getMatchedInvoice();
  
  /**
   * Converted with Convert.toBigDecimal wherever amounts are compared, so any type that conversion
   * accepts can be returned.
   */
  public abstract Object getPaymentAmount();
  public abstract Object getPaymentDate();
  public abstract String getPaymentMethod();
  public abstract String getCheckNumber();
  
  //---------------------------------------------------------------------------
  //
  //                             P U B L I C   M E T H O D S
  //
  //---------------------------------------------------------------------------
  /**
   ** Method identifying the matched invoice's primary key
   * NOTE: Always return NULL when real invoice is undefined
   * 
   */
  public Integer getInvoiceId() {
    // Calls getMatchedInvoice() twice, so implementations must return the same invoice on each
    // call.
    return getMatchedInvoice() != null ? getMatchedInvoice().getInvoice_id() : null;
  }
  
  /**
   ** Method indicating that the paid amount field matches the total invoice amount
   * NOTE: Returns FALSE when either amount is missing or the invoice is not matched
   * 
   */
  public boolean isPaidInFull() 
  {
    /** 
     ** Test if raw value has been set? If so, test if it matches the invoice amount
     */
    boolean retValue = false;
    BigDecimal paidAmount = Convert.toBigDecimal(this.getPaymentAmount());
    if (paidAmount != null && getMatchedInvoice() != null) {
      BigDecimal invAmount = Convert.toBigDecimal(this.getMatchedInvoice().getInvoiceAmount());
      // compareTo ignores scale, so 100.0 and 100.00 count as paid in full; 99.99 or 100.01
      // against 100.00 do not.
      if (invAmount != null && paidAmount.compareTo(invAmount) == 0) {
        retValue = true;
      }
    }
    return retValue;
  }
  
  /**
   ** Method identifying that import of this object succeeded
   * 
   */
  public boolean importedOK() { return this.importedOK; }

  /**
   ** Mutator method that sets whether this object has been updated from a payment import
   * 
   */
  public void setImportedOK(boolean value) {
    // Defaults to false until the importer records a successful update.
    importedOK = value;  
  }
  

}
