package com.ixtenor.techserv.tsutil.devtools;

import com.bridgeway.jdbc.ConnectionKeeper;
import com.bridgeway.lobby.ILobbyDataProvider;
import com.bridgeway.suite.search.fulltext.api.IJdbcDataSourceProvider;
import com.bridgeway.utilities.ServiceLocator;
import com.bridgeway.utilities.SysInfo;
import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.suite.PreferenceServiceImpl;
import com.ixtenor.common.suite.SystemSettingServiceImpl;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.bsicommon.ApplicationViewServiceImpl;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.DeleteLogic;
import com.ixtenor.datalogic.ListLogic;
import com.ixtenor.datalogic.UpdateLogic;
import com.ixtenor.datalogic.ViewLogic;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.datalogic.invoice.ebilling.InvoiceNotification;
import com.ixtenor.datalogic.userfield.UserFieldView;
import com.ixtenor.elobby.LobbyDataProvider;
import com.ixtenor.security.bsicommon.ApplicationSecurityServiceImpl;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseFileParser;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.JdbcDataSourceProviderImpl;
import com.ixtenor.util.RequestLevelCache;
import com.ixtenor.util.scripting.ScriptUtil;
import com.ixtenor.workflow.WorkflowEngine;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.LogManager;

/**
 * {@link WorkflowExec} executes a scheduled workflow rule specified 
 * on the command line.<br><br>
 * 
 * It provides an environment in which the rule can be 
 * executed <b>outside</b> the context of the Suite application. 
 * The rule is looked up by any substring occurring in the service 
 * name of a scheduled WorkflowProfile.<br><br>
 * 
 * For Java rules the workflow class must be available on the classpath, 
 * e.g. by adding the client project to the WorkflowExec Debug Configuration 
 * (User Entries) in Eclipse.
 */
public class WorkflowExec {
	
	/**
	 * {@value} - Program name for reference in logs and debugging
	 */
	private static final String progName = "WorkflowExec";

	/**
	 * {@value} - Virtual system user name
	 */
	private static final String systemUserName = "system";

	/**
	 * {@value} - Virtual system user id
	 */
	private static final Integer systemUserId = 1;
	
	/**
	 * {@value} - Program name for reference in logs and debugging
	 */
	private static final String appName = "WorkflowExec";

	/**
	 * {@value} - App version displayed in console messages
	 */
	private static final String appVersion = "1.5";
	
	/**
	 * The single BSI WorkflowEngine object. Creation is delayed until 
	 * the {@link UserData} object is set up. See {@link WorkflowExec#getEngine()}
	 */
	private static WorkflowEngine engine;

	/**
	 * Direct database access
	 */
	static class Db {

		static Collection dataCollection (ListLogic list) {
			Collection retValue = null;
			// Returns null, never an empty collection, when the list, its data capsule or its data
			// collection is missing.
			if ((list != null) && (list.getDataCapsule() != null) && (list.getDataCapsule().getDataColl() != null)) {
				retValue = list.getDataCapsule().getDataColl();
			}//end if
			return retValue;
		}//end method


		/**
		 * Retrieve scheduled workflow rule whose service property contains the specified substring.<br>
		 * An Exception will be thrown if no rule or more than one rule is found containing the specified substring.
		 * @param dbi The database connection in use
		 * @param ruleName A substring of a property of a scheduled workflow rule (Service property)
		 * @return The WorkflowProfile object retrieved
		 * @throws Exception from Sql.select or if not exactly one rule matches
		 */
		public static WorkflowProfile retrieveWorkflowProfile(DatabaseInfo dbi, String ruleName) throws Exception {
			WorkflowProfile retValue = null;
			
			final String _methodName = "retrieveWorkflowProfile"; 
			Log.beginTrace(_methodName);
			
			try {

				// The pattern is '%' + ruleName + '%', so any '%' or '_' in ruleName also acts as
				// a LIKE wildcard. The query matches only profiles with isScheduled = 'T'.
				String sql =
						"select :COLNAMES: " +
								"from :TQ:WorkflowProfile " + 
								"where (isScheduled = 'T') " + 
								"and (workflowService like ?)";
				Object[] params = { 
						new StringBuilder("%").append(ruleName).append("%").toString()
				};
				// These columns supply every profile field that main reads: id, name, isScript,
				// program_id, workflowService and parameters.
				String[] colNames = {"workflowProfile_id", "name", "isScript", "program_id", "workflowService", "parameters"};
				Collection coll = Sql.select(dbi, sql, params, colNames, WorkflowProfile.class);
				// Exactly one scheduled profile must match. Zero matches or several matches both
				// throw, so this method never returns null.
				if (coll.size() < 1) {
					throw new Exception (new StringBuilder("The WorkflowProfile table does not contain a scheduled workflow rule with a service name containing \"")
						.append(ruleName).append("\"").toString());
				} else if (coll.size() > 1) {
					throw new Exception (new StringBuilder("The WorkflowProfile table contains more than one scheduled workflow rule with a service name containing \"")
						.append(ruleName).append("\"").toString());
				} else {
					retValue = (WorkflowProfile)coll.iterator().next();
				}//end if

			} finally {
				Log.endTrace(_methodName);
			}//end try
			
			return retValue;
		}//end method


