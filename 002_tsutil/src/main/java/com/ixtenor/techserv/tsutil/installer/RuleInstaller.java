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
import com.ixtenor.techserv.tsutil.devtools.LogFileLogger;
import com.ixtenor.workflow.WorkflowUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Installs a rule from an encoded bundle, but only when the call stack shows a known import
 * command. Properties, log file manager and logger live in static fields, so installs run one at
 * a time.
 */
public class RuleInstaller {
    
    public static final String ruleInstallerDebugEnvVariable = "RULE_INSTALLER_DEBUG";
    public static final String appVersion = "1.3";
    public static final String appName = "Mitratech Rule Installer for Suite";
    public static final String installerSetupTag = "AUTOINSTALLER-SETUP";
    public static final String installerRunTag = "AUTOINSTALLER-RUN";
    
    private static InstallerLogFileManager logFileMgr;
    private static InstallerProperties properties;
    private static LogFileLogger logger;
    
    /**
     * 
     * @param ruleName
     * @param ruleType
     * @param installerBundle  encoded zip file containing everything for the rule
     */
    public static synchronized void installRule(String ruleName, String ruleType, String installerBundle) {
        
        long startTime = Calendar.getInstance().getTimeInMillis();
        
        RuleContext.create();
        
        // status stays null unless an install ran or failed, and a null status suppresses the
        // summary line in finally.
        Boolean status = null;
        boolean doCleanUp = false;
        
        try {
            
            // Install runs only when the call stack matches an entry in installPointList;
            // otherwise only the cleanup check below applies.
            if (isInstallTime()) {
                
                // Must come before the overrides below, which write to the static field this call
                // creates.
                InstallerProperties props = getProperties();
                
                /**
                 * use a system property to trigger debug logging
                 */
                String value = System.clearProperty("RuleInstaller.DebugLogging");
                // clearProperty removes the system property as it reads it, so the override
                // applies to this install only.
                if (!Util.isEmpty(value)) {
                    properties.setProperty("RuleInstaller.DebugLogging", value);
                }

                /**
                 * use a system property to override the jar files setting
                 */
                value = System.clearProperty("RuleInstaller.JarFiles");
                if (!Util.isEmpty(value)) {
                    properties.setProperty("RuleInstaller.JarFiles", value);
                }
                
                // For rule "MyRule" this gives "MyRule-install.log" in the logs folder.
                File logFilePath = new File(InstallerUtil.logsFolder(), ruleName + "-install.log");
                setLogFileMgr(new InstallerLogFileManager(logFilePath));

                if (isEmpty(installerBundle)) {
                    throw new InstallerError("Installer bundle is empty. Unable to install rule.");
                }
                
                info("###########################################");
                info(appName + " (Version " + appVersion + ")");
                info("Rule Installer is using Rule Support Library Version: 6.19");
                info("Installing package for " + ruleName);
                info("Installer bundle size: " + installerBundle.length() + " bytes");
                
                InstallerUtil util = new InstallerUtil(ruleName);
                
                info("Uncrating installer bundle...");
                // The bundle arrives as encoded text and is decoded to zip bytes before
                // extraction.
                byte[] bundleBytes = InstallerUtil.getEncoder().decode(installerBundle.getBytes());
                ByteArrayInputStream bais = new ByteArrayInputStream(bundleBytes);
                
                File tempFolder = util.tempFolder();
                info("Unzipping to temp folder: " + tempFolder);
                
                // RulePackager.properties and the .install script are looked up directly under
                // this temp folder.
                Collection<File> files = ZipUtil.extractZipFile(bais, tempFolder, null);

                if (Util.isEmpty(files)) {
                    throw new InstallerError("Installer bundle is empty");
                }
                
                for (File file : files) {
                    debug("  " + file.getName());
                }

                /**
                 * load the packager properties file
                 */

                info("Loading Rule Packager properties...");
                File packagerPropsFile = new File(tempFolder, "RulePackager.properties");
                // Required: the packager file must come inside the bundle, unlike the installer
                // file below, which is optional.
                if (!packagerPropsFile.canRead()) {
                    throw new InstallerError("Unable to find Rule Packager properties file");
                }
                
                debug("Packager Properties file: " + packagerPropsFile.getName());
                InstallerUtil.loadPropertiesFile(packagerPropsFile, props);

                /**
                 * load the installer properties file
                 */
                
                info("Loading Rule Installer properties...");
                File installerPropsFile = new File(InstallerUtil.configFolder(), "RuleInstaller.properties");
                // Loaded into the same props object after the packager file; an absent file is
                // only noted at debug level.
                if (installerPropsFile.canRead()) {
                    debug("Installer Properties file: " + installerPropsFile.getName());
                    InstallerUtil.loadPropertiesFile(installerPropsFile, props);
                } else {
                    debug("No Installer properties file found");
                }
                
                /**
                 * find and process the installation script for this rule
                 */
                info("Looking for installer script...");
                File scriptFile = new File(tempFolder, ruleName + ".install");
                if (!scriptFile.isFile()) {
                    throw new InstallerError("No Installer script for rule " + ruleName + " was found.");
                }

                info("Installer script found: " + scriptFile);
                processScript(scriptFile, props, tempFolder);
                status = true;
            }
            
            // Also checked after a successful install. Invoice Audit appears in both trigger
            // lists, so an Invoice Audit import installs and cleans up in the same call.
            if (isCleanupTime()) {
                doCleanUp = true;
            }
        } catch (Throwable e) {
            error(Util.getMessage(e));
            status = false;
            doCleanUp = true;
            return;
        } finally {
            
            // Cleanup runs when a cleanup trigger matched or the install failed.
            if (doCleanUp) {
                doCleanUp(ruleName, ruleType);
            }
            
            // status is null when no install trigger matched, so a cleanup-only call logs no
            // summary.
            if (status != null) {
                long endTime = Calendar.getInstance().getTimeInMillis();
                String result = (status) ? "complete" : "FAILED";
                info("Installation process " + result + ". (Total time: " + (endTime - startTime) + "ms)");
            }
            // Clearing these lets the next call build fresh properties through getProperties()
            // and a fresh logger through getLogger().
            setLogFileMgr(null);
            setProperties(null);
        }
    }
    
