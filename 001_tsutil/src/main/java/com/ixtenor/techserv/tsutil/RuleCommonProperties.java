/*
 * Collects, as public static String constants, a properties file name and the setting keys used
 * alongside it, so that each key is written once and referenced by constant; the class holds no
 * state or logic.
 */
package com.ixtenor.techserv.tsutil;

public final class RuleCommonProperties
    {
    /**
     * A file name only, with no folder part; any directory must be supplied by the code that opens
     * it.
     */
    public static final String ruleCommonPropertiesFilename                     = "RuleCommon.properties";
    public static final String configFolderOverrideProperty                     = "ConfigFolderOverride";
    public static final String logOptionsProperty                               = "LogOptions";
    public static final String LibTracePatternsProperty                         = "LibTracePatterns";
    public static final String LibTraceExcludePatternsProperty                  = "LibTraceExcludePatterns";
    /**
     * Named as an environment variable rather than a property; its value carries a dotted prefix
     * that the two trace-pattern keys above lack.
     */
    public static final String libTraceMaxEnvVariable                           = "RSL.LibTraceMax";
    public static final String logSystemPropertiesProperty                      = "LogSystemProperties";
    public static final String applicationBaseUrlProperty                       = "ApplicationBaseURL";
    public static final String textSnippetLengthProperty                        = "TextSnippetLength";
    public static final String globalToAddressOverrideProperty                  = "GlobalToAddressOverride";
    /**
     * The four RuleAdministratorEmail keys share one dotted prefix, as the Client, TestEmailServer
     * and ExportFileWriter keys do, which groups related settings by name.
     */
    public static final String ruleAdministratorEmailToAddressProperty          = "RuleAdministratorEmail.ToAddress";
    public static final String ruleAdministratorEmailFromAddressProperty        = "RuleAdministratorEmail.FromAddress";
    public static final String ruleAdministratorEmailTemplateProperty           = "RuleAdministratorEmail.Template";
    public static final String ruleAdministratorEmailSubjectProperty            = "RuleAdministratorEmail.Subject";
    public static final String forbidConsoleCaptureProperty                     = "ForbidConsoleCapture";
    public static final String suiteLogMessageFormatProperty                    = "SuiteLogMessageFormat";
    public static final String ruleLogMessageFormatProperty                     = "RuleLogMessageFormat";
    public static final String consoleMessageFormatProperty                     = "ConsoleMessageFormat";
    public static final String clientNameProperty                               = "Client.Name";
    public static final String clientEnvironmentProperty                        = "Client.Environment";
    public static final String runAlertRulesOnUpdatesProperty                   = "RunAlertRulesOnUpdates";
    public static final String runValidationRulesOnUpdatesProperty              = "RunValidationRulesOnUpdates";
    public static final String runWorkflowRulesOnUpdatesProperty                = "RunWorkflowRulesOnUpdates";
    public static final String allowRuleRecursionProperty                       = "AllowRuleRecursion";
    public static final String testEmailServerHostProperty                      = "TestEmailServer.Host";
    public static final String testEmailServerUserLoginProperty                 = "TestEmailServer.UserLogin";
    public static final String testEmailServerUserPasswordProperty              = "TestEmailServer.UserPassword";
    public static final String exportFileWriterTempFolderProperty               = "ExportFileWriter.TempFolder";

    
    /**
     * Since the class is final, protected here adds nothing beyond package access: only code in
     * this package can create an instance, and an instance offers nothing the static constants do
     * not.
     */
    protected RuleCommonProperties()
        {
        }
    }
