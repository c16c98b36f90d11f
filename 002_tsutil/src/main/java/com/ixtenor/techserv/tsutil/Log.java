package com.ixtenor.techserv.tsutil;

import bsh.EvalError;

import com.ixtenor.auditrules.AuditRuleValidationException;
import com.ixtenor.common.AppLogger;
import com.ixtenor.datalogic.UpdateErrorException;
import com.ixtenor.techserv.tsutil.email.RuleAdminErrorsEmail;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.error.RuleException;
import com.ixtenor.techserv.tsutil.error.RuleInfo;
import com.ixtenor.util.DarException;
import com.ixtenor.util.ErrorInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;

/*
* Logging class for rules, with support for multiple outputs and call
* stack tracking.
* <p>
* Source files:<UL>
*  <LI/>Log.java: <I>(this file)</I> main class for controlling logging; most
*  of the actual logging logic is implemented here.
*  <LI/>LogUtils.java:  low-level logging-related utilities.
*  <LI/>LogOptions.java: initializes and maintains various runtime options.
* </UL>
*/
public class Log
{

    //Do not insert logging in this section; since this class handles all 
    //logging, a logging call here would recurse into itself.

    private static final String nullObjectProxy = "This object is intentionally null and should never be logged";
    private static final String nullMethodName = "This represents a method name that should not be logged";
    protected Log() {}


    public static void error(String msg)
    {
	logInternal(Util.getCurrentMethod(),Level.ERROR, msg);
    }

    public static void warn(String msg)
    {
	logInternal(Util.getCurrentMethod(), Level.WARN, msg);
    }

    /**
	Logs when debug logging or profiling is enabled, but does <B>NOT</B>
	include stack traces, input, or output data. To debug rules, control
	rule-related logging output, or include more detail, use
	{@link #beginTrace} and {@link #endTrace}.
    */
    public static void info(String msg)
    {
	if (logInfo())
	{
	    logInternal(Util.getCurrentMethod(), Level.INFO, msg);
	}
    }

    /**
	A more detailed alternative to {@link #info} used to control 
	logging information on a debug base.
    */
    public static void debug(String msg)
    {
	if (logDebug())
	{
	    logInternal(Util.getCurrentMethod(), Level.DEBUG,msg);
	}
    }

    public static void trace(String msg)
    {
	if (logTrace())
	{
	    // Trace messages are written at DEBUG level; whether they appear depends on the trace
	    // option, not the debug option.
	    logInternal(Util.getCurrentMethod(),Level.DEBUG,msg);
	}
    }

    public static void trace(String msg, Object obj)
    {
	if (logTrace())
	{
	    logInternal(Util.getCurrentMethod(),Level.DEBUG,msg,obj);
	}
    }

    public static void libTrace(String msg)
    {
	// The sentinel marks "no object", so only the message is logged.
	libTrace(msg,nullObjectProxy);
    }

    public static void libTrace(String msg, Object obj)
    {
	String methodName = Util.getCurrentMethod();
	if (traceLibMethod(methodName))
	{
	    logInternal(methodName,Level.DEBUG,msg,obj);
	}
    }

    public static void ruleError(String msg)
    {
	logInternal(Util.getCurrentMethod(), Level.ERROR, "INTERNAL RULE ERROR: " + msg);
    }

    public static void exception(Throwable e)
    {
	logException(e);
    }

    public static void beginTrace(String methodName, Object obj)
    {
	pushToCallStack(methodName);
	doTrace(methodName,true,obj);
    }


    public static void beginTrace(String methodName)
    {
	pushToCallStack(methodName);
	doTrace(methodName,true,nullObjectProxy);
    }

    public static void endTrace(Object retValue)
    {
	String methodName = LogUtils.getCallerInfoInternal(true);
	// The trace is written before the pop so the name still matches the top of the call stack when
	// popFromCallStack checks it.
	doTrace(methodName,false,retValue);
	popFromCallStack(methodName);
    }

    public static void endTrace()
    {
	String methodName = LogUtils.getCallerInfoInternal(true);
	doTrace(methodName,false,nullObjectProxy);
	popFromCallStack(methodName);
    }

    public static void beginLibTrace()
    {
	String methodName = LogUtils.getCallerInfoInternal(false);
	// The push happens whether or not this method is traced, so the unconditional pop in
	// endLibTrace stays balanced.
	pushToCallStack(methodName);
	if (traceLibMethod(methodName))
	{
	    doTrace(methodName,true,nullObjectProxy);
	}
    }

