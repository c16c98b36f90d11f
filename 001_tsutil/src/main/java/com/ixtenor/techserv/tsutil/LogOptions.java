/*
 * Turns a set of option strings into logging flags for one rule run, then builds that rule's own
 * log4j Logger on first use, with a rolling file appender and/or a console appender. setLogOptions
 * applies the options, saves the global BeanShell, suite-debug and mail.debug settings, and
 * overrides them; resetLogOptions puts those settings back and installs a fresh default instance
 * in the current RuleContext. closeAll can mail the finished log file before the in-memory logger
 * is dropped. traceLibMethod checks the same flags and compiled class-name patterns to decide
 * whether a library method call is traced.
 */
package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.email.BasicEmail;
import com.ixtenor.techserv.tsutil.error.RuleError;
import bsh.Interpreter;

import com.bridgeway.utilities.MiscUtilities;
import com.ixtenor.techserv.tsutil.logging.RulePatternLayout;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Represents the various options for logging: log level (debug, trace, profile,
 * etc), and where log messages go.
 */
public class LogOptions implements Serializable {

	private static final long serialVersionUID = -1198056935280306638L;

	/**
	 * Defaults that setOptionDefaults applies and the file appender receives: the size text is
	 * passed as-is to setMaxFileSize, and the count is the number of rolled backup files.
	 */
	protected static final String RULELOG_MAX_SIZE_DEFAULT = "10MB";
	protected static final int RULELOG_MAX_BACKUPS_DEFAULT = 10;

	/**
	 * Layout patterns handed to RulePatternLayout; only the rule-log pattern adds a timestamp, and
	 * the suite pattern has no level or trailing newline.
	 */
	protected static final String defaultRuleLogMessageFormat = "%d{ISO8601} %T:%R %V %-5p %m%n";
	protected static final String defaultConsoleMessageFormat = "%T:%R %V %-5p %m%n";
	protected static final String defaultSuiteLogMessageFormat = "%T:%R %V %m";
	protected static final String ruleLoggerBaseName = "RuleLogger";
	protected static final String ruleLogFileAppenderName = "RuleLogFileAppender";
	protected static final String consoleAppenderName = "ConsoleAppender";
	public static final String defaultRuleLogMailFrom = "RuleLogger@mailer.example";
	/**
	 * Splits "name = value" options on the first '=', with any whitespace around it, so
	 * "ruleLogMaxSize = 5MB" yields "ruleLogMaxSize" and "5MB".
	 */
	protected static final String SUB_PARAMETER_DELIMITER = "\\s*=\\s*";

	/**
	 * Each array lists the aliases for one option, matched case-insensitively by setLogOption or
	 * handleNameValuePairOptions.
	 */
	public static final String[] logDebugOptions = {"debug", "d"};
	public static final String[] logTraceOptions = {"trace", "t"};
	public static final String[] logProfileOptions = {"profile", "profiling"};
	public static final String[] ruleLoggingOptions = {"ruleLogging", "rl", "consoleLogging", "cl"};
	public static final String[] ruleLogAppendOptions = {"ruleLogAppend", "append", "consoleLogAppend"};
	public static final String[] ruleLogMailToOptions = {"ruleLogMailTo", "mailTo"};
	public static final String[] logToConsoleOptions = {"logToConsole", "ltc"};
	public static final String[] suiteDebugOptions = {"suiteDebug", "sd"};
	public static final String[] mailDebugOptions = {"mailDebug", "md"};
	public static final String[] bshDebugOptions = {"bshDebug"};
	public static final String[] bshTraceOptions = {"bshTrace"};
	public static final String[] maxLoggingOptions = {"maxLogging", "max"};
	public static final String[] ruleLogMaxSizeOptions = {"ruleLogMaxSize"};
	public static final String[] ruleLogMaxBackupsOptions = {"ruleLogMaxBackups"};
	public static final String[] noneOptions = {"none", "n/a"};
	public static final String[] disableOptions = {"disable"};
	public static final String[] ruleLogByThreadOptions = {"ruleLogByThread", "byThread"};
	public static final String[] ruleLogMessageFormatOptions = {"ruleLogMsgFormat", "RuleLogMessageFormat"};
	public static final String[] consoleMessageFormatOptions = {"consoleMsgFormat", "ConsoleMessageFormat"};
	public static final String[] suiteLogMessageFormatOptions = {"suiteLogMsgFormat", "SuiteLogMessageFormat"};
	public static final String[] libTracePatternsOptions = {"libTracePatterns", "libTraceClasses", "libTrace"};
	public static final String[] libTraceExcludeOptions = {"libTraceExclude"};
	public static final String[] libTraceMaxOptions = {"libTraceMax"};
	public static final String[] traceCallerOptions = {"traceCaller", "tc"};
	/**
	 * "tc" is in both this array and traceCallerOptions; setLogOption tests
	 * testConfigurationOptions first, so "tc" sets testConfiguration and traceCaller is reached
	 * only by "traceCaller".
	 */
	public static final String[] testConfigurationOptions = {"testConfiguration", "tc"};

