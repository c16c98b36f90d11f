/*
 * Base for importers that read payment files. execute runs onBegin and then, if processPayments
 * allows, hands the work to a directory processor. The subclass creates that processor through
 * createDirectoryProcessor, and it is built only on first use. The current directory and file are
 * read back from the same processor. Results and errors go to the log file manager's import
 * aliases.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;

import java.io.File;

public abstract class APPaymentImporter<E extends APImportObject> extends APBaseProcessor<E> {

    protected APDirectoryProcessor<E> directoryProcessor;

    abstract protected APDirectoryProcessor<E> createDirectoryProcessor(APPaymentImporter<E> importer) throws Exception;

    abstract protected void onBeginPaymentFile(File file) throws Exception;

    abstract protected boolean morePaymentsExist();

    abstract protected void processNextRecord() throws Exception;

    abstract protected void onEndPaymentFile() throws Exception;

    public APPaymentImporter(APIntegrationProcessor ap) {
        super(ap);
    }

    /**
     * Any throwable is written to the import failure log instead of being rethrown, and onComplete
     * and the end of the trace still run in the finally block.
     */
    protected void execute() throws Exception {
        Log.beginLibTrace();
        try {
            onBegin();
            if (processPayments()) {
                getDirectoryProcessor().processDirectory();
            }
        } catch (Throwable t) {
            logError(t);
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

    protected boolean processPayments() {
        return true;
    }

    /**
     * Creates an APStatistics lazily in the inherited field and returns it cast to that type.
     */
    protected APStatistics getStatistics() {
        if (statistics == null) {
            statistics = new APStatistics();
        }
        return (APStatistics)statistics;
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

    protected APDirectoryProcessor<E> getDirectoryProcessor() throws Exception {
        if (directoryProcessor == null) {
            directoryProcessor = createDirectoryProcessor(this);
        }
        return directoryProcessor;
    }

    protected void setDirectoryProcessor(APDirectoryProcessor<E> directoryProcessor) {
        this.directoryProcessor = directoryProcessor;
    }

}