    public static void beginLibTrace(Object obj)
    {
	String methodName = LogUtils.getCallerInfoInternal(false);
	pushToCallStack(methodName);
	if (traceLibMethod(methodName))
	{
	    doTrace(methodName,true,obj);
	}
    }

    public static void endLibTrace(Object retValue)
    {
	String methodName = LogUtils.getCallerInfoInternal(false);
	if (traceLibMethod(methodName))
	{
	    doTrace(methodName,false,retValue);
	}
	popFromCallStack(methodName);
    }

    public static void endLibTrace()
    {
	String methodName = LogUtils.getCallerInfoInternal(false);
	if (traceLibMethod(methodName))
	{
	    doTrace(methodName,false,nullObjectProxy);
	}
	popFromCallStack(methodName);
    }

    public static boolean libTrace()
    {
	return traceLibMethod(Util.getCurrentMethod());
    }

    /**
	Should logging to the rule logger include informational (priority INFO) 
	messages?
	@return Boolean indicating whether informational messages 
	should be logged.
    */
    public static boolean logInfo()
    {
	LogOptions opts = logOptions();
	// Profiling alone makes this true, even when logging is disabled or paused.
	if ( (! opts.logDisabled() && ! opts.logPaused() && opts.logDebug()) ||
	     Util.isProfilingEnabled())
	{
	    return true;
	}
	return false;
    }

    public static boolean logDebug()
    {
	LogOptions opts = logOptions();
	if ( ! opts.logDisabled() && ! opts.logPaused() && opts.logDebug())
	{
	    return true;
	}
	return false;
    }

    public static boolean logTrace()
    {
	LogOptions opts = logOptions();
	if ( ! opts.logDisabled() && ! opts.logPaused() && opts.logTrace())
	{
	    return true;
	}
	return false;
    }

    public static AppLogger createAppLogger(Class<?> clazz, File logFilePath)
    {
	AppLogger retValue = null;
	beginLibTrace();
	try
	{
	    Util.check(clazz,"Class");
	    Util.check(logFilePath,"Log File Path");
	    String className = clazz.getName();
	    // For example, class com.x.Foo logs to "Suite.com.x.Foo". The file is opened for
	    // appending.
	    String loggerName = "Suite." + className;
	    Logger logger = Logger.getLogger(loggerName);
	    Layout layout = new TTCCLayout("ISO8601");
	    Appender appender = new FileAppender(layout, logFilePath.getCanonicalPath(), true);
	    appender.setName(loggerName);
	    logger.addAppender(appender);
	    // Only the log4j logger is given the appender; the returned AppLogger is built from the
	    // class name.
	    retValue = new AppLogger(className,null);
	}
	catch (Exception e)
	{
	    e.printStackTrace(System.err);
	}
	finally
	{
	    // This runs in finally so the call stack is popped even when logger creation throws. In
	    // that case the caller gets null and the stack trace goes only to System.err.
	    endLibTrace(retValue);
	}
	return retValue;
    }

    public static boolean logDisabled()
    {
	return logOptions().logDisabled();
    }
    public static boolean logProfile()
    {
	return logOptions().logProfile();
    }
    public static void setOptionDefaults()
    {
	logOptions().setOptionDefaults();
    }

    /** Returns the rule logger held by the current log options.
    */
    public static Logger ruleLogger()
    {
	return logOptions().getRuleLogger();
    }
    public static boolean bshDebug()
    {
	return logOptions().bshDebug();
    }
    /** Indicates whether tracing is enabled for any Beanshell-invoked calling
	methods.
    */
    public static boolean bshTrace()
    {
	return logOptions().bshTrace();
    }
    public static boolean suiteDebug()
    {
	return logOptions().suiteDebug();
    }
    public static boolean mailDebug()
    {
	return logOptions().mailDebug();
    }

    /** Indicates whether generated rule logging messages are to be sent to
	the rule logger.
    */
    public static boolean logToConsole()
    {
	return logOptions().logToConsole();
    }

    /** Indicates whether rule logging is enabled.
    */
    public static boolean ruleLogging()
    {
	return logOptions().ruleLogging();
    }

    /** Indicates whether any rule logger should append to or overwrite the
	log.
    */
    public static boolean ruleLogAppend()
    {
	return logOptions().ruleLogAppend();
    }

