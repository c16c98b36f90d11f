/*
 * Scans the text of a Groovy rule source file with fixed regular expressions to classify it as one
 * of the RuleType values, then extracts whether it is scheduled, its declared rule version and the
 * jar file names it depends on. detectRuleInfo reads the whole file into a string and tries the
 * type patterns in a fixed order. It extracts the remaining facts only when a type was found.
 * Results go through the setters into a new or caller-supplied instance, which callers then read
 * through the getters.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Holds information about the type of a Groovy ruletype -- workflow, validation, etc.
 * <p>
 * The {@link #detectRuleInfo(File)} method scans a ruletype looking for key words and method
 * signatures to determine which ruletype it is, its rule version and the jar files it uses.
 * If the ruletype is an Alert or Workflow, determines whether or not the ruletype is Scheduled.
 * </p>
 *
 */
public class RuleTypeInfo
{

	/**
	 * Held as plain state; detectRuleInfo neither sets nor reads it.
	 */
	public enum EncryptionLevel
	{
		STANDARD, UNLIMITED
	};

	/**
	 * With MULTILINE, ^ matches at each line start, so the signature must begin its own line,
	 * after optional indentation.
	 */
	public static final String workflowRuleRegex = "^\\s*public\\s+void\\s+execute\\s*\\(\\s*WorkflowProfile";
	public static final Pattern workflowRulePattern = Pattern.compile(
			workflowRuleRegex, Pattern.MULTILINE);
	public static final String validationRuleRegex = "^\\s*public\\s+boolean\\s+validate\\s*\\(\\s*AuditRuleProfile";
	public static final Pattern validationRulePattern = Pattern.compile(
			validationRuleRegex, Pattern.MULTILINE);
	public static final String alertRuleRegex = "^\\s*public\\s+void\\s+createAlerts\\s*\\(\\s*AlertProfile";
	public static final Pattern alertRulePattern = Pattern.compile(alertRuleRegex,
			Pattern.MULTILINE);
	public static final String invoiceAuditRuleRegex = "^\\s*public\\s+void\\s+onCompete\\s*\\(\\s*\\)";
	public static final Pattern invoiceAuditRulePattern = Pattern.compile(
			invoiceAuditRuleRegex, Pattern.MULTILINE);
	/**
	 * Unlike the method-signature patterns this has no ^ anchor, so a constructor call anywhere in
	 * the text matches, even inside an expression.
	 */
	public static final String exportMapperScriptRegex = "\\s*new\\s+ExportMapperUtil\\s*\\(";
	public static final Pattern exportMapperScriptPattern = Pattern.compile(
			exportMapperScriptRegex, Pattern.MULTILINE);
	public static final String importMapperScriptRegex = "\\s*new\\s+ImportMapperUtil\\s*\\(";
	public static final Pattern importMapperScriptPattern = Pattern.compile(
			importMapperScriptRegex, Pattern.MULTILINE);
	/**
	 * Captures everything between = and the next semicolon, and only the exact text true or false
	 * is recognised later, so isScheduled = true ; captures true with a trailing space and leaves
	 * the flag unresolved.
	 */
	public static final String scheduleRuleRegex = "boolean\\s+isScheduled\\s*=\\s*([^;]+);";
	public static final Pattern scheduledRulePattern = Pattern.compile(
			scheduleRuleRegex, Pattern.MULTILINE);
	/**
	 * Captures the brace contents up to the first closing brace, which must be followed by
	 * optional spaces and a semicolon.
	 */
	public static final String jarFileNamesRegex = "__jarNames__\\s*=\\s*\\{\\s*([^}]+)\\s*\\};";
	public static final Pattern jarFileNamesPattern = Pattern.compile(
			jarFileNamesRegex, Pattern.MULTILINE);
	public static final String jarVersionRegex = "__jarVersion__\\s*=\\s*\"(.*)\"\\s*;";
	public static final Pattern jarVersionPattern = Pattern.compile(jarVersionRegex,
			Pattern.MULTILINE);
	/**
	 * The dot does not cross line ends, so the quoted version must sit on one line; the greedy .*
	 * runs to the last quote on that line that is followed by optional spaces and a semicolon.
	 */
	public static final String ruleVersionRegex = "ruleVersion\\s*=\\s*\"(.*)\"\\s*;";
	public static final Pattern ruleVersionPattern = Pattern.compile(ruleVersionRegex,
			Pattern.MULTILINE);

	private EncryptionLevel encryptionLevel;
	private RuleType ruleType;
	/**
	 * A Boolean rather than a boolean, so that null can mean the schedule could not be determined.
	 */
	private Boolean isScheduledRule;
	/**
	 * Starts empty, but detectRuleInfo replaces it with null when neither jar names nor a jar
	 * version are declared.
	 */
	private Collection<String> jarFileNames = new ArrayList<String>();
	private String ruleVersion;

	public EncryptionLevel getEncryptionLevel()
	{
		return encryptionLevel;
	}

	public void setEncryptionLevel(EncryptionLevel encryptionLevel)
	{
		this.encryptionLevel = encryptionLevel;
	}

	public RuleType getRuleType()
	{
		return ruleType;
	}

	public void setRuleType(RuleType ruleType)
	{
		this.ruleType = ruleType;
	}

	public Boolean isScheduledRule()
	{
		return isScheduledRule;
	}

	public void setScheduledRule(Boolean isScheduledRule)
	{
		this.isScheduledRule = isScheduledRule;
	}

	public Collection<String> getJarFileNames()
	{
		return jarFileNames;
	}

