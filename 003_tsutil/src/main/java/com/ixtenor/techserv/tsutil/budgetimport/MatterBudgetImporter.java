/*
 * Runs a budget import over a folder: the base directory processor picks the files, and each one
 * goes to a fresh reader built by the subclass. For each file it adds a statistics entry, wires
 * the reader to that entry, the file and this importer, runs it, then closes and drops it. Errors
 * from any file are written to the log file manager and reported as a false result.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.BaseDirectoryProcessor;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;

public abstract class MatterBudgetImporter extends BaseDirectoryProcessor {

    private MatterBudgetFileReader reader;
    private MatterBudgetImportStatistics statistics;

    public MatterBudgetImporter(File dataFolder, File archiveFolder, Object filterForFiles) {
        this.setDirectoryPath(dataFolder);
        this.setArchivePath(archiveFolder);
        this.setFilterForFiles(filterForFiles);
    }

    @Override
    protected File[] preprocessFileList(File[] files) {
        File[] retValue = super.preprocessFileList(files);

        // Records how many files remain after base filtering, so keeping 4 files gives
        // ImportFileCount 4.
        this.getStatistics().setImportFileCount(retValue.length);
        return retValue;
    }

    @Override
    public boolean processFile(File dataFile) {
        boolean retValue = false;

        Log.beginLibTrace(dataFile);
        try {
            retValue = this.createReader(dataFile).processFile();
        } catch (Throwable e) {
            this.logFileMgr().exception(e);
        } finally {
            Log.endLibTrace(retValue);
            // Closing and clearing the reader here lets the next file get its own reader and
            // statistics entry; otherwise createReader would return the previous file's reader.
            this.closeReader();
        }
        return retValue;
    }

    protected abstract MatterBudgetFileReader createReader();

    /**
     * Builds and wires a reader only when none is held; while one is held, the given file is
     * ignored and the held reader is returned.
     */
    protected MatterBudgetFileReader createReader(File dataFile) {
        if (this.reader == null) {
            this.reader = this.createReader();

            MatterBudgetFileStatistics stats = this.getStatistics().addNewFileStatistics(dataFile);
            this.reader.setFileStatistics(stats);

            this.reader.setFilePath(dataFile);
            this.reader.setImporter(this);
        }

        return this.reader;
    }

    protected MatterBudgetFileReader getReader() {
        return reader;
    }

    protected void closeReader() {
        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }
    }

    /**
     * Empty messages are dropped rather than added.
     */
    public void addProcessLevelHeaderMessage(String message) {
        if (!Util.isEmpty(message)) {
            this.getStatistics().getProcessLevelHeaderMessages().add(message);
        }
    }

    public void addProcessLevelFooterMessage(String message) {
        if (!Util.isEmpty(message)) {
            this.getStatistics().getProcessLevelFooterMessages().add(message);
        }
    }

    protected MatterBudgetConfigurationMgr configMgr() {
        return (MatterBudgetConfigurationMgr) Util.getConfigurationMgr();
    }

    protected MatterBudgetLogFileMgr logFileMgr() {
        return this.configMgr().logFileMgr();
    }

    protected MatterBudgetImportStatistics getStatistics() {
        if (this.statistics == null) {
            this.statistics = new MatterBudgetImportStatistics();
        }
        return this.statistics;
    }
}
