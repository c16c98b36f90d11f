package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;

import java.io.File;

/**
 * All Payment Importer processors should descend from this class. This class sets a contract for all
 * payment import processors that import payment files to the system.
 * <p>
 * All Payment Importers will use one of the available Directory Processors (or their descendants)
 * to process the specified payment directory.
 */
public abstract class APPaymentImporter<E extends APImportObject> extends APBaseProcessor<E> {
	protected APDirectoryProcessor<E> directoryProcessor;
	
	public APPaymentImporter(APIntegrationProcessor ap) {
		super(ap);
	}

	protected abstract APDirectoryProcessor<E> createDirectoryProcessor(APPaymentImporter<E> paymentImporter) throws Exception;
	
	protected abstract boolean processPaymentFile(File paymentFile);
	
	/**
	 * Errors from the directory run go to the import failure log and are not rethrown.
	 * onComplete() always runs.
	 */
	protected void execute() throws Exception {
		Log.beginLibTrace();
		try {
			onBegin();
			if(processPayments()) {
				getDirectoryProcessor().processDirectory();
			}
		} catch(Throwable e) {
			logError(e);
		} finally {
			onComplete();
			Log.endLibTrace();
		}
	}
	
	public File getCurrentDirectory() throws Exception {
		return getDirectoryProcessor().getCurrentDirectory();
	}
	
	public File getCurrentFile() throws Exception {
		return getDirectoryProcessor().getCurrentFile();
	}
	
	protected boolean processPayments() {return true;}
	
	protected APStatistics getStatistics() {
		if(statistics == null) {statistics = new APStatistics<APStatisticsTokenReplacer>();}
		return statistics;
	}

	protected void logSuccess(Object obj) {
		logFileMgr().logImportSuccess(obj);
	}
	
	protected void logError(Object obj) {
		logFileMgr().logImportError(obj);
	}
	
	protected void logDetails() {
		logFileMgr().logImportDetails();
	}
	
	/**
	 * The processor is created once and reused, so getCurrentDirectory() and getCurrentFile() read
	 * the same one. A null result is created again on the next call.
	 */
	protected APDirectoryProcessor<E> getDirectoryProcessor() throws Exception {
		if(directoryProcessor == null) {
			directoryProcessor = createDirectoryProcessor(this);
		}
		return directoryProcessor;
	}
	
	protected void setDirectoryProcessor(APDirectoryProcessor<E> directoryProcessor) {
		this.directoryProcessor = directoryProcessor;
	}
}
