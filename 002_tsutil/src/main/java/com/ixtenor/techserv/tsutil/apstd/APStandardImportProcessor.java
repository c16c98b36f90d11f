package com.ixtenor.techserv.tsutil.apstd;

import com.bridgeway.utilities.BSIFileUtil;
import com.ixtenor.importexport.ImportEngine;
import com.ixtenor.importexport.VariableEngine;
import com.ixtenor.importexport.suite.SuiteXmlImporter;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Imports payment files found in the configured import folder.
 */
public class APStandardImportProcessor implements APStandardImporter {
    
    /**
     * Imports all files found in the input directory. Any file found is passed to {@link #importPaymentFile(File)}. Afterwards the file
     * is renamed according to whether it was imported successfully.
     * 
     * Override to provide implementation specific processing. 
     */
    public void importPaymentFiles() throws RuleConfigurationError {
        // The summary in the finally block is logged even if reading the configuration or listing
        // the folder throws.
        Log.beginLibTrace();
        int importCount = 0;
        int errorCount = 0;
        String dateTime = null;
        
        try {
            Log.debug("Importing payment files...");
            
            String importPath = configMgr().importFolder().getAbsolutePath();
            File dirImp = BSIFileUtil.GetFile(importPath);

            // Open the directory as a filespec and get list of files
            // Then loop through the list and process each one

            File[] files = dirImp.listFiles(new FilenameFilter() {
                /**
                 * Add files that are ready for import. Here we assume that files ending in ".xml" are ready.
                 */
                public boolean accept(File dir, String fileName) {
                    // The match ignores case, so "A.XML" is accepted. Renamed files such as
                    // "a.xml.imported_..." no longer end in ".xml" and are skipped on later runs.
                    return ((fileName.toLowerCase()).endsWith(".xml"));
                }
            });

            // listFiles returns null when the folder cannot be listed, and the loop then throws
            // after the finally block has logged the summary.
            for (int i = 0; i < files.length; i++) {

                if (!files[i].isDirectory()) {
                    // make sure the file still exists
                    if (!files[i].exists()) {
                        Log.error("Unexpected error finding file: " + files[i].getName());
                    }
           
                    boolean fileStatus = importPaymentFile(files[i]);
                    if (fileStatus) {
                        importCount++;
                    } else {
                        errorCount++;
                    }
                    // Every file is renamed after the attempt, whatever the outcome, so a failed
                    // file is not retried automatically.
                    postProcessFile(files[i], fileStatus);
                } // end of checking for directories
            }
        } finally {
            dateTime = Dates.formatDateTime(Dates.now());
            // When no files are found, only a debug message is written.
            if (importCount == 0 && errorCount == 0) {
                Log.debug("No payment files were found.");
            } else {
                if (errorCount == 0) {
                    String msg = "Payment Import process completed without errors on " + dateTime + ". ";
                    msg += "Payment files successfully imported: " + importCount;
                    Log.info(msg);
                } else {
                    String msg = "Payment Import process completed with " + errorCount + " error(s) on " + dateTime + ". ";
                    msg += "Payment files successfully imported: " + importCount;
                    Log.info(msg);
                }
            }
            Log.endLibTrace();
        }
        
    }
    
