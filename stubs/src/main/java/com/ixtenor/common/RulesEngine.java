/*
 * Stand-in for the suite server's com.ixtenor.common.RulesEngine: runs a rule (a BeanShell script
 * through bsh.Interpreter, or a Java RuleService class) with its profile, parameters and the
 * current record (tsutil host stand-in).
 *
 * Driving it from Java:
 *   RulesEngine engine = RulesEngine.create(profile, userData);   // WorkflowProfile -> WorkflowEngine,
 *                                                                // AlertProfile -> AlertEngine,
 *                                                                // AuditRuleProfile -> AuditRuleEngine
 *   engine.setParameters(map);                 // the rule's parameters (name -> value)
 *   engine.setNewItem(invoice); engine.setInsert(true);   // the triggering record, if any
 *   engine.setLogger(logger);                  // optional; by default a log4j logger of the engine class
 *   engine.runScript(new File("MyRule.bsi"));  // a .bsi is decrypted; or runScript(String scriptText)
 *   RulesEngine.forWorkflowRule("MyRule", "name", "value");   // the engine main runs a script in
 *
 * A script file runs in either form: statements at the top level (run as they stand), or a rule
 * class's methods (JavaToBsi), started at the rule type's entry method, e.g. execute(profile[, engine]).
 *
 * The script sees the variables ruleEngine, ruleProfile, logicCreator, userData, logger,
 * parameters, newItem, originalItem, ruleService and ruleName (the last two from the profile;
 * the script may declare its own), and the methods getRuleEngine(), getRuleProfile(),
 * getLogicCreator(), getUserData(), getLogger(), getParameters(), getNewItem(),
 * getOriginalItem(), isInsert(), isUpdate() and isDelete().
 */
package com.ixtenor.common;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import bsh.BshMethod;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.TargetError;

import com.bridgeway.api.scripting.ScriptParameter;
import com.ixtenor.alerts.AlertEngine;
import com.ixtenor.auditrules.AuditRuleEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.bsicommon.ApplicationViewServiceImpl;
import com.ixtenor.dataclasses.BeanProperties;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.AuditRuleProfile;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.util.BSICryptRC4SHA1;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.scripting.ScriptUtil;
import com.ixtenor.workflow.WorkflowEngine;

public class RulesEngine {

	/** Methods that a rule script can call, defined in the script's parent namespace. */
	private static final String HOST_METHODS =
		"getRuleEngine() { return ruleEngine; }\n"
		+ "getRuleProfile() { return ruleEngine.getRuleProfile(); }\n"
		+ "getLogicCreator() { return ruleEngine.getLogicCreator(); }\n"
		+ "getUserData() { return ruleEngine.getUserData(); }\n"
		+ "getLogger() { return ruleEngine.getLogger(); }\n"
		+ "getParameters() { return ruleEngine.getParameters(); }\n"
		+ "getNewItem() { return ruleEngine.getNewItem(); }\n"
		+ "getOriginalItem() { return ruleEngine.getOriginalItem(); }\n"
		+ "isInsert() { return ruleEngine.isInsert(); }\n"
		+ "isUpdate() { return ruleEngine.isUpdate(); }\n"
		+ "isDelete() { return ruleEngine.isDelete(); }\n";

	/** True when the engine writes its own log file (see {@link #init()}). */
	protected boolean enabled;
	/** The engine's log file name, in the session's log folder when enabled. */
	protected String logFile;
	protected AppLogger logger;
	/** Name of the system setting that turns the engine's own log file on; null for none. */
	protected String enablerPreference;
	/** The parameters of the rule being run. */
	protected Hashtable<String, Object> parameters = new Hashtable<String, Object>();

	private final LogicCreator logicCreator;
	private RulesEngineProfile ruleProfile;
	private Object newItem;
	private Object originalItem;
	private boolean insert;
	private boolean update;
	private boolean delete;
	private final List<String> errors = new ArrayList<String>();

	/**
	 * An engine working for the logic creator's session. {@link #init()} sets the log file name
	 * and enabler setting; when that setting is true, the logger also writes to the log file in
	 * the session's log folder.
	 */
	public RulesEngine(LogicCreator logicCreator) throws Exception {
		this.logicCreator = logicCreator;
		init();
		UserData ud = getUserData();
		if (enablerPreference != null && ud != null)
			enabled = isTrue(ud.getSystemSetting(enablerPreference));
		String file = null;
		if (enabled && ud != null && logFile != null)
			file = new File(DarUtil.getLogFolder(ud), logFile).getPath();
		logger = new AppLogger(ud, getClass().getName(), file);
	}

