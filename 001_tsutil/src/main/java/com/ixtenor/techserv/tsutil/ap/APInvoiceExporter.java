/*
 * Export stage that walks invoices from a subclass iterator through three steps per object,
 * preProcessObject, processObject and postProcessObject, each step running only while the object's
 * processObject flag stays true. Post-processing gathers the ids of invoices exported successfully
 * into a set, and onComplete, run in the finally of execute, marks them exported in the database
 * in one pass. processInvoices is checked before and during the loop so a subclass can cancel the
 * run.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.util.HashSet;
import java.util.Set;

public abstract class APInvoiceExporter<E extends APExportObject> extends APBaseProcessor<E>  {
		
	/**
	 * A set, so an id added twice is marked only once.
	 */
	protected Set<Integer> exportedInvoiceIds;
	
	public APInvoiceExporter(APIntegrationProcessor ap){
		super(ap);
	}

	//-- Abstract Methods --//
	
	protected abstract APIterator<E> getIterator() throws Exception;
	
	protected abstract void processObject(E obj) throws Exception;
	
	//-- Methods --//
		
	protected void execute() throws Exception {
		Log.beginLibTrace();
		try {
			E obj;
			onBegin();
			
			if(processInvoices()){
				APIterator<E> it = getIterator();
				if (it != null){
					if (it.size() == 0) 
						Log.debug("No invoices selected for export");
					else {
						int i = 1;
						while (it.hasNext()){
							
							obj = it.next();

							// Checked again per object so a subclass can cancel mid-run; returning
							// still goes through finally, where onComplete checks processInvoices
							// once more before marking.
							if (!processInvoices()){
								Log.debug("Invoice exports cancelled/aborted");
								return;
							}
							
							Log.debug("Processing candidate Invoice " + i++ + "/" + it.size());
							// Set before preProcessObject so the object can reach the managers
							// through getProcessor during every step.
							obj.setProcessor(this);
							preProcessObject(obj);
							if (obj.processObject()){
								processObject(obj);
								if (obj.processObject())
									postProcessObject(obj);
								else 
									Log.debug("Skipping Invoice post-processing due to processing failure");
							} else  // if pre-processing failed
								Log.debug("Skipping Invoice processing due to pre-processing failure");
						} 
					}
				} else 
					Log.debug("Invoice iterator is null; No invoices exported");
			} else {
				Log.debug("Invoice exports cancelled/aborted");
			}
		} catch (Throwable t) {
			// Errors are logged, not rethrown, and onComplete still runs in finally, so ids
			// gathered before the failure are still marked.
			logError(t);
			Log.exception(t);
		} finally {
			onComplete();
			Log.endLibTrace();
		}
	}

	protected boolean processInvoices(){
		return true;
	}
	
	protected void preProcessObject(E obj) throws Exception {
		Log.beginLibTrace();
		Log.endLibTrace();
	}
	
	protected void postProcessObject(E obj) throws Exception {
		Log.beginLibTrace();
		try {
			// An id is gathered only when exportedOK was set true and the debug flag is off; with
			// the flag set, nothing is marked.
			if (obj.exportedOK() && !configMgr().debugDontMarkInvoicesAsExported()){
				getExportedInvoiceIds().add(obj.getInvoiceId());
			}
		} finally {
			Log.endLibTrace();
		}
	}
	
	protected void markInvoiceAsExported(E obj){
		markInvoiceAsExported(obj.getInvoiceId());
	}
	
	protected void markInvoiceAsExported(Integer invoiceId){
		Log.beginLibTrace();
		try {
			databaseMgr().markInvoiceAsExported(invoiceId);
		} catch (Exception e){
			// A failure for one id is logged, and the loop in markInvoicesAsExported moves on to
			// the next id.
			logError(e);
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
	}
	
	@Override
	protected void onComplete() throws Exception {
		try {
			if (processInvoices()){
				Log.debug("Performing ExportComplete processing...");
				markInvoicesAsExported();
			} else
				Log.debug("ExportComplete processing suppressed by errors");				
		} finally {
			super.onComplete();
		}
	}
	
	protected void markInvoicesAsExported(){
		Set<Integer> invoiceIds = getExportedInvoiceIds();
		if (!Util.isEmpty(invoiceIds)){
			Log.debug("Invoices to be marked as Exported: " + invoiceIds.size());
			for(Integer invoiceId : invoiceIds){
				markInvoiceAsExported(invoiceId);
			}
		}
	}
	
	protected APStatistics getStatistics(){
		if (statistics == null)
			statistics = new APStatistics();
		return this.statistics;
	}

	protected void logSuccess(Object obj){
		logFileMgr().logExportSuccess(obj);
	}
	
	protected void logError(Object obj){
		logFileMgr().logExportError(obj);
	}
	
	protected void logDetails(){
		logFileMgr().logExportDetails();
	}
	
	protected void addExportDetail(String msg){
		logFileMgr().addExportDetail(msg);
	}
	
	public Set<Integer> getExportedInvoiceIds(){
		if (exportedInvoiceIds == null)
			exportedInvoiceIds = new HashSet<Integer>();
		return exportedInvoiceIds;
	}

	protected int getTotalInvoicesToProcess(){
		int retValue = 0;
		try {
			// Calls getIterator again rather than reusing the one from execute; any exception,
			// including one from a null iterator, is logged and 0 is returned.
			retValue = getIterator().size();
		} catch (Exception e){
			Log.exception(e);
		}
		return retValue;
	}
}
