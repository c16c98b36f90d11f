package com.ixtenor.techserv.tsutil;

import bsh.Interpreter;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.RequestLevelCache;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * This class holds the contextual information associated with the Total Suite
 * Rules Engine. There is one main context that is for all of Suite, the
 * RulesEngine; this class is for specific rules.
 * 
 * The context is used to configure various aspects of a rule's operation.
 * Additionally it provides a generic place to "put" objects for a rule so they
 * are available in the rule's execution.
 */
public class RuleContext {
	
	/** The base prefix for the rule running parameter */
	private static final String ruleRunningParamPrefix = "SUITE_RULE_RUNNING-";

	public static final String uninitializedContextNameOrTag = "UNINITIALIZED";
	private String ruleName;
	private String ruleTag;
	private RuleType ruleType;
	private Integer ruleDatabaseId;
	private String version;
	private long ruleStartTime;
	private int contextStackDepth;
	private ClassLoader classLoader;
	private String ruleRunningKey;

	/** Access the data "stored" for a particular rule */
	public Map<String, Object> data = new CaseInsensitiveMap();

	private boolean abortingRecursiveInvocation;

	/**
	 * Used by the bean shell extension to store the delimiter for concatenating
	 * lists. If absent, the pipe character is used for this purpose.
	 */
	private Object listDelimiter = "|";

	/**
	 * Used by the rules engine to store the initial log leader value so that it
	 * can be restored after rule engine execution has completed.
	 */
	private String oldLogLeader = "";

	/**
	 * Used by the logging package to determine if additional information such as
	 * line number and source file should be added to log messages.
	 */
	private LogOptions logOptions = new LogOptions();

	/**
	 * A stack of rule classes that have been invoked for this rule.
	 */
	private Stack<String> ruleCallStack = new Stack<String>();

	private PropertyMgr propMgr;

	private BaseConfigurationMgr configMgr;

	private RulesEngineProfile profile;

	private RulesEngine engine;

	private AppLogger logger;

	private BaseLogic<?> logicCreator;

	private UserData userData;

	private DatabaseInfo dbInfo;

	private File configFolder;

	/**
	 * Set when beanshell script has been reloaded and parser options have been
	 * modified
	 */
	private boolean isBeanShellMode;

	private boolean profilingEnabled;

	private String ruleClassName;

	private boolean allowRuleToRecurse;

	private boolean invokeAlertRulesOnUpdates = true;

	private boolean invokeValidationRulesOnUpdates = true;

	private boolean invokeWorkflowRulesOnUpdates = true;

	private Set<String> ruleConfigurationErrors;

	private Set<File> temporaryFiles;

	private static boolean debugRuleContextStack = false;

	private Interpreter bshInterpreter;

	protected RuleContext(String ruleTag, RuleType ruleType,
			Integer ruleDatabaseId) {
		this.setRuleTag(ruleTag);
		this.setRuleType(ruleType);
		this.setRuleDatabaseId(ruleDatabaseId);
		this.setRuleStartTime(System.currentTimeMillis());
		this.setRuleName(RuleContext.uninitializedContextNameOrTag);

		/*
		 * Use the classloader used to load this class.
		 */
		classLoader = this.getClass().getClassLoader();

		/*
		 * Make sure the rule running key (for this instance of the rule) is
		 * created
		 */
		this.getRuleRunningKey();
	}
	
	/**
	 * Create a RuleContext for the given rule and push it onto the context
	 * stack.
	 * 
	 * @param ruleTag
	 *            - the database tag for the rule
	 * @param ruleType
	 *            - the type of the rule
	 * @param ruleDatabaseId
	 *            - the database ID for the rule
	 * @return the new rule context
	 */
	public static synchronized RuleContext create(String ruleTag, 
			RuleType ruleType, Integer ruleDatabaseId) {

		if (RuleContext.debugRuleContextStack()) {
			RuleContext.dumpRuleContextStack("RuleContext.create - before adding new context");
		}
		
		RuleContext rc = new RuleContext(ruleTag, ruleType, ruleDatabaseId);
		Stack<RuleContext> contextStack = getContextStack();
		contextStack.push(rc);
		// Records the stack size just after the push, for example 3 when pushed onto a stack of 2.
		// removeContext compares this with the size seen when the context is popped.
		rc.contextStackDepth = contextStack.size();
		
		if (RuleContext.debugRuleContextStack()) {
			RuleContext.dumpRuleContextStack("RuleContext.create - after adding new context");
		}		
		return rc;
	}

