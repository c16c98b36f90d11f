/*
 * Builds and sends an HTML email to the configured rule administrators listing a batch of error
 * messages. The constructor reads the configuration manager for the send switch, recipients,
 * sender, template and subject. It configures the email and sets doSend only when sending is
 * enabled, the errors are non-empty and a recipient set exists. The errors are joined into one
 * string, which the nested TokenReplacer pairs with environment details for both subject and body.
 * send() passes the call on to the base class only when that setup completed.
 */
package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.control.UserData;
import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.DatabaseInfo;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public class RuleAdminErrorsEmail extends BasicEmail {
    private static final String defaultFromAddress = "no-reply@mail.example";
	private static final String defaultRuleAdminErrorTemplateFile = "RuleAdminErrorsEmailTemplate.txt";
    /**
     * Set to true only as the last step of a fully successful constructor setup. It stays false
     * when sending is disabled, when errors or recipients are empty, or when any step throws.
     */
    private boolean doSend;

    public RuleAdminErrorsEmail(Collection<String> errors) {
		// Any Throwable from configuration, template loading or token setup is logged as a rule
		// error instead of being thrown, so construction never fails and the email is just left
		// unsendable.
		try {
		if (configMgr().sendRuleAdminErrors() && !Util.isEmpty(errors)) {
            Set<String> toAddr = configMgr().ruleAdministratorEmailToAddress();
            if (!Util.isEmpty(toAddr)) {
    				setToAddressList(toAddr);
    				String fromAddr = configMgr().ruleAdministratorEmailFromAddress();
                    if (Util.isEmpty(fromAddr)) {
                        fromAddr = defaultFromAddress;
                    }
    				setFromAddress(fromAddr);
                    File template = configMgr().ruleAdministratorEmailTemplate();
                    // A configured template file is used only if it exists and passes
                    // isValidEmailTemplate. Otherwise the bundled default resource is loaded as
                    // text, and only in that case is the configured subject applied.
                    if (template == null || !isValidEmailTemplate(template)) {
                        String resourcePath = Util.getLibResourcesPath() + defaultRuleAdminErrorTemplateFile; 
                        String content = Util.resourceToString(this.getClass(), resourcePath);
                        loadEmailTemplateText(content);
                        String subject = configMgr().ruleAdministratorEmailSubject();
                        if (!Util.isEmpty(subject)) {
                            setTemplateSubject(subject);
                        }
                    } else {
                        setTemplateFile(template);
                    }
                    setUseHtmlFormat(true);
                    StringBuilder sb = new StringBuilder();
                    // Every message, including the last, is followed by a line separator, so
                    // errors "A" and "B" give "A", newline, "B", newline.
                    for (String msg : errors) {
                        sb.append(msg + Util.newLine());
                    }
                    // One replacer instance serves both subject and body, so both can use the same
                    // tokens.
                    TokenReplacer tr = new TokenReplacer(sb.toString());
                    setSubjectTokenReplacer(tr);
                    setBodyTokenReplacer(tr);
    				doSend = true;
    		}
        }
		} catch (Throwable e) {
            Log.ruleError(Util.getMessage(e));
        }
	}

    public RuleAdminErrorsEmail(RuleErrorList errors) {
        // Uses getUniqueMessages, so repeated messages in the list appear once, in first-seen
        // order.
        this(errors.getUniqueMessages());
    }

    @Override
    public void send() throws Exception {
        // When setup did not complete, the send is skipped and only logged at info level; no
        // exception is raised.
        if (doSend) {
            super.send();
        } else {
            Log.info("Unable to send Rule Admin Errors email");
        }
    }

    private BaseConfigurationMgr configMgr() {
		return Util.getConfigurationMgr();
	}
    
    /**
     * Fills a fixed set of named tokens from the runtime context at construction, with
     * auto-registration switched on before any value is put.
     */
    static class TokenReplacer extends BaseTokenReplacer {
        public static final String ruleNameToken = "RuleName";
        public static final String ruleVersionToken = "RuleVersion";
        public static final String clientNameToken = "ClientName";
        public static final String clientEnvironmentToken = "ClientEnvironment";
        public static final String databaseNameToken = "DatabaseName";
        public static final String databaseServerToken = "DatabaseServer";
        public static final String suiteServerToken = "SuiteServer";
        public static final String javaVersionToken = "JavaVersion";
        public static final String operatingSystemNameToken = "OS.Name";
        public static final String operatingSystemVersionToken = "OS.Version";
        public static final String applicationNameToken = "AppName";
        public static final String applicationVersionToken = "AppVersion";
        public static final String errorDetailsToken = "ErrorDetails";
        
        public TokenReplacer(String errorDetails) {
            super();
            // An exception while collecting values is logged. The replacer keeps the tokens set
            // before the failure, so later ones such as ErrorDetails can be absent.
            try {
                setAutoRegisterTokens(true);
                putStringValue(ruleNameToken, Util.getRuleName());
                putStringValue(ruleVersionToken, Util.getRuleVersion());
                putStringValue(clientNameToken, Util.getClientName());
                putStringValue(clientEnvironmentToken, Util.getClientEnvironment());
                putStringValue(suiteServerToken, Util.getServerName());
                putStringValue(javaVersionToken, System.getProperty("java.version"));                
                putStringValue(operatingSystemNameToken, System.getProperty("os.name"));                
                putStringValue(operatingSystemVersionToken, System.getProperty("os.version"));                
                DatabaseInfo dbInfo = Util.getDbInfo();
                if (dbInfo!=null) {
                    String dbName = dbInfo.getDisplayName();
                    String dbNum = dbInfo.getDbNum();
                    // The number is shown in parentheses only when it differs from the display
                    // name, ignoring case. Display "Prod" with number "12" gives "Prod (12)",
                    // while "12" with "12" gives just "12".
                    if (dbName.equalsIgnoreCase(dbNum)) {
                        putStringValue(databaseNameToken, dbName);
                    } else {
                        putStringValue(databaseNameToken, dbName + " (" + dbNum + ")");
                    }
                    putStringValue(databaseServerToken, dbInfo.getHost());
                }
                UserData userData = Util.getUserData();
                if (userData!=null) {
                    String appName = userData.getAppName();
                    putStringValue(applicationNameToken, appName);
                    // The version token is set only for these two application names; any other
                    // name leaves it unset.
                    if (appName.equalsIgnoreCase("eCounsel")) {
                        putStringValue(applicationVersionToken, "@VERSION@");
                    } else if (appName.equalsIgnoreCase("Secretariat")) {
                        putStringValue(applicationVersionToken, "@VERSION@");
                    }
                }
                putStringValue(errorDetailsToken, errorDetails);
            } catch (Exception e) {
                Log.exception(e);
            }
        }
        
    }

}
