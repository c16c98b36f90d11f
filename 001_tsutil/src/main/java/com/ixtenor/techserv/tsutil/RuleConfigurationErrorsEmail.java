/*
 * Builds an HTML email listing rule configuration errors, addressed to the configured
 * administrator recipients. The constructor reads recipients, sender, template and subject from
 * PropertyMgr. It then fills one TokenReplacer with rule, client, database, platform and
 * application details plus the error list, and uses it for both subject and body. Setup failures
 * are logged rather than thrown and leave doSend false, in which case send() only logs that the
 * email could not be sent.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.control.UserData;
import com.ixtenor.util.DatabaseInfo;

import java.io.File;
import java.util.Set;

public class RuleConfigurationErrorsEmail extends BasicEmail
    {
    private static final String     defaultFromAddress              = "no-reply@company.example";
    private static final String     defaultTemplatePath             = "data/RuleConfigurationErrorEmail.txt";
    
    /**
     * Set to true only as the constructor's last step, after every setup call has succeeded; each
     * early return or caught failure leaves the default false.
     */
    private boolean                 doSend;
    
    static class TokenReplacer extends BaseTokenReplacer
        {
        public static final String  ruleNameToken                   = "RuleName";
        public static final String  ruleVersionToken                = "RuleVersion";
        public static final String  clientNameToken                 = "ClientName";
        public static final String  clientEnvironmentToken          = "ClientEnvironment";
        public static final String  databaseNameToken               = "DatabaseName";
        public static final String  databaseServerToken             = "DatabaseServer";
        public static final String  suiteServerToken                = "SuiteServer";
        public static final String  javaVersionToken                = "JavaVersion";
        public static final String  operatingSystemNameToken        = "OS.Name";
        public static final String  operatingSystemVersionToken     = "OS.Version";
        public static final String  applicationNameToken            = "AppName";
        public static final String  applicationVersionToken         = "AppVersion";
        public static final String  errorDetailsToken               = "ErrorDetails";
        
        
        public TokenReplacer(String errorDetails)
            {
            // Any exception while collecting values is logged and stops the remaining putValue
            // calls, so tokens already set stay and the later ones are left unset.
            try {

                setAutoRegisterTokens(true);

                putValue(ruleNameToken, Util.getRuleName());
                putValue(ruleVersionToken, Util.getRuleVersion());
                putValue(clientNameToken, Util.getClientName());
                putValue(clientEnvironmentToken, Util.getClientEnvironment());
                putValue(suiteServerToken, Util.getServerName());
                putValue(javaVersionToken, System.getProperty("java.version"));
                putValue(operatingSystemNameToken, System.getProperty("os.name"));
                putValue(operatingSystemVersionToken, System.getProperty("os.version"));
                
                DatabaseInfo dbInfo = Util.getDbInfo();

                if (dbInfo != null)
                    {
                    String dbName = dbInfo.getDisplayName();
                    String dbNum =  dbInfo.getDbNum();

                    // Shows the number only when it differs from the display name ignoring case:
                    // name Prod with number 12 gives Prod (12), while name PROD with number prod
                    // gives just PROD.
                    if (dbName.equalsIgnoreCase(dbNum))
                        {
                        putValue(databaseNameToken, dbName);
                        }
                    else
                        {
                        putValue(databaseNameToken, dbName + " (" + dbNum + ")");
                        }
                    
                    putValue(databaseServerToken, dbInfo.getHost());
                    }
                
                UserData userData = Util.getUserData();
                
                if (userData != null)
                    {
                    String appName = userData.getAppName();
                    
                    putValue(applicationNameToken, appName);
                    
                    // Only these two application names get a version token, both with the same
                    // literal; any other name leaves AppVersion unset.
                    if (appName.equalsIgnoreCase("eCounsel"))
                        {
                        putValue(applicationVersionToken, "@VERSION@");
                        }
                    else if (appName.equalsIgnoreCase("Secretariat"))
                        {
                        putValue(applicationVersionToken, "@VERSION@");
                        }
                    }

                putValue(errorDetailsToken, errorDetails);
                }
            catch (Exception e)
                {
                Log.exception(e);
                }
            }
        }
    
    
    public RuleConfigurationErrorsEmail(PropertyMgr pm, Set<String> errors)
        {
        // The errors argument only decides whether an email is built; the body text comes from
        // Util.getRuleConfigurationErrors() below.
        if (pm == null || Util.isEmpty(errors)) return;
        
        Set<String> toAddr = pm.ruleAdministratorEmailToAddress();
        if (Util.isEmpty(toAddr)) return;
        
        try
            {
            setToAddressList(toAddr);
            
            String fromAddr = null;
            Set<String> tmp = pm.ruleAdministratorEmailFromAddress();
            // A From address is taken only when exactly one is configured; zero addresses, two or
            // more, or a single empty one fall back to defaultFromAddress.
            if (tmp.size() == 1)
                {
                fromAddr = tmp.iterator().next();
                }
            if (Util.isEmpty(fromAddr))
                {
                fromAddr = defaultFromAddress;
                }
            setFromAddress(fromAddr);
            
            File template = pm.ruleAdministratorEmailTemplate();
            // Without a usable template file, the bundled default text is loaded and a non-empty
            // configured subject replaces its subject; a valid template file is used as is, and
            // the configured subject is then not applied.
            if (template == null || !BasicEmail.isValidEmailTemplate(template))
                {
                String content = Util.resourceToString(getClass(), defaultTemplatePath);
                loadEmailTemplateText(content);
                
                String subject = pm.ruleAdministratorEmailSubject();
                if (!Util.isEmpty(subject))
                    {
                    setTemplateSubject(subject);
                    }
                }
            else
                {
                setTemplateFile(template);
                }
            
            setUseHtmlFormat(true);
            
            StringBuilder sb = new StringBuilder();
            for (String msg : Util.getRuleConfigurationErrors())
                {
                // Each error becomes one line ending in Util.newLine(), so three recorded messages
                // give three lines in ErrorDetails.
                sb.append(msg + Util.newLine());
                }
            
            TokenReplacer tr = new TokenReplacer(sb.toString());
            setSubjectTokenReplacer(tr);
            setBodyTokenReplacer(tr);
            
            doSend = true;
            }
        catch (Throwable e)
            {
            // Catching Throwable keeps any setup failure, including one from template loading or
            // token setup, from escaping the constructor; only its message is logged.
            Log.ruleError(Util.getMessage(e));
            }
        }
    
    
    @Override
    public void send() throws Exception
        {
        if (doSend)
            {
            super.send();
            }
        else
            {
            Log.info("Unable to send Rule Configuration Error email");
            }
        }
    }
