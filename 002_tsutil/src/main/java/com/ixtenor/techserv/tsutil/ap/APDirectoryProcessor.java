package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseDirectoryProcessor;

import java.io.File;

/**
 ** Directory processor for payment import files
 *
 */
public abstract class APDirectoryProcessor<E extends APImportObject> 
  extends BaseDirectoryProcessor
{

  //---------------------------------------------------------------------------
  //
  //                               I N S T A N C E   V A R I A B L E S
  //
  //---------------------------------------------------------------------------
  private APPaymentImporter<E> importer;

  //---------------------------------------------------------------------------
  // 
  //                             P U B L I C   M E T H O D S
  //
  //---------------------------------------------------------------------------
    
  /**
   ** Constructor
   *
   */
  public APDirectoryProcessor(APPaymentImporter<E> importer) throws Exception
  {
    // Must be assigned before configMgr() is called below, because configMgr() goes through
    // importer().
    this.importer = importer;
    // importFolder() and importArchiveFolder() return null when payment imports are not
    // configured.
    setDirectoryPath(configMgr().importFolder());
    setArchivePath(configMgr().importArchiveFolder());
    setFilePattern(configMgr().importFilenamePattern());
    // Only turns archiving off; archiving already disabled stays disabled when the debug flag is
    // false.
    if (configMgr().debugDisableArchiving()) { setArchivingDisabled(true); }
  }
  
  //---------------------------------------------------------------------------
  // 
  //                             P R O T E C T E D   M E T H O D S
  //
  //---------------------------------------------------------------------------
    /**
   ** Returns the payment importer's statistics tracker
   *
   */  
  protected APStatistics statistics() {
    return importer.getStatistics();
  }
  
  /**
   ** Returns the APPaymentImporter reference
   *
   */  
  protected APPaymentImporter<E> importer() {
    return importer;
  }    
  
  /**
   ** Returns the AP Configuration Manager reference
   *
   */
  protected APConfigurationMgr configMgr() {
    return importer().configMgr();
  }
  
  /**
   ** Returns the log file manager
   */
  protected APLogFileManager logFileMgr() {
    return importer().logFileMgr();
  }
  
  /**
   ** Returns the database manager
   */
  protected APDatabaseManager databaseMgr() {
    return importer().databaseMgr();
  }
  
  //---------------------------------------------------------------------------
  // 
  //                           O V E R R I D D E N   M E T H O D S
  //
  //---------------------------------------------------------------------------
  
  /**
   * Wrapper to enable DirectoryProcessor to delegate to the importer's processPaymentFile method
   * @param file    textual file to process
   */
  @Override
  public boolean processFile(File file) {
    // Each file is handled by the importer; its result is passed straight back.
    return importer().processPaymentFile(file);
  }
  
}
