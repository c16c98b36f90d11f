/*
 * Command-line tool that switches a rule's registered service between its Java class name and a
 * matching "<SimpleName>.bsi" script name in one of four profile tables. main parses and checks
 * the arguments, resolves the database id from the command line or the project's properties file,
 * and builds a system-user UserData. It then creates a MiscInitLogic through reflection with
 * console output silenced and runs it. Db.getRuleType finds which table holds the rule,
 * getSqlString builds the matching update and Sql.update runs it. One Options instance carries
 * every setting between these steps, and after a successful update the database id is written back
 * to the properties file.
 */
package com.ixtenor.techserv.tsutil.devtools;

import com.bridgeway.utilities.SysInfo;
import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.DatabaseFileParser;
import com.ixtenor.util.DatabaseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Program to automate setting the service type (bsi/java) of an ecounsel rule
 */
public class ServiceTypeTweaker
{
   /**
    * Fills the login name, full name and user id of the UserData that main builds for the database
    * connection.
    */
   private static final String systemUserName = "system";
   private static final Integer systemUserId = 1;

   /**
    * Resolved against the project path; determineDatabase reads it when no -dbName is given, and
    * storeProperties rewrites it after a successful run.
    */
   private static final String propertiesFile = ".properties-dev";

   /**
    * Key under which the database id is read from and stored to the properties file.
    */
   private static final String databasePropertyName = "clientDatabase";

   private final static String appName = "ServiceTypeTweaker";
   private final static String appVersion = "1.1";

   /**
    * Looks up the public constructor that takes a single UserData and invokes it. A class without
    * that constructor throws NoSuchMethodException, and one that is not a BaseLogic throws
    * ClassCastException; both propagate to main's catch.
    */
   private static BaseLogic<?> createLogicClass(Class<?> aLogicClass, UserData userData) throws Exception
   {
      Class[] pTypes = {UserData.class};
      Constructor<?> lConstructor = aLogicClass.getConstructor(pTypes);
      Object[] objs = {userData};
      BaseLogic<?> logicObject = (BaseLogic<?>) lConstructor.newInstance(objs);
      return (logicObject);
   }


   /**
    * Prints the help text and ends the process with the given status, so it never returns to its
    * caller; -? passes 0 and argument errors pass 1.
    */
   private static void usage(int exitStatus)
   {
      System.out.println(appName + ", Version: " + appVersion);
      System.out.println();
      System.out.println("Usage: " + appName +
                         " java|bsi -ruleClass <name> -deployPath <path> -projPath <path> [-dbName <dbId>] [-verbose]");
      System.out.println();
      System.out.println("Service Type to set:");
      System.out.println("   java              Set service type to Java rule (default)");
      System.out.println("   bsi               Set service type to BeanShell rule");
      System.out.println();
      System.out.println("Required Parameters:");
      System.out.println("  -ruleClass <name>  Specify the fully qualified Java class name of the rule");
      System.out.println("  -deployPath <path> Path to the eCounsel webapp deployment directory");
      System.out.println("  -projPath <path>   Full path to the project directory");
      System.out.println();
      System.out.println("Options:");
      System.out.println(
         "  -dbName <dbId>     Specify the name (id) of the database to use");
      System.out.println(
         "                     (If not set, the setting in the project's " + propertiesFile +
         " file will be used");
      System.out.println("  -verbose           Outputs additional information");
      System.out.println("  -debug             Outputs debug information");
      System.out.println("  -?                 Display this help and exit");

      System.exit(exitStatus);

   }


   /**
    * Mutable settings holder filled by parseArgs, completed by determineDatabase (dbName,
    * devProps) and read by main and storeProperties.
    */
   private static class Options
   {
      public boolean setJavaMode;
      public String deployPath;
      public String projPath;
      public String dbName;
      public String ruleClass;
      public boolean verbose;
      /**
       * Holds the properties file contents after determineDatabase or storeProperties loads it,
       * and is what storeProperties writes back.
       */
      public Properties devProps = new Properties();
      public boolean debug;


