package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.buslogic.invoice.InvoiceAllocationRecalculator;
import com.ixtenor.buslogic.invoice.InvoiceDetailRollupAmountCalculator;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.datalogic.invoice.InvoiceRejectUpdate;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Expr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.TextUpdateBehavior;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
   This class contains utility methods related to the Invoice bus entity.
   It is not intended to be an exhaustive set of handy functions, but rather
   those that may be required by different modules that would otherwise be
   duplicating the code.

   @see com.ixtenor.dataclasses.invoice.Invoice
 */
public class InvoiceUtil extends DbBase
{
   /*==========================================================================
    *   PUBLIC STATIC METHODS
    *=========================================================================*/

   /**
      @return True if the specified Invoice's source is manual entry.

      @param inv The Invoice in question.
    */
   public static boolean isManuallyEnteredInvoice(Invoice inv)
   {
      // Matches only when InvoiceSource.getSource resolves this invoice to MANUAL_ENTRY; the other
      // isXxxInvoice checks below work the same way for their own source.
      return isSourceType(inv, InvoiceSource.MANUAL_ENTRY);
   }

   /**
      @return True if the specified Invoice's source is a manual import.

      @param inv The Invoice in question.
    */
   public static boolean isManuallyImportedInvoice(Invoice inv)
   {
      return isSourceType(inv, InvoiceSource.MANUAL_IMPORT);
   }

   /**
      @return True if the specified Invoice's source is e-mail.

      @param inv The Invoice in question.
    */
   public static boolean isEmailedInvoice(Invoice inv)
   {
      return isSourceType(inv, InvoiceSource.EMAIL);
   }

   /**
      @return True if the specified Invoice's source is Corridor.

      @param inv The Invoice in question.
    */
   public static boolean isCorridorInvoice(Invoice inv)
   {
      return isSourceType(inv, InvoiceSource.CORRIDOR);
   }

   /**
      @return True if the specified Invoice's source is Collaborati.

      @param inv The Invoice in question.
    */
   public static boolean isCollaboratiInvoice(Invoice inv)
   {
      return isSourceType(inv, InvoiceSource.COLLABORATI);
   }

   /**
    * Compares with ==, so the result is true only when getSource returns this very constant. All
    * the isXxxInvoice helpers share this test.
    */
   public static boolean isSourceType(Invoice inv,
                                      InvoiceSource sourceType)
   {
      if (InvoiceSource.getSource(inv) == sourceType)
      {
         return true;
      }

      return false;
   } // isSourceType


   /**
      This method determines if the specified Invoice (passed in) is
      just being transitioned to a status of <i>Rejected</i>.

      <p>Note: This method is intended to be called from within an insert or
      update rule; that is why one passes in the new Invoice object (already
      updated) and the old Invoice object (if an insert, the currently
      existing Invoice, if an update, see
      <code>getThisTableInputValues</code>.</p>

      @param oldInvoice The Invoice object as it existed in the DB prior to
      the update as it existed in the DB prior to the update.  If this is an
      insert, you may pass null.

      @param newInvoice The Invoice object to check.

      @return True if the specified Invoice's status is being transitioned to
      <i>Rejected</i>; false if not.
    */
   public static boolean isTransitionToRejected(Invoice oldInvoice,
                                                Invoice newInvoice)
   {
      boolean retValue = false;

      // Status is Rejected in new, and wasn't Rejected in old,
      // or it's an insert

      if (InvoiceStatus.getStatus(newInvoice) == InvoiceStatus.REJECTED)
      {
         // The || short-circuits, so on an insert oldInvoice is never read and may be null. On an
         // update, oldInvoice must hold the pre-update status, or a status that was already
         // Rejected would count as a new transition.
         if (Util.isInsert()
               ||
             InvoiceStatus.getStatus(oldInvoice) != InvoiceStatus.REJECTED)
         {
            retValue = true;
         }
      }

      return retValue;
   } // isTransitionToRejected


