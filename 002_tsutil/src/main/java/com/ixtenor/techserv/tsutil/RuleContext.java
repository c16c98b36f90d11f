package com.ixtenor.techserv.tsutil;

import bsh.BshClassManager;
import bsh.Interpreter;
import bsh.classpath.BshClassLoader;
import bsh.classpath.ClassManagerImpl;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.suite.SuiteUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.RequestLevelCache;

import java.io.Closeable;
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

// Rule Context uses a Stack.  It may be wise to keep new code RuleContext friendly by considering the scenarios where rules are executed recursively in a single invocation chain or executed across multiple invocation chains simultaneously.
public class RuleContext {
	
	private static final String ruleRunningParamPrefix = "SUITE_RULE_RUNNING-";

    public static final String uninitializedContextNameOrTag = "UNINITIALIZED";

	/**
	 * Keys are matched without regard to case, so "Total" and "TOTAL" refer to the same entry.
	 */
	public Map<String, Object> data = new CaseInsensitiveMap();
	private String ruleName;
    private String ruleTag;
	private RuleType ruleType;
	private Integer ruleDatabaseId;
	private String version;
	private long ruleStartTime;
	private int contextStackDepth;
	private ClassLoader classLoader;
	private String ruleRunningKey;
	private boolean abortingRecursiveInvocation;
	/**
	 * The default delimiter is "|", and any object may replace it.
	 */
	private Object listDelimiter = "|";
	private String oldLogLeader = "";
	private LogOptions logOptions = new LogOptions();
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
    private boolean isBeanShellMode;
    private boolean profilingEnabled;
    private String ruleClassName;
    private boolean allowRuleToRecurse;
    /**
     * The three invoke options default to true, so rules run on updates unless an option or
     * property turns them off.
     */
    private boolean invokeAlertRulesOnUpdates = true;
    private boolean invokeValidationRulesOnUpdates = true;
    private boolean invokeWorkflowRulesOnUpdates = true;
    private RuleErrorList ruleConfigurationErrors;

    private Set<File> temporaryFiles;
    private Collection<Closeable> objectsToClose;

    /**
     * This one flag controls stack dumps for every request's context stack.
     */
    private static boolean debugRuleContextStack = false;
	
	private Interpreter bshInterpreter;
	
	protected RuleContext(String ruleTag, 
	                      RuleType ruleType,
	                      Integer ruleDatabaseId) {
		super();
        setRuleTag(ruleTag);
        setRuleType(ruleType);
		setRuleDatabaseId(ruleDatabaseId);
		setRuleStartTime(System.currentTimeMillis());
        setRuleName(uninitializedContextNameOrTag);
		// The rule running key is built and cached from the tag, type and id set just above, so
		// those setters must run first. Changing them later leaves the key unchanged. With tag
		// "ABC", type ALERT and id 7 the key is "SUITE_RULE_RUNNING-ABC-ALERT-7". With all three
		// null it is "SUITE_RULE_RUNNING-UNINITIALIZED-null-null".
		classLoader = getClass().getClassLoader();

		// Gets the rule running key and populates field
		getRuleRunningKey();
	}
	
	public static synchronized RuleContext create(String ruleTag, 
	                                              RuleType ruleType,
	                                              Integer ruleDatabaseId) {
		if (debugRuleContextStack()) {
			dumpRuleContextStack("RuleContext.create - before adding new context");
		}
		RuleContext rc = new RuleContext(ruleTag, ruleType, ruleDatabaseId);
		Stack<RuleContext> contextStack = getContextStack();
		contextStack.push(rc);
		// The depth is 1-based, counting rc itself. removeContext compares it with the stack size
		// just before rc is popped.
		rc.contextStackDepth = contextStack.size();
		if (debugRuleContextStack()) {
			dumpRuleContextStack("RuleContext.create - after adding new context");
		}
		return rc;
	}

    /**
     * Constructs a new RuleContext with no tag, type or database id.
     * 
     * This method should only be used in situations where the calling class has
     * no knowledge about the rule tag, rule type or database id.
     */
    public static synchronized RuleContext create() {
        return RuleContext.create(null, null, null);
    }
	
