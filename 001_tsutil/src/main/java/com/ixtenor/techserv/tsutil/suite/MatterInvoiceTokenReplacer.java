package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.util.Date;

/**
   This is a BaseTokenReplacer class that combines the different replacer
   classes for handling tokens relating to Matters and Invoices.
 */
public class MatterInvoiceTokenReplacer extends BaseTokenReplacer
{
   // Variables


   protected InvoiceTokenReplacer      invoiceTokenReplacer   =
                                          new InvoiceTokenReplacer();
   
   /**
    * Field initializers run before any constructor body, so both helpers exist by the time they
    * are registered.
    */
   protected MatterTokenReplacer       matterTokenReplacer    =
                                          new MatterTokenReplacer();

  
   // Methods

   /**
      Calls through to {@link #MatterInvoiceTokenReplacer()}, followed by
      {@link #setMatterInvoice(Integer)}.  Throws an Exception if an error occurs.

      @param matterInvoiceId The Matter Invoice ID to load.

      @throws Exception If an error occurs.
   */
   public MatterInvoiceTokenReplacer(Integer matterInvoiceId) throws Exception
   {
      // this() must come first, so that both helpers are registered before setMatterInvoice loads
      // any tokens into them.
      this();
      setMatterInvoice( matterInvoiceId );
   } // constructor (Id)


