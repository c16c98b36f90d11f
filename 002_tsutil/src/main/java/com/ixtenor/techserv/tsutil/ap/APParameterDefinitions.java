/*
 * Declares string parameters for the invoice-export folder, the payment-import and archive
 * folders, and the log folder, adding each group in the constructor only when its support method
 * returns true.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseParameterDefinitions;
import com.ixtenor.techserv.tsutil.Util;

public class APParameterDefinitions extends BaseParameterDefinitions {
	public static final String exportFolderparamName = "exportFolder";
	public static final String exportFolderParamDesc = "Export File Folder";
	
	public static final String importFolderparamName = "importFolder";
	public static final String importFolderParamDesc = "Payment File Folder";
	
	public static final String importArchiveFolderparamName = "importArchiveFolder";
	public static final String importArchiveFolderParamDesc = "Payment File Archive Folder";
	
	public static final String logFolderparamName = "logFolder";
	public static final String logFolderParamDesc = "Log File Folder";
	
	/**
	 * The support methods are called from this constructor, so a subclass override runs before
	 * that subclass's own fields are set and should answer from constants.
	 */
	public APParameterDefinitions() {
		if(supportInvoiceExports()) {Util.addStringParameter(this, exportFolderparamName, exportFolderParamDesc);}
		// The import folder and its archive folder are added together, so turning off payment
		// imports drops both parameters.
		if(supportPaymentImports()) {
			Util.addStringParameter(this, importFolderparamName, importFolderParamDesc);
			Util.addStringParameter(this, importArchiveFolderparamName, importArchiveFolderParamDesc);
		}
		if(supportUserLogs()) {Util.addStringParameter(this, logFolderparamName, logFolderParamDesc);}
	}
	
	public boolean supportInvoiceExports() {return true;}
	public boolean supportPaymentImports() {return true;}
	public boolean supportUserLogs() {return true;}
	
}