	/**
	 * Walks down from the top and returns the first entry that casts to RuleContext. Entries that
	 * fail the cast are removed as they are met. Returns null if the stack is empty or no entry
	 * casts.
	 */
	public static synchronized RuleContext getCurrent() {
		RuleContext retValue = null;
		Stack<RuleContext> contextStack = getContextStack();
		ListIterator<RuleContext> it = contextStack.listIterator(contextStack.size());
		Object previous = null;
		int castErrorsSeen = 0;
		while(it.hasPrevious()) {
			try {
				previous = it.previous();
				retValue = (RuleContext)previous;
				break; // cast succeeded
			} 
			catch(ClassCastException e) {
				castErrorsSeen++;
				// Still don't know how this is happening. These messages will give some clues.
				// We will also attempt to recover from it, in case it's truly a one-time thing.
				if (previous != null) {
					String msg = "RuleContext.getCurrent failed to cast object " + previous;
					Log.systemError(msg); // if there's a problem, get some details
				}
				retValue = null;
				// The iterator removes the element just returned, so the walk continues with the
				// next one below.
				it.remove(); // get rid of it so it isn't blocking us 
			}
		}
		if (retValue != null && castErrorsSeen > 0) {
			Log.systemError("RuleContext: Recovered from ClassCastException (" + castErrorsSeen + ")...");
		}
		return retValue;
	}

    /**
     * Only the top entry is inspected, and a bad entry is left in place, unlike getCurrent. A null
     * top entry gives false.
     */
    public static synchronized boolean hasRuleContext() {
        boolean retValue = false;
        Stack<RuleContext> contextStack = getContextStack();
        ListIterator<RuleContext> it = contextStack.listIterator(contextStack.size());
        if (it.hasPrevious()) {
            Object previous = it.previous();
            if (previous != null) {
                try {
                    RuleContext rc = (RuleContext)previous;
                    retValue = true;
                } 
                catch(ClassCastException e) {
                    // previous object was not a RuleContext
                    // and it should have been, but so what?
                }
            }
        }
        return retValue;
    }

    /**
     * The top context must have a rule class name set; only ClassCastException is caught here. The
     * comparison ignores case.
     */
    public static synchronized boolean isCurrentRule(String ruleSimpleClassName) {
        boolean retValue = false;
        Stack<RuleContext> contextStack = getContextStack();
        try {
            if (!contextStack.isEmpty()) {
                RuleContext rc = contextStack.peek();
                if (rc.getRuleClassName().equalsIgnoreCase(ruleSimpleClassName)) {
                    retValue = true;
                }
            }
        }
        catch(ClassCastException cce) {
            // Something isn't implemented right here if we can't cast to a RuleContext.
        }
        return retValue;
    }
	
	/**
	 * Each request cache holds one stack under this key, created on first use. The request cache
	 * is initialised before the put if it has none yet.
	 */
	public static synchronized Stack<RuleContext> getContextStack() {
		String key = "RuleContextStack";
		Object obj = RequestLevelCache.getInstance().get(key);
		Stack<RuleContext> castObj = (Stack<RuleContext>)obj;
		if (castObj == null) {
			castObj = new Stack<RuleContext>();
			RequestLevelCache rlc = RequestLevelCache.getInstance();
			if (rlc.getMyCache() == null) {
				rlc.initMyCache();
			}
			rlc.put(key, castObj);
		}
		return castObj;
	}
	
	public static synchronized boolean isEmpty() {
		Stack<RuleContext> contextStack = getContextStack();
		return contextStack.isEmpty();
	}
	
	// This method pops the most recently added context off the stack and returns a reference to it.
	public static synchronized RuleContext remove() {
		RuleContext retValue = null;
		RuleContext rc = getCurrent();
		if (rc != null) {
			retValue = removeContext(rc);
		}
		else if (Log.libTraceMax()) {
			Log.systemError("RuleContext.remove(): RULE CONTEXT STACK IS EMPTY!");
		}
		return retValue;
	}
	
