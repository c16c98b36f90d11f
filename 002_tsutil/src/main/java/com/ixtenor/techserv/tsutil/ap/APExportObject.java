package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

public abstract class APExportObject<
                          TR extends BaseTokenReplacer,
                          MSG extends Enum
                     > 
  extends APDataObject<TR,MSG>
{
  
  // Custom Fields
  protected boolean processObject;
  /**
   * Defaults to false until the export code marks this object as exported.
   */
  protected boolean exportedOK;
  
  protected abstract Integer getInvoiceId();
  
  //---------------------------------------------------------------------------
  // 
  //                             P U B L I C   M E T H O D S
  //
  //---------------------------------------------------------------------------

  public APExportObject() {
    // Objects are exported by default; callers opt out with setProcessObject(false).
    setProcessObject(true);
  }

   /**
    ** Accessor method identifying that export of this object succeeded
    * 
    */
  public boolean exportedOK() { return this.exportedOK; }

  /**
   ** Mutator method setting whether this object was exported without error
   * 
   */
  public void setExportedOK(boolean value) {
    exportedOK = value;  
  }
  
  /**
   ** Accessor method identifying whether this object should be exported or skipped
   * 
   */
  protected boolean processObject() { return this.processObject; }
  
  /**
   ** Mutator method setting whether this object should be exported or skipped
   * 
   */
  public void setProcessObject(boolean processObject) {
    this.processObject = processObject;
  }  
  

}