   /**
      Standard contructor: Creates a MatterInvoiceTokenReplcer.

      @throws Exception If an error occurs.
   */
   public MatterInvoiceTokenReplacer() throws Exception
   {
      // Each helper is registered once per instance. Every setter below forwards to one of these
      // two objects and keeps no state here.
      registerHelper(invoiceTokenReplacer);
      registerHelper(matterTokenReplacer);
   } // constructor


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setInvoice(Integer)}
      with the ID of the specified Invoice.
      
      @param invoice The Invoice to use.
      
      @throws Exception If an error occurs.
    */
   public void setInvoice(Invoice invoice) throws Exception
   {
      // invoice must not be null, since it is dereferenced. Only its ID is passed on, and the
      // other fields of the object are not used.
      invoiceTokenReplacer.setInvoice(invoice.getInvoice_id());
   } // setInvoice (Invoice)


   /**
      Calls through to {@link InvoiceTokenReplacer#setInvoice(Integer)} with the
      specified Invoice.

      @param invoiceId The Invoice ID.

      @throws Exception If an error occurs.
    */
   public void setInvoice(Integer invoiceId)
      throws Exception
   {
      // Goes through the helper's ID-based setter, the same one the Invoice overload above uses.
      invoiceTokenReplacer.setInvoice(invoiceId);
   } // setInvoice (Integer)


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setInvoiceNumber(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setInvoiceNumber(String value) throws Exception
   {
      invoiceTokenReplacer.setInvoiceNumber(value);
   } // setInvoiceNumber


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setInvoiceStatus(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setInvoiceStatus(String value) throws Exception
   {
      invoiceTokenReplacer.setInvoiceStatus(value);
   } // setInvoiceStatus


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setPaymentMethod(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setPaymentMethod(String value) throws Exception
   {
      invoiceTokenReplacer.setPaymentMethod(value);
   } // setPaymentMethod


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setCheckNumber(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setCheckNumber(String value) throws Exception
   {
      invoiceTokenReplacer.setCheckNumber(value);
   } // setCheckNumber


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setCurrencyCode(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setCurrencyCode(String value) throws Exception
   {
      invoiceTokenReplacer.setCurrencyCode(value);
   } // setCurrencyCode


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setVendorName(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setVendorName(String value) throws Exception
   {
      invoiceTokenReplacer.setVendorName(value);
   } // setVendorName


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setServiceStartDate(java.util.Date)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setServiceStartDate(Date value) throws Exception
   {
      invoiceTokenReplacer.setServiceStartDate(value);
   } // setServiceStartDate


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setServiceEndDate(java.util.Date)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setServiceEndDate(Date value) throws Exception
   {
      invoiceTokenReplacer.setServiceEndDate(value);
   } // setServiceEndDate


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setInvoiceDate(java.util.Date)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setInvoiceDate(Date value) throws Exception
   {
      invoiceTokenReplacer.setInvoiceDate(value);
   } // setInvoiceDate


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setPaymentDate(java.util.Date)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setPaymentDate(Date value) throws Exception
   {
      invoiceTokenReplacer.setPaymentDate(value);
   } // setPaymentDate


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setInvoiceAmount(java.lang.Number)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setInvoiceAmount(Number value) throws Exception
   {
      invoiceTokenReplacer.setInvoiceAmount(value);
   } // setInvoiceAmount


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setPaymentAmount(java.lang.Number)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setPaymentAmount(Number value) throws Exception
   {
      invoiceTokenReplacer.setPaymentAmount(value);
   } // setPaymentAmount


   /**
      Calls through to
      {@link InvoiceTokenReplacer#setInvoiceLink(java.lang.String)}
      with the specified value.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setInvoiceLink(String value) throws Exception
   {
      invoiceTokenReplacer.setInvoiceLink(value);
   } // setInvoiceLink


   /**
      Sets the String to use in place of a null token value.

      @param newValue The new non-null string to use in place of a null
      token value.
    */
   @Override
   public void setNoValueString(String newValue)
   {
      // Pushes the value to both helpers, so Matter and Invoice tokens render missing values the
      // same way. super is not called, so this object's own setting is not changed here.
      matterTokenReplacer.setNoValueString( newValue );
      invoiceTokenReplacer.setNoValueString( newValue );
   } // setNoValueString


   /**
      Calls through to
      {@link MatterTokenReplacer#setMatter(Integer)}
      with the ID of the specified Matter.
      
      @param matter The matter to use.
      
      @throws Exception If an error occurs.
    */
   public void setMatter(Matter matter) throws Exception
   {
      // matter must not be null. Only its ID is forwarded.
      matterTokenReplacer.setMatter(matter.getMatterNumber_id());
   } // setMatter (Matter)


   /**
      Calls through to {@link MatterTokenReplacer#setMatter(Integer)} with the
      specified Matter.

      @param matterId The Matter ID.

      @throws Exception If an error occurs.
    */
   public void setMatter(Integer matterId) throws Exception
   {
      matterTokenReplacer.setMatter(matterId);
   } // setMatter (Integer)


   /**
      Calls through to
      {@link MatterTokenReplacer#setMatterName(java.lang.String)} with the
      specified Matter Name.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setMatterName(String value) throws Exception
   {
      matterTokenReplacer.setMatterName(value);
   } // setMatterName


   /**
      Calls through to
      {@link MatterTokenReplacer#setMatterNumber(java.lang.String)} with the
      specified Matter Number.

      @param value The value to use, or null to indicate no value.

      @throws Exception If an error occurs.
    */
   public void setMatterNumber(String value) throws Exception
   {
      matterTokenReplacer.setMatterNumber(value);
   } // setMatterNumber


   /**
      Calls through to
      {@link MatterTokenReplacer#setLegalSection(java.lang.String)}
      with the specified Legal Section.

      @param value The value to use.

      @throws Exception If an error occurrs.
    */
   public void setLegalSection(String value) throws Exception
   {
      matterTokenReplacer.setLegalSection(value);
   } // setLegalSection


   /**
      Calls through to
      {@link MatterTokenReplacer#setLawArea(java.lang.String)}
      with the law area.

      @param value The Law Area name.

      @throws Exception If an error occurrs.
    */
   public void setLawArea(String value) throws Exception
   {
      matterTokenReplacer.setLawArea(value);
   } // setLawArea


   /**
      Calls through to
      {@link MatterTokenReplacer#setMatterType(java.lang.String)}
      with the specified Matter Type.

      @param value The value to use.

      @throws Exception If an error occurrs.
    */
   public void setMatterType(String value) throws Exception
   {
      matterTokenReplacer.setMatterType(value);
   } // setMatterType


   /**
      Calls through to
      {@link MatterTokenReplacer#setMatterLink(java.lang.String)}
      with the specified Matter Link.

      @param value The value to use.

      @throws Exception If an error occurrs.
    */
   public void setMatterLink(String value) throws Exception
   {
      matterTokenReplacer.setMatterLink(value);
   } // setMatterLink


   /**
      Sets this TokenReplacer to have access to both the Matter and Invoice
      tokens for the Matter Invoice ID supplied.

      @param matterInvoiceId The Matter Invoice ID to use, or null for
      no tokens.

      @throws Exception If an error occurs.
    */
   public void setMatterInvoice(Integer matterInvoiceId) throws Exception
   {
      // A null ID is a no-op. Any Matter or Invoice tokens set earlier stay in place.
      if (matterInvoiceId != null)
      {
         // The lookup loads only the Matter ID and the Invoice ID. Those are all that is needed to
         // point the two helpers at their records.
         MatterInvoice   mi   = retrieveMatterInvoice(matterInvoiceId);
         if (mi == null)
         {
            Log.error("No matterInvoice found for matterInvoice id: " + matterInvoiceId);
            return;
         }

         // The Matter is set before the Invoice. If setMatter throws, the Invoice helper keeps its
         // previous invoice.
         setMatter(mi.getMatterNumber_id());
         setInvoice(mi.getInvoice_id());
      }
   } // setMatterInvoice


   /**
      Retrieves the Matter Invoice with the ID supplied.

      @param matterInvoiceId The Matter Invoice ID.
      @return The MatterInvoice object.
    */
   protected MatterInvoice retrieveMatterInvoice(Integer matterInvoiceId)
   {
      MatterInvoice   retValue   = null;

      Log.beginLibTrace(matterInvoiceId);

      try
      {
         Util.check(matterInvoiceId, "Matter Invoice Id is null");

         String sql =
           "select :COLNAMES:" +
           " from :TQ:MatterInvoice" +
           " where (matterInvoiceNumber_id = ?)";

         Object[] params =
         {
            matterInvoiceId
         };
         // Only these two columns are selected, so the returned object carries just the two IDs.
         String[] colNames =
         {
            "matterNumber_id",
            "invoice_id"
         };

         // selectUnique is cast to MatterInvoice and expects at most one row for this ID.
         retValue = (MatterInvoice) Sql.selectUnique(sql, params, colNames, MatterInvoice.class);
      }

      catch (Exception e)
      {
         // Errors are logged and rethrown unchecked, since the method declares no checked
         // exception.
         Log.exception(e);
         throw new RuntimeException(e);
      }

      finally
      {
         Log.endLibTrace(retValue);
      }

      return retValue;
   } // retrieveMatterInvoice

} // class MatterInvoiceTokenReplacer