	protected boolean logToConsole;
	protected boolean ruleLogging;
	protected Boolean ruleLogAppend;
	protected String ruleLogMaxSize;
	protected int ruleLogMaxBackups;
	protected File ruleLogFile;
	protected Set<String> ruleLogMailTo;
	protected String ruleLogMailFrom = defaultRuleLogMailFrom;

	protected String ruleLogMessageFormat;
	protected String consoleMessageFormat;
	protected String suiteLogMessageFormat;

	protected boolean ruleLogByThread;

	protected Boolean testConfiguration;

	protected boolean logDebug;
	protected boolean logTrace;
	protected boolean bshDebug;
	protected boolean bshTrace;
	protected boolean suiteDebug;
	protected boolean mailDebug;
	protected boolean logProfile;
	protected boolean logDisabled;

	protected Pattern[] libTracePatterns;
	protected boolean libTraceExcludePatterns;
	/**
	 * Null means not read yet; libTraceMax() fills it on first call from the environment.
	 */
	protected Boolean libTraceMax;

	protected Boolean traceCaller;

	/**
	 * Values saved by setLogOptions and put back by resetLogOptions; they start as false, so a
	 * reset with no earlier save writes false.
	 */
	protected Boolean oldSuiteDebugState = false;
	protected Boolean oldBshDebugState = false;
	protected Boolean oldBshTraceState = false;
	/* Current state of the mail.debug system property when rule starts */
	protected String oldMailDebugState;

	/**
	 * True while setLogOptions runs; traceLibMethod returns false while it is set.
	 */
	protected boolean logPaused;

	protected String logLineLeader;

	/**
	 * Exposed through getStartTimes/setStartTimes; this class itself never pushes or pops it.
	 */
	protected Stack<Long> startTimes = new Stack<Long>();
	protected DateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Built once and kept; destroy does not clear it, so a reopened logger reuses the name of the
	 * first RuleContext seen.
	 */
	private String ruleLoggerName;

	/** The rule logger; each individual rule execution has its own unique logger */
	protected transient Logger ruleLogger;
	/**
	 * Transient with the logger, so after deserialization each is null and is rebuilt lazily by
	 * its getter.
	 */
	protected transient Layout ruleLogMessageLayout;
	protected transient Layout consoleMessageLayout;
	protected transient Layout suiteLogMessageLayout;

	public LogOptions() {
		// Every new instance starts from the same defaults as a reset.
		setOptionDefaults();
	}

	/**
	 * Resets every flag and format, forgets the cached log file, and ends with destroy, so any
	 * open rule logger loses its appenders and is reopened on next use. libTraceMax, the lib-trace
	 * patterns, the saved old states and logPaused are not touched here.
	 */
	public void setOptionDefaults() {
		setLogToConsole(false);
		setRuleLogging(false);
		setRuleLogAppend(false);
		setRuleLogMaxSize(RULELOG_MAX_SIZE_DEFAULT);
		setRuleLogMaxBackups(RULELOG_MAX_BACKUPS_DEFAULT);
		ruleLogFile = null;
		setRuleLogMailTo(null);
		setRuleLogMailFromAddress(defaultRuleLogMailFrom);
		setRuleLogMessageFormat(defaultRuleLogMessageFormat);
		setConsoleMessageFormat(defaultConsoleMessageFormat);
		setSuiteLogMessageFormat(defaultSuiteLogMessageFormat);
		setRuleLogByThread(false);
		setTestConfiguration(false);
		setLogDebug(false);
		setLogTrace(false);
		setBshDebug(false);
		setBshTrace(false);
		setSuiteDebug(false);
		setMailDebug(false);
		setLogProfile(false);
		setLogDisabled(false);
		setTraceCaller(false);

		destroy();
	}

	/**
	 * Opened lazily; if opening fails and returns null, the next call tries again.
	 */
	public Logger getRuleLogger() {
		if (ruleLogger == null)
			ruleLogger = openRuleLogger();
		return ruleLogger;
	}

	/**
	 * Builds the log file path once and caches it. Both user data and a rule class name must be
	 * present, otherwise null is returned and openRuleLogger adds no file appender.
	 */
	public File ruleLogFile() {
		try {
			if (ruleLogFile == null && Util.getUserData() != null) {
				File parent = Paths.logsFolder(Util.getUserData());
				if (!Util.isEmpty(Util.getRuleClassName())) {
					String fileName = getRuleLogFileName();
					ruleLogFile = new File(parent, fileName);
					// The canonical path goes through MiscUtilities.checkForClusterSuffix and the
					// result replaces the cached file.
					String filePath = MiscUtilities.checkForClusterSuffix(ruleLogFile.getCanonicalPath());
					ruleLogFile = new File(filePath);
				}
			}
		} catch (Exception e) {
			// Errors are printed, not thrown; the cached value may then be the file from before
			// the suffix step, or still null.
			e.printStackTrace();
		}

		return ruleLogFile;
	}