	/** Removes the context from the stack.
	 *  The stack is cleared of contexts starting with the current context until the given context
	 *  is found. If found it is then removed. This is done because we may have had a rule execute
	 *  another rule without removing its context. 
	 *  
	 * @param rc a RuleContext to be removed from the stack
	 * @return whether or not the context was successfully removed (false indicates failure). Returns false if the given context reference is null
	 */
	public static synchronized boolean remove(RuleContext rc) {
		// Returns false and logs when rc is null or no longer on this request's stack.
		RuleContext rc2 = removeContext(rc);
		if (rc2 == null) {
			Log.systemError("Unable to remove Rule Context: " + rc);
		}
		if (rc2 != null) {
			return true;
		}
		return false; // assume failure
	}

    /**
     * Pops entries until rc is found, so any contexts left above it are discarded without
     * destroy(). If rc is null or not on the stack, nothing is popped and null is returned. Only
     * this pass removes whole runs of entries.
     */
    private static synchronized RuleContext removeContext(RuleContext rc) {
        RuleContext retValue = null; // assume failure to remove
        if (debugRuleContextStack()) {
            dumpRuleContextStack("RuleContext.remove - before removing current context: " + rc);
        }
        // here's the issue:
        // If the given context does not exist in the stack, then we should not remove anything.
        // That should never happen either, but it's possible (did you call create? Have you destroyed any other contexts before getting to this point?)
        // In a case where the context isn't in the map, we should not clear the stack as this can be undesirable behavior.
        // In theory only an error while continuing a purge might leave it in a weird state.
        boolean doPurge = true; // optimistic
        Stack<RuleContext> contextStack = getContextStack();
        if (rc == null || !contextStack.contains(rc)) {
            doPurge = false; // need to prevent incorrect behavior
        }
        while (doPurge && !contextStack.isEmpty()) {
            // clear off the stack until rc is found, then remove it
            try {
                // This is the size before the pop, which equals rc's recorded depth when only
                // entries above rc were added or removed. For example, rc created at depth 2 with
                // one child left on top: the child is popped at size 3 and rc at size 2, so the
                // sizes match.
                int newSize = contextStack.size();
                Object obj = contextStack.pop();
                // RuleContext does not override equals, so this is an identity match.
                if (obj.equals(rc)) {
                    // this is when we find the thing we came here to remove
                    // verify that the stack depth matches the depth recorded when the context was created
                    int oldSize = rc.contextStackDepth;
                    if (newSize != oldSize) {
                        String msg = "RuleContext.removeContext(): New context stack depth (" + newSize + ") doesn't match original depth (" + oldSize + ").";
                        Log.systemError(msg);
                    }
                    rc.destroy(); // remove internal references
                    retValue = rc; // this is the thing we're returning, so set it
                    break;
                }
            } 
            catch(ClassCastException e) {
                // ignore?
                if (Log.libTraceMax()) {
                    // want to see it if we're debugging at high levels, though
                    Log.systemError("Ignoring ClassCastException in RuleContext.getCurrent()");
                }
            }
        }
        if (debugRuleContextStack()) {
            dumpRuleContextStack("RuleContext.remove - after removing current context: " + rc);
        }
        return retValue;
    }
	
	// this method let's methods in this class set internal references to null, letting garbage collection do its thing
	private void destroy() {
		if (logOptions != null) {
			logOptions.destroy();
			logOptions = null;
		}
	}
	
	/**
	 * Retrieve an item from the data <code>Map</code>, provided the specified key
	 * is not empty.
	 * 
	 * @param key
	 *            a <code>String</code> that identifies the object to be retrieved
	 * 
	 * @return a <code>Serializable</code>
	 */
	public Serializable get(String key) {
		// Values read here must be Serializable, or the cast throws ClassCastException. An empty
		// key returns null without touching the map.
		return (Serializable) (Util.isEmpty(key) ? null : data.get(key));
	}
	
	/**
	 * Adds an object to the data <code>Map</code>, provided the specified key
	 * is not empty.
	 * 
	 * @param key
	 *            a <code>String</code> that identifies the object
	 * @param object
	 *            an <code>Object</code> to be stored
	 * 
	 * @return the previous object that was replaced
	 */
	public Object put(String key, Object object) {
		// An empty key is ignored and null is returned, so null does not show whether a put
		// happened.
		Object retValue = null;
		if (!Util.isEmpty(key)) {
			retValue = data.put(key, object);
		}
		return retValue;
	}

