/*
 * Handles an invoice approval made by a preapprover. It resolves the approval's employee id to a
 * login name, has the router delete that preapprover's pending peers, then has it add
 * matter-player approvers and returns the router's result. Database and configuration access go
 * through the shared configuration manager.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

public class PreapproverProcessor extends RoutingApproverProcessor {
    @Override
    public boolean processApproval(RoutingInvoiceApprovalRouter router, InvoiceApproval ia) throws Exception {
        boolean retValue = false;
        Log.beginLibTrace();
        try {
            Util.check(router, "Approval Router");
            Util.check(ia, "Invoice Approval");
            Log.debug("This is an approval by a Preapprover...");
            Integer preapproverId = ia.getEmployee_eid();
            String preapproverLoginName = dbMgr().getLoginNameForPerson(preapproverId);
            // Peers are deleted before approvers are added; only the second call's result is
            // returned.
            router.deletePendingPreapproverPeers(preapproverLoginName);
            retValue = router.addMatterPlayerApproversForPreapprover(preapproverLoginName);
        } catch (NoAssociatedUserException e) {
            // Both handlers rethrow the same exception type with the message wrapped as "Unable to
            // process invoice approval. (original)".
            String msg = new StringBuilder("Unable to process invoice approval. (")
                .append(Util.getMessage(e)).append(")").toString();
            throw new NoAssociatedUserException(msg);
        } catch (MultipleAssociatedUsersException e) {
            String msg = new StringBuilder("Unable to process invoice approval. (")
                .append(Util.getMessage(e)).append(")").toString();
            throw new MultipleAssociatedUsersException(msg);
       } finally {
            // Runs on every exit, so the trace logs false when an exception escapes.
            Log.endLibTrace(retValue);
        }
       return retValue;
    }

    private static RoutingConfigurationMgr configMgr() {
        // The cast requires the global configuration manager to be a RoutingConfigurationMgr, else
        // ClassCastException.
        return (RoutingConfigurationMgr)Util.getConfigurationMgr();
    }

    private static RoutingDbMgr dbMgr() {
        return configMgr().getDbMgr();
    }
}