	/**
	 * With by-thread logging the thread id is zero-padded to five digits: rule class MyRule on
	 * thread 42 gives "MyRule-00042.log"; ids above 99999 print all their digits.
	 */
	protected String getRuleLogFileName() {
		String retValue;
		if (ruleLogByThread()) {
			DecimalFormat fmt = new DecimalFormat("00000");
			String threadId = fmt.format(Thread.currentThread().getId());
			retValue = Util.getRuleClassName() + "-" + threadId + ".log";
		} else
			retValue = Util.getRuleClassName() + ".log";
		return retValue;
	}

	/**
	 * Gets or creates the named log4j logger and attaches appenders according to the current
	 * flags. Any exception turns ruleLogging off and logs the error, and whatever logger was
	 * obtained, or null, is still returned.
	 */
	protected Logger openRuleLogger() {
		Logger retValue = null;

		try {
			String loggerName = getRuleLoggerName();
			retValue = Logger.getLogger(loggerName);
			// Level ALL lets every message reach the appenders, and additivity off keeps rule
			// messages out of parent and root appenders.
			retValue.setLevel(Level.ALL);
			retValue.setAdditivity(false);

			/* Add the rule log file appender if log-to-file ruleLogging is on */
			File file = ruleLogFile();
			// A file appender needs both a resolvable file and ruleLogging; console output depends
			// only on logToConsole.
			if (file != null && ruleLogging())
				registerRuleLogFileAppender(retValue, ruleLogFile());

			if (logToConsole())
				registerConsoleAppender(retValue);
		} catch (Exception e) {
			// Disable rule logging, since it apparently doesn't work
			setRuleLogging(false);
			Log.exception(e);
			Log.error("Unable to open rule log; Rule logging disabled");
		}

		return retValue;
	}

	/**
	 * The name joins rule type, database id and start time, so each rule run gets a distinct log4j
	 * logger; with no current RuleContext the bare base name is shared.
	 */
	private String getRuleLoggerName() {
		if (ruleLoggerName == null) {
			ruleLoggerName = ruleLoggerBaseName;
			RuleContext rc = RuleContext.getCurrent();
			if (rc != null)
				ruleLoggerName = ruleLoggerBaseName + "-" + rc.getRuleType() + "-" + rc.getRuleDatabaseId() + "-"
						+ rc.getRuleStartTime();
		}
		return ruleLoggerName;
	}

	/**
	 * Registers the rule log file appender with the logger.
	 */
	protected void registerRuleLogFileAppender(Logger logger, File logFilePath) throws Exception {
		// Both arguments must be present; Util.check is expected to raise an error otherwise.
		Util.check(logger, "Logger");
		Util.check(logFilePath, "Path to log file");

		// The appender is looked up by name so a repeat call adds nothing; an appender already
		// attached keeps the append mode, size and backup count it was created with.
		Appender appender = logger.getAppender(getRuleLogFileAppenderName());
		if (appender == null) {
			Layout layout = getRuleLogMessageLayout();
			appender = new RuleLogFileAppender(layout, logFilePath, ruleLogAppend());
			appender.setName(getRuleLogFileAppenderName());
			((RuleLogFileAppender) appender).setMaxFileSize(ruleLogMaxSize);
			((RuleLogFileAppender) appender).setMaxBackupIndex(ruleLogMaxBackups);
			logger.addAppender(appender);
		}
	}

	/**
	 * Fixed names let registration detect an existing appender and let the format setters find it
	 * to swap its layout.
	 */
	protected String getRuleLogFileAppenderName() {
		return ruleLogFileAppenderName;
	}

	/**
	 * Created from the current rule-log format on first use; the format setter clears it so the
	 * next call rebuilds it.
	 */
	protected Layout getRuleLogMessageLayout() {
		if (ruleLogMessageLayout == null)
			ruleLogMessageLayout = new RulePatternLayout(getRuleLogMessageFormat());
		return ruleLogMessageLayout;
	}

	/**
	 * Registers the console appender, which prints log messages to the Java
	 * console, with the rule logger.
	 */
	protected void registerConsoleAppender(Logger logger) throws RuleError {
		Util.check(logger, "Logger");

		// Same lookup-by-name guard as the file appender, so the console appender is attached at
		// most once.
		Appender appender = logger.getAppender(getConsoleAppenderName());
		if (appender == null) {
			Layout layout = getConsoleMessageLayout();
			appender = new ConsoleAppender(layout);
			appender.setName(getConsoleAppenderName());
			logger.addAppender(appender);
		}
	}

	protected String getConsoleAppenderName() {
		return consoleAppenderName;
	}

	private Layout getConsoleMessageLayout() {
		if (consoleMessageLayout == null)
			consoleMessageLayout = new RulePatternLayout(getConsoleMessageFormat());
		return consoleMessageLayout;
	}

	private Layout getSuiteLogMessageLayout() {
		if (suiteLogMessageLayout == null)
			suiteLogMessageLayout = new RulePatternLayout(getSuiteLogMessageFormat());
		return suiteLogMessageLayout;
	}