   /**
      This method simply sets the invoice status to rejected for the invoice
      whose ID is passed in.  It assumes the fieldnames are
      invoiceStatus_cd, comments (required by Comments hidden table) and
      rejectionComments (required by InvoiceRejectUpdate logic class).

      @param invoiceId The Invoice ID to reject.
      @param vendorRejectionComments If provided, this rejection reason will be
      stored in the rejectionComments column.
      @param updateValues If provided, these values will be used to update the
      invoice, and internally generated third level tokens will be used to
      generate the audit trail messages.
      @return The Invoice that was rejected, represent the post-update state.

      @throws Exception If an exception occurs during the update.  NOTE: A null
      return value indicates that the invoice was not found, and thus not
      rejected.
    */
   public static Invoice rejectInvoice(Integer invoiceId,
                                       String vendorRejectionComments,
                                       Hashtable<String, Object> updateValues)
                                          throws Exception
   {
      Invoice retValue = null;

      Log.beginLibTrace(invoiceId);

      try
      {
         // Checks the ID before any lookup, so a null ID never reaches the query.
         Util.check(invoiceId, "Invoice Id");

         // First get the invoice and check its status -- there
         // is no sense in going through this code if it's already rejected

         SearchCondition[] selectionCriteria = new SearchCondition[]
         {
            Expr.isEqual("invoice_id", invoiceId)
         };

         // Only these three columns are loaded. If the invoice is already Rejected, the object
         // returned is this partial one. invoiceStatus_cd feeds the test below, and comments is
         // sent back on the update.
         String[] selectionFields = new String[]
         {
            "invoiceStatus_cd", "comments", "rejectionComments"
         };

         final Class<? extends BaseDataClass> dataClass = Invoice.class;

         // A null result means no invoice has this ID. The method then returns null without
         // updating anything.
         retValue = (Invoice) retrieveUniqueObject(dataClass,
                                                   selectionCriteria,
                                                   selectionFields);

         if (retValue != null)
         {
            // Calls equals on the constant, so a null status code counts as not Rejected and the
            // update goes ahead.
            if (!InvoiceStatus.REJECTED.equals(retValue.getInvoiceStatus_cd()))
            {
               if (updateValues == null)
               {
                  // A caller-supplied table is used as it is, not copied, so the values put below
                  // go into the caller's table.
                  updateValues = createInputParameters();
               }

               // This method and updateInvoiceAuditWarning key the ID as idValue. putInvoiceOnHold
               // and postInvoice key it as invoice_id and also pass it to saveDataObject.
               putParam(dataClass, updateValues, "idValue", invoiceId);

               // The stored comments are sent back trimmed, with null or blank text sent as "".
               // A missing comments object is treated the same as empty text.
               String comments =
                  Util.trimToEmpty(retValue.getComments() == null ? null
                                      : retValue.getComments().getComments());

               putParam(dataClass, updateValues, "comments", comments);

               // Either of the two internal-rejection field names may exist on Invoice, so each is
               // checked. Whichever exists gets "" unless the caller's table already has a value
               // for it.
               if (isValidFieldName(dataClass, "internalRejectionComments"))
               {
                  putParamIfNotSet(dataClass,
                                   updateValues,
                                   "internalRejectionComments",
                                   "");
               }

               if (isValidFieldName(dataClass, "internalRejComments"))
               {
                  putParamIfNotSet(dataClass,
                                   updateValues,
                                   "internalRejComments",
                                   "");
               }

               // A null or empty vendor reason leaves rejectionComments as the caller's table has
               // it, so a stored reason is not blanked.
               if (!Util.isEmpty(vendorRejectionComments))
               {
                  putParam(dataClass,
                           updateValues,
                           "rejectionComments",
                           vendorRejectionComments);
               }

               putLastChangeValues(dataClass,
                                   updateValues,
                                   Util.getRuleTag());

               UpdateLogic update = (UpdateLogic)
                  initLogicClass(InvoiceRejectUpdate.class);

               // This method never puts invoiceStatus_cd itself. The whole rejection goes through
               // InvoiceRejectUpdate, using the prepared table.
               update.setInputParameters(updateValues);
               update.execute();

               // Replaces the partial object read above with the object from the logic class.
               retValue = (Invoice)update.getOrigClone();
            }
            else
            {
               // An invoice that is already Rejected still returns non-null. A non-null result
               // alone does not show that an update ran.
               Log.debug("Invoice is already Rejected; no update necessary");
            }
         }
         else
         {
            Log.debug("Invoice not found");
         }
      }

      finally
      {
         // Runs in finally, so the trace is closed even when the lookup or update throws.
         Log.endLibTrace(retValue);
      }

      return retValue;
   } // rejectInvoice