      public Options()
      {
         // Java mode is the default when neither a java nor a bsi word appears among the
         // arguments.
         setJavaMode = true;
      }


   } // class Options


   /**
    * Walks the arguments once. Mode words may appear anywhere and the last one wins. Value options
    * advance the index to consume their value, problems are gathered in errors, and required
    * options are checked after the loop.
    */
   private static Options parseArgs(String[] args)
   {
      Options retValue = new Options();

      final ArrayList<String> errors = new ArrayList<String>();

      if (!Util.isEmpty(args))
      {
         for (int i = 0; i < args.length; i++)
         {
            final String arg = args[i];
            if (arg.equalsIgnoreCase("java") || arg.equalsIgnoreCase(".java"))
            {
               retValue.setJavaMode = true;
            }
            else if (arg.equalsIgnoreCase("bsi") || arg.equalsIgnoreCase(".bsi") ||
                     arg.equalsIgnoreCase("beanshell"))
            {
               retValue.setJavaMode = false;
            }
            else if (arg.equalsIgnoreCase("-deployPath"))
            {
               // The index moves on even when getArg rejects the value. For "-deployPath
               // -verbose", i goes from 0 to 1, getArg returns null because the next word starts
               // with "-", "Missing deployment path" is recorded, and the loop's own increment
               // skips -verbose entirely.
               i++;
               final String nextArg = getArg(args, i);
               if (!Util.isEmpty(nextArg))
               {
                  // A trailing separator is appended to both path options.
                  retValue.deployPath = nextArg + File.separator;
               }
               else
               {
                  errors.add("Missing deployment path");
               }
            }
            else if (arg.equalsIgnoreCase("-projPath"))
            {
               i++;
               final String nextArg = getArg(args, i);
               if (!Util.isEmpty(nextArg))
               {
                  retValue.projPath = nextArg + File.separator;
               }
               else
               {
                  errors.add("Missing project path");
               }
            }
            else if (arg.equalsIgnoreCase("-dbName"))
            {
               i++;
               final String nextArg = getArg(args, i);
               if (!Util.isEmpty(nextArg))
               {
                  retValue.dbName = nextArg;
               }
               else
               {
                  errors.add("Missing database name");
               }
            }
            else if (arg.equalsIgnoreCase("-ruleClass"))
            {
               i++;
               final String nextArg = getArg(args, i);
               if (!Util.isEmpty(nextArg))
               {
                  retValue.ruleClass = nextArg;
               }
               else
               {
                  errors.add("Missing rule class name");
               }
            }
            else if (arg.equalsIgnoreCase("-verbose"))
            {
               retValue.verbose = true;
            }
            else if (arg.equalsIgnoreCase("-debug"))
            {
               retValue.debug = true;
            }
            else if (arg.equalsIgnoreCase("-?"))
            {
               // Exits at once with status 0, even if errors were already collected for earlier
               // arguments.
               usage(0);
            }
            else
            {
               errors.add("Unrecognized command line argument: " + arg);
            }
         } // for (int i = 0; i < args.length; i++)

      } // if !isEmpty(args)


      // Only the deployment path, rule class and project path are required here; the database id
      // may still come from the properties file later.
      if (Util.isEmpty(retValue.deployPath))
      {
         errors.add("Deployment path not set on command line");
      }
      else
      {
         final File dir = new File(retValue.deployPath);
         if (!dir.isDirectory())
         {
            // When the given deployment directory does not exist, the same path with "tmp0"
            // replaced by "tmp1" is tried. It is used only if the replacement changed the path and
            // that directory exists. In that case the stored path is absolute and has no trailing
            // separator.
            final File dir1 = new File(dir.getPath().replace("tmp0", "tmp1"));
            if (!dir1.equals(dir) && dir1.isDirectory())
            {
               retValue.deployPath = dir1.getAbsolutePath();
            }
            else
            {
               errors.add("Deployment path is not an existing directory: " + dir);
            }
         }
      }

      // An empty rule class is rejected here, so getSqlString and Db.getRuleType can rely on a
      // non-empty name.
      if (Util.isEmpty(retValue.ruleClass))
      {
         errors.add("Rule class name not set on command line");
      }

      if (Util.isEmpty(retValue.projPath))
      {
         errors.add("Project path not set on command line");
      }

      if (!errors.isEmpty())
      {
         for (String msg : errors)
         {
            Log.error(msg);
         }

         // usage() always ends the process, here with status 1, so this method returns only when
         // no errors were collected.
         usage(1);
      }

      return retValue;
   }