		/**
		 * Initialize BaseLogic class object instance and set essential attributes 
		 * using default values for all of these.
		 * @param logicClass - logic class to initialize (ListLogic, UpdateLogic etc)
		 * @return An initialized BaseLogic subclass instance
		 * @throws Exception
		 */
		public static BaseLogic initLogicClass (Class logicClass) throws Exception {
			// null if the logicClass is null
			BaseLogic retValue = null;

			// getLogicCreator returns null until main has created the engine, so this may only be
			// called once the engine exists.
			if (logicClass != null) {
				retValue = getLogicCreator().initLogicClass(logicClass, true);

				retValue.setRuleType(null);
				retValue.setDatasetIgnoreCustomizeData(true);
				// View logic needs no extra settings. List logic skips the total count and drops
				// the customizationType input. Other unexpected types are logged but still
				// returned.
				if ( (retValue instanceof ViewLogic) || (retValue instanceof UserFieldView) ){
					//no need to customize 
				} else if (retValue instanceof ListLogic) {
					ListLogic list = (ListLogic) retValue;
					//prevent the count from being made
					list.setNeedTotalCount(false); 
					list.setOverrideBaseSelFields(true);
					//remove customizationType parameter since it is not needed
					list.getInputParameters().remove("customizationType");
				} else if ( (retValue instanceof UpdateLogic) || (retValue instanceof DeleteLogic)) {
					//nothing to do with these for now
				} else {
					Log.error(new StringBuilder("Unexpected BaseLogic type: ").append(retValue.getClass().getName()).toString());
				}//end if
			}//end if

			return retValue;
		}//end method
		
	}//end class

	/**
	 * Get WorkflowEngine instance created after the {@link UserData} object has been set up.
	 * @return The WorkflowEngine object, or null if not yet created
	 */
	private static WorkflowEngine getEngine() {
		return engine;
	}//end method
	
	/**
	 * Return the logger of the workflow engine.
	 * 
	 * @return AppLogger - The engine's logger object, or null if there is no engine yet
	 */
	public static AppLogger getLogger () {
		return (getEngine() == null)? null : getEngine().getLogger();
	}//end method

	/**
	 * Create an instance of the specified BaseLogic subclass type and return it
	 * @param aLogicClass - The BaseLogic class to use
	 * @param userData - with valid DbInfo
	 * @return an initialized logic object that can be executed, once its input parameters are set
	 * @throws Exception
	 */
	private static BaseLogic createLogicClass (Class aLogicClass, UserData userData) throws Exception {
		Class pTypes[] = new Class[] { UserData.class };
		// The logic class needs a public constructor taking only UserData. Otherwise
		// getConstructor throws NoSuchMethodException.
		Constructor  lConstructor = aLogicClass.getConstructor(pTypes);
		Object arglist[] = new Object[] { userData };
		BaseLogic logicObject = (BaseLogic)lConstructor.newInstance(arglist);
		return logicObject;
	}//end method

	/**
	 * @return the instance of the LogicCreator, or null if there is no engine yet
	 */
	public static LogicCreator getLogicCreator() {
		return (getEngine() == null)? null : getEngine().getLogicCreator();
	}//end method
	
	/**
	 * App options
	 */
	private static class Options {
		
		public String deployPath;
		public String dbName, ruleName, userName;
		public boolean verbose;
		/**
		 * Map containing parameters
		 */
		public Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}//end class
	
