package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogFileManagerBase;
import com.ixtenor.techserv.tsutil.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The log-file manager is responsible for creating and accessing all log files maintained during
 * the life of the integration. Because the names and numbers of log files is likely to vary
 * from integration to integration, this class uses a log-alias, or name, by which each log is
 * identified. It does not matter what the format of these aliases is, but they should
 * correspond to log parameter names, including case sensitivity.<br>
 * <p>
 * An alias prefixed with 'default' is the base log for the appropriate operation. For instance,
 * the default success log is used to log anything that takes place successfully, unless it is
 * overridden by another alias.
 * 
 */
public abstract class APLogFileManager extends LogFileManagerBase {
	protected APIntegrationProcessor ap;
	protected List<String> exportDetails;
	protected List<String> importDetails;
	
	public APLogFileManager(APIntegrationProcessor ap) {
		this.ap = ap;
	}
	
	protected abstract String defaultSuccessLogAlias();
	protected abstract String defaultFailureLogAlias();
	/**
	 * These are optional overrides; returning null routes to the matching default alias.
	 */
	protected String exportSuccessLogAlias() {return null;}
	protected String exportFailureLogAlias() {return null;}
	protected String importSuccessLogAlias() {return null;}
	protected String importFailureLogAlias() {return null;}

	public void info(Object obj) {
		try {
			append(defaultSuccessLogAlias(), obj);
		} catch(Throwable e) {
			Log.exception(e);
		}
	}
	
	public void error(Object obj) {
		try {
			append(defaultFailureLogAlias(), obj);
		} catch(Throwable e) {
			Log.exception(e);
		}
	}

	/**
	 * Null is ignored. The exception is unwrapped before it goes to both the trace log and the
	 * default failure log.
	 */
	public void exception(Throwable e) {
		try {
			if(e != null) {
				e = Util.unwrapException(e);
				Log.exception(e);
				error(e);
			}
		} catch(Exception ee) {
			Log.exception(ee);
		}
	}

	public void logImportSuccess(Object obj) {
		append(getAliasToUse(importSuccessLogAlias(), defaultSuccessLogAlias()), obj);
	}
	
	public void logImportError(Object obj) {
		append(getAliasToUse(importFailureLogAlias(), defaultFailureLogAlias()), obj);
	}
	
	public void logExportSuccess(Object obj) {
		append(getAliasToUse(exportSuccessLogAlias(), defaultSuccessLogAlias()), obj);
	}
	
	public void logExportError(Object obj) {
		append(getAliasToUse(exportFailureLogAlias(), defaultFailureLogAlias()), obj);
	}
	
	/**
	 * Only aliases that isManagedLog() accepts are written; any other alias is dropped. Every
	 * Throwable is caught, so logging never interrupts processing.
	 */
	protected void append(String alias, Object obj) {
		try {
			if(isManagedLog(alias)) {
				appendToLog(alias, obj);
			}
		} catch(Throwable e) {
			Log.exception(e);
		}
	}
	
	public void addExportDetail(String line) {
		addDetail(getExportDetails(), line);
	}
	
	public void addImportDetail(String line) {
		addDetail(getImportDetails(), line);
	}
	
	/**
	 * Empty lines are dropped, and kept lines are also echoed to the debug log.
	 */
	private void addDetail(List<String> details, String line) {
		if(!Util.isEmpty(line)) {
			details.add(line);
			Log.debug(line);
		}
	}
	
	public List<String> getExportDetails() {
		if(exportDetails == null) {exportDetails = new ArrayList<String>();}
		return exportDetails;
	}
	
	public List<String> getImportDetails() {
		if(importDetails == null) {importDetails = new ArrayList<String>();}
		return importDetails;
	}
	
	public void logExportDetails() {
		logDetails(getAliasToUse(exportSuccessLogAlias(), defaultSuccessLogAlias()), getExportDetails());
	}
	
	public void logImportDetails() {
		logDetails(getAliasToUse(importSuccessLogAlias(), defaultSuccessLogAlias()), getImportDetails());
	}
	
	/**
	 * A null or empty specific alias falls back to the default. For example,
	 * exportFailureLogAlias() returning null sends export errors to defaultFailureLogAlias().
	 */
	protected String getAliasToUse(String primaryAlias, String defaultAlias) {
		return Util.isEmpty(primaryAlias) ? defaultAlias : primaryAlias;
	}
	
	/**
	 * The list is cleared even when the alias is not managed, so lines never carry over to the
	 * next call.
	 */
	protected void logDetails(String alias, List<String> details) {
		if(isManagedLog(alias)) {
			for(String s : details) {
				append(alias, s);
			}
		}
		details.clear();
	}
}
