/*
 * Base for the export and import stages: each stage keeps the integration processor it was built
 * with and reaches the shared configuration, log-file and database managers through it, with empty
 * onBegin and onComplete hooks for subclasses to fill.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.Log;

public abstract class APBaseProcessor<E extends APDataObject> {
	
	protected APIntegrationProcessor ap;
	protected APStatistics statistics; 
	
	public APBaseProcessor(APIntegrationProcessor ap){
		this.ap = ap;
	}
	
	protected void onBegin() throws Exception {}
	
	protected void onComplete() throws Exception {}
	
	protected void onException(Throwable t){
		if (t != null)
			Log.exception(t);
	}
	
	protected APIntegrationProcessor processor(){
		return this.ap;
	}
	
	public APConfigurationMgr configMgr(){
		return processor().configMgr();
	}
	
	public APLogFileManager logFileMgr(){
		return processor().logFileMgr();
	}
	
	public APDatabaseManager databaseMgr(){
		return processor().databaseMgr();
	}
	

}