   /**
      Calls through to
      {@link #rejectInvoice(Integer, String, Hashtable)}
      with null Hashtable to indicate that the update should be initiated
      internally.

      @param invoiceId The Invoice ID to reject.
      @param rejectionComments If provided, this rejection reason will be
      stored in the rejectionComments column.
      @return The Invoice that was rejected.

      @throws Exception If an exception occurs.  NOTE: A null return value
      indicates that the invoice was not found, and thus not rejected.
    */
   public static Invoice rejectInvoice(Integer invoiceId,
                                       String rejectionComments)
                                          throws Exception
   {
      return rejectInvoice(invoiceId, rejectionComments, null);
   } // rejectInvoice


   /**
      Calls through to
      {@link #putInvoiceOnHold(Hashtable, Integer)} passing in null
      so that the Hashtable will be created.

      @param invoiceId The Invoice ID to put on hold.
      @return The updated Invoice.

      @throws Exception If an exception occurs.  NOTE: A null return value
      indicates that the invoice was not found, and thus not put on hold.
    */
   public static Invoice putInvoiceOnHold(Integer invoiceId) throws Exception
   {
      // Note the argument order: this overload takes (updateValues, invoiceId), but postInvoice
      // takes (invoiceId, updateValues).
      return putInvoiceOnHold(null, invoiceId);
   } // putInvoiceOnHold


   /**
      Sets the specified Invoice to On Hold status, setting the holdDate
      too.  Only issues the update if the Invoice is not already in that
      state.

      @param updateValues If provided, these values will be used to update the
      invoice, and internally generated third level tokens will be used to
      generate the audit trail messages; else a standard update Hashtable will
      be created and used for this invoice update.

      @param invoiceId The Invoice ID to put on hold.
      @return The updated Invoice.

      @throws Exception If an exception occurs.  NOTE: A null return value
      indicates that the invoice was not found, and thus not put on hold.
    */
   public static Invoice putInvoiceOnHold(Hashtable<String, Object> updateValues,
                                          Integer invoiceId)
                                             throws Exception
   {
      Invoice retValue = null;

      Log.beginLibTrace(invoiceId);

      try
      {
         Util.check(invoiceId, "Invoice Id");

         // First get the invoice and check its status to see if
         // we even need to bother going further

         SearchCondition[] selectionCriteria = new SearchCondition[]
         {
            Expr.isEqual("invoice_id", invoiceId)
         };

         // Only the status is loaded, and the object is not re-read after saving. The returned
         // invoice therefore still shows the status it had before the update.
         String[] selectionFields = new String[] { "invoiceStatus_cd" };

         final Class<? extends BaseDataClass> dataClass = Invoice.class;

         retValue = (Invoice) retrieveUniqueObject(dataClass,
                                                   selectionCriteria,
                                                   selectionFields);

         if(retValue == null)
         {
            Log.debug("Invoice not found");
         }
         else if(!InvoiceStatus.ON_HOLD.equals(retValue.getInvoiceStatus_cd()))
         {
            if(updateValues == null)
            {
               updateValues = createInputParameters();
            }

            // Now set the params, including current date for
            // hold date, then save the Invoice!

            putParam(dataClass, updateValues, "invoice_id", invoiceId);
            // Status and holdDate are put even when the caller supplied updateValues. holdDate is
            // set only on the transition to On Hold, so an invoice already on hold keeps its
            // original date.
            putParam(dataClass, updateValues, "invoiceStatus_cd", InvoiceStatus.ON_HOLD);
            putParam(dataClass, updateValues, "holdDate", Dates.today());
            putLastChangeValues(dataClass, updateValues, Util.getRuleTag());

            // The ID is given both as the invoice_id parameter and as the key for saveDataObject.
            saveDataObject(dataClass, invoiceId, updateValues);
         }
         else
         {
            Log.debug("Invoice is already on hold; no update necessary");
         }
      }

      finally
      {
         Log.endLibTrace(retValue);
      }

      return retValue;
   } // putInvoiceOnHold