   /**
    * Returns the argument at index i with every double quote removed and surrounding blanks
    * trimmed. It returns null when i is past the end or the argument starts with "-", so a value
    * beginning with a hyphen cannot be given; for example "\" /opt/app \"" yields "/opt/app".
    */
   private static String getArg(String[] args, int i)
   {
      String retValue = null;
      if (args != null && args.length > i && !args[i].startsWith("-"))
      {
         retValue = args[i].replaceAll("\"", "").trim();
      }
      return retValue;
   }


   /**
    * Order matters: the RuleContext receives the database info, user data and logic creator before
    * any Sql call is made. The finally block prints exactly one SUCCESS or FAILURE line unless an
    * earlier System.exit ended the process.
    */
   public static void main(String[] args)
   {
      boolean isSuccess = false;
      RuleType ruleType = null;
      String simpleName = null;
      String serviceType = null;
      Options opts = null;
      try
      {
         // initialize the rule context.
         RuleContext rc = RuleContext.create();
         rc.getRuleCallStack().push("");

         // enable profiling.
         rc.setProfilingEnabled(true);

         // parseArgs may call System.exit; finally blocks do not run on exit, so argument errors
         // print no FAILURE line.
         opts = parseArgs(args);

         // Log output goes only to the console, each message followed by a newline; -debug adds
         // tracing.
         final Set<String> options = new HashSet<String>();
         options.add("logToConsole");
         options.add("ConsoleMessageFormat=%m%n");
         if (opts.debug)
         {
            options.add("trace");
         }
         Log.setLogOptions(options);

         Log.info("" + appName + ", Version " + appVersion + Util.newLine());

         // May set opts.dbName from the properties file, or end the process with status 1 when no
         // database id can be found.
         determineDatabase(opts);

         final String ruleClass = opts.ruleClass;
         simpleName = simpleClassName(ruleClass);

         // This label is used only in log messages; the actual switch is driven by
         // opts.setJavaMode.
         serviceType = opts.setJavaMode ? "Java" : "BeanShell";

         Log.info("Rule: " + simpleName);
         Log.info("Database: " + opts.dbName);
         Log.info("New service type: " + serviceType);

         if (opts.verbose)
         {
            Log.info("Validating database: " + opts.dbName);
         }

         // A null result covers both an unknown id and any lookup exception, since getDbInfo
         // swallows errors.
         DatabaseInfo dbi = getDbInfo(opts.dbName);
         if (dbi != null)
         {
            rc.setDbInfo(dbi);

            if (opts.verbose)
            {
               Log.info("Database id validated: " + opts.dbName);
            }

            // connect to the database as a system user.
            UserData userData = new UserData();
            userData.setDbInfo(dbi);
            userData.setAppName("eCounsel");
            userData.setUserAgent("none");
            userData.setIpAddress("localhost");
            userData.setUserFullName(systemUserName);
            userData.setLoginName(systemUserName);
            userData.setUserID(systemUserId);
            rc.setUserData(userData);

            if (opts.verbose)
            {
               Log.info("Connecting to database " + opts.dbName + "...");
            }

            // suppress console output while the logic component is created
            PrintStream oldOut = System.out;
            // Console streams are redirected only around the logic component's construction and
            // restored right after it.
            PrintStream oldErr = System.err;
            System.setOut(new PrintStream(new NullOutputStream()));
            System.setErr(new PrintStream(new NullOutputStream()));


            // Get a logic component to do the actual work.
            MiscInitLogic lc = (MiscInitLogic) createLogicClass(MiscInitLogic.class, userData);

            // restore console out/err
            System.setOut(oldOut);
            System.setErr(oldErr);

            if (lc != null)
            {
               rc.setLogicCreator((BaseLogic<?>) lc);

               if (opts.verbose)
               {
                  Log.info("Connection successful");
               }

               // The logic component is marked as a system operation and given its essential input
               // parameters plus an application name before execute runs.
               lc.setUserData(userData);
               lc.setSystemOp(true);

               // Set up input parameters.
               final Hashtable<String, Object> params = lc.getEssentialInputParams();
               lc.setInputParameters(params);
               params.put("applicationName", "eCounsel");

               lc.execute();

               if (opts.verbose)
               {
                  Log.info("Determining rule type...");
               }

               // Null means the name was in none of the four tables, or the lookup threw and
               // printed its stack trace.
               ruleType = Db.getRuleType(ruleClass);
               if (ruleType != null)
               {
                  if (opts.verbose)
                  {
                     Log.info("Rule profile found. Type: " + ruleType);
                  }

                  if (opts.verbose)
                  {
                     Log.info("Setting service type for rule...");
                  }

                  // When the row already holds the target form, the generated WHERE clause matches
                  // nothing and the update changes no rows, yet the run still counts as a success.
                  final String sql = getSqlString(opts.setJavaMode, ruleClass, ruleType);
                  Sql.update(sql);
                  // Reached only after Sql.update returns without throwing.
                  isSuccess = true;
               } // if (ruleType != null)
               else
               {
                  Log.error("Rule is not installed: " + simpleName);
               }
            } // if (lc != null)
            else
            {
               Log.error("Connection to database failed");
            }
         } // if (dbi != null
         else
         {
            Log.error("Database not found: " + opts.dbName);
            Log.error("Clean and/or republish the web app and restore the Database list and try again...");
         }
      } // try
      catch (Throwable e)
      {
         // Catching Throwable means any error, including runtime ones, is logged and leaves
         // isSuccess false so the FAILURE line is printed.
         Log.exception(e);
      }
      finally
      {
         if (isSuccess)
         {
            Log.info(
               "\nSUCCESS: Service type set to " + serviceType + " for " + ruleType + " rule " +
               simpleName);
            if (opts != null)
            {
               // Saving the database id lets later runs omit -dbName.
               storeProperties(opts);
            }
         }
         else
         {
            Log.error("\nFAILURE: ERRORS OCCURRED. SERVICE TYPE NOT SET.");
         }
      }
   }


