/*
 * Top-level driver of an AP run: once the three managers are set through the setters, execute
 * validates them, calls onProcessBegin, then runs the invoice export and the payment import in
 * that order, each only when configuration supports it and its debug flag is off. Each stage's
 * worker comes from a subclass factory, and a null result skips that stage. Failures inside a
 * stage are logged through the log-file manager and do not stop the other stage.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.io.IOException;

public abstract class APIntegrationProcessor <E extends APExportObject, I extends APImportObject> {
	
	//-- Instance variables --//
	protected APConfigurationMgr configMgr;
	protected APLogFileManager logFileMgr;
	protected APDatabaseManager databaseMgr;
	
	//-- Creation methods (These must be implemented by subclasses). --//
	protected abstract APInvoiceExporter<E> createInvoiceExporter() throws Exception;
	protected abstract APPaymentImporter<I> createPaymentImporter() throws Exception;

	//-- Public Methods --//
	
	public void execute(){
		Log.beginLibTrace();
		try {
			Log.debug("AP Processor: Processing beginning");
			validate();
			onProcessBegin();
			if (exportInvoices())
				doInvoiceExport();
			if (importPayments())
				doPaymentImport();
		} catch (Throwable t) {
			// A failure in validate or onProcessBegin lands here and skips both stages;
			// onProcessComplete still runs in finally.
			onProcessException(t);
		} finally {
			Log.debug("AP Processor: Processing complete");
			try {
				// Its own exception is only logged, so a failing completion hook cannot escape
				// execute.
				onProcessComplete();
			} catch (Exception e) {
				Log.exception(e);
			}
			Log.endLibTrace();
		}
	}
	
	protected void doInvoiceExport(){

		Log.beginLibTrace();
		try {
			Log.debug("AP Processor: Exporting Invoices");
			APInvoiceExporter<E> exporter = createInvoiceExporter();
			if (exporter != null)
				exporter.execute();
		} catch (Throwable t) {
			// Catching here keeps an export failure from stopping the payment import that execute
			// runs next.
			logFileMgr().logExportError(t);
		} finally {
			Log.endLibTrace();
		}
		
	}
	
	protected void doPaymentImport(){

		Log.beginLibTrace();
		try {
			Log.debug("AP Processor: Importing Payments");
			APPaymentImporter<I> importer = createPaymentImporter();
			if (importer != null)
				importer.execute();
		} catch (Throwable t) {
			logFileMgr().logImportError(t);
		} finally {
			Log.endLibTrace();
		}
		
	}

	protected boolean exportInvoices(){
		boolean retValue = true;
		Log.beginLibTrace();
		try {
			retValue = configMgr().invoiceExportsSupported();
			// If reading the debug flag throws, the exception is logged and the supported value
			// already assigned, true at that point, is returned.
			if (retValue && configMgr().debugDisableInvoiceExport()){
				Log.debug("Debug Disable Invoice Export flag set; Export process will not be run.");
				retValue = false;
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	protected boolean importPayments(){
		boolean retValue = true;
		Log.beginLibTrace();
		try {
			retValue = configMgr().paymentImportsSupported();
			if (retValue && configMgr().debugDisablePaymentImport()){
				retValue = false;
				Log.debug("Debug Disable Payment Import flag set; Import process will not be run.");
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	//-- Protected Methods --//
	
	protected void validate() throws RuleError {
		Log.beginLibTrace();
		try {
			// These checks run before onProcessBegin and both stages, so the managers must be set
			// through the setters first.
			Util.check(this.configMgr, "Configuration Manager must be set");
			Util.check(this.logFileMgr, "Log File Manager must be set");
			Util.check(this.databaseMgr, "Database Manager must be set");
		} finally {
			Log.endLibTrace();
		}
	}
	
	protected void onProcessBegin() throws Exception {}
	
	protected void onProcessComplete() throws Exception {}

	protected void onProcessException(Throwable t){
		logFileMgr().exception(t);
	}

	//-- Getters and Setters: Instance Variables --//
	
	public APConfigurationMgr configMgr(){
		return this.configMgr;
	}
	public APLogFileManager logFileMgr(){
		return this.logFileMgr;
	}
	public APDatabaseManager databaseMgr(){
		return this.databaseMgr;
	}
	
	public void setConfigMgr(APConfigurationMgr configMgr){
		this.configMgr =  configMgr;
	}
	public void setLogFileMgr(APLogFileManager logFileMgr){
		this.logFileMgr = logFileMgr;
	}
	public void setDatabaseMgr(APDatabaseManager databaseMgr){
		this.databaseMgr = databaseMgr;
	}

	public File createTempFile(String prefix, File folder) throws IOException, Exception {
		// A null suffix makes File.createTempFile use ".tmp"; deleteOnExit removes the file when
		// the JVM exits normally, so it suits only scratch output.
		File retValue = File.createTempFile(prefix, null, folder);
		retValue.deleteOnExit();
		return retValue;
	}
}