   /**
      Calls through to
      {@link #postInvoice(Integer, Hashtable)} passing in null
      so that the Hashtable will be created.

      @param invoiceId The Invoice ID to post.
      @return The updated Invoice.

      @throws Exception If an exception occurs.  NOTE: A null return value
      indicates that the invoice was not found, and thus not posted.
    */
   public static Invoice postInvoice(Integer invoiceId) throws Exception
   {
      return postInvoice(invoiceId, null);
   } // postInvoice


   /**
      Sets the specified Invoice to Posted status, setting the postedDate
      too.  Only issues the update if the Invoice is not already in that
      state.

      @param updateValues If provided, these values will be used to update the
      invoice, and internally generated third level tokens will be used to
      generate the audit trail messages; else a standard update Hashtable will
      be created and used for this invoice update.

      @param invoiceId The Invoice ID to post.
      @return The updated Invoice.

      @throws Exception If an exception occurs.  NOTE: A null return value
      indicates that the invoice was not found, and thus not posted.
    */
   public static Invoice postInvoice(Integer invoiceId,
                                     Hashtable<String, Object> updateValues)
                                        throws Exception
   {
      Invoice retValue = null;

      Log.beginLibTrace(invoiceId);

      try
      {
         Util.check(invoiceId, "Invoice Id");

         // First get the invoice and check its status to see if
         // we even need to bother going further

         SearchCondition[] selectionCriteria = new SearchCondition[]
         {
            Expr.isEqual("invoice_id", invoiceId)
         };

         String[] selectionFields = new String[] { "invoiceStatus_cd" };

         final Class<? extends BaseDataClass> dataClass = Invoice.class;

         // As in putInvoiceOnHold, the returned object holds only the status from before the
         // update.
         retValue = (Invoice) retrieveUniqueObject(dataClass,
                                                   selectionCriteria,
                                                   selectionFields);

         if(retValue == null)
         {
            Log.debug("Invoice not found");
         }
         else if(!InvoiceStatus.POSTED.equals(retValue.getInvoiceStatus_cd()))
         {
            if(updateValues == null)
            {
               updateValues = createInputParameters();
            }

            // Now set the params, including current date for
            // posted date, then save the Invoice!

            putParam(dataClass, updateValues, "invoice_id", invoiceId);
            putParam(dataClass, updateValues, "invoiceStatus_cd", InvoiceStatus.POSTED);
            // postedDate is stamped only on the transition to Posted. Calling this again on a
            // posted invoice does not move the date.
            putParam(dataClass, updateValues, "postedDate", Dates.today());
            putLastChangeValues(dataClass, updateValues, Util.getRuleTag());

            saveDataObject(dataClass, invoiceId, updateValues);
         }
         else
         {
            Log.debug("Invoice is already posted; no update necessary");
         }
      }

      finally
      {
         Log.endLibTrace(retValue);
      }

      return retValue;
   } // postInvoice


