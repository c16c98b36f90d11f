/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.InvoiceRejectUpdate: the UpdateLogic of Invoice that rejects the invoice (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice;

import com.ixtenor.datalogic.UpdateLogic;

public class InvoiceRejectUpdate extends UpdateLogic<com.ixtenor.dataclasses.invoice.Invoice> {
	private static final long serialVersionUID = 1L;

	/** Saves the input parameters with the status set to Rejected. */
	@Override
	protected void processLogic() throws Exception {
		getInputParameters().put("invoiceStatus_cd", "Rejected");
		super.processLogic();
	}
}
