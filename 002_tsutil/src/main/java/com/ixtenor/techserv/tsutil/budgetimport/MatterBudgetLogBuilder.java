/*
 * Renders MatterBudgetImportStatistics as text. It takes section lines from configuration
 * properties named by a prefix plus a two-digit index, replaces tokens in them and appends any
 * collected messages. One token replacer is shared: the process-level replacer is primary, and
 * each file's and each record's replacers are registered as helpers while their section is written
 * and then removed. Indentation and blank-line tracking are instance state carried across
 * sections.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class MatterBudgetLogBuilder {

	public MatterBudgetLogBuilder() {
		super();
	}

	public static final int defaultTabWidth = 2;
	/**
	 * These prefixes select property names. For example, FileHeader becomes FileHeader01,
	 * FileHeader02, and so on up to FileHeader99.
	 */
	public String logHeaderPropertyPrefix = "LogHeader";
	public String logFooterPropertyPrefix = "LogFooter";
	public String fileHeaderPropertyPrefix = "FileHeader";
	public String fileFooterPropertyPrefix = "FileFooter";
	public String successHeaderPropertyPrefix = "SuccessHeader";
	public String successDetailPropertyPrefix = "SuccessDetail";
	public String successFooterPropertyPrefix = "SuccessFooter";
	public String errorHeaderPropertyPrefix = "ErrorHeader";
	public String errorDetailPropertyPrefix = "ErrorDetail";
	public String errorFooterPropertyPrefix = "ErrorFooter";

	/**
	 * This state persists between calls. buildLog creates a new sb each time but leaves the indent
	 * level, the replacer and lastLineWasBlank as the previous call left them.
	 */
	protected int tabWidth = defaultTabWidth;
	protected BaseTokenReplacer tokenReplacer;
	protected int currentIndentLevel;
	protected boolean lastLineWasBlank;
	protected boolean showElements;
	protected StringBuilder sb;

	/**
	 * With null statistics the result is an empty string. Record sections are indented one level
	 * deeper than their file header.
	 */
	public String buildLog(MatterBudgetImportStatistics statistics) { 
		Log.beginLibTrace();
		try {
			sb = new StringBuilder();
			if (statistics != null) {
				BaseTokenReplacer procReplacer = statistics.getTokenReplacer();
				setTokenReplacer(procReplacer);
				writeSection(getLogHeaderPropertyPrefix(), statistics.getProcessLevelHeaderMessages());

				Collection<MatterBudgetFileStatistics> filesStats = statistics.getFileStatistics();
				for (MatterBudgetFileStatistics fileStats : filesStats) {
					BaseTokenReplacer fileReplacer = fileStats.getTokenReplacer();
					registerHelper(fileReplacer);
					// This file's header is written while its helper is registered, so file tokens
					// such as FileName are already available.
					writeSection(getFileHeaderPropertyPrefix(), fileStats.getFileLevelHeaderMessages(), true);
					Collection<MatterBudgetRecord> importedRecords = fileStats.getImportedRecords();
					Collection<MatterBudgetRecord> failureRecords = fileStats.getFailureRecords();
					// The file footer is written only inside this branch, so a file with no
					// imported and no failed records gets a header but no footer.
					if (!Util.isEmpty(importedRecords) || !Util.isEmpty(failureRecords)) {
						incCurrentIndentLevel();
						if (!(Util.isEmpty(importedRecords))) {
							writeSection(getSuccessHeaderPropertyPrefix(), null, true);
							for (MatterBudgetRecord rec : importedRecords) {
								BaseTokenReplacer recReplacer = rec.getTokenReplacer();
								registerHelper(recReplacer);
								writeSection(getSuccessDetailPropertyPrefix(), rec.getStatusMessages(), true);
								unregisterHelper(recReplacer);
							}
							writeSection(getSuccessFooterPropertyPrefix(), null);
						}
						if (!(Util.isEmpty(failureRecords))) {
							writeSection(getErrorHeaderPropertyPrefix(), null, true);
							for (MatterBudgetRecord rec : failureRecords) {
								BaseTokenReplacer recReplacer = rec.getTokenReplacer();
								registerHelper(recReplacer);
								writeSection(getErrorDetailPropertyPrefix(), rec.getStatusMessages(), true);
								unregisterHelper(recReplacer);
							}
							writeSection(getErrorFooterPropertyPrefix(), null);
						}
						decCurrentIndentLevel();
						writeSection(getFileFooterPropertyPrefix(), fileStats.getFileLevelFooterMessages());
					}
					unregisterHelper(fileReplacer);
				}

				writeSection(getLogFooterPropertyPrefix(), statistics.getProcessLevelFooterMessages());
			}
		} finally {
			// Logs the text even when an exception escapes. sb is never null here because it is
			// assigned first.
			Log.endLibTrace(sb.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Empty text is dropped. This is why blank lines are written as a single space rather than an
	 * empty string.
	 */
	protected void appendToLog(String text) {
		if (!Util.isEmpty(text)) {
			sb.append(text);
			sb.append(Util.newLine());
		}
	}

	protected void writeSection(String propertyPrefix, Collection<String> messages) {
		writeSection(propertyPrefix, messages, false);
	}
		
	/**
	 * Reads indexed properties from 01 upward and stops at the first missing one. For example, if
	 * ErrorDetail01 and ErrorDetail02 exist but ErrorDetail03 does not, two lines are written and
	 * ErrorDetail04 is never checked. The indent is taken once, before any line is written.
	 */
	protected void writeSection(String propertyPrefix, Collection<String> messages, boolean blankLineBefore) {
			
		final int maxIndex = 99;
		
		String prefix = getIndentString();
		DecimalFormat fmt = new DecimalFormat("00");
		
		for (int i = 1; i <= maxIndex; i++) {
			String propertyName = propertyPrefix + fmt.format(i);
			if (!configMgr().propertyExists(propertyName)) {
				break;
			} else {
				try {
						// At most one break is added, before the first configured line, and only
						// when the previous line was not blank. With no properties at all, no
						// break is written even if messages follow.
						if (blankLineBefore && !lastLineWasBlank()) {
							String lineText = " ";
							if (showElements()) {
								lineText = "[Section Break]";
							}
							appendToLog(lineText);
							setLastLineWasBlank(true);
							blankLineBefore = false; // Only before section, not elements
						}
						String msg = configMgr().getStringProperty(propertyName);
						if (getTokenReplacer() != null) {
							msg = getTokenReplacer().replaceTokens(msg);
						}
						String lineText;
						// A line that is empty after token replacement becomes a blank line and
						// marks the last line as blank, which suppresses the next section break.
						if (!(Util.isEmpty(msg.trim()))) {
							lineText = prefix + msg;
							setLastLineWasBlank(false);
						} else {
							lineText = " ";
							setLastLineWasBlank(true);
						}
						if (showElements()) {
							lineText = "[" + propertyName + "] " + lineText;
						}
						appendToLog(lineText);
				} catch (Exception e) {
					Log.exception(e);
				}
			}
		}

		// Messages come after the configured lines and use the same indent. Messages that are
		// empty after replacement are skipped, and any written message clears the blank-line flag.
		if (!Util.isEmpty(messages)) {
			for (String msg : messages) {
				if (getTokenReplacer() != null) {
					msg = getTokenReplacer().replaceTokens(msg);
				}
				if (!(Util.isEmpty(msg))) {
					String lineText = prefix + msg;
					lastLineWasBlank = false;
					if (showElements()) {
						lineText = "[" + propertyPrefix + "-msg] " + lineText;
					}
					appendToLog(lineText);
				}
			}				
		}
	}

	/**
	 * The first helper becomes the primary replacer when none is set, for example when the
	 * process-level replacer came back null.
	 */
	protected void registerHelper(BaseTokenReplacer helper) {
		if (helper != null) {
			if (getTokenReplacer() != null) {
				getTokenReplacer().registerHelper(helper);
			} else {
				setTokenReplacer(helper);
			}
		}
	}
	
	/**
	 * When the helper is itself the primary replacer, the primary is cleared. Otherwise it is only
	 * detached from the primary.
	 */
	protected void unregisterHelper(BaseTokenReplacer helper) {
		if (helper != null) {
			if (getTokenReplacer() != null) {
				if (getTokenReplacer() == helper) {
					setTokenReplacer(null);
				} else {
					getTokenReplacer().unregisterHelper(helper);
				}
			}
		}
	}
	
	/**
	 * The width is tabWidth times the indent level. For example, 2 × 1 gives two spaces and level
	 * 0 gives none. A negative product throws NegativeArraySizeException.
	 */
	protected String getIndentString() {
		char[] tmp = new char[getTabWidth() * getCurrentIndentLevel()];
		Arrays.fill(tmp, ' ');
		String retValue = new String(tmp);
		return retValue;
	}
	
	/**
	 * Dates and Integers use typed puts, and other non-null values are stored through toString().
	 * Null values, empty tokens and a missing replacer are skipped, and failures are only logged.
	 */
	protected void putValue(String token, Object value) {
		try {
			if (!Util.isEmpty(token)) {
				BaseTokenReplacer tr = getTokenReplacer();
				if (tr != null) {
					if (value instanceof Date) {
						tr.putDateValue(token, (Date) value);
					} else if (value instanceof Integer) {
						tr.putIntegerValue(token, (Integer) value);
					} else {
						if (value != null) {
							tr.putStringValue(token, value.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	protected boolean showElements() {
		return showElements;
	}

	protected void setShowElements(boolean showElements) {
		this.showElements = showElements;
	}

	protected int getTabWidth() {
		return tabWidth;
	}

	protected int getCurrentIndentLevel() {
		return currentIndentLevel;
	}

	protected void setCurrentIndentLevel(int indentLevel) {
		this.currentIndentLevel = indentLevel;
	}

	/**
	 * Post-increment: returns the level before the change, so the caller sees the old value.
	 */
	protected int incCurrentIndentLevel() {
		return currentIndentLevel++;
	}

	protected int decCurrentIndentLevel() {
		return currentIndentLevel--;
	}

	protected void setTabWidth(int tabWidth) {
		this.tabWidth = tabWidth;
	}

	protected BaseTokenReplacer getTokenReplacer() {
		return tokenReplacer;
	}

	protected void setTokenReplacer(BaseTokenReplacer tokenReplacer) {
		this.tokenReplacer = tokenReplacer;
	}

	protected MatterBudgetConfigurationMgr configMgr() {
		return (MatterBudgetConfigurationMgr)Util.getConfigurationMgr();
	}

	protected String getLogHeaderPropertyPrefix() {
		return logHeaderPropertyPrefix;
	}

	protected String getFileHeaderPropertyPrefix() {
		return fileHeaderPropertyPrefix;
	}

	protected String getSuccessHeaderPropertyPrefix() {
		return successHeaderPropertyPrefix;
	}

	protected String getSuccessDetailPropertyPrefix() {
		return successDetailPropertyPrefix;
	}

	protected String getSuccessFooterPropertyPrefix() {
		return successFooterPropertyPrefix;
	}

	protected String getErrorHeaderPropertyPrefix() {
		return errorHeaderPropertyPrefix;
	}

	protected String getErrorDetailPropertyPrefix() {
		return errorDetailPropertyPrefix;
	}

	protected String getErrorFooterPropertyPrefix() {
		return errorFooterPropertyPrefix;
	}

	protected String getFileFooterPropertyPrefix() {
		return fileFooterPropertyPrefix;
	}

	protected String getLogFooterPropertyPrefix() {
		return logFooterPropertyPrefix;
	}

	protected boolean lastLineWasBlank() {
		return lastLineWasBlank;
	}

	protected void setLastLineWasBlank(boolean lastLineWasBlank) {
		this.lastLineWasBlank = lastLineWasBlank;
	}
}