   /**
      This method updates the auditWarningComments field for the invoice ID
      supplied using the message string and update behavior setting
      passed in.

      @param invoiceId The ID of the Invoice to update.
      @param msg The message.
      @param behavior How to update the existing text with the supplied
      message.

      @throws Exception If an error occurs on the update.
    */
   public static void updateInvoiceAuditWarning(Integer              invoiceId,
   							                        String               msg,
                                                TextUpdateBehavior   behavior)
                                                   throws Exception
   {
      Log.beginLibTrace("InvoiceId: " + invoiceId + ", Msg: \"" + msg +
                        "\", Behavior: " + behavior);

      try
      {
         Util.check(invoiceId, "Invoice Id");
         Util.check(behavior, "Update Behavior");

         Class<Invoice> dataClass = Invoice.class;

         // A null message is treated as empty. With Replace, it then clears the stored warning
         // text.
         if(msg == null)
         {
            msg = "";
         }

         String commentText = msg;
         boolean doUpdate = true;

         // Replace writes msg without reading the stored text. The other behaviors do nothing for
         // an empty msg, so they never clear the field.
         if(behavior != TextUpdateBehavior.Replace)
         {
            if(Util.isEmpty(msg))
            {
               doUpdate = false;
            }
            else
            {
               SearchCondition criteria[] =
               {
                  Expr.isEqual("invoice_id", invoiceId)
               };

               String[] fields = new String[] { "auditWarningComments" };
               Invoice inv = retrieveUniqueObject(dataClass, criteria, fields);

               // If the invoice is not found or has no warning text object, commentText stays as
               // msg and the update still runs.
               if(inv != null && inv.getAuditWarningComments() != null)
               {
                  commentText = inv.getAuditWarningComments().getComments();

                  // For a stored "A" and a msg "B": Prepend gives "B" + newline + "A", and Append
                  // gives "A" + newline + "B". Any other behavior writes "A" back unchanged.
                  if(Util.isEmpty(commentText))
                  {
                     commentText = msg;
                  }
                  else if(behavior == TextUpdateBehavior.Prepend)
                  {
                     commentText = msg + Util.newLine() + commentText;
                  }
                  else if(behavior == TextUpdateBehavior.Append)
                  {
                     commentText += Util.newLine() + msg;
                  }
               }
            }
         }

         if(doUpdate)
         {
            Hashtable<String,Object> params = createInputParameters();
            putParam(dataClass, params, "idValue", invoiceId);
            putParamNull(dataClass, params, "auditWarningComments", commentText);
            putLastChangeValues(dataClass, params, Util.getRuleTag());

            saveDataObject(dataClass, invoiceId, params);
         }
      }
      finally
      {
         Log.endLibTrace();
      }
   } // updateInvoiceAuditWarning


   /**
      Uses the {@link InvoiceAllocationRecalculator} to update the
      InvoiceAllocation info for the MatterInvoice specified.  The
      MatterInvoice must have its ID, amount and adjusted native amount set.

      @param mi The MatterInvoice whose allocations are to be updated.

      @throws Exception If an error occurs.
    */
   public static void recalcInvoiceAllocations(MatterInvoice mi) throws Exception
   {
      Log.beginLibTrace();

      try
      {
         Util.check(mi, "Matter Invoice");
         // The ID, amount and adjusted native amount are checked up front, because the
         // recalculator is given the MatterInvoice as it is.
         Util.check(mi.getMatterInvoiceNumber_id(), "Matter Invoice Id must be set");
         Util.check(mi.getMatterInvoiceAmount(), "Matter Invoice Amount must be set");
         Util.check(mi.getAdjustedNativeAmount(),
                    "Matter Invoice Adjusted Native Amount must be set");

         InvoiceAllocationRecalculator recalc =
            (InvoiceAllocationRecalculator)
               Util.getLogicCreator().initLogicClass(InvoiceAllocationRecalculator.class);

         recalc.setMatterInvoice(mi);
         recalc.execute();
      }

      finally
      {
         Log.endLibTrace();
      }
   } // recalcInvoiceAllocations (MatterInvoice)


