/*
 * Delimited-file reader base for budget imports, typed to a MatterBudgetRecord subclass. For each
 * record it runs base validation, then the record's own validate(), then createMatterBudgets, and
 * reports the result through onSuccess or onError. Subclasses decide which records to skip and how
 * budgets are created. An attached MatterBudgetFileStatistics receives the file's line counts
 * before the records are read.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.delimited.DelimitedFileReader;

import java.io.File;

public abstract class MatterBudgetFileReader<T extends MatterBudgetRecord> extends DelimitedFileReader<T> {

	public MatterBudgetFileReader(Class<T> dc) {
		super(dc);
	}

	private MatterBudgetFileStatistics fileStatistics;
	private MatterBudgetImporter importer;

	/**
	 * Counts are copied only when statistics were attached through setFileStatistics and the base
	 * reader reports countTotalLinesInFile() as true. Otherwise the statistics keep their zero
	 * defaults.
	 */
	@Override
	public void preProcessFile(File dataFile) throws Exception {
		super.preProcessFile(dataFile);
		MatterBudgetFileStatistics fileStats = getFileStatistics();
		if (fileStats != null) {
			if (countTotalLinesInFile()) {
				fileStats.setTotalLinesInFile(getTotalLinesInFile());
				fileStats.setTotalDataRecords(getTotalDataLinesInFile());
			}
		}
	}

	/**
	 * Only records that pass the base checks and are not ignored reach rec.validate(). A thrown
	 * exception is reported through onError with the current file and line filled in, and the
	 * record is rejected with false.
	 */
	@Override
	protected boolean validateRecord(T rec) {
		boolean retValue = super.validateRecord(rec);
		if (retValue) {
			try {
				if (!ignoreRecord(rec)) {
					rec.validate();
				}
			} catch (Exception e) {
				onError(rec, Util.getMessage(populateError(e)));
				retValue = false;
			}
		}
		return retValue;
	}
	
	/**
	 * Unwraps only to test and annotate a MatterBudgetFileError. The exception passed in is what
	 * gets returned, so the message is taken from the wrapper. Line numbers of zero or less are
	 * not recorded.
	 */
	protected Exception populateError(Exception e) {
		Throwable t = Util.unwrapException(e);
		if (t instanceof MatterBudgetFileError) {
			MatterBudgetFileError mbfe = (MatterBudgetFileError)t;
			mbfe.setFilePath(getFilePath());
			int lineNum = getCurrLineNum();
			if (lineNum > 0) {
				mbfe.setErrorLine(lineNum);
			}
		}
		return e;
	}

	/**
	 * An ignored record returns false without calling onSuccess or onError. A failure in
	 * createMatterBudgets is reported through onError and also returns false.
	 */
	@Override
	protected boolean processRecord(T rec) {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			if (!ignoreRecord(rec)) {
				createMatterBudgets(rec);
				onSuccess(rec, null);
				retValue = true;
			}
		} catch (Exception e) {
			onError(rec, Util.getMessage(e));
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	protected abstract void createMatterBudgets(T rec) throws Exception;
	
	protected abstract boolean ignoreRecord(T rec);
	
	protected abstract void onSuccess(T rec, String message);
	
	protected abstract void onError(T rec, String message);

	public abstract String getColumnName(int colIndex);
	
	/**
	 * Prefers the message of a MatterBudgetFileError and falls back to toString() when that
	 * message is empty. A null errorObject passes a null message to onError.
	 */
	@Override
	protected void logError(T rec, Object errorObject) {
		String msg = null;
		if (errorObject instanceof MatterBudgetFileError) {
			msg = ((MatterBudgetFileError)errorObject).getMessage();
		}
		if (errorObject != null && Util.isEmpty(msg)) {
			msg = errorObject.toString();
		}
		onError(rec, msg);
	}

	protected MatterBudgetImporter getImporter() {
		return importer;
	}

	protected void setImporter(MatterBudgetImporter importer) {
		this.importer = importer;
	}

	protected MatterBudgetConfigurationMgr configMgr() {
		return (MatterBudgetConfigurationMgr)Util.getConfigurationMgr();
	}

	protected MatterBudgetLogFileMgr logFileMgr() {
		return configMgr().logFileMgr();
	}

	protected MatterBudgetFileStatistics getFileStatistics() {
		return fileStatistics;
	}

	public void setFileStatistics(MatterBudgetFileStatistics fileStatistics) {
		this.fileStatistics = fileStatistics;
	}

	/**
	 * Reads the path already held by the base reader, so that path must be set before this is
	 * called.
	 */
	public boolean processFile() throws Exception {
		return processFile(getFilePath());
	}
}