	/**
	 * Formats the log message using the rule log formatter and returns the
	 * formatted message in the specified log level.
	 */
	public String formatRuleLogMessage(Level level, String msg) {
		// Before the rule logger is opened the message comes back unformatted.
		if (ruleLogger == null)
			return msg;

		// A synthetic event is built only to run the layout; it is never sent to an appender.
		LoggingEvent event = new LoggingEvent(ruleLogger.getClass().getName(), ruleLogger, level, msg, null);
		return getRuleLogMessageLayout().format(event);
	}

	/**
	 * Formats the log message using the console log formatter and returns the
	 * formatted message in the specified log level.
	 */
	public String formatConsoleLogMessage(Level level, String msg) {
		if (ruleLogger == null)
			return msg;

		LoggingEvent event = new LoggingEvent(ruleLogger.getClass().getName(), ruleLogger, level, msg, null);
		return getConsoleMessageLayout().format(event);
	}

	/**
	 * Formats the log message using the suite log formatter and returns the
	 * formatted message in the specified log level.
	 */
	public String formatSuiteLogMessage(Level level, String msg) {
		// The suite logger comes from Util rather than this object; with none the message is
		// returned unformatted.
		Logger logger = Util.getSuiteLoggerForRule();
		if (logger == null)
			return msg;

		LoggingEvent event = new LoggingEvent(logger.getClass().getName(), logger, level, msg, null);
		return getSuiteLogMessageLayout().format(event);
	}

	/**
	 * Discards anything in memory for the log, leaving the log file untouched.
	 */
	public void destroy() {
		// Drops the appenders from the log4j logger and the reference here; the log file on disk
		// is left in place.
		if (ruleLogger != null) {
			ruleLogger.removeAllAppenders();
			ruleLogger = null;
		}
	}

	public void setRuleLogMaxSize(String maxSize) {
		// Trimmed so that padded values like " 5MB " reach the appender clean; null becomes empty.
		ruleLogMaxSize = Util.trimToEmpty(maxSize);
	}

	public void setRuleLogMaxBackups(int maxBackups) {
		ruleLogMaxBackups = maxBackups;
	}

	public void closeAll() {
		// Mailing happens only with rule logging on and at least one recipient, and always before
		// destroy removes the appenders.
		if (ruleLogging && !Util.isEmpty(ruleLogMailTo))
			mailRuleLog();
		destroy();
	}

