package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.alerts.AlertUtil;
import com.ixtenor.auditrules.AuditRuleUtil;
import com.ixtenor.control.admin.ImportInvoiceAuditRuleCommand;
import com.ixtenor.control.admin.ImportRuleScriptCommand;
import com.ixtenor.techserv.tsutil.MiscUtil;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.ZipUtil;
import com.ixtenor.workflow.WorkflowUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Installs a rule from an encoded zip bundle, but only when the call stack matches a known install
 * trigger. Log manager and properties are static and shared by all calls; installRule resets both
 * when it finishes.
 */
public class RuleInstaller 
{

	public static final String ruleInstallerDebugEnvVariable = "RULE_INSTALLER_DEBUG";
	public static final String appVersion = "1.3";
	public static final String appName = "Mitratech Rule Installer for Suite";
	public static final String installerSetupTag = "AUTOINSTALLER-SETUP";
	public static final String installerRunTag   = "AUTOINSTALLER-RUN";

	private static InstallerLogFileManager 	logFileMgr;
	private static InstallerProperties 		properties;

/**
 * Installs a rule package bundle.
 */
public static void installRule(String ruleName, String ruleType, String installerBundle) 
{
	// Used for the total time in the final log line.
	long startTime = Calendar.getInstance().getTimeInMillis();
	RuleContext.create();
	
	// Stays null when no install ran and nothing failed; in that case no completion line is
	// logged.
	Boolean status = null;
	boolean doCleanUp = false;
	
	try 
	{
		// The install runs only when the caller matches installPointList; otherwise only the
		// cleanup check applies.
		if (isInstallTime())
		{
			InstallerProperties props = getProperties();
			
			// Pick up debug logging and jar file settings passed in as system properties.
			String value = System.clearProperty("RuleInstaller.DebugLogging");
			// props and properties are the same object here, since getProperties stored it.
			// clearProperty also removes the value, so it applies to one install only.
			if (!Util.isEmpty(value))
				properties.setProperty("RuleInstaller.DebugLogging", value);
		    
		    value = System.clearProperty("RuleInstaller.JarFiles");
		    if (!Util.isEmpty(value))
		    	properties.setProperty("RuleInstaller.JarFiles", value);
			
			// The log manager is set before the bundle check, so even the empty-bundle error is
			// written to this rule's log.
			File logFilePath = new File(InstallerUtil.logsFolder(), ruleName + "-install.log");
			setLogFileMgr(new InstallerLogFileManager(logFilePath));
			
		    if (isEmpty(installerBundle))
		    	throw new InstallerError("Installer bundle is empty. Unable to install rule.");
        	
	        info(appName + " (Version " + appVersion + ")");
			info("Rule Installer is using Rule Support Library Version: 6.08");
	        info("Installing package for " + ruleName);
	    	info("Installer bundle size: " + installerBundle.length() + " bytes");
	    	
        	InstallerUtil util = new InstallerUtil(ruleName);

        	// 1. Decode bundle and extract to a folder under Temp folder.
	        info("Uncrating installer bundle...");
	    	// The decoded bytes are read as a zip archive below.
	    	byte[] bundleBytes = InstallerUtil.getEncoder().decode(installerBundle.getBytes());
		    ByteArrayInputStream bais = new ByteArrayInputStream(bundleBytes);

			File tempFolder = util.tempFolder();
			info("Unzipping to temp folder: " + tempFolder);
			
		    Collection<File> files = ZipUtil.extractZipFile(bais, tempFolder, null);
		    // An empty archive fails the install, which also forces cleanup.
		    if (Util.isEmpty(files))
		    	throw new InstallerError("Installer bundle is empty");
		    
		    for (File file : files)
		    	debug("  " + file.getName());

		    // 2. Load Packager "properties" file
		    info("Loading Rule Packager properties...");
			File packagerPropsFile = new File(tempFolder, "RulePackager.properties");
			if (!packagerPropsFile.canRead())
				throw new InstallerError("Unable to find Rule Packager properties file");
			
			debug("Packager Properties file: " + packagerPropsFile.getName());

			// The packager file is required; the installer file below is optional and is loaded
			// into the same store afterwards.
			InstallerUtil.loadPropertiesFile(packagerPropsFile, props);

			// 3. If present, load Installer "properties" file
		    info("Loading Rule Installer properties...");
			File installerPropsFile = new File(InstallerUtil.configFolder(), "RuleInstaller.properties");

			if (installerPropsFile.canRead())
			{
				debug("Installer Properties file: " + installerPropsFile.getName());
				InstallerUtil.loadPropertiesFile(installerPropsFile, props);
			}
			else
			{
				debug("No Installer properties file found");
			}

			// If there is an available install script, then go through normal installation process.
			// 4. Check for an "install" script
	        info("Looking for installer script...");
        	// The script is named after the rule, e.g. rule "Foo" needs "Foo.install" in the
        	// bundle.
        	File scriptFile = new File(tempFolder, ruleName + ".install");

	        if (!scriptFile.isFile())
	        	throw new InstallerError("No Installer script for rule " + ruleName + " was found.");
	        
	        info("Installer script found: " + scriptFile);
	        processScript(scriptFile, props, tempFolder);
	        // Set only after the script runs without throwing.
	        status = true;
        							
	    }

        // After a successful install, cleanup runs only when the caller matches cleanupPointList.
        // After any failure it always runs.
        if (isCleanupTime())
        	doCleanUp = true;
	}
	catch (Throwable e) 
	{
    	error(Util.getMessage(e));
    	status = false;
    	doCleanUp = true;
	}
	finally
	{
        if (doCleanUp)
        	doCleanUp(ruleName, ruleType);
        
        if (status != null)
        {
    		long endTime = Calendar.getInstance().getTimeInMillis();
    		String result = (status ? "complete" : "FAILED");
    		info("Installation process " + result + ". (Total time: " + (endTime - startTime) + "ms)");
        }
        
	    // Cleared so the next call starts with a fresh store and log. Any later log calls go to
	    // the console.
	    setLogFileMgr(null);
	    setProperties(null);
	}		    

}

/**
 * Cleanup left-over bsi files or remove temp files.
 */
private static void doCleanUp(String ruleName, String ruleType)
{
    try
    {
    	info("Performing clean up...");

    	InstallerUtil util = new InstallerUtil(ruleName);

    	// For Invoice Audit rules, just delete temp folder contents. 
    	// For other rules, check if original bsi state needs to be restored.
    	if (!ruleType.equalsIgnoreCase(RuleType.INVOICEAUDIT.toString()))
    	{
	    	// Restore the original (unpatched) bsi file if one is available.
	    	boolean status = util.installOriginalBsiFile(ruleType);
	    	if (status) 
	    		info("Installed original (unpatched) bsi file");
    	}
    	
		// Now delete the temporary contents.
    	FileUtils.deleteDirectory(util.tempFolder());
        
    }
    catch (Exception e)
    {
    	// Cleanup failures are only logged.
    	error(Util.getMessage(e));
    }
    
}

/**
 * Obtains and returns the properties store for install processing.
 */
private static InstallerProperties getProperties()
{
    // Created lazily, and created again after setProperties(null).
    if (properties == null)
        properties = new InstallerProperties();
    
    return properties;
}

/**
 * Stores application properties used for install processing.
 */
private static void setProperties(InstallerProperties value)
{
    properties = value;
}

/**
 * ruleType is only a label for log messages.
 */
static class InstallTriggerInfo
{
    public String	ruleType;
    public Class 	clazz;
    public String 	methodName;

