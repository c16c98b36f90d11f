/*
 * Static helpers for invoices: they classify an invoice by its source, detect a change into
 * REJECTED status, move an invoice to rejected, on-hold or posted status, edit audit-warning text,
 * and recalculate amounts and allocations. Each status-changing method first reads the current
 * status by id and writes only when it differs from the target. Otherwise it logs and returns the
 * invoice it read, or null if nothing was found. Writes go through a parameter Hashtable seeded by
 * DbBase.getEssentialInputParams() and stamped with last-change values tagged by
 * Util.getRuleTag(). Every database-touching method closes its Log lib trace in a finally block,
 * so the trace ends even when an exception propagates.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.buslogic.invoice.InvoiceAllocationRecalculator;
import com.ixtenor.buslogic.invoice.InvoiceDetailRollupAmountCalculator;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.datalogic.invoice.InvoiceRejectUpdate;
import com.ixtenor.util.SearchCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;

public class InvoiceUtil extends Util
{

    public static boolean isManuallyEnteredInvoice(Invoice inv)
    {
        return isSourceType(inv,InvoiceSource.MANUAL_ENTRY);
    }

    public static boolean isManuallyImportedInvoice(Invoice inv)
    {
        return isSourceType(inv,InvoiceSource.MANUAL_IMPORT);
    }

    public static boolean isEmailedInvoice(Invoice inv)
    {
        return isSourceType(inv,InvoiceSource.EMAIL);
    }

    public static boolean isCorridorInvoice(Invoice inv)
    {
        return isSourceType(inv,InvoiceSource.CORRIDOR);
    }

    public static boolean isCollaboratiInvoice(Invoice inv)
    {
        return isSourceType(inv,InvoiceSource.COLLABORATI);
    }

    /**
     * Compares InvoiceSource.getSource(inv) with sourceType by reference (==), so the match
     * depends on both being the same instance; all five is*Invoice helpers delegate here.
     */
    public static boolean isSourceType(Invoice inv, InvoiceSource sourceType)
    {
        if (InvoiceSource.getSource(inv)==sourceType) return true;
        else return false;
    }

    /**
     *  Returns true if the new invoice is Rejected and the invoice is being
     *  inserted or the old invoice was not Rejected
     */
    public static boolean isTransitionToRejected(Invoice oldInvoice, Invoice newInvoice)
    {
        // Short-circuiting means oldInvoice's status is read only when isInsert() reports false.
        // Example: new REJECTED and old ON_HOLD gives true, but both REJECTED on an update gives
        // false.
        boolean retValue=false;
        if (InvoiceStatus.getStatus(newInvoice)==InvoiceStatus.REJECTED &&
            (isInsert() || InvoiceStatus.getStatus(oldInvoice)!=InvoiceStatus.REJECTED))
        {
            retValue=true;
        }
        return retValue;
    }

    public static Invoice rejectInvoice(Integer invoiceId, String rejectionComments) throws Exception
    {
        Invoice retValue=null;
        Log.beginLibTrace(invoiceId);
        try
        {
            // Validation happens before the trace does any lookup, so an invalid id fails before
            // the database is touched.
            Util.check(invoiceId,"Invoice Id");
            SearchCondition   [] selectionCriteria={Expr.isEqual("invoice_id",invoiceId)};
            // Only these columns are populated on the retrieved invoice; the other getters on
            // retValue should not be relied on in this method.
            String            [] selectionFields={"invoiceStatus_cd", "comments", "rejectionComments"};
            Class<? extends BaseDataClass>  dataClass=Invoice.class;

            retValue=DbBase.retrieveUniqueObject(dataClass,selectionCriteria,selectionFields);

            if (retValue!=null)
            {
                // An invoice that is already rejected is returned as retrieved, with no write, so
                // repeated calls are idempotent.
                if (!InvoiceStatus.REJECTED.equals(retValue.getInvoiceStatus_cd()))
                {
                    Hashtable<String,Object>    updateValues=DbBase.getEssentialInputParams();
                    DbBase.putParam(dataClass,updateValues,"idValue",invoiceId);
                    // The existing comments are carried into the update, trimmed, and a null
                    // comments object becomes an empty string rather than null.
                    String comments=Util.trimToEmpty(retValue.getComments()==null ? null : retValue.getComments().getComments());
                    DbBase.putParam(dataClass,updateValues,"comments",comments);
                    // An empty or null rejectionComments leaves that parameter out of the update
                    // entirely instead of writing a blank value.
                    if (!Util.isEmpty(rejectionComments))
                    {
                        DbBase.putParam(dataClass,updateValues,"rejectionComments",rejectionComments);
                    }
                    DbBase.putLastChangeValues(dataClass,updateValues,Util.getRuleTag());

                    UpdateLogic update=(UpdateLogic) DbBase.initLogicClass(InvoiceRejectUpdate.class);
                    update.setInputParameters(updateValues);
                    update.execute();
                    // After a real update, the result is the object from getOrigClone() rather
                    // than the partially loaded invoice read above.
                    retValue=(Invoice) update.getOrigClone();
                }
                else
                {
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
            Log.endLibTrace(retValue);
        }
        return retValue;
    }


    public static Invoice putInvoiceOnHold(Integer invoiceId) throws Exception
    {
        // Passing null makes the two-argument overload create its own parameter Hashtable.
        return putInvoiceOnHold(null,invoiceId);
    }

    /**
     * A caller-supplied updateValues table is filled in place with the hold fields, so extra
     * values the caller put there are saved in the same write.
     */
    public static Invoice putInvoiceOnHold(Hashtable<String,Object> updateValues, Integer invoiceId) throws Exception
    {
        Invoice retValue=null;
        Log.beginLibTrace(invoiceId);
        try
        {
            Util.check(invoiceId,"Invoice Id");
            SearchCondition   [] selectionCriteria={Expr.isEqual("invoice_id",invoiceId)};
            String            [] selectionFields={"invoiceStatus_cd"};
            Class<? extends BaseDataClass>  dataClass=Invoice.class;

            // retValue is never reassigned after the save below, so callers receive the invoice
            // with its status as read before the hold was applied.
            retValue=DbBase.retrieveUniqueObject(dataClass,selectionCriteria,selectionFields);

            if (retValue==null)
            {
                Log.debug("Invoice not found");
            }
            else if (!InvoiceStatus.ON_HOLD.equals(retValue.getInvoiceStatus_cd()))
            {
                if (updateValues==null)
                {
                    updateValues=DbBase.getEssentialInputParams();
                }
                DbBase.putParam(dataClass,updateValues,"invoice_id",invoiceId);
                DbBase.putParam(dataClass,updateValues,"invoiceStatus_cd", InvoiceStatus.ON_HOLD);
                // The hold date is set to Dates.today() on each transition into ON_HOLD, not only
                // on the first one.
                DbBase.putParam(dataClass,updateValues,"holdDate",Dates.today());
                DbBase.putLastChangeValues(dataClass,updateValues,Util.getRuleTag());
                DbBase.saveDataObject(dataClass,invoiceId,updateValues);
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
    }

    public static Invoice postInvoice(Integer invoiceId) throws Exception
    {
        // The argument order is the reverse of putInvoiceOnHold: the id comes first and the
        // optional parameter table second.
        return postInvoice(invoiceId,null);
    }

    public static Invoice postInvoice(Integer invoiceId, Hashtable<String,Object> updateValues) throws Exception
    {
        Invoice retValue=null;
        Log.beginLibTrace(invoiceId);
        try
        {
            Util.check(invoiceId,"Invoice Id");
            SearchCondition   [] selectionCriteria={Expr.isEqual("invoice_id",invoiceId)};
            String            [] selectionFields={"invoiceStatus_cd"};
            Class<? extends BaseDataClass>  dataClass=Invoice.class;

            // As with putInvoiceOnHold, the returned invoice reflects the status read before the
            // save, not POSTED.
            retValue=DbBase.retrieveUniqueObject(dataClass,selectionCriteria,selectionFields);

            if (retValue==null)
            {
                Log.debug("Invoice not found");
            }
            else if (!InvoiceStatus.POSTED.equals(retValue.getInvoiceStatus_cd()))
            {
                if (updateValues==null)
                {
                    updateValues=DbBase.getEssentialInputParams();
                }
                DbBase.putParam(dataClass,updateValues,"invoice_id",invoiceId);
                DbBase.putParam(dataClass,updateValues,"invoiceStatus_cd", InvoiceStatus.POSTED);
                // The posted date is set only when the status actually changes, because an
                // already-posted invoice skips this branch.
                DbBase.putParam(dataClass,updateValues,"postedDate",Dates.today());
                DbBase.putLastChangeValues(dataClass,updateValues,Util.getRuleTag());
                DbBase.saveDataObject(dataClass,invoiceId,updateValues);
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
    }


    /**
     *  Updates an Invoice's Audit Warnings with the specified text, using the
     *  specified behavior (Replace|Prepend|Append)
     */
    public static void updateInvoiceAuditWarning(Integer invoiceId, String msg, TextUpdateBehavior behavior) throws Exception
    {
        Log.beginLibTrace("InvoiceId: " + invoiceId + ", Msg: \"" + msg + "\", Behavior: " + behavior);
        try
        {
            Util.check(invoiceId,"Invoice Id");
            Util.check(behavior,"Update Behavior");
            Class<Invoice> dataClass=Invoice.class;
            // Normalizing null to empty lets Replace with a null msg write an empty audit warning
            // instead of failing.
            if (msg==null) msg="";

            String commentText=msg;
            boolean doUpdate=true;
            // Replace skips the read and writes msg as is, even when it is empty, so Replace with
            // "" clears the warnings.
            if (behavior!=TextUpdateBehavior.Replace)
            {
                if (Util.isEmpty(msg))
                {
                    // Prepending or appending nothing would leave the text unchanged, so the save
                    // is skipped.
                    doUpdate=false;
                }
                else
                {
                    SearchCondition   [] criteria={Expr.isEqual("invoice_id",invoiceId)};
                    String            [] fields={"auditWarningComments"};
                    Invoice inv=DbBase.retrieveUniqueObject(dataClass,criteria,fields);
                    // If the invoice is missing or has no audit-warning object, commentText stays
                    // equal to msg and msg alone is saved for this id.
                    if (inv!=null && inv.getAuditWarningComments()!=null)
                    {
                        commentText=inv.getAuditWarningComments().getComments();
                        if (Util.isEmpty(commentText))
                        {
                            commentText=msg;
                        }
                        else
                        {
                            if (behavior==TextUpdateBehavior.Prepend)
                            {
                                // Example: existing "A", msg "B", Prepend gives "B", a newline,
                                // then "A"; Append gives "A", a newline, then "B".
                                commentText="" + msg + Util.newLine() + commentText;
                            }
                            else if (behavior==TextUpdateBehavior.Append)
                            {
                                commentText="" + commentText + Util.newLine() + msg;
                            }
                        }
                    }
                }
            }
            if (doUpdate)
            {
                Hashtable<String,Object> params=DbBase.getEssentialInputParams();
                DbBase.putParam(dataClass,params,"idValue",invoiceId);
                // commentText is always non-null here, because msg was normalized and an empty
                // existing text falls back to msg.
                DbBase.putParamNull(dataClass,params,"auditWarningComments",commentText);
                DbBase.putLastChangeValues(dataClass,params,Util.getRuleTag());
                DbBase.saveDataObject(dataClass,invoiceId,params);
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    /**
     *  Recalculates the invoice allocations for the specified Matter Invoice
     */
    public static void recalcInvoiceAllocations(MatterInvoice mi) throws Exception
    {
        Log.beginLibTrace();
        try
        {
            Util.check(mi, "Matter Invoice");
            // These three checks cover exactly the columns that retrieveMatterInvoicesForInvoice
            // loads, so a MatterInvoice from there passes them.
            Util.check(mi.getMatterInvoiceNumber_id(),"Matter Invoice Id must be set");
            Util.check(mi.getMatterInvoiceAmount(),"Matter Invoice Amount must be set");
            Util.check(mi.getAdjustedNativeAmount(),"Matter Invoice Adjusted Native Amount must be set");

            InvoiceAllocationRecalculator recalc=(InvoiceAllocationRecalculator)
                Util.getLogicCreator().initLogicClass(InvoiceAllocationRecalculator.class);
            recalc.setMatterInvoice(mi);
            recalc.execute();
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    /**
     *  Recalculates the amounts for the specified Invoice
     */
    public static void recalcInvoiceAmounts(Integer invoiceId) throws Exception
    {
        Log.beginLibTrace();
        try
        {
            Util.check(invoiceId,"Invoice Id");
            // An invoice with no matter invoices yields an empty collection, and the method then
            // does nothing beyond tracing.
            Collection<MatterInvoice> matterInvoices=retrieveMatterInvoicesForInvoice(invoiceId);

            for (MatterInvoice matterInvoice: matterInvoices)
            {
                Integer matterInvoiceId=matterInvoice.getMatterInvoiceNumber_id();

                Collection<Integer> invoiceDetailIds=retrieveInvoiceDetailIds(matterInvoiceId);
                if (!Util.isEmpty(invoiceDetailIds))
                {
                    // Only the first invoice detail id returned is passed to the rollup
                    // calculator, and the others are not visited here.
                    Integer invoiceDetailId=invoiceDetailIds.iterator().next();

                    InvoiceDetailRollupAmountCalculator rollupCalculator=new InvoiceDetailRollupAmountCalculator(Util.getUserData());
                    rollupCalculator.setInvoiceDetailId(invoiceDetailId);
                    // With data-not-available ignored, a detail lacking data does not stop the
                    // loop over the remaining matter invoices.
                    rollupCalculator.setIgnoreDataNotAvailable(true);
                    rollupCalculator.setModuleID(4);
                    rollupCalculator.execute();
                }

                // Allocation recalculation runs for every matter invoice, even one with no
                // details. The matterInvoice passed in still holds the amounts read before the
                // rollup above ran.
                InvoiceAllocationRecalculator allocCalculator=(InvoiceAllocationRecalculator)
                    Util.getLogicCreator().initLogicClass(InvoiceAllocationRecalculator.class);
                allocCalculator.setMatterInvoice(matterInvoice);
                allocCalculator.execute();
            }
        }
        finally
        {
            Log.endLibTrace();
        }
    }

    /**
     *  Gets the Id's of the Invoice Details associated with the specified
     *  Matter Invoice
     */
    private static Collection retrieveInvoiceDetailIds(Integer matterInvoiceId) throws Exception
    {
        // The empty default is what the trace logs if Sql.select throws. In that case the
        // exception propagates and nothing is returned.
        Collection retValue=Collections.emptyList();
        Log.beginLibTrace();
        try
        {
            final String  sql="SELECT :COLNAMES: FROM :TQ:InvoiceDetail WHERE (MatterInvoiceNumber_ID = ?)";

            Object  [] params={matterInvoiceId};
            String  [] colNames={"invoiceDetail_id"};

            // Each row's invoiceDetail_id is read as an Integer, producing the id collection that
            // recalcInvoiceAmounts iterates.
            retValue=Sql.select(sql,params,colNames,Integer.class);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     *  Gets the Matter Invoices associated with the specified Invoice
     */
    private static Collection<MatterInvoice> retrieveMatterInvoicesForInvoice(Integer invoiceId) throws Exception
    {
        Collection<MatterInvoice> retValue=Collections.emptyList();
        Log.beginLibTrace();
        try
        {
            // The id is validated again here even though the current caller has already checked
            // it, so the method stays correct if called from elsewhere.
            Util.check(invoiceId,"Invoice Id");
            final String  sql="SELECT :COLNAMES: FROM :TQ:MatterInvoice WHERE (Invoice_ID = ?)";

            Object  [] params={invoiceId};
            // Only these three fields are filled on each MatterInvoice; they are the id and the
            // two amounts that the allocation recalculator's caller checks.
            String  [] colNames={"matterInvoiceNumber_id",
                                 "matterInvoiceAmount",
                                 "adjustedNativeAmount"};

            retValue=Sql.select(sql,params,colNames,MatterInvoice.class);
        }
        finally
        {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

 }
