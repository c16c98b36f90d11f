/*
 * Replaces named tokens in text with values taken from the installer folders and the installer
 * properties, then records any token references still left in the result. It is built with six
 * fixed token names and auto-registration switched on, so property names also become usable
 * tokens. The folder tokens are filled only when a data root folder is known. Each replaceTokens
 * call rescans its own output and replaces the set of leftover references.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.SubstitutionToken;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerTokenReplacer extends BaseTokenReplacer<SubstitutionToken> {
    public static final String ruleNameToken = "RuleName";
    public static final String ruleFileNameToken = "RuleFileName";
    public static final String dataRootToken = "DataRoot";
    public static final String scriptsFolderToken = "ScriptsFolder";
    public static final String libFolderToken = "LibFolder";
    public static final String configFolderToken = "ConfigFolder";
    
    private static final String[] tokens = new String[] {
        ruleNameToken,
        ruleFileNameToken,
        dataRootToken,
        scriptsFolderToken,
        libFolderToken,
        configFolderToken
    };
    
    private static Pattern tokenReferencePattern = new SubstitutionToken().getContainsTokenReferencePattern();
    private Set<String> undefinedTokens = new HashSet<>();
    
    /**
     * The four folder tokens get canonical paths and are set only when a data root folder exists.
     * Otherwise they stay unset.
     */
    public InstallerTokenReplacer() throws Exception {
        super(tokens);
        setNoValueString(null);
        setAutoRegisterTokens(true);
        if (InstallerUtil.dataRootFolder() != null) {
            putStringValue(dataRootToken, InstallerUtil.dataRootFolder().getCanonicalPath());
            putStringValue(scriptsFolderToken, InstallerUtil.scriptsFolder().getCanonicalPath());
            putStringValue(libFolderToken, InstallerUtil.libFolder().getCanonicalPath());
            putStringValue(configFolderToken, InstallerUtil.configFolder().getCanonicalPath());
        }
    }
    
    /**
     * Property values are applied after the folder values, one token per property name.
     */
    public InstallerTokenReplacer(InstallerProperties props) throws Exception {
        this();
        if (props != null) {
            String propName;
            for (Object obj : props.getPropertyNames()) {
                propName = (String) obj;
                putStringValue(propName, props.getProperty(propName));
            }
        }
    }
    
    public void setRuleFileName(String value) throws Exception {
        putStringValue(ruleFileNameToken, value);
    }

    public void setRuleName(String value) throws Exception {
        putStringValue(ruleNameToken, value);
    }
    
    @Override
    public String replaceTokens(Object templateText) {
        String retValue = super.replaceTokens(templateText);
        findUndefinedTokens(retValue);
        return retValue;
    }
    
    public Set<String> getUndefinedTokens() {
        return undefinedTokens;
    }
    
    /**
     * Starts a new set on every call, so it reflects only the latest replacement. The set ignores
     * case, so references differing only in case count once, and it stores the full matched
     * reference text.
     */
    protected void findUndefinedTokens(String text) {
        undefinedTokens = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = tokenReferencePattern.matcher(text);
        while (m.find()) {
            undefinedTokens.add(text.substring(m.start(), m.end()));
        }
    }
    
} // end of class com.ixtenor.techserv.tsutil.installer.InstallerTokenReplacer
