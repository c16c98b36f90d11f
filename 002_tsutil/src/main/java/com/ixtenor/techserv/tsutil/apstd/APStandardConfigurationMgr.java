package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.common.AppLogger;
import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.PathStatus;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.scripting.ParameterCollection;

import java.io.File;
import java.util.Date;

/**
 * Standard configuration parameters for export/import utilities. Additional parameters required by a specific implementation can be
 * accessed via {@link #paramMgr()}.
 */
public class APStandardConfigurationMgr extends BaseConfigurationMgr {
    /**
     * Export folder path.
     * 
     * @see #exportFolder()
     */
    @Required
    public static final String[] exportFolderParameter = {"exportPath", "Export Path"};

    /**
     * Exclude Details flag.
     * 
     *  @see #excludeDetails()
     */ 
    @Required
    public static final String[] excludeDetailsParameter = { "excludeDetails", "Exclude Details (Y/N)" };

    /**
     * Exclude Internal flag.
     * 
     *  @see #excludeInternal()
     */ 
    @Required
    public static final String[] excludeInternalParameter = { "excludeInternal", "Exclude Internal (Y/N)" };
    
    /**
     * Import folder path. This is only required when importing.
     * 
     * @see #importFolder()
     */
    @Required
    public static final String[] importFolderParameter = {"importPath", "Import Path"};

    /**
     * Path to the export map XML file. This is only required when exporting.
     * 
     * @see #exportMapFilePath()
     */
    @Optional
    public static final String exportMapFilePathProperty = "ExportMapFilePath";

    /**
     * Path to the import map XML file. This is only required when importing.
     * 
     * @see #importMapFilePath()
     */
    @Optional
    public static final String importMapFilePathProperty = "ImportMapFilePath";
    
    /**
     * These flags decide which parameters and properties validate() treats as required and which
     * as optional.
     */
    private boolean doImport;
    private boolean doExport;
    /**
     * Stays null until runDateTime() is first called, and again after setRunDateTime(null).
     */
    private Date runDateTime;
    
    /**
     * Creates a configuration manager for the export process, the import process, or both.
     */ 
    public APStandardConfigurationMgr(boolean doExport, boolean doImport) throws RuleError {
        // The constructor calls overridable setters, so a subclass override runs before that
        // subclass's own fields are initialized.
        setDoExport(doExport);
        setDoImport(doImport);
    }

    /**
     * Every parameter and property for the chosen directions is registered before super.validate()
     * runs.
     */
    @Override
    public void validate() throws Exception {
        if (doExport()) {
            // When exporting, the map file property becomes required and the export folder is
            // checked here, before the base validation.
            registerRequiredProperty(exportMapFilePathProperty);
            doExportValidations();
        } else {
            // Index 0 of each parameter array is the key and index 1 is the display label. When
            // not exporting, the export parameters are only optional, so an import-only run is not
            // held to them.
            registerOptionalParameter(exportFolderParameter[0]);
            registerOptionalParameter(excludeDetailsParameter[0]);
            registerOptionalParameter(excludeInternalParameter[0]);
        }
        
        if (doImport()) {
            registerRequiredProperty(importMapFilePathProperty);
            doImportValidations();
        } else {
            // When not importing, the import folder is only optional.
            registerOptionalParameter(importFolderParameter[0]);
        }
        
        super.validate();
    }

