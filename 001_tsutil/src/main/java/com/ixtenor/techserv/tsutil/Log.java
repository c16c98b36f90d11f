package com.ixtenor.techserv.tsutil;

import bsh.EvalError;

import com.ixtenor.auditrules.AuditRuleValidationException;
import com.ixtenor.common.AppLogger;
import com.ixtenor.datalogic.UpdateErrorException;
import com.ixtenor.util.DarException;
import com.ixtenor.util.ErrorInfo;

import java.io.File;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;

/**
 * Provides logging support for Tech Services rules.
 */
public class Log {

    // -------------------------------------------------------------------------
    // Internal Constants
    // -------------------------------------------------------------------------

    /**
     * Special marker used in place of null for an object argument that
     * should not be logged.
     */
    private static final String myNullObject = "This object is intentionally null and should never be logged";

    /**
     * The default max number of characters to log per line.
     */
    private static final int defaultMaxLineLength = 1000;

    /**
     * The max number of characters to log for each message line.
     * By default the value is set to {@link #defaultMaxLineLength}.
     */
    private static Integer maxLineLength = defaultMaxLineLength;

    /**
     * The max number of stack lines to log for the cause of an exception.
     */
    private static final int maxStackLines = 10;

    /**
     * Turns call stack debugging on or off. When on the call stack is
     * dumped after every push or pop.
     */
    private static boolean debugCallStack = false;

    /** System newline. */
    private static final String newLine = Util.newLine();


    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Prevent instantiation of this class because its members are
     * intended to be used as if they are global functions.
     */
    protected Log() {}


    // -------------------------------------------------------------------------
    // Public Static Logging Methods
    // -------------------------------------------------------------------------

    /**
     * Writes an error message to the log, prefixed with the name of the
     * currently executing method.
     *
     * @param msg error message to log
     */
    public static void error(String msg) {
        logInternal(Util.getCurrentMethod(), Level.ERROR, msg);
    }

    /**
     * Writes a warning message to the log, prefixed with the name of the
     * currently executing method.
     *
     * @param msg warning message to log
     */
    public static void warn(String msg) {
        logInternal(Util.getCurrentMethod(), Level.WARN, msg);
    }

    /**
     * Writes an informational (non-error) message to the log if informational
     * logging is enabled.
     *
     * @param msg message to log
     */
    public static void info(String msg) {
        if (logInfo()) {
            logInternal(Util.getCurrentMethod(), Level.INFO, msg);
        }
    }

    /**
     * Writes a detailed informational (non-error) message to the log.
     *
     * @param msg message to log
     */
    public static void debug(String msg) {
        if (logDebug()) {
            logInternal(Util.getCurrentMethod(), Level.DEBUG, msg);
        }
    }

    /**
     * Writes a tracing message if tracing is enabled.
     *
     * @param msg message to log
     */
    public static void trace(String msg) {
        if (logTrace()) {
            // Trace messages are written at DEBUG level but gated by the trace option, not the
            // debug option.
            logInternal(Util.getCurrentMethod(), Level.DEBUG, msg);
        }
    }

    /**
     * Writes a tracing message if tracing is enabled.
     *
     * @param msg message to log
     * @param obj additional value to log
     */
    public static void trace(String msg, Object obj) {
        if (logTrace()) {
            logInternal(Util.getCurrentMethod(), Level.DEBUG, msg, obj);
        }
    }

    /**
     * Writes a rules library tracing message. The message will only be output
     * if the current method is set to be traced.
     * @param msg debug message
     */
    public static void libTrace(String msg) {
        // The sentinel ensures no object suffix is appended to the message.
        libTrace(msg, myNullObject);
    }

    /**
     * Writes a rules library tracing message. The message will only be output
     * if the current method is set to be traced.
     * @param msg debug message
     * @param obj object to log
     */
    public static void libTrace(String msg, Object obj) {
        String methodName = Util.getCurrentMethod();
        if (traceLibMethod(methodName)) {
            logInternal(methodName, Level.DEBUG, msg, obj);
        }
    }

    /**
     * Writes an error message to the log specifically indicating a bug in a
     * rule.
     * @param msg error message
     */
    public static void ruleError(String msg) {
		logInternal(Util.getCurrentMethod(), Level.ERROR,
            "INTERNAL RULE ERROR: " + msg);
    }

