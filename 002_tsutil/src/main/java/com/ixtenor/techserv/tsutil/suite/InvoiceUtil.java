/*
 * Static invoice helpers that classify an invoice by source or by status change, move an invoice
 * to rejected, on-hold or posted, edit its audit warning text, start amount and allocation
 * recalculation, and select invoices and related rows by id. The status changers share one
 * sequence: read the current status by id, skip the write when it already has the target status,
 * otherwise build an input-parameter table, merge any caller extras, stamp last-change values,
 * then save it or run an update logic class. Each recalculation step is skipped while its matching
 * Util process flag is set. The retrieval methods pass SQL with :COLNAMES: and :TQ: placeholders,
 * the column list and the bound id to Sql.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.buslogic.invoice.InvoiceAllocationRecalculator;
import com.ixtenor.buslogic.invoice.InvoiceDetailRollupAmountCalculator;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.datalogic.invoice.InvoiceRejectUpdate;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Expr;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.TextUpdateBehavior;
import com.ixtenor.util.SearchCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * The unqualified helpers used below, such as retrieveUniqueObject, putParam, saveDataObject and
 * initLogicClass, are not declared here, so they resolve to static members inherited from DbBase.
 */
public class InvoiceUtil extends DbBase {

  public static boolean isManuallyEnteredInvoice(Invoice inv) {
    return isSourceType(inv, InvoiceSource.MANUAL_ENTRY);
  }

  /**
   * This is the plain negation of the manual-entry check, so every source other than MANUAL_ENTRY
   * counts as imported, including email, corridor and manual import.
   */
  public static boolean isImportedInvoice(Invoice inv) {
    return !isManuallyEnteredInvoice(inv);
  }

  public static boolean isManuallyImportedInvoice(Invoice inv) {
    return isSourceType(inv, InvoiceSource.MANUAL_IMPORT);
  }

  public static boolean isEmailedInvoice(Invoice inv) {
    return isSourceType(inv, InvoiceSource.EMAIL);
  }

  public static boolean isCorridorInvoice(Invoice inv) {
    return isSourceType(inv, InvoiceSource.CORRIDOR);
  }

  public static boolean isCollaboratiInvoice(Invoice inv) {
    return isSourceType(inv, InvoiceSource.COLLABORATI);
  }

  /**
   * Compares by reference against the value InvoiceSource.getSource derives from the invoice;
   * every is...Invoice check above funnels through here.
   */
  public static boolean isSourceType(Invoice inv, InvoiceSource sourceType) {
    if (InvoiceSource.getSource(inv) == sourceType) {
      return true;
    }

    return false;
  }

  /**
   * True only when the new status is REJECTED and either this is an insert or the old status was
   * not REJECTED; on an insert the old invoice is never read. Example: old ON_HOLD, new REJECTED
   * gives true, while an update from REJECTED to REJECTED gives false.
   */
  public static boolean isTransitionToRejected(Invoice oldInvoice, Invoice newInvoice) {

    boolean retValue = false;
    if (InvoiceStatus.getStatus(newInvoice) == InvoiceStatus.REJECTED) {
      if (Util.isInsert() || InvoiceStatus.getStatus(oldInvoice) != InvoiceStatus.REJECTED) {
        retValue = true;
      }
    }

    return retValue;
  }

