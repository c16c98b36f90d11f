/*
 * Collects the outcome of importing one file: its path, line counts, file-level header and footer
 * messages, and the records that were imported or failed. MatterBudgetImportStatistics creates one
 * per file. The reader fills in the counts, and MatterBudgetLogBuilder reads the lists and exposes
 * the values as tokens through the inner TokenReplacer.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.TokenReplacerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class MatterBudgetFileStatistics implements TokenReplacerProvider {

	public MatterBudgetFileStatistics(File importFilePath) {
		setImportFilePath(importFilePath);
	}

	private File importFilePath;
	private int totalLinesInFile;
	private int totalDataRecords;
	/**
	 * These lists start as null and are created on first access through their getters. The getters
	 * and add methods therefore never see null, but toString prints null for a list never touched.
	 */
	private Collection<String> fileLevelHeaderMessages;
	private Collection<String> fileLevelFooterMessages;
	private Collection<MatterBudgetRecord> importedRecords;
	private Collection<MatterBudgetRecord> failureRecords;
	
	public File getImportFilePath() {
		return importFilePath;
	}

	/**
	 * The live list is returned, so callers can add to it directly just as the add methods do.
	 */
	public Collection<String> getFileLevelHeaderMessages() {
		if (fileLevelHeaderMessages == null) {
			fileLevelHeaderMessages = new ArrayList<String>();
		}
		return fileLevelHeaderMessages;
	}

	public Collection<String> getFileLevelFooterMessages() {
		if (fileLevelFooterMessages == null) {
			fileLevelFooterMessages = new ArrayList<String>();
		}
		return fileLevelFooterMessages;
	}

	public Collection<MatterBudgetRecord> getImportedRecords() {
		if (importedRecords == null) {
			importedRecords = new ArrayList<MatterBudgetRecord>();
		}
		return importedRecords;
	}

	public Collection<MatterBudgetRecord> getFailureRecords() {
		if (failureRecords == null) {
			failureRecords = new ArrayList<MatterBudgetRecord>();
		}
		return failureRecords;
	}
	
	public void setImportFilePath(File importFilePath) {
		this.importFilePath = importFilePath;
	}

	public void addFileLevelHeaderMessage(String message) {
		getFileLevelHeaderMessages().add(message);
	}

	public void addFileLevelFooterMessage(String message) {
		getFileLevelFooterMessages().add(message);
	}

	public void addImportedRecord(MatterBudgetRecord record) {
		getImportedRecords().add(record);
	}

	public void addFailureRecord(MatterBudgetRecord record) {
		getFailureRecords().add(record);
	}

	/**
	 * Package-level access lets MatterBudgetFileReader.preProcessFile set these counts. They stay
	 * 0 when no counting happened.
	 */
	protected int getTotalLinesInFile() {
		return totalLinesInFile;
	}

	protected int getTotalDataRecords() {
		return totalDataRecords;
	}

	protected void setTotalLinesInFile(int totalLinesInFile) {
		this.totalLinesInFile = totalLinesInFile;
	}

	protected void setTotalDataRecords(int totalDataRecords) {
		this.totalDataRecords = totalDataRecords;
	}

	/**
	 * Inner class that reads the enclosing statistics when it is built. Its values are a snapshot:
	 * records added afterwards are not reflected until a new replacer is made. For example, with 3
	 * imported and 1 failed record, ImportedRecordCount is 3 and ErrorRecordCount is 1.
	 */
	public class TokenReplacer extends BaseTokenReplacer {
		
		public static final String fileNameToken = "FileName";
		public static final String importedRecordCountToken = "ImportedRecordCount";
		public static final String errorRecordCountToken = "ErrorRecordCount";
		public static final String totalLinesInFileToken = "TotalLinesInFile";
		public static final String totalDataRecordsToken = "TotalDataRecords";
		
		/**
		 * The tokens must be registered before values are put, which is why the constructor calls
		 * registerTokens first.
		 */
		private final String[] tokens = {
				fileNameToken
				, importedRecordCountToken
				, errorRecordCountToken
				, totalLinesInFileToken
				, totalDataRecordsToken
		};

		public TokenReplacer() throws Exception {
			super();
			registerTokens(tokens);
			// A null import path makes getName() throw here. getTokenReplacer then logs the
			// exception and returns null.
			putStringValue(fileNameToken, getImportFilePath().getName());
			putIntegerValue(importedRecordCountToken, getImportedRecords().size());
			putIntegerValue(errorRecordCountToken, getFailureRecords().size());
			putIntegerValue(totalLinesInFileToken, getTotalLinesInFile());
			putIntegerValue(totalDataRecordsToken, getTotalDataRecords());
		}
		
	}
	
	/**
	 * Returns null instead of throwing when construction fails.
	 * MatterBudgetLogBuilder.registerHelper ignores a null helper, so that file's tokens are
	 * simply not replaced.
	 */
	public BaseTokenReplacer getTokenReplacer() {
		BaseTokenReplacer retValue = null;
		try {
			retValue = new TokenReplacer();
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}
	
	/**
	 * Prints only the header messages, under the label fileLevelMessages, and leaves out the
	 * footer messages and the line counts.
	 */
	@Override
	public String toString() {
		return new StringBuilder(MatterBudgetFileStatistics.class.getSimpleName()).append(" [")
				.append("importFilePath").append("=").append(importFilePath)
				.append(", ").append("fileLevelMessages").append("=").append(fileLevelHeaderMessages)
				.append(", ").append("importedRecords").append("=").append(importedRecords)
				.append(", ").append("failureRecords").append("=").append(failureRecords)
				.append("]")
				.toString();
	}
}