    /**
     * remove all trace of temporary files used during install
     * 
     * @param ruleName
     */
    private static void doCleanUp(String ruleName, String ruleType) {
        // Errors are logged and swallowed, because this runs inside installRule's finally block
        // and must not throw from there.
        try {
            info("Performing clean up...");
            InstallerUtil util = new InstallerUtil(ruleName);
            
            // Every type except Invoice Audit gets its original bsi file reinstalled before the
            // temp folder is deleted.
            if (!ruleType.equalsIgnoreCase(RuleType.INVOICEAUDIT.toString())) {
                // Need to install original bsi file to clear the track. We don't backup/restore invoice audit bsi files.
                boolean status = util.installOriginalBsiFile(ruleType);
                if (status) {
                    info("Installed original (unpatched) bsi file");
                }
            }
            FileUtils.deleteDirectory(util.tempFolder()); 
        } catch (Exception e) {
            error(Util.getMessage(e));
        }
    }
    
    private static InstallerProperties getProperties() {
        if (RuleInstaller.properties == null) {
            RuleInstaller.properties = new InstallerProperties();
        }
        return RuleInstaller.properties;
    }

    private static void setProperties(InstallerProperties value) {
        RuleInstaller.properties = value;
    }
    
    /**
     * Names a caller (class and method) whose presence in the call stack triggers install or
     * cleanup; methodName is passed to MiscUtil.calledBy as is, including null.
     */
    static class InstallTriggerInfo {
        public String ruleType;
        public Class clazz;
        public String methodName;
        
        public InstallTriggerInfo(String ruleType, Class clazz, String methodName) {
            this.ruleType = ruleType;
            this.clazz = clazz;
            this.methodName = methodName;
        }
        
        @Override
        public String toString() {
            StringBuilder bld = new StringBuilder("InstallTriggerInfo [");
            bld.append("clazz=").append(this.clazz).append(", methodName=").append(this.methodName);
            bld.append("]");
            return bld.toString();
        }
    }
    
    /**
     * Searched in order and the first match wins; only that entry's ruleType is logged.
     */
    private static final InstallTriggerInfo[] installPointList = new InstallTriggerInfo[] {
        // Alert, Validation, or Workflow rules are installed when called from extProcessCommand in ImportRuleScriptCommand
        new InstallTriggerInfo("Alert, Validation, or Workflow", ImportRuleScriptCommand.class, "extProcessCommand"),
        // Invoice Audit rules are installed when called from ImportInvoiceAuditRuleCommand
        new InstallTriggerInfo("Invoice Audit", ImportInvoiceAuditRuleCommand.class, null)
    };
    