	/**
	 * Removes an object from the data <code>Map</code>, provided the specified
	 * key is not empty.
	 * 
	 * @param key
	 *            a <code>String</code> that identifies the object
	 * 
	 * @return the object that was removed
	 */
	public Object remove(String key) {
		Object retValue = null;
		if (!Util.isEmpty(key)) {
			retValue = data.remove(key);
		}
		return retValue;
	}
	
	public PropertyMgr getPropertyMgr() {
		if (propMgr == null) {
			propMgr = new PropertyMgr();
		}
		return propMgr;
	}
	
	/**
	 * Only the first manager is accepted. Once getPropertyMgr has created a default, later calls
	 * are ignored.
	 */
	public void setPropertyMgr(PropertyMgr propMgr) {
		if (this.propMgr == null) {
			this.propMgr = propMgr; // constructed and populated by caller
		}
	}

	public BaseConfigurationMgr getConfigurationMgr() {
		if (configMgr == null) {
			Log.systemError("RuleContext: ConfigurationMgr requested but not set in RuleContext!");
		}
		return configMgr;
	}

	/** Sets the configMgr reference for this context.
	 *  If the value is null it logs an error because this should never happen.
	 *  Furthermore if the assignment is being changed it logs and error as well.
	 *  Please don't change the value of this field (it should remain immutable).
	 * @param configMgr
	 */
	public void setConfigurationMgr(BaseConfigurationMgr configMgr) {
		// Both conditions only log; the assignment still happens, including null or a different
		// manager.
		if (configMgr == null) {
			Log.systemError("RuleContext: ConfigurationMgr is being set to null!");
		}
		if (this.configMgr != null && this.configMgr != configMgr) {
			Log.systemError("RuleContext: ConfigurationMgr is already set and a request was made to change it");
		}
		this.configMgr = configMgr;
	}

	public RulesEngineProfile getRuleProfile() {
		return profile;
	}

	public void setRuleProfile(RulesEngineProfile newValue) {
		this.profile = newValue;
	}

	public RulesEngine getRuleEngine() {
		return engine;
	}

	public void setRuleEngine(RulesEngine newValue) {
		this.engine = newValue;
	}

	public AppLogger getLogger() {
		return logger;
	}

	public void setLogger(AppLogger newValue) {
		this.logger = newValue;
	}
	
	public BaseLogic<?> getLogicCreator() {
		return logicCreator;
	}

	/**
	 * Setting a logic creator also replaces userData and, through setUserData, dbInfo. A null
	 * creator leaves both as they were.
	 */
	public void setLogicCreator(BaseLogic<?> newValue) {
		this.logicCreator = newValue;
		if (newValue != null) {
			setUserData(newValue.getUserData()); // propagate values
		}
	}

	/**
	 * When userData is missing it is filled from the logic creator, which also refreshes dbInfo.
	 */
	public UserData getUserData() {
		UserData retValue = this.userData;
		if (retValue == null && this.logicCreator != null) {
			retValue = this.logicCreator.getUserData(); // get it in case it does lazy loading
			setUserData(retValue); // propagate values
		}
		return retValue;
	}

	/**
	 * A non-null user data overwrites dbInfo with its own. Null leaves dbInfo unchanged.
	 */
	public void setUserData(UserData newValue) {
		this.userData = newValue;
		if (newValue != null) {
			setDbInfo(this.userData.getDbInfo()); // propagate values
		}
	}

	public DatabaseInfo getDbInfo() {
		DatabaseInfo retValue = this.dbInfo;
		if (retValue == null && this.userData != null) {
			retValue = this.userData.getDbInfo(); // get it in case it does lazy loading
			setDbInfo(retValue); // propagate values
		}
		return retValue;
	}

	public void setDbInfo(DatabaseInfo newValue) {
		this.dbInfo = newValue;
	}

	public boolean isProfilingEnabled() {
		return profilingEnabled;
	}

	public void setProfilingEnabled(boolean newValue) {
		this.profilingEnabled = newValue;
	}

	public String getRuleClassName() {
	    return ruleClassName;
	}

	public void setRuleClassName(String newValue) {
	    this.ruleClassName = newValue;
	}

	/**
	 * Empty names read as "UNINITIALIZED", but toString prints the raw field.
	 */
	public String getRuleName() {
		return !Util.isEmpty(ruleName) ? ruleName : uninitializedContextNameOrTag;
	}

