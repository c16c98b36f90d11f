package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.UserUtil;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Decides, for one approval, whether the invoice's approval chain ends or moves to the approver's
 * supervisor.
 */
public class RoutingApproverProcessor
{
  //===============
  // Instance Methods
  //===============
  
  /**
   * Performs an approval evaluation on the approver identified by the given
   * InvoiceApproval. If the approver has sufficient authority to approve the 
   * router's invoice and is not timed out, the approval chain is complete.
   * 
   * Otherwise the router's invoice is routed to the approver's supervisor.
   * 
   * @param router A RoutingInvoiceApprovalRouter object containing all of the
   *               user-entity processing information required to route the
   *               invoice on which the approval occurred.
   * @param ia  The InvoiceApproval to be evaluated and processed.
   * @return boolean A value of true once the approval has been processed, either
   *                 by completing the chain or by routing to the supervisor.
   * @throws Exception if a problem occurs while processing the approval.
   */
  public boolean processApproval(RoutingInvoiceApprovalRouter router, InvoiceApproval ia)
    throws Exception
  {
    boolean retValue = false;
    Log.beginLibTrace();
    
    Util.check(router, "Approval Router");
    Integer matterInvoiceId = router.getMatterInvoiceId();
    try
    {
      Util.check(ia, "Invoice Approval");
      Log.debug("Processing approval with Approval Order: " + ia.getApproveOrder());
      RoutingApprovalsMgr approvalsMgr = router.getApprovalsMgr();
      String addlCriteria = router.getAddlCriteria();
      BigDecimal invoiceAmount= router.getInvoiceAmount();
      
      //Get the loginName associated with employee being evaluated
      Integer approverId = ia.getEmployee_eid();
      
      // The approver must map to exactly one login. None or several throw, and the several-login
      // error carries the list for the caller.
      Collection<String> loginNames = UserUtil.getUserLoginNamesForPersonId(approverId, true);
      
      // If there is no associated active user, throw NoAssociatedUserException.
      if(Util.isEmpty(loginNames))
      {
        String msg =
            "Unable to process invoice approval because there is no active user associated with "
                + dbMgr().retrieveEntityName(approverId) + ".";
        NoAssociatedUserException error = new NoAssociatedUserException(msg);
        throw error;
      }

      // If more than one, throw exception (with said user list).
      if(loginNames.size() > 1)
      {
        String msg =
            "Unable to process invoice approval because there are multiple active users associated with "
                + dbMgr().retrieveEntityName(approverId) + ": " + loginNames;
        
        MultipleAssociatedUsersException error = new MultipleAssociatedUsersException(msg);
        error.setLoginNames(loginNames);
        throw error;
      }
      
      // Due to the checks above, we're guaranteed to have only ONE entry in the array.
      String loginName = loginNames.iterator().next();
      
      // If there is one associated user, then all is well
      Log.debug("Evaluating Current Approver: " + loginName + " (" + approverId + ")");
      RoutingApproverInfo ai = approvalsMgr.getApprovalInfo(loginName, addlCriteria);
      if(ai == null)
      {
        String msg = "Unable to retrieve approver info for login: " + loginName + "; AddlCriteria: " + addlCriteria;
        throw new NoRoutingException(msg);
      }
      
      Log.debug("ApprovalInfo found for approver: " + ai);
      boolean isTimedOut = Convert.toBoolean(ia.getApproverTimedOut());
      BigDecimal authAmount = ai.getAuthAmount();
      // Equal amounts are enough. An authority of 5000 completes an invoice of 5000, but not one
      // of 5000.01.
      boolean hasSufficientAuthority = authAmount.compareTo(invoiceAmount) >= 0;
      // A timed-out approver never completes the chain, even with enough authority.
      if(!isTimedOut && hasSufficientAuthority)
      {
        //============================================================================
        // Approver has sufficient authority.  Return true to indicate approval chain
        // is complete.
        //============================================================================
        Log.debug("Approver has sufficient authority. Approval chain complete.");
        retValue = true;
      }
      else
      {
        if(isTimedOut)
          Log.debug("Approver is timed out.");
        else
          Log.debug("Approver does not have sufficient authority to approve invoice.");
        
        //============================================================================
        // Approver is either timed out or does not have sufficient authority.
        // Route invoice to Approver's Supervisor.
        //============================================================================
        Integer supervisorEid = dbMgr().getEntityIdForLoginName(ai.getSupervisorLogin());
        // The supervisor login must resolve to an entity id; if it does not, routing stops with
        // NoRoutingException.
        if(supervisorEid == null)
        {
          String msg =
              "The next approver either does not have an active user account or is not "
                  + "associated with any person: " + ai.getSupervisorLogin();
          throw new NoRoutingException(msg);
        }
        
        Log.debug("Invoice will be routed to approver's Supervisor: " + ai.getSupervisorLogin() + " (" + supervisorEid + ")");
        approvalsMgr.addApprover(matterInvoiceId, supervisorEid, null);
        Log.debug("Invoice routed successfully");
        // Both branches return true, so this method either returns true or throws.
        retValue = true;
      }
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    
    return retValue;
  }
  /**
   * Performs a timeout on the approval associated with the given invoice approval
   * and routes the invoice for approval again.
   * @return boolean A value of true once the invoice has been routed.
   */
  public boolean processTimeout(RoutingInvoiceApprovalRouter router, InvoiceApproval ia) throws Exception
  {
    boolean retValue = false;
    Log.beginLibTrace();
    
    try
    {
      // ia is replaced by the record returned from the timeout. The router and the
      // current-approvals list must hold that updated record before routing runs again.
      ia = dbMgr().timeoutApproval(ia.getInvoiceApproval_id());
      router.setCurrentInvoiceApproval(ia);
      router.getApprovalsMgr().addToCurrentApprovals(ia);
      router.routeInvoiceForApproval();
      retValue = true;
    }
    finally
    {
      Log.endLibTrace(retValue);
    }
    
    return retValue;
  }
  
  //================
  // Static Methods
  //================
  
  private static RoutingConfigurationMgr configMgr()
  {
    return (RoutingConfigurationMgr) Util.getConfigurationMgr();
  }

  /**
   * The configuration manager is cast to RoutingConfigurationMgr, so any other type fails here
   * with ClassCastException.
   */
  private static RoutingDbMgr dbMgr()
  {
    return configMgr().getDbMgr();
  }

  
}