  /**
   * Returns null when no row matches, the freshly read invoice unchanged when it is already
   * rejected, and otherwise the invoice that InvoiceRejectUpdate exposes through getOrigClone
   * after it runs.
   */
  public static Invoice rejectInvoice(Integer invoiceId, String vendorRejectionComments, Hashtable<String,Object> updateValues) throws Exception {
    Invoice retValue = null;
    Log.beginLibTrace(invoiceId);
    try {
      Util.check(invoiceId, "Invoice Id");

      // Get current values
      SearchCondition[] selectionCriteria = new SearchCondition[] {Expr.isEqual("invoice_id", invoiceId)};
      String[] selectionFields = new String[] {"invoiceStatus_cd", "comments", "rejectionComments"};
      Class<Invoice> dataClass = Invoice.class;
      // Only status and the two comment fields are loaded, which is all the checks and parameters
      // below read.
      retValue = retrieveUniqueObject(dataClass, selectionCriteria, selectionFields);

      // Update if necessary
      if (retValue != null) {
        if (!InvoiceStatus.REJECTED.equals(retValue.getInvoiceStatus_cd())) {
          Hashtable<String,Object> params = createInputParameters();
          putParam(dataClass, params, "idValue", invoiceId);
          // The comments field is an object holding the text, so a missing object and missing text
          // both become an empty string before being written back.
          String comments = Util.trimToEmpty(retValue.getComments() != null ? retValue.getComments().getComments() : null);

          putParam(dataClass, params, "comments", comments);
          // Clear the internal rejection comments under whichever field name the schema has
          if(isValidFieldName(dataClass, "internalRejectionComments"))
            putParamIfNotSet(dataClass, params, "internalRejectionComments", "");
          if(isValidFieldName(dataClass, "internalRejComments"))
            putParamIfNotSet(dataClass, params, "internalRejComments", "");
          // Blank vendor comments add no rejectionComments parameter at all, so the update
          // receives no value for that field from this method.
          if (!Util.isEmpty(vendorRejectionComments)) {
            putParam(dataClass, params, "rejectionComments", vendorRejectionComments);
          }

          // Caller extras are merged after the defaults above, so a key the caller supplies is
          // applied after the method's own value for it.
          addToInputParameters(dataClass, params, updateValues);
          putLastChangeValues(dataClass, params, Util.getRuleTag());

          // Execute the invoice reject update
          UpdateLogic update = (UpdateLogic)initLogicClass(InvoiceRejectUpdate.class);
          update.setInputParameters(params);
          update.execute();

          // The cast assumes the logic class holds an Invoice.
          retValue = (Invoice)update.getOrigClone();
        }
        else {
          Log.debug("Invoice is already Rejected; no update necessary");
        }
      }
      else {
        Log.debug("Invoice not found");
      }
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  /**
   * Same as the three-argument form with no extra update values.
   */
  public static Invoice rejectInvoice(Integer invoiceId, String rejectionComments) throws Exception {
    return rejectInvoice(invoiceId, rejectionComments, null);
  }

  /**
   * Same as the two-argument form with no extra update values.
   */
  public static Invoice putInvoiceOnHold(Integer invoiceId) throws Exception {
    return putInvoiceOnHold(invoiceId, null);
  }

  /**
   * Returns null when the invoice is missing, the read invoice when it is already ON_HOLD,
   * otherwise the result of saveDataObject after setting ON_HOLD and today's hold date.
   */
  public static Invoice putInvoiceOnHold(Integer invoiceId, Hashtable<String,Object> updateValues) throws Exception {
    Invoice retValue = null;
    Log.beginLibTrace(invoiceId);
    try {
      Util.check(invoiceId, "Invoice Id");

      // Get current values
      SearchCondition[] selectionCriteria = new SearchCondition[] {Expr.isEqual("invoice_id", invoiceId)};
      String[] selectionFields = new String[] {"invoiceStatus_cd"};
      Class<Invoice> dataClass = Invoice.class;
      retValue = retrieveUniqueObject(dataClass, selectionCriteria, selectionFields);

      // Update if necessary
      if (retValue == null) {
        Log.debug("Invoice not found");
      }
      else if (!InvoiceStatus.ON_HOLD.equals(retValue.getInvoiceStatus_cd())) {
        Hashtable<String,Object> params = createInputParameters();
        putParam(dataClass, params, "invoice_id", invoiceId);
        putParam(dataClass, params, "invoiceStatus_cd", InvoiceStatus.ON_HOLD);
        putParam(dataClass, params, "holdDate", Dates.today());

        addToInputParameters(dataClass, params, updateValues);
        putLastChangeValues(dataClass, params, Util.getRuleTag());

        retValue = saveDataObject(dataClass, invoiceId, params);
      }
      else {
        Log.debug("Invoice is already on hold; no update necessary");
      }
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  /**
   * Same as the two-argument form with no extra update values.
   */
  public static Invoice postInvoice(Integer invoiceId) throws Exception {
    return postInvoice(invoiceId, null);
  }

  /**
   * Mirrors putInvoiceOnHold with POSTED and postedDate; the same three outcomes apply.
   */
  public static Invoice postInvoice(Integer invoiceId, Hashtable<String,Object> updateValues) throws Exception {
    Invoice retValue = null;
    Log.beginLibTrace(invoiceId);
    try {
      Util.check(invoiceId, "Invoice Id");

      // Get current values
      SearchCondition[] selectionCriteria = new SearchCondition[] {Expr.isEqual("invoice_id", invoiceId)};
      String[] selectionFields = new String[] {"invoiceStatus_cd"};
      Class<Invoice> dataClass = Invoice.class;
      retValue = retrieveUniqueObject(dataClass, selectionCriteria, selectionFields);

      // Update if necessary
      if (retValue == null) {
        Log.debug("Invoice not found");
      }
      else if (!InvoiceStatus.POSTED.equals(retValue.getInvoiceStatus_cd())) {
        Hashtable<String,Object> params = createInputParameters();
        putParam(dataClass, params, "invoice_id", invoiceId);
        putParam(dataClass, params, "invoiceStatus_cd", InvoiceStatus.POSTED);
        putParam(dataClass, params, "postedDate", Dates.today());

        addToInputParameters(dataClass, params, updateValues);
        putLastChangeValues(dataClass, params, Util.getRuleTag());

        retValue = saveDataObject(dataClass, invoiceId, params);
      }
      else {
        Log.debug("Invoice is already posted; no update necessary");
      }
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  /**
   * Replace always writes msg, with null turned into an empty string, which can clear the field.
   * Prepend and Append write nothing for an empty msg; otherwise they join msg with the stored
   * text using a newline. Example: stored "A", msg "B" gives "A\nB" for Append and "B\nA" for
   * Prepend.
   */
  public static void updateInvoiceAuditWarning(Integer invoiceId, String msg, TextUpdateBehavior behavior) throws Exception {
    Log.beginLibTrace("InvoiceId: " + invoiceId + ", Msg: \"" + msg + "\", Behavior: " + behavior);
    try {
      Util.check(invoiceId, "Invoice Id");
      Util.check(behavior, "Update Behavior");
      Class<Invoice> dataClass = Invoice.class;
      if(msg == null) msg = "";
      String commentText = msg;
      boolean doUpdate = true;
      // Only the non-Replace behaviours need the stored text, so Replace skips this read.
      if(behavior != TextUpdateBehavior.Replace) {
        if(Util.isEmpty(msg)) {
          doUpdate = false;
        }
        else {
          SearchCondition[] criteria = {Expr.isEqual("invoice_id", invoiceId)};
          String[] fields = {"auditWarningComments"};
          Invoice inv = retrieveUniqueObject(dataClass, criteria, fields);
          // A missing invoice or missing comments object leaves commentText as msg, so the write
          // below stores msg on its own.
          if (inv != null && inv.getAuditWarningComments() != null) {
            commentText = inv.getAuditWarningComments().getComments();
            // Empty stored text also means there is nothing to join, so msg is written without a
            // leading or trailing newline.
            if(Util.isEmpty(commentText)) {
              commentText = msg;
            }
            else {
              if(behavior == TextUpdateBehavior.Prepend) {
                commentText = msg + Util.newLine() + commentText;
              }
              else if(behavior == TextUpdateBehavior.Append) {
                commentText = commentText + Util.newLine() + msg;
              }
            }
          }
        }
      }
      // All surviving paths save through saveDataObject keyed by invoiceId, with last-change
      // values stamped.
      if(doUpdate) {
        Hashtable<String,Object> params = createInputParameters();
        putParam(dataClass, params, "idValue", invoiceId);
        putParamNull(dataClass, params, "auditWarningComments", commentText);
        putLastChangeValues(dataClass, params, Util.getRuleTag());
        saveDataObject(dataClass, invoiceId, params);
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Skipped while the rollup process flag is set. Only detail ids are loaded, and the first one
   * returned seeds the rollup calculator; no other detail id is passed to it.
   */
  public static void recalcInvoiceAmounts(Integer invoiceId) throws Exception {
    Log.beginLibTrace();
    try {
      if (!Util.isInvoiceRollupProcess()) {
        Util.check(invoiceId, "Invoice Id");
        String[] idColumns = new String [] {"invoiceDetail_id"};
        Collection<InvoiceDetail> invoiceDetails = retrieveInvoiceDetailsForInvoice(invoiceId, idColumns);
        // An invoice with no details starts no rollup at all.
        if(!Util.isEmpty(invoiceDetails)) {
          Integer invoiceDetailId = invoiceDetails.iterator().next().getInvoiceDetail_id();
          InvoiceDetailRollupAmountCalculator rollupCalculator = new InvoiceDetailRollupAmountCalculator(Util.getUserData());
          rollupCalculator.setInvoiceDetailId(invoiceDetailId);
          // The calculator is told to ignore data that is not available instead of stopping on it.
          rollupCalculator.setIgnoreDataNotAvailable(true);
          rollupCalculator.setModuleID(4);
          rollupCalculator.execute();
        }
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Skipped while the allocation recalculation flag is set; the three loaded columns are exactly
   * those recalcMatterInvoiceAllocations requires before it runs.
   */
  public static void recalcInvoiceAllocations(Integer invoiceId) throws Exception {
    Log.beginLibTrace();
    try {
      if (!Util.isInvoiceAllocationRecalcProcess()) {
        Util.check(invoiceId, "Invoice Id");
        String[] miColumns = new String [] {"matterInvoiceNumber_id", "matterInvoiceAmount", "adjustedNativeAmount"};
        Collection<MatterInvoice> matterInvoices = retrieveMatterInvoicesForInvoice(invoiceId, miColumns);
        for(MatterInvoice matterInvoice : matterInvoices) {
          recalcMatterInvoiceAllocations(matterInvoice);
        }
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * The flag is checked again here, so direct callers are skipped during an allocation
   * recalculation too. Id, amount and adjusted native amount must all be present on the passed
   * object.
   */
  public static void recalcMatterInvoiceAllocations(MatterInvoice mi) throws Exception {
    Log.beginLibTrace();
    try {
      if (!Util.isInvoiceAllocationRecalcProcess()) {
        Util.check(mi, "Matter Invoice");
        Util.check(mi.getMatterInvoiceNumber_id(), "Matter Invoice Id must be set");
        Util.check(mi.getMatterInvoiceAmount(), "Matter Invoice Amount must be set");
        Util.check(mi.getAdjustedNativeAmount(), "Matter Invoice Adjusted Native Amount must be set");
        // The logic class comes from Util's logic creator rather than the inherited initLogicClass
        // used in rejectInvoice.
        InvoiceAllocationRecalculator recalc = (InvoiceAllocationRecalculator)Util.getLogicCreator().initLogicClass(InvoiceAllocationRecalculator.class);
        recalc.setMatterInvoice(mi);
        recalc.execute();
      }
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Amounts are rolled up before allocations are recalculated, and each step still honours its own
   * process flag.
   */
  public static void recalcAllInvoiceAmounts(Integer invoiceId) throws Exception {
    Log.beginLibTrace();
    try {
      Util.check(invoiceId, "Invoice Id");
      recalcInvoiceAmounts(invoiceId);
      recalcInvoiceAllocations(invoiceId);
    }
    finally {
      Log.endLibTrace();
    }
  }

  // ===== RETRIEVAL UTILITIES ================================================

  public static Collection<InvoiceDetail> retrieveInvoiceDetailsForMatterInvoice(Integer matterInvoiceId, String[] colNames) throws Exception {
    // Returns every detail row whose MatterInvoiceNumber_ID equals the given id, holding only the
    // requested columns.
    Collection<InvoiceDetail> retValue = null;
    Log.beginLibTrace();
    try {
      Util.check(matterInvoiceId, "Matter Invoice Id");
      String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceDetail WHERE (MatterInvoiceNumber_ID = ?)";
      Object[] params = new Object[] {matterInvoiceId};
      retValue = Sql.select(sql, params, colNames, InvoiceDetail.class);
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public static Collection<InvoiceDetail> retrieveInvoiceDetailsForInvoice(Integer invoiceId, String[] colNames) throws Exception {
    Collection<InvoiceDetail> retValue = null;
    Log.beginLibTrace();
    try {
      Util.check(invoiceId, "Invoice Id");
      // Because the WHERE tests a MatterInvoice column, detail rows with no matching MatterInvoice
      // fall out, so only details linked to this invoice are returned.
      String sql = "SELECT :COLNAMES: FROM :TQ:InvoiceDetail id " +
                   "LEFT JOIN :TQ:MatterInvoice mi ON (mi.MatterInvoiceNumber_ID = id.MatterInvoiceNumber_ID) " +
                   "WHERE (mi.Invoice_ID = ?)";
      Object[] params = new Object[] {invoiceId};
      retValue = Sql.select(sql, params, colNames, InvoiceDetail.class);
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public static Collection<MatterInvoice> retrieveMatterInvoicesForInvoice(Integer invoiceId, String[] colNames) throws Exception {
    // Starts as an empty list, so endLibTrace logs an empty collection rather than null if the
    // select throws.
    Collection<MatterInvoice> retValue = Collections.emptyList();
    Log.beginLibTrace();
    try {
      Util.check(invoiceId, "Invoice Id");
      String sql = "SELECT :COLNAMES: FROM :TQ:MatterInvoice WHERE (Invoice_ID = ?)";
      Object[] params = new Object[] {invoiceId};
      retValue = Sql.select(sql, params, colNames, MatterInvoice.class);
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public static Invoice retrieveInvoice(Integer invoiceId, String[] colNames) throws Exception {
    Invoice retValue = null;
    Log.beginLibTrace();
    try {
      Util.check(invoiceId, "Invoice Id");
      String sql = "SELECT :COLNAMES: FROM :TQ:Invoice WHERE (Invoice_ID = ?)";
      Object[] params = new Object[] {invoiceId};
      // selectUnique is used because Invoice_ID identifies a single invoice row.
      retValue = Sql.selectUnique(sql, params, colNames, Invoice.class);
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public static MatterInvoice retrieveMatterInvoice(Integer matterInvoiceId, String[] colNames) throws Exception {
    MatterInvoice retValue = null;
    Log.beginLibTrace();
    try {
      Util.check(matterInvoiceId, "Matter Invoice Id");
      String sql = "SELECT :COLNAMES: FROM :TQ:MatterInvoice WHERE (MatterInvoiceNumber_ID = ?)";
      Object[] params = new Object[] {matterInvoiceId};
      // Looks up by MatterInvoiceNumber_ID, the same key the detail query above filters on.
      retValue = Sql.selectUnique(sql, params, colNames, MatterInvoice.class);
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

  public static Collection<Matter> retrieveMattersForInvoice(Integer invoiceId, String[] colNames) throws Exception {
    Collection<Matter> retValue = Collections.emptyList();
    Log.beginLibTrace();
    try {
      Util.check(invoiceId, "Invoice Id");
      // The WHERE on mi.Invoice_ID likewise keeps only matters that have a MatterInvoice row for
      // this invoice.
      String sql = "SELECT :COLNAMES: FROM :TQ:Matter m " +
                   "LEFT JOIN :TQ:MatterInvoice mi ON (mi.MatterNumber_ID = m.MatterNumber_ID) " +
                   "WHERE (mi.Invoice_ID = ?)";
      Object[] params = new Object[] {invoiceId};
      retValue = Sql.select(sql, params, colNames, Matter.class);
    }
    finally {
      Log.endLibTrace(retValue);
    }
    return retValue;
  }

// ===== USEFUL CONSTANTS ===================================================

  public static int maxCheckNumberLength() {
    // These are fixed values; nothing in this class checks any field length against them.
    return 20;
  }

  public static int maxPaymentMethodLength() {
    return 40;
  }

// ===== UTILITY METHODS ====================================================

  protected static void addToInputParameters(Class<? extends BaseDataClass> dataClass, Hashtable<String,Object> params, Hashtable<String,Object> updateValues)
      throws Exception
  {
    // A null table means there is nothing to merge. Otherwise each entry is written with
    // putParamNull in the Hashtable's iteration order, which follows no defined sequence.
    if (updateValues == null) return;

    for (Map.Entry<String,Object> en : updateValues.entrySet()) {
      putParamNull(dataClass, params, en.getKey(), en.getValue());
    }
  }

}
