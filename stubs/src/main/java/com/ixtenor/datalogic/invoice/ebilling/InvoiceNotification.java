/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.ebilling.InvoiceNotification: the BaseLogic of Invoice (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice.ebilling;

import com.ixtenor.datalogic.BaseLogic;

public class InvoiceNotification extends BaseLogic<com.ixtenor.dataclasses.invoice.Invoice> {
	private static final long serialVersionUID = 1L;
}