	/** An engine working for the session, with a new logic creator for it. */
	public RulesEngine(UserData userData) throws Exception {
		this(new MiscInitLogic(userData));
	}

	/**
	 * The engine for the profile's kind of rule: a WorkflowEngine, AlertEngine or
	 * AuditRuleEngine (a plain RulesEngine for any other profile), with the profile set.
	 */
	public static RulesEngine create(RulesEngineProfile profile, UserData userData) throws Exception {
		MiscInitLogic lc = new MiscInitLogic(userData);
		RulesEngine engine;
		if (profile instanceof WorkflowProfile)
			engine = new WorkflowEngine(lc);
		else if (profile instanceof AlertProfile)
			engine = new AlertEngine(lc);
		else if (profile instanceof AuditRuleProfile)
			engine = new AuditRuleEngine(lc);
		else
			engine = new RulesEngine(lc);
		engine.setRuleProfile(profile);
		return engine;
	}

	/** Sets the log file name and the enabler setting; subclasses name their own. */
	protected void init() {
		logFile = "rules.log";
		enablerPreference = "ENABLE RULES LOGGING";
	}

	/**
	 * Builds the rule's parameters: the values already given are kept; each defined parameter
	 * (ScriptParameter) not given takes its value from the stored parameter string
	 * (see {@link ScriptUtil#parseParameters(String)}), else its own value, else ""; any other
	 * stored value not given is added as well.
	 */
	@SuppressWarnings("rawtypes")
	protected void parseParameters(Collection defaultParameters, String dbParameters) throws Exception {
		if (parameters == null)
			parameters = new Hashtable<String, Object>();
		Hashtable<String, Object> stored = ScriptUtil.parseParameters(dbParameters);
		if (defaultParameters != null) {
			for (Object o : defaultParameters) {
				if (!(o instanceof ScriptParameter))
					continue;
				ScriptParameter sp = (ScriptParameter) o;
				String name = sp.getName();
				if (name == null || parameters.containsKey(name))
					continue;
				Object value = stored.get(name);
				if (value == null)
					value = sp.getValue() == null ? "" : sp.getValue();
				parameters.put(name, value);
			}
		}
		for (Map.Entry<String, Object> e : stored.entrySet()) {
			if (!parameters.containsKey(e.getKey()))
				parameters.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Runs a rule script as a workflow rule, the way the suite runs one:
	 * {@code RulesEngine <script.bsh|script.bsi> [parameter=value ...]}. The rule is named after the script.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: RulesEngine <script.bsh|script.bsi> [parameter=value ...]");
			System.exit(1);
		}
		File script = new File(args[0]);
		String[] nameValues = new String[2 * (args.length - 1)];
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			nameValues[2 * i - 2] = args[i].substring(0, eq);
			nameValues[2 * i - 1] = args[i].substring(eq + 1);
		}
		forWorkflowRule(script.getName().replaceFirst("\\.[^.]*$", ""), nameValues).runScript(script);
	}

	/**
	 * The engine of a workflow rule as {@link #main} runs one: a new session (with its view service)
	 * and a profile named after the rule, of the session's program, with the parameters (name,
	 * value, name, value...) defined, stored and given.
	 */
	public static RulesEngine forWorkflowRule(String ruleName, String... nameValues) throws Exception {
		UserData userData = new UserData();
		userData.setViewService(new ApplicationViewServiceImpl());
		WorkflowProfile profile = new WorkflowProfile();
		profile.setName(ruleName);
		profile.setWorkflowService(ruleName + ".bsi");
		profile.setProgram_id(DarUtil.getProgram_id(userData.getAppName()));
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		StringBuilder stored = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
			profile.getParameterCollection().add(nameValues[i], nameValues[i], ScriptParameter.TYPE_STRING);
			stored.append(nameValues[i]).append('=').append(nameValues[i + 1]).append(';');
		}
		profile.setParameters(stored.toString());
		RulesEngine engine = create(profile, userData);
		engine.setParameters(params);
		return engine;
	}

	// ---- what the rule and the library read ----

	public LogicCreator getLogicCreator() {
		return logicCreator;
	}

	public UserData getUserData() {
		return logicCreator == null ? null : logicCreator.getUserData();
	}

	public AppLogger getLogger() {
		return logger;
	}

	public void setLogger(AppLogger logger) {
		this.logger = logger;
	}

	/** The file the engine's logger writes to, or null when it writes to log4j only. */
	public String getLogFile() {
		return logger == null ? null : logger.getLogFile();
	}

	public RulesEngineProfile getRuleProfile() {
		return ruleProfile;
	}

	public void setRuleProfile(RulesEngineProfile ruleProfile) {
		this.ruleProfile = ruleProfile;
	}

	public Hashtable<String, Object> getParameters() {
		return parameters;
	}

	/** Sets the rule's parameters (null values are left out). */
	public void setParameters(Map<String, ?> values) {
		parameters = new Hashtable<String, Object>();
		if (values != null) {
			for (Map.Entry<String, ?> e : values.entrySet()) {
				if (e.getKey() != null && e.getValue() != null)
					parameters.put(e.getKey(), e.getValue());
			}
		}
	}

	public Object getNewItem() {
		return newItem;
	}

	public void setNewItem(Object newItem) {
		this.newItem = newItem;
	}

	public Object getOriginalItem() {
		return originalItem;
	}

	public void setOriginalItem(Object originalItem) {
		this.originalItem = originalItem;
	}

	public boolean isInsert() {
		return insert;
	}

	/** Marks the run as triggered by an insert (clearing update and delete). */
	public void setInsert(boolean insert) {
		this.insert = insert;
		if (insert) {
			update = false;
			delete = false;
		}
	}

	public boolean isUpdate() {
		return update;
	}

	/** Marks the run as triggered by an update (clearing insert and delete). */
	public void setUpdate(boolean update) {
		this.update = update;
		if (update) {
			insert = false;
			delete = false;
		}
	}

	public boolean isDelete() {
		return delete;
	}

	/** Marks the run as triggered by a delete (clearing insert and update). */
	public void setDelete(boolean delete) {
		this.delete = delete;
		if (delete) {
			insert = false;
			update = false;
		}
	}

	/** Adds a validation error for the record; a validation rule's errors stop the save. */
	public void addError(String error) {
		errors.add(error);
	}

	/** The errors the rule added, in order. */
	public List<String> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	// ---- running rules ----

	/** The key phrase of rule script files (.bsi), either strength. */
	public static final String ruleScriptKeyPhrase = "<ENCRYPTION_KEY>";

	/**
	 * Runs the rule script in the file as the suite runs a rule: a .bsi file is decrypted with the
	 * rule script key (see {@link #readScript}); after the script, its entry method is called when
	 * it defines one (see {@link #runScript(Reader, String, boolean)}).
	 */
	public Object runScript(File script) throws Exception {
		return runScript(new StringReader(readScript(script, ruleScriptKeyPhrase)), script.getPath(), true);
	}

	/** Runs the BeanShell rule script text (no entry method is called). */
	public Object runScript(String script) throws Exception {
		return runScript(new StringReader(script), "rule script", false);
	}

	/** The text of a rule script file; a .bsi file is decrypted with the key phrase (either strength). */
	public static String readScript(File script, String keyPhrase) throws Exception {
		String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		return script.getName().toLowerCase().endsWith(".bsi") ? BSICryptRC4SHA1.DecryptString(text, keyPhrase) : text;
	}

	/**
	 * Evaluates the script in a namespace whose parent holds the host variables and methods. With callEntry, a script written as a rule class
	 * (its methods, see JavaToBsi) is then started at the entry method of the profile's rule type,
	 * execute (workflow), createAlerts (alert) or validate (validation), with the profile, and the
	 * engine where the method takes it; its result is returned. A script written at the top level
	 * defines no such method and gives the value of its last statement.
	 * An exception thrown by the script's code comes out as itself; a script error
	 * (syntax, undefined name...) as bsh.EvalError.
	 */
	private Object runScript(Reader script, String sourceName, boolean callEntry) throws Exception {
		Interpreter bsh = new Interpreter();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
			bsh.setClassLoader(cl);
		bsh.set("ruleEngine", this);
		bsh.set("ruleProfile", ruleProfile);
		bsh.set("logicCreator", logicCreator);
		bsh.set("userData", getUserData());
		bsh.set("logger", logger);
		bsh.set("parameters", parameters);
		bsh.set("newItem", newItem);
		bsh.set("originalItem", originalItem);
		bsh.set("ruleService", ruleService());
		bsh.set("ruleName", ruleProfile == null ? null : ruleProfile.getName());
		bsh.eval(HOST_METHODS);
		NameSpace ruleNameSpace = new NameSpace(bsh.getNameSpace(), "rule");
		try {
			Object result = bsh.eval(script, ruleNameSpace, sourceName);
			String entry = ruleProfile instanceof WorkflowProfile ? "execute"
				: ruleProfile instanceof AlertProfile ? "createAlerts"
				: ruleProfile instanceof AuditRuleProfile ? "validate" : null;
			if (callEntry && entry != null) {
				for (BshMethod m : ruleNameSpace.getMethods()) {
					int n = m.getParameterNames().length;
					if (m.getName().equals(entry) && (n == 1 || n == 2))
						return bsh.eval(entry + (n == 1 ? "(ruleProfile);" : "(ruleProfile, ruleEngine);"), ruleNameSpace);
				}
			}
			return result;
		} catch (TargetError e) {
			Throwable t = e.getTarget();
			if (t instanceof Exception)
				throw (Exception) t;
			if (t instanceof Error)
				throw (Error) t;
			throw e;
		}
	}

	/**
	 * Runs a rule service: a name ending in ".bsi" is a script in the rule script folder (or a
	 * path to one); any other name is a RuleService class, created and executed with this engine.
	 */
	protected Object runService(String service) throws Exception {
		if (service == null || service.trim().isEmpty())
			throw new IllegalArgumentException("The rule has no service");
		if (service.toLowerCase().endsWith(".bsi")) {
			File script = new File(service);
			if (!script.isAbsolute()) {
				String folder = ScriptUtil.getScriptFolder(getUserData(), "");
				if (folder != null)
					script = new File(folder, service);
			}
			return runScript(script);
		}
		Class<?> c = Class.forName(service, true, getClass().getClassLoader());
		Object rule = c.getDeclaredConstructor().newInstance();
		if (!(rule instanceof RuleService))
			throw new IllegalArgumentException(service + " is not a " + RuleService.class.getName());
		((RuleService) rule).execute(this);
		return null;
	}

	/** The service (script or class name) of the profile, or null. */
	private String ruleService() {
		if (ruleProfile instanceof WorkflowProfile)
			return ((WorkflowProfile) ruleProfile).getWorkflowService();
		if (ruleProfile instanceof AlertProfile)
			return ((AlertProfile) ruleProfile).getAlertService();
		if (ruleProfile instanceof AuditRuleProfile)
			return ((AuditRuleProfile) ruleProfile).getAuditRuleService();
		return null;
	}

	/**
	 * Reads the row of the table whose key column equals the key into a new bean of the class
	 * (each column with a bean property of the same name, in any case, is set), or null.
	 */
	protected static <T> T loadRow(UserData ud, Class<T> beanClass, String table, String keyColumn, Object key)
			throws Exception {
		try (Connection con = DarUtil.getConnectionFromCommonPool(ud);
				PreparedStatement ps = con.prepareStatement(
					"SELECT * FROM " + table + " WHERE " + keyColumn + " = ?")) {
			ps.setObject(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? toBean(rs, beanClass) : null;
			}
		}
	}

	/** The current row as a new bean of the class (see {@link #loadRow}). */
	protected static <T> T toBean(ResultSet rs, Class<T> beanClass) throws Exception {
		T bean = beanClass.getDeclaredConstructor().newInstance();
		BeanProperties props = BeanProperties.of(beanClass);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String p = props.canonical(md.getColumnLabel(i));
			if (p != null && props.setter(p) != null)
				props.set(bean, p, rs.getObject(i));
		}
		return bean;
	}

	private static boolean isTrue(String s) {
		if (s == null)
			return false;
		s = s.trim();
		return s.equalsIgnoreCase("T") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y")
			|| s.equalsIgnoreCase("yes") || s.equals("1");
	}
}
