/*
 * Collects the results of importing one file: its path, line and data record counts, header and
 * footer messages, and the records imported or rejected. The importer creates one per file, the
 * reader fills in the counts, and subclasses add records and messages. getTokenReplacer then turns
 * the path and counts into named values for report text.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.TokenReplacerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class MatterBudgetFileStatistics implements TokenReplacerProvider {

    private File importFilePath;
    private int totalLinesInFile;
    private int totalDataRecords;
    private Collection<String> fileLevelHeaderMessages;
    private Collection<String> fileLevelFooterMessages;
    private Collection<MatterBudgetRecord> importedRecords;
    private Collection<MatterBudgetRecord> failureRecords;

    public MatterBudgetFileStatistics(File importFilePath) {
        this.setImportFilePath(importFilePath);
    }

    public File getImportFilePath() {
        return importFilePath;
    }

    /**
     * Each collection getter creates an empty list on first use, so callers never see null and the
     * add methods can append directly.
     */
    public Collection<String> getFileLevelHeaderMessages() {
        if (fileLevelHeaderMessages == null) {
            fileLevelHeaderMessages = new ArrayList<>();
        }
        return fileLevelHeaderMessages;
    }

    public Collection<String> getFileLevelFooterMessages() {
        if (fileLevelFooterMessages == null) {
            fileLevelFooterMessages = new ArrayList<>();
        }
        return fileLevelFooterMessages;
    }

    public Collection<MatterBudgetRecord> getImportedRecords() {
        if (importedRecords == null) {
            importedRecords = new ArrayList<>();
        }
        return importedRecords;
    }

    public Collection<MatterBudgetRecord> getFailureRecords() {
        if (failureRecords == null) {
            failureRecords = new ArrayList<>();
        }
        return failureRecords;
    }

    public void setImportFilePath(File importFilePath) {
        this.importFilePath = importFilePath;
    }

    public void addFileLevelHeaderMessage(String message) {
        this.getFileLevelHeaderMessages().add(message);
    }

    public void addFileLevelFooterMessage(String message) {
        this.getFileLevelFooterMessages().add(message);
    }

    public void addImportedRecord(MatterBudgetRecord record) {
        this.getImportedRecords().add(record);
    }

    public void addFailureRecord(MatterBudgetRecord record) {
        this.getFailureRecords().add(record);
    }

    /**
     * Both totals stay zero unless the reader counted lines in preProcessFile.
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
     * Returns null instead of throwing when building the replacer fails, for example when
     * importFilePath is null and getName cannot be called.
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

    @Override
    public String toString() {
        return new StringBuilder("MatterBudgetFileStatistics [importFilePath=").append(importFilePath).append(", fileLevelMessages=")
                .append(fileLevelHeaderMessages).append(", importedRecords=").append(importedRecords).append(", failureRecords=")
                .append(failureRecords).append("]").toString();
    }

    /**
     * Inner class so it can read the enclosing statistics; values are copied when it is built, so
     * records added afterwards do not change its counts.
     */
    public class TokenReplacer extends BaseTokenReplacer {
        public static final String fileNameToken = "FileName";
        public static final String importedRecordCountToken = "ImportedRecordCount";
        public static final String errorRecordCountToken = "ErrorRecordCount";
        public static final String totalLinesInFileToken = "TotalLinesInFile";
        public static final String totalDataRecordsToken = "TotalDataRecords";

        /**
         * All five tokens are registered before any value is put.
         */
        private final String[] tokens = {fileNameToken, importedRecordCountToken, errorRecordCountToken,
                totalLinesInFileToken, totalDataRecordsToken};

        public TokenReplacer() throws Exception {
            this.registerTokens(this.tokens);
            this.putStringValue(fileNameToken, MatterBudgetFileStatistics.this.getImportFilePath().getName());
            // Counts are list sizes, so three imported records and one failed record give
            // ImportedRecordCount 3 and ErrorRecordCount 1.
            this.putIntegerValue(importedRecordCountToken, MatterBudgetFileStatistics.this.getImportedRecords().size());
            this.putIntegerValue(errorRecordCountToken, MatterBudgetFileStatistics.this.getFailureRecords().size());
            this.putIntegerValue(totalLinesInFileToken, MatterBudgetFileStatistics.this.getTotalLinesInFile());
            this.putIntegerValue(totalDataRecordsToken, MatterBudgetFileStatistics.this.getTotalDataRecords());
        }
    }
}
