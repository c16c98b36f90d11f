/*
 * Routes one business invoice through its approval stages. The caller first supplies either an
 * invoice approval or a matter invoice. From that, the router lazily loads and caches the matter
 * invoice, matter, invoice, amount and additional criteria through the routing database and
 * configuration managers. For the next step, it looks up a processor by the current approval's
 * approve order and hands control to it. New invoices get their matter player approvers or
 * preapprovers through addInitialApprovers, and processTimeouts walks overdue approvals, calling
 * reset before each one. Routing exceptions put the invoice on hold and send a notification
 * instead of propagating.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.Invoice;
import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.dataclasses.matter.MatterPlayer;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.UserUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 
 This class runs routing for business invoices. 
 */

public class RoutingInvoiceApprovalRouter {

	////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////

	private RoutingApprovalsMgr approvalsMgr;
	/**
	 * The approval being acted on; when matterInvoice is unset, its matter invoice id is the
	 * source for every other lookup.
	 */
	private InvoiceApproval currentInvoiceApproval;
	private Invoice invoice;
	/**
	 * Cached after the first load by its getter; reset clears it together with the other cached
	 * fields.
	 */
	private MatterInvoice matterInvoice;
	private Matter matter;
	
	private String addlCriteria;
	private BigDecimal invoiceAmount;
	
	/**
	 * Maps an approve order to its processor; lookups are exact, and the null key holds the
	 * processor for approvals that carry no order.
	 */
	private Map<Integer, RoutingApproverProcessor> processorMap;

	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Routes an invoice for approval. 
	 */

	public void routeInvoiceForApproval() throws Exception {
		Log.beginLibTrace();
		
		try {
			// Loads the invoice's existing approvals into the manager before any processor decides
			// who comes next.
			getApprovalsMgr().initCurrentApprovals(getMatterInvoiceId());
			boolean status = addNextApprovers();
			// Full approval is only checked when adding the next approvers succeeded; the update
			// passes the configured postFullyApprovedInvoices flag.
			if (status) {
				if (getApprovalsMgr().isFullyApproved(getInvoice(), getAddlCriteria())) {
					dbMgr().updateInvoice(getInvoiceId(), configMgr().postFullyApprovedInvoices());
				}
			}
		}
		catch (Exception e) { handleExceptions(e); }
		finally { Log.endLibTrace(); }
	}
	
	/**
	 * For use when an invoice approval timeout is detected, this method routes to the post timeout approver.
	 */
	public boolean timeoutApproval() throws Exception {
		
		// There is no catch here, so a failing processor or a missing one propagates to the
		// caller; in processTimeouts that ends the whole timeout loop.
		boolean retValue = true;
		Log.beginLibTrace();
		try { 
			Log.debug("Timing out approval");
			
			InvoiceApproval ia = getCurrentInvoiceApproval();
			
			Integer approvalOrder = ia.getApproveOrder();
			
			// An approve order with no registered processor raises RuleError rather than falling
			// back to the null-key processor.
			RoutingApproverProcessor processor = getProcessor(approvalOrder);
			if (processor == null) {
				throw new RuleError("No Approval Processor found for Approval Order: " + approvalOrder);
			}
			
			retValue = processor.processTimeout(this, ia);
		}
		finally { Log.endLibTrace(retValue); }
		return retValue;
	}
	
	/**
	 Determines if the current invoice's matter type is to be included in routing. 
	 @return 		True if to be included; false if not. 
	 */

