package com.ixtenor.techserv.tsutil.apstd;

/**
 * Exports the invoices that are ready for export to the A/P system.
 */
public interface APStandardExporter
{
	public void exportInvoices();
}
