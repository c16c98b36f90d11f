/*
 * Holds the names of the properties shared by all rules and the file name they are stored under.
 * PropertyMgr reads these keys through its typed getters when it loads and processes the common
 * properties file. The class holds only constants and has a protected constructor.
 */
package com.ixtenor.techserv.tsutil;

/**
 * Collects keys for common properties. These properties are common to all rules.
 */

public final class RuleCommonProperties {
    /**
     * PropertyMgr.commonPropertiesFile joins this name to the default config folder. That file is
     * merged before the rule's own properties file, so the rule file can replace its values.
     */
    public static final String ruleCommonPropertiesFilename = "RuleCommon.properties";

    /**
     * Read only after the common file is merged. A non-null folder goes to
     * Paths.overrideConfigFolder, which can change where the rule's own properties file is then
     * looked up.
     */
    public static final String configFolderOverrideProperty  = "ConfigFolderOverride";

    /**
     * Split on commas and lowercased. PropertyMgr.logOptions also appends RuleLogMessageFormat and
     * ConsoleMessageFormat as name=value entries.
     */
    public static final String logOptionsProperty            = "LogOptions";
    public static final String LibTracePatternsProperty      = "LibTracePatterns";
    /**
     * When this comma-separated list is non-empty, it is used in exclude mode and LibTracePatterns
     * is ignored.
     */
    public static final String LibTraceExcludePatternsProperty = "LibTraceExcludePatterns";
    public static final String libTraceMaxEnvVariable        = "RSL.LibTraceMax";

    public static final String logSystemEnvironmentProperty  = "LogSystemEnvironment";
    public static final String logSystemPropertiesProperty   = "LogSystemProperties";
    public static final String logJavaClasspathProperty      = "LogJavaClasspath";

    public static final String applicationBaseUrlProperty    = "ApplicationBaseURL";
    /**
     * Read with a minimum of 1. When set, it is copied into Text.textSnippetLength.
     */
    public static final String textSnippetLengthProperty     = "TextSnippetLength";
    public static final String globalToAddressOverrideProperty = "GlobalToAddressOverride";

    public static final String ruleAdministratorEmailToAddressProperty   = "RuleAdministratorEmail.ToAddress";
    public static final String ruleAdministratorEmailFromAddressProperty = "RuleAdministratorEmail.FromAddress";
    public static final String ruleAdministratorEmailTemplateProperty    = "RuleAdministratorEmail.Template";
    public static final String ruleAdministratorEmailSubjectProperty     = "RuleAdministratorEmail.Subject";

    /**
     * Once this is already true, mergeProperties drops the key from any later properties, so it
     * cannot be switched off again.
     */
    public static final String forbidConsoleCaptureProperty  = "ForbidConsoleCapture";

    public static final String suiteLogMessageFormatProperty = "SuiteLogMessageFormat";
    public static final String ruleLogMessageFormatProperty  = "RuleLogMessageFormat";
    public static final String consoleMessageFormatProperty  = "ConsoleMessageFormat";

    // Special properties which are used by some rules.

    public static final String clientNameProperty             = "Client.Name";
    public static final String clientEnvironmentProperty     = "Client.Environment";

    public static final String runAlertRulesOnUpdatesProperty = "RunAlertRulesOnUpdates";
    public static final String runValidationRulesOnUpdatesProperty = "RunValidationRulesOnUpdates";
    public static final String runWorkflowRulesOnUpdatesProperty = "RunWorkflowRulesOnUpdates";
    public static final String allowRuleRecursionProperty    = "AllowRuleRecursion";

    public static final String testEmailServerHostProperty        = "TestEmailServer.Host";
    public static final String testEmailServerUserLoginProperty   = "TestEmailServer.UserLogin";
    public static final String testEmailServerUserPasswordProperty = "TestEmailServer.UserPassword";

    public static final String exportFileWriterTempFolderProperty = "ExportFileWriter.TempFolder";

    // This class contains static constants. It should not be instantiated.

    protected RuleCommonProperties() {
    }
}
