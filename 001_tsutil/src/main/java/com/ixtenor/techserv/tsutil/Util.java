package com.ixtenor.techserv.tsutil;

import bsh.TargetError;

import com.bridgeway.api.scripting.ScriptParameter;
import com.bridgeway.jdbc.ConnectionKeeper;
import com.bridgeway.lobby.ILobbyDataProvider;
import com.bridgeway.suite.search.fulltext.api.IJdbcDataSourceProvider;
import com.bridgeway.utilities.ServiceLocator;
import com.ixtenor.alerts.AlertEngine;
import com.ixtenor.auditrules.AuditRuleEngine;
import com.ixtenor.buslogic.invoice.InvoiceAllocationRecalculator;
import com.ixtenor.buslogic.invoice.InvoiceDetailRollupAmountCalculator;
import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.common.suite.PreferenceServiceImpl;
import com.ixtenor.common.suite.SystemSettingServiceImpl;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.bsicommon.ApplicationViewServiceImpl;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;
import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.datalogic.invoice.InvoiceDelete;
import com.ixtenor.datalogic.invoice.ebilling.GenericInvoiceImport;
import com.ixtenor.datalogic.invoice.ebilling.InvoiceNotification;
import com.ixtenor.datalogic.matter.GlobalAssignUpdate;
import com.ixtenor.elobby.LobbyDataProvider;
import com.ixtenor.security.bsicommon.ApplicationSecurityServiceImpl;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.JdbcDataSourceProviderImpl;
import com.ixtenor.util.RequestLevelCache;
import com.ixtenor.util.matter.AutoMatterNumberGenerator;
import com.ixtenor.util.scripting.ParameterCollection;
import com.ixtenor.workflow.WorkflowEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utility class for rule script and libraries
 */
public class Util {
	/** Initial id value for on-demand tabs */
	public static final int startingIdValue = 10000;

	/** Max Rule name length */
	public static final int maxNameLength = 50;

	/** Max Rule Description length */
	public static final int maxRuleDesc = 255;

	/** Max rule tag length */
	public static final int maxTagLength = 20;
	
	/**
	 * This has the same 34-digit precision as MathContext.DECIMAL128, but rounds halves up.
	 * Rounding 2.5 to one digit gives 3, where HALF_EVEN would give 2.
	 */
	public static final MathContext mathContext = new MathContext(34, RoundingMode.HALF_UP);

	/** Compiled newline regex: includes \r\n, \r and \n */
	public static final Pattern newLinePattern = Pattern.compile(newLineRegex());

	/** SYSTEM user name */
	public static final String SYSTEM_USERNAME = "system";
	
	/** SYSTEM user id */
	public static final int SYSTEM_USERID = 1;

	/** Link text for invoices */
	public static final String htmlInvoiceLinkText = "Click Here To Open Invoice";
	
	/** Link text for matters */
	public static final String htmlMatterLinkText = "Click Here To Open Matter";
	
	/** 100 */
	public static final BigDecimal ONE_HUNDRED = new BigDecimal("100.0");

	/** Constant for invalid IDs */
	public static final Integer INVALID_ID = new Integer(-1);

	/** Used to represent <code>null</code> in stored custom parameter values */
	protected static final String nullString = "%%%null%%%";

	/**
	 * Not final; setLibPkgPrefix() changes it for the whole JVM.
	 */
	static String libPkgPrefix = "com.ixtenor.techserv.tsutil.";

	/**
	 * The same key names the UserData custom parameter and the rule-context entry that holds its
	 * previous value.
	 */
	private static final String ignoreTabReadOnlyVariable = "ignoreTabReadOnly";

	/**
	 * UserData custom parameter key under which the base URL string is stored.
	 */
	private static final String ApplicationBaseURLParamName = "appUrl";
	
	/**
	 * Group 1 is everything before the last "-", keeping trailing spaces because ".*" is greedy;
	 * group 2 is the three letters after it. For example, "US$ - USD" gives "US$ " and "USD".
	 */
	public static final String currencyCodeRegex = "\\s*(.*)\\s*-\\s*([a-z]{3})\\s*";
	
	/**
	 * Matching ignores case, so "usd" also matches; group 2 keeps the input's case.
	 */
	public static final Pattern currencyCodePattern = Pattern.compile(currencyCodeRegex, Pattern.CASE_INSENSITIVE);

	/**
	 * Initializes the rule context for the current thread: <ul>
	 * <li>Loads the standard rule parameters</li>
	 * <li>Sets common configuration values</li>
	 * <li>Calls doValidations() to perform validations of input parameters</li>
	 * </ul>
	 * @param ruleProfile - <code>RulesEngineProfile</code>; cannot be <code>null</code>
	 * @param ruleEngine - <code>RulesEngine</code>
	 * @param ruleService - Rule service name (class name)
	 * @param ruleName - Rule name
	 * @param ruleTag - Rule tag
	 * @param ruleVersion - Rule version
	 * @param runRulesOnUpdates - Run rules on UPDATEs flag
	 * @param allowRecursion - Allow the rule to invoke itself recursively
	 * @return A populated RuleContext object
	 * @throws Exception
	 */
	public RuleContext ruleInit(RulesEngineProfile ruleProfile, RulesEngine ruleEngine, 
			String ruleService, String ruleName, String ruleTag, String ruleVersion, boolean runRulesOnUpdates,
			boolean allowRecursion) throws Exception {
		RuleContext rc = null;
		// Both profile and engine must be non-null; check() throws RuleError otherwise.
		check(ruleProfile, "Rules Engine Profile");
		check(ruleEngine, "Rules Engine");
		LogicCreator logicCreator = ruleEngine.getLogicCreator();
		AppLogger logger = ruleEngine.getLogger();
		// Standard parameters load under a separate short-lived context, before core
		// initialization creates the context the rule keeps.
		processStdParameters(ruleProfile, ruleEngine);
		RuleType ruleType = RuleType.forEngine(ruleEngine);
		rc = ruleInit(ruleEngine, logicCreator, logicCreator.getUserData(), logger, ruleService, ruleName, ruleTag, ruleVersion, 
				ruleType, runRulesOnUpdates, allowRecursion);
		// The profile and profiling flag are attached only after core initialization returns, so
		// anything run inside it that reads the rule profile gets null. Keep profile-dependent
		// logic after this point.
		rc.setRuleProfile(ruleProfile);
		rc.setProfilingEnabled(isProfilingEnabled(ruleEngine));
		Log.debug("Invocation Mode: " + getInvocationMode(ruleType));
		return rc;
	}

	private void processStdParameters(RulesEngineProfile ruleProfile, RulesEngine ruleEngine) throws Exception {
		RuleContext rc = RuleContext.create();
		try {
			ParameterMgr tmp = new ParameterMgr();
			tmp.loadParameters(ruleProfile, ruleEngine, isScheduledRule(ruleProfile));
		} finally {
			// Removing this exact instance in finally means a failed parameter load leaves no
			// context behind on the thread.
			RuleContext.remove(rc);
		}
	}

	/**
	 * Initialize rule engine for non-auditrule applications
	 * @param appService
	 * @param appName
	 * @param appVersion
	 * @param logicCreator
	 * @param userData
	 * @param logger
	 * @return
	 * @throws Exception
	 */
	public RuleContext ruleInit(String appService, String appName, String appVersion, LogicCreator logicCreator, 
			UserData userData, AppLogger logger) throws Exception {
		// No engine and no rule type are passed, so the rule name becomes the entry method and the
		// name and tag length limits do not apply.
		RuleContext rc = ruleInit(null, logicCreator, userData, logger, appService, appName, null, appVersion, 
				null, false, false);
		return rc;
	}
	
	/**
	 * Core rule initialization used by the other ruleInit methods
	 * @param ruleEngine - can be <code>null</code>
	 * @param logicCreator
	 * @param userData
	 * @param logger
	 * @param ruleService
	 * @param ruleName
	 * @param ruleTag
	 * @param ruleVersion
	 * @param ruleType
	 * @param runRulesOnUpdates
	 * @param allowRecursion
	 * @return
	 * @throws Exception
	 */
	protected RuleContext ruleInit(RulesEngine ruleEngine, LogicCreator logicCreator, UserData userData, 
			AppLogger logger, String ruleService,
			String ruleName, String ruleTag, String ruleVersion, RuleType ruleType, boolean runRulesOnUpdates, 
			boolean allowRecursion) throws Exception {
		boolean initOk = false;
		RuleContext rc = RuleContext.create();
		try {
			rc.setRuleStartTime(System.currentTimeMillis());
			rc.setRuleEngine(ruleEngine);		// Can be null
			rc.setInvokeAlertRulesOnUpdates(runRulesOnUpdates);
			rc.setInvokeValidationRulesOnUpdates(runRulesOnUpdates);
			rc.setInvokeWorkflowRulesOnUpdates(runRulesOnUpdates);
			rc.setRuleType(ruleType);
			// Engine rules start at a fixed entry method per rule type, and other callers start at
			// the rule name. A null or empty result pushes nothing, and getCurrentMethod() then
			// reports "<unknown>".
			String entryMethod = (ruleType != null ? getMainMethodForType(ruleType) : ruleName);
			if (!isEmpty(entryMethod)) {
				rc.getRuleCallStack().push(entryMethod);
			}
			// When rulesCanRecurse() is false, the allowRecursion argument is ignored and
			// recursion is never allowed. rulesCanRecurse() is a public instance method, so a
			// subclass can override it.
			rc.setAllowRuleToRecurse(rulesCanRecurse() ? allowRecursion : false);
			// These defaults let doValidations() pass its empty checks for name, tag and version.
			// Only the length limits can still fail, and only when an engine is present.
			rc.setRuleName(isEmpty(ruleName) ? "NoRuleName" : ruleName);
			rc.setRuleTag(isEmpty(ruleTag) ? "NoTag" : ruleTag);
			rc.setRuleVersion(isEmpty(ruleVersion) ? "NoVersion" : ruleVersion);
			if (!isEmpty(ruleService)) {
				rc.setRuleClassName(ruleClassName(ruleService));
				rc.setBeanShellMode(ruleService.toLowerCase().endsWith(".bsi"));
			} else {
				throw new RuleError("Rule Service Name is null or empty");
			}
			
			check(logger, "App Logger");
			rc.setLogger(logger);
			check(userData, "User Data");
			rc.setUserData(userData);
			rc.setLogicCreator((BaseLogic<?>) logicCreator);
			// Check before and after update. If already running when we go in and we're not allowing recursion,
			// set abortRecursiveInvocation flag
			boolean ruleIsAlreadyRunning = (rulesCanRecurse() ? isRuleRunning(rc.getRuleTag()) : false);
			// The depth is raised even when the invocation is then blocked below, so every
			// ruleInit() needs a matching ruleEnd() to bring it back down. When rulesCanRecurse()
			// is false the depth is taken as 1 and nothing is stored.
			Integer recursionDepth = (rulesCanRecurse() ? setRuleRunning(rc.getRuleTag(), true) : 1);
			// The outer leader is kept so ruleEnd() can put it back when a nested invocation
			// finishes.
			rc.setOldLogLeader(Log.getLogLeader());
			String depthIndicator = ":" + recursionDepth;
			// The leader shows tag, depth and version. A first run of tag "ABC" at version "1.2"
			// logs with "ABC:1 1.2 ", and a nested run logs with "ABC:2 1.2 ".
			String logLeader = rc.getRuleTag() + depthIndicator + " " + rc.getRuleVersion() + " ";
			Log.setLogLeader(logLeader);
			// The abort flag is set before throwing so the finally block logs the call as ignored.
			// It also makes ruleEnd() report "aborting" and leave the outer rule's log options
			// alone.
			if (ruleIsAlreadyRunning && rulesCanRecurse() && !rc.allowRuleToRecurse()) {
				rc.setAbortRecursiveInvocation(true);
				throw new RecursiveInvocationBlocked(rc.getRuleName());
			} 
			rc.setConfigFolder(Paths.defaultConfigFolder());
			if (rc.getPropertyMgr() != null) {
				rc.getPropertyMgr().loadDefaultProperties();
			}
			Log.debug("Effective config folder: " + rc.getConfigFolder());
			
			String msg = ">>>>>> " + rc.getRuleName() + "; Rule Version: " + rc.getRuleVersion() + "; RSL Version: " + "3.04";
			Log.debug(msg);
			// Save the current flag and set it so that read-only tabs don't interfere with rule execution
			rc.put(ignoreTabReadOnlyVariable, getCustomParam(ignoreTabReadOnlyVariable));
			putCustomParam(ignoreTabReadOnlyVariable, "true");
			// Validation runs after the recursion check, so a blocked recursive call is never
			// length-checked.
			doValidations(rc);
			if (Log.logDebug() && !isScheduledRule()) {	
				ObjectLogger.logObject(ruleEngine);
			}
			// Properties need to be loaded to determine whether or not to do this
			boolean logSystemProps = rc.getPropertyMgr() != null && rc.getPropertyMgr().logSystemProperties();
			if (logSystemProps) {
				logSystemProperties();
			}
			if (Log.logDebug()) {
				logDbInfo();
			}
			initOk = true;
		} finally {
			// This block only logs the outcome. Exceptions, including RecursiveInvocationBlocked,
			// still propagate to the caller.
			if (rc.abortingRecursiveInvocation()) {
				Log.debug("Ignoring recursive rule invocation");
			} else if (initOk) {
				Log.debug("Rule core initialization complete");
			} else {
				Log.debug("Rule core initialization failed");
			}
		}
		return rc;
	}	

