/*
 * Reads one delimited budget file record by record, checks each record and hands the good ones to
 * a subclass that creates the matter budgets. Before reading, it copies line counts into the
 * MatterBudgetFileStatistics it was given. Failures from validation, from creation or from the
 * base reader end up in onError with a message, and each created record goes to onSuccess. The
 * importer sets the file path, the statistics and the back-reference before calling processFile().
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.DelimitedFileReader;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;

public abstract class MatterBudgetFileReader<T extends MatterBudgetRecord> extends DelimitedFileReader<T> {

    private MatterBudgetFileStatistics fileStatistics;
    private MatterBudgetImporter importer;

    public MatterBudgetFileReader(Class<T> dataClass) {
        super(dataClass);
    }

    @Override
    public void preProcessFile(File dataFile) throws Exception {
        super.preProcessFile(dataFile);

        MatterBudgetFileStatistics fileStats = getFileStatistics();
        if (fileStats != null) {
            // Counts are copied only when the base reader counted lines; otherwise the statistics
            // keep zero for both totals.
            if (this.countTotalLinesInFile()) {
                fileStats.setTotalLinesInFile(this.getTotalLinesInFile());
                fileStats.setTotalDataRecords(this.getTotalDataLinesInFile());
            }
        }
    }

    @Override
    protected boolean validateRecord(T rec) {
        // Base checks run first, and record-level validation is skipped when they already failed;
        // ignored records pass without being validated.
        boolean retValue = super.validateRecord(rec);
        if (retValue) {
            try {
                if (!ignoreRecord(rec)) {
                    rec.validate();
                }
            } catch (Exception e) {
                // populateError stamps location data onto the error before its message is taken,
                // so the text can carry the file and the line.
                this.onError(rec, Util.getMessage(this.populateError(e)));
                retValue = false;
            }
        }
        return retValue;
    }

    /**
     * Unwraps e to find a MatterBudgetFileError, then sets its file path and, when the current
     * line is positive, its line; the original, still-wrapped exception is what gets returned.
     */
    protected Exception populateError(Exception e) {
        Throwable t = Util.unwrapException(e);
        if (t instanceof MatterBudgetFileError) {
            MatterBudgetFileError mbfe = (MatterBudgetFileError) t;
            mbfe.setFilePath(this.getFilePath());
            int lineNum = this.getCurrLineNum();
            if (lineNum > 0) {
                mbfe.setErrorLine(lineNum);
            }
        }
        return e;
    }

    @Override
    protected boolean processRecord(T rec) {
        boolean retValue = false;

        Log.beginLibTrace();
        try {
            // Ignored records return false without calling either onSuccess or onError.
            if (!ignoreRecord(rec)) {

                this.createMatterBudgets(rec);
                this.onSuccess(rec, null);
                retValue = true;
            }
        } catch (Exception e) {
            this.onError(rec, Util.getMessage(e));
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    protected abstract void createMatterBudgets(T rec) throws Exception;
    protected abstract boolean ignoreRecord(T rec);
    protected abstract void onSuccess(T rec, String message);
    protected abstract void onError(T rec, String message);
    public abstract String getColumnName(int columnIndex);

    @Override
    protected void logError(T rec, Object errorObject) {
        String msg = null;
        if (errorObject instanceof MatterBudgetFileError) {
            MatterBudgetFileError mbfe = (MatterBudgetFileError) errorObject;
            msg = mbfe.getMessage();
        }
        if (errorObject != null) {
            if (Util.isEmpty(msg)) {
                msg = errorObject.toString();
            }
        }

        this.onError(rec, msg);
    }

    protected MatterBudgetImporter getImporter() {
        return this.importer;
    }

    protected void setImporter(MatterBudgetImporter importer) {
        this.importer = importer;
    }

    protected MatterBudgetConfigurationMgr configMgr() {
        return (MatterBudgetConfigurationMgr) Util.getConfigurationMgr();
    }

    protected MatterBudgetLogFileMgr logFileMgr() {
        return this.configMgr().logFileMgr();
    }

    protected MatterBudgetFileStatistics getFileStatistics() {
        return fileStatistics;
    }

    public void setFileStatistics(MatterBudgetFileStatistics fileStatistics) {
        this.fileStatistics = fileStatistics;
    }

    /**
     * Processes the path that the importer stored through setFilePath.
     */
    public boolean processFile() throws Exception {
        return this.processFile(this.getFilePath());
    }
}