   /**
      For each MatterInvoice of the specified Invoice, runs the
      InvoiceDetailRollupAmountCalculator on its first InvoiceDetail (if it
      has any) and then recalculates its invoice allocations, as
      {@link #recalcInvoiceAllocations(MatterInvoice)} does.

      @param invoiceId The ID of the Invoice whose allocations should be recalculated
      @throws Exception If an error occurs.
    */
   public static void recalcInvoiceAmounts(Integer invoiceId) throws Exception
   {
      Log.beginLibTrace();

      try
      {
         Util.check(invoiceId, "Invoice Id");
         // Loads the same three fields that recalcInvoiceAllocations requires. This loop calls the
         // recalculator directly, though, so those null checks are not applied here.
         Collection<MatterInvoice> matterInvoices = retrieveMatterInvoicesForInvoice(invoiceId);
         for(MatterInvoice matterInvoice : matterInvoices)
         {
            Integer matterInvoiceId = matterInvoice.getMatterInvoiceNumber_id();
            Collection<Integer> invoiceDetailIds = retrieveInvoiceDetailIds(matterInvoiceId);
            // A MatterInvoice without details skips the rollup, but its allocations are still
            // recalculated.
            if(!Util.isEmpty(invoiceDetailIds))
            {
               // Only one detail ID is passed to the rollup. The query has no ORDER BY, so which
               // row comes first is not fixed by the SQL.
               Integer invoiceDetailId = invoiceDetailIds.iterator().next();
               InvoiceDetailRollupAmountCalculator rollupCalculator =
                  new InvoiceDetailRollupAmountCalculator(Util.getUserData());
               rollupCalculator.setInvoiceDetailId(invoiceDetailId);
               // Set to true so that missing data does not end the run for the current detail.
               rollupCalculator.setIgnoreDataNotAvailable(true);
               rollupCalculator.setModuleID(4);
               rollupCalculator.execute();
            }
            InvoiceAllocationRecalculator allocCalculator =
               (InvoiceAllocationRecalculator)
                  Util.getLogicCreator().initLogicClass(InvoiceAllocationRecalculator.class);
            allocCalculator.setMatterInvoice(matterInvoice);
            allocCalculator.execute();
         }
      }

      finally
      {
         Log.endLibTrace();
      }
   } // recalcInvoiceAmounts


   private static Collection<Integer> retrieveInvoiceDetailIds(Integer matterInvoiceId) throws Exception
   {
      Collection<Integer> retValue = new ArrayList<Integer>();

      Log.beginLibTrace();

      try
      {
         String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceDetail WHERE (MatterInvoiceNumber_ID = ?)";
         Object[] params = { matterInvoiceId };
         String[] colNames = { "invoiceDetail_id" };
         // The initial empty list is what the trace records if the select throws.
         retValue = Sql.select(sql, params, colNames, Integer.class);
      }

      finally
      {
         Log.endLibTrace(retValue);
      }
      return retValue;
   } // retrieveInvoiceDetailIds


   private static Collection<MatterInvoice> retrieveMatterInvoicesForInvoice(Integer invoiceId) throws Exception
   {
      Collection<MatterInvoice> retValue = new ArrayList<MatterInvoice>();

      Log.beginLibTrace();

      try
      {
         Util.check(invoiceId, "Invoice Id");
         String sql = "SELECT :COLNAMES: FROM :TQ:MatterInvoice WHERE (Invoice_ID = ?)";
         Object[] params = { invoiceId };
         String[] colNames = { "matterInvoiceNumber_id", "matterInvoiceAmount", "adjustedNativeAmount" };
         // Each MatterInvoice gets only these three columns. Other getters on it return whatever
         // the class defaults to.
         retValue = Sql.select(sql, params, colNames, MatterInvoice.class);
      }

      finally
      {
         Log.endLibTrace(retValue);
      }
      return retValue;
   } // retrieveMatterInvoicesForInvoice

} // InvoiceUtil