   /**
    * A -dbName given on the command line takes precedence, and the properties file is read only
    * when it is absent. The loaded properties stay in opts.devProps. If no id results, the method
    * logs guidance and exits with status 1. Example: no -dbName and a file containing
    * clientDatabase=devdb gives opts.dbName "devdb".
    */
   private static void determineDatabase(Options opts) throws
                                                       FileNotFoundException,
                                                       IOException
   {
      FileInputStream inStream = null;
      try
      {
         // The context path is set from the deployment directory before any database lookup,
         // whether or not the properties file is needed.
         SysInfo.setContextPath(opts.deployPath);

         // Check to see if a database was mentioned on the command line.
         if (Util.isEmpty(opts.dbName))
         {
            if (opts.verbose)
            {
               Log.info("Database id not set on command line; Checking for properties file");
            }

            // Not on the command line, so check the properties file.
            if (!Util.isEmpty(opts.projPath))
            {
               // The two-argument File constructor joins projPath and the file name, so the
               // trailing separator parseArgs appended does no harm.
               final File propFile = new File(opts.projPath, propertiesFile);
               if (propFile.canRead())
               {
                  if (opts.verbose)
                  {
                     Log.info("Properties file found");
                  }
                  inStream = new FileInputStream(propFile);
                  opts.devProps.load(inStream);

                  // assign the db name to use
                  opts.dbName = opts.devProps.getProperty(databasePropertyName);
               }
               else if (opts.verbose)
               {
                  Log.info("Properties file not found");
               }
            } // projPath != null
            else
            {
               Log.error(
                  "Project path not set; Unable to check for properties file for database name");
            }
         } // if (Util.isEmpty(opts.dbName))

      }
      finally
      {
         // The stream is closed even when load throws; the exception still propagates to main.
         if (inStream != null)
         {
            inStream.close();
         }
      }
      if (Util.isEmpty(opts.dbName))
      {
         Log.error("Unable to determine database to use.");
         Log.error(
            "Either use the -dbName <dbName> command line option to specify the database name, or ");
         Log.error(
            "use the -projPath <path> option to specify the path to the project where a " +
            propertiesFile + " properties file with a '" +
            databasePropertyName + "' property can be found.");
         System.exit(1);
      }

   }


