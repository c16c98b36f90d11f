/*
 * When a preapprover approves an invoice, resolves the approving employee id to a single user
 * login, stops prompting that login's pending peer preapprovers on the router, then asks the
 * router to add matter player approvers and returns that result. Finding no login throws
 * NoAssociatedUserException; finding several throws MultipleAssociatedUsersException carrying
 * them. The database manager is reached through the global configuration manager.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.UserUtil;

import java.util.Collection;

public class PreapproverProcessor extends RoutingApproverProcessor {

    /** {@inheritDoc} */
    @Override
    public boolean processApproval(RoutingInvoiceApprovalRouter router, InvoiceApproval ia) throws Exception {
        // Stays false, and is traced as false, if a check or lookup throws before the router call
        // assigns it.
        boolean retValue = false;

        Log.beginLibTrace();

        try {
            Util.check(router, "Approval Router");
            Util.check(ia, "Invoice Approval");
            Log.debug("This is an approval by a Preapprover...");

            // for matter player approvers, add those that are not peer
            // preapprovers

            Integer personId = ia.getEmployee_eid();
            Collection<String> loginNames = UserUtil.getUserLoginNamesForPersonId(personId, true);

            if (Util.isEmpty(loginNames)) {
                String msg = new StringBuilder("Unable to delete preapprover's peer approvers because there is no active user associated with ")
                        .append(dbMgr().retrieveEntityName(personId)).append(".").toString();
                NoAssociatedUserException error = new NoAssociatedUserException(msg);
                throw error;
            } else if (loginNames.size() > 1) {
                // Deleting peers needs one login, so a list such as [a, b] is ambiguous and is
                // attached to the exception for the caller.
                String msg = new StringBuilder("Unable to delete preapprover's peer approvers because there are multiple active users associated with ")
                        .append(dbMgr().retrieveEntityName(personId)).append(": ").append(loginNames).toString();
                MultipleAssociatedUsersException error = new MultipleAssociatedUsersException(msg);
                error.setLoginNames(loginNames);
                throw error;
            }

            // The checks above leave exactly one element, so next() cannot fail here.
            String loginName = loginNames.iterator().next();

            //
            // Stop prompting for any preapprover peers that have not yet
            // approved. This preapprover acts in behalf of any peers.
            //

            router.deletePendingPreapproverPeers(loginName);

            //
            // We may need to prompt for non-peer matter player preapprovers
            //

            retValue = router.addMatterPlayerApprovers(false);
        } finally {
            // Runs on both return and exception, keeping the beginLibTrace call paired.
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    /**
     * The cast throws ClassCastException if the configured manager is not a
     * RoutingConfigurationMgr.
     */
    private static RoutingConfigurationMgr configMgr() {
        return (RoutingConfigurationMgr) Util.getConfigurationMgr();
    }

    private static RoutingDbMgr dbMgr() {
        return configMgr().getDbMgr();
    }

}
