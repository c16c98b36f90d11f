/*
 * Runs a single run log for the matter export and mails it at the end. The constructor turns off
 * filename timestamps and sets mailed logs to HTML, then registers the log under a fixed alias,
 * but only if a filename template is configured. Every setting comes from the configuration
 * manager, reached through IManageUtil. During the export, addExportDetail buffers one formatted
 * line per exported matter, while logSuccess, logError and logException write straight to the log.
 * finalizeLogs then writes the statistics messages, writes the buffered details after a blank
 * line, and mails the log; writing and mailing are skipped when no log was registered.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.FileArchiver;
import com.ixtenor.techserv.tsutil.FileArchiverStandard;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogFileManagerBase;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class IManageLogFileManager extends LogFileManagerBase {
	/**
	 * Alias under which the run log is registered with the base class; every append and the
	 * mailing refer to the log by this name.
	 */
	private String runLogAlias = "runLog";
	
	/**
	 * Set only by createLogs, and only when the filename template is non-empty; while false, the
	 * methods below skip writing to and mailing the log.
	 */
	protected boolean runLogEnabled;
	
	// Each element in this collection is a log entry for a matter that was exported.
	//
	// These entries are added to the log by the logDetails() method. 
	//
	protected Collection<String> exportDetails;
	
	
	// ==== Methods ====
	
	public IManageLogFileManager() throws Exception {
		// Log file names are generated without timestamps.
		//
		disableAllTimestamps();
		
		// Mailed logs are sent as Html.
		//
		setMailLogsAsHtml(true);

		// Runs after the timestamp setting above, so the generated log filename carries no
		// timestamp, and registers the log at once so callers can write to it as soon as the
		// manager exists.
		createLogs();
	}
	
	/**
	 * A null or empty template leaves runLogEnabled false and registers no log. Otherwise the path
	 * is built from the configured log folder and template through the filename token replacer,
	 * and the log is added under runLogAlias with a standard archiver.
	 */
	public void createLogs() throws Exception {
		Log.beginLibTrace();
		try {
			BaseTokenReplacer tokenReplacer = getFilenameGeneratorTokenReplacer();

			File folderPath = logFolder();
			FileArchiver archiver = new FileArchiverStandard();
			
			String runLogFilenameTemplate = logFilenameTemplate();
			if (Util.isEmpty(runLogFilenameTemplate) == false) {
				setRunLogEnabled(true);
				File pathToNewLog = generateLogFilePath(folderPath, runLogFilenameTemplate, null, tokenReplacer);
				addLog(runLogAlias, pathToNewLog, archiver, false);
			}
		}
		finally {
			Log.endLibTrace();
		}
	}
	

	protected BaseTokenReplacer getFilenameGeneratorTokenReplacer() throws Exception {
		return configMgr().getFilenameGeneratorTokenReplacer();
	}
	
	protected File logFolder() throws RuleConfigurationError {
		return configMgr().logFolder();
	}
	
	protected String logFilenameTemplate() throws RuleConfigurationError {
		return configMgr().logFilenameTemplate();
	}
	
	protected String logDetailContent() throws RuleConfigurationError {
		return configMgr().logDetailContent();
	}
	
	protected boolean sendLogAsAttachment() throws RuleConfigurationError {
		return configMgr().sendLogAsAttachment();
	}
	
	protected Set<String> logEmailToAddresses() throws RuleConfigurationError {
		return configMgr().logEmailToAddresses();
	}
	
	protected boolean logSendEmptyLog() throws RuleConfigurationError {
		return configMgr().logSendEmptyLog();
	}
	
	protected File logEmailTemplatePath() throws RuleConfigurationError {
		return configMgr().logEmailTemplatePath();
	}
	
	protected String logEmailSubject() throws RuleConfigurationError {
		return configMgr().logEmailSubject();
	}
	
	protected String logEmailFromAddress() throws RuleConfigurationError {
		return configMgr().logEmailFromAddress();
	}
	
	
	/**
	 * Builds the detail line by filling the matter's tokens into the configured detail template. A
	 * null matter, a disabled log, or an empty result adds nothing. Lines are only buffered here
	 * and reach the file when logDetails runs.
	 */
	public void addExportDetail(IManageMatterInfo matterInfo) throws Exception {
		if (matterInfo != null && runLogEnabled()) {
			String msg = logDetailContent();
			BaseTokenReplacer tr = matterInfo.getTokenReplacer();
			if (tr != null) {
				msg = tr.replaceTokens(msg);
			}
			
			if (Util.isEmpty(msg) == false) {
				getExportDetails().add(msg);
				Log.debug(msg);
			}
		}
	}
	
	/**
	 * Writes one blank separator line, then each buffered detail in the order added, then clears
	 * the buffer so a second call writes nothing more. With an empty buffer not even the blank
	 * line is written.
	 */
	public void logDetails() throws Exception {
		if (runLogEnabled() && getExportDetails().isEmpty() == false) {
			appendBlankLineToLog(runLogAlias);
			for (String detail : getExportDetails()) {
				appendToLog(runLogAlias, detail);
			}
			getExportDetails().clear();
		}
	}
	
	/**
	 * Any failure while appending is sent to the trace log and swallowed, so a logging problem
	 * never stops the caller.
	 */
	public void logSuccess(Object obj) {
		try {
			if (runLogEnabled()) {
				appendToLog(runLogAlias, obj);
			}
		}
		catch (Throwable e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Errors go to the same run log as successes, with no separate marking added here.
	 */
	public void logError(Object obj) {
		logSuccess(obj);
	}
	
	/**
	 * Unwraps the throwable before recording it in both the trace log and the run log; null is
	 * ignored.
	 */
	public void logException(Throwable e) {
		if (e != null) {
			e = Util.unwrapException(e);
			Log.exception(e);
			logError(e);
		}
	}
	
	
	/**
	 * Attachment mode is set even when the run log is disabled. When the log is enabled, the base
	 * class is told to ignore a missing or empty log unless sending empty logs is configured, and
	 * the log is then mailed with the configured recipients, template and subject.
	 */
	public void mailFinalLogs() throws RuleConfigurationError, Exception {
		Log.beginLibTrace();
		try {				
			setMailLogsAsAttachments(sendLogAsAttachment());
			
			if (runLogEnabled()) {
				setIgnoreMissingOrEmptyLogs(logSendEmptyLog() == false);
			
				Set<String> toAddr = logEmailToAddresses();
				File emailTemplate = logEmailTemplatePath();
				String emailSubject = logEmailSubject();
				mailLog(runLogAlias, toAddr, emailTemplate, emailSubject);
			}
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * Without recipients this only writes a debug message. With recipients, a missing From address
	 * raises RuleConfigurationError. A configured template takes precedence, and the subject is
	 * then not passed on; without a template the plain mailer uses the subject.
	 */
	protected void mailLog(String alias, Set<String> toAddr, File template, String subject) throws Exception {
		if (Util.isEmpty(toAddr) == false) {
			String fromAddr = logEmailFromAddress();
			if (Util.isEmpty(fromAddr)) {
				throw new RuleConfigurationError("Email From Address must be specified");
			}
			
			if (template != null) {
				mailLogUsingTemplate(alias, toAddr, fromAddr, template, null);
			}
			else {			
				mailLog(alias, toAddr, fromAddr, subject, null);
			}
		}
		else {
			Log.debug("No To Addresses for log specified. Log cannot be mailed.");
		}
	}
	
	
	/**
	 * Created on first use, so the field may still be null; go through this getter rather than
	 * reading the field.
	 */
	protected Collection<String> getExportDetails() {
		if (exportDetails == null) {
			exportDetails = new ArrayList<String>();
		}
		return exportDetails;
	}
	
	private IManageConfigurationMgr configMgr() {
		return IManageUtil.configMgr();
	}
	
	protected boolean runLogEnabled() {
		return runLogEnabled;
	}
	
	protected void setRunLogEnabled(boolean runLogEnabled) {
		this.runLogEnabled = runLogEnabled;
	}
	
	
	/**
	 * The checks are independent, so one run can log both the failure message and the success
	 * message. Example: 3 successes and 2 failures give a total of 5, so failure stats are logged,
	 * then success stats. A total of 0 logs only the no-matters message. The final all-failed
	 * check writes only a debug line.
	 */
	public void logStatistics() throws RuleConfigurationError, Exception {
		IManageExportStatistics stats = configMgr().matterExporter().getExportStatistics();
		
		int successCnt = stats.getSuccessCount();
		int errorCnt = stats.getFailureCount();
		int totalCnt = successCnt + errorCnt;
		
		if (errorCnt > 0) {
			Log.debug(errorCnt + " error(s) occurred during matter export.");
			logErrorStats();
		}
		
		if (totalCnt == 0) {
			Log.debug("There were no matters to export.");
			logNoMatters();
		}
		
		if (successCnt > 0) {
			Log.debug("Matters successfully exported: " + successCnt);
			logSuccessStats();
		}

		if (totalCnt > 0 && totalCnt == errorCnt) {
			Log.debug("All matters had errors during export.");
		}
	}
	
	protected void logErrorStats() throws RuleConfigurationError, Exception {
		logError(statsMessage(IManageMsg.Message_ExportFailure.name()));
	}
	
	protected void logNoMatters() throws RuleConfigurationError, Exception {
		logSuccess(statsMessage(IManageMsg.Message_NoMattersToExport.name()));
	}
	
	protected void logSuccessStats() throws RuleConfigurationError, Exception {
		logSuccess(statsMessage(IManageMsg.Message_ExportSuccess.name()));
	}
	
	/**
	 * Looks the message up by the enum constant's name and fills it with tokens from the
	 * exporter's current statistics.
	 */
	protected String statsMessage(String msgName) throws RuleConfigurationError, Exception {
		IManageExportStatistics stats = configMgr().matterExporter().getExportStatistics();
		return configMgr().message(msgName, stats.getTokenReplacer());
	}
	
	
	/**
	 * Order matters: statistics are written before the buffered per-matter details, and mailing
	 * comes last, so the mailed log holds both.
	 */
	protected void finalizeLogs() throws Exception {
		Log.debug("Finalizing log files...");
		
		logStatistics();
		logDetails();
		mailFinalLogs();
	}
	
	
}