    /**
     * Writes error and/or informational messages to the log based on the type
     * of a given exception.
     * @param e exception to be logged
     */
    public static void exception(Throwable e) {
		logException(e);
    }

    /**
     * Writes a message to the log noting the start of a method's processing.
     * @param methodName name of the method being traced
     * @param obj object to be logged
     */
    public static void beginTrace(String methodName, Object obj) {
        // The push comes before the trace message, and endTrace pops after its message. The stack
        // therefore includes the traced method while both messages are written.
        pushToCallStack(methodName);
        doTrace(methodName, true, obj);
    }

    /**
     * Writes a message to the log noting the start of a method's processing.
     * @param methodName name of the method being traced
     */
    public static void beginTrace(String methodName) {
        pushToCallStack(methodName);
        doTrace(methodName, true, myNullObject);
    }

    /**
     * Writes a message to the log noting the end of a method's processing.
     * @param obj object to be logged
     */
    public static void endTrace(Object obj) {
		// The name comes from the caller lookup, not from a parameter. It must produce the same
		// string that was passed to beginTrace, or the pop goes through the repair path.
		String methodName = LogUtils.getCallerInfoInternal(true);
		doTrace(methodName, false, obj);
        popFromCallStack(methodName);
    }

    /**
     * Writes a message to the log noting the end of a method's processing.
     */
    public static void endTrace() {
		String methodName = LogUtils.getCallerInfoInternal(true);
		doTrace(methodName, false, myNullObject);
        popFromCallStack(methodName);
    }

    /**
     * Writes a message to the log noting the start of a rules library
     * method's processing. Only logs message if the calling method is set
     * for tracing.
     */
    public static void beginLibTrace() {
        String methodName = LogUtils.getCallerInfoInternal(false);
        // The push happens whether or not this method is traced, because endLibTrace always pops.
        // Tying the push to tracing would unbalance the stack.
        pushToCallStack(methodName);
        if (traceLibMethod(methodName)) {
            doTrace(methodName, true, myNullObject);
        }
    }

    /**
     * Writes a message to the log noting the start of a rules library
     * method's processing. Only logs message if the calling method is set
     * for tracing.
     * @param obj the object to be logged
     */
    public static void beginLibTrace(Object obj) {
        String methodName = LogUtils.getCallerInfoInternal(false);
        pushToCallStack(methodName);
        if (traceLibMethod(methodName)) {
            doTrace(methodName, true, obj);
        }
    }

    /**
     * Writes a message to the log noting the end of a rules library
     * method's processing. Only logs message if the calling method is set
     * for tracing.
     * @param obj the object to be logged
     */
    public static void endLibTrace(Object obj) {
        String methodName = LogUtils.getCallerInfoInternal(false);
		if (traceLibMethod(methodName)) {
			doTrace(methodName, false, obj);
		}
        // The pop always runs, matching the unconditional push in beginLibTrace.
        popFromCallStack(methodName);
    }

    /**
     * Writes a message to the log noting the end of a rules library
     * method's processing. Only logs message if the calling method is set
     * for tracing.
     */
    public static void endLibTrace() {
        String methodName = LogUtils.getCallerInfoInternal(false);
		if (traceLibMethod(methodName)) {
			doTrace(methodName, false, myNullObject);
		}
        popFromCallStack(methodName);
    }

    /**
     * Determines whether rules library tracing is enabled for the calling
     * method.
     * @return true if rules library tracing is enabled for the calling method.
     */
    public static boolean libTrace() {
		String methodName = Util.getCurrentMethod();
		return traceLibMethod(methodName);
	}


    // -------------------------------------------------------------------------
    // Private Static Logging Methods
    // -------------------------------------------------------------------------

