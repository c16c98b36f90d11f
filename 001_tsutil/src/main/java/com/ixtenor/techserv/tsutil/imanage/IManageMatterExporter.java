/*
 * Drives one export run. It fetches matters from the database manager and, for each one, builds up
 * to two records, matter-creation and workspace-creation, each turned on by configuration. The
 * records are written to export files that are opened once per run. A matter counts as a success
 * only if every record built for it is free of errors; its details then go to the log manager, and
 * its ID is kept for marking. onComplete closes the files, stamps each kept ID with the run date
 * in the database, and finalizes and mails the logs.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class IManageMatterExporter<W extends IManageExportFileWriter, R extends IManageExportRecord> {
	private W matterCreationWriter;
	private W workspaceCreationWriter;
	
	/**
	 * IDs of matters written successfully, to be marked as sent after the files close; cleared
	 * when closing fails, so nothing gets marked.
	 */
	private Collection exportedMatterIds;
	private IManageExportStatistics exportStatistics;
	
	
	/**
	 * RuleConfigurationError propagates. Any other failure, such as in retrieving matters or
	 * opening files, is logged and counted as one failure, and onComplete runs in every case.
	 * Export files are opened only when at least one matter is found.
	 */
	public void run() throws Exception {
		Log.beginLibTrace();
		try {
			onBegin();
			
			Collection matters = dbMgr().retrieveMattersForExport();
			if (Util.isEmpty(matters) == false) {
				openExportFiles();
				
				// One-based counter used only for the progress message, e.g. "Exporting matter
				// 2/5".
				int i = 1;
				for (Object obj : matters) {
					IManageMatterInfo matterInfo = (IManageMatterInfo)obj;
					Log.debug("Exporting matter " + i++ + "/" + matters.size() + ": " + matterInfo);
					exportMatter(matterInfo);
				}
			}
			else {
				Log.debug("No matters found for export...");
			}
			
		}
		catch (RuleConfigurationError e)
        {
            throw e;
        }
        catch (Throwable e) {
			logFileMgr().logError(Util.unwrapException(e));
			getExportStatistics().incFailureCount();
		}
		finally {
			onComplete();
			Log.endLibTrace();
		}
	}
	
	/**
	 * Failures are confined to this matter: any throwable is logged and counted as a failure and
	 * never rethrown, so the loop in run moves on to the next matter.
	 */
	public void exportMatter(IManageMatterInfo matterInfo) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(matterInfo, "Matter Info");
			
			// Create our records (if applicable) for this matter...
			// 
			R mcr = null;	// Matter-Creation Record
			R wcr = null;	// Workspace-Creation Record
			// Both records are built before anything is written, so an error in either one keeps
			// both out of the files.
			boolean recordsAreValid = true;
			
			if (createMatterCreationExportFile()) {
				mcr = (R)factory().createMatterCreationRecord(matterInfo);
				if (mcr.hasErrors()) {
					recordsAreValid = false;
				}
			}
			
			if (createWorkspaceCreationExportFile()) {
				wcr = (R)factory().createWorkspaceCreationRecord(matterInfo);
				if (wcr.hasErrors()) {
					recordsAreValid = false;
				}
			}
			
			// If all our [applicable] records are valid, write them out.
			//
			if (recordsAreValid) {
				if (mcr != null) {
					mcr.writeRecord(getMatterCreationWriter());
				}
				
				if (wcr != null) {
					getWorkspaceCreationWriter().write(wcr);
				}
				
				// With the debug setting on, the matter is still written and counted, but its ID
				// is not kept, so it is not marked as sent.
				if (!debugDontSetSentToImanageDate()) {
					getExportedMatterIds().add(matterInfo.getMatterId());
				}
				logFileMgr().addExportDetail(matterInfo);
				
				getExportStatistics().incSuccessCount();
			}
			else {
				// Errors are logged for each record that was built, whichever one failed.
				if (mcr != null) {
					logFileMgr().logError(mcr.getErrors());
				}
				
				if (wcr != null) {
					logFileMgr().logError(wcr.getErrors());
				}
					
				getExportStatistics().incFailureCount();
			}
		}
		catch (Throwable e) {
			logFileMgr().logError(Util.unwrapException(e));
			getExportStatistics().incFailureCount();
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	
	public IManageExportStatistics getExportStatistics() {
		if (exportStatistics == null) {
			exportStatistics = factory().createExportStatistics();
		}
		return exportStatistics;
	}
	
	public String message(String msgName, BaseTokenReplacer tr) throws RuleConfigurationError, Exception {
		return configMgr().message(msgName, tr);
	}
	
	public String message(String msgName) throws RuleConfigurationError, Exception {
		return message(msgName, null);
	}
	
	public boolean createMatterCreationExportFile() {
		return configMgr().createMatterCreationExportFile();
	}
	
	public boolean createWorkspaceCreationExportFile() {
		return configMgr().createWorkspaceCreationExportFile();
	}
	
	
	/**
	 * Dropping the statistics makes the next getExportStatistics call create a fresh set, so
	 * counts do not carry over between runs.
	 */
	protected void onBegin() {
		Log.beginLibTrace();
		try {
			resetExportStatistics();
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * For each enabled file type a writer is created, stored, then opened; because it is stored
	 * before open, closeExportFiles still sees the writer if opening fails.
	 */
	protected void openExportFiles() throws RuleConfigurationError, Exception {
		Log.beginLibTrace();
		try {
			if (createMatterCreationExportFile()) {
				W writer = (W)factory().createMatterCreationFileWriter();
				setMatterCreationWriter(writer);
				
				File path = configMgr().matterCreationFilePath();
				writer.open(path);
			}
			
			if (createWorkspaceCreationExportFile()) {
				W writer = (W)factory().createWorkspaceCreationFileWriter();
				setWorkspaceCreationWriter(writer);
				
				File path = configMgr().workspaceCreationFilePath();
				writer.open(path);
			}
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * Closing comes before marking because a close failure clears the kept IDs. Logs are finalized
	 * last so they include the whole run's statistics. RuleConfigurationError propagates; other
	 * failures are written to the run log.
	 */
	protected void onComplete() throws Exception {
		Log.beginLibTrace();
		try {
			closeExportFiles();
			
	        markExportedMatters();
			
			logFileMgr().finalizeLogs();
		}
        catch (RuleConfigurationError e)
        {
            throw e;
        }
        catch (Exception e) {
			logFileMgr().logError(Util.unwrapException(e));
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	/**
	 * Marking happens only when a date-sent field ID is configured. A configuration error for one
	 * matter stops the loop and propagates, while any other failure is logged and the remaining
	 * matters are still marked.
	 */
	protected void markExportedMatters() throws RuleConfigurationError, Exception {
		Log.beginLibTrace();
		try {
	        if (configMgr().dateSentToIManageUfpId() != null) {
		        Collection<Integer> idList = getExportedMatterIds();
		        Log.debug("Marking " + idList.size() + " matter(s) as Sent to iManage...");
		        
		        for (Integer matterId : idList) {
		        	try {
		        		markExportedMatter(matterId);
		        	}
		        	catch (RuleConfigurationError e) {
		        		throw e;
		        	}
		        	catch (Exception e) {
		        		logFileMgr().logError(Util.unwrapException(e));
		        	}
		        }
			}
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	protected void markExportedMatter(Integer matterId) throws RuleConfigurationError, Exception {
	    dbMgr().setDateSentToIManage(matterId, configMgr().runDate());
	}
	
	/**
	 * A failure closing the matter-creation writer, or any failure in the outer block, is logged
	 * and empties the kept IDs, so no matter from this run is marked as sent.
	 */
	protected void closeExportFiles() {
		Log.beginLibTrace();
		try {
			Log.debug("Closing export files...");
			
			if (getMatterCreationWriter() != null) {
				try {
					getMatterCreationWriter().close();
				}
				catch (Exception e) {
					Log.exception(e);
					getExportedMatterIds().clear();
				}
			}
			
			if (getWorkspaceCreationWriter() != null) {
				getWorkspaceCreationWriter().close();
			}
		}
		catch (Exception e) {
			Log.exception(e);
			getExportedMatterIds().clear();
		}
		finally {
			Log.endLibTrace();
		}
	}
	
	protected IManageConfigurationMgr configMgr() {
		return IManageUtil.configMgr();
	}
	
	protected IManageLogFileManager logFileMgr() throws Exception {
		return IManageUtil.logFileMgr();
	}

	protected IManageDbMgr dbMgr() throws Exception {
        return IManageUtil.dbMgr();
    }

    /**
     * The factory is looked up from configuration on each call rather than cached.
     */
    protected IManageObjectFactory factory() {
		return configMgr().getFactory();
	}
	
	protected void resetExportStatistics() {
		exportStatistics = null;
	}
	
	protected IManageExportFileWriter getMatterCreationWriter() {
		return matterCreationWriter;
	}
	
	protected void setMatterCreationWriter(W writer) {
		matterCreationWriter = writer;
	}
	
	protected IManageExportFileWriter getWorkspaceCreationWriter() {
		return workspaceCreationWriter;
	}
	
	protected void setWorkspaceCreationWriter(W writer) {
		workspaceCreationWriter = writer;
	}
	
	public Boolean debugDontSetSentToImanageDate() throws RuleConfigurationError {
	    return configMgr().debugDontSetSentToImanageDate();
	}
	
	/**
	 * Created on first use; go through this getter, since the field may be null.
	 */
	protected Collection<Integer> getExportedMatterIds() {
	    if (exportedMatterIds == null) {
	        exportedMatterIds = new ArrayList<Integer>();
	    }
	    return exportedMatterIds;
	}
	
}
