/*
 * Configuration for an iManage matter export. It defines the property-name constants and typed
 * accessors that read them through the inherited propMgr, with defaults where given, and it holds
 * the helper objects a run needs. initObject must run before message, runDate, runDateTime or the
 * filename token replacer are used, because it creates the message manager and fixes the run
 * timestamp. The managers and the exporter come from the object factory, the export paths are
 * built by IManageUtil, and all of them are created on first request and reused afterwards.
 * Subclasses supply the export and log folders and may override the two create...ExportFile
 * switches that make the filename templates mandatory.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.DateTimeTokenReplacer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;

import java.io.File;
import java.util.Date;
import java.util.Set;

public abstract class IManageConfigurationMgr extends BaseConfigurationMgr {

    // dates and formats //
    @Optional
    public static final String dateFormatMessagesProperty = "DateFormat.Messages";

    @Required
    public static final String dateTimeFormatFilenamesProperty = "DateTimeFormat.Filenames";

    @Optional
    public static final String dateSentToIManageUfpIdProperty = "DateSentToIManageUfpId";

    // files and logging //
    @Optional
    public static final String matterCreationFilenameTemplateProperty = "MatterCreationFilenameTemplate";

    @Optional
    public static final String workspaceCreationFilenameTemplateProperty = "WorkspaceCreationFilenameTemplate";

    @Optional
    public static final String logFilenameTemplateProperty = "Logging.FilenameTemplate";

    @Optional
    public static final String logEmailToAddressesProperty = "Logging.EmailToAddresses";

    @Optional
    public static final String logEmailFromAddressProperty = "Logging.EmailFromAddress";

    @Optional
    public static final String logDetailContentProperty = "Logging.DetailContent";

    @Optional
    public static final String logSendEmptyLogProperty = "Logging.SendEmptyLog";

    @Optional
    public static final String logEmailTemplatePathProperty = "Logging.EmailTemplatePath";

    @Optional
    public static final String logEmailSubjectProperty = "Logging.EmailSubject";

    @Optional
    public static final String logSendLogAsAttachmentProperty = "Logging.SendLogAsAttachment";

    @Optional
    public static final String debugDontSetSentToImanageDateProperty = "Debug.DontSetSentToImanageDate";

    // runtime persistence // 
    private Date runDate;
    /**
     * Taken once in initObject, and runDate is this value passed through Dates.truncateDate.
     * Filenames generated during one run therefore share a single timestamp.
     */
    private Date runDateTime;
    private IManageMessageMgr msgMgr;
    /**
     * Built on first use and then kept, so the date-time format read at that moment stays in force
     * for the rest of the run.
     */
    private BaseTokenReplacer filenameGeneratorTokenReplacer;
    private IManageDbMgr dbMgr;
    private IManageLogFileManager logFileMgr;
    private IManageMatterExporter matterExporter;
    /**
     * Protected so a subclass can assign its own factory; getFactory falls back to
     * IManageObjectFactory.getInstance only while this is null.
     */
    protected IManageObjectFactory factory;
    
    /**
     * Cached results of matterCreationFilePath and workspaceCreationFilePath, each computed once
     * per instance.
     */
    private File matterCreationFilePath;
    private File workspaceCreationFilePath;


    public IManageConfigurationMgr() throws Exception {
        // do nothing
    }
    
    public abstract File exportFolder() throws RuleConfigurationError;
    
    public abstract File logFolder() throws RuleConfigurationError;
    
    @Override
    protected void initObject() throws RuleError {
        // Base initialisation runs first; a failure while creating the message manager is logged
        // and rethrown as RuleError.
        super.initObject();
        try {
            this.msgMgr = getFactory().createMessageMgr();
            this.runDateTime = Dates.now();
            this.runDate = Dates.truncateDate(runDateTime);
        } catch (Exception e) {
            Log.exception(e);
            throw new RuleError(e);
        }
    }
    
    @Override
    public void validate() throws Exception {
        super.validate();

    }

    @Override
    protected void validateOnActivation() throws RuleConfigurationError {
        super.validateOnActivation();
    }



    public String dateFormatMessages() throws Exception {
        // default to the suite's date format
        String defaultFormat = SuiteUtil.getSuiteDateFormat();
        // Falls back to the suite-wide date format when the property is unset.
        return propMgr.getStringProperty(dateFormatMessagesProperty, defaultFormat);
    }



    public String dateTimeFormatFilenames() throws RuleConfigurationError {
        // The default writes year, month and day, an underscore, then hours, minutes, seconds and
        // milliseconds, all fixed width. Filenames from different runs therefore sort by time.
        String defaultFormat = "yyyyMMdd_HHmmssSSS";
        return propMgr.getStringProperty(dateTimeFormatFilenamesProperty, defaultFormat);
    }

    
    @PostActivationValidationMethod
    public Integer dateSentToIManageUfpId() throws RuleConfigurationError {
        // A null result makes IManageDbMgr.setDateSentToIManage skip writing the date.
        return propMgr.getUfpIdProperty(dateSentToIManageUfpIdProperty);
    }


    public String matterCreationFilenameTemplate() throws RuleConfigurationError {
        String retValue = propMgr.getStringProperty(matterCreationFilenameTemplateProperty);
        // The template is mandatory only while createMatterCreationExportFile returns true. This
        // class always returns true, so a subclass has to override it to make the template
        // optional.
        if (createMatterCreationExportFile() && Util.isEmpty(retValue)) {
            throw new RuleConfigurationError(matterCreationFilenameTemplateProperty
                    + " property must be set");
        }
        return retValue;
    }
    
    public String workspaceCreationFilenameTemplate() throws RuleConfigurationError {
        String retValue = propMgr.getStringProperty(workspaceCreationFilenameTemplateProperty);
        if (createWorkspaceCreationExportFile() && Util.isEmpty(retValue)) {
            throw new RuleConfigurationError(workspaceCreationFilenameTemplateProperty
                    + " property must be set");
        }
        return retValue;
    }
    
    public File matterCreationFilePath() throws Exception {
        if (matterCreationFilePath == null) {
            String template = matterCreationFilenameTemplate();
            // Reached only when a subclass has switched the export off but the path is still
            // requested, leaving no template to build it from.
            if (Util.isEmpty(template)) {
                throw new RuleConfigurationError("Cannot generate path to Matter Creation file as "
                        + "filename template is not set.");
            }
            // The path is built from the template by IManageUtil and cached, so a later change to
            // the template is not picked up.
            matterCreationFilePath = IManageUtil.generateFilePathForFilenameTemplate(template);
        }
        return matterCreationFilePath;
    }
    
    public File workspaceCreationFilePath() throws Exception {
        if (workspaceCreationFilePath == null) {
            String template = workspaceCreationFilenameTemplate();
            if (Util.isEmpty(template)) {
                throw new RuleConfigurationError("Cannot generate path to Workspace Creation file as "
                        + "filename template is not set.");
            }
            // Cached on the same terms as the matter creation path.
            workspaceCreationFilePath = IManageUtil.generateFilePathForFilenameTemplate(template);
        }
        return workspaceCreationFilePath;
    }

    public String logFilenameTemplate() throws RuleConfigurationError {
        return propMgr.getStringProperty(logFilenameTemplateProperty);
    }


    @PostActivationValidationMethod
    public Set<String> logEmailToAddresses() throws RuleConfigurationError {
        return propMgr.getEmailListProperty(logEmailToAddressesProperty);
    }


    @PostActivationValidationMethod
    public String logEmailFromAddress() throws RuleConfigurationError {
        return propMgr.getEmailProperty(logEmailFromAddressProperty);
    }

    
    public String logDetailContent() throws RuleConfigurationError {
        return propMgr.getStringProperty(logDetailContentProperty);
    }
    
    
    @PostActivationValidationMethod
    public Boolean logSendEmptyLog() throws RuleConfigurationError {
        return propMgr.getBooleanProperty(logSendEmptyLogProperty);
    }


    @PostActivationValidationMethod
    public File logEmailTemplatePath() throws RuleConfigurationError {
        return propMgr.getFileProperty(logEmailTemplatePathProperty, 5);
    }

    
    public String logEmailSubject() throws RuleConfigurationError {
        return propMgr.getStringProperty(logEmailSubjectProperty);
    }


    @PostActivationValidationMethod
    public Boolean sendLogAsAttachment() throws RuleConfigurationError {
        return propMgr.getBooleanProperty(logSendLogAsAttachmentProperty);
    }
    
    
    @PostActivationValidationMethod
    public Boolean debugDontSetSentToImanageDate() throws RuleConfigurationError {
        return propMgr.getBooleanProperty(debugDontSetSentToImanageDateProperty);
    }


    public Date runDate() {
        return runDate;
    }


    public Date runDateTime() {
        return runDateTime;
    }
    
    
    public String message(String msgName) throws RuleConfigurationError {
        // Uses msgMgr as created by initObject.
        return msgMgr.message(msgName);
    }


    public String message(String msgName, BaseTokenReplacer tr)
            throws RuleConfigurationError {
        return msgMgr.message(msgName, tr);
    }


    public BaseTokenReplacer getFilenameGeneratorTokenReplacer() throws Exception {
        if (filenameGeneratorTokenReplacer == null) {
            // Both the date-time value and the run date-time value are the run timestamp, and both
            // are formatted with the filename format.
            DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
            tr.setDateTimeValue(runDateTime());
            tr.setDateTimeFormat(dateTimeFormatFilenames());
            tr.setRunDateTimeValue(runDateTime());
            tr.setTimeStampFormat(dateTimeFormatFilenames());
            filenameGeneratorTokenReplacer = tr;
        }
        return filenameGeneratorTokenReplacer;
    }


    protected IManageObjectFactory getFactory() {
        if (this.factory == null) {
            // Shared instance from IManageObjectFactory, used unless a subclass has assigned its
            // own.
            this.factory = IManageObjectFactory.getInstance();
        }
        return this.factory;
    }
    

    public IManageDbMgr dbMgr() throws Exception {
        if (dbMgr == null) {
            // The database manager, log file manager and matter exporter are each created once per
            // configuration object through the factory and then reused.
            dbMgr = getFactory().createDbMgr();
        }
        return dbMgr;
    }
    
    
    public IManageLogFileManager logFileMgr() throws Exception {
        if (logFileMgr == null) {
            logFileMgr = getFactory().createLogFileManager();
        }
        return logFileMgr;
    }
    
    public IManageMatterExporter matterExporter() throws Exception {
        if (matterExporter == null) {
            matterExporter = getFactory().createMatterExporter();
        }
        return matterExporter;
    }

    
    /**
     * Always true here, which makes matterCreationFilenameTemplate required. A subclass can
     * override it to make the matter export optional.
     */
    public boolean createMatterCreationExportFile() {
        return true;
    }

    
    /**
     * Always true here, which makes workspaceCreationFilenameTemplate required unless a subclass
     * overrides it.
     */
    public boolean createWorkspaceCreationExportFile() {
        return true;
    }
    
}