    /**
	The log line leader is static text prepended to every log line,
	including info, debug, trace and error messages.
	@return String containing the value of the log line leader option.
    */
    public static String getLogLeader()
    {
	return logOptions().getLogLineLeader();
    }

    /**
	Sets the log line leader.
	@see #getLogLeader
	@param newValue String containing the value of the new leader line; 
	if null the log line leader setting is disabled.
    */
    public static void setLogLeader(String newValue)
    {
	logOptions().setLogLineLeader(newValue);
    }
    public static void closeAll() { logOptions().closeAll(); }
    public static void setLogOptions(Set<String> options)
    {
	logOptions().setLogOptions(options);
    }

    public static void resetLogOptions()
    {
	logOptions().resetLogOptions();
    }

    public static boolean libTraceMax()
    {
	return logOptions().libTraceMax();
    }

    // isExcludeList is a boolean indicating whether this is an include or
    // exclude pattern set
    public static void setLibTracePatterns(Set<String> patterns, boolean isExcludeList)
    {
	logOptions().setLibTracePatterns(patterns,isExcludeList);
    }

    public static void setLibTracePatterns(String[] patterns, boolean isExcludeList)
    {
	logOptions().setLibTracePatterns(patterns,isExcludeList);
    }

    // Suite logger accessors 
    public static LogOptions logOptions() { return Util.getRuleContext().getLogOptions(); }

    public static void systemError(String msg)
    {
	// This bypasses logInternal, so no leader, truncation or pause applies. A null or empty
	// message is ignored.
	if (! Util.isEmpty(msg))
	{
	    msg += " [" + Util.getRuleSupportLibraryJarName() + "]";
	    if (Util.getLogger() != null)
	    {
		// The suite logger receives these at info level even though they report errors.
		Util.getLogger().info(msg);
	    }
	    else
	    {
		System.err.println(msg);
	    }
	}
    }

    // Logging implementation

    private static final int defaultMaxLineLength = 1000;
    private static Integer maxLineLength = defaultMaxLineLength;
    private static final int maxStackLines = 10;

    /** This field changes the output of call stack information.
	This is a default false, but during debugging can be set to true,
	which causes significantly more call stack data to be generated.
    */
    private static boolean debugCallStack = false;

    private static final String newLine = Util.newLine();

    /** Returns the maximum length any line is allowed to have.  Any line 
	exceeding this value has the excess discarded.
    */
    public static Integer getMaxLineLength()
    {
	return maxLineLength;
    }

    /** Sets the maximum length any line is allowed to have; the previous 
	value is returned.  Any line exceeding this value has the excess 
	discarded.
    */
    public static Integer setMaxLineLength(Integer maxLineLength)
    {
	// Returns the old limit so a caller can restore it. Null disables truncation.
	Integer retValue = Log.maxLineLength;
	Log.maxLineLength = maxLineLength;
	return retValue;
    }

    protected static String formatConsoleMsg(Level level, String msg)
    {
	return logOptions().formatConsoleLogMessage(level,msg);
    }

    /**
	Logs a message to the suite or standard logger.  
    */
    static void forcedTrace(String methodName, String msg)
    {
	logInternal(methodName,Level.INFO,msg);
    }

    /** Pushes the method name onto stack of methods being called. 
    */
    private static void pushToCallStack(String methodName)
    {
	Stack<String> callStack = Util.getRuleCallStack();
	callStack.push(methodName);
	if (debugCallStack)
	{
	    // This uses systemError rather than logInternal so the diagnostic stays outside the rule
	    // log.
	    systemError("AFTER PUSH: Rule Call stack: " + callStack);
	}
    }

