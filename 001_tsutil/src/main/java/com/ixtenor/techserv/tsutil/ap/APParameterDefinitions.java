/*
 * Registers the folder settings an AP integration reads, each as a string parameter with a tag and
 * a display description: export folder, payment file folder and its archive, and log folder.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseParameterDefinitions;
import com.ixtenor.techserv.tsutil.Util;

public class APParameterDefinitions extends BaseParameterDefinitions {

    public static final String exportFolderParamTag  = "exportFolder";
    public static final String exportFolderParamDesc = "Export File Folder";

    public static final String importFolderParamTag  = "importFolder";
    public static final String importFolderParamDesc = "Payment File Folder";

    public static final String importArchiveFolderParamTag  = "importArchiveFolder";
    public static final String importArchiveFolderParamDesc = "Payment File Archive Folder";

    public static final String logFolderParamTag  = "logFolder";
    public static final String logFolderParamDesc = "Log File Folder";

    private static final String[] optionals = {};

    /**
     * Each group is added only when its support hook returns true. These hooks run inside the
     * constructor, so a subclass override cannot rely on the subclass's own fields, which are not
     * yet initialized at that point.
     */
    public APParameterDefinitions() {
        if (supportInvoiceExports()) {
            Util.addStringParameter(this, exportFolderParamTag, exportFolderParamDesc);
        }
        if (supportPaymentImports()) {
            Util.addStringParameter(this, importFolderParamTag, importFolderParamDesc);
            Util.addStringParameter(this, importArchiveFolderParamTag, importArchiveFolderParamDesc);
        }
        if (supportUserLogs()) {
            Util.addStringParameter(this, logFolderParamTag, logFolderParamDesc);
        }
        registerOptionalParameters(optionals);
    }

    public boolean supportInvoiceExports() {
        return true;
    }

    public boolean supportPaymentImports() {
        return true;
    }

    public boolean supportUserLogs() {
        return true;
    }

}
