/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.InvoiceApprovalDelete: the DeleteLogic of InvoiceApproval (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice;

import com.ixtenor.datalogic.DeleteLogic;

public class InvoiceApprovalDelete extends DeleteLogic<com.ixtenor.dataclasses.invoice.InvoiceApproval> {
	private static final long serialVersionUID = 1L;
}