    /**
     * Renames the specified import file. If the file was successfully imported, ".imported_" and a timestamp are appended to the filename.
     * If not successfully imported, then ".ERROR_IMPORTING_" and a timestamp are appended. The timestamp format is given by
     * {@link #filenameTimestampFormat()}.
     * 
     * Override to provide implementation specific processing if needed. 
     * 
     * @param importFile
     */
    protected void postProcessFile(File importFile, boolean success) {
        Log.beginLibTrace();
        
        try {
            String newFilename = "";
            String importDate = Dates.formatDateTime(Dates.now(), filenameTimestampFormat());
            
            if (success) {
                newFilename = importFile.getName() + ".imported_" + importDate;
            } else {
                newFilename = importFile.getName() + ".ERROR_IMPORTING_" + importDate;
            }
            
            // update the name of the import file
            if (!importFile.renameTo(new File(importFile.getParent(), newFilename))) {
                Log.error("Renaming import file from \"" + importFile.getName() + "\" to \"" + newFilename + "\" failed.");
            } else {
                Log.info("Import file renamed from \"" + importFile.getName() + "\" to \"" + newFilename + "\"");
            }
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Imports the paymentFile using {@link SuiteXmlImporter}.
     * 
     * {@link #getImporter()} can be overridden to customize the importer. 
     * 
     * @param paymentFile The file to import.
     * @return <code>true</code> if the payment file was successfully imported; <code>false</code> otherwise.
     */
    protected boolean importPaymentFile(File paymentFile) {
        // Any exception from building or running the importer becomes false here, so one bad file
        // does not stop the loop over the folder.
        boolean retValue = true;
        
        Log.beginLibTrace();
        try {
            Log.info("Importing \"" + paymentFile + "\"");
            try {
                SuiteXmlImporter importer = getImporter();
                runImporter(importer, paymentFile);
    
                Log.debug("Payment file imported successfully: " + paymentFile.getName());
            } catch (Exception e) {
                Log.exception(e);
                retValue = false;
                Log.error("Unexpected error importing " + paymentFile);
            } 
            
        } finally {
            Log.endLibTrace();
        }
        
        return retValue;
    }
    
    /**
     * Uses the specified importer to import the specified file. The map file is obtained from the configuration manager's
     * import map file path.
     * 
     * @param importer SuiteXmlImporter used to import the payment file.
     */
    private void runImporter(SuiteXmlImporter importer, File importFile) throws APStandardException {
        Log.beginLibTrace(); 
        
        try {
            // Import the file
            Log.debug("Running importer (" + importer.getClass().getSimpleName() + ")...");
            
            // The map file and the payment file are both passed as canonical paths, and the map
            // path is looked up again for each file.
            String importMapFile = configMgr().importMapFilePath().getCanonicalPath();
            importer.importXml(importMapFile, importFile.getCanonicalPath());
            
            Log.debug("Payments imported from " + importFile.getName());
        } catch (Exception e) {
            // importPaymentFile() catches this wrapped exception and records the file as failed.
            throw new APStandardException("Payment file import failed.", e);
        } finally {
            // This message is logged whether the import succeeded or threw.
            Log.debug("Importer run complete");
            Log.endLibTrace();
        }
    }
    
    /**
     * Creates the importer that will be used to import the specified file. Override to provide implementation specific processing. 
     * 
     * @throws APStandardException if importer fails to initialize
     */
    protected SuiteXmlImporter getImporter() throws APStandardException {
        // A new importer is built for each file.
        SuiteXmlImporter importer = null;
        try {
            importer = new SuiteXmlImporter(Util.getLogicCreator());
            importer.setLogger(Util.getLogger());
            
            ImportEngine impEngine = importer.initEngine();
            VariableEngine varEngine = impEngine.getVariableEngine();
            // The canonical import folder is made available to the import engine's variables as
            // "impPath".
            varEngine.putValue("impPath", configMgr().importFolder().getCanonicalPath());

        } catch (Exception e) {
            throw new APStandardException("Cannot create SuiteXmlImporter", e);
        } 
        
        return importer;
    }

    /**
     * Returns the timestamp format used in naming of import files.
     * 
     * Override to provide implementation specific processing. 
     */
    protected String filenameTimestampFormat() {
        return "yyyyMMddHHmmss";
    }
    
    /**
     * Convenience method to get the cast configuration manager.
     */
    protected APStandardConfigurationMgr configMgr() {
        // The cast throws ClassCastException unless the registered configuration manager is an
        // APStandardConfigurationMgr.
        return (APStandardConfigurationMgr) Util.getConfigurationMgr();
    }
}
