/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.InvoiceDelete: the DeleteLogic of Invoice (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice;

import com.ixtenor.datalogic.DeleteLogic;

public class InvoiceDelete extends DeleteLogic<com.ixtenor.dataclasses.invoice.Invoice> {
	private static final long serialVersionUID = 1L;
}
