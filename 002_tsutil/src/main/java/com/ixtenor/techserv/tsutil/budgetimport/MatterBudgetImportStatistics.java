/*
 * Top-level result of an import run: one MatterBudgetFileStatistics per file, in the order they
 * were added, plus process-level header and footer messages. MatterBudgetLogBuilder.buildLog walks
 * this object to produce the log text. The inner TokenReplacer supplies the RunDate and
 * ImportFileCount tokens.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.TokenReplacerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class MatterBudgetImportStatistics implements TokenReplacerProvider {

	/**
	 * Only setImportFileCount changes this value, so it is independent of the size of
	 * fileStatistics and stays 0 unless set.
	 */
	private int importFileCount;
	private Collection<String> processLevelHeaderMessages;
	private Collection<String> processLevelFooterMessages;
	private Collection<MatterBudgetFileStatistics> fileStatistics;

	public MatterBudgetImportStatistics() {
		super();
	}

	public Collection<MatterBudgetFileStatistics> getFileStatistics() {
		if (fileStatistics == null) {
			fileStatistics = new ArrayList<MatterBudgetFileStatistics>();
		}
		return fileStatistics;
	}

	public Collection<String> getProcessLevelHeaderMessages() {
		if (processLevelHeaderMessages == null) {
			processLevelHeaderMessages = new ArrayList<String>();
		}
		return processLevelHeaderMessages;
	}

	public Collection<String> getProcessLevelFooterMessages() {
		if (processLevelFooterMessages == null) {
			processLevelFooterMessages = new ArrayList<String>();
		}
		return processLevelFooterMessages;
	}

	/**
	 * Creates the per-file statistics and appends them, so the log lists files in the order this
	 * method is called. The returned object is the one kept in the list.
	 */
	public MatterBudgetFileStatistics addNewFileStatistics(File filePath) {
		MatterBudgetFileStatistics stats = new MatterBudgetFileStatistics(filePath);
		getFileStatistics().add(stats);
		return stats;
	}

	/**
	 * Reads the run date from the configuration manager and the file count from this object at
	 * construction time. Both values are a snapshot.
	 */
	public class TokenReplacer extends BaseTokenReplacer {
		
		public static final String runDateToken = "RunDate";
		public static final String importFileCountToken = "ImportFileCount";
		
		private final String[] tokens = {
				runDateToken
				, importFileCountToken 
		};

		public TokenReplacer() throws Exception {
			super();
			registerTokens(tokens);
			putDateValue(runDateToken, configMgr().getRunDate());
			putIntegerValue(importFileCountToken, getImportFileCount());
		}
		
	}
	
	/**
	 * Returns null when building the replacer fails, for example when configMgr() cannot be cast.
	 * The failure is only logged.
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
	 * The cast throws ClassCastException when the active configuration manager is not a
	 * MatterBudgetConfigurationMgr.
	 */
	public MatterBudgetConfigurationMgr configMgr() {
		return (MatterBudgetConfigurationMgr)Util.getConfigurationMgr();
	}

	@Override
	public String toString() {
		return new StringBuilder(MatterBudgetImportStatistics.class.getSimpleName()).append(" [")
				.append("importFileCount").append("=").append(importFileCount)
				.append(", ").append("processLevelHeaderMessages").append("=").append(processLevelHeaderMessages)
				.append(", ").append("processLevelFooterMessages").append("=").append(processLevelFooterMessages)
				.append(", ").append("fileStatistics").append("=").append(fileStatistics)
				.append("]")
				.toString();
	}

	protected int getImportFileCount() {
		return importFileCount;
	}

	protected void setImportFileCount(int importFileCount) {
		this.importFileCount = importFileCount;
	}
}
