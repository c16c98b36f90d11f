/*
 * Keeps an in-memory map of one invoice's approval records, keyed by employee entity id. It also
 * writes additions, timeout resets and removals to the routing database manager, and answers
 * approval-state questions from that map. initCurrentApprovals loads the map for a matter invoice;
 * addApprover, removeApprover and resetTimedOutApprover then change the database and keep the map
 * in step. isFullyApproved needs no pending approvals and at least one approved approver whose
 * configured authority amount covers the invoice amount. The map is per-instance state, created
 * lazily, with no synchronization in this class.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages the approvers of an invoice being routed for approval.
 */
public class RoutingApprovalsMgr {

	/**
	 * Keyed by getEmployee_eid, so it holds at most one approval per entity, and a later put for
	 * the same id replaces the earlier record. It is created lazily, so read it only through
	 * getCurrentApprovals.
	 */
	private Map<Integer, InvoiceApproval> currentApprovals;
	
	
	public Map<Integer, InvoiceApproval> getCurrentApprovals() {
		if (currentApprovals == null)
			currentApprovals = new HashMap<Integer, InvoiceApproval>();
		return currentApprovals;
	}

	public void addToCurrentApprovals(InvoiceApproval ia) {
		if (ia != null)
			addToCurrentApprovals(new InvoiceApproval[]{ia});
	}
	
	public void addToCurrentApprovals(Collection<InvoiceApproval> approvals) {
		addToCurrentApprovals(approvals.toArray(new InvoiceApproval[0]));
	}
	
	/**
	 * Null or empty input is ignored. Within one array, the last record for a given entity wins.
	 */
	public void addToCurrentApprovals(InvoiceApproval[] approvals) {
		if (Util.isEmpty(approvals))
			return;
		
		for (InvoiceApproval ia : approvals) {
			this.getCurrentApprovals().put(ia.getEmployee_eid(), ia);
		}
		logCurrentApprovals();
	}	
	
	/**
	 * Updating is the same put as adding, because the entity id key makes the passed record
	 * replace the stored one.
	 */
	public void updateCurrentApproval(InvoiceApproval ia) {
		addToCurrentApprovals(ia);
	}

	public void removeFromCurrentApprovals(InvoiceApproval ia) {
		if (ia != null) {
			this.getCurrentApprovals().remove(ia.getEmployee_eid());
			logCurrentApprovals();
		}
	}
	
	public void clearCurrentApprovals() {
		this.getCurrentApprovals().clear();
		logCurrentApprovals();
	}