    public InstallTriggerInfo(String ruleType, Class clazz, String methodName)
    {
		super();
		this.ruleType = ruleType;
		this.clazz = clazz;
		this.methodName = methodName;
	}

    @Override
	public String toString()
    {
        return "InstallTriggerInfo [clazz=" + clazz + ", methodName=" + methodName + "]";
    }
}

/**
 * Install point list contains the classes and methods that, when they are callers, trigger an install of the rule.
 * Entries are checked in order and the first match wins.
 */
private static final InstallTriggerInfo[] installPointList = 
{
   new InstallTriggerInfo("Alert, Validation, or Workflow", ImportRuleScriptCommand.class,   "extProcessCommand"),
   new InstallTriggerInfo("Invoice Audit",                   ImportInvoiceAuditRuleCommand.class, null)
};

/**
 * The Invoice Audit import command is in both lists, so a call from it both installs and cleans up
 * in the same run.
 */
private static final InstallTriggerInfo[] cleanupPointList = 
{
   new InstallTriggerInfo("Alert",         AlertUtil.class,         "getScriptService"),
   new InstallTriggerInfo("Validation",    AuditRuleUtil.class,     "getScriptService"),
   new InstallTriggerInfo("Workflow",      WorkflowUtil.class,      "getScriptService"),
   new InstallTriggerInfo("Invoice Audit", ImportInvoiceAuditRuleCommand.class, null)
};

/**
 * Check if caller method signature  matches list of known triggers for a rule installation.
 */
private static boolean isInstallTime() 
{
    // Only the first matching trigger is logged.
    boolean retValue = false;

    for (InstallTriggerInfo info : installPointList) 
    {
        if (MiscUtil.calledBy(info.clazz, info.methodName)) 
        {
    		info("Installing " + info.ruleType + " rule...");
            retValue = true;
            break;
        }
    }
    return retValue;
}

/**
 * Check if caller method signature  matches list of known triggers for a rule cleanup.
 */
private static boolean isCleanupTime() 
{
     boolean retValue = false;

     for (InstallTriggerInfo info : cleanupPointList) 
     {
         if (MiscUtil.calledBy(info.clazz, info.methodName)) 
         {
     		info("Cleaning up " + info.ruleType + " rule...");
             retValue = true;
             break;
         }
     }
     return retValue;
}


/**
 * Process and execute an install script.
 */
private static void processScript(File scriptFile, InstallerProperties props, File tempFolder) throws Exception
{
	info("Processing Installer Script " + scriptFile.getName());
	
	InstallerScript script = new InstallerScript();
	script.setProperties(props);
	script.setRuleFileName(FilenameUtils.getBaseName(scriptFile.getPath()));

	info("=== Installer Properties ===");
	
	for (Object obj : props.getPropertyNames())
	{
		String propName = (String) obj;
		info(propName + " = " + props.getProperty(propName));
	}
	
	info("");

	script.setSourceFolder(tempFolder);
	script.loadFile(scriptFile, props);
	
	info("Validating requirements...");
	// Only a trailing ".install" is replaced, and the dot is matched literally:
	// "/tmp/r/Foo.install" becomes "/tmp/r/Foo.bsi".
	File bsiFile = new File(scriptFile.getPath().replaceAll(Pattern.quote(".install") + "$", ".bsi"));
	File originalBsiFile = InstallerUtil.originalFileForBsiFile(bsiFile);
	
	   // Original file for patched version (bsi extension) must exist.
    if (!originalBsiFile.exists())
    	throw new InstallerError("Original bsi file for " + bsiFile.getName() + " not found.");
	
	info("Executing Installer Script " + scriptFile.getName());
	info("Installing " + props.getRuleType().getDescription() + " rule: " + props.getRuleFileName() 
			+ " (Version " + props.getRuleVersion() + ")");
	script.execute();
	
	info("Rule Installation completed successfully: " + bsiFile.getName());
}

/**
 * Writes log messages.
 */
public static void info(String msg) 
{
    // A null message is logged as a placeholder. Without a log manager, output goes to the
    // console.
    if (msg == null) msg = "Empty message";

    if (logFileMgr() != null) 
        logFileMgr().addInfo(msg);
    else
        System.out.println(msg);
}

/**
 * Writes non-essential debugging messages if debug logging property is turned on.
 */
public static void debug(String msg) 
{
	// This calls getProperties, so debug output outside an install creates the static store.
	if (!getProperties().debugLogging()) 
        return;
	    
    if (msg == null) msg = "Empty message";

    if (logFileMgr() != null) 
        logFileMgr().addInfo(msg);
    else
        System.out.println(msg);
}

/**
 * Writes log messages.
 */
public static void warning(String msg) 
{
    if (msg == null) msg = "Empty message";

    // Warnings are written as error entries.
    if (logFileMgr() != null) 
        logFileMgr().addError(msg);
    else
        System.err.println(msg);
}

public static void warning(Throwable e)
{
    warning(Util.getMessage(e));
}

/**
 * Writes log messages.
 */
public static void error(String msg) 
{
    if (msg == null) msg = "Empty message";

    if (logFileMgr() != null) 
        logFileMgr().addError(msg);
    else
        System.err.println(msg);
}

public static boolean isEmpty(Object obj)
{
	return InstallerUtil.isEmpty(obj);
}

/**
 * Obtains and returns the log file manager to be used to write log entries.
 */
public static InstallerLogFileManager logFileMgr()
{
    return logFileMgr;
}

/**
 * Sets up the log file manager to be used to write log entries.
 */
public static void setLogFileMgr(InstallerLogFileManager logFileMgr)
{
    RuleInstaller.logFileMgr = logFileMgr;
}

}
