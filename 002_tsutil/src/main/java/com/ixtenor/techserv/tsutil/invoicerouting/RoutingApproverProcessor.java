package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.math.BigDecimal;

/**************************************************************************/
/**
 * Processes invoice approvals and approver timeouts for an invoice approval router.
 */
/**************************************************************************/
public class RoutingApproverProcessor
{
   /**************************************************************************/
   /**
    * Evaluates the specified approval and either completes the approval chain
    * or routes the invoice to the approver's supervisor.
    *
    * @param router  the invoice approval router
    * @param ia      the invoice approval to process
    * 
    * @return true if the approval chain is complete or the invoice was routed
    *         to the approver's supervisor.
    *         
    * @throws NoAssociatedUserException - if the approver has no associated active user account
    * @throws MultipleAssociatedUsersException - if the approver has multiple associated active user accounts
    *
    * @throws Exception
    */
   /**************************************************************************/
   public boolean processApproval(RoutingInvoiceApprovalRouter router, InvoiceApproval ia)
      throws Exception
   {
      boolean    retValue  = false;
      Log.beginLibTrace();

      // The router is checked before the try block, and matterInvoiceId is read here because the
      // supervisor is later added to this invoice.
      Util.check(router, "Approval Router");
      Integer  matterInvoiceId   = router.getMatterInvoiceId();
      
      try
      {
         Util.check(ia, "Invoice Approval");
         Log.debug("Processing approval with Approval Order: " + ia.getApproveOrder());

         RoutingApprovalsMgr approvalsMgr = router.getApprovalsMgr();
         String    addlCriteria         = router.getAddlCriteria();
         BigDecimal invoiceAmount = router.getInvoiceAmount();
         Integer  approverId       = ia.getEmployee_eid();
         // The approval holds a person id, but approver info is keyed by login name and
         // AdditionalCriteria, so the id is translated first.
         String   loginName        = dbMgr().getLoginNameForPerson(approverId);

         // Retrieve and display the current approver's approver info...
         Log.debug("Evaluating Current Approver: " + loginName + " (" + approverId + ")");
         RoutingApproverInfo ai = approvalsMgr.getApprovalInfo(loginName, addlCriteria);
         if(ai == null)
         {
            String msg = "Unable to retrieve approver info for login: " + loginName +
                         "; AddlCriteria: " + addlCriteria;
            throw new NoRoutingException(msg);
         }
         Log.debug("ApprovalInfo found for approver: " + ai);


         // Test whether the current approver timed out and also whether he/she
         // has sufficient authority for the Invoice
         boolean  isTimedOut        = Convert.toBoolean(ia.getApproverTimedOut());
         BigDecimal authAmount        = ai.getAuthAmount();
         // Equal amounts count as sufficient. compareTo ignores scale, so an authority of 5000.00
         // covers an invoice of 5000.
         boolean  hasSufficientAuthority = (authAmount.compareTo(invoiceAmount) >= 0);
         String   supervisorLogin   = ai.getSupervisorLogin();
         boolean  hasSupervisor     = (!Util.isEmpty(supervisorLogin));

         // Evaluate the invoice approval requirement...
         boolean routeToSupervisor   = false;  // default
         // Outcomes: with sufficient authority and no timeout the chain is complete and nothing is
         // routed. With sufficient authority and a timeout the invoice goes to the supervisor, or
         // an exception is thrown if there is none. With insufficient authority it goes to the
         // supervisor whether or not the approver timed out.
         if(hasSufficientAuthority)
         {
            // Current approver has sufficient authority.  By definition, he or
            // she is finished with the approval cycle UNLESS he/she timed out...

            if(isTimedOut)
            {
               Log.debug("Approver has sufficient authority and is timed out.");
               
               // The approver is timed out and has sufficient authority,
               // so now route to his/her Supervisor UNLESS one does not exist...
               if(hasSufficientAuthority && !hasSupervisor)
               {
                  // A final approver with sufficient authority cannot be timed out,
                  // so throw an exception to suspend routing...
                  String msg =
                     "Approver has sufficient authority, is a final " + 
                     "approver, and cannot be timed out: " + ai.getApproverLogin();

                  // The approval id travels with the exception so the caller can tell which
                  // approval is overdue. Routing of this invoice stops here.
                  throw new FinalApproverOverdueException(ia.getInvoiceApproval_id(), msg);
               }
               
               routeToSupervisor = true;
            }
            else
            {
               Log.debug("Approver has sufficient authority and is not timed out. Approval chain complete");
               routeToSupervisor = false;
               retValue = true;  // the last valid approver has approved the invoice
            }
         }
         else
         {
            // Current approver does not have sufficient authority, so now
            // route to his/her supervisor to continue the approval cycle...
            
            routeToSupervisor = true;
            
            if(isTimedOut)
            {
               Log.debug("Approver does not have sufficient authority and is " +
                  "timed out. Next Approver required.");
            }
            else
            {
               Log.debug("Approver does not have sufficient authority and is " +
                  "not timed out. Next Approver required.");
            }
         }
         
         if(routeToSupervisor)
         {
            // Only the insufficient-authority case reaches this without a supervisor. The
            // timed-out final approver with sufficient authority has already thrown above.
            if(Util.isEmpty(supervisorLogin))
            {
               // The current approver timed out or does not have sufficient
               // authority and cannot be advanced to a supervisor, so we must
               // suspend routing for this approver...
               String msg =
                  "Approver is timed out or does not have sufficient " +
                  "authority to approve invoice and has no supervisor defined: " + ai.getApproverLogin();

               throw new NoRoutingException(msg);
            }
            
            Integer supervisorEid = dbMgr().getPersonIdForLoginName(supervisorLogin);
            if(supervisorEid == null)
            {
               // The supervisor cannot be resolved to a person, so the invoice
               // cannot be routed and requires manual handling...
               String msg =
                  "The next approver either does not have an active user " +
                  "account or is not associated with any person: " +
                  ai.getSupervisorLogin();
               throw new NoRoutingException(msg);
            }
            
            Log.debug("Invoice will be routed to approver's Supervisor: " + ai.getSupervisorLogin() +
               " (" + supervisorEid + ")");

            approvalsMgr.addApprover(matterInvoiceId, supervisorEid, null);
            // True here means routing moved forward to the supervisor, not that the approval chain
            // is complete.
            retValue = true;
         }

         if(retValue)
         {
            Log.debug("Invoice routed successfully");
         }
      }
      
      catch(NoAssociatedUserException e)
      {
         // Only the original exception's message is carried into the new exception of the same
         // type.
         String msg = "Unable to process invoice approval. (" + Util.getMessage(e) + ")";
         throw new NoAssociatedUserException(msg);
      }
      catch(MultipleAssociatedUsersException e)
      {
         String msg = "Unable to process invoice approval. (" + Util.getMessage(e) + ")";
         throw new MultipleAssociatedUsersException(msg);
      }

      finally
      {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }
   


   /**************************************************************************/
   /**
    * Processes the timeout of the specified approval for the given router.
    * <ul>
    * <li> timeout the approval
    * <li> route the invoice
    * </ul>
    * If routing does not succeed, the timed out approver is reset.
    *
    * @param router  the invoice approval router
    * @param ia      the invoice approval to time out
    *
    * @return true if the invoice was routed successfully
    * @throws Exception
    */
   /**************************************************************************/
   public boolean processTimeout(RoutingInvoiceApprovalRouter router, InvoiceApproval ia)
      throws Exception
   {
      boolean retValue = false;
      Log.beginLibTrace();

      // An exception from the timeout or routing step is held here so the reset step below still
      // runs before it is rethrown.
      Exception error = null;

      try
      {
         Integer matterInvoiceId = ia.getMatterInvoiceNumber_id();

         // Establish the Current Approvals for this Invoice prior to timing it out...
         router.getApprovalsMgr().initCurrentApprovals(matterInvoiceId);

         // Timeout the approval and make the timed-out approval the Current Approval
         ia = dbMgr().timeoutApproval(ia.getInvoiceApproval_id());
         // The timed-out record replaces the router's current approval and joins the current
         // approvals before routing, so routing works from the timed-out state.
         router.setCurrentInvoiceApproval(ia);
         router.getApprovalsMgr().addToCurrentApprovals(ia);

         // Route the invoice...
         retValue = router.routeInvoiceForApproval();
      }

      catch(Exception e)
      {
         error = e;
         retValue = false;
      }

      try
      {
         // The reset runs both when routing returned false and when the first step threw, since
         // both leave retValue false.
         if(!retValue)
         {
            // (re)Establish the Current Approval for this Invoice back to the
            // Approval prior to timing it out...
            ia = router.getApprovalsMgr().resetTimedOutApprover(ia);
            // ia is the timed-out record if timeoutApproval returned, otherwise the approval
            // originally passed in.
            router.setCurrentInvoiceApproval(ia);
            router.getApprovalsMgr().updateCurrentApproval(ia);
         }
      }

      catch(Exception e)
      {
         String msg = "An error occurred while trying to reset timed out approver";
         InvoiceRoutingException ire = new InvoiceRoutingException(msg, e);
         // A failure during the reset goes to the router instead of being thrown, so it cannot
         // replace the earlier error rethrown below.
         router.handleExceptions(ire);
      }

      finally
      {
         Log.endLibTrace(retValue);
      }

      if(error != null)
      {
         // The held exception is thrown only after the reset attempt and the trace are complete.
         throw error;
      }
      return retValue;
   }
   
   
   /**************************************************************************/
   /**
    * Retrieve Configuration Manager
    * 
    * @return the RoutingConfigurationMgr
    */
   /**************************************************************************/
   private static RoutingConfigurationMgr configMgr()
   {
      return (RoutingConfigurationMgr)Util.getConfigurationMgr();
   }



   /**************************************************************************/
   /**
    * Retrieves the DB Manager
    *
    * @return the RoutingDbMgr
    */
   /**************************************************************************/
   private static RoutingDbMgr dbMgr()
   {
      return configMgr().getDbMgr();
   }


}