	public boolean isMatterTypeToRoute() throws RuleError, Exception {
		return configMgr().isMatterTypeToRoute(getMatter().getMatter_cd());
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Workflow processes
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds initial approvers for a matter (such as Matter Player Approvers and preapprovers)
	 * <br><br>
	 This method is expected to be used by the business invoice entry process to add initial
	 approvers on new invoices. 
	 */
	
	public boolean addInitialApprovers() throws Exception {
		boolean retValue = false;
		Log.beginLibTrace();
		try { 
			// Routing exceptions are absorbed by handleExceptions after the hold and notification,
			// and this method then returns false.
			retValue = addMatterPlayerApprovers(configMgr().usePreapprover()); 
		} 
		catch (Exception e) { handleExceptions(e); }
		finally { Log.endLibTrace(); }
		return retValue;
	}

	////////////////////////////////////////////////////////////////////////////
	// Triggers or Event-based operations
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sends an invoice for approval to all approvers for the matter player involved on the invoice
	 */
	
	protected boolean addMatterPlayerApprovers(boolean addPreapprovers) throws Exception {
		boolean retValue = true;
		Log.beginLibTrace();
		try { 
			Log.debug("Analyzing Matter Player Approvers...");

			// Reloads current approvals so the duplicate check below sees approvers already on the
			// invoice.
			getApprovalsMgr().initCurrentApprovals(getMatterInvoiceId()); 

			Integer matterId = getMatterId();
			Collection<MatterPlayer> mpApprovers = dbMgr().retrieveActiveMatterPlayerApprovers(matterId);

			// An empty list is turned into NoApproverException, which the catch below handles by
			// putting the invoice on hold, notifying and returning false.
			if (Util.isEmpty(mpApprovers)) {
				String msg = "No Matter Player Approvers were found. Invoice will be put On Hold.";
				throw new NoApproverException(msg);
			}
			else {
				Log.debug("Matter Player Approvers: " + mpApprovers.size());
				for (MatterPlayer mp : mpApprovers) {
					
					Integer entityId = mp.getEntity_eid();
					
					// do NOT process the same approver twice
					if (getApprovalsMgr().isCurrentApprover(entityId)) {
						Log.debug("Matter Player Approver is already an approver on the invoice: " + RoutingUtil.entityName(mp));
					}
					else {
						// A false result from one approver marks the whole call false, but the
						// remaining matter players are still processed.
						if (!processMatterPlayerApprover(mp, addPreapprovers)) {
							retValue = false;
							}
					}
				}
			}
			
			Log.debug("All matter player approvers processed successfully");
		}
		catch (NoApproverException e) {
			dbMgr().putInvoiceOnHold(getInvoiceId());
			RoutingErrorNotification.sendNoApproverNotification(getInvoiceId(), getMatterId(), Util.getMessage(e));
			retValue = false;
		}
		catch (NoRoutingException e) {
			dbMgr().putInvoiceOnHold(getInvoiceId());
			RoutingErrorNotification.sendNoRoutingNotification(getInvoiceId(), getMatterId(), Util.getMessage(e));
			retValue = false;
		}
		finally { Log.endLibTrace(retValue); }
		return retValue;
	}

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	protected RoutingInvoiceApprovalRouter() throws RuleConfigurationError {
		super();
		// Registering here makes getProcessor usable as soon as the object exists; subclasses can
		// override registerProcessors to add orders.
		registerProcessors();
	}
	
	protected void registerProcessors() throws RuleConfigurationError {
		registerProcessor(null, new RoutingApproverProcessor());
		// Approvals at the configured preapprover order are handled by PreapproverProcessor.
		registerProcessor(configMgr().preapproverApprovalOrder(), new PreapproverProcessor());
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Protected Methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds the next approvers for an approval when its predecessor has been approved. 
	 */

	protected boolean addNextApprovers() throws RuleError, Exception {
		
		boolean retValue = false;
		Log.beginLibTrace();
		try { 
			// Requires setCurrentInvoiceApproval (or the factory method taking an approval) to
			// have been called first.
			InvoiceApproval ia = getCurrentInvoiceApproval();
			if (Log.logDebug()) { Log.debug("Current approval: " + RoutingUtil.toString(ia)); }

			Integer approvalOrder = ia.getApproveOrder();

			RoutingApproverProcessor processor = getProcessor(approvalOrder);
			if (processor == null) {
				throw new RuleError("No Approval Processor found for Approval Order: " + approvalOrder);
			}
			
			Log.debug("Using Approver Processor: " + processor.getClass().getSimpleName());
			
			// The processor's status is what routeInvoiceForApproval uses to decide whether to
			// check for full approval.
			retValue = processor.processApproval(this, ia);
		}
		finally { Log.endLibTrace(retValue); }
		return retValue;
	}

	/**
	 * Processes an individual matter player approver. That is, the approver is added to the current
	 * invoice's set of approvers. 
	 */
	
	protected boolean processMatterPlayerApprover(MatterPlayer mp, boolean addPreapprovers) throws RuleError, Exception {
		
		boolean retValue = false;
		Log.beginLibTrace();
		try { 
			
			Util.check(mp, "Matter player");
			Integer personId = mp.getEntity_eid();
			
			// The matter player must map to exactly one active user login; none or several abort
			// with different exceptions and notifications.
			Collection<String> loginNames = UserUtil.getUserLoginNamesForPersonId(personId, true);
			if (Util.isEmpty(loginNames)) {
				String msg = "Unable to add approver for matter player because there is no active user associated with "
					+ dbMgr().retrieveEntityName(personId) + ".";
				NoAssociatedUserException error = new NoAssociatedUserException(msg);
				throw error;
			}
			
			if (loginNames.size() > 1) {
				String msg = "Unable to add approver for matter player because there are multiple active users associated with "
					+ dbMgr().retrieveEntityName(personId) + ": " + loginNames; 
				MultipleAssociatedUsersException error = new MultipleAssociatedUsersException(msg);
				error.setLoginNames(loginNames);
				throw error;
			}
			
			String loginName = loginNames.iterator().next();
			Log.debug("Processing matter player approver: " + loginName + " (" + personId + ")");
			
			// Approver info is matched on the single login plus the matter's additional criteria;
			// no match means there is no routing rule for this approver.
			RoutingApproverInfo ai = getApprovalsMgr().getApprovalInfo(loginName, getAddlCriteria());
			if (ai == null) {
				String msg = 
					"Unable to retrieve approver info for login name: " + loginName + "; "
					+ "AddlCriteria: " + getAddlCriteria();
				throw new NoRoutingException(msg);
			}

			Log.debug("ApprovalInfo found for approver: " + ai);
			
			Set<Integer> entityEids = new HashSet<>();
			Set<Integer> preapproverIds = new HashSet<>();
			
			if (addPreapprovers) {
				Log.debug("Evaluating Preapprover(s) for Approver...");
				if (Util.isEmpty(ai.getPreApproverLogins())) {
					Log.debug("Preapprovers are not set and will be skipped.");
				}
				else {
					for (String preapproverLogin : ai.getPreApproverLogins()) {
						// Compared without regard to case, so a preapprover listed under the
						// approver's own login is skipped rather than added.
						if (preapproverLogin.equalsIgnoreCase(ai.getApproverLogin())) {
							String msg = 
								"A Preapprover and Approver are the same (" + preapproverLogin + "); "
								+ "This Preapprover will be skipped.";
							Log.debug(msg);
						}
						else {
							Integer preapproverId = dbMgr().getEntityIdForLoginName(preapproverLogin);
							// One unresolved preapprover aborts this approver entirely, even if
							// others were already resolved.
							if (preapproverId == null) {
								String msg = 
									"The Pre-approver either does not have an active user account or " 
									+ "is not associated with any person: " + preapproverLogin;
								throw new NoRoutingException(msg);
							}
							preapproverIds.add(preapproverId);
							Log.debug("Preapprover found and will be added: " + preapproverLogin + " (" + preapproverId + ")");
						}
					}
				}
			}
			
			Integer approvalOrder;
			// If any preapprover was resolved, only the preapprovers are added, at the preapprover
			// order, and the approver waits. Example: logins [A, B] where B equals the approver
			// gives only A, at the preapprover order. With no preapprovers, the approver alone is
			// added at the matter player order.
			if (addPreapprovers && (!Util.isEmpty(preapproverIds))) {
				entityEids = preapproverIds;
				approvalOrder = configMgr().preapproverApprovalOrder();
			}
			else {
				entityEids.add(dbMgr().getEntityIdForLoginName(ai.getApproverLogin()));
				approvalOrder = configMgr().matterPlayerApprovalOrder();
			}
			
			// Every entity is attempted; any single failed add makes the result false.
			retValue = true; // default is true
			for (Integer entityEid : entityEids) {
				if (!getApprovalsMgr().addApprover(getMatterInvoiceId(), entityEid, approvalOrder)) {
					retValue = false;
				}
			}
			
		}
		finally { Log.endLibTrace(retValue); }
		return retValue;
	}
	
	/**
	 * Processes approval timeouts for all approvals that are due to time out. 
	 */
	
	protected void processTimeouts() throws Exception {
		Log.beginLibTrace();
		try {
			// The configuration can switch timeouts off entirely.
			if (configMgr().noInvoiceApprovalTimeouts()) {
				Log.debug("Configuration suppresses activation...");
			}
			else {
				Integer timeoutDays = configMgr().timeoutDays();
				Set matterTypesToRoute = configMgr().matterTypesToRoute();
				Set invoiceStatusesToTimeout = configMgr().invoiceStatusesToTimeout();
				// Selects approvals older than the configured day count, limited to the configured
				// matter types and invoice statuses.
				Collection<InvoiceApproval> iaColl = 
					dbMgr().retrieveApprovalsToTimeout(timeoutDays, 
													   matterTypesToRoute, 
													   invoiceStatusesToTimeout);
				if (Util.isEmpty(iaColl)) {
					Log.debug("No invoice approvals require timeout");
				}
				else {
					Log.debug("Approvals to timeout: " + iaColl.size());
					for (InvoiceApproval ia : iaColl) {
						
						// the record might have been deleted in the meantime
						Integer invoiceApprovalId = ia.getInvoiceApproval_id();
						if (dbMgr().invoiceApprovalExists(invoiceApprovalId)) {
							// Clears the previous approval's cached invoice, matter and approvals
							// manager so that each timeout loads its own context.
							reset();
							setCurrentInvoiceApproval(ia);
							// A false result is only logged and the loop moves on; an exception
							// instead stops the remaining timeouts.
							if (!timeoutApproval()) {
								Log.info("Approval timeout failed");
							}
						}
					}
				}
			}
		}
		finally { Log.endLibTrace(); }
	}
	
	/**
	 * When a preapprover has approved an invoice, pending peer preapprovers are deleted unless
	 * additional preapprover(s) must be approved first.  
	 */
	
	public void deletePendingPreapproverPeers(String preapprover) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(preapprover, "Preapprover login name");
			
			RoutingApprovalsConfigFile acf = configMgr().getApprovalsConfigFile();
			// The second argument here is null, while the inner lookup passes the approving
			// preapprover.
			Collection<String> peers = acf.getPreapproverPeers(preapprover, null);
			
			Log.debug("Preapprover's (" + preapprover + ") peers: " + peers);
			
			for (String peer : peers) {
				Log.debug("Evaluating peer for deletion: " + peer);
				
				// ensure the peer has an active user account
				Integer peerId = dbMgr().getEntityIdForLoginName(peer);
				// Peers without an active user account cannot hold an approval, so they are
				// skipped.
				if (peerId == null) {
					Log.debug("Peer does not have an active user account; skipped: " + peer);
					continue;
				}
				
				// ensure the peer has a pending approval
				InvoiceApproval peerApproval = getApprovalsMgr().getPendingApproval(peerId);
				if (peerApproval == null) {
					Log.debug("Peer does not have a pending approval; skipped: " + peer);
					continue;
				}
				
				// get peer's peers
				Collection<String> peerPeers = acf.getPreapproverPeers(peer, preapprover);
				
				Log.debug("Evaluating peer's (" + peer + ") peers: " + peerPeers);
				
				// A peer is deleted only when none of its own peers has a pending approval; the
				// first pending one found keeps it. Example: P approves with peer Q, and Q's peers
				// are [S]; if S is pending, Q stays.
				boolean canDelete = true;
				for (String peerPeer : peerPeers) {
					Integer peerPeerId = dbMgr().getEntityIdForLoginName(peerPeer);
					InvoiceApproval ia = getApprovalsMgr().getPendingApproval(peerPeerId);
					if (ia != null) {
						Log.debug("Pending approval found for " + peerPeer);
						canDelete = false;
						break;
					}
				}
				
				if (canDelete) {
					Log.debug("Peer (" + peer + ") has no pending peer approvals and will be deleted.");
					// Removes only the peer's pending approval found above.
					getApprovalsMgr().removeApprover(peerApproval);
				}
				else {
					Log.debug("Peer (" + peer + ") has pending peer approvals and will not be deleted.");
				}
				
			}
		}
		finally { Log.endLibTrace(); }
	}
		
