/* Stand-in for the suite server's com.ixtenor.buslogic.invoice.InvoiceDetailRollupAmountCalculator: rolls a detail's amounts up to its matter invoice and invoice (tsutil host stand-in). */
package com.ixtenor.buslogic.invoice;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.invoice.InvoiceDetail;
import com.ixtenor.datalogic.BaseLogic;

public class InvoiceDetailRollupAmountCalculator extends BaseLogic<InvoiceDetail> {
	private static final long serialVersionUID = 1L;

	private Integer invoiceDetailId;

	public InvoiceDetailRollupAmountCalculator(UserData userData) {
		super(userData);
	}

	public void setInvoiceDetailId(Integer id) {
		invoiceDetailId = id;
	}

	@Override
	protected void processLogic() throws Exception {
		if (invoiceDetailId == null)
			return;
		Connection con = connection();
		try {
			try (PreparedStatement ps = con.prepareStatement(
					"UPDATE MatterInvoice SET AdjustedNativeAmount = (SELECT SUM(d.AdjustedNativeAmount) FROM InvoiceDetail d WHERE d.MatterInvoiceNumber_ID = MatterInvoice.MatterInvoiceNumber_ID) "
							+ "WHERE MatterInvoiceNumber_ID = (SELECT MatterInvoiceNumber_ID FROM InvoiceDetail WHERE InvoiceDetail_ID = ?)")) {
				ps.setInt(1, invoiceDetailId);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = con.prepareStatement(
					"UPDATE Invoice SET AdjustedNativeAmount = (SELECT SUM(mi.AdjustedNativeAmount) FROM MatterInvoice mi WHERE mi.Invoice_ID = Invoice.Invoice_ID) "
							+ "WHERE Invoice_ID = (SELECT mi.Invoice_ID FROM MatterInvoice mi JOIN InvoiceDetail d ON d.MatterInvoiceNumber_ID = mi.MatterInvoiceNumber_ID WHERE d.InvoiceDetail_ID = ?)")) {
				ps.setInt(1, invoiceDetailId);
				ps.executeUpdate();
			}
		} finally {
			done(con);
		}
	}
}