	public void setJarFileNames(Collection<String> jarFileNames)
	{
		this.jarFileNames = jarFileNames;
	}

	public String getRuleVersion()
	{
		return Util.trimToEmpty(ruleVersion);
	}

	public void setRuleVersion(String ruleVersion)
	{
		this.ruleVersion = ruleVersion;
	}

	/**
	 * Returns the given ruleInfo, or a new one if that is null, filled in. If no type pattern
	 * matches it returns null, and a supplied ruleInfo is left unchanged.
	 */
	public static RuleTypeInfo detectRuleInfo(File srcFile, RuleTypeInfo ruleInfo)
			throws IOException, RuleError
	{
		MiscUtil.check(Paths.isReadableFile(srcFile), "File does not exist or is not readable: "
				+ srcFile);

		// A null encoding makes commons-io use the platform default charset.
		String content = FileUtils.readFileToString(srcFile, (String)null);

		// Determine RuleType if possible
		RuleType ruleType = null;
		// The first match in this order wins, so a file holding both a workflow and a validation
		// signature is classified as WORKFLOW.
		if(workflowRulePattern.matcher(content).find())
		{
			ruleType = RuleType.WORKFLOW;
		}
		else if(validationRulePattern.matcher(content).find())
		{
			ruleType = RuleType.VALIDATION;
		}
		else if(invoiceAuditRulePattern.matcher(content).find())
		{
			ruleType = RuleType.INVOICEAUDIT;
		}
		else if(alertRulePattern.matcher(content).find())
		{
			ruleType = RuleType.ALERT;
		}
		else if(exportMapperScriptPattern.matcher(content).find())
		{
			ruleType = RuleType.EXPORTMAPPERSCRIPT;
		}
		else if(importMapperScriptPattern.matcher(content).find())
		{
			ruleType = RuleType.IMPORTMAPPERSCRIPT;
		}

		// Determine if the RuleType, if any, is scheduled
		Boolean isScheduledRule = null;
		if(ruleType != null)
		{
			// Only workflow and alert rules are checked. For example, boolean isScheduled = false;
			// yields false, while isScheduled = Boolean.TRUE; matches but yields null.
			if(ruleType == RuleType.WORKFLOW || ruleType == RuleType.ALERT)
			{
				Matcher m = scheduledRulePattern.matcher(content);
				if(m.find())
				{
					String value = m.group(1);
					if(value.equals("true"))
					{
						isScheduledRule = true;
					}
					else if(value.equals("false"))
					{
						isScheduledRule = false;
					}
				}
				if(isScheduledRule == null)
				{
					debug("Cannot determine if the " + ruleType
							+ " rule is Scheduled or not...");
				}
			}
			else
			{
				// Every other type is reported as not scheduled.
				isScheduledRule = false;
			}
		}

		// Determine version of rule itself, if declared
		String ruleVersion = null;
		if(ruleType != null)
		{
			Matcher m = ruleVersionPattern.matcher(content);
			if(m.find())
			{
				ruleVersion = m.group(1);
			}
		}

		// Determine the jar file name(s) the rule declares, if any
		List<String> jarFileNames = null;
		if(ruleType != null)
		{
			Matcher m = jarFileNamesPattern.matcher(content);
			if(m.find())
			{
				String value = m.group(1);
				// For example, { "a.jar", "b.jar" } captures "a.jar", "b.jar" plus a trailing
				// space. Splitting on commas, then stripping quotes and whitespace, gives a.jar
				// and b.jar.
				String[] files = value.split("\\s*,\\s*");
				if(files.length > 0)
				{
					jarFileNames = new ArrayList<String>();
					for(String file : files)
					{
						file = file.replaceAll("\"", "").trim();
						jarFileNames.add(file);
					}
				}
			}

			// If we did not find jar file name(s), see if we can use a version number
			if(jarFileNames == null)
			{
				// Fallback used only when no jar list was declared: __jarVersion__ = "2.1";
				// becomes tsutil-2.1.jar, while an empty version adds nothing and leaves the list
				// null.
				m = jarVersionPattern.matcher(content);
				if(m.find())
				{
					String value = m.group(1);
					if(!isEmpty(value))
					{
						jarFileNames = new ArrayList<String>();
						jarFileNames.add("tsutil-" + value + ".jar");
					}
				}
			}
		}

		if(ruleType != null)
		{
			if(ruleInfo == null)
			{
				ruleInfo = new RuleTypeInfo();
			}
			ruleInfo.setRuleType(ruleType);
			ruleInfo.setScheduledRule(isScheduledRule);
			// Overwrites earlier values, setting null where nothing was found; encryptionLevel
			// keeps whatever it held.
			ruleInfo.setJarFileNames(jarFileNames);
			ruleInfo.setRuleVersion(ruleVersion);
		}
		else
		{
			ruleInfo = null;
		}
		return ruleInfo;
	}

	/**
	 * On success this form returns a new instance.
	 */
	public static RuleTypeInfo detectRuleInfo(File srcFile) throws IOException, RuleError
	{
		return detectRuleInfo(srcFile, null);
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	private static void debug(String msg)
	{
		// Writes to standard output, not to the Log class used elsewhere.
		System.out.println(msg);
	}

	@Override
	public String toString()
	{
		return "RuleInfo [ruleType=" + ruleType + ", encryptionLevel=" + encryptionLevel
				+ ", isScheduledRule=" + isScheduledRule + ", jarFileNames="
				+ jarFileNames + "]";
	}

}