	public void setRuleName(String newValue) {
	    this.ruleName = newValue;
	}

    public String getRuleTag() {
		return !Util.isEmpty(ruleTag) ? ruleTag : uninitializedContextNameOrTag;
	}

    /**
     * The rule running key was fixed at construction, so a new tag does not change it.
     */
    public void setRuleTag(String newValue) {
        this.ruleTag = newValue;
    }

	public String getRuleVersion() {
	    return version;
	}

	public void setRuleVersion(String newValue) {
	    this.version = newValue;
	}

	public long getRuleStartTime() {
		return ruleStartTime;
	}

	public void setRuleStartTime(long newValue) {
	    this.ruleStartTime = newValue;
	}

    /**
     * Returns the dynamic value of the Allow Rule Recursion tracking option.
     * This value may be controlled using the Rules Engine property
     * AllowRuleRecursion. If the property is not set or has no value or is not
     * applicable to the current rule engine then the fixed value of the Allow
     * Rule Recursion option setting is returned.
     * 
     * @return a <code>boolean</code> containing the value of the Allow Rule
     *         Recursion option applicable to the currently executing Rules
     */
    public boolean allowRuleToRecurse() {
        // Rule types that are not invoked on updates never recurse, whatever the property says.
        // Otherwise a non-empty AllowRuleRecursion property takes precedence over the option
        // field.
        boolean retValue;

        if (!invokeOurRuleTypeOnUpdates()) { // rule doesn't run, no worries
            retValue = false;
        } else {
            String overrideValue = getOptionalProperty("AllowRuleRecursion");
            if (!Util.isEmpty(overrideValue)) {
                // Note: This is a BIG DEAL as it means a programmer may blindly
                // modify data and cause rules to blow up OR they can make recursion go away by setting value to F
                Log.debug("Allow Rule To Recurse value is overridden by property. Override value is: "
                        + overrideValue);
                retValue = Convert.toBoolean(overrideValue);
            } else { // just use the rule options setting
                retValue = this.allowRuleToRecurse;
            }
        }
        return retValue;
    }

	public void setAllowRuleToRecurse(boolean newValue) {
	    this.allowRuleToRecurse = newValue;
	}
    
	/**
	 * A non-empty property value wins over the field, whose default is true.
	 */
	public boolean invokeAlertRulesOnUpdates() {
		boolean retValue;
		String overrideValue = getOptionalProperty("RunAlertRulesOnUpdates");
		if (!Util.isEmpty(overrideValue)) {
			Log.debug("Run Alert Rules on Updates value is overridden by property. Override value is: "
			          + overrideValue);
			retValue = Convert.toBoolean(overrideValue);
		}
		else { // just use the rule options setting, which is checked by default
			retValue = this.invokeAlertRulesOnUpdates;
		}
		return retValue;
	}
    
	public void setInvokeAlertRulesOnUpdates(boolean newValue) {
	    this.invokeAlertRulesOnUpdates = newValue;
	}
    
	public boolean invokeValidationRulesOnUpdates() {
		boolean retValue;
		String overrideValue = getOptionalProperty("RunValidationRulesOnUpdates");
		if (!Util.isEmpty(overrideValue)) {
			Log.debug("Run Validation Rules on Updates value is overridden by property. Override value is: "
			          + overrideValue);
			retValue = Convert.toBoolean(overrideValue);
		}
		else { // just use the rule options setting, which is checked by default
			retValue = this.invokeValidationRulesOnUpdates;
		}
		return retValue;
	}
    
	public void setInvokeValidationRulesOnUpdates(boolean newValue) {
	    this.invokeValidationRulesOnUpdates = newValue;
	}
    
	public boolean invokeWorkflowRulesOnUpdates() {
		boolean retValue;
		String overrideValue = getOptionalProperty("RunWorkflowRulesOnUpdates");
		if (!Util.isEmpty(overrideValue)) {
			Log.debug("Run Workflow Rules on Updates value is overridden by property. Override value is: "
			          + overrideValue);
			retValue = Convert.toBoolean(overrideValue);
		}
		else { // just use the rule options setting, which is checked by default
			retValue = this.invokeWorkflowRulesOnUpdates;
		}
		return retValue;
	}

