package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.util.HashSet;
import java.util.Set;

/**
 * All Invoice Exporter processors should descend from this class. This class sets a contract for all
 * invoice exporters that embody an entire invoice export process to the A/P.
 * <p> The following table depicts the caller of each contract method and its place in the execute() process:<br>
 * ------------------------------------------------------------------------------------------------<br>
 * Contract Method              Who Calls                   When<br>
 * ------------------------------------------------------------------------------------------------<br>
 * onBegin              		APInvoiceExporter           Before iterator created (top of execute())<br>
 * processInvoices 				APInvoiceExporter			Before export and before markAsExported(). Defaults to true.<br>
 * preProcessObject             APInvoiceExporter           After iterator created, before processObject()<br>
 * processObject                Implementor                 After preProcessObject(), before postProcessObject()<br>
 * postProcessObject            APInvoiceExporter           After processObject()<br>
 * onComplete                   APInvoiceExporter           After iterator processed (end of execute())<br>
 * <p>APInvoiceExporter overrides onComplete() and calls markInvoicesAsExported() inside of it.
 * ------------------------------------------------------------------------------------------------<br>
 * <p>APInvoiceExporter does not create an iterator; the concrete descendant must
 * create and manage its own iterator through getIterator().
 */
public abstract class APInvoiceExporter<E extends APExportObject> extends APBaseProcessor<E> {
	protected Set<Integer> exportedInvoiceIds;
	
	public APInvoiceExporter(APIntegrationProcessor ap) {
		super(ap);
	}
	
	// Return an iterator that spans Invoice objects to export.
	protected abstract APIterator<E> getIterator() throws Exception;
	
	// Handle any steps needed to export an invoice, or to mark as exported, if necessary. For instance, some
	// integrations require an 'exported' flag to be set; others may just export the invoice to a file or
	// interface table and will not have to perform anything in this override.
	protected abstract void processObject(E object) throws Exception;
	
	/**
	 * processInvoices() is checked before the iterator is fetched and again before each invoice,
	 * so a descendant can abort mid-run. Every exit still reaches onComplete() through finally,
	 * whether from an empty selection, an abort or an exception.
	 */
	public void execute() throws Exception {
		Log.beginLibTrace();
		try {
			onBegin();
			if(processInvoices()) {
				APIterator<E> it = getIterator();
				if(it != null) {
					// An empty selection calls onNoInvoicesToExport() and returns; onComplete()
					// still runs.
					if(it.size() == 0) {
						Log.debug("No invoices selected for export");
						onNoInvoicesToExport();
						return;
					}
					// One-based counter for the debug line, e.g. "Processing candidate Invoice
					// 3/10".
					int i = 1;
					while(it.hasNext()) {
						E object = it.next();
						if(!processInvoices()) {
							Log.debug("Invoice exports cancelled/aborted");
							return;
						}
						Log.debug("Processing candidate Invoice " + i++ + "/" + it.size());
						object.setProcessor(this);
						preProcessObject(object);
						// The object's own processObject() flag is read after each step.
						// Pre-processing or processing can clear it to skip the remaining steps
						// for that invoice only.
						if(object.processObject()) {
							processObject(object);
							if(object.processObject()) {
								postProcessObject(object);
							} else { // processObject failure
								Log.debug("Skipping Invoice post-processing due to processing failure");
							}
						} else { // pre-processObject failure
							Log.debug("Skipping Invoice processing due to pre-processing failure");
						}
					}
				} else {
					Log.debug("Invoice iterator is null; No invoices exported");
				}
			} else {
				Log.debug("Invoice exports cancelled/aborted");
			}
		} catch(Throwable e) {
			// An exception ends the loop. Invoices already collected are still marked in
			// onComplete() while processInvoices() is true.
			logError(e);
			Log.exception(e);
		} finally {
			onComplete();
			Log.endLibTrace();
		}
	}
	
	protected void onNoInvoicesToExport() throws Exception {}
	
	public Set<Integer> getExportedInvoiceIds() {
		if(exportedInvoiceIds == null) {exportedInvoiceIds = new HashSet<Integer>();}
		return exportedInvoiceIds;
	}
	
	protected boolean processInvoices() {return true;}
	
	protected void preProcessObject(E object) throws Exception {
		Log.beginLibTrace();
		try {
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * An invoice is collected only if it exported OK, and none are collected while the debug flag
	 * is set. Marking waits until onComplete(), and the set keeps each ID once.
	 */
	protected void postProcessObject(E object) throws Exception {
		Log.beginLibTrace();
		try {
			if(object.exportedOK() && !configMgr().debugDontMarkInvoicesAsExported()) {
				getExportedInvoiceIds().add(object.getInvoiceId());
			}
		} finally {
			Log.endLibTrace();
		}
	}
	
	protected void markInvoiceAsExported(E object) {
		markInvoiceAsExported(object.getInvoiceId());
	}
	
	/**
	 * A failure for one ID is logged and does not stop the remaining IDs.
	 */
	protected void markInvoiceAsExported(Integer invoiceId) {
		Log.beginLibTrace();
		try {
			databaseMgr().markInvoiceAsExported(invoiceId);
		} catch(Exception e) {
			logError(e);
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * When processInvoices() returns false here, nothing collected is marked. super.onComplete()
	 * runs in finally so base completion happens even if marking throws.
	 */
	@Override
	protected void onComplete() throws Exception {
		try {
			if(processInvoices()) {
				Log.debug("Performing ExportComplete processing...");
				markInvoicesAsExported();
			} else {
				Log.debug("ExportComplete processing suppressed by errors");
			}
		} finally {
			super.onComplete();
		}
	}
	
	/**
	 * The IDs come from a HashSet, so they are not marked in export order.
	 */
	protected void markInvoicesAsExported() {
		Set<Integer> invoiceIds = getExportedInvoiceIds();
		if(!Util.isEmpty(invoiceIds)) {
			Log.debug("Invoices to be marked as Exported: " + invoiceIds.size());
			for(Integer invoiceId : invoiceIds) {
				markInvoiceAsExported(invoiceId);
			}
		}
	}

	protected APStatistics getStatistics() {
		if(statistics == null) {statistics = new APStatistics<APStatisticsTokenReplacer>();}
		return statistics;
	}
	
	protected void logSuccess(Object obj) {
		logFileMgr().logExportSuccess(obj);
	}
	
	protected void logError(Object obj) {
		logFileMgr().logExportError(obj);
	}
	
	protected void logDetails() {
		logFileMgr().logExportDetails();
	}
	
	protected void addExportDetail(String msg) {
		logFileMgr().addExportDetail(msg);
	}
	
	/**
	 * This fetches the iterator again through getIterator(). It returns 0 if that throws or
	 * returns null, since the resulting NullPointerException is caught.
	 */
	protected int getCountOfInvoicesToProcess() {
		int retValue = 0;
		
		try {
			APIterator<E> iterator = getIterator();
			retValue = iterator.size();
		} catch(Exception e) {
			Log.exception(e);
		}
		
		return retValue;
	}
}
