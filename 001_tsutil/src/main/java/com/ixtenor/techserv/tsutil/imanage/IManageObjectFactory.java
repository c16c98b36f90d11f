/*
 * Abstract factory from which the export code obtains its database manager, file writers and
 * records; subclasses must supply those. The message manager, log manager, exporter and statistics
 * have default constructors here that subclasses may override. A shared instance may be kept in
 * the static field.
 */
package com.ixtenor.techserv.tsutil.imanage;

public abstract class IManageObjectFactory<Writer extends IManageExportFileWriter,Record extends IManageExportRecord> {
	/**
	 * Holds null until something assigns it, and getInstance returns it as is.
	 */
	protected static IManageObjectFactory instance;
	
	
	public static IManageObjectFactory getInstance() {
		return instance;
	}


	// Abstract Methods
	//
	public abstract IManageDbMgr createDbMgr() throws Exception;
	
	public abstract Writer createMatterCreationFileWriter() throws Exception;
	public abstract Writer createWorkspaceCreationFileWriter() throws Exception;
	
	public abstract Record createMatterCreationRecord(IManageMatterInfo matterInfo) throws Exception;
	public abstract Record createWorkspaceCreationRecord(IManageMatterInfo matterInfo) throws Exception;

	
	// Other Methods
	//

	public IManageMessageMgr createMessageMgr() throws Exception {
		return new IManageMessageMgr();
	}
	
	public IManageLogFileManager createLogFileManager() throws Exception {
		return new IManageLogFileManager();
	}
	
	public IManageMatterExporter createMatterExporter() throws Exception {
		// Returns a raw-typed exporter; writer and record types are cast inside the exporter.
		return new IManageMatterExporter();
	}
	
	protected boolean createMatterCreationExportFile() {
		return IManageUtil.configMgr().createMatterCreationExportFile();
	}
	
	protected boolean createWorkspaceCreationExportFile() {
		return IManageUtil.configMgr().createWorkspaceCreationExportFile();
	}
	
	protected IManageExportStatistics createExportStatistics() {
		return new IManageExportStatistics();
	}
	

}
