/*
 * Supplies the AP job's settings: folder parameters and debug and timestamp-format properties read
 * through the inherited property and parameter managers, plus a run date fixed when the object is
 * built. Each folder accessor first asks a freshly created APParameterDefinitions whether its
 * feature is supported and returns null if not, so callers must handle null folders. Overriding
 * createParameters changes both the optional parameters registered in the constructor and the
 * answers of the *Supported methods.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.DateTimeTokenReplacer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.util.Date;

public abstract class APConfigurationMgr extends BaseConfigurationMgr {
	
	//-- Constants --//
	
	// Constants: Properties //
	private static final String timestampFormatFilenamesProperty = "TimestampFormat.Filenames";
	/**
	 * These four debug property names are read as booleans by the debug* methods below; the
	 * exporter, importer and directory processor consult them to skip work.
	 */
	private static final String debugDisableInvoiceExportProperty = "Debug.DisableInvoiceExport";
	private static final String debugDisablePaymentImportProperty = "Debug.DisablePaymentImport";
	private static final String debugDontMarkInvoicesAsExportedProperty = "Debug.DontMarkInvoicesAsExported";
	private static final String debugDisablePaymentFileArchivingProperty = "Debug.DisablePaymentFileArchiving";
	
	//-- Instance Variables --//
	private APParameterDefinitions params;
	protected APIntegrationProcessor ap;
	
	//-- Constructors --//
	
	public APConfigurationMgr (APIntegrationProcessor ap) throws RuleError {
		super();
		
		this.ap = ap;
		
		// Initialize parameters
		params = createParameters();
		
		// Register Properties
		propMgr.registerRequiredProperties(requiredProperties);
		
		// Register Parameter IDs
		paramMgr.registerOptionalParameters(getParameters().optionalParameters());
		
		// Initialize run date
		runDateTime = Dates.now(); // Current date with time
		// runDateTime is captured once here, so every caller sees the same instant for the whole
		// run; runDate is that instant with the time part removed.
		runDate = Dates.truncateDate(runDateTime); // Trunc time from date
	}
	
	//-- required properties --//
	private String[] requiredProperties = new String[] { };
	
	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialized; it is also called again by each *Supported method.
	 */
	public APParameterDefinitions createParameters(){
		return new APParameterDefinitions();
	}
	
	public APParameterDefinitions getParameters(){
		return this.params;
	}
	
	//-- Factory Methods to retrieve Export job parameters--//
	@PreActivationValidationMethod			
	public File exportFolder() throws Exception {
		// Returns null instead of reading the parameter when exports are not supported, so the
		// exportFolder parameter is only read when exports are on.
		if (!invoiceExportsSupported()){
			return null;
		} else {
			return paramMgr.getFileParameter("exportFolder", 10);
		}
	}
	
	//-- Factory Methods to retrieve Import job parameters--//
	@PreActivationValidationMethod			
	public File importFolder() throws Exception {
		if (!paymentImportsSupported()){
			return null;
		} else {
			return paramMgr.getFileParameter("importFolder", 6);
		}
	}

	@PreActivationValidationMethod			
	public File importArchiveFolder() throws Exception {
		if (!paymentImportsSupported()){
			return null;
		} else {
			return paramMgr.getFileParameter("importArchiveFolder", 10);
		}
	}
	
	//-- Factory Methods to retrieve Common job parameters--//
	@PreActivationValidationMethod			
	public File logFolder() throws Exception {
		if (!userLogsSupported()){
			return null;
		} else {
			return paramMgr.getFileParameter("logFolder", 10);
		}
	}
	
	//-- Factory Methods to retrieve Properties--//
	
	public String timestampFormatFilenames() throws RuleConfigurationError {
		String retValue = propMgr.getStringProperty(timestampFormatFilenamesProperty);
		// An empty or missing property falls back to defaultTimestampFormatFilenames, so callers
		// get a usable format without configuring one.
		if (Util.isEmpty(retValue)){
			retValue = defaultTimestampFormatFilenames();
		} 
		return retValue;
	}

	public boolean debugDisableInvoiceExport() throws Exception {
		return propMgr.getBooleanProperty(debugDisableInvoiceExportProperty);
	}
	
	public boolean debugDisablePaymentImport() throws Exception {
		return propMgr.getBooleanProperty(debugDisablePaymentImportProperty);
	}
	
	public boolean debugDontMarkInvoicesAsExported() throws Exception {
		return propMgr.getBooleanProperty(debugDontMarkInvoicesAsExportedProperty);
	}
	
	public boolean debugDisableArchiving() throws Exception {
		return propMgr.getBooleanProperty(debugDisablePaymentFileArchivingProperty);
	}
	
	public String defaultTimestampFormatFilenames(){
		return "yyyyMMdd_HHmmssSSS";
	}
	
	//-- Helper methods --//
	
	protected File generateFilePath(File folder, String template, Date date) throws Exception {
		// Replaces the template's date and time tokens using date and the filename timestamp
		// format, then resolves the result inside folder; the file, or null if replacement threw,
		// is handed to the trace in finally.
		File retValue = null; 
		Log.beginLibTrace();
		try {
			DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
			tr.setTimeStampFormat(timestampFormatFilenames());
			retValue = new File(folder, tr.replaceTokens(template, date));
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public boolean invoiceExportsSupported(){
		// Each call builds a new APParameterDefinitions rather than reading the stored params, so
		// the answer depends only on what createParameters returns.
		return createParameters().supportInvoiceExports();
	}
	
	public boolean paymentImportsSupported(){
		return createParameters().supportPaymentImports();
	}
	
	public boolean userLogsSupported(){
		return createParameters().supportUserLogs();
	}
	
	private Date runDate;
	private Date runDateTime;
	
	public Date runDate(){
		return this.runDate;
	}
	
	public Date runDateTime(){
		return this.runDateTime;
	}

}