    /**
     * Default implementation validates the folder, creating if needed. Also makes sure that we can write to the folder location.
     */
    protected void doExportValidations() throws RuleConfigurationError {
        Log.beginLibTrace();
        try {
            File path = exportFolder();
            PathStatus status = Paths.checkAttributes(path, 10);
            // A path that exists but is not a directory is rejected rather than created over.
            if (status.exists() && status.existsCaseSensitive()) {
                if (!path.isDirectory()) {
                    String msg = "Export path is not a folder: " + path;
                    throw new RuleConfigurationError(msg);
                }
            } else {
                Log.info("Export path does not exist and will be created: " + path);
                if (!path.mkdirs()) {
                    String msg = "Unable to create the export folder: " + path;
                    throw new RuleConfigurationError(msg);
                }
            }
            // Writability is checked even for a folder that was just created.
            if (!path.canWrite()) {
                String msg = "Export folder is not writable: " + path;
                throw new RuleConfigurationError(msg);
            }
            Log.debug("Export path validated: " + path);
        } catch (Exception e) {
            Log.exception(e);
            throw new RuleConfigurationError(e);
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Default implementation validates the folder, creating if needed. Also makes sure that we can read from the folder location.
     */
    protected void doImportValidations() throws RuleConfigurationError {
        Log.beginLibTrace();
        try {
            File path = importFolder();
            PathStatus status = Paths.checkAttributes(path, 6);
            if (status.exists() && status.existsCaseSensitive()) {
                if (!path.isDirectory()) {
                    String msg = "Import path is not a folder: " + path;
                    throw new RuleConfigurationError(msg);
                }
            } else {
                // A missing import folder is created as well, so an import run can start with an
                // empty folder.
                Log.info("Import path does not exist and will be created: " + path);
                if (!path.mkdirs()) {
                    String msg = "Unable to create the import folder: " + path;
                    throw new RuleConfigurationError(msg);
                }
            }
            // Readability is checked even for a folder that was just created.
            if (!path.canRead()) {
                String msg = "Import folder is not readable: " + path;
                throw new RuleConfigurationError(msg);
            }
            Log.debug("Import path validated: " + path);
        } catch (Exception e) {
            Log.exception(e);
            throw new RuleConfigurationError(e);
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Utility method to properly create and initialize a {@link ParameterCollection}.
     * 
     * @param params
     * @param doImport
     * @param doExport
     * 
     * @see com.ixtenor.techserv.tsutil.BaseConfigurationMgr#addStandardParameters(ParameterCollection)
     */
    public static ParameterCollection addParameters(ParameterCollection params, boolean doImport, boolean doExport) {
        // A null collection is replaced by a new one, so callers may pass null.
        if (params == null) {
            params = new ParameterCollection();
        }
            
        // The argument order here is import, then export, which is the reverse of the constructor.
        // Only the requested directions declare their parameters.
        if (doImport) {
            Util.addStringParameter(params, importFolderParameter[0], importFolderParameter[1]);
        }
        if (doExport) {
            Util.addStringParameter(params, exportFolderParameter[0], exportFolderParameter[1]);
            Util.addStringParameter(params, excludeDetailsParameter[0], excludeDetailsParameter[1]);
            Util.addStringParameter(params, excludeInternalParameter[0], excludeInternalParameter[1]);
        }
        
        // The standard parameters are always added last, whatever the flags.
        return addStandardParameters(params);
    }
    
    /**
     * Returns the described parameter as a {@link File}. Default implementation does no validation, but simply creates the {@link File}.
     * 
     * @see #importFolderParameter
     */
    @PostActivationValidationMethod
    public File importFolder() throws RuleConfigurationError {
        // No existence check is made here; doImportValidations() does that during validation.
        return paramMgr().getFileParameter(importFolderParameter[0]);
    }
    
    /**
     * Returns the described parameter as a {@link File}. Default implementation does no validation, but simply creates the {@link File}.
     * 
     * @see #exportFolderParameter
     */
    @PostActivationValidationMethod
    public File exportFolder() throws RuleConfigurationError {
        return paramMgr().getFileParameter(exportFolderParameter[0]);
    }
    
    /**
     * Returns the Yes/No flag telling whether invoice details are excluded from the export.
     * 
     * @see #excludeDetailsParameter
     */
    @PostActivationValidationMethod
    public Boolean excludeDetails() throws RuleConfigurationError {
        return Boolean.TRUE.equals(paramMgr().getYesNoParameter(excludeDetailsParameter[0]));
    }
    
    /**
     * Returns the Yes/No flag telling whether internal invoices are excluded from the export.
     * 
     * @see #excludeInternalParameter
     */
    @PostActivationValidationMethod
    public Boolean excludeInternal() throws RuleConfigurationError {
        return Boolean.TRUE.equals(paramMgr().getYesNoParameter(excludeInternalParameter[0]));
    }
    
    /**
     * Returns the path to the export map XML file as a {@link File}.
     *    
     * @see #exportMapFilePathProperty
     */
    @PostActivationValidationMethod
    public File exportMapFilePath() throws RuleConfigurationError {
        return propMgr().getFileProperty(exportMapFilePathProperty, 5);
    }
    
    /**
     * Returns the path to the import map XML file as a {@link File}.
     *    
     * @see #importMapFilePathProperty
     */
    @PostActivationValidationMethod
    public File importMapFilePath() throws RuleConfigurationError {
        return propMgr().getFileProperty(importMapFilePathProperty, 5);
    }
    
    /**
     * Returns true if we are performing the export process.
     */
    protected boolean doExport() {
        return doExport;
    }
    
    /**
     * Records whether we are performing the export process.
     */
    protected void setDoExport(boolean doExport) {
        this.doExport = doExport;
    }
    
    /**
     * Returns true if we are performing the import process.
     */
    protected boolean doImport() {
        return doImport;
    }
    
    /**
     * Records whether we are performing the import process.
     */
    protected void setDoImport(boolean doImport) {
        this.doImport = doImport;
    }

    /**
     * Returns the current date and time. The value is saved so that all lookups of this value get the same value. This value can be reset by
     * calling {@link #setRunDateTime(Date)}.
     */
    public Date runDateTime() {
        // The first call fixes the time, and later calls return that same Date object.
        if (runDateTime == null) {
            runDateTime = Dates.now();
        }
        return runDateTime;
    }
    
    /**
     * Set all lookups for {@link #runDateTime()} to return the specified value.
     */
    public void setRunDateTime(Date value) {
        // Passing null makes the next runDateTime() call capture a fresh time.
        runDateTime = value;
    }
    
    /**
     * Convenience method to provide typed access.
     */
    public AppLogger logger() {
        return Util.getLogger();
    }

}