	public void setInvokeWorkflowRulesOnUpdates(boolean newValue) {
	    this.invokeWorkflowRulesOnUpdates = newValue;
	}

	public File getConfigFolder() {
		return configFolder;
	}

	public void setConfigFolder(File configFolder) {
		this.configFolder = configFolder;
	}

	public RuleType getRuleType() {
		return ruleType;
	}

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

	public LogOptions getLogOptions() {
		return logOptions;
	}

	public boolean abortingRecursiveInvocation() {
		return abortingRecursiveInvocation;
	}

	public void setAbortingRecursiveInvocation(boolean abortingRecursiveInvocation) {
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

	public void setLogOptions(LogOptions logOptions) {
		this.logOptions = logOptions;
	}

	public String getOldLogLeader() {
		return oldLogLeader;
	}

	public void setOldLogLeader(String oldLogLeader) {
		this.oldLogLeader = oldLogLeader;
	}

	public boolean isBeanShellMode() {
		return isBeanShellMode;
	}

	public void setBeanShellMode(boolean isBeanShellMode) {
		this.isBeanShellMode = isBeanShellMode;
	}

	public Integer getRuleDatabaseId() {
		return ruleDatabaseId;
	}

	public void setRuleDatabaseId(Integer ruleDatabaseId) {
		this.ruleDatabaseId = ruleDatabaseId;
	}

	public RuleErrorList getRuleConfigurationErrors() {
	    if (this.ruleConfigurationErrors == null) {
	        this.ruleConfigurationErrors = new RuleErrorList();
	    }
        return ruleConfigurationErrors;
	}

	/**
	 * A RuleErrorList is tested first so it contributes each unique message. A Throwable
	 * contributes its message, any other object its toString, and null adds nothing.
	 */
	public void addRuleConfigurationError(Object error) {
	    Collection<String> errors = new ArrayList<String>();
	    if (error instanceof RuleErrorList) {
	        errors.addAll(((RuleErrorList)error).getUniqueMessages());
	    } else if (error instanceof Throwable) {
	        Throwable t = (Throwable)error;
	        errors.add(Util.getMessage(t));
        } else if (error != null) {
	        errors.add(error.toString());
	    }
	    for (String msg : errors) {
            getRuleConfigurationErrors().addError(msg);
	    }
    }

	/**
	 * Increments or decrements the current rule's running counter and
	 * stores it in the custom parameters
	 * 
	 * @param isRunning
	 *            represents whether or not the rule is running
	 * 
	 * @return the new rule recursion depth
	 */
	public int setRuleRunning(boolean isRunning) {
		// This reads and updates the context on top of the request's stack, not necessarily this
		// instance, so the counter belongs to whichever rule is current. The depth is kept in a
		// custom parameter under that context's rule running key. For example, depth 1 plus one
		// stores 2; depth 1 minus one reaches 0 and removes the parameter. The method returns -1
		// when there is no current context or when any exception is caught.
		int newRecursionDepth = -1;
		try {
			RuleContext rc = RuleContext.getCurrent();
			if (rc != null) {
				int currRecursionDepth = rc.getRuleRecursionDepth();
				String ruleRunningKeyName = rc.getRuleRunningKey();
				if (isRunning) { // increment the rule running counter by 1
					newRecursionDepth = currRecursionDepth + 1;
					SuiteUtil.putCustomParam(ruleRunningKeyName, newRecursionDepth);
					if (Log.libTraceMax()) {
						Log.trace("Set rule running: " + ruleRunningKeyName
						        + ". New Recursion Level: " + newRecursionDepth);
					}
				} else { // decrement the rule running counter by 1
					newRecursionDepth = currRecursionDepth - 1;
					if (newRecursionDepth > 0) { // reset to custom param to new value
						SuiteUtil.putCustomParam(ruleRunningKeyName, newRecursionDepth);
						if (Log.libTraceMax()) {
							Log.trace("Set rule not running: " + ruleRunningKeyName
							        + ". New Recursion Level: " + newRecursionDepth);
						}
					} else { // if back to zero (0), then remove the parameter
						SuiteUtil.removeCustomParam(ruleRunningKeyName);
						if (Log.libTraceMax()) {
							Log.trace("Set rule not running: " + ruleRunningKeyName
							        + ". Removed from custom parameters");
						}
					}
				}
			}
		} catch (Exception e) {
			Log.exception(e);
		} // end try/catch block
		return newRecursionDepth;
	}

	/**
	 * Gets the rule running value for the thread and the rule and returns it
	 * 
	 * @return true if the rule is running on this thread, else false
	 */
	public boolean isRuleRunning() {
		// Negative depths, which mean no context or no user data, count as not running.
		if (getRuleRecursionDepth() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the current rule running value for the thread and the rule and returns it.  If null it returns 0 (just so the caller doesn't have to always handle null).
	 * 
	 * @return value of rule running parameter.  If value is non-zero then the rule is running on this thread.
	 */
	public int getRuleRecursionDepth() {
		// -1 means there is no current context or no user data, and 0 means the parameter is
		// absent. Both count as not running in isRuleRunning. The stored value must be an Integer,
		// or the cast throws.
		int retValue = -1;
		RuleContext rc = RuleContext.getCurrent();
		if (rc != null) {
			String ruleRunningKeyName = rc.getRuleRunningKey();
			UserData ud = Util.getUserData();
			if (ud != null) {
				Integer tmp = (Integer)ud.getCustomParam(ruleRunningKeyName);
				retValue = tmp != null ? tmp.intValue() : 0;
			}
		}
		return retValue;
	}
	
	/**
	 * Removes the current context the same way remove() does.
	 */
	static synchronized void discard() {
		remove();
	}

    /**
     * Adds a file to the list of files that must be deleted at the end of
     * execution.
     * 
     * @param file
     *            <code>File</code> to be added to the list
     */
    public void addTemporaryFile(File file) {
        if (file != null) {
            getTemporaryFiles().add(file);
        }
    }

    /**
     * Returns the set of temporary files to be deleted at the end of execution.
     * If the set is not defined, this method creates the set.
     * 
     * @return a <code>Set</code> containing all temporary files
     */
    protected Set<File> getTemporaryFiles() {
        if (this.temporaryFiles == null) {
            // A TreeSet orders files by pathname, so the same path registered twice is stored
            // once.
            this.temporaryFiles = new TreeSet<File>();
        }
        return this.temporaryFiles;
    }

    /**
     * Register an object to be closed at the end of execution.
     * 
     * @param closeable
     *            an object that implements the Closeable interface
     */
    public void registerObjectToClose(Closeable closeable) {
        if (closeable != null) {
            getObjectsToClose().add(closeable);
        }
    }

    /**
     * Returns a collection of objects to be closed at the end of execution. If
     * the collection is not defined, this method creates the set.
     * 
     * @return a <code>Collection</code>
     */
    protected Collection<Closeable> getObjectsToClose() {
        if (this.objectsToClose == null) {
            // Kept in registration order; registering the same object twice adds it twice.
            this.objectsToClose = new ArrayList<Closeable>();
        }
        return this.objectsToClose;
    }

    /**
     * Returns the dynamic value of the invocation tracking options based upon
     * the current rule type. The rule type is reported by the rule engine and
     * not the rule options. This value controls the ability of a rule to be
     * invoked due to another rule changing data.
     * 
     * @return a <code>boolean</code> containing the value of the invocation
     *         tracking option applicable to the currently executing rule type
     */
    private boolean invokeOurRuleTypeOnUpdates() {
        // INVOICEAUDIT and any type without a case give false, which also makes allowRuleToRecurse
        // false.
        boolean retValue = false;
        switch (SuiteUtil.getRuleTypeForEngine(engine)) {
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
            default: // no action taken
        }
        return retValue;
    }

	/**
	 *
	 * Returns the name of the parameter that stores the rule running status in
	 * custom parameters. If the rule running key is not yet defined, then this
	 * method will generate the key and then set it.
	 * 
	 * @return the name of the parameter in which the rule running status is
	 *         stored.
	 *         <p>
	 *         EX: SUITE_RULE_RUNNING-RULETAG-RULETYPE-DATABASEID
	 */
	private String getRuleRunningKey() {
		// Computed once; later changes to tag, type or id are not reflected.
		if (this.ruleRunningKey == null) {
			this.ruleRunningKey = new StringBuilder().append(ruleRunningParamPrefix).append(getRuleTag()).append("-").append(getRuleType())
			        .append("-").append(getRuleDatabaseId()).toString();
		}
		return this.ruleRunningKey;
	}

	public static boolean debugRuleContextStack() {
		return debugRuleContextStack;
	}

	public static void setDebugRuleContextStack(boolean debugStack) {
		debugRuleContextStack = debugStack;
	}

	public static void dumpRuleContextStack(String msg) {
		// Prints nothing unless the static flag is on, even when called directly.
		if (!debugRuleContextStack()) return;
		
		System.out.println(">>> RULE CONTEXT STACK: " + msg);
		System.out.println(">>> Current RuleContext Classloader: " + RuleContext.class.getClassLoader());
		Stack<RuleContext> stack = getContextStack();
		if (stack != null) {
			int len = stack.size();
			System.out.println(">>> Stack depth: " + len);
			// Prints from the top of the stack down; index 0 is the oldest context.
			for (int i=len-1; i>=0; i--) {
				Object obj = stack.elementAt(i);
				String isType = obj instanceof RuleContext ? "YES" : "NO ";
				System.out.println(">>> " + isType + " Context Stack " + i + ": " + obj);
			}
		}
		else {
			System.err.println("RULE CONTEXT STACK IS NULL");
		}
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}
	
	/**
	 * A RuleConfigurationError is treated as "property not set" and yields null. Calling this
	 * creates a default PropertyMgr if none exists, after which setPropertyMgr ignores its
	 * argument.
	 */
	private String getOptionalProperty(String propertyName) {
		String retValue = null;
		try {
			retValue = getPropertyMgr().getStringProperty(propertyName);
		}
		catch(RuleConfigurationError e) {
			// ignore     
		}
		return retValue;
	}

	public int getProgramId() {
		return SuiteUtil.getProgramId(getRuleProfile());
	}

	public String getTriggerTable() {
        return SuiteUtil.getTriggerTable(getRuleProfile());
	}

	public Interpreter getBshInterpreter() {
		return bshInterpreter;
	}

	public void setBshInterpreter(Interpreter bshInterpreter) {
		this.bshInterpreter = bshInterpreter;
	}

	public BshClassManager getBshClassManager() {
		// Null when no interpreter has been set.
		return getBshInterpreter() == null ? null : getBshInterpreter().getClassManager(); 
	}

	/**
	 * Null unless the interpreter uses ClassManagerImpl.
	 */
	public BshClassLoader getBshClassLoader() {
		BshClassLoader retValue = null;
		BshClassManager classMgr = getBshClassManager();
		if (classMgr instanceof ClassManagerImpl) {
			ClassManagerImpl bshClassMgr = (ClassManagerImpl)classMgr;
			retValue = (BshClassLoader)bshClassMgr.getBaseLoader();
		}
		return retValue;
	}


	@Override
	public String toString() {
	    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
	    // time is shown in the JVM default time zone.
	    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    Date ruleStart = new Date(this.ruleStartTime);
	    return "RuleContext [ruleName=" + ruleName + ", ruleTag=" + ruleTag + ", ruleType=" + ruleType + ", ruleDatabaseId="
	            + ruleDatabaseId + ", version=" + version + ", ruleStartTime=" + sdf.format(ruleStart) + " (" + ruleStartTime
	            + "), contextStackDepth=" + contextStackDepth + ", classLoader=" + classLoader + ", ruleRunningKey="
	            + ruleRunningKey + ", abortingRecursiveInvocation=" + abortingRecursiveInvocation + ", isBeanShellMode="
	            + isBeanShellMode + ", profilingEnabled=" + profilingEnabled + ", ruleClassName="
	            + ruleClassName + ", allowRuleToRecurse=" + allowRuleToRecurse + ", invokeAlertRulesOnUpdates="
	            + invokeAlertRulesOnUpdates + ", invokeValidationRulesOnUpdates=" + invokeValidationRulesOnUpdates
	            + ", invokeWorkflowRulesOnUpdates=" + invokeWorkflowRulesOnUpdates + ", ruleConfigurationErrors="
	            + ruleConfigurationErrors + "]";
	}
	

}
