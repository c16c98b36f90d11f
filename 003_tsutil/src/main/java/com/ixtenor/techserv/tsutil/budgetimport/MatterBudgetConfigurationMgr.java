/*
 * Declares the settings a budget import run reads: folders for incoming, archived and log files,
 * the log file base name, the e-mail subject, sender and recipients, the run date and the log file
 * manager. A concrete subclass supplies each value, and the reader, importer and statistics
 * classes reach it by casting Util.getConfigurationMgr().
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;

import java.io.File;
import java.util.Date;
import java.util.Set;

public abstract class MatterBudgetConfigurationMgr extends BaseConfigurationMgr {

    public MatterBudgetConfigurationMgr() throws RuleError {
    }

    public abstract File importFolder() throws RuleConfigurationError;
    public abstract File archiveFolder() throws RuleConfigurationError;
    public abstract File logFolder() throws RuleConfigurationError;
    public abstract String logFileBaseName() throws RuleConfigurationError;
    public abstract String emailSubject() throws RuleConfigurationError;
    public abstract Set<String> emailToAddresses() throws RuleConfigurationError;
    public abstract String emailFromAddress() throws RuleConfigurationError;
    /**
     * Unlike the other accessors, this one declares no checked exception;
     * MatterBudgetImportStatistics reads it to fill its RunDate token.
     */
    public abstract Date getRunDate();
    public abstract MatterBudgetLogFileMgr logFileMgr();
}
