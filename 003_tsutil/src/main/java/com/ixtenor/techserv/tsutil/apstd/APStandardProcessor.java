/*
 * Runs one processing pass: export first, then payment-file import, skipping either when its
 * factory returns null; importer exceptions propagate to the caller.
 */
package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.techserv.tsutil.Log;

public abstract class APStandardProcessor
{
	abstract public APStandardExporter createExporter();
	abstract public APStandardImporter createImporter();

	public void run() throws Exception
	{
		Log.beginLibTrace();
		try {
			APStandardExporter exporter = createExporter();
			if (exporter != null) {
				exporter.exportInvoices();
			}
			APStandardImporter importer = createImporter();
			if (importer != null) {
				importer.importPaymentFiles();
			}
		} 
		finally {
			Log.endLibTrace();
		}
	}
}
