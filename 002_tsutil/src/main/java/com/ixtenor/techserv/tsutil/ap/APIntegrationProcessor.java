package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.IOException;

/**
 * This class defines 'template' behavior for integration processors that export invoices to an accounts-payable
 * system and optionally import payment data from the A/P. Descendant classes must instantiate and return
 * processors that handle invoice export and/or payment import.
 * <p>
 * After this class and any included processors are constructed, the following must be set:<br>
 * 1. 'configMgr' - this class, and allows access to configuration parameters.<br>
 * 2. 'logFileMgr' - this class, and handles log-file generation.<br>
 * 3. 'databaseMgr' - this class, and handles database access.<br>
 * <p>
 * The invoice export and payment import processors must have access to this IntegrationProcessor.
 * Typically, this means that they will take this IntegrationProcessor as a constructor parameter.
 *
 */
public abstract class APIntegrationProcessor<E extends APExportObject, I extends APImportObject> {
	protected APConfigurationMgr configMgr;
	protected APLogFileManager logFileMgr;
	protected APDatabaseManager databaseMgr;

	public APIntegrationProcessor() {}

	// Descendant classes should return the appropriate invoice-export or payment-import processor based
	// on the A/P system in use. The processor returned should have a reference to this IntegrationProcessor
	protected abstract APInvoiceExporter<E> createInvoiceExporter() throws Exception;
	protected abstract APPaymentImporter<I> createPaymentImporter() throws Exception;

	/**
	 * The order is fixed: validate, onProcessBegin, export, then import. Export and import each
	 * catch their own failures, so a failed export still lets the import run. onProcessComplete
	 * always runs, and an exception from it is logged, not thrown.
	 */
	public void execute() {
		Log.beginLibTrace();
		try {
			Log.debug("AP Processor: Processing beginning");
			validate();
			onProcessBegin();
			if(exportInvoices()) {doInvoiceExport();}
			if(importPayments()) {doPaymentImport();}
		} catch (Throwable e) {
			onProcessException(e);
		} finally {
			Log.debug("AP Processor: Processing complete");
			try {onProcessComplete();} catch(Exception e) {Log.exception(e);}
			Log.endLibTrace();
		}
	}

	/**
	 * A failure creating or running the exporter goes to the export failure log and is not
	 * rethrown. A null exporter means nothing is exported.
	 */
	protected void doInvoiceExport() {
		Log.beginLibTrace();
		try {
			Log.debug("AP Processor: Exporting Invoices");
			APInvoiceExporter<E> invoiceExporter = createInvoiceExporter();
			if(invoiceExporter != null) {invoiceExporter.execute();}
		} catch(Throwable e) {
			logFileMgr().logExportError(e);
		} finally {
			Log.endLibTrace();
		}
	}

	protected void doPaymentImport() {
		Log.beginLibTrace();
		try {
			Log.debug("AP Processor: Importing Payments");
			APPaymentImporter<I> paymentImporter = createPaymentImporter();
			if(paymentImporter != null) {paymentImporter.execute();}
		} catch(Throwable e) {
			logFileMgr().logImportError(e);
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Returns true only when exports are configured and not disabled. If reading the configuration
	 * throws, the result stays true and the export step runs.
	 */
	protected boolean exportInvoices() {
		boolean retValue = true;

		Log.beginLibTrace();
		try {
			if(configMgr().invoiceExportsConfigured()) {
				Log.debug("AP Integration is configured to export invoices...");
				if(!configMgr().invoiceExportsEnabled()) {
					Log.debug("...but Invoice Export is disabled; Export process will not be run.");
					retValue = false;
				}
			} else {
				Log.debug("AP Integration is not configured to export invoices...");
				retValue = false;
			}
		} catch(Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Same rule as exportInvoices, applied to payment imports.
	 */
	protected boolean importPayments() {
		boolean retValue = true;

		Log.beginLibTrace();
		try {
			if(configMgr().paymentImportsConfigured()) {
				Log.debug("AP Integration is configured to import payments...");
				if(!configMgr().paymentImportsEnabled()) {
					Log.debug("...but Payment Import is disabled; Import process will not be run.");
					retValue = false;
				}
			} else {
				Log.debug("AP Integration is not configured to import payments...");
				retValue = false;
			}
		} catch(Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * This runs before onProcessBegin, so all three managers are checked before any hook or
	 * processor uses them.
	 */
	protected void validate() throws RuleError {
		Log.beginLibTrace();
		try {
			Util.check(configMgr, "Configuration Manager must be set");
			Util.check(logFileMgr, "Log File Manager must be set");
			Util.check(databaseMgr, "Database Manager must be set");
		} finally {
			Log.endLibTrace();
		}
	}

	protected void onProcessBegin() throws Exception {}

	protected void onProcessComplete() throws Exception {}

	protected void onProcessException(Throwable e) {
		if(logFileMgr() != null) {logFileMgr().exception(e);} else {Log.exception(e);}
	}

	public APConfigurationMgr configMgr() {return configMgr;}
	public APLogFileManager logFileMgr() {return logFileMgr;}
	public APDatabaseManager databaseMgr() {return databaseMgr;}

	public void setConfigMgr(APConfigurationMgr configMgr) {this.configMgr = configMgr;}
	public void setLogFileMgr(APLogFileManager logFileMgr) {this.logFileMgr = logFileMgr;}
	public void setDatabaseMgr(APDatabaseManager databaseMgr) {this.databaseMgr = databaseMgr;}

	/**
	 * A null suffix gives ".tmp" and a null folder means the default temporary directory. The file
	 * is deleted when the JVM exits normally, not at the end of this run.
	 */
	public File createTempFile(String prefix, File folder) throws IOException, Exception {
		File retValue = File.createTempFile(prefix, null, folder);
		retValue.deleteOnExit();
		return retValue;
	}
}
