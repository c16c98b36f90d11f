package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.TerminableTask;

/**
 * - Base class for all "Accounting Package" processors
 */
public abstract class APBaseProcessor<E extends APDataObject>
  implements TerminableTask 
{
  /**
   * Shared by every manager accessor below; the constructor stores it as given, so a null here
   * makes configMgr(), logFileMgr() and databaseMgr() throw.
   */
  protected APIntegrationProcessor ap;
  protected APStatistics statistics;
  
  /**
   ** Constructor
   *
   */
  public APBaseProcessor(APIntegrationProcessor ap) {
    this.ap = ap;
  }
  
  /**
   * Lifecycle hooks with empty defaults, so subclasses override only the ones they need.
   */
  protected void onBegin() throws Exception {}
  protected void onComplete() throws Exception {}
  /**
   * A null throwable is ignored rather than logged.
   */
  protected void onException(Throwable e) {
    if (e != null) Log.exception(e);    
  }
  
  /**
   ** Returns the APIntegrationProcessor reference
   */
  protected APIntegrationProcessor processor() {
    return this.ap;
  }
  
  /**
   ** Returns the configuration manager
   */
  public APConfigurationMgr configMgr() {
    return processor().configMgr();
  }
  
  /**
   ** Returns the log file manager
   */
  public APLogFileManager logFileMgr() {
    return processor().logFileMgr();
  }
  
  /**
   ** Returns the database manager
   */
  public APDatabaseManager databaseMgr() {
    return processor().databaseMgr();
  }
    
}
