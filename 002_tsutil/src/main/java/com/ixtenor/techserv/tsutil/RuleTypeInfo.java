/*
 * Classifies the source text of a Java or BeanShell rule with regular expressions, recording its
 * rule type, whether it is scheduled, its declared version and the jar files it needs. The File
 * overloads read the file into a string and pass it to the String overload, where all detection
 * happens. The type is settled first; when no type pattern matches, nothing else is examined and
 * null is returned. A caller may pass an instance to be filled in place, and detection never
 * touches its encryption level.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.crypt.EncryptionLevel;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class RuleTypeInfo {

  /**
   * MULTILINE lets ^ match at any line start, so an indented "  public void
   * execute(WorkflowProfile p)" matches; the other method patterns work the same way.
   */
  public static final String workflowRuleRegex = "^\\s*public\\s+void\\s+execute\\s*\\(\\s*WorkflowProfile";
  public static final Pattern workflowRulePattern = Pattern.compile(workflowRuleRegex, Pattern.MULTILINE);
  public static final String validationRuleRegex = "^\\s*public\\s+boolean\\s+validate\\s*\\(\\s*AuditRuleProfile";
  public static final Pattern validationRulePattern = Pattern.compile(validationRuleRegex, Pattern.MULTILINE);
  public static final String alertRuleRegex = "^\\s*public\\s+void\\s+createAlerts\\s*\\(\\s*AlertProfile";
  public static final Pattern alertRulePattern = Pattern.compile(alertRuleRegex, Pattern.MULTILINE);
  /**
   * Requires an onCompete method with an empty parameter list; a declaration taking arguments does
   * not match.
   */
  public static final String invoiceAuditRuleRegex = "^\\s*public\\s+void\\s+onCompete\\s*\\(\\s*\\)";
  public static final Pattern invoiceAuditRulePattern = Pattern.compile(invoiceAuditRuleRegex, Pattern.MULTILINE);
  /**
   * Unlike the method patterns this is not anchored, so a constructor call anywhere, even mid-line
   * or inside a comment, counts; the import pattern behaves alike.
   */
  public static final String exportMapperScriptRegex = "\\s*new\\s+ExportMapperUtil\\s*\\(";
  public static final Pattern exportMapperScriptPattern = Pattern.compile(exportMapperScriptRegex, Pattern.MULTILINE);
  public static final String importMapperScriptRegex = "\\s*new\\s+ImportMapperUtil\\s*\\(";
  public static final Pattern importMapperScriptPattern = Pattern.compile(importMapperScriptRegex, Pattern.MULTILINE);
  /**
   * Captures everything between the equals sign and the first semicolon, untrimmed: "boolean
   * isScheduled = true ;" yields "true ", which is later treated as undetermined.
   */
  public static final String scheduleRuleRegex = "boolean\\s+isScheduled\\s*=\\s*([^;]+);";
  public static final Pattern scheduledRulePattern = Pattern.compile(scheduleRuleRegex, Pattern.MULTILINE);
  /**
   * Captures the raw brace contents of a __jarNames__ initialiser, quotes and spacing included;
   * detectRuleInfo splits and cleans them.
   */
  public static final String jarFileNamesRegex = "__jarNames__\\s*=\\s*\\{\\s*([^}]+)\\s*\\};";
  public static final Pattern jarFileNamesPattern = Pattern.compile(jarFileNamesRegex, Pattern.MULTILINE);
  /**
   * Because . does not cross line ends and .* is greedy, the capture runs to the last quote
   * followed by a semicolon on that line: __jarVersion__ = "2.1"; gives 2.1.
   */
  public static final String jarVersionRegex = "__jarVersion__\\s*=\\s*\"(.*)\"\\s*;";
  public static final Pattern jarVersionPattern = Pattern.compile(jarVersionRegex, Pattern.MULTILINE);
  public static final String ruleVersionRegex = "ruleVersion\\s*=\\s*\"(.*)\"\\s*;";
  public static final Pattern ruleVersionPattern = Pattern.compile(ruleVersionRegex, Pattern.MULTILINE);

  private EncryptionLevel encryptionLevel;
  private RuleType ruleType;
  /**
   * Three states: true, false, or null when the scheduling flag could not be read.
   */
  private Boolean isScheduledRule;
  /**
   * Starts empty, but detectRuleInfo replaces it with null when the source names no jars.
   */
  private Collection<String> jarFileNames = new ArrayList<String>();
  private String ruleVersion;

  public EncryptionLevel getEncryptionLevel() {
    return encryptionLevel;
  }

  public void setEncryptionLevel(EncryptionLevel encryptionLevel) {
    this.encryptionLevel = encryptionLevel;
  }

  public RuleType getRuleType() {
    return ruleType;
  }

  public void setRuleType(RuleType ruleType) {
    this.ruleType = ruleType;
  }

  /***
   * Checks if the rule is a "Scheduled" rule or not. Only applies to the alert and workflow rule types.
   * 
   * @return true if rule type of rule is alert or workflow and the isScheduled property is set to true,
   * null if this could not be determined, false otherwise.
   */
  public Boolean isScheduledRule() {
    return isScheduledRule;
  }

  public void setScheduledRule(Boolean isScheduledRule) {
    this.isScheduledRule = isScheduledRule;
  }

  public Collection<String> getJarFileNames() {
    return jarFileNames;
  }

  public void setJarFileNames(Collection<String> jarFileNames) {
    this.jarFileNames = jarFileNames;
  }

  public String getRuleVersion() {
    return Util.trimToEmpty(ruleVersion);
  }

  public void setRuleVersion(String ruleVersion) {
    this.ruleVersion = ruleVersion;
  }

  public static RuleTypeInfo detectRuleInfo(File javaOrBshFile, RuleTypeInfo ruleInfo) throws IOException, RuleError {
    // Readability is checked before FileUtils touches the file, so a bad path is reported with the
    // path in the message.
    MiscUtil.check(Paths.isReadableFile(javaOrBshFile), "File does not exist or is not readable: " + javaOrBshFile);
    // A null encoding makes FileUtils fall back to the platform default charset.
    String bshScript = FileUtils.readFileToString(javaOrBshFile, (String) null);  //FIXME: Use the correct encoding for the file
    return detectRuleInfo(bshScript, ruleInfo);
  }

  public static RuleTypeInfo detectRuleInfo(String javaOrBshContent, RuleTypeInfo ruleInfo) {
    RuleType ruleType = null;
    // Patterns are tried in a fixed order and the first hit wins: source declaring both
    // execute(WorkflowProfile and validate(AuditRuleProfile is classed as WORKFLOW; invoice audit
    // is tested before alert.
    if (workflowRulePattern.matcher(javaOrBshContent).find()) {
      ruleType = RuleType.WORKFLOW;
    } else if (validationRulePattern.matcher(javaOrBshContent).find()) {
      ruleType = RuleType.VALIDATION;
    } else if (invoiceAuditRulePattern.matcher(javaOrBshContent).find()) {
      ruleType = RuleType.INVOICEAUDIT;
    } else if (alertRulePattern.matcher(javaOrBshContent).find()) {
      ruleType = RuleType.ALERT;
    } else if (exportMapperScriptPattern.matcher(javaOrBshContent).find()) {
      ruleType = RuleType.EXPORTMAPPERSCRIPT;
    } else if (importMapperScriptPattern.matcher(javaOrBshContent).find()) {
      ruleType = RuleType.IMPORTMAPPERSCRIPT;
    }

    Boolean isScheduledRule = null;
    if (ruleType != null) {
      if (ruleType == RuleType.WORKFLOW || ruleType == RuleType.ALERT) {
        // Check if the rule is defined to be a "scheduled" rule or not
        Matcher m = scheduledRulePattern.matcher(javaOrBshContent);
        if (m.find()) {
          String value = m.group(1);
          // The comparison is exact and case-sensitive, so "TRUE", a padded value or an expression
          // such as a variable name leaves the flag null.
          if (value.equals("true")) {
            isScheduledRule = true;
          } else if (value.equals("false")) {
            isScheduledRule = false;
          }
        }
        if (isScheduledRule == null) {
          debug("Cannot determine if the " + ruleType + " rule is Scheduled or not...");
        }
      } else {
        // Only Alert and Workflow rules can be "scheduled" rules so all other types cannot be scheduled legally.
        isScheduledRule = false;
      }
    }

    String ruleVersion = null;
    if (ruleType != null) {
      // Get the version of the rule
      Matcher m = ruleVersionPattern.matcher(javaOrBshContent);
      if (m.find()) {
        ruleVersion = m.group(1);
      }
    }

    List<String> jarFileNames = null;
    if (ruleType != null) {
      // Get the jar files the rule needs (can be multiple)
      Matcher m = jarFileNamesPattern.matcher(javaOrBshContent);
      if (m.find()) {
        String value = m.group(1);
        // Example: { "a.jar" , b.jar } captures "a.jar" , b.jar plus a trailing space; splitting
        // on commas with their surrounding spaces, then stripping every quote and trimming, gives
        // a.jar and b.jar.
        String[] files = value.split("\\s*,\\s*");
        if (files.length > 0) {
          jarFileNames = new ArrayList<String>();
          for (String file : files) {
            file = file.replaceAll("\"", "").trim();
            jarFileNames.add(file);
          }
        }
      }

      // If jarFileNames var wasn't found, check for __jarVersion__ var.
      if (jarFileNames == null) {
        // Reached only when no __jarNames__ list was found; __jarVersion__ = "3.2"; then yields
        // the single name tsutil-3.2.jar.
        m = jarVersionPattern.matcher(javaOrBshContent);
        if (m.find()) {
          String value = m.group(1);
          if (!isEmpty(value)) {
            // Add the tsutil jar file name to the collection
            jarFileNames = new ArrayList<String>();
            jarFileNames.add("tsutil-" + value + ".jar");
          }
        }
      }
    }

    // All four detected fields overwrite the instance, nulls included, so a reused instance loses
    // any earlier jar list or version this source does not declare.
    if (ruleType != null) {
      if (ruleInfo == null) {
        ruleInfo = new RuleTypeInfo();
      }
      ruleInfo.setRuleType(ruleType);
      ruleInfo.setScheduledRule(isScheduledRule);
      ruleInfo.setJarFileNames(jarFileNames);
      ruleInfo.setRuleVersion(ruleVersion);
    } else {
      // With no recognised type the result is null even when an instance was passed in; that
      // instance is left unmodified.
      ruleInfo = null;
    }

    return ruleInfo;
  }

  public static RuleTypeInfo detectRuleInfo(File javaOrBshFile) throws IOException, RuleError {
    return detectRuleInfo(javaOrBshFile, null);
  }

  public static RuleTypeInfo detectRuleInfo(String javaOrBshContent) {
    return detectRuleInfo(javaOrBshContent, null);
  }

  private static boolean isEmpty(String s) {
    return (s == null || s.length() == 0);
  }

  private static void debug(String msg) {
    System.out.println(msg);
  }

  @Override
  public String toString() {
    return "RuleInfo [ruleType=" + ruleType + ", encryptionLevel=" + encryptionLevel + ", isScheduledRule=" + isScheduledRule + ", jarFileNames=" + jarFileNames + "]";
  }

}