   /**
    * Looks the id up in the DatabaseFileParser singleton. Every exception is discarded, so callers
    * see only null for any failure.
    */
   private static DatabaseInfo getDbInfo(String dbName)
   {
      DatabaseInfo retValue = null;
      try
      {
         retValue = DatabaseFileParser.getInstance().getDBAtIndex(dbName);
      }
      catch (Exception e)
      {
      }
      return retValue;
   }

   /**
    * Writes the full devProps set back with clientDatabase added. The file is loaded first, so
    * its other settings are kept also when the name came from the command line.
    * Failures are printed and produce no success message.
    */
   private static void storeProperties(Options opts)
   {
      boolean success = false;
      try
      {
         if (opts == null)
         {
            return;
         }

         if (Util.isEmpty(opts.projPath))
         {
            Log.error(
               "Project path not specified; Unable to store database name to properties file");
         }
         else if (!Util.isEmpty(opts.dbName))
         {
            final File propFile = new File(opts.projPath, propertiesFile);

            // When determineDatabase already loaded the file, this load repeats it and overwrites
            // those keys with the current file values, leaving any other keys in devProps
            // untouched.
            if (propFile.canRead())
            {
               try (FileInputStream inStream = new FileInputStream(propFile))
               {
                  opts.devProps.load(inStream);
               }
            }
            // Putting the key after the load makes the current run's database id replace any
            // clientDatabase value read from the file.
            opts.devProps.put(databasePropertyName, opts.dbName);

            // Properties.store rewrites the whole file in its own key=value format with a
            // timestamp header, so the file's previous comments and layout are not kept.
            try (FileOutputStream outStream = new FileOutputStream(propFile))
            {
               opts.devProps.store(outStream, null);
            }

            success = true;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (success)
         {
            Log.info(
               "\nStored " + databasePropertyName + "=" + opts.dbName + " to " + propertiesFile +
               " file");
         }
      }
   }


   /**
    * Drops the package and appends ".bsi", so "com.x.MyRule" becomes "MyRule.bsi"; a null or empty
    * name returns null.
    */
   public static String bsiNameForClass(String className)
   {
      String retValue = null;
      final String simpleName = simpleClassName(className);
      if (!Util.isEmpty(simpleName))
      {
         retValue = simpleName + ".bsi";
      }
      return retValue;
   }


   /**
    * Get the simple name of a java class (without package information).
    *
    * @param fqn the fully qualified name (with package information) of a java class.
    * @return the simple class name (without package information).
    */
   public static String simpleClassName(String fqn)
   {
      String retValue = null;
      if (!Util.isEmpty(fqn))
      {
         // "a.b.Rule" gives "Rule", a name without dots is returned unchanged, and "a.b." gives an
         // empty string.
         final int pos = fqn.lastIndexOf(".");
         if (pos != -1)
         {
            retValue = fqn.substring(pos + 1);
         }
         else
         {
            retValue = fqn;
         }
      }
      return retValue;
   }


   /**
    * Escape a value for use inside a single-quoted SQL literal.
    */
   private static String escapeSql(String value)
   {
      // Doubling single quotes keeps a value inside its literal, so "O'Brien" becomes "O''Brien".
      return value == null ? null : value.replace("'", "''");
   }


   /**
    * Swaps the two name forms: Java mode replaces the .bsi name with the class name and sets
    * isScript to "F", while bsi mode does the reverse with "T". For className "p.Rule" in Java
    * mode on a Workflow rule the result is an update of workflowProfile setting workflowService =
    * 'p.Rule' and isScript = 'F' where workflowService = 'Rule.bsi'.
    */
   private static String getSqlString(boolean setJavaMode, String className, RuleType ruleType)
   {
      String retValue = null;
      final String bsiName = bsiNameForClass(className);
      final String newValue = escapeSql(setJavaMode ? className : bsiName);
      final String oldValue = escapeSql(setJavaMode ? bsiName : className);
      final String isScript = setJavaMode ? "F" : "T";

      switch (ruleType)
      {
         case Workflow:
            retValue = "update :TQ:workflowProfile set workflowService = '" +
                       newValue + "', isScript = '" + isScript + "' where workflowService = '" +
                       oldValue + "'";
            break;

         case Validation:
            retValue = "update :TQ:auditRuleProfile set auditRuleService = '" +
                       newValue + "', isScript = '" + isScript +
                       "' where auditRuleService = '" + oldValue + "'";
            break;

         case Alert:
            retValue = "update :TQ:alertProfile set alertService = '" +
                       newValue + "', isScript = '" + isScript + "' where alertService = '" +
                       oldValue + "'";
            break;

         case InvoiceAudit:
            // The scriptJob update changes only scriptPath; no isScript column is set for this
            // rule type.
            retValue = "update :TQ:scriptJob set scriptPath = '" +
                       newValue + "' where scriptPath = '" + oldValue + "'";
            break;
      }

      return retValue;
   }


   /**
    * Database-related helper functions
    */
   static class Db
   {
      /**
       * Checks the tables in a fixed order (workflow, audit rule, alert, script job) and returns
       * the first type whose table has a row holding either the class name or its .bsi name. This
       * makes detection work whichever form is currently stored. Exceptions are printed and give
       * null.
       */
      public static RuleType getRuleType(String className)
      {
         RuleType retValue = null;
         final String _methodName = "getRuleType";
         Log.beginTrace(_methodName);

         final String bsiName = escapeSql(bsiNameForClass(className));
         final String quotedClassName = escapeSql(className);
         try
         {
            String sql =
               "select workflowProfile_id from :TQ:workflowProfile where " +
               "(workflowService = '" + quotedClassName + "') or (workflowService = '" + bsiName + "')";
            if (Sql.count(sql) > 0)
            {
               return RuleType.Workflow;
            }

            sql =
                  "select auditRuleProfile_id from :TQ:auditRuleProfile where " +
                  "(auditRuleService = '" + quotedClassName + "') " +
                  "or (auditRuleService = '" + bsiName + "')";
            if (Sql.count(sql) > 0)
            {
               return RuleType.Validation;
            }

            sql =
                  "select alertProfile_id from :TQ:alertProfile where " +
                  "(alertService = '" + quotedClassName + "') or (alertService = '" + bsiName + "')";
            if (Sql.count(sql) > 0)
            {
               return RuleType.Alert;
            }

            sql =
                  "select scriptJob_id from :TQ:scriptJob where " +
                  "(scriptPath = '" + quotedClassName + "') or (scriptPath = '" + bsiName + "')";
            if (Sql.count(sql) > 0)
            {
               return RuleType.InvoiceAudit;
            }

            // rule not found
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         finally
         {
            // Runs on every path, including the early returns inside the try block.
            Log.endTrace("getRuleType");
         }

         return retValue;
      }

   } // class Db


   /**
    * Each constant corresponds to one table, both in Db.getRuleType's lookups and in
    * getSqlString's updates.
    */
   public enum RuleType
   {
      Workflow,
      Validation,
      Alert,
      InvoiceAudit,
   }


} // class ServiceTypeTweaker