	private void mailRuleLog() {
		try {
			// The file must exist on disk; mail errors are logged and swallowed so closeAll still
			// runs destroy.
			if (!Util.isEmpty(ruleLogMailTo) && ruleLogFile() != null && ruleLogFile().exists()) {
				BasicEmail email = new BasicEmail();
				email.setToAddressList(getRuleLogMailToAddresses());
				email.setFromAddress(getRuleLogMailFromAddress());
				email.setTemplateSubject("Rule Log for " + Util.getRuleName());
				email.addFileAttachment(ruleLogFile());
				email.send();
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	public String getRuleLogMessageFormat() {
		return ruleLogMessageFormat;
	}

	/**
	 * Also swaps the layout on an attached file appender, so a format change takes effect on an
	 * already-open log.
	 */
	public void setRuleLogMessageFormat(String format) {
		ruleLogMessageFormat = format;

		/* Clear the layouts so that they get reopened */
		ruleLogMessageLayout = null;

		/* And to change the format on the rule log file appender if it exists */
		if (ruleLogger != null) {
			Appender appender = ruleLogger.getAppender(getRuleLogFileAppenderName());
			if (appender != null)
				appender.setLayout(getRuleLogMessageLayout());
		}
	}

	public String getConsoleMessageFormat() {
		return consoleMessageFormat;
	}

	/**
	 * Same as the rule-log setter, but for the console appender.
	 */
	public void setConsoleMessageFormat(String format) {
		consoleMessageFormat = format;

		/* Clear the layouts so that they get reopened */
		consoleMessageLayout = null;

		/* And to change the format on the console appender if it exists */
		if (ruleLogger != null) {
			Appender appender = ruleLogger.getAppender(getConsoleAppenderName());
			if (appender != null)
				appender.setLayout(getConsoleMessageLayout());
		}
	}

	public String getSuiteLogMessageFormat() {
		return suiteLogMessageFormat;
	}

	/**
	 * Only the cached layout is cleared; no appender here uses the suite format.
	 */
	public void setSuiteLogMessageFormat(String format) {
		suiteLogMessageFormat = format;

		/* Clear the layouts so that they get reopened */
		suiteLogMessageLayout = null;
	}

	/**
	 * Sets log options for the rule and makes any other changes (for the suite,
	 * mainly) needed for the new rule, like turning on suite debugging.
	 */
	@SuppressWarnings("boxing")
	public void setLogOptions(Set<String> options) {
		// Pausing first stops traceLibMethod from tracing while flags are half-set; the finally
		// block unpauses even on the early return.
		setLogPaused(true);

		try {
			// Runs before the reset, so "none" entries are removed from the caller's set.
			// logDisabled is only cleared by setOptionDefaults, which comes after this check, so
			// once this instance is disabled later calls also return here.
			filterOptions(options);
			if (logDisabled())
				return;

			/* Reset all logging options to their defaults */
			setOptionDefaults();

			/* Set logging options to reflect the options caller wanted */
			for (String option : options)
				setLogOption(option, true);

			/* Save state of things, then we will set them for the rule */
			if (Util.getUserData() != null)
				setOldSuiteDebugState(Util.getUserData().isDebug());
			// The globals are saved after the new flags are set but before they are applied, so
			// resetLogOptions can restore the values from before this rule.
			setOldBshDebugState(Interpreter.DEBUG);
			setOldBshTraceState(Interpreter.TRACE);
			setOldMailDebugState(System.getProperty("mail.debug"));

			/* Now apply logging options by setting the (global) BeanShell and other libs */
			if (Util.getUserData() != null)
				Util.getUserData().setDebug(suiteDebug());

			Interpreter.DEBUG = bshDebug();
			Interpreter.TRACE = bshTrace();

			if (mailDebug())
				System.setProperty("mail.debug", "true");
		} finally {
			setLogPaused(false);
		}
	}

	/**
	 * Removes "none"/"n/a" entries from the set itself through the iterator; a "disable" entry
	 * stays in the set but resets everything and marks logging disabled.
	 */
	protected void filterOptions(Set<String> options) {
		for (Iterator<String> it = options.iterator(); it.hasNext();) {
			String option = it.next();
			if (Util.containsIgnoreCase(noneOptions, option))
				it.remove();
			else if (Util.containsIgnoreCase(disableOptions, option)) {
				setOptionDefaults();
				setLogDisabled(true);
			}
		}
	}

	/**
	 * Options are trimmed and matched case-insensitively against the alias arrays in a fixed
	 * order, so the first array that matches wins. Several options switch on others when set true,
	 * but setting them false clears only their own flag.
	 */
	public void setLogOption(String option, boolean newValue) {
		option = Util.trimToEmpty(option);

		if (Util.containsIgnoreCase(logDebugOptions, option))
			setLogDebug(newValue);
		else if (Util.containsIgnoreCase(logTraceOptions, option)) {
			// Trace implies debug: "t" sets both logDebug and logTrace.
			if (newValue)
				setLogDebug(true);
			setLogTrace(newValue);
		} else if (Util.containsIgnoreCase(logProfileOptions, option))
			setLogProfile(newValue);
		else if (Util.containsIgnoreCase(logToConsoleOptions, option))
			setLogToConsole(newValue);
		else if (Util.containsIgnoreCase(ruleLoggingOptions, option))
			setRuleLogging(newValue);
		else if (Util.containsIgnoreCase(ruleLogAppendOptions, option)) {
			// Appending only matters with a log file, so it also switches rule logging on.
			if (newValue)
				setRuleLogging(true);
			setRuleLogAppend(newValue);
		} else if (Util.containsIgnoreCase(ruleLogByThreadOptions, option)) {
			setRuleLogByThread(newValue);
		} else if (Util.containsIgnoreCase(suiteDebugOptions, option)) {
			// Suite and mail debugging need an output, so both turn on rule logging and console
			// logging.
			if (newValue) {
				setRuleLogging(true);
				setLogToConsole(true);
			}
			setSuiteDebug(newValue);
		} else if (Util.containsIgnoreCase(mailDebugOptions, option)) {
			if (newValue) {
				setRuleLogging(true);
				setLogToConsole(true);
			}
			setMailDebug(newValue);
		} else if (Util.containsIgnoreCase(bshDebugOptions, option))
			setBshDebug(newValue);
		else if (Util.containsIgnoreCase(bshTraceOptions, option))
			setBshTrace(newValue);
		else if (Util.containsIgnoreCase(maxLoggingOptions, option)) {
			// "max" turns on every debug flag except the BeanShell ones; false resets everything
			// to defaults.
			if (newValue) {
				setLogDebug(true);
				setLogTrace(true);
				setLogProfile(true);
				setLogToConsole(true);
				setRuleLogging(true);
				setSuiteDebug(true);
				setMailDebug(true);
			} else
				setOptionDefaults();
		} else if (Util.containsIgnoreCase(noneOptions, option) || Util.containsIgnoreCase(disableOptions, option))
			return;
		else if (Util.containsIgnoreCase(libTraceMaxOptions, option)) {
			// libTraceMax also turns on debug, trace and profile so traced calls are written.
			if (newValue) {
				setLogDebug(true);
				setLogTrace(true);
				setLogProfile(true);
			}
			setLibTraceMax(newValue);
		} else if (Util.containsIgnoreCase(testConfigurationOptions, option))
			setTestConfiguration(newValue);
		else if (Util.containsIgnoreCase(traceCallerOptions, option))
			setTraceCaller(newValue);
		else {
			/* See if we have a name=value pair; if so, use the name and value */
			String[] pieces = option.split(SUB_PARAMETER_DELIMITER, 2);
			// An unknown word with no '=' is reported; an unknown name=value pair is dropped
			// silently by handleNameValuePairOptions.
			if (pieces.length == 2)
				handleNameValuePairOptions(pieces[0], pieces[1]);
			else
				Log.systemError("Ignoring unrecognized logging option: " + option);
		}
	}

	/**
	 * Names are matched case-insensitively; a name that matches nothing is ignored.
	 */
	protected void handleNameValuePairOptions(String optionName, String optionValue) {
		if (Util.containsIgnoreCase(ruleLogMaxSizeOptions, optionName))
			setRuleLogMaxSize(optionValue);
		else if (Util.containsIgnoreCase(ruleLogMaxBackupsOptions, optionName)) {
			// Backups must be a non-negative integer; "abc" or "-1" leaves the current count
			// unchanged.
			String strValue = Util.trimToEmpty(optionValue);
			if (Util.isInteger(strValue)) {
				int value = Integer.valueOf(strValue);
				if (value >= 0)
					setRuleLogMaxBackups(value);
			}
		} else if (Util.containsIgnoreCase(ruleLogMessageFormatOptions, optionName)) {
			setRuleLogMessageFormat(optionValue);
		} else if (Util.containsIgnoreCase(consoleMessageFormatOptions, optionName)) {
			setConsoleMessageFormat(optionValue);
		} else if (Util.containsIgnoreCase(suiteLogMessageFormatOptions, optionName)) {
			setSuiteLogMessageFormat(optionValue);
		} else if (Util.containsIgnoreCase(ruleLogMailToOptions, optionName)) {
			setRuleLogMailTo(optionValue);
		} else if (Util.containsIgnoreCase(libTracePatternsOptions, optionName)) {
			// Values are comma-separated class patterns, for example
			// "libTrace=java.util.*,Logger"; the entries are not trimmed before compiling.
			String[] classList = optionValue.split(",");
			setLibTracePatterns(classList, false);
		} else if (Util.containsIgnoreCase(libTraceExcludeOptions, optionName)) {
			String[] classList = optionValue.split(",");
			setLibTracePatterns(classList, true);
		}
	}

	/**
	 * Each saved value is written back only when non-null; a null mail.debug state, meaning the
	 * property was unset when saved, leaves the property as it is.
	 */
	public void resetLogOptions() {
		if (getOldBshDebugState() != null)
			Interpreter.DEBUG = getOldBshDebugState();
		if (getOldBshTraceState() != null)
			Interpreter.TRACE = getOldBshTraceState();
		if (getOldSuiteDebugState() != null && Util.getUserData() != null)
			Util.getUserData().setDebug(getOldSuiteDebugState());
		if (getOldMailDebugState() != null)
			System.setProperty("mail.debug", getOldMailDebugState());
		destroy();
		// Replaces this instance in the current RuleContext with a default one, so callers holding
		// this object have a detached copy.
		RuleContext.getCurrent().setLogOptions(new LogOptions());
	}

	public boolean logDisabled() {
		return logDisabled;
	}

	/**
	 * Set and cleared around setLogOptions; traceLibMethod returns false while paused.
	 */
	public void setLogPaused(boolean newValue) {
		logPaused = newValue;
	}

	public boolean logPaused() {
		return logPaused;
	}

	public void setLogDisabled(boolean logDisabled) {
		this.logDisabled = logDisabled;
	}

	public boolean logDebug() {
		return logDebug;
	}

	public void setLogDebug(boolean logDebug) {
		this.logDebug = logDebug;
	}

	public boolean logTrace() {
		return logTrace;
	}

	public void setLogTrace(boolean logTrace) {
		this.logTrace = logTrace;
	}

	/**
	 * Boxed type; setOptionDefaults stores false, and the value is passed straight to the
	 * RuleLogFileAppender constructor.
	 */
	public Boolean ruleLogAppend() {
		return ruleLogAppend;
	}

	public void setRuleLogAppend(Boolean ruleLogAppend) {
		this.ruleLogAppend = ruleLogAppend;
	}

	public boolean ruleLogging() {
		return ruleLogging;
	}

	public void setRuleLogging(boolean ruleLogging) {
		this.ruleLogging = ruleLogging;
	}

	public boolean ruleLogByThread() {
		return ruleLogByThread;
	}

	public void setRuleLogByThread(boolean ruleLogByThread) {
		this.ruleLogByThread = ruleLogByThread;
	}

	public boolean logToConsole() {
		return logToConsole;
	}

	public void setLogToConsole(boolean logToConsole) {
		this.logToConsole = logToConsole;
	}

	public boolean mailDebug() {
		return mailDebug;
	}

	public void setMailDebug(boolean mailDebug) {
		this.mailDebug = mailDebug;
	}

	public boolean bshDebug() {
		return bshDebug;
	}

	public void setBshDebug(boolean bshDebug) {
		this.bshDebug = bshDebug;
	}

	public boolean bshTrace() {
		return bshTrace;
	}

	public void setBshTrace(boolean bshTrace) {
		this.bshTrace = bshTrace;
	}

	public boolean suiteDebug() {
		return suiteDebug;
	}

	public void setSuiteDebug(boolean suiteDebug) {
		this.suiteDebug = suiteDebug;
	}

	public String getLogLineLeader() {
		return logLineLeader;
	}

	public void setLogLineLeader(String logLineLeader) {
		this.logLineLeader = logLineLeader;
	}

	public Stack<Long> getStartTimes() {
		return startTimes;
	}

	public void setStartTimes(Stack<Long> startTimes) {
		this.startTimes = startTimes;
	}

	public DateFormat getTimestampFormatter() {
		return timestampFormatter;
	}

	public void setTimestampFormatter(DateFormat tsFormatter) {
		this.timestampFormatter = tsFormatter;
	}

	public boolean libTraceExcludePatterns() {
		return libTraceExcludePatterns;
	}

	public void setLibTraceExcludePatterns(boolean libTraceExcludePatterns) {
		this.libTraceExcludePatterns = libTraceExcludePatterns;
	}

	public Pattern[] libTracePatterns() {
		return libTracePatterns;
	}

	public void setLibTracePatterns(Pattern[] libTracePatterns) {
		this.libTracePatterns = libTracePatterns;
	}

	public boolean logProfile() {
		return logProfile;
	}

	public void setLogProfile(boolean logProfile) {
		this.logProfile = logProfile;
	}

	public Boolean getOldBshDebugState() {
		return oldBshDebugState;
	}

	public void setOldBshDebugState(Boolean oldBshDebugState) {
		this.oldBshDebugState = oldBshDebugState;
	}

	public Boolean getOldBshTraceState() {
		return oldBshTraceState;
	}

	public void setOldBshTraceState(Boolean oldBshTraceState) {
		this.oldBshTraceState = oldBshTraceState;
	}

	public Boolean getOldSuiteDebugState() {
		return oldSuiteDebugState;
	}

	public void setOldSuiteDebugState(Boolean oldSuiteDebugState) {
		this.oldSuiteDebugState = oldSuiteDebugState;
	}

	public String getOldMailDebugState() {
		return oldMailDebugState;
	}

	public void setOldMailDebugState(String oldMailDebugState) {
		this.oldMailDebugState = oldMailDebugState;
	}

	/**
	 * Read once from the RSL.LibTraceMax environment variable; any non-empty value means true, and
	 * the cached result is kept even across setOptionDefaults.
	 */
	public boolean libTraceMax() {
		if (libTraceMax == null) {
			String value = System.getenv("RSL.LibTraceMax");
			if (!Util.isEmpty(value))
				libTraceMax = true;
			else
				libTraceMax = false;
		}
		return libTraceMax;
	}

	public void setLibTraceMax(boolean newValue) {
		libTraceMax = newValue;
	}

	/**
	 * False when disabled, paused or given no name. libTraceMax traces everything; otherwise trace
	 * must be on and the class from LogUtils.getClassNameForMethod is tested against the patterns,
	 * any match counting as a hit.
	 */
	public boolean traceLibMethod(String methodName) {
		boolean retValue = false;

		if (!logDisabled() && !logPaused() && !Util.isEmpty(methodName)) {
			if (libTraceMax())
				retValue = true;
			else if (logTrace()) {
				Pattern[] patterns = libTracePatterns();
				boolean includeClasses = !libTraceExcludePatterns();
				if (!Util.isEmpty(patterns)) {
					String className = LogUtils.getClassNameForMethod(methodName);
					boolean matchFound = false;
					for (Pattern pattern : patterns) {
						if (pattern.matcher(className).matches()) {
							matchFound = true;
							break;
						}
					}
					// Include list: trace on a match. Exclude list: trace when nothing matches, so
					// com.a.X with excluded "com.a*" is not traced.
					retValue = includeClasses ? matchFound : !matchFound;
				}
				/*
				 * When no classes are listed there is no tracing, unless it is the
				 * exclude pattern case.
				 */
				else if (includeClasses)
					retValue = false;
				else
					retValue = true;

			}
		}

		return retValue;
	}

	/**
	 * A null set is ignored; otherwise the set is copied to an array and handled like the array
	 * form.
	 */
	public void setLibTracePatterns(Set<String> libTracePatterns, boolean isExcludeList) {
		if (libTracePatterns != null)
			setLibTracePatterns(libTracePatterns.toArray(new String[] {}), isExcludeList);
	}

	/**
	 * A null array changes nothing. Any other array, even one with no entries, turns trace on and
	 * replaces both the patterns and the include/exclude mode.
	 */
	public void setLibTracePatterns(String[] libTracePatterns, boolean isExcludeList) {
		if (libTracePatterns != null) {

			/* Compile the patterns for all library classes to trace */
			Pattern[] patterns = null;
			// Only a one-element list of "*" or "all" counts as trace-all; in a longer list "*"
			// loses its star, becomes an empty prefix and matches every class.
			if (!isTraceAll(libTracePatterns)) {
				patterns = new Pattern[libTracePatterns.length];
				for (int i = 0; i < libTracePatterns.length; i++) {

					String pattern = libTracePatterns[i];
					// A trailing star means a prefix: "com.foo*" compiles to ^\Qcom.foo\E.*$ and
					// matches "com.foobar.Bar".
					if (pattern.endsWith("*")) {
						/* Strip off the star, we add that back below */
						pattern = pattern.substring(0, pattern.length() - 1);
						patterns[i] = Pattern.compile("^" + Pattern.quote(pattern) + ".*$");
					} else if (pattern.contains(".")) {
						// A name with a dot must match the whole class name exactly.
						patterns[i] = Pattern.compile("^" + Pattern.quote(pattern) + "$");
					} else {
						// A bare name matches only after a dot: "List" matches "java.util.List"
						// but not a class named just "List".
						patterns[i] = Pattern.compile("^.*\\." + Pattern.quote(pattern) + "$");
					}
				}
			} else {
				/*
				 * It's the "*" or "all" case, so set the patterns to an empty array and
				 * flip exclude/include list so that we trace everything.
				 */
				String value = libTracePatterns[0];
				// Trace-all with an empty array: an include list becomes an empty exclude list,
				// which traces every class, while "all" given as an exclude list becomes an empty
				// include list, which traces none.
				if (value.equals("*") || value.equalsIgnoreCase("all")) {
					isExcludeList = !isExcludeList;
					patterns = new Pattern[0];
				}
			}

			/* Set all the related settings so logging can begin */
			setLogTrace(true);
			setLibTracePatterns(patterns);
			setLibTraceExcludePatterns(isExcludeList);
		}
	}

	/**
	 * True only for exactly one entry equal to "*" or, ignoring case, "all".
	 */
	public boolean isTraceAll(String[] classes) {
		boolean retValue = false;
		/* See if they want to trace all library method calls */
		if (classes != null) {
			if (classes.length == 1 && (classes[0].equals("*") || classes[0].equalsIgnoreCase("all")))
				retValue = true;
		}
		return retValue;
	}

	/**
	 * Addresses can be split by commas or semicolons; a null or empty list clears the recipients
	 * and disables mailing in closeAll.
	 */
	public void setRuleLogMailTo(String emailList) {
		try {
			if (!Util.isEmpty(emailList))
				ruleLogMailTo = Convert.toStringSet(emailList, "[,;]", false);
			else
				ruleLogMailTo = null;
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	public Set<String> getRuleLogMailToAddresses() {
		return ruleLogMailTo;
	}

	public void setRuleLogMailToAddresses(Set<String> value) {
		this.ruleLogMailTo = value;
	}

	public String getRuleLogMailFromAddress() {
		return ruleLogMailFrom;
	}

	public void setRuleLogMailFromAddress(String value) {
		this.ruleLogMailFrom = value;
	}

	public void setTestConfiguration(boolean newValue) {
		testConfiguration = newValue;
	}

	public Boolean testConfiguration() {
		return testConfiguration;
	}

	public Boolean traceCaller() {
		return traceCaller;
	}

	public void setTraceCaller(boolean newValue) {
		traceCaller = newValue;
	}

	@Override
	public String toString() {
		// Lists most fields for diagnostics; the logger, layouts, start times and formatter are
		// left out.
		return "LogOptions [bshDebug=" + bshDebug + ", bshTrace=" + bshTrace + ", consoleMessageFormat="
				+ consoleMessageFormat + ", libExcludeTraceClasses=" + libTraceExcludePatterns + ", libTracePatterns="
				+ Arrays.toString(libTracePatterns) + ", libTraceMax=" + libTraceMax + ", logDebug=" + logDebug
				+ ", logDisabled=" + logDisabled + ", logLineLeader=" + logLineLeader + ", logPaused=" + logPaused
				+ ", logProfile=" + logProfile + ", logToConsole=" + logToConsole + ", logTrace=" + logTrace
				+ ", mailDebug=" + mailDebug + ", oldBshDebugState=" + oldBshDebugState + ", oldBshTraceState="
				+ oldBshTraceState + ", oldMailDebugState=" + oldMailDebugState + ", oldSuiteDebugState="
				+ oldSuiteDebugState + ", ruleLogAppend=" + ruleLogAppend + ", ruleLogByThread=" + ruleLogByThread
				+ ", ruleLogFile=" + ruleLogFile + ", ruleLogging=" + ruleLogging + ", ruleLogMailFrom="
				+ ruleLogMailFrom + ", ruleLogMailTo=" + ruleLogMailTo + ", ruleLogMaxBackups=" + ruleLogMaxBackups
				+ ", ruleLogMaxSize=" + ruleLogMaxSize + ", ruleLogMessageFormat=" + ruleLogMessageFormat
				+ ", suiteDebug=" + suiteDebug + ", suiteLogMessageFormat=" + suiteLogMessageFormat
				+ ", testConfiguration=" + testConfiguration + "]";
	}
}
