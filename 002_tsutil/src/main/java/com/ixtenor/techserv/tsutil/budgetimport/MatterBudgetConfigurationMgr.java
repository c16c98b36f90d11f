/*
 * Declares the configuration contract for the matter budget import. Subclasses supply the import,
 * archive and log folders, the log file base name, the email subject and addresses, the run date
 * and the log file manager. Other classes here reach it by casting Util.getConfigurationMgr() to
 * this type.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;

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
	 * Unlike the other accessors, declares no checked exception. MatterBudgetImportStatistics puts
	 * the value into its RunDate token.
	 */
	public abstract Date getRunDate();
	
	public abstract MatterBudgetLogFileMgr logFileMgr();
}