    /**
     * Writes a message to the log saying that exception has occurred.
     * @param e exception to be logged
     */
    private static void logException(Throwable e) {
		String methodName = Util.getCurrentMethod();
        if (e != null) {
			// See if we are looking at multiple errors
			if (e instanceof RuleErrorList) {
				// Each contained error is logged as its own entry. The return keeps the list
				// itself from also being logged as a generic exception.
				for (RuleError error : ((RuleErrorList)e).getErrors()) {
					logException(error);
				}
				return;
			}

			// Save the exception type so we can report the unwrapped type
			String rawType = e.getClass().getSimpleName();

			// If we have a beanshell exception we want to capture the detailed
			// error message
			String bshMessage = "";
			// The BeanShell text is captured before unwrapping because unwrapping replaces e.
			// Afterwards the EvalError is no longer available.
			if (e instanceof EvalError) bshMessage = e.toString();

            // Unwrap this exception if possible (because it could be a wrapped
            // info or error which would be processed differently than other
            // types of exceptions)
			e = Util.unwrapException (e);

			// Make sure names of unwrapped exception types get reported
			String exceptionType = e.getClass().getSimpleName();
			// When unwrapping changed the type, both names are reported. For example, a wrapped
			// RuleError reads "RuleError (EvalError)".
			if (!exceptionType.equals(rawType)) {
				// Since the types are not the same, we report both
				exceptionType += " (" + rawType + ")";
			}

			// See if we should pick up a user-assigned method name
			if (e instanceof RuleException) {
				RuleException re = (RuleException)e;
				// A RuleException's own method name replaces the caller's. If it is null,
				// logInternal shows "<unknown>".
				methodName = re.getMethod();
			}

			// RuleInfo exceptions are logged as informational messages when
			// informational logging is enabled
			if (e instanceof RuleInfo) {
				if (logInfo()) {
					logInternal(methodName, Level.INFO, Util.getMessage(e));
				}
			}
            // Rule errors are logged by message only, without a stack
			else if (e instanceof RuleError ||
					 e instanceof AuditRuleValidationException) {
				logInternal(methodName, Level.ERROR, Util.getMessage(e));
			}
			else if (e instanceof DarException) {
				logInternal(methodName, Level.ERROR,
					LogUtils.formatDarException((DarException) e));
			}
			// For anything else we dump a stack trace
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("Exception of type " + exceptionType + " in " +
					methodName + ": " + e);
				if (!Util.isEmpty(bshMessage)) {
					sb.append("BeanShell message: " + bshMessage + newLine);
				}
				// The four-argument overload unwraps e again before picking the stack or update
				// errors to log.
				logException(methodName, Level.ERROR, sb.toString(), e);
			}
        }
        else {
            // A null exception is reported as an internal rule error naming the calling method.
            ruleError ("Exception logged by method " + methodName +
                " is null");
        }
    }

    /**
     * Logs a message along with a trace of the stack if one is provided. If
	 * the exception is an UpdateErrorException, then we report each error on
	 * a separate line. Otherwise, we report the entire stack and the start of
	 * any caused-by stack.
     *
     * @param methodName calling method
     * @param level logging level for the message
     * @param msg message to write
     * @param e exception to pick message/stack information from
     */
    private static void logException (String methodName, Level level,
			String msg, Throwable e) {

		if (Util.isEmpty(methodName)) {
			methodName = Util.getCurrentMethod();
		}
		logInternal(methodName, level, msg);
		if (e != null) {
			// If this is an update error exception then we log each error
			e = Util.unwrapException(e);
			// Update errors are logged one per line with no stack trace. Any element that is not
			// an ErrorInfo is logged with toString().
			if (e instanceof UpdateErrorException) {
				for (Object error :
						((UpdateErrorException)e).getUpdateErrors()) {
					if (error instanceof ErrorInfo) {
						ErrorInfo ei = (ErrorInfo)error;
						String m = ei.getErrorFieldName() + ": " +
									ei.getErrorMessage();
						logInternal(methodName, level, m);
					}
					else {
						logInternal (methodName, level, error.toString());
					}
				}
			}
			else {
				// -1 means the full stack. Only the first cause is shown, capped at maxStackLines;
				// for example, a 25-frame cause logs 10 frames and then "... 15 more". Deeper
				// causes are not logged.
				logStack(e.getStackTrace(), level, -1);
				e = e.getCause();
				if (e != null) {
					logInternal(methodName, level,
						"Caused by: " + e.getClass().getName() + ": " +
							Util.getMessage(e), myNullObject);
					logStack(e.getStackTrace(), level, maxStackLines);
				}
			}
		}
    }

	/**
	 * Adds a method name to the call stack.
	 * @param methodName name to be pushed onto the stack
	 */
	private static void pushToCallStack(String methodName) {
        Stack<String> callStack = Util.getRuleCallStack();
		callStack.push(methodName);
		if (debugCallStack) {
			systemError("AFTER PUSH: Rule Call stack: " + callStack);
		}
	}

	/**
	 * Removes a method name from the call stack.
	 * @param methodName method name to be popped off the stack
	 */
	private static void popFromCallStack(String methodName) {
		Stack<String> callStack = Util.getRuleCallStack();
		// An empty stack makes the pop a no-op, so an endTrace with no matching beginTrace is
		// silently ignored.
		if (!callStack.isEmpty()) {
			String currMethod = callStack.peek();
			// The name being popped must equal the name pushed by the matching begin call.
			// Otherwise this repair path runs and logs warnings.
			if (!currMethod.equals(methodName)) {
				// Attempt to repair a stack whose end tracing was skipped
				warn ("CallStack out of sync: current method: " + currMethod +
					"; Pop request received from: " + methodName);
				// The warnings here are written through logInternal, which does not touch the call
				// stack, so they cannot cause further pushes or pops.
				if (callStack.contains(methodName)) {
					warn ("Unwinding stack to last invocation of " + methodName);
					// This loop always terminates because contains() was checked first. It stops
					// with methodName on top, and that entry is removed by the pop below.
					for (;;) {
						currMethod = callStack.peek();
						if (currMethod.equals(methodName)) {
							break;
						}
						callStack.pop();
					}
				}
				else {
					warn ("No previous invocation of " + methodName +
						"; Stack cannot be repaired");
				}
			}
			// This runs on every non-empty path, including the unrepairable one. Even then the top
			// entry is removed, so the stack still shrinks by exactly one.
			callStack.pop();
			if (debugCallStack) {
				systemError("AFTER  POP: Rule Call stack: " + callStack);
			}
		}
	}

    /**
     * Formats and sends a message to the log containing information about the
     * tracing of a method.
	 * @param methodName name of method being traced
	 * @param isBegin true if this is a beginTrace method, false if endTrace
	 * @param obj object to be included in the tracing message
     */
    private static void doTrace(String methodName, boolean isBegin,
													Object obj) {
        boolean doTracing = logTrace();
		boolean doProfiling = logProfile();
		boolean traceCaller = traceCaller();
		if (doTracing || doProfiling) {

			// If profiling is enabled and this is an end trace, construct the
			// time this method took to run
			String elapsedTimeStr = "";
			// Start times are only pushed and popped while profiling is on. If profiling is
			// switched on or off between a begin and its end, the end pairs with the wrong start
			// time. The empty() check keeps the pop from throwing when there is no earlier begin.
			if (doProfiling && !isBegin && !startTimes().empty()) {
				// The end time is read before any logging, and the start time is pushed only after
				// the begin message and caller stack are written. This keeps trace output out of
				// the measured time.
				Long endTime = System.currentTimeMillis();
				Long startTime = startTimes().pop();
				Long elapsed = endTime - startTime;
				elapsedTimeStr = " (" + elapsed + " ms)";
			}

			// Construct the tracing string
			String traceType = "";
			if (doTracing) {
				traceType = isBegin ? "Begin: " : "  End: ";
			}
			// With profiling alone, begin calls write nothing. End calls write only the method
			// name and time, for example "foo (12 ms)", with no "Begin/End" prefix and no object.
			if (doTracing || (doProfiling && !isBegin)) {
				String logMsg = traceType + methodName;
				if (doProfiling && !isBegin) logMsg += elapsedTimeStr;
				if (!doTracing) obj = myNullObject;
				// An empty method name makes logInternal omit the "name: " prefix, because the
				// traced method name is already in logMsg.
				logInternal("", Level.INFO, logMsg, obj);
			}

			// If "trace caller" is enabled, output a stack so we can determine
			// who called a method whose begin execution progress message is
			// being output
			if (traceCaller && isBegin) {
				// The stack comes from an exception created inside logStack, so its first frames
				// are this class's own logging methods.
				logStack(Level.INFO);
			}

			// If profiling is enabled, record the time this method was invoked
			if (doProfiling && isBegin) {
				startTimes().push(System.currentTimeMillis());
			}
		}
    }

    /**
     * Sends a message to the log tagged with a given method name.
     */
    static void forcedTrace (String methodName, String msg) {
		logInternal (methodName, Level.INFO, msg);
    }

    /**
     * Writes a stack trace to the log.
     *
     * @param stack stack to log
     * @param level logging level for the message
	 * @param maxLines maximum number of lines to log (no limit if not
	 * positive)
     */
    private static void logStack(StackTraceElement[] stack, Level level,
			int maxLines) {
        for (int i = 0; i < stack.length; ++i) {
			// A maxLines of zero or less means no limit.
			if (maxLines > 0 && i == maxLines) break;
			logInternal (Util.getCurrentMethod(), level, stack[i].toString());
        }
		if (maxLines > 0 && stack.length > maxLines) {
			logInternal (Util.getCurrentMethod(), level,
				"... " + (stack.length - maxLines) + " more");
		}
    }

    /**
     * Writes the current stack to the log.
     *
     * @param level logging level for the message
     */
    private static void logStack(Level level) {
        logStack(new Exception().getStackTrace(), level, -1);
    }

    /**
     * Writes a message to the log with one of several logging levels.
     * @param methodName name of the method the message is tagged with
     * @param level logging level
     * @param msg message to log
     * @param obj object to log
     */
    private static void logInternal (String methodName, Level level,
		String msg, Object obj) {

        // Discard message if logging is paused
        LogOptions opts = logOptions();
        // Pausing discards everything, including errors, before any formatting or output.
        if (opts.logPaused()) {
            return;
        }

        // Prepend method name to message
        StringBuilder sb = new StringBuilder();
		// A null name becomes "<unknown>", and an empty name drops the ": " separator. A message
		// equal to the method name is blanked so the name does not appear twice.
		if (methodName == null) methodName = "<unknown>";
		sb.append(methodName);
		if (methodName.length() > 0) sb.append(": ");
		if (msg == null) {
			msg = "(null message)";
		}
		else if (msg.equals(methodName)) {
			msg = "";
		}
		sb.append(msg);
		// The sentinel is compared by reference, not with equals(), so only this exact constant
		// suppresses the object suffix. A null object still gets a suffix, as do ordinary strings.
		// Because Java interns string literals, a caller passing a literal with the same text
		// would also be suppressed.
		if (obj != myNullObject) {
			if (msg.length() > 0) {
				sb.append(" ");
			}
			String objString = "";
			if (obj instanceof String) {
				objString = "(" + (String)obj + ")";
			}
			else if (ObjectLogger.isLoggedClass(obj)) {
				objString = "[" + ObjectLogger.getLogString(obj, ", ") + "]";
			}
			else {
				objString = "[" + LogUtils.toString(obj) + "]";
			}
			sb.append (objString);
		}

        // Construct message
        msg = sb.toString();

        // Ensure that message does not exceed max length
        if (getMaxLineLength() != null && msg.length() > getMaxLineLength()) {
            msg = msg.substring (0, getMaxLineLength().intValue());
        }

        // Add the current log leader if one is active
        if (opts.getLogLineLeader() != null) {
            msg = opts.getLogLineLeader() + msg;
        }

		// Send message to suite-style logger if one is active. We do not
		// enforce the logging threshold here.
		AppLogger suiteLogger = Util.getLogger();
		// The suite logger receives every level, whatever the threshold. Anything not FATAL, ERROR
		// or WARN, including DEBUG, goes to info().
		if (suiteLogger != null) {
			// Construct message with information preceding the actual message
			String suiteMsg = formatSuiteLogMessage(level, msg);
			if (level == Level.FATAL) {
				suiteLogger.fatal(suiteMsg);
			}
			else if (level == Level.ERROR) {
				suiteLogger.error(suiteMsg);
			}
			else if (level == Level.WARN) {
				suiteLogger.warn(suiteMsg);
			}
			else {
				suiteLogger.info(suiteMsg);
			}
		}
		// Otherwise write the message to the system console unless console
		// logging goes through the rule logger
        else if (!logToConsole()) {
            writeToSystemConsole(level, msg);
        }

        // Send message to the rule logger if console or rule logging is
        // enabled
        if ((opts.logToConsole() || opts.ruleLogging()) &&
			Log.ruleLogger() != null) {
			Log.ruleLogger().log(level, msg);
        }
    }

	/**
	 * Formats a message for logging via a Suite-based logger.
	 * @param level importance level for this Suite message to be logged at
	 * @param msg message to be output
	 * @return updated message
	 */
	private static String formatSuiteLogMessage(Level level, String msg) {
		return logOptions().formatSuiteLogMessage(level, msg);
	}

    /**
     * Writes a message to the log with one of several logging levels.
     * @param methodName name of the method the message is tagged with
     * @param level logging level
     * @param msg message to log
     */
    private static void logInternal(String methodName, Level level, String msg) {
        logInternal(methodName, level, msg, myNullObject);
    }

    /**
     * Writes a message to the system console based on a given logging level.
     * Errors and fatal messages go to standard error, others to standard out.
     *
     * @param level logging level for the message
     * @param line message to write to the console
     */
    private static void writeToSystemConsole(Level level, String line) {
        String msg = formatConsoleMsg (level, line);
        // WARN and lower levels go to standard out, and only ERROR and FATAL go to standard error.
        if(level == Level.ERROR || level == Level.FATAL){
			System.err.println(msg);
        }
        else {
            System.out.println(msg);
        }
    }

    /**
     * Formats messages for display in the system console.
     * @param level logging level of the message to be output
     * @param line message to be output
     * @return formatted message
     */
    protected static String formatConsoleMsg (Level level, String line) {
        return logOptions().formatConsoleLogMessage(level, line);
    }

    /**
     * Determines if informational messages should be logged.
     */
    public static boolean logInfo() {
        LogOptions opts = logOptions();
        // Profiling turns informational logging on even when logging is disabled or paused. Paused
        // messages are still dropped in logInternal. Apart from profiling, info and debug are
        // gated by the same debug option.
        return (!opts.logDisabled() &&
            !opts.logPaused() &&
            opts.logDebug()) || Util.isProfilingEnabled();
    }

    /**
     * Determines if detailed informational messages should be logged.
     */
    public static boolean logDebug() {
        LogOptions opts = logOptions();
        return (!opts.logDisabled() &&
            !opts.logPaused() &&
            opts.logDebug());
    }

    /**
     * Determines if tracing messages should be logged.
     */
    public static boolean logTrace() {
        LogOptions opts = logOptions();
        return (!opts.logDisabled() &&
            !opts.logPaused() &&
            opts.logTrace());
    }

    /**
     * Creates a Suite AppLogger that logs to a separate file.
     *
     * @param clazz class the logger is created for
     * @param logFilePath path of log file
     * @return the new logger
     * @exception Exception thrown if could not create valid logger
     */
    public static AppLogger createAppLogger(Class<?> clazz, File logFilePath)
    throws Exception {

        // Create new logger
        AppLogger retValue = null;
		// The begin call is outside the try and the end call is in finally. This keeps the call
		// stack balanced when setup throws, in which case null is logged as the result.
		beginLibTrace();
        try {
            // Create log4j logger specific to this class
            Util.check(clazz, "Class");
            Util.check(logFilePath, "Log File Path");
            String className = clazz.getName();
            String loggerName = "Suite." + clazz.getName();
            Logger logger = Logger.getLogger(loggerName);

            // Create log4j file appender
            Layout layout = new TTCCLayout("ISO8601");
            // true opens the file in append mode. The appender is given the logger's name.
            Appender appender = new FileAppender(layout,
                logFilePath.getCanonicalPath(), true);
            appender.setName(loggerName);
            logger.addAppender(appender);

            // Wrap log4j logger in a Suite logger object
            retValue = new AppLogger(className, null);
        }
        finally {
            endLibTrace(retValue);
        }
		return retValue;
	}


    // -------------------------------------------------------------------------
    // Option Accessors
    // -------------------------------------------------------------------------

    /**
     * @return true if all logging is disabled
     */
    public static boolean logDisabled() {
        return logOptions().logDisabled();
    }

    /**
     * @return true if profiling log statements should be output
     */
    public static boolean logProfile() {
        return logOptions().logProfile();
    }

    /**
     * Sets the log options to their defaults.
     */
    public static void setOptionDefaults() {
        logOptions().setOptionDefaults();
    }

    /**
     * Returns the logger used for rule messages.
     *
     * @return rule logger of the current log options
     */
    public static Logger ruleLogger() {
        return logOptions().getRuleLogger();
    }


    /**
     * @return true if debug messages should be shown in the beanshell
     */
    public static boolean bshDebug() {
        return logOptions().bshDebug();
    }


	/**
	 * @return true if beanshell tracing is enabled
	 */
	public static boolean bshTrace() {
		return logOptions().bshTrace();
	}

    /**
     * @return true if detailed SuiteException tracing should be used
     */
    public static boolean suiteDebug() {
        return logOptions().suiteDebug();
    }

    /**
     * @return true if detailed mailer tracing should be used
     */
    public static boolean mailDebug() {
        return logOptions().mailDebug();
    }

    /**
     * @return true if console logging is enabled
     */
    public static boolean logToConsole() {
        return logOptions().logToConsole();
    }

    /**
     * @return true if messages should be logged to the rule-specific log file
     */
    public static boolean ruleLogging() {
        return logOptions().ruleLogging();
    }

    /**
     * @return true if the rule log should be appended or false if it should
     *    be overwritten.
     */
    public static boolean ruleLogAppend() {
        return logOptions().ruleLogAppend();
    }

    /**
     * Returns the currently active log leader (prepended to each logged
     * message).
     * @return current log leader, or null if none is defined
     */
    public static String getLogLeader() {
        return logOptions().getLogLineLeader();
    }

    /**
     * Sets the currently active log leader (prepended to each logged
     * message).
     * @param newValue new setting
     */
    public static void setLogLeader(String newValue) {
		logOptions().setLogLineLeader(newValue);
    }

    /**
     * Closes all logs of the current log options.
     */
    public static void closeAll() {
        logOptions().closeAll();
    }

    /**
     * Defines a set of new options that defines how logging works in the
     * current rule context.
     * @param options the new options to use
     */
    public static void setLogOptions(Set<String> options) {
        logOptions().setLogOptions(options);
    }

    /**
     * Resets log options to their defaults.
     */
    public static void resetLogOptions() {
        logOptions().resetLogOptions();
    }

    /**
     * @return true if all rules library methods should be traced.
     */
    public static boolean libTraceMax() {
        return logOptions().libTraceMax();
    }

    /**
     * Defines a set of patterns selecting the rules library methods to be
     * traced.
     * @param patterns the patterns to use
     * @param isExcludeList true if the patterns exclude methods, false if
     * they include them
     */
    public static void setLibTracePatterns(Set<String> patterns,
        boolean isExcludeList) {
        logOptions().setLibTracePatterns(patterns, isExcludeList);
    }

    /**
     * Defines a set of patterns selecting the rules library methods to be
     * traced.
     * @param patterns the patterns to use
     * @param isExcludeList true if the patterns exclude methods, false if
     * they include them
     */
    public static void setLibTracePatterns(String[] patterns, boolean isExcludeList) {
        logOptions().setLibTracePatterns(patterns, isExcludeList);
    }

    /**
     * @return the current log options object
     */
    public static LogOptions logOptions() {
        // Options, the call stack and the profiling start times are all reached through the
        // current rule context. The maximum line length is the exception: it is held in a static
        // field.
        return Util.getRuleContext().getLogOptions();
    }


    // -------------------------------------------------------------------------
    // Private Static Methods
    // -------------------------------------------------------------------------

    /**
     * @return the stack of profiling start times
     */
    private static Stack<Long> startTimes() {
        return logOptions().getStartTimes();
    }

    /**
     * @param methodName rules library method to be checked
     * @return true if a rules library method should be traced
     */
    private static boolean traceLibMethod(String methodName) {
        return logOptions().traceLibMethod(methodName);
    }

    /**
     * @return true if log statements should be augmented with stack
     * information about the caller of the method now being traced
     */
    private static boolean traceCaller() {
        return logOptions().traceCaller();
    }

    /**
     * Writes a simple message to the standard error stream (not our logger).
     * If the message is non-empty it is appended with the name of the rule
     * support library jar.
     * @param msg message to write
     */
    public static void systemError(String msg) {
		// An empty or null message writes nothing. This output bypasses the logger, the pause
		// setting and the line length limit.
		if (!Util.isEmpty(msg)) {
			System.err.println(msg + " [" + Util.getRuleSupportLibraryJarName() +
                    "]");
		}
    }

    /**
     * @return the current setting for the max number of characters to log per
     * line. The default value is defined by {@code #defaultMaxLineLength}.
     */
    public static Integer getMaxLineLength() {
        return maxLineLength;
    }

    /**
     * Sets the max number of characters to log per line.
     * @param maxLineLength number of characters.
     * @return the old setting (default = 1000)
     */
    public static Integer setMaxLineLength(Integer maxLineLength) {
        Integer retValue = Log.maxLineLength;
        // The field is static, so this setting applies to every rule context at once. Passing null
        // disables truncation. Callers can restore the previous value from the return value.
        Log.maxLineLength = maxLineLength;
        return retValue;
    }

}
