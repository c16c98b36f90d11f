/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.InvoiceRejectUpdate: the UpdateLogic of Invoice (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice;

import com.ixtenor.datalogic.UpdateLogic;

public class InvoiceRejectUpdate extends UpdateLogic<com.ixtenor.dataclasses.invoice.Invoice> {
	private static final long serialVersionUID = 1L;
}