    /** Pops the top element from the call stack.  This method assumes
	that the {methodName} parameter and the item on the top of the
	stack match, and simply pops the top item.  If this is not true
	a message indicating the current method (the one executing) and
	the argument method name is printed, the stack is "unwound" to
	the point at which {methodName} was executed, and the top item
	is removed.  If there was no previous invocation of {methodName},
	a message which terminates with "stack cannot be repaired" is
	printed. 
    */
    private static void popFromCallStack(String methodName)
    {
	Stack<String> callStack = Util.getRuleCallStack();
	// Popping an empty stack does nothing.
	if (! callStack.isEmpty())
	{
	    String currMethod = callStack.peek();
	    if (! currMethod.equals(methodName))
	    {
		// Log.warn goes through logInternal and never touches the call stack, so the warning
		// cannot recurse into this method.
		Log.warn("CallStack out of sync: current method: " + currMethod +
			 "; Pop request received from: " + methodName);
		// Because the method name is known to be in the stack, this loop stops on it and never
		// runs past the bottom. The pop after the loop then removes that entry. If the name is
		// absent, only the top item is removed.
		if (callStack.contains(methodName))
		{
		    Log.warn("Unwinding stack to last invocation of " + methodName);
		    while (! callStack.peek().equals(methodName))
		    {
			callStack.pop();
		    }
		}
		else
		{
		    Log.warn("No previous invocation of " + methodName + 
			     "; Stack cannot be repaired");
		}
	    }
	    callStack.pop();
	    if (debugCallStack)
	    {
		systemError("AFTER  POP: Rule Call stack: " + callStack);
	    }
	}
    }

    private static Stack<Long> startTimes()
    {
	return logOptions().getStartTimes();
    }

    /**
     * Profiling keeps its own stack of start times. Each begin pushes a time and each end pops
     * one, so the two must pair up. Switching profiling on or off between a begin and its end
     * leaves a time unmatched, and later elapsed figures then use the wrong start.
     */
    private static void doTrace(String methodName, boolean isBegin, Object obj)
    {
	boolean doTracing = logTrace();
	boolean doProfiling = logProfile();
	boolean traceCaller = traceCaller();
	if (doTracing || doProfiling)
	{
	    String elapsedTimeStr = "";
	    if (doProfiling && ! isBegin && ! startTimes().empty())
	    {
		Long endTime = System.currentTimeMillis();
		Long startTime = (Long) startTimes().pop();
		Long elapsed = endTime - startTime;
		elapsedTimeStr = " (" + elapsed + " ms)";
	    }
	    String traceType = "";
	    if (doTracing)
	    {
		traceType = isBegin ? "Begin: " : "  End: ";
	    }
	    if (doTracing || (doProfiling && ! isBegin))
	    {
		String logMsg = traceType + methodName;
		if (doProfiling && ! isBegin)
		{
		    logMsg += elapsedTimeStr;
		}
		// With profiling on and tracing off, only the end is logged. It has no Begin/End prefix
		// and no object, just the method name and elapsed time.
		if (! doTracing)
		{
		    obj = nullObjectProxy;
		}
		logInternal(nullMethodName,Level.INFO,logMsg,obj);
	    }
	    if (traceCaller && isBegin)
	    {
		logStack(Level.INFO);
	    }
	    if (doProfiling && isBegin)
	    {
		// The start time is pushed after the begin line and any caller stack are logged, so their
		// cost is not counted. For example, a start of 1000 and an end of 1250 gives " (250 ms)".
		startTimes().push(System.currentTimeMillis());
	    }
	}
    }

    private static String fmtInternal(	String methodName,Level level,
					String msg, Object obj)
    {
	String retValue = msg;
	StringBuilder sb = new StringBuilder();
	// Both sentinels are compared by reference, not by equals. Passing nullMethodName leaves out
	// the "method: " prefix. A real null object is not the sentinel, so its value is still
	// appended.
	if (methodName != nullMethodName)
	{
	    if (methodName == null)
	    {
		methodName = "<unknown>";
	    }
	    sb.append(methodName);
	    if (methodName.length() > 0)
	    {
		sb.append(": ");
	    }
	}
	if (retValue == null)
	{
	    retValue = "(null message)";
	}
	else if (retValue.equals(methodName))
	{
	    retValue = "";
	}
	sb.append(retValue);
	if (obj != nullObjectProxy)
	{
	    if (retValue.length() > 0)
	    {
		sb.append(" ");
	    }
	    String objString = "";
	    if (obj instanceof String)
	    {
		objString = "(" +  (String) obj + ")";
	    }
	    else if (ObjectLogger.isLoggedClass(obj))
	    {
		objString = "[" + ObjectLogger.getLogString(obj, ", ") + "]";
	    }
	    else
	    {
		objString = "[" + LogUtils.toString(obj) + "]";
	    }
	    sb.append(objString);
	}
	retValue = sb.toString();
	return retValue;
    }

    private static String fmtInternal(String methodName,Level level,String msg)
    {
	return fmtInternal(methodName,level,msg,nullObjectProxy);
    }