	/**
	 * Handles exceptions, rethrowing those that are not routing exceptions.
	 </p>
	 For notification routing exceptions, this method puts invoices on hold and sends
	 notifications.
	 </p>
	 @param e		The exception
	 */
	protected void handleExceptions(Exception e) throws Exception {
		Log.beginLibTrace();
		try { 
			// Only InvoiceRoutingException types are absorbed; anything else is rethrown
			// unchanged.
			if (e instanceof InvoiceRoutingException) {
				
				Integer invoiceId = getInvoiceId();
				Integer matterId = getMatterId();
				
				// Without an invoice id no hold is placed, but a notification is still sent with
				// the null id.
				if (invoiceId != null) {
					DbBase.putInvoiceOnHold(invoiceId);
				}
				
				// Only the first matching type sends a notification; a routing exception of any
				// other type puts the invoice on hold and sends nothing.
				if (e instanceof MultipleAssociatedUsersException) {
					RoutingErrorNotification.sendMultipleAssociatedUsersNotification(invoiceId, matterId, Util.getMessage(e));
				}
				else if (e instanceof NoApproverException) {
					RoutingErrorNotification.sendNoApproverNotification(invoiceId, matterId, Util.getMessage(e));
				}
				else if (e instanceof NoAssociatedUserException) {
					RoutingErrorNotification.sendNoAssociatedUserNotification(invoiceId, matterId, Util.getMessage(e));
				}
				else if (e instanceof NoRoutingException) {
					RoutingErrorNotification.sendNoRoutingNotification(invoiceId, matterId, Util.getMessage(e));
				}
			}
			else {
				throw e;
			}
		}
		finally { Log.endLibTrace(); }
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Getter/Setters
	////////////////////////////////////////////////////////////////////////////

	public InvoiceApproval getCurrentInvoiceApproval() { return currentInvoiceApproval; }
	public void setCurrentInvoiceApproval(InvoiceApproval ia) throws RuleError { 
		// The approval is checked with Util.check before storing; other cached fields are left as
		// they are.
		Util.check(ia, "Invoice Approval");
		currentInvoiceApproval = ia;
	}
	
	public MatterInvoice getMatterInvoice() throws Exception { 
		// Loaded on first use from the id that the current approval supplies.
		if (matterInvoice == null) {
			Integer matterInvoiceId = getMatterInvoiceId();
			Util.check(matterInvoiceId, "MatterInvoice Id");
			matterInvoice = dbMgr().retrieveMatterInvoice(matterInvoiceId);
		}
		return matterInvoice; 
	}
	/**
	 * Precedence: a set matter invoice wins, then the current approval; with neither set,
	 * RuleError.
	 */
	public Integer getMatterInvoiceId() throws RuleError {
		Integer retValue = null;
		if (matterInvoice != null) {
			retValue = matterInvoice.getMatterInvoiceNumber_id();
		}
		else {
			if (getCurrentInvoiceApproval() == null) {
				String msg = 
					"Unable to determine MatterInvoice Id. Neither the MatterInvoice nor "
					+ "InvoiceApproval are set.";
				throw new RuleError(msg);
			}
			retValue = getCurrentInvoiceApproval().getMatterInvoiceNumber_id();
		}
		return retValue;
	}
	
	public Matter getMatter() throws Exception {
		if (matter == null) {
			Integer matterId = getMatterId();
			// Loaded once from the matter invoice's matter id and then reused until reset.
			matter = dbMgr().retrieveMatter(matterId);
		}
		return matter;
	}
	public Integer getMatterId() throws Exception { 
		return getMatterInvoice().getMatterNumber_id(); }
	
	public String getAddlCriteria() throws Exception {
		Util.check(getMatter(), "Matter");
		// Recomputed from configuration whenever the cached value is empty, not only when null.
		if (Util.isEmpty(addlCriteria)) {
			addlCriteria = configMgr().getAddlCriteria(getMatter());
		}
		return addlCriteria;
	}
	
	/**
	 * Retrieves the invoice based on the Matter Invoice
	 */
	
	public Invoice getInvoice() throws Exception {
		if (invoice == null) {
			Integer invoiceId = getInvoiceId();
			invoice = dbMgr().retrieveInvoice(invoiceId);
		}
		return invoice;
	}
	
	public Integer getInvoiceId() throws Exception {
		return getMatterInvoice().getInvoice_id();
	}
	
	public BigDecimal getInvoiceAmount() throws Exception {
		if (invoiceAmount == null) {
			// Converted once from the invoice's stored amount and cached.
			invoiceAmount = Convert.toBigDecimal(getInvoice().getInvoiceAmount());
		}
		return invoiceAmount;
	}
	
	public void setMatterInvoice(MatterInvoice mi) throws RuleError { 
		// Setting a new matter invoice does not clear the previously cached matter, invoice or
		// criteria; call reset first when switching invoices.
		Util.check(mi, "Matter Invoice");
		matterInvoice = mi;
	}
	
	public RoutingApprovalsMgr getApprovalsMgr() { 
		// Created by the configuration manager on first use; after reset a fresh manager is
		// created, with no approvals loaded.
		if (approvalsMgr == null) { 
			approvalsMgr = configMgr().createApprovalsMgr(); 
		}
		return approvalsMgr; 
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 Resets all cached values. 
	 */

	protected void reset() {
		// processorMap is not cleared, so registered processors survive a reset.
		approvalsMgr = null;
		currentInvoiceApproval = null;
		matterInvoice = null;
		matter = null;
		invoice = null;
		addlCriteria = null;
		invoiceAmount = null;
	}

	////////////////////////////////////////////////////////////////////////////
	// Approver Processors
	////////////////////////////////////////////////////////////////////////////

	public Map<Integer, RoutingApproverProcessor> getProcessorMap() {
		// A HashMap is needed because it accepts the null key registered by registerProcessors.
		if (processorMap == null) { processorMap = new HashMap<>(); }
		return processorMap;
	}
	
	public void registerProcessor(Integer approvalOrder, RoutingApproverProcessor processor) {
		// Registering again for the same approve order replaces the earlier processor.
		getProcessorMap().put(approvalOrder, processor); 
	}

	public RoutingApproverProcessor getProcessor(Integer approvalOrder) { 
		return getProcessorMap().get(approvalOrder);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////////////////
	
	private static RoutingConfigurationMgr configMgr() { 
		// The configuration manager is cast to the routing subtype on every call, and the database
		// manager is taken from it each time.
		return (RoutingConfigurationMgr) Util.getConfigurationMgr(); }
	private static RoutingDbMgr dbMgr() { return configMgr().getDbMgr(); }
	
}
