/*
 * Collects results across a whole import run: the number of files chosen, process-level header and
 * footer messages, and one MatterBudgetFileStatistics per file processed. The importer owns a
 * single instance. It sets the file count after filtering the folder listing and adds a file entry
 * each time it builds a reader. getTokenReplacer exposes the run date and the file count as named
 * values.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.TokenReplacerProvider;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class MatterBudgetImportStatistics implements TokenReplacerProvider {

    private int importFileCount;
    private Collection<String> processLevelHeaderMessages;
    private Collection<String> processLevelFooterMessages;
    private Collection<MatterBudgetFileStatistics> fileStatistics;

    public Collection<MatterBudgetFileStatistics> getFileStatistics() {
        if (fileStatistics == null) {
            fileStatistics = new ArrayList<>();
        }
        return fileStatistics;
    }

    public Collection<String> getProcessLevelHeaderMessages() {
        if (processLevelHeaderMessages == null) {
            processLevelHeaderMessages = new ArrayList<>();
        }
        return processLevelHeaderMessages;
    }

    public Collection<String> getProcessLevelFooterMessages() {
        if (processLevelFooterMessages == null) {
            processLevelFooterMessages = new ArrayList<>();
        }
        return processLevelFooterMessages;
    }

    /**
     * Creates, stores and returns the entry, so the caller's later updates to it show up in this
     * run's collection.
     */
    public MatterBudgetFileStatistics addNewFileStatistics(File filePath) {
        MatterBudgetFileStatistics stats = new MatterBudgetFileStatistics(filePath);
        this.getFileStatistics().add(stats);
        return stats;
    }

    /**
     * Returns null if building the replacer throws, for example when the configuration manager is
     * not a MatterBudgetConfigurationMgr.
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
     * Casts the shared configuration manager, which fails with ClassCastException if another kind
     * is installed.
     */
    public MatterBudgetConfigurationMgr configMgr() {
        return (MatterBudgetConfigurationMgr) Util.getConfigurationMgr();
    }

    @Override
    public String toString() {
        return new StringBuilder("MatterBudgetImportStatistics [importFileCount=").append(importFileCount).append(", processLevelHeaderMessages=")
                .append(processLevelHeaderMessages).append(", processLevelFooterMessages=").append(processLevelFooterMessages).append(", fileStatistics=")
                .append(fileStatistics).append("]").toString();
    }

    protected int getImportFileCount() {
        return importFileCount;
    }

    protected void setImportFileCount(int importFileCount) {
        this.importFileCount = importFileCount;
    }

    public class TokenReplacer extends BaseTokenReplacer {
        public static final String runDateToken = "RunDate";
        public static final String importFileCountToken = "ImportFileCount";

        private final String[] tokens = {runDateToken, importFileCountToken};

        public TokenReplacer() throws Exception {
            this.registerTokens(this.tokens);
            // The run date comes from configuration rather than from this object, and the file
            // count is the value held when the replacer is built.
            this.putDateValue(runDateToken, MatterBudgetImportStatistics.this.configMgr().getRunDate());
            this.putIntegerValue(importFileCountToken, MatterBudgetImportStatistics.this.getImportFileCount());
        }
    }
}