	/**
	 * Add an Approver for a matter invoice.
	 * Return this approver back with the InvoiceApproval id and approved status properties updated.
	 * If approver already exists then just return the existing one, resetting its timeout if it timed out.
	 * 
	 * @param matterInvoiceId
	 * @param entityId
	 * @param approvalOrder
	 * @return
	 * @throws Exception
	 */
	public InvoiceApproval addApprover(Integer matterInvoiceId, Integer entityId, Integer approvalOrder) throws Exception {
		InvoiceApproval retValue = null;
		
		Log.beginLibTrace();
		try {
			Util.check(matterInvoiceId, "Matter Invoice Id");
			Util.check(entityId, "Entity Id");

			// There are three outcomes. If the entity is absent, a new record is saved. If it is
			// present and timed out, the record is re-saved and replaced in the map. If it is
			// present and not timed out, the existing record is returned unchanged, and
			// approvalOrder is ignored.
			retValue = this.getCurrentApproval(entityId);
			if (retValue == null) {
				//
				// Approver not in list, so add a new approver to the list
				//
				Log.debug("Adding new approver to matter invoice...");
				retValue = this.addNewApprover(matterInvoiceId, entityId, approvalOrder);
				if (Log.logDebug()) 
					Log.debug("Approval added: " + RoutingUtil.toString(retValue));
			} 
			else if (Convert.toBoolean(retValue.getApproverTimedOut())) {
				//
				// Approver exists, but timedout so reset timeout
				//
				Log.debug("Resetting existing timed out approver's timed out status...");
				retValue = this.resetTimedOutApprover(retValue);
				// resetTimedOutApprover only writes to the database, so this step puts the record
				// it returns into the map in place of the stale timed-out one.
				this.updateCurrentApproval(retValue);
				if (Log.logDebug()) 
					Log.debug("Reset timeout for approver: " + RoutingUtil.toString(retValue));							
			} 
			else {
				//
				// Approver exists. Do nothing.
				//
				Log.debug("Approver already on the list; Ignoring...");
			} 
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	

	public boolean removeApprover(InvoiceApproval ia) throws Exception {
		boolean retValue = false;

		Log.beginLibTrace();
		try {
			Util.check(ia, "Invoice Approval");
			// The database delete runs before the map removal. If the delete throws, the exception
			// propagates and the map keeps the entry.
			dbMgr().deleteInvoiceApproval(ia);
			this.removeFromCurrentApprovals(ia);
			retValue = true;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Determine if invoice is fully approved.
	 * 
	 * @param invoice
	 * @param addlCriteria
	 * 
	 * @return true if invoice is fully approved
	 * @throws Exception
	 */
	public boolean isFullyApproved(Invoice invoice, String addlCriteria) throws Exception {
		boolean retValue = false;

		Log.beginLibTrace();
		try {

			// 
			// Get all pending approvers and if there are none pending, then try to get those sufficient
			//
			Log.debug("Determining if invoice is fully approved or not...");
			// A null order means every pending approval, whatever its order. For example, suppose
			// one approval is approved with authority 5000 on a 3000 invoice, and another is timed
			// out and not approved. Pending is 0, because timed-out records are not pending, and
			// sufficient is 1, so the result is true.
			Collection<InvoiceApproval> pending = this.getCurrentPendingApprovalsByOrder(null);
			if (pending.size() == 0) {
				Collection<InvoiceApproval> sufficient = getCurrentSufficientApprovals(invoice, addlCriteria);
				if (sufficient.size() > 0) {
					retValue = true;
					
					Log.debug("Invoice is considered fully approved. (Pending: "+pending.size()+", Sufficient: "+sufficient.size()+")");
				}
				else {
					Log.debug("Invoice is not considered fully approved. (Pending: "+pending.size()+", Sufficient: "+sufficient.size()+")");
				}
			}
			else {
				Log.debug("Invoice is not considered fully approved. (Pending: "+pending.size()+")");
			}
			
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public Collection<InvoiceApproval> getCurrentPendingApprovalsByOrder(Integer approvalOrder) throws RuleError {
		
		Collection<InvoiceApproval> retValue = new ArrayList<InvoiceApproval>();
		
		Log.beginLibTrace();
		try {
			for (InvoiceApproval ia : this.getCurrentApprovals().values()) {
				
				if (this.isPending(ia)) {
					boolean isMatch = true;
					if (approvalOrder != null) {
						// An approval with a null order never matches a non-null filter.
						isMatch = ia.getApproveOrder() != null && approvalOrder.equals(ia.getApproveOrder());
					}
					if (isMatch) {
						Log.debug("The Approval for entity "+RoutingUtil.entityName(ia)+" is Pending.");	
						retValue.add(ia);
					} else {
						Log.debug("The Approval for entity "+RoutingUtil.entityName(ia)+" is not Pending.");
					}
				} 
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	
	public Collection<InvoiceApproval> getCurrentSufficientApprovals(Invoice invoice, String addlCriteria) throws Exception {
		Collection<InvoiceApproval> retValue = new ArrayList<InvoiceApproval>();
		
		Log.beginLibTrace();
		try {
			for (InvoiceApproval ia : this.getCurrentApprovals().values()) {
				// hasSufficientAuthority runs before isApproved. Its database and configuration
				// lookups, and any exceptions they throw, therefore happen for unapproved records
				// too.
				if (this.hasSufficientAuthority(ia.getEmployee_eid(), invoice, addlCriteria) && 
					this.isApproved(ia)) 
				{
					Log.debug("The approval for entity "+RoutingUtil.entityName(ia)+" has sufficient authority.");
					retValue.add(ia); 
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public boolean isInvoicePreapprover(InvoiceApproval ia) throws RuleConfigurationError {
		return Util.equals(ia.getApproveOrder(), configMgr().preapproverApprovalOrder());
	}
	
	public boolean isMatterPlayerApprover(InvoiceApproval ia) throws RuleConfigurationError {
		return Util.equals(ia.getApproveOrder(), configMgr().matterPlayerApprovalOrder());		
	}
	
	public RoutingApproverInfo getApprovalInfo(String approverLogin, String addlCriteria) throws RuleError {
		RoutingApprovalsConfigFile apr = configMgr().getApprovalsConfigFile();
		return apr.getApprovalInfo(approverLogin, addlCriteria);
	}
	
	public void initCurrentApprovals(Integer matterInvoiceId) throws Exception {
		// Clearing first keeps entries from a previously loaded invoice out of the new map.
		this.clearCurrentApprovals();
		Collection<InvoiceApproval> currApprovals = dbMgr().retrieveInvoiceApprovals(matterInvoiceId);
		addToCurrentApprovals(currApprovals);
	}
	
	public boolean isCurrentApprover(Integer entityId) {
		return this.getCurrentApprovals().containsKey(entityId);
	}

	public InvoiceApproval resetTimedOutApprover(InvoiceApproval ia) throws Exception {
		Util.check(ia, "Invoice Approval");
		//
		// Reset the timeout by saving the approval again with the same values
		//
		Integer  matterInvoiceId = ia.getMatterInvoiceNumber_id();
		Integer  entityId = ia.getEmployee_eid();
		Integer  approvalOrder = ia.getApproveOrder();
		Date     receivedDate = ia.getApprovalReceivedDate();
		
		// The record returned by the save replaces the argument. It keeps the same invoice,
		// entity, order and received date.
		ia = dbMgr().saveInvoiceApproval(matterInvoiceId, entityId, approvalOrder, receivedDate);
		return ia;
	}
	
	// ====================================================================
	//			PROTECTED METHODS
	// ====================================================================		
	/**
	 * Add this InvoiceApprover.
	 * 
	 * @param matterInvoiceId
	 * @param entityId
	 * @param approvalOrder
	 * @return
	 * @throws Exception
	 */
	protected InvoiceApproval addNewApprover(Integer matterInvoiceId, Integer entityId, Integer approvalOrder) throws Exception {
		
		InvoiceApproval ia = null;

		// When the entity is already present, this returns null rather than the existing record.
		// Callers that need the existing record should use addApprover.
		if (!this.isCurrentApprover(entityId)) {
			ia = dbMgr().saveInvoiceApproval(matterInvoiceId, entityId, approvalOrder, null);
		
			this.addToCurrentApprovals(ia);
		} else {
			Log.debug("New approver is already an approver, no need to add: " + entityId);
		}
		return ia;
	}
	
	/**
	 * Return whether given Approver has auth to approve this invoice
	 * 
	 * @param approverId
	 * @param invoice
	 * @param addlCriteria
	 * @return
	 * @throws Exception
	 */
	protected boolean hasSufficientAuthority(Integer approverId, Invoice invoice, String addlCriteria) throws Exception {
		boolean retValue = false;
		
		Log.beginLibTrace();
		try {
			Util.check(approverId, "Approver Id");
		
			// An empty login is logged as an error and yields false rather than an exception.
			String loginName = dbMgr().getLoginNameForPerson(approverId);
			if (!Util.isEmpty(loginName)) {
				BigDecimal invoiceAmount = Convert.toBigDecimal(invoice.getInvoiceAmount());
				Util.check(invoiceAmount, "Invoice Amount");
				
				RoutingApproverInfo ai = getApprovalInfo(loginName, addlCriteria);
				// Authority must be at least the invoice amount. For example, authority 5000 on
				// invoice 5000 gives compareTo 0, which is true. A login with no configuration
				// entry yields false.
				retValue = ai != null && (ai.getAuthAmount().compareTo(invoiceAmount) >= 0);			
			} else {
				Log.error("No user account found for entity id: " + approverId);
			}
		} catch (NoAssociatedUserException e) {
			// The rethrow adds context to the message but keeps the exception type, so callers
			// catching that type still catch it.
			String msg = "Unable to determine approver's authority level. ("+Util.getMessage(e)+")";
			throw new NoAssociatedUserException(msg);
		} catch (MultipleAssociatedUsersException e) {
			String msg = "Unable to determine approver's authority level. ("+Util.getMessage(e)+")";
			throw new MultipleAssociatedUsersException(msg);
			
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	protected boolean isPending(InvoiceApproval ia) throws RuleError {
		boolean retValue = false;
		
		Log.beginLibTrace();
		try {
			Util.check(ia, "Invoice Approval");
		
			// Check for any approvals that have been terminated by the timeout process. They should be ignored.
			if (Log.logDebug()) 
				Log.debug("InvoiceApproval: " + RoutingUtil.toString(ia));			

			// Not approved and not timed out counts as pending. Not approved but timed out is not
			// pending. Approved is not pending whatever the timeout flag says.
			Boolean isTimedOut = Convert.toBoolean(ia.getApproverTimedOut());
			Boolean isApproved = Convert.toBoolean(ia.getApproved());
			if (isApproved == false) {
				//
				// Approved == false --> Pending   
				//			
                if (isTimedOut == false) { 
        			Log.debug("Invoice Approval is Pending (Not Approved and not Timed-Out)...");
        			retValue = true;
				} else {
        			Log.debug("Invoice Approval is Timed-Out...");
        		}
			} else {
				//
				// Approved == true --> Approved
				//
				Log.debug("Invoice Approval is Approved...");
			}   
			                         
			Log.debug("Invoice Approval is Pending: " + retValue);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Return whether approval is approved
	 * @param ia
	 * @return
	 */
	protected boolean isApproved(InvoiceApproval ia) {
		// A null record counts as not approved.
		if (ia != null && Convert.toBoolean(ia.getApproved())) {
			return true;
		}
		return false;
	}
	
	
	protected InvoiceApproval getCurrentApproval(Integer entityId) {
		// A null id returns null without consulting the map.
		if (entityId == null)
			return null;
		return this.getCurrentApprovals().get(entityId);
	}

	protected void logCurrentApprovals() {
		if (Log.logDebug()) {
			int i=0;
			Collection<InvoiceApproval> approvals = this.getCurrentApprovals().values();
			Log.debug(">> Current Approvals");
			for (InvoiceApproval ia : approvals) {
				// The counter starts at 1, so entries log as 1/n through n/n.
				Log.debug("Approvals["+(++i)+"/"+approvals.size()+"] [Approver: "+RoutingUtil.entityName(ia)+", Order: "+ia.getApproveOrder()+", Approved: "+ia.getApproved()+", TimedOut: "+ia.getApproverTimedOut()+"]");
			}
			Log.debug(">>>>>>>>>>>>>>>>>>>>");
		}
	}

	protected void deletePendingApprovers(Integer approvalOrder) throws Exception {
		Log.beginLibTrace();
		try {
			// The pending collection is a fresh list. removeApprover can therefore remove from the
			// map while this loop iterates without disturbing it.
			Collection<InvoiceApproval> pendingApprovers = this.getCurrentPendingApprovalsByOrder(approvalOrder);
			for (InvoiceApproval ia : pendingApprovers) {
				this.removeApprover(ia);
			}
		} finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * The configuration manager is fetched and cast on each call, and dbMgr reaches the database
	 * manager through it.
	 */
	private static RoutingConfigurationMgr configMgr() {
		return (RoutingConfigurationMgr) Util.getConfigurationMgr();
	}
	
	private static RoutingDbMgr dbMgr() {
		return configMgr().getDbMgr();
	}
	
	public InvoiceApproval getPendingApproval(Integer entityId) throws RuleError {
		InvoiceApproval retValue = null;
		InvoiceApproval ia = getCurrentApproval(entityId);
		// Returns null when the entity has no record, or when its record is approved or timed out.
		if (ia != null && isPending(ia)) {
			retValue = ia;
		}
		return retValue;
	}
	
}
