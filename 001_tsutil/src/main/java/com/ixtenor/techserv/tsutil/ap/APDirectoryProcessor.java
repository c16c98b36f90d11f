/*
 * Processes one payment file at a time for a payment importer: the import and archive folders and
 * the archiving switch come from configuration at construction, and processFile hands the file to
 * the importer, pulls records until none remain, then always lets the importer close the file
 * before reporting success or failure.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseDirectoryProcessor;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleErrorList;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;

public abstract class APDirectoryProcessor<E extends APImportObject> extends BaseDirectoryProcessor {
	
	private APPaymentImporter<E> importer;
	protected RuleErrorList errors;
	
	public APDirectoryProcessor(APPaymentImporter<E> importer) throws Exception {
		super();
		this.importer = importer;
		
		setDirectoryPath(configMgr().importFolder());
		setArchivePath(configMgr().importArchiveFolder());
		
		// Archive the data file by default
		if (configMgr().debugDisableArchiving()){
			// Archiving stays on unless the debug flag is true.
			this.setArchivingDisabled(true);
		}
	}
	
	protected APStatistics statistics(){
		return this.importer.getStatistics();
	}
	
	protected APPaymentImporter<E> importer(){
		return this.importer;
	}
	
	protected APConfigurationMgr configMgr(){
		return this.importer().configMgr();
	}
	
	protected APLogFileManager logFileMgr(){
		return this.importer().logFileMgr();
	}
	
	protected APDatabaseManager databaseMgr(){
		return this.importer().databaseMgr();
	}
	
	//-- Public Methods --//

	@Override
	public boolean processFile(File paymentFile){
		boolean retValue = true;
		Log.beginLibTrace(paymentFile);
		// errors is replaced for each file, so it holds only the current file's failures.
		this.errors = new RuleErrorList();
		int recCount = 0;
		
		try {
			Util.check(paymentFile, "Data File");
			importer().onBeginPaymentFile(paymentFile);
			
			while (importer().morePaymentsExist()){
				// recCount is incremented before the record is processed, so a record that fails
				// still counts in the final log line.
				Log.info("Processing Payment data record [" + ++recCount + "]...");
				importer().processNextRecord();
			}

		} catch (Exception e) {
			errors.addError(e);
			Log.exception(e);
			retValue = false;
		}
		finally {
			try {
				// Runs even after a failure so the importer can finish the file; an error here
				// also makes the result false.
				importer().onEndPaymentFile();
			} catch (Exception e) {
				errors.addError(e);
				Log.exception(e);
				retValue = false;
			}
			Log.info("Completed File: " + paymentFile);
			Log.info("Paid Invoice data elements found: " + recCount);
			Log.endLibTrace(retValue);	
		}
		
		
		return retValue;
	}	
	
}
