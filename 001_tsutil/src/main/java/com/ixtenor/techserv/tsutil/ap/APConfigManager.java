/*
 * Supplies configuration for an integration processor: folder locations read as file parameters, a
 * filename timestamp format with a built-in default, and boolean debug switches read as
 * properties. The constructor registers the parameter definitions with the parameter manager
 * before any lookup. generateFilePath names a file inside a folder by replacing tokens in a
 * template with the configured timestamp format. validate runs the base checks and resolves each
 * folder, reporting all failures together.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.DateTimeTokenReplacer;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.RuleErrorList;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.util.Date;

public abstract class APConfigManager extends BaseConfigurationMgr {
    /**
     * Built in the constructor and returned by getParameters, so callers see the same definitions
     * that were registered.
     */
    protected APParameterDefinitions params;

    private static final String timestampFormatFilenamesProperty = "TimestampFormat.Filenames";
    private static final String debugSkipInvoiceExportProperty = "Debug.SkipInvoiceExport";
    private static final String debugDontMarkInvoicesAsExportedProperty = "Debug.DontMarkInvoicesAsExported";
    private static final String debugSkipPaymentImportProperty = "Debug.SkipPaymentImport";

    private String requiredProperties[] = { };
    protected APIntegrationProcessor ap;

    public APConfigManager(APIntegrationProcessor ap) throws RuleError {
        this.ap = ap;
        // Must exist before registration below, which reads its optional parameter list.
        params = new APParameterDefinitions();

        propMgr.registerRequiredProperties(requiredProperties);
        paramMgr.registerOptionalParameters(params.optionalParameters());
    }

    public ParameterCollection getParameters() {
        return params;
    }

    public File exportFolder() throws Exception {
        return paramMgr.getFileParameter(APParameterDefinitions.exportFolderParamTag, 10);
    }

    public File importFolder() throws Exception {
        return paramMgr.getFileParameter(APParameterDefinitions.importFolderParamTag, 6);
    }

    public File importArchiveFolder() throws Exception {
        return paramMgr.getFileParameter(APParameterDefinitions.importArchiveFolderParamTag, 10);
    }

    public File logFolder() throws Exception {
        return paramMgr.getFileParameter(APParameterDefinitions.logFolderParamTag, 10);
    }

    public String timestampFormatFilenames() {
        String retValue = propMgr.getStringProperty(timestampFormatFilenamesProperty);
        // An unset or empty property falls back to defaultTimestampFormatFilenames, which a
        // subclass may override.
        if (Util.isEmpty(retValue)) {
            retValue = defaultTimestampFormatFilenames();
        }
        return retValue;
    }

    public boolean debugSkipInvoiceExport() throws Exception {
        return propMgr.getBooleanProperty(debugSkipInvoiceExportProperty);
    }

    public boolean debugSkipPaymentImport() throws Exception {
        return propMgr.getBooleanProperty(debugSkipPaymentImportProperty);
    }

    public boolean debugDontMarkInvoicesAsExported() throws Exception {
        return propMgr.getBooleanProperty(debugDontMarkInvoicesAsExportedProperty);
    }

    public String defaultTimestampFormatFilenames() {
        return "yyyyMMddHHmmss";
    }

    protected File generateFilePath(File folder, String template, Date date) throws Exception {
        File retValue = null;

        String _methodName = "generateFilePath";
        Log.beginLibTrace(_methodName);
        try {
            // A new replacer on each call picks up the current timestamp format property.
            DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
            tr.setTimeStampFormat(timestampFormatFilenames());
            retValue = new File(folder, tr.replaceTokens(template, date));
        } finally {
            // Also runs on failure, closing the trace with null because retValue was never
            // assigned.
            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    @Override
    public void validate() throws Exception {
        // Errors are collected rather than thrown at once, so one run reports the base checks and
        // every folder problem together.
        RuleErrorList errors = new RuleErrorList();
        try {
            super.validate();
        } catch (Exception e) {
            errors.addError(e);
        }

        try {
            // Called only to resolve the parameter; the returned File is discarded.
            exportFolder();
        } catch (Exception e) {
            errors.addError(e);
        }
        try {
            importFolder();
        } catch (Exception e) {
            errors.addError(e);
        }
        try {
            importArchiveFolder();
        } catch (Exception e) {
            errors.addError(e);
        }
        try {
            logFolder();
        } catch (Exception e) {
            errors.addError(e);
        }
        if (errors.failed()) {
            // The list itself is thrown, carrying every collected error; nothing is thrown when
            // all checks pass.
            throw errors;
        }
    }
}