    private static final InstallTriggerInfo[] cleanupPointList = new InstallTriggerInfo[] {
        // Alert, Validation, and Workflow rules are cleaned up when called from getScriptService of their respective util class
        new InstallTriggerInfo("Alert", AlertUtil.class, "getScriptService"),
        new InstallTriggerInfo("Validation", AuditRuleUtil.class, "getScriptService"),
        new InstallTriggerInfo("Workflow", WorkflowUtil.class, "getScriptService"),
        // Invoice Audit rules are cleaned up when called from ImportInvoiceAuditRuleCommand
        new InstallTriggerInfo("Invoice Audit", ImportInvoiceAuditRuleCommand.class, null)
    };
    
    private static boolean isInstallTime() {
        boolean retValue = false;
        for (InstallTriggerInfo info : installPointList) {
            if (MiscUtil.calledBy(info.clazz, info.methodName)) {
                info("Installing " + info.ruleType + " rule...");
                retValue = true;
                break;
            }
        }
        return retValue;
    }
    
    private static boolean isCleanupTime() {
        boolean retValue = false;
        for (InstallTriggerInfo info : cleanupPointList) {
            if (MiscUtil.calledBy(info.clazz, info.methodName)) {
                info("Cleaning up " + info.ruleType + " rule...");
                retValue = true;
                break;
            }
        }
        return retValue;
    }

    /**
     * 1. read and parse the installer file
     * 2. setup the properties in the installer script object
     * 3. validate requirements
     * 4. execute the script
     * 
     * @param scriptFile
     * @param props
     * @param tempFolder
     * @throws Exception
     */
    private static void processScript(File scriptFile, InstallerProperties props, File tempFolder) throws Exception {
        
        info("Processing Installer Script " + scriptFile.getName());
        
        InstallerScript script = new InstallerScript();
        script.setProperties(props);
        script.setRuleFileName(FilenameUtils.getBaseName(scriptFile.getPath()));
        
        info("=== Installer Properties ===");
        for (Object obj : props.getPropertyNames()) {
            String propName = (String) obj;
            info(propName + " = " + props.getProperty(propName));
        }
        info("============================");
        
        script.setSourceFolder(tempFolder);
        script.loadFile(scriptFile, props);
        
        /**
         * TODO: good place to put any validations/checks that are required, such as:
         * -- a file required by the script is missing
         * -- the rule version is not greater than the current version
         * -- the rule name is not a valid, allowed rule name
         */
        info("Validating requirements...");
        // Swaps only a trailing .install for .bsi, with the dot quoted as a literal:
        // /tmp/x/MyRule.install becomes /tmp/x/MyRule.bsi.
        File bsiFile = new File(scriptFile.getPath().replaceAll(Pattern.quote(".install") + "$", ".bsi"));
        File originalBsiFile = InstallerUtil.originalFileForBsiFile(bsiFile);
        // Checked before execute(), so a missing original stops the install before the script
        // runs.
        if (!originalBsiFile.exists()) {
            throw new InstallerError("Original bsi file for " + bsiFile.getName() + " not found.");
        }
        
        info("Executing Installer Script " + scriptFile.getName());
        info("Installing " + props.getRuleType().getDescription() + " rule: " + props.getRuleFileName() +
                " (Version " + props.getRuleVersion() + ")");
        if (!script.execute()) {
            throw new InstallerError("Installation Script failed: " + scriptFile.getName());
        }
        info("Installation Script completed successfully: " + scriptFile.getName());
    }
    
    public static void info(String msg) {
        getLogger().info(msg);
    }
    
    public static void debug(String msg) {
        // getProperties() recreates an empty properties object if this is called after installRule
        // has cleared it.
        if (getProperties().debugLogging()) {
            getLogger().debug(msg);
        }
    }
    
    public static void warning(String msg) {
        getLogger().warning(msg);
    }

    public static void warning(Throwable e) {
        getLogger().exception(e);
    }

    public static void error(String msg) {
        getLogger().error(msg);
    }
    
    public static boolean isEmpty(Object obj) {
        return InstallerUtil.isEmpty(obj);
    }

    public static void setLogFileMgr(InstallerLogFileManager logFileMgr) {
        RuleInstaller.logFileMgr = logFileMgr;
        RuleInstaller.logger = null;
    }

    public static InstallerLogFileManager logFileMgr() {
        return logFileMgr;
    }
    
    public static LogFileLogger getLogger() {
        // Built on first use after each setLogFileMgr call, with the log file manager set then.
        if (RuleInstaller.logger == null) {
            RuleInstaller.logger = new LogFileLogger(RuleInstaller.logFileMgr);
        }
        return RuleInstaller.logger;
    }
}
