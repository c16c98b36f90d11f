/*
 * Writes AP integration messages to log files chosen by alias. info and error use the subclass's
 * default success and failure aliases. The import and export methods use a direction-specific
 * alias when its hook returns a non-empty value, and the default alias otherwise. Detail lines are
 * held in two lists until logExportDetails or logImportDetails writes them out and empties the
 * list. Every write goes through append, which writes only to logs that isManagedLog accepts and
 * reports any throwable to Log instead of propagating it.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.LogFileManagerBase;
import com.ixtenor.techserv.tsutil.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class APLogFileManager extends LogFileManagerBase {

    protected APIntegrationProcessor ap;
    protected List<String> exportDetails = new ArrayList<String>();
    protected List<String> importDetails = new ArrayList<String>();

    abstract protected String defaultSuccessLogAlias();

    abstract protected String defaultFailureLogAlias();

    /**
     * The four direction-specific alias hooks return null here, so unless a subclass overrides
     * them every import and export message falls back to the default aliases.
     */
    protected String exportSuccessLogAlias() {
        return null;
    }

    protected String exportFailureLogAlias() {
        return null;
    }

    protected String importSuccessLogAlias() {
        return null;
    }

    protected String importFailureLogAlias() {
        return null;
    }

    public APLogFileManager(APIntegrationProcessor ap) {
        this.ap = ap;
    }

    public void info(Object obj) {
        try {
            append(defaultSuccessLogAlias(), obj);
        } catch (Throwable t) {
            Log.exception(t);
        }
    }

    public void error(Object obj) {
        try {
            append(defaultFailureLogAlias(), obj);
        } catch (Throwable t) {
            Log.exception(t);
        }
    }

    /**
     * Unwraps the throwable with Util.unwrapException, writes it to the general Log and then to
     * the failure log through error; a null argument does nothing.
     */
    public void exception(Throwable t) {
        try {
            if (t != null) {
                t = Util.unwrapException(t);
                Log.exception(t);
                error(t);
            }
        } catch (Exception e) {
            Log.exception(e);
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

    protected void append(String alias, Object obj) {
        try {
            if (isManagedLog(alias)) {
                appendToLog(alias, obj);
            }
        } catch (Throwable t) {
            Log.exception(t);
        }
    }

    public void addExportDetail(String detail) {
        addDetail(exportDetails, detail);
    }

    public void addImportDetail(String detail) {
        addDetail(importDetails, detail);
    }

    /**
     * Empty details are dropped, and each accepted one is also echoed to the debug log.
     */
    private void addDetail(List<String> details, String detail) {
        if (!Util.isEmpty(detail)) {
            details.add(detail);
            Log.debug(detail);
        }
    }

    /**
     * Returns the list itself, so entries a caller adds to it skip the emptiness check and the
     * debug echo.
     */
    public List<String> getExportDetails() {
        return exportDetails;
    }

    public List<String> getImportDetails() {
        return importDetails;
    }

    public void logExportDetails() {
        logDetails(getAliasToUse(exportSuccessLogAlias(), defaultSuccessLogAlias()), exportDetails);
    }

    public void logImportDetails() {
        logDetails(getAliasToUse(importSuccessLogAlias(), defaultSuccessLogAlias()), importDetails);
    }

    protected String getAliasToUse(String preferredAlias, String fallbackAlias) {
        return Util.isEmpty(preferredAlias) ? fallbackAlias : preferredAlias;
    }

    /**
     * The list is cleared even when the alias is not managed, so those details are discarded
     * rather than carried into the next call.
     */
    protected void logDetails(String alias, List<String> details) {
        if (isManagedLog(alias)) {
            for (String detail : details) {
                append(alias, detail);
            }
        }
        details.clear();
    }

}
