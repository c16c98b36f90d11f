package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.dataclasses.invoice.InvoiceApproval;
import com.ixtenor.dataclasses.invoice.MatterInvoice;

import java.io.File;

/**
 The object factory creates routing objects. 
 <p> 
 This object factory allows reuse of routing classes by allowing routing factory
 methods to be overridden. By default, this factory creates routing objects but they 
 can be overridden to create objects from a different class. 
 */

public class RoutingObjectFactory {

	// creation methods
	
	protected static RoutingObjectFactory instance = new RoutingObjectFactory();
	/**
	 * All callers share this one instance. A subclass can replace it through the protected static
	 * field.
	 */
	public static RoutingObjectFactory getInstance() { return instance; }
	protected RoutingObjectFactory() { super(); }
	
	public RoutingApproverInfo createApprovalInfo() throws Exception { return new RoutingApproverInfo(); }
	public RoutingApprovalsMgr createApprovalsMgr() { return new RoutingApprovalsMgr(); }
	public RoutingApprovalsConfigFile createApprovalsConfigFile(File textFilePath) throws Exception { 
		return new RoutingApprovalsConfigFile(textFilePath); 
	}
	public RoutingApprovalsConfigFileReader createApprovalsConfigFileReader(RoutingApprovalsConfigFile routingFile) { 
		return new RoutingApprovalsConfigFileReader<RoutingApproverInfo>(routingFile, RoutingApproverInfo.class);
	}
	public RoutingApproverInfoValidator createApprovalsInfoValidator(RoutingApprovalsConfigFile approvalsConfigFile) { 
		return new RoutingApproverInfoValidator<RoutingApproverInfo>(approvalsConfigFile);
	}
	/**
	 * Every router built here registers its processors in the constructor.
	 */
	public RoutingInvoiceApprovalRouter createInvoiceRouter() throws Exception { return new RoutingInvoiceApprovalRouter(); }
	public RoutingInvoiceApprovalRouter createInvoiceRouter(InvoiceApproval ia) throws Exception {
		RoutingInvoiceApprovalRouter router = createInvoiceRouter();
		// Both the router and setCurrentInvoiceApproval require a non-null approval. The matter
		// invoice is then derived from it lazily.
		router.setCurrentInvoiceApproval(ia);
		return router;
	}
	public RoutingInvoiceApprovalRouter createInvoiceRouter(MatterInvoice mi) throws Exception {
		RoutingInvoiceApprovalRouter router = createInvoiceRouter();
		// A matter invoice set here wins over any approval when the router derives the matter
		// invoice id.
		router.setMatterInvoice(mi);
		return router;
	}
	public RoutingErrorNotification createErrorNotification(
		File emailTemplate, Integer invoiceId, Integer matterId) 
		throws Exception {
		return new RoutingErrorNotification(emailTemplate, invoiceId, matterId);
	}
	public RoutingDbMgr createDbMgr() { return new RoutingDbMgr(); }
	
}