	public static synchronized RuleContext create() {
		// All contexts made this way share the key "SUITE_RULE_RUNNING-UNINITIALIZED-null-null",
		// so their recursion counts share one custom parameter.
		return create(null, null, null);
	}

	/**
	 * Get the rule context for the rule that is currently running. When a rule
	 * is running, it is essential that the rule context be maintained so that
	 * rules may store state information, including objects, for other rules to
	 * access.
	 * 
	 * Note: This method relies on the fact that rule contexts are stored as a
	 * stack in the request level cache.
	 * 
	 * @return the rule context for the running rule, or null if there is no
	 *         current rule.
	 */
	public static synchronized RuleContext getCurrent() {
		RuleContext retValue = null;

		Stack<RuleContext> contextStack = getContextStack();
		// Walks from the top of the stack downwards. The cache holds the stack untyped, so an
		// entry that is not a RuleContext as seen by this class fails the cast. Such an entry is
		// dropped, and the next one down is tried.
		ListIterator<RuleContext> it = contextStack.listIterator(contextStack
				.size());
		Object previous = null;

		int castErrorsSeen = 0;
		while (it.hasPrevious()) {
			try {
				previous = it.previous();
				retValue = (RuleContext) previous;
				break;
			} catch (ClassCastException e) {
				castErrorsSeen++;
				if (previous != null) {
					String msg = "RuleContext.getCurrent failed to cast object "
							+ previous;
					Log.systemError(msg);
				}

				// If we're iterating the current context is no longer valid.
				// We're now on the previous item in the list so set return
				// rule context to null and remove the invalid object
				retValue = null;
				// Removes the bad entry from the cached stack itself, so later calls do not trip
				// over it again.
				it.remove();
			}
		}

		if (retValue != null && castErrorsSeen > 0) {
			Log.systemError("RuleContext: Recovered from ClassCastException ("
					+ castErrorsSeen + ")...");
		}

		return retValue;
	}

	/**
	 * Checks to see if the passed in rule is currently running.
	 * 
	 * This is done by checking the current RuleContext object. If it matches
	 * the passed in rule name, then the rule is currently running.
	 * 
	 * @param ruleSimpleClassName
	 * @return true if the current rule context belongs to the given rule class
	 */
	public static synchronized boolean isCurrentRule(String ruleSimpleClassName) {
		boolean retValue = false;
		Stack<RuleContext> contextStack = getContextStack();

		try {
			// Precondition: the stack must not be empty, or peek throws EmptyStackException. The
			// top context must also have a rule class name set. Only a failed cast of the top
			// entry is treated as "not current".
			RuleContext rc = contextStack.peek();
			if (rc.getRuleClassName().equalsIgnoreCase(ruleSimpleClassName)) {
				retValue = true;
			}
		} catch (ClassCastException e) {
			retValue = false;
		}
		return retValue;
	}

	public static synchronized Stack<RuleContext> getContextStack() {
		String key = "RuleContextStack";
		// The stack lives in the RequestLevelCache under "RuleContextStack". It is created on
		// first use, and the cache is initialised first if it has none yet.
		Stack<RuleContext> obj = (Stack<RuleContext>) RequestLevelCache
				.getInstance().get(key);

		if (obj == null) {

			obj = new Stack<RuleContext>();
			RequestLevelCache rlc = RequestLevelCache.getInstance();
			if (rlc.getMyCache() == null) {
				rlc.initMyCache();
			}
			rlc.put(key, obj);
		}

		return obj;
	}

	public static synchronized boolean isEmpty() {
		Stack<RuleContext> contextStack = getContextStack();
		return contextStack.isEmpty();
	}

	/**
	 * Remove the current context from the rule context stack. This is a
	 * convenience method for the one that takes a rule context object as a
	 * parameter.
	 * 
	 * @see RuleContext#remove(RuleContext)
	 * @return The context that was removed or null if nothing was removed from
	 *         the context stack.
	 */
	public static synchronized RuleContext remove() {
		// Returns null, and changes nothing, when the stack is empty.
		RuleContext retValue = null;
		RuleContext rc = getCurrent();
		if (rc != null) {
			retValue = removeContext(getCurrent());
		} else {
			if (Log.libTraceMax()) {
				Log.systemError("RuleContext.remove(): RULE CONTEXT STACK IS EMPTY!");
			}
		}
		return retValue;
	}

