/*
 * Singleton factory that builds the routing library's objects, so a subclass can override a
 * creation method and supply subclassed objects. The instance is created eagerly and held in a
 * protected static field that a subclass can replace. The router overloads build the router
 * through the no-argument method and then set its starting point, so overriding that one method
 * changes all three.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;

import java.io.File;

//-- Use to create any library objects that may need to be subclassed. If so, RoutingConfiguration mgr can
//   override the object's creation method to return a subclassed object.
public class RoutingObjectFactory
{
    //-- properties
    protected static RoutingObjectFactory instance = new RoutingObjectFactory();

    public static RoutingObjectFactory getInstance(){ return instance; }

    public RoutingApproverInfo createApprovalInfo()
    throws Exception
    { return new RoutingApproverInfo(); }

    public RoutingApprovalsMgr createApprovalsMgr()
    { return new RoutingApprovalsMgr(); }

    public RoutingApprovalsConfigFile createApprovalsConfigFile( File textFilePath )
    throws Exception
    { return new RoutingApprovalsConfigFile( textFilePath ); }

    public RoutingApprovalsConfigFileReader createApprovalsConfigFileReader( RoutingApprovalsConfigFile routingFile )
    {
        // The reader is typed to RoutingApproverInfo, so each entry it reads becomes an approver
        // info.
        return new RoutingApprovalsConfigFileReader<>( routingFile, RoutingApproverInfo.class );
    }

    public RoutingApproverInfoValidator createApprovalsInfoValidator(
        RoutingApprovalsConfigFile approvalsConfigFile  )
    {
        return new RoutingApproverInfoValidator<>( approvalsConfigFile );
    }

    public RoutingInvoiceApprovalRouter createInvoiceRouter()
    throws Exception
    { return new RoutingInvoiceApprovalRouter(); }

    public RoutingInvoiceApprovalRouter createInvoiceRouter( InvoiceApproval ia )
        throws Exception
    {
        // Built through the overridable no-argument method, so a subclassed router also comes back
        // here, already holding the approval.
        RoutingInvoiceApprovalRouter router = createInvoiceRouter();
        router.setCurrentInvoiceApproval( ia );
        return router;
    }
    public RoutingInvoiceApprovalRouter createInvoiceRouter( MatterInvoice mi )
        throws Exception
    {
        // The router starts from the matter invoice; its approval id stays null until an approval
        // is set.
        RoutingInvoiceApprovalRouter router = createInvoiceRouter();
        router.setMatterInvoice( mi );
        return router;
    }

    public RoutingErrorNotification createErrorNotification( File emailTemplate, Integer invoiceId, Integer matterId,
                                                             Integer approvalId )
    throws Exception
    { return new RoutingErrorNotification( emailTemplate, invoiceId, matterId, approvalId); }

    /**
     * Each call returns a new database manager.
     */
    public RoutingDbMgr createDbMgr() { return new RoutingDbMgr(); }

    //-- protected ctor for singleton pattern
    protected RoutingObjectFactory() {}

}  //  RoutingObjectFactory
