/* Stand-in for the suite server's com.ixtenor.buslogic.invoice.InvoiceAllocationRecalculator: re-totals an invoice from its matter invoices (tsutil host stand-in). */
package com.ixtenor.buslogic.invoice;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.ixtenor.dataclasses.invoice.MatterInvoice;
import com.ixtenor.datalogic.BaseLogic;

public class InvoiceAllocationRecalculator extends BaseLogic<MatterInvoice> {
	private static final long serialVersionUID = 1L;

	private MatterInvoice matterInvoice;

	public void setMatterInvoice(MatterInvoice mi) {
		matterInvoice = mi;
	}

	@Override
	protected void processLogic() throws Exception {
		if (matterInvoice == null || matterInvoice.getMatterInvoiceNumber_id() == null)
			return;
		Connection con = connection();
		try (PreparedStatement ps = con.prepareStatement(
				"UPDATE Invoice SET InvoiceAmount = (SELECT SUM(mi.MatterInvoiceAmount) FROM MatterInvoice mi WHERE mi.Invoice_ID = Invoice.Invoice_ID), "
						+ "AdjustedNativeAmount = (SELECT SUM(mi.AdjustedNativeAmount) FROM MatterInvoice mi WHERE mi.Invoice_ID = Invoice.Invoice_ID) "
						+ "WHERE Invoice_ID = (SELECT Invoice_ID FROM MatterInvoice WHERE MatterInvoiceNumber_ID = ?)")) {
			ps.setInt(1, matterInvoice.getMatterInvoiceNumber_id());
			ps.executeUpdate();
		} finally {
			done(con);
		}
	}
}
