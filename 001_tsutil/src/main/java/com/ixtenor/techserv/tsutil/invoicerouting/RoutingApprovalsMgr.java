/*
 * Keeps an in-memory map of one matter invoice's approvals, keyed by approver entity id, and keeps
 * it in step with the database through the routing DB manager. initCurrentApprovals loads the rows
 * for an invoice, and addApprover and removeApprover write to the database before updating the
 * map. Queries over the map classify each approval as pending (neither approved nor timed out),
 * approved or timed out. isFullyApproved combines these: it needs no pending approvals and at
 * least one approved approver whose configured authority amount covers the invoice amount.
 * Authority is looked up in the approvals config file by the approver's single active login name.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.UserUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RoutingApprovalsMgr {
	
	/** Key=Approver Entity Id, Value=InvoiceApproval object */ 
	private Map<Integer, InvoiceApproval> currentApprovals;  
	
	
	public RoutingApprovalsMgr() {
		super();
	}

	
	//
	// Public methods
	//
	
	public Map<Integer, InvoiceApproval> getCurrentApprovals() {
		if (currentApprovals == null) {
			// Lazy creation means callers never see a null map, even before initCurrentApprovals
			// has run.
			currentApprovals = new HashMap<Integer, InvoiceApproval>();
		}
		return currentApprovals; 
	}
	
	public void addToCurrentApprovals(InvoiceApproval ia) {
		if (ia != null) {
			addToCurrentApprovals(new InvoiceApproval[] {ia});
		}
	}
	
	public void addToCurrentApprovals(Collection<InvoiceApproval> approvals) {
		addToCurrentApprovals(approvals.toArray(new InvoiceApproval[0]));
	}
	
	public void addToCurrentApprovals(InvoiceApproval[] approvals) {
		if (!Util.isEmpty(approvals)) {
			for (InvoiceApproval ia : approvals) {
				// Keyed by employee entity id, so if two approvals in the array share an id, the
				// later one wins.
				getCurrentApprovals().put(ia.getEmployee_eid(), ia);
			}
			logCurrentApprovals();
		}
	}
	
	public void updateCurrentApproval(InvoiceApproval ia) {
		// Works because put on the same employee entity id replaces the stored approval with the
		// new object.
		addToCurrentApprovals(ia);
	}
	
	public void removeFromCurrentApprovals(InvoiceApproval ia) {
		if (ia != null) {
			getCurrentApprovals().remove(ia.getEmployee_eid());
			logCurrentApprovals();
		}
	}
	
	public void clearCurrentApprovals() {
		getCurrentApprovals().clear();
		logCurrentApprovals();
	}

	/**
	 * Returns true only when a new approval row is saved or a timed-out one is reset. It returns
	 * false when the approver is already in the map and not timed out; for example, entity 7 with
	 * an approved or pending row gives false. The duplicate check consults only the map, so the
	 * map should already be loaded for this invoice.
	 */
	public boolean addApprover(Integer matterInvoiceId, Integer entityId, Integer approvalOrder) throws Exception {
		boolean retValue = false;
		InvoiceApproval ia = null;
		Log.beginLibTrace();
		try {
			Util.check(matterInvoiceId, "Matter Invoice Id");
			Util.check(entityId, "Entity Id");

			ia = getCurrentApproval(entityId);	
			if (ia == null) {
				//
				// Currently not on the list; Safe to add!
				//
				Log.debug("Adding new approver to matter invoice...");
				ia = addNewApprover(matterInvoiceId, entityId, approvalOrder);
				
				if (Log.logDebug()) {
					Log.debug("Approval added: " + RoutingUtil.toString(ia));
				}

				retValue = true;
			}
			else if (Convert.toBoolean(ia.getApproverTimedOut())) {
				//
				// Already been on the list and previously timed-out -- reset time out!
				//
				Log.debug("Resetting existing timed out approver's timed out status...");
				// Keeps the existing row's invoice id and approval order; the approvalOrder
				// argument passed to addApprover is not used on this path.
				ia = resetTimedOutApprover(ia);
				if (Log.logDebug()) {
					Log.debug("Reset timeout for approver: " + RoutingUtil.toString(ia));
				}

				retValue = true;
			}
			else {
				//
				// Been on the list and cannot be added again;
				//
				Log.debug("Approver already on the list; Ignoring...");				
			} 
		}
		finally {
			Log.endLibTrace(retValue);
		}	
		
		return retValue;
	}

	
	public boolean removeApprover(InvoiceApproval ia) throws Exception {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			Util.check(ia, "Invoice Approval");

			// The database delete runs first, so if it throws, the map still holds the approval
			// and the method does not return true.
			dbMgr().deleteInvoiceApproval(ia);
			removeFromCurrentApprovals(ia);
			retValue = true;
		}
		finally {
			Log.endLibTrace(retValue);
		}	
		
		return retValue;
	}
	
	
	/**
	 * Example: invoice 3000, one approval approved with an authority of 5000, and another timed
	 * out. Pending is 0 and sufficient is 1, so the result is true. A single untouched pending
	 * approval makes it false without checking authority at all.
	 */
	public boolean isFullyApproved(Invoice invoice, String addlCriteria) throws Exception {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			Log.debug("Determining if invoice is fully approved or not...");

			// A null order matches pending approvals at every order.
			Collection<InvoiceApproval> pending = getCurrentPendingApprovalsByOrder(null);
			if (pending.size() == 0) {
				//
				// No pending approvals, therefore look for a sufficient approval
				//
				Collection<InvoiceApproval> sufficient = getCurrentSufficientApprovals(invoice, addlCriteria);
				if (sufficient.size() > 0) {
					retValue = true;
					Log.debug("Invoice is considered fully approved. "
							+"(Pending: "+pending.size()
							+", Sufficient: "+sufficient.size()+")");
				}
				else {
					Log.debug("Invoice is not considered fully approved. "
							+"(Pending: "+pending.size()
							+", Sufficient: "+sufficient.size()+")");
				}	
			}
			else {
				Log.debug("Invoice is not considered fully approved. "
						+"(Pending: "+pending.size()+")");
			}
			
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	
	public Collection<InvoiceApproval> getCurrentPendingApprovalsByOrder(Integer approvalOrder) throws RuleError {
		Collection<InvoiceApproval> retValue = new ArrayList<InvoiceApproval>();
		Log.beginLibTrace();
		try {
			for (InvoiceApproval ia : getCurrentApprovals().values()) {
				if (isPending(ia)) {
					boolean isMatch = false;

					if (approvalOrder != null) {
						// An approval with no order never matches a specific order.
						if (ia.getApproveOrder() != null && approvalOrder.equals(ia.getApproveOrder())) {
							isMatch = true;
						}
					}
					else {
						//
						// If approval order not specified, consider this a match
						//
						isMatch = true;
					}

					if (isMatch) {
						Log.debug("The Approval for entity "+RoutingUtil.entityName(ia)+" is Pending.");
						retValue.add(ia);
					}
					else {
						Log.debug("The Approval for entity "+RoutingUtil.entityName(ia)+" is not Pending.");
					}	
				}
			}
			return retValue;
		}
		finally {
			Log.endLibTrace(retValue);
		}
	}

	
	public Collection<InvoiceApproval> getCurrentSufficientApprovals(Invoice invoice, String addlCriteria) 
			throws Exception {

		Collection<InvoiceApproval> retValue = new ArrayList<InvoiceApproval>();
		Log.beginLibTrace();
		try {
			for (InvoiceApproval ia : getCurrentApprovals().values()) {
				// Authority is checked before isApproved, so it runs for every approval in the
				// map, including pending and timed-out ones. Any approver with zero or several
				// active logins makes the whole call throw.
				if (hasSufficientAuthority(ia.getEmployee_eid(), invoice, addlCriteria)) {
					if (isApproved(ia)) {
						Log.debug("The approval for entity "+RoutingUtil.entityName(ia)+" has sufficient authority.");
						retValue.add(ia);
					}
				}
			}
			return retValue;
		}
		finally {
			Log.endLibTrace(retValue);
		}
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
		// Clearing first stops approvals from a previously loaded invoice from mixing into this
		// one.
		clearCurrentApprovals();
		Collection<InvoiceApproval> currApprovals = dbMgr().retrieveInvoiceApprovals(matterInvoiceId);
		addToCurrentApprovals(currApprovals);
	}
	
	
	public boolean isCurrentApprover(Integer entityId) {
		return getCurrentApprovals().containsKey(entityId);
	}
	
	
	//
	// Protected methods
	//
	
	protected InvoiceApproval resetTimedOutApprover(InvoiceApproval ia) throws Exception {
		// The keys are captured before ia is replaced by the object returned from the save.
		Integer matterInvoiceId = ia.getMatterInvoiceNumber_id();
		Integer entityId = ia.getEmployee_eid();
		Integer approvalOrder = ia.getApproveOrder();
		
		//
		// Reset the timeout
		//
		ia = dbMgr().saveInvoiceApproval(matterInvoiceId, entityId, approvalOrder);
		
		//
		// Add the new approval, reset the timeout
		//
		updateCurrentApproval(ia);
		
		return ia;
	}

	
	protected InvoiceApproval addNewApprover(Integer matterInvoiceId, Integer entityId, Integer approvalOrder)
			throws Exception {

		InvoiceApproval ia = null;
		
		// Re-checks the map, so a direct call for an approver already present saves nothing and
		// returns null.
		if (!isCurrentApprover(entityId)) {
			//
			// Currently not on the list; Safe to add!
			//
			ia = dbMgr().saveInvoiceApproval(matterInvoiceId, entityId, approvalOrder);
			
			addToCurrentApprovals(ia);
		}
		else {
			//
			// Currently a current approver; Cannot add a duplicate!
			//
			Log.debug("New approver is already an approver, no need to add: " + entityId);
		}
		
		return ia;
	}

	protected boolean hasSufficientAuthority(Integer approverId, Invoice invoice, String addlCriteria) 
			throws Exception {
	
		boolean retValue = false;
		
		Log.beginLibTrace();
		try {
			Util.check(approverId, "Approver Id");
			BigDecimal invoiceAmount = Convert.toBigDecimal(invoice.getInvoiceAmount());
			Util.check(invoiceAmount, "Invoice Amount");
			
			// Exactly one login name must come back; zero or several are treated as configuration
			// errors and thrown, not returned as false.
			Collection<String> loginNames = UserUtil.getUserLoginNamesForPersonId(approverId, true);
			
			if (Util.isEmpty(loginNames)) {
				String msg = "Unable to determine approver's authority level "
						+"because there is no active user associated with " 
						+dbMgr().retrieveEntityName(approverId)+ ".";
				NoAssociatedUserException error = new NoAssociatedUserException(msg);
				throw error;
			}
			else if (loginNames.size() > 1) {
				String msg = "Unable to determine approver's authority level "
						+"because there are multiple active users associated with " 
						+dbMgr().retrieveEntityName(approverId)+": " + loginNames;
				MultipleAssociatedUsersException error = new MultipleAssociatedUsersException(msg);
				error.setLoginNames(loginNames);
				throw error;
			}
			else {
				String loginName = loginNames.iterator().next();
				if (!Util.isEmpty(loginName)) {
					RoutingApproverInfo ai = getApprovalInfo(loginName, addlCriteria);
					// Authority covers the invoice when the configured amount is greater than or
					// equal to it. For example, 5000 against 5000 gives compareTo 0, which is
					// true. A login with no config entry yields null and false.
					retValue = (ai != null && ai.getAuthAmount().compareTo(invoiceAmount) >= 0);
				}
				else {
					// This branch logs but does not throw, so the approver simply counts as
					// lacking authority.
					Log.error("No user account found for entity id: " + approverId);
				}
			}	
		}
		finally {
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
		
	protected boolean isPending(InvoiceApproval ia) throws RuleError {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			Util.check(ia, "Invoice Approval");

			if (Log.logDebug()) {
				Log.debug("InvoiceApproval: "+RoutingUtil.toString(ia));
			}
			
			// An approval marked approved never counts as pending, whatever its timeout flag says;
			// a timed-out, unapproved one is also not pending.
			Boolean isTimedOut = Convert.toBoolean(ia.getApproverTimedOut());
			Boolean isApproved = Convert.toBoolean(ia.getApproved());
			
			if (!isApproved) {
				if (!isTimedOut) {
					Log.debug("Invoice Approval is Pending (Not Approved and not Timed-Out)...");
					retValue = true;
				}
				else {
					Log.debug("Invoice Approval is Timed-Out...");
				}
			}
			else {
				Log.debug("Invoice Approval is Approved...");
			}

			Log.debug("Invoice Approval is Pending: "+retValue);
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	
	protected boolean isApproved(InvoiceApproval ia) {
		if (ia != null) {
			if (Convert.toBoolean(ia.getApproved())) {
				return true;
			}
		}
		return false;
	}

	protected InvoiceApproval getCurrentApproval(Integer entityId) {
		if (entityId == null) {
			return null;
		}
		return getCurrentApprovals().get(entityId);
	}
	
	
	protected void logCurrentApprovals() {
		// The debug check avoids building one string per approval when debug logging is off.
		if (Log.logDebug()) {
			int i = 0;
			Collection<InvoiceApproval> approvals = getCurrentApprovals().values();
			for (InvoiceApproval ia : approvals) {
				Log.debug("Approvals["+(++i)+"/"+approvals.size()+"] [Approver: "+RoutingUtil.entityName(ia)
						+", Order: "+ia.getApproveOrder()
						+", Approved: "+ia.getApproved()+", "+"TimedOut: "+ia.getApproverTimedOut()
						+"]");
			}
		}
	}
	
	
	protected void deletePendingApprovers(Integer approvalOrder) throws Exception {
		Log.beginLibTrace();
		try {
			// Iterates over a separate list, so removeApprover's removal from the map does not
			// disturb the loop. A null order deletes pending approvers at every order.
			Collection<InvoiceApproval> pendingApprovers = getCurrentPendingApprovalsByOrder(approvalOrder);
			for (InvoiceApproval ia : pendingApprovers) {
				removeApprover(ia);
			}
		}
		finally {
			Log.endLibTrace();
		}
	}

	
	//
	// DataBase Objects
	//
	
	private static RoutingConfigurationMgr configMgr() {
		// The cast requires the global configuration manager to be a RoutingConfigurationMgr; any
		// other type throws ClassCastException.
		return (RoutingConfigurationMgr) Util.getConfigurationMgr();
	}
	
	private static RoutingDbMgr dbMgr() {
		return configMgr().getDbMgr();
	}

	public InvoiceApproval getPendingApproval(Integer entityId) throws RuleError {
		InvoiceApproval retValue = null;
		InvoiceApproval ia = getCurrentApproval(entityId);
		// Returns null for an unknown entity and for approved or timed-out approvals, not only for
		// absent ones.
		if (ia != null && isPending(ia)) {
			retValue = ia;
		}
		return retValue;
	}
}