    private static List<String> fmtException( String methodName, Level level,
					      String msg, Throwable e)
    {
	List<String> retValue = new ArrayList<String>();
	// An empty method name is replaced by the current method, but the nullMethodName sentinel is
	// kept as it is.
	if (methodName != nullMethodName && Util.isEmpty(methodName))
	{
	    methodName = Util.getCurrentMethod();
	}
	retValue.add(fmtInternal(methodName,level,msg));
	if (e != null)
	{
	    e = Util.unwrapException(e);
	    // For update errors, the individual field errors are listed instead of a stack trace.
	    if (e instanceof UpdateErrorException)
	    {
		for (Object obj : ((UpdateErrorException)e).getUpdateErrors())
		{
		    if (obj instanceof ErrorInfo)
		    {
			ErrorInfo ei = (ErrorInfo) obj;
			String m = ei.getErrorFieldName() + ": " + ei.getErrorMessage();
			retValue.add(fmtInternal(methodName,level,m));
		    }
		    else
		    {
			retValue.add(fmtInternal(methodName,level,obj.toString()));
		    }
		}
	    }
	    else
	    {
		// The outer exception's stack is logged in full. Only one level of cause is shown, and it
		// is capped at maxStackLines.
		retValue.addAll(fmtStack(e.getStackTrace(), level, -1));
		e = e.getCause();
		if (e != null)
		{
		    retValue.add(fmtInternal(methodName,level,
					     "Caused by: " + 
					     e.getClass().getName() + ": " + 
					     Util.getMessage(e)));
		    retValue.addAll(fmtStack(e.getStackTrace(), level, maxStackLines));
		}
	    }
	}
	return retValue;
    }

    private static List<String> fmtStack(StackTraceElement[] stack, Level level, int maxLines)
    {
	List<String> retValue = new ArrayList<String>();
	for (int i = 0; i < stack.length; i++)
	{
	    // A maxLines of zero or less means no limit. For example, 25 frames with a limit of 10
	    // give 10 lines plus "... 15 more".
	    if (maxLines > 0 && i == maxLines)
	    {
		break;
	    }
	    StackTraceElement ste = stack[i];
	    retValue.add(fmtInternal(Util.getCurrentMethod(), level, ste.toString()));
	}
	if (maxLines > 0 && stack.length > maxLines)
	{
	    retValue.add(fmtInternal(Util.getCurrentMethod(), level, "... " + 
				     (stack.length - maxLines) + " more"));
	}
	return retValue;
    }

    private static void logInternal(String methodName, Level level, String msg, Object obj)
    {
	AppLogger suiteLogger = Util.getLogger();
	LogOptions opts = logOptions();
	// A paused log drops everything, including errors and profiling output, even though logInfo
	// can return true while paused.
	if (opts.logPaused()) return;
	msg = fmtInternal(methodName,level,msg,obj);
	// Truncation happens before the leader is prepended. With a limit of 1000 and a 2-character
	// leader, a line can reach 1002 characters. A null limit turns truncation off.
	if (getMaxLineLength() != null && msg.length() > getMaxLineLength())
	{
	    msg = msg.substring(0,getMaxLineLength());
	}
	if (opts.getLogLineLeader() != null)
	{
	    msg = opts.getLogLineLeader() + msg;
	}
	if (suiteLogger != null)
	{
	    String suiteMsg = formatSuiteLogMessage(level,msg);
	    if (level == Level.FATAL)
	    {
		suiteLogger.fatal(suiteMsg);
	    }
	    else if (level == Level.ERROR)
	    {
		suiteLogger.error(suiteMsg);
	    }
	    else if (level == Level.WARN)
	    {
		suiteLogger.warn(suiteMsg);
	    }
	    else
	    {
		suiteLogger.info(suiteMsg);
	    }
	}
	else if (! logToConsole())
	{
	    writeToSystemConsole(level,msg);
	}
	if ((opts.logToConsole() || opts.ruleLogging()) && ruleLogger() != null)
	{
	    ruleLogger().log(level,msg);
	}
    }

    private static void logInternal(String methodName, 
				    Level level, 
				    String msg)
    {
	logInternal(methodName,level,msg,nullObjectProxy);
    }

    private static void logInternal(Level level,
				    String msg)
    {
	logInternal(nullMethodName,level,msg,nullObjectProxy);
    }

    private static void logInternal(Level level, Collection<String> messages)
    {
	for (String message : messages)
	{
	    logInternal(level,message);
	}
    }