	private String getInvocationMode(RuleType ruleType) {
		// Checks run in priority order: invoice audit first, then scheduled, then the engine's
		// insert, update and delete flags. Outside an engine those flags are all false, which
		// gives "UNKNOWN".
		if (ruleType == RuleType.INVOICEAUDIT) {
			return "INVOICE AUDIT";
		} else if (isScheduledRule()) {
			return "SCHEDULED";
		} else if (isInsert()) {
			return "INSERT";
		} else if (isUpdate()) {
			return "UPDATE";
		} else if (isDelete()) {
			return "DELETE";
		} else {
			return "UNKNOWN";
		}
	}

	private String getMainMethodForType(RuleType ruleType) {
		String retValue = null;
		switch (ruleType) {
		case ALERT:
			retValue = "createAlerts";
			break;
		case VALIDATION:
			retValue = "validate";
			break;
		case WORKFLOW:
			retValue = "execute";
			break;
		case INVOICEAUDIT:
			retValue = "invoiceAudit";
			break;
		// Other types return null, and ruleInit() then pushes no entry method.
		default:
			break;
		}
		return retValue;
	}

	private void logSystemProperties() {
		Log.info("####### System Environment #######");
		// Logs every environment variable and system property at info level; ruleInit() calls this
		// only when the property manager asks for it.
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			Log.info(e.getKey() + "=\"" + e.getValue() + "\"");
		}
		Log.info("####### System Properties #######");
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			Log.info(e.getKey() + "=\"" + e.getValue() + "\"");
		}
	}

	/**
	 * Dumps information about current database connection
	 */
	public static void logDbInfo() {
		DatabaseInfo dbi = getDbInfo();
		if (dbi != null) {
			Log.info("######### Database Info #########");
			Log.info("Display Name: " + dbi.getDisplayName());
			Log.info("Is Datasource: " + dbi.getDatasource());
			Log.info("Datasource Name: " + dbi.getDatasourceName());
			Log.info("URL: " + dbi.getUrl());
			Log.info("Driver: " + dbi.getDriver());
			Log.info("Host: " + dbi.getHost());
			Log.info("Port: " + dbi.getPort());
			Log.info("Catalog: " + dbi.getCatalog());
			Log.info("Db Number: " + dbi.getDbNum());
			Log.info("Table Qualifier: " + dbi.getTableQualifier());
		}
	}

	/**
	 * Performs validations of specified rule context
	 * @param rc
	 * @throws RuleError
	 */
	private static void doValidations(RuleContext rc) throws RuleError {
		if (isEmpty(rc.getRuleName())) {
			throw new RuleError("Rule Name is null or empty");
		}
		if (isEmpty(rc.getRuleTag())) {
			throw new RuleError("Rule Tag is null or empty");
		}
		if (isEmpty(rc.getRuleVersion())) {
			throw new RuleError("Rule Version is null or empty");
		}
		// Length limits apply only under a rule engine, so non-engine callers of ruleInit() can
		// use longer names and tags.
		if (rc.getRuleEngine() != null) {
			String ruleName = rc.getRuleName();
			if (ruleName.length() > maxNameLength) {
				throw new RuleError("Rule Name \"" + ruleName + "\" is too long; Maximum is " + maxNameLength + " characters.");
			}
			String ruleTag = rc.getRuleTag();
			if (ruleTag.length() > maxTagLength) {
				throw new RuleError("Rule Tag \"" + ruleTag + "\" is too long; Maximum is " + maxTagLength + " characters.");
			}
		}
	}

	/**
	 * Script initialization method for rule engines
	 * @param ruleProfile - cannot be <code>null</code>
	 * @param ruleEngine
	 * @param ruleService
	 * @param ruleName
	 * @param ruleTag
	 * @param ruleVersion
	 * @param runRulesOnUpdates - set to <code>true</code> to run rules on updates as well as 
	 * the default behavior of running only on inserts and scheduled ops
	 * @return
	 * @throws Exception
	 */
	public RuleContext ruleInit(RulesEngineProfile ruleProfile, RulesEngine ruleEngine, 
			String ruleService, String ruleName, String ruleTag, String ruleVersion,
			boolean runRulesOnUpdates) throws Exception {
		return ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion, runRulesOnUpdates, false);
	}
	
	/**
	 * Script initialization method for rule engines
	 * @param ruleProfile - cannot be <code>null</code>
	 * @param ruleEngine
	 * @param ruleService
	 * @param ruleName
	 * @param ruleTag
	 * @param ruleVersion
	 * @return
	 * @throws Exception
	 */
	public RuleContext ruleInit(RulesEngineProfile ruleProfile, RulesEngine ruleEngine, 
			String ruleService, String ruleName, String ruleTag, String ruleVersion) throws Exception {
		return ruleInit(ruleProfile, ruleEngine, ruleService, ruleName, ruleTag, ruleVersion, false);
	}

	/**
	 * @return TRUE if rules can recursively invoke themselves
	 */
	public boolean rulesCanRecurse() {
		return true;
	}

	/**
	 * Call this at the end of ruleEngine() to clean the house.
	 */
	public void ruleEnd() {
		RuleContext rc = null;
		try {
			rc = getRuleContext();
			if (rc != null) {
				String msg = "<<<<<< " + rc.getRuleName();
				Log.debug(msg);
				// Set or clear "Ignore tab readOnly" flag
				Serializable oldValue = (Serializable) rc.get(ignoreTabReadOnlyVariable);
				// A blocked recursive invocation never saved the flag, so the outer rule's value is kept.
				if (oldValue != null) {
					putCustomParam(ignoreTabReadOnlyVariable, oldValue);
				} else if (!rc.abortingRecursiveInvocation()) {
					removeCustomParam(ignoreTabReadOnlyVariable);
				}

				// This also runs for blocked recursive invocations, undoing the depth increment
				// made in ruleInit().
				setRuleRunning(rc.getRuleTag(), false);
				if (Log.logProfile()) {
					Long elapsedTime = System.currentTimeMillis() - rc.getRuleStartTime();
					String status = (!rc.abortingRecursiveInvocation() ? "exiting" : "aborting");
					Log.forcedTrace(getCurrentMethod(), "Rule " + status + ", total time: " + elapsedTime + " ms");
				}
				Log.closeRuleLog();
				Log.setLogLeader(rc.getOldLogLeader());
				// A blocked recursive invocation leaves the log options untouched, because the
				// outer rule is still using them.
				if (!rc.abortingRecursiveInvocation()) {
					Log.resetLogOptions();
				}
			}		
		} finally {
			// The thread's context is always cleared, even if the cleanup above throws.
			RuleContext.remove();
		}
	}

	/**
	 * Compares two objects, including BaseDataClass and subclass instances,
	 * which do not honor normal standards for equals() and compareTo()
	 * @param obj1
	 * @param obj2
	 * @return
	 */
	public static boolean areEqual(Object obj1, Object obj2) {
		boolean retValue;
		if (obj1 == obj2) {
			retValue = true;
		} else if (obj1 == null || obj2 == null) {
			retValue = false;
		} else {
			// Only obj1's type decides the comparison. areEqual(data, other) uses isTheSameAs(),
			// while areEqual(other, data) uses other.equals(data), so argument order can change
			// the result.
			if (obj1 instanceof BaseDataClass) {
				retValue = ((BaseDataClass) obj1).isTheSameAs(obj2);
			} else {
				retValue = obj1.equals(obj2);
			}
		}
		return retValue;
	}

	/**
	 * Returns the friendly class name for the specified service name. For example,
	 * if a rule's service name is com.ixtenor.mycompany.LogicTest, this method will
	 * return LogicTest. A service name ending in .bsi only has that suffix removed.
	 * @param ruleService
	 * @return
	 */
	public static String ruleClassName(String ruleService) {
		String retValue = ruleService;
		if (retValue.endsWith(".bsi")) {
			retValue = ruleService.replace(".bsi", "");
		} else {
			// "com.x.LogicTest" gives "LogicTest", and a name with no dot is returned unchanged.
			// ruleService must not be null.
			int pos = retValue.lastIndexOf(".");
			if (pos >= 0 && pos < (retValue.length()+1)){
				retValue = ruleService.substring(pos + 1);
			}
		}
		return retValue;
	}

	/**
	 * Generates a RuleError if the specified object is empty or null; otherwise, does nothing.
	 * @param objName
	 * @throws RuleError
	 */
	public static void check(Object obj, String objName) throws RuleError {
		String msg = null;
		// Only null and zero-length Strings fail. Whitespace-only Strings, empty collections and
		// zero all pass. The message ends with the name, e.g. "Object is null: Rules Engine".
		if (obj == null) {
			msg = "Object is null";
		} else if (obj instanceof String) {
			String strValue = (String) obj;
			if (strValue.length() == 0) {
				msg = "String value is null or empty";
			}
		}
		if (msg != null) {
			if (objName == null) {
				objName = "<unspecified>";
			}
			throw new RuleError(msg + ": " + objName);
		}
	}

	/**
	 * Performs a check on the specified object
	 * @deprecated methodName argument is obsolete
	 * @param obj
	 * @param objName
	 * @throws RuleError
	 */
	@Deprecated
	public static void check(String _methodName, Object obj, String objName) throws RuleError {
		check(obj, objName);
	}

	/**
	 * Generates a RuleError if the condition fails
	 * @param testResults
	 * @throws RuleError
	 */
	public static void check(boolean testResults, String msg) throws RuleError {
		if (!testResults) {
			throw new RuleError(msg);
		}
	}

	/**
	 * Generates a RuleError if the condition fails
	 * @deprecated methodName argument is obsolete
	 * @param testResults
	 * @throws RuleError
	 */
	@Deprecated
	public static void check(String _methodName, boolean testResults, String msg) throws RuleError {
		check(testResults, msg);
	}

	/**
	 * Returns the friendly name of the object's class.
	 * @param obj
	 * @return
	 */
	public static String getClassName(Object obj) {
		String retValue = "(null object)";
		if (obj instanceof Class<?>) {
			retValue = ((Class<?>) obj).getSimpleName();
		} else if (obj != null) {
			retValue = obj.getClass().getSimpleName();
		}
		return retValue;
	}

	/**
	 * If e is a wrapper exception, unwraps it and returns the "root" exception.
	 * @param e
	 * @return
	 */
	public static Throwable unwrapException(Throwable e) {
		Log.beginLibTrace(getClassName(e));
		try {
			// The loop peels nested TargetError and InvocationTargetException layers until it
			// reaches a non-wrapper or a wrapper with no target, which is then returned. Null in
			// gives null out.
			while (e != null) {
				Throwable tmp = null;
				if (e instanceof TargetError) {
					tmp = ((TargetError) e).getTarget();
				} else if (e instanceof InvocationTargetException) {
					tmp = ((InvocationTargetException) e).getTargetException();
				} else {
					break;
				}
				if (tmp != null) {
					e = tmp;
				} else {
					break;
				}
			}
		} finally {
			Log.endLibTrace(getClassName(e));
		}
		return e;
	}

	/**
	 * Retrieves the current value of the system setting with the specified name. Throws an 
	 * exception if setting name is <code>null</code> or empty.
	 * @param settingName
	 * @return
	 */
	public static String getSuiteSystemSetting(String settingName) throws Exception {
		String retValue = null;
		Log.beginLibTrace(settingName);
		try {
			check(settingName, "Setting name");
			retValue = getUserData().getSystemSetting(settingName);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns <code>true</code> if the specified object is null or empty; false otherwise.
	 * @param obj
	 * @return
	 */
	public static boolean isEmpty(Object obj) {
		// Any type not listed, such as a Number, is never empty. A Character counts as empty only
		// when it is the zero char.
		boolean retValue = false;
		if (obj == null) {
			retValue = true;
		} else if (obj.getClass().isArray()) {
			// Primitive arrays are not Object[], so each element type needs its own branch.
			if (obj instanceof Object[]) {
				retValue = ((Object[]) obj).length == 0;
			} else if (obj instanceof boolean[]) {
				retValue = ((boolean[]) obj).length == 0;
			} else if (obj instanceof byte[]) {
				retValue = ((byte[]) obj).length == 0;
			} else if (obj instanceof short[]) {
				retValue = ((short[]) obj).length == 0;
			} else if (obj instanceof char[]) {
				retValue = ((char[]) obj).length == 0;
			} else if (obj instanceof int[]) {
				retValue = ((int[]) obj).length == 0;
			} else if (obj instanceof long[]) {
				retValue = ((long[]) obj).length == 0;
			} else if (obj instanceof float[]) {
				retValue = ((float[]) obj).length == 0;
			} else if (obj instanceof double[]) {
				retValue = ((double[]) obj).length == 0;
			}
		} else if (obj instanceof Collection) {
			retValue = ((Collection<?>) obj).isEmpty();
		} else if (obj instanceof Map<?,?>) {
			retValue = ((Map<?,?>) obj).size() == 0;
		} else if (obj instanceof String) {
			retValue = ((String) obj).length() == 0;
		} else if (obj instanceof StringBuilder) {
			retValue = ((StringBuilder) obj).length() == 0;
		} else if (obj instanceof StringBuffer) {
			retValue = ((StringBuffer) obj).length() == 0;
		} else if (obj instanceof Character) {
			retValue = ((Character) obj).charValue() == 0;
		}
		return retValue;
	}	

	/**
	 * If the specified String value is not null, returns a trimmed copy of the value.
	 * If the value is null, returns an empty String.
	 * @param s
	 * @return
	 */
	public static String trimToEmpty (String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * If the specified String value is not null, returns a trimmed copy of the value.
	 * If the value is null, or if the length of the trimmed value is zero, returns null;
	 * @param s
	 * @return
	 */
	public static String trimToNull(String s) {
		if (s != null) {
			s = s.trim();
		}
		return (s == null || s.length() == 0) ? null : s; 
	}

	/**
	 * Returns true if the specified string is not empty and contains only numeric characters;
	 * false otherwise
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		boolean retValue = true;
		if (!isEmpty(str)) {
			// Character.isDigit also accepts non-ASCII digits. A sign, decimal point or space
			// makes the result false, so "-5" and "1.0" both fail.
			for (char ch : str.toCharArray()) {
				if (!Character.isDigit(ch)) {
					retValue = false;
					break;
				}
			}
		} else {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Sets or clears the rule running flag for the specified rule tag, updating
	 * the rule's recursion depth
	 * @param ruleTag
	 * @return Recursion depth after adjustment
	 */
	public static int setRuleRunning(String ruleTag, boolean isRunning) {
		int newRecursionLevel = -1;
		try {
			UserData ud = getUserData();
			// Depths live among the other UserData custom parameters, keyed by the bare rule tag.
			// A tag must therefore not equal another parameter name such as "appUrl" or
			// "ignoreTabReadOnly".
			Integer currRecursionLevel = getRuleRecursionDepth(ruleTag);
			if (isRunning) {
				newRecursionLevel = currRecursionLevel + 1;
				ud.putCustomParam(ruleTag, newRecursionLevel);
			} else {
				newRecursionLevel = currRecursionLevel - 1;
				// Dropping to zero removes the key, so getRuleRecursionDepth() reads 0 again. For
				// example, depth 1 with isRunning false removes the entry.
				if (newRecursionLevel > 0) {
					ud.putCustomParam(ruleTag, newRecursionLevel);
				} else {
					ud.removeCustomParam(ruleTag);
				}
			} 
			
		} catch (Exception e) {
			// Failures are logged, not thrown, and the method then returns -1. An empty tag, which
			// getRuleRecursionDepth() rejects, ends up here.
			Log.exception(e);	// Really not a rule error ...
		}
		return newRecursionLevel;
	}

	/**
	 * Get the current recursion level for the specified rule
	 * @param ruleTag
	 * @return
	 * @throws Exception
	 */
	public static int getRuleRecursionDepth(String ruleTag) throws Exception {
		int retValue = -1;
		check(ruleTag, "Rule tag");
		UserData ud = getUserData();
		Integer tmp = (Integer) ud.getCustomParam(ruleTag);
		// A missing entry means depth 0. A stored value must be an Integer.
		retValue = (tmp != null ? tmp : 0);
		return retValue;
	}

	/**
	 * Returns true if the specified rule is running; false otherwise
	 * @param ruleTag
	 * @return
	 * @throws Exception
	 */
	public static boolean isRuleRunning(String ruleTag) throws Exception {
		if (getRuleRecursionDepth(ruleTag) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static Boolean isInsert() {
		// Outside a rule engine, isInsert(), isUpdate() and isDelete() all report false.
		return (getRuleEngine() == null ? false : getRuleEngine().isInsert());
	}

	public static Boolean isUpdate() {
		return (getRuleEngine() == null ? false : getRuleEngine().isUpdate());
	}

	public static Boolean isDelete() {
		return (getRuleEngine() == null ? false : getRuleEngine().isDelete());
	}

	public static RulesEngineProfile getRuleProfile() {
		return (getRuleContext().getRuleProfile());
	}

	public static RulesEngine getRuleEngine() {
		return (getRuleContext().getRuleEngine());
	}

	/**
	 * Returns the value of the <code>logger</code> handle for the
	 * current rule. Valid handle values depend on the invoking engine type.
	 * Do not call this method directly.
	 * @return
	 */
	public static AppLogger getLogger() {
		return getRuleContext().getLogger();
	}
	
	public static String getLogFile() {
		return (getRuleEngine() == null ? null : getRuleEngine().getLogFile());
	}

	/**
	 * Returns the value of the <code>logicCreator</code> handle for the
	 * current rule. Valid handle values depend on the invoking engine type.
	 * Do not call this method directly.
	 * @return
	 */
	public static BaseLogic<?> getLogicCreator() {
		return getRuleContext().getLogicCreator();
	}

	/**
	 * Returns the current UserData instance
	 * @return
	 */
	public static UserData getUserData() {
		return getRuleContext().getUserData();
	}

	/**
	 * Returns the DatabaseInfo instance of the current rule context
	 * @return
	 */
	public static DatabaseInfo getDbInfo() {
		return getRuleContext().getDbInfo();
	}
	
	/**
	 * @return Table prefix (also known as the table qualifier)
	 */
	public static String getTablePrefix() {
		// This is null without database info; replaceSqlTokens() then treats it as "".
		return getDbInfo() != null ? getDbInfo().getTableQualifierPrefix() : null;
	}

	public static Object getNewItem() {
		// Scheduled rules have no item; this logs a rule error and returns null.
		if (isScheduledRule()) {
			Log.ruleError("getNewItem is not valid for Scheduled Rules");
			return null;
		} else {
			return getRuleEngine() == null ? null : getRuleEngine().getNewItem();
		}
	}
	

	/**
	 * Retrieves the original version of the application's current subject object.
	 * Not valid for scheduled rules.
	 * @return
	 */
	public static Object getOriginalItem() {
		if (isScheduledRule()) {
			Log.ruleError("getOriginalItem is not valid for Scheduled Rules");
			return null;
		} else {
			return getRuleEngine() == null ? null : getRuleEngine().getOriginalItem();
		}
	}

	/**
	 * Returns the base URL for the application (eg, eCounsel, elend CounselHire, etc).
	 * When set through setApplicationBaseUrl(), the URL ends with a forward slash.
	 * @return
	 */
	public static URL getApplicationBaseUrl() throws Exception {
		// Can be null if the base URL was never set
		URL retValue = null;
		String appUrl = (String) getCustomParam(ApplicationBaseURLParamName);
		if (!isEmpty(appUrl)) {
			// A malformed stored value throws MalformedURLException.
			retValue = new URL(appUrl);
		}
		return retValue;
	}

	/**
	 * Sets the core application's base URL, appending a trailing forward slash if missing.
	 * @param value
	 */
	public static void setApplicationBaseUrl(String value) {
		if (!isEmpty(value) && !value.endsWith("/")) {
			value += "/";
		}
		putCustomParam(ApplicationBaseURLParamName, value);
	}

	public static String getRuleClassName() {
		return getRuleContext().getRuleClassName();
	}
	
	public static String getRuleName() {
		return getRuleContext().getRuleName();
	}
	
	public static String getRuleTag() {
		return getRuleContext().getRuleTag();
	}
	
	public static String getRuleVersion() {
		return getRuleContext().getRuleVersion();
	}
	
	public static boolean isProfilingEnabled() {
		return getRuleContext().isProfilingEnabled();
	}

	public static boolean invokeAlertRulesOnUpdates() {
		return getRuleContext().invokeAlertRulesOnUpdates();
	}

	public static void setInvokeAlertRulesOnUpdates(boolean newValue) {
		getRuleContext().setInvokeAlertRulesOnUpdates(newValue);
	}

	public static boolean invokeValidationRulesOnUpdates() {
		return getRuleContext().invokeValidationRulesOnUpdates();
	}

	public static void setInvokeValidationRulesOnUpdates(boolean newValue) {
		getRuleContext().setInvokeValidationRulesOnUpdates(newValue);
	}

	public static boolean invokeWorkflowRulesOnUpdates() {
		return getRuleContext().invokeWorkflowRulesOnUpdates();
	}

	public static void setInvokeWorkflowRulesOnUpdates(boolean newValue) {
		getRuleContext().setInvokeWorkflowRulesOnUpdates(newValue);
	}

	/**
	 * Returns the list delimiter used for String-based lists for the current rule. 
	 * It will be either a String or a Pattern, depending on how it was set.
	 * @return
	 */
	public static Object getListDelimiter() {
		return getRuleContext().getListDelimiter();
	}

	/**
	 * Sets the list delimiter to use for String-based lists for the current rule. The value
	 * should be either a valid String value or a valid Pattern value. 
	 * @param newValue
	 * @return The previous list delimiter value; <code>null</code> if no value
	 * was previously set
	 */
	public static Object setListDelimiter(Object newValue) {
		RuleContext rc = getRuleContext();
		Object retValue = rc.getListDelimiter();
		// A Pattern is stored as is, and any other object as its toString(). Null or an empty
		// string leaves the delimiter unchanged, but the current one is still returned.
		if (newValue instanceof Pattern) {
			rc.setListDelimiter(newValue);
		} else if (newValue != null) {
			String strValue = newValue.toString();
			if (!Util.isEmpty(strValue)) {
				rc.setListDelimiter(strValue);
			}
		}
		return retValue;
	}
	
	/** 
	 * Stores an object in the current thread-scoped storage
	 * @param name
	 * @param obj
	 * @return 
	 */
	public static Object putToRuleContext(String name, Object obj) {
		return getRuleContext().put(name, obj);
	}
	
	/**
	 * Retrieves a value from current thread-scoped storage
	 * @param name
	 * @return
	 */
	public static Object getFromRuleContext(String name) {
		return getRuleContext().get(name);
	}
	
	/**
	 * Removes a value from current thread-scoped storage
	 * @param name
	 * @return The removed item; <code>null</code> if the name was not found
	 */
	public static Object removeFromRuleContext(String name) {
		return getRuleContext().remove(name);
	}
	
	/**
	 * Call stack
	 * @return
	 */
	public static Stack<String> getRuleCallStack() {
		return getRuleContext().getRuleCallStack();
	}

	/**
	 * Returns the method at the top of the rule call stack
	 * @return "&lt;unknown&gt;" if the call stack is empty
	 */
	public static String getCurrentMethod() {
		String retValue = "<unknown>";
		if (!getRuleCallStack().isEmpty()) {
			retValue = getRuleCallStack().peek();
		}
		return retValue;
	}
	
	/**
	 * Builds a regular expression that can be used to identify UserField
	 * profile-related input parameters sent to rules during save operations of all
	 * kinds.
	 * @param ufpId
	 * @return A regular expression String that can be used in a call to
	 * Pattern.compile and as an arg to Matcher.matches
	 * @throws Exception
	 */
	public static String userFieldParamRegex(Integer ufpId) throws Exception {
		return userFieldParamRegex(ufpId, "userFieldValue");
	}

	/**
	 * Builds a regular expression that can be used to identify UserField
	 * profile-related input parameters sent to rules during save operations of all
	 * kinds.
	 * @param ufpId
	 * @param field
	 * @return A regular expression String that can be used in a call to
	 * Pattern.compile and as an arg to Matcher.matches
	 * @throws Exception
	 */
	public static String userFieldParamRegex(Integer ufpId, String field) throws Exception {
		String retValue = null;
		Log.beginLibTrace(ufpId);
		try {
			check(ufpId, "UserField Profile ID");
			// For ufpId 42 and the default field, this gives "saveInfo\$.*\$42\$userFieldValue".
			// It matches a key like "saveInfo$x$42$userFieldValue" but not one for id 142. The
			// field is inserted as a regex fragment, so it must be a plain property name.
			retValue = "saveInfo\\$.*\\$" + ufpId + "\\$" + field;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Retrieves the current value of the Userfield item specified by the ufpId
	 * argument from the current set of input parameters. Returns <code>null</code>
	 * if a matching input parameter is not found.
	 * @param ufpId
	 * @return
	 * @throws Exception
	 */
	public static Object getUserFieldValueFromInputParameters(Integer ufpId) throws Exception {
		return getUserFieldFieldFromInputParameters(ufpId, "userFieldValue");
	}

	/**
	 * Retrieves the current value of a field in the Userfield item specified by the ufpId
	 * argument from the current set of input parameters. The field argument should be the
	 * name of one of the properties of the UserField class. Returns <code>null</code>
	 * if a matching input parameter is not found.
	 * @param ufpId
	 * @param field
	 * @return
	 * @throws Exception
	 */	
	public static Object getUserFieldFieldFromInputParameters(Integer ufpId, String field) throws Exception {
		Object retValue = null;
		Log.beginLibTrace("UserFieldProfile Id: " + ufpId + ", Field: " + field);
		try {
			Util.check(ufpId, "UserFieldProfile Id");
			String paramRegex = userFieldParamRegex(ufpId, field);
			if (!isEmpty(paramRegex)) {
				Pattern pattern = Pattern.compile(paramRegex);
				Hashtable<String,Object> inputParams = getLogicCreator().getInputParameters();
				// Hashtable key order is unspecified, so if several keys match, which value is
				// returned is not fixed.
				for (String key : inputParams.keySet()) {
					if (pattern.matcher(key).matches()) {
						retValue = inputParams.get(key);
						break;
					}
				}
			} else {
				Log.ruleError("Unable to get userfield parameter regex");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Constructs a UserField object containing the current field and profile
	 * values for the specified userfield profile item
	 * @param ufpId
	 * @return
	 * @throws Exception
	 */
	public static UserField getUserFieldFromInputParameters(Integer ufpId) throws Exception {
		UserField retValue = null;
		Log.beginLibTrace(ufpId);
		try {
			check(ufpId, "UserFieldProfile Id");
			UserFieldProfile ufp = DbBase.retrieveUserFieldProfileById(ufpId);
			// Returns null when no profile exists for the id.
			if (ufp != null) {
				retValue = new UserField();
				// Set fields that come from the profile record
				retValue.setUserFieldProfile_id(ufpId);
				retValue.setDataType(ufp.getDataType());
				retValue.setModule_id(ufp.getModule_id());
				retValue.setTab_id(ufp.getTab_id());
				retValue.setRequired(ufp.getRequired());
				retValue.setUserEditMask(ufp.getUserEditMask());
				retValue.setLookupCategory(ufp.getLookupCategory());
				// Get value from user-fillable field
				
				String field = "userFieldValue";
				UserFieldType type = UserFieldType.create(ufp.getDataType());
				// Input parameter values are cast to String. The untrimmed value feeds the
				// type-specific fields below; only userFieldValue gets the trimmed copy.
				String ufValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
				String strValue = trimToEmpty(ufValue);
				BeanUtils.setSimpleProperty(retValue, field, strValue);
				
				// Get sequence value
				field = "sequence";
				strValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
				// A missing or non-integer value leaves the property unset.
				if (isInteger(strValue)) {
					BeanUtils.setSimpleProperty(retValue, field, Convert.toInteger(strValue));
				}

				field = "userField_id";
				strValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
				if (isInteger(strValue)) {
					BeanUtils.setSimpleProperty(retValue, field, Convert.toInteger(strValue));
				}

				field = "row_id";
				strValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
				if (isInteger(strValue)) {
					BeanUtils.setSimpleProperty(retValue, field, Convert.toInteger(strValue));
				}

				switch (type) {
				case MATTER:
					field = "matterNumber_id";
					strValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
					if (isInteger(strValue)) {
						BeanUtils.setSimpleProperty(retValue, field, Convert.toInteger(strValue));
					}
					break;
				case ENTITY:
				case PERSON:
					field = "entity_eid";
					strValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
					if (isInteger(strValue)) {
						BeanUtils.setSimpleProperty(retValue, field, Convert.toInteger(strValue));
					}
					break;
				case DATETIME:
					field = "dateField";
					if (!isEmpty(ufValue)) {
						BeanUtils.setSimpleProperty(retValue, field, DarUtil.getFormattedDate(ufValue));
					}
					break;
				case HYPERLINK:
					field = "urlfield";
					strValue = (String) getUserFieldFieldFromInputParameters(ufpId, field);
					if (!isEmpty(strValue)) {
						BeanUtils.setSimpleProperty(retValue, field, strValue);
					}
					break;
				case LOGICAL:
					field = "logicalField";
					if (!isEmpty(ufValue)) {
						// Only the first character is kept, so "Yes" becomes "Y".
						BeanUtils.setSimpleProperty(retValue, field, ufValue.substring(0, 1));
					}
					break;
				case NUMBER:
					field = "numberField";
					// Must be a decimal number, which is the only kind that's supported by UserField
					if (!isEmpty(ufValue) && isDecimal(ufValue)) {
						// The text passes through BigDecimal before it becomes a Double.
						Double value = Convert.toBigDecimal(ufValue).doubleValue();
						BeanUtils.setSimpleProperty(retValue, field, value);
					}
					break;
				case STRING:
					field = "stringField";
					BeanUtils.setSimpleProperty(retValue, field, ufValue);
					break;
				default:
					break;
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Convenience wrapper for UserData.putCustomParam()
	 * @see com.ixtenor.control.UserData#putCustomParam(java.lang.String, java.io.Serializable)
	 */
	public static Object putCustomParam(String paramName, Serializable paramValue) {
		Object retValue = null;
		Log.beginLibTrace("Param " + paramName + " = " + paramValue);
		try {
			if (!isEmpty(paramName)) {
				// A null value is stored as the nullString marker so the entry still exists;
				// getCustomParam() maps it back to null.
				if (paramValue == null) {
					paramValue = nullString;
				}
				// The previous value is read through getCustomParam(), so a stored marker comes
				// back as null. An empty name does nothing and returns null.
				retValue = getCustomParam(paramName);
				getUserData().putCustomParam(paramName, paramValue);
			}
		} finally {
			Log.endLibTrace();
		}
		return retValue;
	}

	/**
	 * Convenience wrapper for UserData.getCustomParam()
	 * @see com.ixtenor.control.UserData#getCustomParam(java.lang.String)
	 */
	public static Object getCustomParam(String paramName) {
		Object retValue = null;
		Log.beginLibTrace(paramName);
		try {
			if (!isEmpty(paramName)) {
				retValue = getUserData().getCustomParam(paramName);
				// Callers cannot tell a value stored as null from one never stored; both give
				// null.
				if (retValue instanceof String && retValue.equals(nullString)) {
					retValue = null;
				}
			}
		} finally {
			Log.endLibTrace();
		}
		return retValue;
	}

	/**
	 * Convenience wrapper for UserData.removeCustomParam()
	 * @see com.ixtenor.control.UserData#removeCustomParam(java.lang.String)
	 */
	public static void removeCustomParam(String paramName) {
		if (!isEmpty(paramName)) {
			getUserData().removeCustomParam(paramName);
		}
	}

	/**
	 * Returns <code>true</code> if the current OS is windows, <code>false</code> otherwise.
	 * @return
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Returns the standard newline value as defined by the OS
	 */
	public static String newLine() {
		return System.getProperty("line.separator");
	}

	/**
	 * Returns the newline regex used for this app
	 * @return
	 */
	public static String newLineRegex() {
		// "\r\n" is listed first so the alternation takes a CRLF pair as one newline instead of
		// two. Splitting "a\r\nb" then gives "a" and "b", not "a", "" and "b".
		return "(\r\n|\r|\n)";
	}

	/**
	 * Standardizes a raw rule name: space-delimited rule name optionally following
	 * by the rule version at the end. Compensates for the 50-character rule name
	 * limit.
	 * @param rawRuleName
	 * @return
	 */
	public static String getStandardizedRuleName(String rawRuleName, String ruleVersion) {
		StringBuilder retValue = new StringBuilder();
		rawRuleName = trimToEmpty(rawRuleName);
		ruleVersion = trimToEmpty(ruleVersion);
		if (isEmpty(rawRuleName)) {
			rawRuleName = "THIS RULE HAS NO NAME";
		}
		// With version "2.10", 50 - 5 = 45 characters are left for the name. A 60-character name
		// is cut to 45, and the result is exactly 50 long.
		int maxTextLen = maxNameLength;
		if (ruleVersion.length() > 0) {
			maxTextLen -= (ruleVersion.length() + 1);
		}
		if (rawRuleName.length() > maxTextLen) {
			rawRuleName = rawRuleName.substring(0, maxTextLen);
		}
		retValue.append(rawRuleName);
		if (ruleVersion.length() > 0) {
			retValue.append(" " + ruleVersion);
		}
		return retValue.toString();
	}

	/**
	 * Standardizes a rule description: the description followed by the required libraries.
	 * The ruleVersion argument is currently ignored.
	 * Compensates for the 255-character rule description limit.
	 * @param rawRuleDesc
	 * @param ruleVersion
	 * @param libsRequired
	 * @return
	 */
	public static String getStandardizedRuleDescription(String rawRuleDesc, String ruleVersion, String[] libsRequired) {
		StringBuilder retValue = new StringBuilder();
		rawRuleDesc = trimToEmpty(rawRuleDesc);
		ruleVersion = "";
		int maxTextLen = maxRuleDesc;
		if (ruleVersion.length() > 0) {
			maxTextLen -= (ruleVersion.length() + 1);
		}
		String libText = "";
		if (!isEmpty(libsRequired)) {
			// With "\n" newlines, libraries {"A","B"} give " \n\n(Required libraries: A, B)",
			// which is 29 characters and leaves 226 for the description. With "\r\n" newlines it
			// is 31 characters, leaving 224.
			libText = " " + newLine() + newLine() + "(Required libraries: " + 
				Arrays.toString(libsRequired).replaceAll("[\\[\\]]", "") + ")";
			maxTextLen -= libText.length();
		}		
		if (rawRuleDesc.length() > maxTextLen) {				
			rawRuleDesc = Text.textEllipsis(rawRuleDesc, maxTextLen);								
		}

		retValue.append(rawRuleDesc);
		
		if (ruleVersion.length() > 0) {
			retValue.append(" " + ruleVersion);
		}
		if (libText.length() > 0) {
			retValue.append(libText);
		}
		return retValue.toString();
	}

	/**
	 * Standardizes a rule description. The ruleVersion argument is currently ignored.
	 * Compensates for the 255-character rule description limit.
	 * @param rawRuleDesc
	 * @param ruleVersion
	 * @return
	 */
	public static String getStandardizedRuleDescription(String rawRuleDesc, String ruleVersion) {
		return getStandardizedRuleDescription(rawRuleDesc, ruleVersion, null);
	}
	
	/**
	 * Exactly what the name implies
	 * @return
	 */
	public static Collection<ScriptParameter> getRuleParameterDefinitions() {
		return (ParameterMgr.getParameterDefinitions(getRuleProfile()));
	}
	
	/**
	 * Returns <code>true</code> if execution is occurring within the context of the supplied
	 * Class name with an optional method name.
	 * @param clazz
	 * @param methodName
	 * @return
	 */
	public static boolean calledBy(Class<?> clazz, String methodName) {
		boolean retValue = false;
		if (clazz != null) {
			String className = clazz.getName();
			if (!isEmpty(className)) {
				// The whole stack is scanned, so a match at any depth counts. Class names compare
				// by getName(), which uses "$" for nested classes. A null or empty method name
				// matches any method of the class.
				for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
					if (className.equals(ste.getClassName())) {
						if (isEmpty(methodName) || methodName.equals(ste.getMethodName())) {
							retValue = true;
							break;
						}
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * Checks to see if logic is executing in the context of the specified class,
	 * but does not check the calling method
	 * @param clazz
	 * @return
	 */
	public static boolean calledBy(Class<?> clazz) {
		return calledBy(clazz, null);
	}

	/**
	 * Formats a link to the specified invoice id, optionally formatting it as an HTML link
	 * @param invoiceId
	 * @param asHtmlLink
	 * @return
	 */
	public static String formatInvoiceLink(Integer invoiceId, boolean asHtmlLink) {
		String retValue = "";
		try {
			// The base URL must be set even though this method does not pass it on. Without it,
			// with a null id, or on any exception, the result is an empty string.
			if (!isEmpty(getApplicationBaseUrl())) {
				if (invoiceId != null) {
					String linkMethod = "link1001";
		            retValue = DarUtil.appAccesLink(invoiceId.toString(), getUserData(), linkMethod);
					if (!isEmpty(retValue) && asHtmlLink) {
						retValue =
							"<a href='" + retValue + "' style='text-decoration:none'>" + 
							htmlInvoiceLinkText + 
							"</a>";
					}
				} else {
					Log.debug("Invoice Id is null; Unable to generate link URL");
				}
			} else {
				Log.debug("Application Base URL not set; Unable to generate link URL");
			}
		} catch (Exception e) {
			retValue = "";
			Log.exception(e);
		}
		return retValue;
	}
	/**
	 * Generates a link to a matter record given its id
	 * @param matterId
	 * @param asHtmlLink
	 * @return
	 */
	public static String formatMatterLink(Integer matterId, boolean asHtmlLink) {
		String retValue = "";
		try {
			if (!isEmpty(getApplicationBaseUrl())) {
				if (matterId != null) {
					String dbNum = getDbInfo().getDbNum();
					String app = "eCounsel";
					URL appUrl = Util.getApplicationBaseUrl();
					if (appUrl != null) {
						// A base URL set through setApplicationBaseUrl() ends with "/", so joining
						// it to "/servlet" leaves "//", which the split below collapses. The
						// appstamp takes the current time in milliseconds, so every generated link
						// differs.
						String tmp = 
							appUrl +
							"/servlet/com.ixtenor.servlets.AdminServlet?cmd=about&xslPropFile=loginprompt.xsl" +
							"&homePageUrl=../servlet/com.ixtenor.servlets.MatterServletURL" 
							+ "QUEcmdURLEQUALSmattersummaryURLAMPidValueURLEQUALS"
							+ matterId 								
							+ "&useDb=" + dbNum + 
							"&app=" + app + "&appstamp=" + app + new Date().getTime();
						String[] parts = tmp.split("://");					
						if(parts.length == 2) {							
							parts[1] = parts[1].replaceAll("//", "/");	
							retValue = parts[0]+ "://" + parts[1];
						} else{
							Log.error("Invalid format for URL");
						}
						if (!isEmpty(retValue) && asHtmlLink) {
							retValue =
								"<a href='" + retValue + "' style='text-decoration:none'>" +
								htmlMatterLinkText + 
								"</a>";
						}
					} else {
						Log.debug("App URL is null");
					}
				} else {
					Log.debug("Matter Id is null; Unable to generate link URL");
				}
			} else {
				Log.debug("Application Base URL not set; Unable to generate link URL");
			}
		} catch (Exception e) {
			// Any failure is logged and yields an empty string.
			retValue = "";
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * Returns true if the current process is being executed during an eBilling import operation
	 * @return
	 */
	public static boolean isInvoiceImportProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			retValue = calledBy(GenericInvoiceImport.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns true if the current process is being executed during an invoice delete operation
	 * @return
	 */
	public static boolean isInvoiceDeleteProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			retValue = calledBy(InvoiceDelete.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns true if the current process is being executed by the Invoice Detail Rollup process
	 * @return
	 */
	public static boolean isInvoiceRollupProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			retValue = calledBy(InvoiceDetailRollupAmountCalculator.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Returns true if the current process is being executed by the Invoice Allocation Recalculation process
	 * @return
	 */
	public static boolean isInvoiceAllocationRecalcProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			retValue = calledBy(InvoiceAllocationRecalculator.class);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Returns true if the current process is being executed by the Global Assign wizard
	 * @return
	 */
	public static boolean isGlobalAssignWizardProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			// The three global-assign checks differ only in the method name looked for on
			// GlobalAssignUpdate.
			retValue = calledBy(GlobalAssignUpdate.class, "doGlobalAssign");
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Returns true if the current process is being executed by the Global Reassign wizard
	 * @return
	 */
	public static boolean isGlobalReassignWizardProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			retValue = calledBy(GlobalAssignUpdate.class, "doGlobalReassign");
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Returns true if the current process is being executed by the Global Unassign wizard
	 * @return
	 */
	public static boolean isGlobalUnassignWizardProcess() {
		boolean retValue = false;
		Log.beginLibTrace();
		try {
			retValue = calledBy(GlobalAssignUpdate.class, "doGlobalUnassign");
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Formats the specified date for usage in a SQL query
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public static String formatDateTimeForQuery(Date date) throws Exception {
		String retValue = null;
		Log.beginLibTrace(date);
		// This check sits outside the try, so a null date throws RuleError. Any later failure is
		// logged and returns null.
		check(date, "Date");
		try {
			Timestamp ts = new Timestamp(date.getTime());
			boolean isOracle = getUserData().getDbInfo().isOracle();
			retValue = DarUtil.formatDateTimeForDb(ts, isOracle);

		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Replaces standard tokens in the specified SQL query String with values appropriate
	 * for the current environment. Returns <code>null</code> or an empty String value
	 * as passed in.
	 * @param sql
	 * @see replaceSqlTokens(String sql, String prefix)
	 * @return
	 */
	public static String replaceSqlTokens(String sql) {
		return replaceSqlTokens(sql, getTablePrefix());
	}
	
	/**
	 * Replaces standard tokens in the specified SQL query String with values appropriate
	 * for the current environment. Returns <code>null</code> or an empty String value
	 * as passed in.<br>
	 * Tokens:<ul>
	 * <li>:TQ: is a reference to the current database table qualifier</li>
	 * </ul>
	 * @param sql
	 * @param prefix - The current value of the table qualifier
	 * @return
	 */
	public static String replaceSqlTokens(String sql, String prefix) { 
		if (prefix == null) {
			prefix = "";
		}
		if (!isEmpty(sql)) {
			// With prefix "dbo.", "select * from :TQ:Matter" becomes "select * from dbo.Matter".
			// With no prefix the token is simply removed.
			sql = sql.replace(":TQ:", prefix);
		}
		return sql;
	}
	
	/**
	 * Escapes (single-) quoted strings for use in a SQL query
	 * @param sql
	 * @return
	 */
	public static String escapeSqlString(String sql) {
		if (!isEmpty(sql)) {
			// Each single quote is doubled, so "it's" becomes "it''s". Null and empty input come
			// back unchanged.
			sql = sql.replace("'", "''");
		}
		return sql;
	}

	/**
	 * Returns the value of an input parameter. Returns <code>null</code> if the parameter
	 * was not sent to the rule.
	 * @param key
	 * @return
	 */
	public static Object getInputParameterObject(String key) {
		Object retValue = null;
		Log.beginLibTrace(key);
		try {
			if (!isEmpty(key)) {
				Hashtable<String, Object> params = getLogicCreator().getInputParameters();
				if (params != null) {
					retValue = params.get(key);
				} else {
					Log.ruleError("Input parameters is null");
				}
			} else {
				Log.ruleError("Key is null or empty");
			}
		} catch (Exception e) {
			// Return whatever was retrieved so far
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Returns the value of an input parameter specified by the key argument.
	 * Returns an empty String if a parameter was not found or an error occurred while
	 * trying to retrieve the parameter. Never returns <code>null</code>.
	 * @param key - Input parameter name (case-sensitive)
	 * @return
	 */
	public static String getInputParameter(String key) {
		String retValue = "";
		try {
			if (!isEmpty(key)) {
				// A missing value and any failure both give "", never null.
				retValue = getLogicCreator().getParamValue(key);
				if (retValue == null) {
					retValue = "";
				}
			}
		} catch (Exception ignore) {
			retValue = "";
		}
		return retValue;
	}
	
	/**
	 * Searches thread's current stack trace for the specified method and returns its "distance" 
	 * from the start of the stack trace.
	 * @param clazz
	 * @param methodName
	 * @return
	 */
	public static int getStackOffset(Class<?> clazz, String methodName) {
		int retValue = -1;
		if (clazz != null && !isEmpty(methodName)) {
			String className = clazz.getName();
			// Index 0 is the innermost frame, so the result counts frames outward from the current
			// call; -1 means not found.
			StackTraceElement[] tmp = Thread.currentThread().getStackTrace();
			for (int i = 0; i < tmp.length; i++) {
				StackTraceElement ste = tmp[i];
				if (ste.getClassName().equals(className) && ste.getMethodName().equals(methodName)) {
					retValue = i;
					break;
				}
			}
			if (retValue == -1) {
				System.err.println("Unable to find method in stack: " + clazz + "." + methodName);
			}
		}
		return retValue;
	}
	
	/**
	 * Handles adding validation errors for all audit rule engine types
	 * @param msg
	 */
	public static void addValidationError(String msg) {
		RulesEngine engine = getRuleEngine();
		// Only audit rule engines collect validation errors. Empty messages are dropped without a
		// log entry.
		if (engine instanceof AuditRuleEngine) {
			if (!isEmpty(msg)) {
				engine.addError(msg);
			}
		} else {
			Log.ruleError("Util.addValidationError() called, but engine is wrong type");
		}
	}
	
	/**
	 * Returns the value associated with the specified key, ignoring case differences in keys.
	 * @param map
	 * @param key
	 * @return <code>null</code> if the map or key is null or if the key could not be found in the map
	 */
	public static Object getIgnoreCase(Map<String, ?> map, String key) {
		Object retValue = null;
		if (map != null && key != null) {
			// This is a linear scan; if keys differ only by case, the first in the map's iteration
			// order wins.
			for (Map.Entry<String, ?> en : map.entrySet()) {
				if (en.getKey().equalsIgnoreCase(key)) {
					retValue = en.getValue();
					break;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Determines whether or not an array contains a specified string value.
	 * @param values
	 * @param testValue
	 * @param ignoreCase - set to <code>true</code> to ignore case differences
	 * @return true if the array contains an element equal to testValue
	 */
	public static boolean contains(Object[] values, String testValue, boolean ignoreCase) {
		boolean retValue = false;
		if (!isEmpty(values) && testValue != null) {
			for (Object value : values) {
				// Null elements are skipped, and elements are compared by their toString().
				if (value != null) {
					if (ignoreCase) {
						retValue = value.toString().equalsIgnoreCase(testValue);
					} else {
						retValue = value.toString().equals(testValue);
					}
					if (retValue) {
						break;
					}
				}
			}
		} 
		return retValue;
	}
	
	/**
	 * Determines whether or not a Collection contains a specified string value.
	 * @param values
	 * @param value
	 * @param ignoreCase - set to <code>true</code> to ignore case differences
	 * @return true if the Collection contains an element equal to testValue
	 */
	public static boolean contains(Collection<?> values, String value, boolean ignoreCase) {
		return (values != null ? contains(values.toArray(), value, ignoreCase) : false);
	}
	
	/**
	 * Shortcut method for contains(Collection<?>, String, boolean)
	 * @param values
	 * @param value
	 * @return
	 */
	public static boolean containsIgnoreCase(Collection<?> values, String value) {
		return contains(values, value, true);
	}
	
	/**
	 * Shortcut method for contains(Object[], String, boolean)
	 * @param values
	 * @param value
	 * @return
	 */
	public static boolean containsIgnoreCase(Object[] values, String value) {
		return contains(values, value, true);
	}
	
	/**
	 * Determines whether or not the specified array contains all of the specified strings in the array
	 * @param arrayToTest
	 * @param searchValues
	 * @param ignoreCase - set to <code>true</code> to ignore case differences
	 * @return true if arrayToTest contains all of the values of searchValues; false if any element
	 * of searchValues is not found in arrayToTest
	 */
	public static boolean containsAll(Object[] arrayToTest, String[] searchValues, boolean ignoreCase) {
		boolean retValue = true;
		// An empty searchValues array gives true.
		for (String obj : searchValues) {
			if (!contains(arrayToTest, obj, ignoreCase)) {
				retValue = false;
				break;
			}
		}
		return retValue;
	}
	
	/**
	 * Shortcut method for containsAll(Object[], String[], boolean)
	 * @param arrayToTest
	 * @param searchValues
	 * @return true if arrayToTest contains all of the values of searchValues, ignoring
	 * case differences; false if any element of searchValues is not found in arrayToTest
	 */
	public static boolean containsAllIgnoreCase(Object[] arrayToTest, String[] searchValues) {
		return containsAll(arrayToTest, searchValues, true);
	}
	
	/**
	 * Shortcut method for containsAll(Object[], String[], boolean)
	 * @param collToTest
	 * @param searchValues
	 * @return true if collToTest contains all of the elements of searchValues, ignoring
	 * case differences; false if any element of searchValues is not found in collToTest
	 */
	public static boolean containsAllIgnoreCase(Collection<?> collToTest, Collection<String> searchValues) {
		return containsAllIgnoreCase(collToTest.toArray(), searchValues.toArray(new String[0]));
	}
	
	/**
	 * Auto-generates a matter number given the specified Matter Type and LegalSection.
	 * @param matterType
	 * @param legalSection
	 * @param logicalGroupId
	 * @return
	 */
	public static String generateAutoMatterNumber(String matterType, String legalSection, Integer logicalGroupId) throws Exception {
		String retValue = null;
		Log.beginLibTrace("Matter Type: " + matterType + ", Legal Section: " + legalSection + ", Logical Group Id: " + logicalGroupId);
		try {
			Matter m = new Matter();
			m.setMatter_cd(matterType);
			m.setLegalSection_cd(legalSection);
			m.setLogicalGroup_id(logicalGroupId);
			AutoMatterNumberGenerator gen = new AutoMatterNumberGenerator();
			retValue = gen.customMatterNumberForceGenerate(getUserData(), m);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Adds a String parameter to the param collection
	 * @param params
	 * @param tag
	 * @param desc
	 */
	public static void addStringParameter(ParameterCollection params, String tag, String desc) {
		Util.addRuleParameter(params, tag, desc, ScriptParameter.TYPE_STRING);
	}
	
	/**
	 * Adds an Integer parameter to the param collection
	 * @param params
	 * @param tag
	 * @param desc
	 */
	public static void addIntegerParameter(ParameterCollection params, String tag, String desc) {
		Util.addRuleParameter(params, tag, desc, ScriptParameter.TYPE_INT);
	}
	
	/**
	 * Adds a decimal parameter to the param collection
	 * @param params
	 * @param tag
	 * @param desc
	 */
	public static void addDecimalParameter(ParameterCollection params, String tag, String desc) {
		Util.addRuleParameter(params, tag, desc, ScriptParameter.TYPE_FLOAT);
	}
	
	/**
	 * Adds a file chooser parameter to the param collection
	 * @param params
	 * @param tag
	 * @param desc
	 */
	public static void addFileChooserParameter(ParameterCollection params, String tag, String desc) {
		Util.addRuleParameter(params, tag, desc, ScriptParameter.TYPE_FILECHOOSER);
	}
	
	/**
	 * Adds a parameter to the specified parameter collection using the supplied tag, description,
	 * and parameter type information.
	 * @param params
	 * @param paramTag
	 * @param paramDesc
	 * @param paramType
	 */
	protected static void addRuleParameter(ParameterCollection params, String paramTag, String paramDesc, String paramType) {
		if (!isEmpty(paramTag) && !isEmpty(paramDesc) && !isEmpty(paramType)) {
			// The first definition of a tag wins; a later one with the same tag is logged and
			// dropped.
			if (params.getParam(paramTag) == null) {
				params.add(paramTag, paramDesc, paramType);
			} else {
				Log.ruleError("Unable to add parameter \"" + paramDesc + "\" because of name conflict");
			}
		} else {
			Log.ruleError("Invalid parameters");
		}
	}
	
	/**
	 * Returns <code>true</code> if <code>value</code> is an integer; false otherwise
	 * @param value
	 * @return
	 */
	public static boolean isInteger(String value) {
		boolean retValue = false;
		Log.beginLibTrace(value);
		try {
			if (!isEmpty(value)) {
				// The value is trimmed first, so " 12 " counts. Values beyond the int range, such
				// as "3000000000", do not.
				Integer.parseInt(trimToEmpty(value));
				retValue = true;
			}
		} catch (Exception e) {
			// The finally block still runs after this return, so the trace is closed either way.
			return retValue;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Determines whether or not the supplied String value is a positive integer value or not
	 * @param value
	 * @return
	 */
	public static boolean isPositiveInteger(String value) {
		boolean retValue = false;
		Log.beginLibTrace(value);
		try {
			if (!isEmpty(value)) {
				// No trimming here, so " 12" is false; zero and negative values are false too.
				if (Integer.parseInt(value) > 0) {
					retValue = true;
				}
			}
		} catch (NumberFormatException e) { 
			return retValue;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Determines whether or not the supplied String value is an decimal value
	 * @param value
	 * @return
	 */
	public static boolean isDecimal(String value) {
		boolean retValue = false;
		Log.beginLibTrace(value);
		try {
			if (!isEmpty(value)) {
				// Double.parseDouble also accepts surrounding whitespace, exponents such as "1e5",
				// "NaN" and "Infinity".
				Double.parseDouble(value);
				retValue = true;
			}
		} catch (Exception e) { 
			return retValue;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Checks to see if profiling is enabled for the specified engine
	 * @param eng
	 * @return
	 */
	protected static boolean isProfilingEnabled(RulesEngine eng) {
		boolean retValue = false;
		try {
			String propName = null;
			// Each engine type has one system setting. Any other engine, a null engine, or any
			// lookup failure gives false.
			if (eng instanceof AuditRuleEngine) {
				propName = "ENABLE AUDIT RULES MODULE PROFILING";
			} else if (eng instanceof WorkflowEngine) {
				propName = "ENABLE WORKFLOW MODULE PROFILING";
			} else if (eng instanceof AlertEngine) {
				propName = "ENABLE ALERTS MODULE PROFILING";
			}
			if (propName != null) {
				retValue = Convert.toBoolean(getSuiteSystemSetting(propName));
			}
		} catch (Exception e) { 
			// nothing to do here
		}
		return retValue;
	}

	/**
	 * Returns <code>true</code> if the supplied engine profile is for a scheduled
	 * operation; <code>false</code> otherwise
	 * @return
	 */
	public static boolean isScheduledRule(RulesEngineProfile prof) {
		boolean retValue = false;
		// Only workflow and alert profiles carry a scheduled flag; any other profile, including
		// null, is not scheduled.
		if (prof instanceof WorkflowProfile) {
			retValue = Convert.toBoolean(((WorkflowProfile) prof).getIsScheduled());
		} else if (prof instanceof AlertProfile) {
			retValue = Convert.toBoolean(((AlertProfile) prof).getIsScheduled());
		}
		return retValue;
	}
	
	/**
	 * Returns <code>true</code> if the current engine profile is for a
	 * scheduled operation; <code>false</code> otherwise
	 * @return
	 */
	public static boolean isScheduledRule() {
		return isScheduledRule(getRuleProfile());
	}

	/**
	 * Similar to C#'s String.Join, except it doesn't strip empty entries from the <code>strings</code> array
	 * @param strings
	 * @param separator
	 * @return
	 */
	public static String concatenate(String[] strings, String separator) {
		String retValue = null;
		Log.beginLibTrace("Parts: " + Arrays.toString(strings) + ", Separator: " + separator);
		try {
			StringBuilder sb = new StringBuilder();
			int partNum = 0;
			for (String part : strings) {
				// Nulls become empty parts but keep their separator, so {"a", null, "b"} with ","
				// gives "a,,b". A null separator is appended as "null".
				if (part == null) {
					part = "";
				}
				if (partNum++ > 0) {
					sb.append(separator);
				}
				sb.append(part);
			}
			retValue = sb.toString();
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Creates a UserData object to be used for system operations.
	 * @param dbi
	 * @param appname
	 * @return
	 * @throws RuleError
	 */
	public static UserData createSystemUserData(DatabaseInfo dbi, String appname) throws RuleError {
		UserData retValue = null;
		check(dbi, "Database Info");
		check(appname, "Application Name");
		// Builds a fixed identity: login and full name "system", user id 1, host "localhost".
		retValue = new UserData();
		retValue.setDbInfo(dbi);
		retValue.setAppName(appname);
		retValue.setUserAgent("none");
		retValue.setIpAddress("localhost");
		retValue.setUserFullName(SYSTEM_USERNAME);
		retValue.setLoginName(SYSTEM_USERNAME);
		retValue.setUserID(SYSTEM_USERID);
		return retValue;
	}
	
	/**
	 * Don't call this method from within rules. It is only supplied as a means to 
	 * create "generic" logic creator instances .
	 * @return
	 */
	public static LogicCreator createLogicCreator(DatabaseInfo dbi, UserData userData, String appName) 
			throws Exception {
		MiscInitLogic retValue = null;
		try {
			// A null userData is replaced by a system identity, which then requires dbi and
			// appName.
			if (userData == null) {
				userData = Util.createSystemUserData(dbi, appName);
			}
			check(userData, "User Data not set or creation failed");
			retValue = (MiscInitLogic) Util.createLogicClass(MiscInitLogic.class, userData);
			check(retValue, "Logic Creator creation failed");
			retValue.setUserData(userData);
			retValue.setSystemOp(true);
			// Services are attached to userData before the two cache initializations below; keep
			// this order.
			userData.setSecurityService(new ApplicationSecurityServiceImpl());
			userData.setSystemSettingService(new SystemSettingServiceImpl());
			userData.setPreferenceService(new PreferenceServiceImpl());
			userData.setViewService(new ApplicationViewServiceImpl());
			userData.initSystemSettingCache(retValue);
			userData.initSecurityCache(retValue);

			Hashtable<String, Object> params = retValue.getEssentialInputParams();
			retValue.setInputParameters(params);
			// also add applicationName
			params.put("applicationName", appName);
			String logsFolder = DarUtil.getLogFolder(userData);
			check(logsFolder, "Unable to determine log folder");
			// The log folder is placed in the request cache before execute() runs.
			RequestLevelCache.getInstance().put("logsFolder", logsFolder);
			retValue.execute();
			
			serviceLocatorInit();
		} 
		catch (Exception exception) {
			// The exception is printed and rethrown, so callers still see the failure.
			exception.printStackTrace();
			throw exception;
		}
		return retValue;
	}

	/**
	 * Registers service providers and forces loading of classes needed by system operations
	 */
	private static void serviceLocatorInit() {
		try {
			ServiceLocator.instance().register(ILobbyDataProvider.class.getName(), LobbyDataProvider.class);
			ServiceLocator.instance().register(IJdbcDataSourceProvider.class.getName(), JdbcDataSourceProviderImpl.class);
			// Class.forName loads and initializes the class, running its static initializers now.
			// A missing class is printed and skipped.
			Class.forName(ConnectionKeeper.class.getName());
			Class.forName(InvoiceNotification.class.getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static BaseLogic<?> createLogicClass(Class<?> aLogicClass, UserData userData) throws Exception {
		Class[] pTypes = {UserData.class};
		// The class needs a public constructor taking a single UserData, because getConstructor()
		// finds only public ones.
		Constructor<?> lConstructor = aLogicClass.getConstructor(pTypes);

		// Constructor constructed. Now call the respective instance
		Object[] objs = {userData};
		BaseLogic<?> logicObject = (BaseLogic<?>) lConstructor.newInstance(objs);
		return logicObject;
	}
	
	/**
	 * Compares objects for equality, but handles null values
	 * @param o1
	 * @param o2
	 * @return
	 */
	public static boolean equals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		} else if (o1 != null && o2 != null) {
			return o1.equals(o2);
		} 
		return false;
	}

	/**
	 * Case-insensitive String-specific version of equals(Object, Object)
	 * @param s1
	 * @param s2
	 * @return
	 */
	public static boolean equals(String s1, String s2) {
		// Overloads resolve by static type. equals("A", "a") is true through this case-insensitive
		// version, while equals((Object) "A", "a") is false.
		if (s1 == s2) {
			return true;
		} else if (s1 != null && s2 != null) {
			return s1.equalsIgnoreCase(s2);
		} 
		return false;
	}

	/**
	 * @return the libPkgPrefix
	 */
	public static String getLibPkgPrefix() {
		return libPkgPrefix;
	}

	/**
	 * @param libPkgPrefix the libPkgPrefix to set
	 */
	public static void setLibPkgPrefix(String libPkgPrefix) {
		Util.libPkgPrefix = libPkgPrefix;
	}

	/**
	 * To be used in conjuction with Util.createLogicCreator(DatabaseInfo, UserData, String)
	 * in order to create static logic classes outside of the rules environment. Ordinarily,
	 * you won't need to do this within the context of a rule. 
	 * @param logicCreator The (new) LogicCreator instance to set.
	 */
	public void setLogicCreator(LogicCreator logicCreator) {
		getRuleContext().setLogicCreator((BaseLogic<?>) logicCreator);
	}
	
	/**
	 * Checks to see if the tab specified by tabId is an on-the-fly tab.
	 * @param tabId
	 * @return
	 */
	public static boolean isOnDemandTab (Integer tabId) {
		// Ids from startingIdValue (10000) upward are on-demand, so 9999 is not and 10000 is.
		// tabId must not be null, since unboxing it throws.
		if (tabId >= startingIdValue) {
			return true;
		}
		return false;
	}
	
	public static RuleContext getRuleContext() {
		// Never returns null. With no context on the thread, a fresh one is created here rather
		// than one populated by ruleInit().
		RuleContext retValue = RuleContext.getCurrent();
		if (retValue == null) {
			System.err.println("Log.logState(): !!!! NO RULE DATA FOUND IN CURRENT CONTEXT; CREATING ONE !!!!");
			retValue = RuleContext.create();
		}
		return retValue;
	}
	
	public static boolean isIgnoredException(Throwable e) {
		boolean retValue = false;
		// A null exception and a blocked recursive invocation are both treated as nothing to
		// report.
		if (e == null) {
			retValue = true;
		} else if (e instanceof RecursiveInvocationBlocked) {
			retValue = true;
		}
		return retValue;
	}
	
	/**
	 * Returns <code>true</code> if the current rule is executing as a BeanShell script;
	 * <code>false</code> otherwise
	 * @return
	 */
	public static boolean runningAsBeanShellScript() {
		return getRuleContext().isBeanShellMode();
	}
	
	/**
	 * Returns <code>true</code> if the current rule is executing as a compiled Java class;
	 * <code>false</code> otherwise
	 * @return
	 */
	public static boolean runningAsJavaClass() {
		return !runningAsBeanShellScript();
	}

	/**
	 * Returns <code>true</code> if one or more properties disallow console capture; false otherwise
	 * @return
	 */
	public static boolean forbidConsoleCapture() {
		boolean retValue = false;
		PropertyMgr pm = Util.getRuleContext().getPropertyMgr();
		if (pm != null) {
			retValue = pm.forbidConsoleCapture();
		}
		return retValue;
	}
	
	/**
	 * Determines whether or not child inherits (directly or indirectly) from parent.
	 * Essentially a wrapper for Class.isAssignableFrom().
	 * @param parent
	 * @param child
	 * @return
	 */
	public static boolean isSubclassOf(Class child, Class parent) {
		return parent.isAssignableFrom(child);
	}
	
	/**
	 * If obj is null, returns the String representation of a null object; otherwise, returns
	 * the object's toString() value
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj) {
		return obj == null ? "null" : obj.toString();
	}
	
	/**
	 * Checks the supplied test string for validity as a DecimalFormat
	 * pattern String.
	 * @see java.text.DecimalFormat
	 * @param format
	 * @return
	 */
	public static boolean isValidDecimalFormatPattern(String format) {
		boolean retValue = true;
		Log.beginLibTrace(format);
		try {
			// Any Throwable from the constructor means invalid, including the NullPointerException
			// for a null pattern.
			new DecimalFormat(format);
		} catch (Throwable e) {
			retValue = false;
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Compares the supplied String value to the name of the elements of the
	 * supplied enum type. Returns the matching Enum instance or throws an
	 * exception if not match is found. Short forms, where String values match
	 * the leading portion of an enum name, are allowed.
	 * @param enumClass
	 * @param value
	 * @return
	 * @throws RuleError 
	 */
	public static <E extends Enum> E getEnumForString(Class<E> enumClass, String value) throws RuleError {
		return getEnumForString(enumClass, value, true);
	}

	/**
	 * Compares the supplied String value to the name of the elements of the
	 * supplied enum type. Returns the matching Enum instance or throws an
	 * exception if not match is found.
	 * @param enumClass
	 * @param value 
	 * @param allowShortForms - set to <code>true</code> to support "short form" matches
	 * where String values match the leading portion of an enum name
	 * @return
	 * @throws RuleError 
	 */
	public static <E extends Enum> E getEnumForString(Class<E> enumClass,
			String value, boolean allowShortForms) throws RuleError {
		E retValue = null;
		// Empty input returns null rather than throwing.
		if (!isEmpty(value)) {
			String typeName = enumClass.getSimpleName();
			// Spaces become underscores and case is ignored, so "due date" matches a constant
			// DUE_DATE. An exact name match wins at once. Otherwise a single prefix match is used,
			// such as "up" for UPDATE, and a second prefix match is an ambiguity error.
			String testValue = value.replace(" ", "_").toUpperCase();
			for (E enumValue : enumClass.getEnumConstants()) {
				String enumName = enumValue.name().toUpperCase();
				if (enumName.equalsIgnoreCase(testValue)) {
					retValue = enumValue;
					break;
				} else if (allowShortForms && enumName.startsWith(testValue)) {
					if (retValue != null) {
						throw new RuleError("Ambiguous value for " + typeName + ": \"" + value + "\"");
					}
					retValue = enumValue;
				}
			}
			if (retValue == null) {
				String msg = "Invalid value for " + typeName + ": \"" + value + "\". Valid values are: " + 
				getEnumValueNamesString(enumClass);
				throw new RuleError(msg);
			}
		}
		return retValue;
	}

	/**
	 * Compares the supplied String value to the name of the elements of the
	 * supplied enum type. Returns the matching Enum instance or throws an
	 * exception if not match is found. Set allowShortForms to <code>true</code>
	 * to allow enum names to match the beginning portion of a String value
	 * @param enumClass
	 * @param value 
	 * @param allowShortForms - set to <code>true</code> to support "short form" matches
	 * where String values match the leading portion of an enum name
	 * @return
	 * @throws RuleError 
	 */
	public static <E extends Enum> E getEnumValueForString(Class<E> enumClass, String value, boolean allowShortForms) throws RuleError {
		E retValue = null;
		if (!isEmpty(value)) {
			String typeName = enumClass.getSimpleName();
			// Same matching rules as getEnumForString().
			String testValue = value.replace(" ", "_").toUpperCase();
			for (E enumValue : enumClass.getEnumConstants()) {
				String enumName = enumValue.name().toUpperCase();
				if (enumName.equalsIgnoreCase(testValue)) {
					retValue = enumValue ;
					break;
				} else if (allowShortForms && enumName.startsWith(testValue)) {
					if (retValue != null) {
						throw new RuleError("Ambiguous value for " + typeName + ": \"" + value + "\"");
					}
					retValue = enumValue;
				}
			}
			if (retValue == null) {
				String msg = "Invalid value for " + typeName + ": \"" + value + "\". Valid values are: " + 
				getEnumValueNamesString(enumClass);
				throw new RuleError(msg);
			}
		}
		return retValue;
	}

	/**
	 * Compares the supplied String value to the name of the elements of the
	 * supplied enum type. Returns <code>true</code> if exactly one element matches;
	 * <code>false</code> otherwise.
	 * Set allowShortForms to <code>true</code>
	 * to allow enum names to match the beginning portion of a String value
	 * @param enumClass
	 * @param value 
	 * @param allowShortForms - set to <code>true</code> to support "short form" matches
	 * where String values match the leading portion of an enum name
	 * @return
	 */
	public static <E extends Enum> boolean isValidEnumValue(Class<E> enumClass, String value, boolean allowShortForms) {
		boolean retValue = false;
		if (!isEmpty(value)) {
			String testValue = value.replace(" ", "_").toUpperCase();
			for (E enumValue : enumClass.getEnumConstants()) {
				String enumName = enumValue.name().toUpperCase();
				if (enumName.equalsIgnoreCase(testValue)) {
					retValue = true;
					break;
				} else if (allowShortForms && enumName.startsWith(testValue)) {
					// A second prefix match means the value is ambiguous, which gives false. An
					// exact match stops the loop first when it is reached earlier in declaration
					// order.
					if (retValue) {
						retValue = false;
						break;
					}
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Returns a comma-delimited String representing the name of the elements of
	 * the supplied enum type
	 * @param enumClass
	 * @return
	 */
	public static <E extends Enum> String getEnumValueNamesString(Class<E> enumClass) {
		String[] names = getEnumValueNames(enumClass);
		// Constants A, B and C give "A, B, C".
		return Arrays.toString(names).replaceAll("[\\[\\]]", "");
	}

	/**
	 * Returns all element names of the supplied enum type
	 * @param enumClass
	 * @return
	 */
	public static <E extends Enum> String[] getEnumValueNames(Class<E> enumClass) {
		String[] retValue = null;
		// A null class yields null.
		if (enumClass != null) {
			Object[] values = enumClass.getEnumConstants();
			retValue = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				retValue[i] = ((Enum<?>) values[i]).name();
			}
		}
		return retValue;
	}
	
	/**
	 * Returns the string contents of the resource. Assumes that resource text is
	 * in UTF-8 format. Newlines are not modified.
	 * @param clazz - the class to reference in
	 * @param resourcePath
	 * @return
	 * @throws Exception
	 */
	public static String resourceToString(Class<?> clazz, String resourcePath) throws Exception {
		return resourceToString(clazz, resourcePath, null);
	}
	
	/**
	 * Returns the string contents of the resource. Assumes that resource text is
	 * in UTF-8 format. Set lineTerminator to change newline characters in the 
	 * retrieved text (eg, \n to \r\n or \r\n to \n).
	 * @param clazz - the class to reference in
	 * @param resourcePath 
	 * @param lineTerminator - set to "\n" to convert \r\n to \n; set to "\r\n" to
	 * convert from \n to \r\n. Set to null or empty string to leave as is.
	 * @return
	 * @throws Exception
	 */
	public static String resourceToString(Class<?> clazz, String resourcePath, String lineTerminator) throws Exception {
		String retValue = null;
		Log.beginLibTrace(resourcePath);
		InputStream inStream = null;
		try {
			check(clazz, "Class");
			check(resourcePath, "Resource Path");
			// The path is resolved like Class.getResourceAsStream(): relative to clazz's package
			// unless it starts with "/". A missing resource returns null rather than throwing.
			inStream = clazz.getResourceAsStream(resourcePath);
			if (inStream != null) {
				InputStreamReader isr =  new InputStreamReader(inStream, "UTF-8");
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(isr);
				int c = br.read();
				while (c != -1) {
					sb.append((char)c);
					c = br.read();
				}
				retValue = sb.toString();
				if (!isEmpty(lineTerminator)) {
					// Not very efficient, but it's efficient enough for government work
					retValue = retValue.replaceAll(newLineRegex(), lineTerminator);
				}
			}
		} finally {
			try {
				if (inStream != null) {
					// Closing the underlying stream releases the resource; a failure to close is
					// ignored.
					inStream.close();
				}		
			} catch (IOException e) {
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	//==========================================================================
	// Currency-Related Methods
	//==========================================================================

	/**
	 * Returns a formatted version of the supplied value using the base currency
	 * settings from the current UserData object 
	 * @param value 
	 * @return
	 */
	public static String formatBaseCurrencyValue(BigDecimal value) throws Exception {
		String retValue = null;
		Log.beginLibTrace(value);
		try {
			check(value, "Value");
			UserData userData = getUserData();
			Util.check(userData, "User Data");
			retValue = DarUtil.getFormattedCurrency(value, userData);
			// When present, the currency specifier goes before the formatted number.
			if (Util.getBaseCurrencyInfo() != null) {
				String currencySym = Util.getBaseCurrencyInfo().getCurrencySpecifier();
				if (currencySym != null) {
					retValue = currencySym + retValue;
				}
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns a formatted version of the supplied value using the base currency
	 * settings from the current UserData object
	 * @param value 
	 * @return
	 */
	public static String formatBaseCurrencyValue(double value) throws Exception {
		return formatBaseCurrencyValue(Convert.toBigDecimal(Double.valueOf(value)));
	}
	
	/**
	 * @return the currencyInfo for the current UserData instance
	 */
	public static CurrencyInfo getBaseCurrencyInfo() {
		return getUserData() == null ? null : getUserData().getCurrencyInfo();
	}
	
	/**
	 * @return the base currency for the current UserData instance
	 */
	public static String getBaseCurrency() {
		return getBaseCurrencyInfo() == null ? null : getBaseCurrencyInfo().getBaseCurrency();
	}
	
	/**
	 * Parses a string value composed of a currency symbol and 3-letter ISO currency code.
	 * @param suiteCurrencyCode
	 * @return A two-element array holding the currency symbol and the ISO currency code;
	 * <code>null</code> if the value is not a valid Suite currency code
	 */
	public static String[] parseCurrency(String suiteCurrencyCode) {
		String[] retValue = null;
		Log.beginLibTrace(suiteCurrencyCode);
		try {
			if (isEmpty(suiteCurrencyCode)) {
				// An empty argument falls back to the base currency of the current user data.
				suiteCurrencyCode = getBaseCurrency();	// Try to get from current context (useful only in trusted environments!)
			}
			Matcher m = currencyCodePattern.matcher(suiteCurrencyCode != null ? suiteCurrencyCode : "");
			if (m.matches()) {
				retValue = new String[] {m.group(1), m.group(2)};
			} else {
				Log.debug("Not a valid Suite currency code: \"" + suiteCurrencyCode + "\"");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Extracts the 3-letter ISO currency code from the supplied Suite currency code String value.
	 * @param suiteCurrencyCode
	 * @return Raw value if it's not a valid Suite currency code
	 */
	public static String getCurrencyISOCode(String suiteCurrencyCode) {
		// When parsing fails, the original argument is returned, not the fallback.
		String retValue = suiteCurrencyCode;
		Log.beginLibTrace(suiteCurrencyCode);
		try {
			if (isEmpty(suiteCurrencyCode)) {
				suiteCurrencyCode = getBaseCurrency();	// Try to get from current context (useful only in trusted environments!)
			}
			Matcher m = currencyCodePattern.matcher(suiteCurrencyCode);
			if (m.matches()) {
				retValue = m.group(2);
			} else {
				Log.debug("Not a valid currency code: \"" + suiteCurrencyCode + "\"");
			}
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns the current base currency's 3-letter ISO code
	 * @return
	 */
	public static final String getBaseCurrencyISOCode() {
		return getCurrencyISOCode(Util.getBaseCurrency());
	}
	
	/**
	 * @deprecated use getCurrencyISOCode(String)
	 * @param suiteCurrencyCode
	 * @return
	 */
	@Deprecated
	public static String extractCurrencyCode(String suiteCurrencyCode) {
		return getCurrencyISOCode(suiteCurrencyCode);
	}
	
	/**
	 * Case-insensitive version of String.startsWith()
	 * @param string
	 * @param prefix
	 */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		// Both arguments must be non-null. Lowercasing uses the default locale.
		return string.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/**
	 * Case-insensitive version of String.endsWith()
	 * @param string
	 * @param suffix
	 */
	public static boolean endsWithIgnoreCase(String string, String suffix) {
		return string.toLowerCase().endsWith(suffix.toLowerCase());
	}
}