	/**
	 * Display command line arguments for running WorkflowExec
	 */
	private static void usage() {
		Log.info("Usage: WorkflowExec -deployPath <path> -ruleName <name> -dbName <dbId> [-user <userName>] [-verbose]");
		Log.info("Arguments: ");
		Log.info("          -deployPath <path> Path to the Suite webapp deployment directory");
		Log.info("          -ruleName <name>   Specify the service name of the rule to be executed (can be substring)");
		Log.info("          -dbName <dbId>     Specify the name (id) of the database to use"); 
		Log.info("          -user <userName>   Specify a username to rule the rule as (defaults to SYSTEM)");
		Log.info("          -param tag=value   Specify a value for a rule parameter"); 
		Log.info("          -verbose           Outputs additional information"); 
	}//end method
	
	/**
	 * Parse command line args set them in Options instance values
	 * @param args command line args array
	 * @return a new instance of Options with valid arguments set
	 * @throws RuleError if invalid or missing arguments on the command line
	 */
	private static Options parseArgs (String[] args) throws RuleError {
		Options retValue = new Options();
		
		ArrayList<String> errors = new ArrayList<String>();

		if (!Util.isEmpty(args)) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i]; 

				if (arg.equalsIgnoreCase("-deployPath")) {
					// A flag at the end of args leaves its value null. The checks below then
					// report it as not set.
					retValue.deployPath = getArg(args, ++i);
					if (!Util.isEmpty(retValue.deployPath)) {
						String deployPath = retValue.deployPath;
						// A separator is appended to every non-empty deploy path.
						retValue.deployPath = new StringBuilder(deployPath).append(File.separator).toString();
					}//end if
				} else if (arg.equalsIgnoreCase("-dbName")) {
					retValue.dbName = getArg(args, ++i);
				} else if (arg.equalsIgnoreCase("-ruleName")) {
					retValue.ruleName = getArg(args, ++i);
				} else if (arg.equalsIgnoreCase("-user")) {
					retValue.userName = getArg(args, ++i);
				} else if (arg.equalsIgnoreCase("-verbose")) {
					retValue.verbose = true;
				} else if (arg.equalsIgnoreCase("-param")) {
					// When "-param" is the last argument, getArg returns null and nothing is
					// stored.
					String value = getArg(args, ++i);
					if (value != null) {
						// "tag=" and "tag" both store an empty value. The split stops at the first
						// '=', so any further '=' stays part of the value.
						String[] parts = value.split("=", 2);
						if ((parts != null) && (parts.length > 0)) {
							String paramName = parts[0];
							String paramValue = "";
							if (parts.length > 1) {
								paramValue = parts[1];
							}//end if
							retValue.parameters.put(paramName, paramValue);
						}//end if
					}//end if
				} else {
					// Unrecognized arguments are collected rather than thrown at once, so all
					// problems are reported together with the usage text.
					errors.add(new StringBuilder("Unrecognized command line argument: ").append(arg).toString());
				}//end if
			}//end for
		}//end if

		// errors are noted for both empty args or missing arguments within arg list below
		if (Util.isEmpty(retValue.deployPath)) {
			errors.add("Deployment path not set on command line");
		} else {
			boolean dirFound = true;
			File dir = new File(retValue.deployPath);
			// If the path is not a directory, one fallback is tried: every "tmp0" in the path is
			// replaced by "tmp1". When that directory exists, it replaces deployPath.
			if (!dir.isDirectory()) {
				/*
				 * If the path contains a tmp0 folder and can't be located,
				 * try the same path but with a tmp1 folder instead of tmp0 folder.
				 */
				if (dir.getPath().contains("tmp0")) {
					String tmp1Path = dir.getPath().replace("tmp0", "tmp1");
					File dir1 = new File(tmp1Path);
					if (dir1.isDirectory()) {
						retValue.deployPath = tmp1Path;
					} else {
						dirFound = false;
					}//end if
				} else {
					//no tmp0 in the deployment path
					dirFound = false;
				}//end if
			}//end if
			
			if (!dirFound) {
				errors.add(new StringBuilder("Deployment path is not an existing directory: ").append(dir).toString());
			}//end if
		}//end if
		
		if (Util.isEmpty(retValue.dbName)) {
			errors.add("Database name not set on command line");
		}//end if

		if (Util.isEmpty(retValue.ruleName)) {
			errors.add("Rule service name not set on command line");
		}//end if
		
		// userName is optional and defaults to "SYSTEM". deployPath, dbName and ruleName are
		// required.
		if (Util.isEmpty(retValue.userName)) {
			retValue.userName = "SYSTEM";
		}//end if

		if (!errors.isEmpty()) {
			//there were problems - output errors then usage and then throw RuleError exception
			for (String msg : errors) {
				Log.error(msg);
			}//end for
			usage ();
			throw new RuleError("Invalid or missing arguments");
		}//end if
		
		return retValue;
	}//end method

	/**
	 * If arg found for index, trim and remove quotes. If no arg found return null
	 * @param args The command line args (Java array)
	 * @param i The index of the argument value
	 */
	private static String getArg (String[] args, int i) {
		
		String retValue = null;
		
		if ((args != null) && (args.length > i)) {
			// Every double quote is removed, not just surrounding ones, and then the value is
			// trimmed. An index past the end returns null.
			retValue = args[i].replaceAll("\"", "").trim();
		}//end if
		
		return retValue;
	}//end method

	
	/**
	 * Override WorkflowEngine to make enablerPreference set 
	 * to null even if it has been defined in the Suite Administration
	 */
	public static class MyWorkflowEngine extends WorkflowEngine {
		
		/**
		 * App Options (command line args)
		 */
		private Options opts;
		
		public MyWorkflowEngine (LogicCreator logicCreator, Options opts) throws Exception {
			//c'tor for class with initialized logic creator
			super(logicCreator);
			this.opts = opts;
			
			//only logger needed
			enabled = true;
			if (enabled) {
				// The log file name gets the app name as a prefix and the log folder as a
				// directory. For example, app "X" and "wf.log" give "<logFolder>/X_wf.log". The
				// prefix is added before the folder, so the folder name is not prefixed.
				logFile= logicCreator.getUserData().getAppName()+"_"+logFile;
				logFile = DarUtil.getLogFolder(logicCreator.getUserData())+"/"+logFile;
				logger=new AppLogger(logicCreator.getUserData(),WorkflowEngine.class.getName(),logFile);
			}//end if
			
		}//end constructor
		
		/**
		 * The enabler preference is cleared after super.init, whatever the Suite Administration
		 * defines for it.
		 */
		@Override
		protected void init () {
			super.init();
			//and also set null, regardless
			enablerPreference = null; 
		}//end method
		
		@Override
		protected void parseParameters (Collection defaultParameters, String dbParameters) throws Exception {
			// The profile and default parameters are parsed first, so command line values applied
			// below take precedence over them.
			super.parseParameters(defaultParameters, dbParameters);
			// opts.parameters uses case-insensitive keys, so "-param A=1 -param a=2" leaves the
			// key "A" with value "2". A tag overrides a value only when the rule's parsed
			// parameters already hold it; any other tag is logged and dropped.
			for (Map.Entry entry : opts.parameters.entrySet()) {
				String paramTag = (String) entry.getKey();
				String paramValue = (String) entry.getValue();
				if (parameters.containsKey(paramTag)) {
					parameters.put(paramTag, paramValue);
				} else {
					Log.info(new StringBuilder("Parameter \"")
						.append(paramTag)
						.append("\" not defined for rule. Ignored.")
						.toString());
				}//end if
			}//end for
		}//end method

	}//end class

	
	/**
	 * 
	 * This is the main method executed by java when this class is run.<br>
	 * <br>
	 * Usage: WorkflowExec -deployPath <path> -ruleName <name> -dbName <dbId> [-user <userName>] [-verbose]<br>
	 * Arguments: <br>
	 * -deployPath <path> Path to the Suite webapp deployment directory<br>
	 * -ruleName <name>   Specify the service name of the rule to be executed (can be substring)<br>
	 * -dbName <dbId>     Specify the name (id) of the database to use<br>
	 * -user <userName>   Specify a username to rule the rule as (defaults to SYSTEM) (not implemented yet)<br>
	 * -param tag=value   Specify a value for a rule parameter<br>
	 * -verbose           Outputs additional information<br>
	 * <br>
	 * @param args specified in {@link WorkflowExec#usage}
	 */
	public static void main(String[] args) {
		
		boolean isSuccess = false; //set to true when the rule has been executed without exception
		
		try {
			RuleContext rc = RuleContext.create();
			// progName is pushed onto the rule call stack so that rule code sees it as its caller.
			rc.getRuleCallStack().push(progName);
			rc.setProfilingEnabled(true);
			
			//set log options and leader
			Set<String> options = new HashSet<String>();
			options.add("logToConsole");
			// Console output shows only the message text, with the log leader set below.
			options.add("ConsoleMessageFormat=%m%n");
			Log.setLogOptions(options);
			String logLeader = new StringBuilder(">>>> ")
				.append(progName)
				.append(" ").append(appVersion)
				.append(" - ").toString();
			Log.setLogLeader(logLeader);
			
			// parse command line arguments		
			Options opts = parseArgs(args);
			Log.info(new StringBuilder("Executing ")
				.append(opts.ruleName)
				.append(" using database ")
				.append(opts.dbName)
				.append(" and user ").append(opts.userName).toString());
			
			// Before anything more, initialize SysInfo
			SysInfo.getInstance(opts.deployPath);
			
			// get database information
			if (opts.verbose) {
				Log.info(new StringBuilder("Validating database: ").append(opts.dbName).toString());
			}//end if
			DatabaseInfo dbi = getDatabaseInfo(opts.dbName);
			if (dbi != null) {
				rc.setDbInfo(dbi);
				if (opts.verbose) {
					Log.info(new StringBuilder("Database id validated: ").append(opts.dbName).toString());
				}//end if
				
				// retrieve workflow profile; required for retrieving logic object to execute
				if (opts.verbose) {
					Log.info("Retrieving rule profile...");
				}//end if
				WorkflowProfile profile = Db.retrieveWorkflowProfile(dbi, opts.ruleName);
				if (profile != null) {
					Log.info(new StringBuilder("Found workflow rule: \"")
						.append(profile.getName())
						.append("\", Service: ")
						.append(profile.getWorkflowService())
						.toString());
					// Any isScript value other than "F", in any case, is treated as a script.
					if (!profile.getIsScript().equalsIgnoreCase("F")) {
						Log.info("WARNING: The workflow profile is marked as being for a script. BSH Script version will be run, not Java");
						Log.info("WARNING: THE RULE WILL USE CLASSES FROM JAR FILES, NOT THE ECLIPSE WORKSPACE!!");
					}//end if
					String service = profile.getWorkflowService();
					if (service.toLowerCase().endsWith(".bsi")) {
						Log.info("WARNING: The workflow service is a BSI file, not a Java class. BSH Script version will be run, not Java");
						Log.info("WARNING: THE RULE WILL USE CLASSES FROM JAR FILES, NOT THE ECLIPSE WORKSPACE!!");
					} else {
						// Loading the class here makes a missing Java rule fail before any
						// database or engine setup starts. Services ending in ".bsi" skip this
						// check.
						try {
							Class.forName(service);
						} catch (ClassNotFoundException e) {
							String msg = new StringBuilder("THE WORKFLOW CLASS (")
								.append(service)
								.append(") CANNOT BE FOUND!")
								.append("\nMake sure you have added the client project to the WorkflowExec Debug Configuration (User Entries) in Eclipse.")
								.toString();
							throw new Exception(msg);
						}//end try
					}//end if					
					
					//get app name to be assigned to userData
					String pgmName = DarUtil.getProgramName(profile.getProgram_id());

					// initialize UserData object with database info and app name
					UserData userData = new UserData();
					userData.setDbInfo(dbi);
					userData.setAppName(pgmName);
					userData.setUserAgent("none");
					userData.setIpAddress("localhost");

					// virtual system user
					userData.setUserFullName(systemUserName);
					userData.setLoginName(systemUserName);
					userData.setUserID(systemUserId);
					
					if (opts.verbose) {
						Log.info("Initializing rule environment...");
					}//end if
					
					// create the MiscInitLogic logic creator object; needed to initialize the Logic object to be executed
					MiscInitLogic lc = (MiscInitLogic)createLogicClass(MiscInitLogic.class, userData);
					if (lc != null) {
						lc.setUserData(userData);
						lc.setSystemOp(true);

						userData.setSecurityService(new ApplicationSecurityServiceImpl());
						userData.setSystemSettingService(new SystemSettingServiceImpl());
						userData.setPreferenceService(new PreferenceServiceImpl());
						userData.setViewService(new ApplicationViewServiceImpl());

						if (opts.verbose) {
							Log.info("Initializing caches...");
						}//end if
						
						// Initialize the system setting and security caches
						userData.initSystemSettingCache(lc);
						userData.initSecurityCache(lc);
						
						// Initialize the logic creator with basic input parameters and execute the logic.
						Hashtable params = lc.getEssentialInputParams();
						lc.setInputParameters(params);
						params.put("applicationName", pgmName);

						// The logs folder is put in the request cache before lc.execute, so it is
						// available while that logic runs.
						RequestLevelCache.getInstance().put("logsFolder", DarUtil.getLogFolder(userData));
						lc.execute();  

						serviceLocatorInit();

						// This check comes after lc.execute has initialized the system settings,
						// and it stops the run before an engine is built.
						String setting =  userData.getSystemSetting("ENABLE WORKFLOW MODULE");
						if (!Convert.toBoolean(setting)) {
							String msg = "THE WORKFLOW RULES ARE NOT ENABLED. ENABLE THEM IN SUITE MANAGER AND TRY AGAIN!";
							throw new Exception(msg);
						}//end if

						// The engine is built only after UserData is filled, the caches are
						// loaded, the MiscInitLogic has executed and the service locator is
						// registered. Until this line, getEngine, getLogger and getLogicCreator
						// all return null.
						engine = new MyWorkflowEngine(lc, opts);

						if (opts.verbose) {
							Log.info("Processing rule parameters...");
						}//end if
						
						//parse the profile's parameters into a parameters collection
						Hashtable ruleParams = ScriptUtil.parseParameters(profile.getParameters());

						Integer profileId = profile.getWorkflowProfile_id();
						
						if (opts.verbose) {
							Log.info("Executing rule...");
						}//end if
						
						// Finally, execute the rule
				        engine.execute(profileId, ruleParams);
				        
				        // isSuccess is set only after engine.execute returns normally. Every early
				        // exit, whether an error branch or an exception, reports failure in the
				        // finally block.
				        isSuccess = true;
					} else {
						Log.error("Unable to create logic creator");
					}//end if
					
				} else {
					Log.error(
							new StringBuilder("Unable to locate rule profile for rule: ")
							.append(opts.ruleName).toString());
				}//end if
			} else {
				Log.error(
						new StringBuilder("Unable to load information for database: ")
						.append(opts.dbName).toString());
			}//end if
			
		} catch (Throwable e) {
			Log.exception(e);
		} finally {
			if (isSuccess) {
				Log.info("Rule execution completed");
			} else {
				Log.error("Rule execution unsuccessful");
			}//end if
			
			// this will clear and shutdown file logging
			LogManager.shutdown();

			File quartzLog = new File ("quartz.log");
			if (quartzLog.exists()) {
				boolean isDeleted = quartzLog.delete();
				if (!isDeleted) {
					quartzLog.deleteOnExit();
				}//end if
			}//end if
		}//end try
		
	}//end method
	
	/**
	 * Retrieve information about database
	 * @param dbName - name (id) of the database
	 * @return database information or null 
	 */
	private static DatabaseInfo getDatabaseInfo (String dbName) {
		DatabaseInfo retValue = null;

		final String _methodName = "getDatabaseInfo"; 
		Log.beginTrace(_methodName);

		DatabaseFileParser dbfp = null;
		try {
			// An empty name or an unknown database both land in the catch, which lists the defined
			// database numbers and returns null.
			Util.check(dbName, "Database Name");
			dbfp = DatabaseFileParser.getInstance();
			retValue = dbfp.getDBAtIndex(dbName);
		} catch (Exception e) {
			Log.error(new StringBuilder("Database not found: ").append(dbName).toString());
			if (dbfp != null) {
				Collection dbList = dbfp.getDBCollection();
				if (!Util.isEmpty(dbList)) {
					Log.error("Defined databases:");
					for (Object obj : dbList) {
						DatabaseInfo info = (DatabaseInfo)obj;
						Log.error(info.getDbNum());
					}//end for
				} else {
					Log.error("There are no databases defined.");
				}//end if
			}//end if
		} finally {
			// The trace ends with the result, which is null on failure.
			Log.endTrace(retValue);
		}//end try

		return retValue;
	}//end method

	/**
	 * Initialize service locator: register ILobbyDataProvider and
	 * IJdbcDataSourceProvider implementations and load
	 * ConnectionKeeper and InvoiceNotification classes.
	 */
	private static void serviceLocatorInit () {
		try {
			// Each implementation is registered under its interface's name. The Class.forName
			// calls then load and initialize the two classes so their static initializers run. If
			// one of them is not found, the trace is printed and the remaining load is skipped,
			// but registrations already done stay in place.
			ServiceLocator.instance().register(ILobbyDataProvider.class.getName(), LobbyDataProvider.class);
			ServiceLocator.instance().register(IJdbcDataSourceProvider.class.getName(), JdbcDataSourceProviderImpl.class);
			Class.forName(ConnectionKeeper.class.getName());
			Class.forName(InvoiceNotification.class.getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}//end try
		
		
	}//end method



}//end class