    private static void logException(Throwable e)
    {
	String methodName = Util.getCurrentMethod();
	if (e != null)
	{
	    if (e instanceof RuleErrorList)
	    {
		// Each error in the list is logged separately, and the list itself is not logged.
		for (RuleError ruleError : ((RuleErrorList)e).getErrors())
		{
		    logException(ruleError);
		}
		return;
	    }
	    // The type name is taken before unwrapping, so the report can show both types. A wrapper X
	    // around Y is shown as "Y (X)".
	    String rawType = e.getClass().getSimpleName();
	    String bshMessage = "";
	    if (e instanceof EvalError)
	    {
		// The BeanShell text is read from the EvalError before unwrapping replaces it.
		bshMessage = e.toString();
	    }
	    e = Util.unwrapException(e);
	    String exceptionType = e.getClass().getSimpleName();
	    if (! exceptionType.equals(rawType))
	    {
		exceptionType += " (" + rawType + ")";
	    }
	    if (e instanceof RuleException)
	    {
		methodName = ((RuleException)e).getMethod();
	    }
	    // When info logging is off, a RuleInfo is dropped.
	    if (e instanceof RuleInfo)
	    {
		if (logInfo())
		{
		    logInternal(methodName, Level.INFO, Util.getMessage(e));
		}
	    }
	    else if (e instanceof RuleError || e instanceof AuditRuleValidationException)
	    {
		logInternal(methodName, Level.ERROR, Util.getMessage(e));
	    }
	    else if (e instanceof DarException)
	    {
		logInternal(methodName, Level.ERROR, LogUtils.formatDarException((DarException)e));
	    }
	    else
	    {
		StringBuilder sb = new StringBuilder();
		sb.append("Exception of type " + exceptionType + " in " + methodName + 
			  ": " + e);
		if (! Util.isEmpty(bshMessage))
		{
		    sb.append("BeanShell message: " + bshMessage + newLine);
		}
		// Only exceptions that reach this general branch are passed on to handleRuleException and
		// can trigger an email.
		logException(methodName,Level.ERROR,sb.toString(),e);
	    }
	}
	else
	{
	    ruleError("Exception logged by method " + methodName + " is null");
	}
    }

    private static void logException(String methodName, Level level, String msg, Throwable e)
    {
	List<String> messages = fmtException(methodName, level, msg, e);
	logInternal(level,messages);
	handleRuleException(e,messages);
    }

    private static void handleRuleException(Throwable e, List<String> messages)
    {
	beginLibTrace();
	try
	{
	    // No messages means no email is sent.
	    if (Util.isEmpty(messages))
	    {
		return;
	    }
	    if (configMgr() != null)
	    {
		// The configuration manager may replace the exception. If it returns null, no email is
		// sent.
		e = configMgr().handleRuleException(e);
	    }
	    if (e != null)
	    {
		try
		{
		    RuleAdminErrorsEmail email = new RuleAdminErrorsEmail(messages);
		    email.send();
		}
		catch (Exception err)
		{
		    // Send failures go straight to System.err rather than back through this class.
		    err.printStackTrace(System.err);
		}
	    }
	}
	finally
	{
	    endLibTrace();
	}
    }

    private static void logStack(StackTraceElement[] stack, Level level, int maxLines)
    {
	for (String msg : fmtStack(stack, level, maxLines))
	{
	    logInternal(level,msg);
	}
    }

    /** Logs the method call stack 
    */
    private static void logStack(Level level)
    {
	// The captured stack also includes this class's own logging frames.
	logStack(new Exception().getStackTrace(),level,-1);
    }


    private static String formatSuiteLogMessage(Level level, String msg)
    {
	return logOptions().formatSuiteLogMessage(level,msg);
    }

    private static void writeToSystemConsole(Level level, String line)
    {
	String msg = formatConsoleMsg(level,line);
	// ERROR and FATAL go to System.err; all other levels go to System.out.
	if (level == Level.ERROR || level == Level.FATAL)
	{
	    System.err.println(msg);
	}
	else
	{
	    System.out.println(msg);
	}
    }

    private static boolean traceLibMethod(String methodName)
    {
	return logOptions().traceLibMethod(methodName);
    }

    private static boolean traceCaller()
    {
	return logOptions().traceCaller();
    }

    private static BaseConfigurationMgr configMgr()
    {
	return Util.getConfigurationMgr();
    }

}