	/**
	 * Remove the supplied rule context from the rule context stack. Generate an
	 * error if the supplied rule context could not be removed.
	 * 
	 * @param rc
	 *            - The rule context to be removed from the stack
	 * @return - true if removed successfully
	 */
	public static synchronized boolean remove(RuleContext rc) {
		// A context that is not on the stack leaves the stack untouched, logs an error and returns
		// false.
		RuleContext rc2 = removeContext(rc);
		if (rc2 == null) {
			Log.systemError("Unable to remove Rule Context: " + rc);
		}

		if (rc2 != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove the supplied RuleContext object. If the supplied context object
	 * isn't in the Context stack, then no context is removed and null is
	 * returned. Otherwise the top of the stack is popped until we remove the
	 * passed in rule context. If they are not the same, then something is wrong
	 * as they should be, because nesting of rule invocation should always
	 * follow the stack.
	 * 
	 * @param rc
	 *            - The rule context to be removed from the stack
	 * @return the removed rule context, or null if nothing was removed
	 */
	private static synchronized RuleContext removeContext(RuleContext rc) {
		RuleContext retValue = null;

		if (RuleContext.debugRuleContextStack()) {
			RuleContext.dumpRuleContextStack("RuleContext.remove - before removing current context: "
					+ rc);
		}
				
		Stack<RuleContext> contextStack = getContextStack();
		// The contains check means a context that is not on the stack never causes any pops.
		// Contexts above rc are popped and dropped without destroy(). Only rc itself is destroyed.
		if (rc != null && contextStack.contains(rc)) {
			while (!contextStack.isEmpty()) {
				try {
					// The size is taken before the pop, so it equals the depth recorded in create
					// when rc is found on top. For example, a context created at depth 3 is popped
					// while the size is 3.
					int newSize = contextStack.size();
					Object obj = contextStack.pop();
					
					if (obj.equals(rc)) {
						
						int oldSize = rc.contextStackDepth;
						if (newSize != oldSize) {
							String msg = "RuleContext.removeContext(): New context stack depth ("
									+ newSize
									+ ") doesn't match original depth ("
									+ oldSize + ").";
							Log.systemError(msg);
						}

						rc.destroy();
						retValue = rc;
						break;
					}

				} catch (ClassCastException e) {
					if (Log.libTraceMax()) {
						Log.systemError("Ignoring ClassCastException in RuleContext.getCurrent()");
					}
				}
			}
		}

		if (RuleContext.debugRuleContextStack()) {
			RuleContext.dumpRuleContextStack("RuleContext.remove - after removing current context: "
					+ rc);
		}
		
		return retValue;
	}

	/**
	 * Called when the context is finally removed and out of scope. It provides a
	 * hook for releasing any resources or cleaning up state.
	 */
	private void destroy() {
		// After removal getLogOptions returns null. Code holding a removed context must not rely
		// on its log options.
		if (this.logOptions != null) {
			this.logOptions.destroy();
			this.logOptions = null;
		}

	}

	public Serializable get(String key) {
		// Keys are case-insensitive because data is a CaseInsensitiveMap. put accepts any Object,
		// but reading a value that is not Serializable through this method throws
		// ClassCastException. An empty key reads as null.
		return (Serializable) (Util.isEmpty(key) ? null : data.get(key));
	}

	public Object put(String key, Object object) {
		Object retValue = null;
		// An empty key is ignored and null is returned, the same result as a key with no previous
		// value.
		if (!Util.isEmpty(key)) {
			retValue = data.put(key, object);
		}
		return retValue;
	}

	public Object remove(String key) {
		Object retValue = null;
		if (!Util.isEmpty(key)) {
			retValue = data.remove(key);
		}
		return retValue;
	}

	/**
	 * @return the propMgr
	 */
	public PropertyMgr getPropertyMgr() {
		// Created lazily. Once this getter has run, setPropertyMgr has no effect, so any custom
		// manager must be set before the first property lookup.
		if (propMgr == null) {
			propMgr = new PropertyMgr();
		}
		return propMgr;
	}

	/**
	 * @param propMgr
	 *            the propMgr to set
	 */
	public void setPropertyMgr(PropertyMgr propMgr) {
		// Only the first non-null value sticks; later calls are ignored silently.
		if (this.propMgr == null) { // Won't allow property to be set more than
			// once
			this.propMgr = propMgr;
		}
	}

	/**
	 * @return the configMgr
	 */
	public BaseConfigurationMgr getConfigurationMgr() {
		if (configMgr == null) {
			Log
					.systemError("RuleContext: ConfigurationMgr requested but not set in RuleContext!");
		}

		return configMgr;
	}

	/**
	 * @param configMgr
	 *            the configMgr to set
	 */
	public void setConfigurationMgr(BaseConfigurationMgr configMgr) {
		if (configMgr == null) {
			Log
					.systemError("RuleContext: ConfigurationMgr is being set to null!");
		}

		// A change is logged as an error but is still applied, and so is null.
		if (this.configMgr != null && this.configMgr != configMgr) {
			Log
					.systemError("RuleContext: ConfigurationMgr is already set and a request was made to change it");
		}
		this.configMgr = configMgr;
	}

	/**
	 * @return the profile
	 */
	public RulesEngineProfile getRuleProfile() {
		return profile;
	}

	/**
	 * @param newValue
	 *            the profile to set
	 */
	public void setRuleProfile(RulesEngineProfile newValue) {
		profile = newValue;
	}

	/**
	 * @return the engine
	 */
	public RulesEngine getRuleEngine() {
		return engine;
	}

	/**
	 * @param newValue
	 *            the engine to set
	 */
	public void setRuleEngine(RulesEngine newValue) {
		engine = newValue;
	}

	/**
	 * @return the logger
	 */
	public AppLogger getLogger() {
		return logger;
	}

	/**
	 * @param newValue
	 *            the logger to set
	 */
	public void setLogger(AppLogger newValue) {
		logger = newValue;
	}

	/**
	 * @return the logicCreator
	 */
	public BaseLogic<?> getLogicCreator() {
		return logicCreator;
	}

	/**
	 * @param newValue
	 *            the logicCreator to set
	 */
	public void setLogicCreator(BaseLogic<?> newValue) {
		logicCreator = newValue;

		if (newValue != null) {
			// Cascades: the logic creator's user data replaces userData, which in turn replaces
			// dbInfo. Passing null leaves the earlier user data and dbInfo in place.
			this.setUserData(newValue.getUserData());
		}
	}

	/**
	 * @return the userData
	 */
	public UserData getUserData() {
		return userData;
	}

	/**
	 * @param newValue
	 *            the userData to set
	 */
	public void setUserData(UserData newValue) {
		userData = newValue;

		if (newValue != null) {
			// Only a non-null user data updates dbInfo, so setting null keeps the previous
			// database info.
			this.setDbInfo(userData.getDbInfo());
		}
	}

	/**
	 * @return the dbInfo
	 */
	public DatabaseInfo getDbInfo() {
		return dbInfo;
	}

	/**
	 * @param newValue
	 *            the dbInfo to set
	 */
	public void setDbInfo(DatabaseInfo newValue) {
		dbInfo = newValue;
	}

	/**
	 * @return the profilingEnabled
	 */
	public boolean isProfilingEnabled() {
		return profilingEnabled;
	}

	/**
	 * @param newValue
	 *            the profilingEnabled to set
	 */
	public void setProfilingEnabled(boolean newValue) {
		profilingEnabled = newValue;
	}

	/**
	 * @return the ruleClassName
	 */
	public String getRuleClassName() {
		return ruleClassName;
	}

	/**
	 * @param newValue
	 *            the ruleClassName to set
	 */
	public void setRuleClassName(String newValue) {
		ruleClassName = newValue;
	}

	/**
	 * @return the ruleName
	 */
	public String getRuleName() {
		// An empty or null name is reported as UNINITIALIZED here, while toString shows the raw
		// field.
		return Util.isEmpty(ruleName) ? RuleContext.uninitializedContextNameOrTag
				: ruleName;
	}

	/**
	 * @param newValue
	 *            the ruleName to set
	 */
	public void setRuleName(String newValue) {
		ruleName = newValue;
	}

	/**
	 * @return the ruleTag. If the ruleTag is empty, return the default value of
	 *         UNINITIALIZED
	 */
	public String getRuleTag() {
		return Util.isEmpty(ruleTag) ? RuleContext.uninitializedContextNameOrTag
				: ruleTag;
	}

	/**
	 * @param newValue
	 *            the ruleTag to set
	 */
	public void setRuleTag(String newValue) {
		ruleTag = newValue;
	}

	/**
	 * @return the version
	 */
	public String getRuleVersion() {
		return version;
	}

	/**
	 * @param newValue
	 *            the version to set
	 */
	public void setRuleVersion(String newValue) {
		version = newValue;
	}

	/**
	 * @return the ruleStartTime
	 */
	public long getRuleStartTime() {
		return ruleStartTime;
	}

	/**
	 * @param newValue
	 *            the ruleStartTime to set
	 */
	public void setRuleStartTime(long newValue) {
		ruleStartTime = newValue;
	}

	/**
	 * 
	 * @return whether this rule may recursively invoke itself. This is
	 *         determined using the following logic: 1) First check to see if
	 *         the rule is for a rule type that should invoke rules on updates.
	 *         If not, return false. 2) If true, check to see if the property
	 *         'AllowRuleRecursion' exists. If so, this overrides the value set
	 *         in the rules engine. This property may be set to true or false.
	 *         Write to log that the override is in place. 3) If no property
	 *         override, then use the value set in this context.
	 */
	public boolean allowRuleToRecurse() {
		// The rule-type check wins over everything. If the engine's type does not run on updates,
		// neither the AllowRuleRecursion property nor the field can enable recursion.
		boolean retValue;

		/*
		 * First validate if we should be invoking for the current rule type.
		 */
		if (!this.invokeOurRuleTypeOnUpdates()) {
			retValue = false;
		} else {
			String overrideValue = getOptionalProperty("AllowRuleRecursion");
			if (!Util.isEmpty(overrideValue)) {
				Log
						.debug("Allow Rule To Recurse value is overridden by property. Override value is: "
								+ overrideValue);
				retValue = Convert.toBoolean(overrideValue);
			} else {
				retValue = allowRuleToRecurse;
			}
		}
		return retValue;
	}

	/**
	 * @param newValue
	 *            the allowRuleToRecurse to set
	 */
	public void setAllowRuleToRecurse(boolean newValue) {
		allowRuleToRecurse = newValue;
	}

	/**
	 * 
	 * @return whether alert rules are run when rules are invoked as a result of
	 *         updates. This is true by default but can be overridden via the
	 *         RunAlertRulesOnUpdates property.
	 * 
	 */
	public boolean invokeAlertRulesOnUpdates() {
		boolean retValue;
		// A non-empty property takes precedence over the field on every call, so the setter has no
		// visible effect while the property is present. The same applies to the validation and
		// workflow variants below.
		String overrideValue = getOptionalProperty("RunAlertRulesOnUpdates");
		if (!Util.isEmpty(overrideValue)) {
			Log.debug("Run Alert Rules on Updates value is overridden by property. Override value is: "
					+ overrideValue);
			retValue = Convert.toBoolean(overrideValue);
		} else {
			retValue = invokeAlertRulesOnUpdates;
		}
		return retValue;
	}

	/**
	 * @param newValue
	 *            the invokeAlertRulesOnUpdates to set
	 */
	public void setInvokeAlertRulesOnUpdates(boolean newValue) {
		invokeAlertRulesOnUpdates = newValue;
	}

	/**
	 * 
	 * @return whether validation rules are run when rules are invoked as a
	 *         result of updates. This is true by default but can be overridden
	 *         via the RunValidationRulesOnUpdates property.
	 * 
	 */
	public boolean invokeValidationRulesOnUpdates() {
		boolean retValue;
		String overrideValue = getOptionalProperty("RunValidationRulesOnUpdates");

		if (!Util.isEmpty(overrideValue)) {
			Log
					.debug("Run Validation Rules on Updates value is overridden by property. Override value is: "
							+ overrideValue);
			retValue = Convert.toBoolean(overrideValue);
		} else {
			retValue = invokeValidationRulesOnUpdates;
		}
		return retValue;
	}

	/**
	 * @param newValue
	 *            the invokeValidationRulesOnUpdates to set
	 */
	public void setInvokeValidationRulesOnUpdates(boolean newValue) {
		invokeValidationRulesOnUpdates = newValue;
	}

	/**
	 * 
	 * @return whether workflow rules are run when rules are invoked as a result
	 *         of updates. This is true by default but can be overridden via the
	 *         RunWorkflowRulesOnUpdates property.
	 * 
	 */
	public boolean invokeWorkflowRulesOnUpdates() {
		boolean retValue;
		String overrideValue = getOptionalProperty("RunWorkflowRulesOnUpdates");
		if (!Util.isEmpty(overrideValue)) {
			Log
					.debug("Run Workflow Rules on Updates value is overridden by property. Override value is: "
							+ overrideValue);
			retValue = Convert.toBoolean(overrideValue);
		} else {
			retValue = invokeWorkflowRulesOnUpdates;
		}

		return retValue;
	}

	/**
	 * @param newValue
	 *            the invokeWorkflowRulesOnUpdates to set
	 */
	public void setInvokeWorkflowRulesOnUpdates(boolean newValue) {
		invokeWorkflowRulesOnUpdates = newValue;
	}

	/**
	 * @return the configFolder
	 */
	public File getConfigFolder() {
		return configFolder;
	}

	/**
	 * @param configFolder
	 *            the configFolder to set
	 */
	public void setConfigFolder(File configFolder) {
		this.configFolder = configFolder;
	}

	/**
	 * @return the ruleType
	 */
	public RuleType getRuleType() {
		return ruleType;
	}

	/**
	 * @param ruleType
	 *            the ruleType to set
	 */
	public void setRuleType(RuleType ruleType) {
		this.ruleType = ruleType;
	}

	/**
	 * @return the logOptions
	 */
	public LogOptions getLogOptions() {
		return logOptions;
	}

	public boolean abortingRecursiveInvocation() {
		return abortingRecursiveInvocation;
	}

	public void setAbortingRecursiveInvocation(
			boolean abortingRecursiveInvocation) {
		this.abortingRecursiveInvocation = abortingRecursiveInvocation;
	}

	public Object getListDelimiter() {
		return listDelimiter;
	}

	public void setListDelimiter(Object listDelimiter) {
		this.listDelimiter = listDelimiter;
	}

	public Stack<String> getRuleCallStack() {
		return ruleCallStack;
	}

	public void setRuleCallStack(Stack<String> ruleCallStack) {
		this.ruleCallStack = ruleCallStack;
	}

	/**
	 * @param logOptions
	 *            the logOptions to set
	 */
	public void setLogOptions(LogOptions logOptions) {
		this.logOptions = logOptions;
	}

	public String getOldLogLeader() {
		return oldLogLeader;
	}

	/**
	 * @param oldLogLeader
	 *            the oldLogLeader to set
	 */
	public void setOldLogLeader(String oldLogLeader) {
		this.oldLogLeader = oldLogLeader;
	}

	/**
	 * @return whether the beanshell script has been reloaded and parser options
	 *         have already been modified
	 */
	public boolean isBeanShellMode() {
		return isBeanShellMode;
	}

	/**
	 * @param isBeanShellMode
	 *            the isBeanShellMode to set
	 */
	public void setBeanShellMode(boolean isBeanShellMode) {
		this.isBeanShellMode = isBeanShellMode;
	}

	/**
	 * @return the ruleDatabaseId
	 */
	public Integer getRuleDatabaseId() {
		return ruleDatabaseId;
	}

	/**
	 * @param ruleDatabaseId
	 *            the ruleDatabaseId to set
	 */
	public void setRuleDatabaseId(Integer ruleDatabaseId) {
		this.ruleDatabaseId = ruleDatabaseId;
	}

	/**
	 * Gets a Set of Strings containing error messages defined by the
	 * addRuleConfigurationError method. There will be no duplicate entries in
	 * the Set. There is a Set object for each RuleContext.
	 * 
	 * @return a set of non-duplicated error messages.
	 */
	public java.util.Set<String> getRuleConfigurationErrors() {
		if (ruleConfigurationErrors == null) {
			// Case-insensitive ordering means messages that differ only in case are kept once.
			ruleConfigurationErrors = new TreeSet<String>(
					String.CASE_INSENSITIVE_ORDER);
		}
		return ruleConfigurationErrors;
	}

	/**
	 * Accepts a RuleErrorList, any Collection, a Throwable or any other object. Null input and
	 * null collection elements are skipped. RuleErrorList is tested before Collection, so if it is
	 * also a collection its unique-message list is what gets added.
	 */
	public void addRuleConfigurationError(Object error) {
		Collection<String> errors = new ArrayList<String>();

		if (error instanceof RuleErrorList) {
			errors.addAll(((RuleErrorList) error).getUniqueMessages());
		} else if (error instanceof Collection) {
			for (Object obj : ((Collection) error)) {
				if (obj != null) {
					errors.add(obj.toString());
				}
			}
		} else if (error instanceof Throwable) {
			Throwable t = (Throwable) error;
			errors.add(Util.getMessage(t));
		} else if (error != null) {
			errors.add(error.toString());
		}

		for (String msg : errors) {
			getRuleConfigurationErrors().add(msg);
		}
	}

	/**
	 * Sets whether the rule is running
	 * 
	 * @param isRunning
	 *            True if setting the rule running. False if setting the rule
	 *            not running.
	 * @return the new recursion depth, or -1 on error
	 */
	public int setRuleRunning(boolean isRunning) {
		// Works on the current context's key, which is this instance's only when this is the
		// current context. It returns -1 if anything throws, and the custom parameter is then left
		// as it was.
		int newRecursionDepth = -1;
		
		try {
			RuleContext rc = RuleContext.getCurrent();
			int currRecursionDepth = rc.getRuleRecursionDepth();
			String ruleRunningKeyName = rc.getRuleRunningKey();

			if (isRunning) {
				// For example, a depth of 0 becomes 1 on the first entry and 2 on a nested entry.
				// With no user data the depth reads as -1, so 0 is stored.
				newRecursionDepth = currRecursionDepth + 1;
				SuiteUtil.putCustomParam(ruleRunningKeyName,
						newRecursionDepth);
				if (Log.libTraceMax()) {
					Log.trace("Set rule running: " + ruleRunningKeyName
							+ ". New Recursion Level: " + newRecursionDepth);
				}
			} else {
				newRecursionDepth = currRecursionDepth - 1;
				// For example, 2 becomes 1 and is kept, while 1 becomes 0 and the parameter is
				// removed. An absent parameter reads as 0, so removing it is the same as storing
				// zero.
				if (newRecursionDepth > 0) {
					// Need to maintain the recursion level
					SuiteUtil.putCustomParam(ruleRunningKeyName,
							newRecursionDepth);
					if (Log.libTraceMax()) {
						Log.trace("Set rule not running: " + ruleRunningKeyName
								+ ". New Recursion Level: " + newRecursionDepth);
					}
				} else {
					// The recursion level is zero (initial setting) or one (rule
					// completed). Therefore it is okay to remove it now.
					SuiteUtil.removeCustomParam(ruleRunningKeyName);
					if (Log.libTraceMax()) {
						Log.trace("Set rule not running: " + ruleRunningKeyName
								+ ". Removed from custom parameters");
					}
				}
			}

		} catch (Exception e) {
			Log.exception(e);
		}
		
		return newRecursionDepth;
	}

	/**
	 * Checks to see if the rule is running
	 * 
	 * @return True if the rule is currently running
	 */
	public boolean isRuleRunning() {
		boolean retValue = false;

		// True only for a depth of 1 or more; both "no user data" (-1) and "not counted" (0) read
		// as not running.
		if (getRuleRecursionDepth() > 0) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Returns the depth of recursion of the rule
	 * 
	 * @return Returns -1 if there is no user data. Otherwise will be >= 0
	 *         (when rule is running recursion level will be > 0)
	 */
	public int getRuleRecursionDepth() {
		int retValue = -1;

		// Precondition: a context must be on the stack. The key comes from the current context,
		// not from this instance.
		RuleContext rc = RuleContext.getCurrent();
		String ruleRunningKeyName = rc.getRuleRunningKey();

		UserData ud = Util.getUserData();
		if (ud != null) {
			Integer tmp = (Integer) ud.getCustomParam(ruleRunningKeyName);
			// The parameter is stored as an Integer by setRuleRunning; an absent parameter means
			// depth 0.
			retValue = tmp != null ? tmp : 0;
		}

		return retValue;
	}

	/**
	 * Removes the current rule context from the rule context stack.
	 */
	static synchronized void discard() {
		remove();
	}

	public void addTemporaryFile(File file) {
		if (file != null) {
			getTemporaryFiles().add(file);
		}
	}

	protected Set<File> getTemporaryFiles() {
		if (temporaryFiles == null) {
			// A TreeSet orders files by path and stores each path only once.
			temporaryFiles = new TreeSet<File>();
		}
		return temporaryFiles;
	}

	/**
	 * Returns whether this rule type should invoke its rules on updates.
	 * 
	 * @return true if rules of the engine's rule type run on updates
	 */
	private boolean invokeOurRuleTypeOnUpdates() {
		boolean retValue = false;

		// Precondition: the engine must map to a non-null rule type, since switching on null
		// throws NullPointerException. INVOICEAUDIT and any type not listed never run on updates.
		RuleType ruleType = SuiteUtil.getRuleTypeForEngine(this.engine);
		switch (ruleType) {
			case ALERT:
				retValue = invokeAlertRulesOnUpdates();
				break;
	
			case VALIDATION:
				retValue = invokeValidationRulesOnUpdates();
				break;
	
			case WORKFLOW:
				retValue = invokeWorkflowRulesOnUpdates();
				break;

			case INVOICEAUDIT:
				retValue = false;
				break;
	
			default:
				break;
		}

		return retValue;
	}

	/**
	 * @return the rule running key name
	 */
	private String getRuleRunningKey() {
		
		if (ruleRunningKey == null) {
			// Built once and cached, so later calls to setRuleTag, setRuleType or
			// setRuleDatabaseId do not change it. An empty tag becomes UNINITIALIZED and a null
			// type or id becomes "null". For example, tag "X", type ALERT and id 7 give
			// "SUITE_RULE_RUNNING-X-ALERT-7".
			ruleRunningKey = ruleRunningParamPrefix + getRuleTag() + "-" + getRuleType() + "-" + getRuleDatabaseId();
		}
		return ruleRunningKey;
	}

	public static boolean debugRuleContextStack() {
		return debugRuleContextStack;
	}
	
	public static void setDebugRuleContextStack(boolean debugStack) {
		debugRuleContextStack = debugStack;
	}

	public static void dumpRuleContextStack(String msg) {
	
		// Returns early when the flag is off, so callers may invoke this without checking first.
		// The flag is static and applies to every context.
		if (!debugRuleContextStack()) {
			return;
		}
		
		System.out.println(">>> RULE CONTEXT STACK: " + msg);
		System.out.println(">>> Current RuleContext Classloader: " + RuleContext.class.getClassLoader());
		Stack<RuleContext> stack = getContextStack();
		if (stack != null) {
			int len = stack.size();
			System.out.println(">>> Stack depth: " + len);
			for (int i = len - 1; i >= 0; i--) {
				// elementAt(i) avoids the generic cast, so entries that are not RuleContext are
				// listed, marked NO, instead of throwing.
				Object obj = stack.elementAt(i);
				String isType = (obj instanceof RuleContext) ? "YES" : "NO ";
				System.out.println(">>> " + isType + " Context Stack " + i + ": " + obj);
			}
		} else {
			System.err.println("RULE CONTEXT STACK IS NULL");
		}
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}
	
	/********************************************************************
	* Get a property but if the property does not exist for the rule, do not
	* generate an exception or log the error. This is used if there is a property
	* that is intended to override some other default value from the rules engine
	* configuration
	*
	* @param propertyName
	* @return the property value, or null if the property does not exist
	*********************************************************************/
	private String getOptionalProperty(String propertyName) {
	
		String retValue = null;
		try {
			// A missing property raises RuleConfigurationError and is returned as null, which
			// callers treat as "no override".
			retValue = getPropertyMgr().getStringProperty(propertyName);
		} catch (RuleConfigurationError e) {
	
			/*
			 * Do nothing as it is expected that the property may not exist
			 */
		}
	
		return retValue;
	}

	public int getProgramId() {
		return SuiteUtil.getProgramId(this.getRuleProfile());
	}

	public String getTriggerTable() {
		return SuiteUtil.getTriggerTable(this.getRuleProfile());
	}
	
	@Override
	public String toString() {
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date ruleStart = new Date(this.ruleStartTime);
		return "RuleContext [ruleName=" + ruleName + ", ruleTag=" + ruleTag
				+ ", ruleType=" + ruleType + ", ruleDatabaseId="
				+ ruleDatabaseId + ", version=" + version
				+ ", ruleStartTime=" + sdf.format(ruleStart) + " (" + ruleStartTime 
				+ "), contextStackDepth=" + contextStackDepth
				+ ", classLoader=" + classLoader + ", ruleRunningKey="
				+ ruleRunningKey + ", abortingRecursiveInvocation="
				+ abortingRecursiveInvocation + ", isBeanShellMode="
				+ isBeanShellMode + ", profilingEnabled=" + profilingEnabled
				+ ", ruleClassName=" + ruleClassName + ", allowRuleToRecurse="
				+ allowRuleToRecurse + ", invokeAlertRulesOnUpdates="
				+ invokeAlertRulesOnUpdates
				+ ", invokeValidationRulesOnUpdates="
				+ invokeValidationRulesOnUpdates
				+ ", invokeWorkflowRulesOnUpdates="
				+ invokeWorkflowRulesOnUpdates + ", ruleConfigurationErrors="
				+ ruleConfigurationErrors + "]";
	}

	/**
	 * @return the bshInterpreter
	 */
	public Interpreter getBshInterpreter() {
		return bshInterpreter;
	}

	/**
	 * @param bshInterpreter the bshInterpreter to set
	 */
	public void setBshInterpreter(Interpreter bshInterpreter) {
		this.bshInterpreter = bshInterpreter;
	}
}
