package com.ixtenor.techserv.tsutil.suite;

import com.bridgeway.api.scripting.ScriptParameter;
import com.bridgeway.jdbc.ConnectionKeeper;
import com.bridgeway.lobby.ILobbyDataProvider;
import com.bridgeway.suite.search.fulltext.api.IJdbcDataSourceProvider;
import com.bridgeway.utilities.ErrorService;
import com.bridgeway.utilities.ServiceLocator;
import com.ixtenor.alerts.AlertEngine;
import com.ixtenor.alerts.AlertService;
import com.ixtenor.auditrules.AuditRuleEngine;
import com.ixtenor.auditrules.AuditRuleService;
import com.ixtenor.buslogic.invoice.InvoiceAllocationRecalculator;
import com.ixtenor.buslogic.invoice.InvoiceAuditRuleService;
import com.ixtenor.buslogic.invoice.InvoiceDetailRollupAmountCalculator;
import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.PreferenceService;
import com.ixtenor.common.RuleService;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.common.SystemSettingService;
import com.ixtenor.common.suite.PreferenceServiceImpl;
import com.ixtenor.common.suite.SystemSettingServiceImpl;
import com.ixtenor.control.DeleteCommand;
import com.ixtenor.control.UserData;
import com.ixtenor.customizer.ApplicationViewService;
import com.ixtenor.customizer.bsicommon.ApplicationViewServiceImpl;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.AuditRuleProfile;
import com.ixtenor.dataclasses.bsicommon.LongComments;
import com.ixtenor.dataclasses.bsicommon.RulesEngineProfile;
import com.ixtenor.dataclasses.bsicommon.UserField;
import com.ixtenor.dataclasses.bsicommon.UserFieldProfile;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;
import com.ixtenor.dataclasses.matter.Phase;
import com.ixtenor.dataclasses.matter.Task;
import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.datalogic.CopyLogic;
import com.ixtenor.datalogic.admin.LookupCache;
import com.ixtenor.datalogic.admin.LookupCategoryCache;
import com.ixtenor.datalogic.admin.LookupCodeCategoryList;
import com.ixtenor.datalogic.admin.LookupCodeList;
import com.ixtenor.datalogic.admin.MiscInitLogic;
import com.ixtenor.datalogic.invoice.InvoiceDelete;
import com.ixtenor.datalogic.invoice.ebilling.GenericInvoiceImport;
import com.ixtenor.datalogic.invoice.ebilling.InvoiceNotification;
import com.ixtenor.datalogic.matter.GlobalAssignUpdate;
import com.ixtenor.datalogic.matter.MatterDelete;
import com.ixtenor.datalogic.matter.MatterRecordBuilder;
import com.ixtenor.elobby.LobbyDataProvider;
import com.ixtenor.scheduler.TaskManagerFactory;
import com.ixtenor.security.ApplicationSecurityService;
import com.ixtenor.security.bsicommon.ApplicationSecurityServiceImpl;
import com.ixtenor.techserv.tsutil.BeanUtils;
import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.IarUtil;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.InvocationMode;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.util.CurrencyInfo;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.JdbcDataSourceProviderImpl;
import com.ixtenor.util.RequestLevelCache;
import com.ixtenor.util.scripting.ParameterCollection;
import com.ixtenor.workflow.WorkflowEngine;
import com.ixtenor.workflow.WorkflowService;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class used by rule scripts to access eCounsel business logic.
 */
public class SuiteUtil {

   /**
    * Converts a rule service name to a BeanShell-friendly rule class name
    */
   public static String ruleClassName( String ruleService )
   {
      String retValue = ruleService;

      // Replacing ".bsi" removes every occurrence in the name, not only the suffix, so "Rules.bsi"
      // becomes "Rules".
      if ( retValue.endsWith( ".bsi" ) )
      {
         retValue = ruleService.replace( ".bsi", "" );
      }
      else
      {
         int pos = retValue.lastIndexOf( "." );
         // With no dot, pos is -1 and the name is returned unchanged. A trailing dot gives an
         // empty name; for example, "com.x.Foo" gives "Foo".
         if ( pos >= 0 && pos < ( retValue.length() + 1 ) )
         {
            retValue = ruleService.substring( pos + 1 );
         }
      }

      return retValue;
   }

   /**
    * Determines if code is being run as a BeanShell script as opposed to a Java
    * class
    */
   public static boolean runningAsBeanShellScript()
   {
      if ( !Util.hasRuleContext() )
         return false;

      return Util.getRuleContext().isBeanShellMode();
   }

   /**
    * Determines if code is being run as a Java class as opposed to a BeanShell
    * script
    */
   public static boolean runningAsJavaClass()
   {
      return !runningAsBeanShellScript();
   }

   /**
    * Determines if current rule is being executed in INSERT mode
    */
   public static Boolean isInsert()
   {
      // Scheduled rules have no triggering record, so they never report insert, update or delete.
      // This check must come before the delete-process check.
      if ( isScheduledRule() )
         return false;

      // During a DeleteCommand call, insert and update always report false. This lets
      // getInvocationMode fall through to Delete.
      if ( isObjectDeleteProcess() )
      {
         // TODO: Need to handle this better. What about time sheets?
         Log.info( "IsInsert: Rule invoked in INSERT mode during a DELETE operation. Insert will be ignored." );
         return false;
      }

      return getRuleEngine() == null ? false : getRuleEngine().isInsert();
   }

   /**
    * Determines if current rule is being executed in UPDATE mode
    */
   public static Boolean isUpdate()
   {
      if ( isScheduledRule() )
         return false;

      if ( isObjectDeleteProcess() )
      {
         // TODO: Need to handle this better. What about time sheets?
         Log.info( "IsUpdate: Rule invoked in UPDATE mode during a DELETE operation. Update will be ignored." );
         return false;
      }

      return getRuleEngine() == null ? false : getRuleEngine().isUpdate();
   }

   /**
    * Determines if current rule is being executed in DELETE mode
    * <p>
    * Returns true whenever the rule is invoked during an object delete
    * operation.
    * </p>
    */
   public static Boolean isDelete()
   {
      if ( isScheduledRule() )
         return false;

      // Running under DeleteCommand means delete, whatever the engine reports.
      if ( isObjectDeleteProcess() )
         return true;

      return getRuleEngine() == null ? false : getRuleEngine().isDelete();
   }

   /**
    * Returns invocation mode for rule as an enum value - Insert, Update,
    * Delete, or None
    * <p>
    * Mainly useful in BeanShell rules where a switch statement can be used to
    * branch logic based on invocation mode type
    * </p>
    */
   public static InvocationMode getInvocationMode()
   {
      InvocationMode retValue;

      // The order matters: insert and update are false during an object delete, so Delete is
      // reached. Each test walks the call stack again.
      if ( isInsert() )
         retValue = InvocationMode.Insert;
      else if ( isUpdate() )
         retValue = InvocationMode.Update;
      else if ( isDelete() )
         retValue = InvocationMode.Delete;
      else
         retValue = InvocationMode.None;

      return retValue;
   }

   /**
    * Gets the invoking rule's profile
    */
   public static RulesEngineProfile getRuleProfile()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getRuleProfile();
   }

   /**
    * Returns the rule engine that is currently running on the thread
    */
   public static RulesEngine getRuleEngine()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getRuleEngine();
   }

   /**
    * Returns the application logger associated with the rule engine's logic
    * creator instance
    */
   public static AppLogger getLogger()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext().getLogger();
   }

   /**
    * Returns the Suite Logger associated with the rule. The name of the logger
    * is set to "Suite.ClassName" where ClassName is the Rule class name.
    */
   public static Logger getSuiteLoggerForRule()
   {
      // Without a rule context the class name is null, and the logger becomes "Suite.null".
      String loggerName = new StringBuilder( "Suite." ).append(
               getRuleClassName() ).toString();

      return Logger.getLogger( loggerName );
   }

   /**
    * Returns the location of the log file that is associated with the rule
    * engine's logic creator instance or null if the variable is not set
    */
   public static String getLogFile()
   {
      return getRuleEngine() == null ? null : getRuleEngine().getLogFile();
   }

   /**
    * Returns the logic creator associated with the rule engine or null if no
    * logic creator is associated with the rule
    */
   public static BaseLogic<?> getLogicCreator()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getLogicCreator();
   }

   /**
    * Returns the UserData instance associated with the rule engine's logic
    * creator instance
    */
   public static UserData getUserData()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getUserData();
   }

   /**
    * Returns the DatabaseInfo instance associated with the rule engine's logic
    * creator instance
    */
   public static DatabaseInfo getDbInfo()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext().getDbInfo();
   }

   /**
    * Returns the prefix associated with the database tables being operated on
    * by the current rule
    */
   public static String getTablePrefix()
   {
      return getDbInfo() != null ? getDbInfo().getTableQualifierPrefix()
               : null;
   }

   /**
    * Gets a reference to an object (typically a data class instance) reflecting
    * the new state of the object prior to an insert or update
    */
   public static Object getNewItem()
   {
      if ( isScheduledRule() )
      {
         // Scheduled rules have no new or original item; the rule error is logged and null
         // returned.
         Log.ruleError( "getNewItem is not valid for Scheduled Rules" );
         return null;
      }

      return getRuleEngine() == null ? null : getRuleEngine().getNewItem();
   }

   /**
    * Gets a reference to an object (typically a data class instance) reflecting
    * the original state of the object prior to an update (ignored if insert
    * mode)
    */
   public static Object getOriginalItem()
   {
      if ( isScheduledRule() )
      {
         Log.ruleError( "getOriginalItem is not valid for Scheduled Rules" );
         return null;
      }

      return getRuleEngine() == null ? null : getRuleEngine()
               .getOriginalItem();
   }

   public final static Integer INVALID_ID = new Integer( -1 );

   /**
    * Name of the custom parameter holding the application base URL
    */
   static final String ApplicationBaseURLParamName = "appUrl";

   /**
    * Returns a URL object representing the eCounsel application base URL
    */
   public static URL getApplicationBaseUrl() throws Exception
   {
      URL retValue = null;

      // Look for a custom parameter that was set when the rule was invoked
      String appUrl = (String) getCustomParam( ApplicationBaseURLParamName );

      // If not found, get the Email Base URL off the system settings page
      if ( Util.isEmpty( appUrl ) )
         appUrl = getSuiteSystemSetting( "Email Base URL" );

      // If found, ensure that the URL is suffixed with a slash and create
      // the URL object instance
      if ( !Util.isEmpty( appUrl ) )
      {
         if ( !appUrl.endsWith( "/" ) )
            appUrl += "/";

         // A custom "appUrl" parameter set for this invocation takes precedence over the "Email
         // Base URL" system setting.
         retValue = new URL( appUrl );
      }

      return retValue;
   }

   /**
    * Sets a custom parameter named "appUrl" representing the application base
    * URL that can be retrieved from scripts using getApplicationBaseUrl()
    */
   public static void setApplicationBaseUrl( String value )
   {
      // Ensure the URL ends with a slash
      if ( !Util.isEmpty( value ) && !value.endsWith( "/" ) )
         value += "/";

      // Make the custom parameter value available
      putCustomParam( ApplicationBaseURLParamName, value );
   }

   /**
    * Returns the name of the business rule script or class that is currently
    * running on the thread
    */
   public static String getRuleClassName()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getRuleClassName();
   }

   /**
    * Returns the name of the Rule Function that is currently running on the
    * thread
    */
   public static String getRuleName()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getRuleName();
   }

   /**
    * Returns the tag description of the Rule Function that is currently running
    * on the thread
    */
   public static String getRuleTag()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext().getRuleTag();
   }

   /**
    * Returns the version of the Rule Function that is currently running on the
    * thread
    */
   public static String getRuleVersion()
   {
      return !Util.hasRuleContext() ? null : Util.getRuleContext()
               .getRuleVersion();
   }

   /**
    * Helper method for adding string rule parameters
    */
   public static void addStringParameter( ParameterCollection params,
            String tag, String desc )
   {
      addRuleParameter( params, tag, desc, ScriptParameter.TYPE_STRING );
   }

   /**
    * Helper method for adding integer rule parameters
    */
   public static void addIntegerParameter( ParameterCollection params,
            String tag, String desc )
   {
      addRuleParameter( params, tag, desc, ScriptParameter.TYPE_INT );
   }

   /**
    * Helper method for adding decimal rule parameters
    */
   public static void addDecimalParameter( ParameterCollection params,
            String tag, String desc )
   {
      addRuleParameter( params, tag, desc, ScriptParameter.TYPE_FLOAT );
   }

   /**
    * Retrieves a system setting value
    */
   public static String getSuiteSystemSetting( String settingName )
   {
      String retValue = null;

      Log.beginLibTrace( settingName );

      // Failures are logged and give null, as does a missing UserData.
      try
      {
         // Check for valid setting name
         Util.check( settingName, "Setting name" );

         if ( getUserData() != null )
         {
            retValue = getUserData().getSystemSetting( settingName );
         }
      }
      catch ( Exception e )
      {
         Log.exception( e );
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Returns the invoke alert rules on updates mode for the current rules
    * engine execution environment.
    */
   public static boolean invokeAlertRulesOnUpdates()
   {
      if ( !Util.hasRuleContext() )
         return false;
      else
         return Util.getRuleContext().invokeAlertRulesOnUpdates();
   }

   /**
    * Sets the invoke alert rules on updates mode for the current rules engine
    * execution environment.
    * <p>
    * This setting is used by insert or update operations that are initiated by
    * an alert rule script. By setting it to false, you can prevent the Suite
    * rules engine (during a subsequent insert or update operation) from running
    * alert rules.
    * </p>
    */
   public static void setInvokeAlertRulesOnUpdates( boolean newValue )
   {
      if ( Util.hasRuleContext() )
         Util.getRuleContext().setInvokeAlertRulesOnUpdates( newValue );
   }

   /**
    * Returns the invoke validation rules on updates mode for the current rules
    * engine execution environment.
    */
   public static boolean invokeValidationRulesOnUpdates()
   {
      if ( !Util.hasRuleContext() )
         return false;
      else
         return Util.getRuleContext().invokeValidationRulesOnUpdates();
   }

   /**
    * Sets the invoke validation rules on updates mode for the current rules
    * engine execution environment.
    * <p>
    * This setting is used by insert or update operations that are initiated by
    * alert or workflow rule scripts. By setting it to false, you can prevent
    * the Suite rules engine (during a subsequent insert or update operation)
    * from running validation rules.
    * </p>
    */
   public static void setInvokeValidationRulesOnUpdates( boolean newValue )
   {
      if ( Util.hasRuleContext() )
         Util.getRuleContext().setInvokeValidationRulesOnUpdates( newValue );
   }

   /**
    * Returns the invoke workflow rules on updates mode for the current rules
    * engine execution environment.
    */
   public static boolean invokeWorkflowRulesOnUpdates()
   {
      if ( !Util.hasRuleContext() )
         return false;
      else
         return Util.getRuleContext().invokeWorkflowRulesOnUpdates();
   }

   /**
    * Sets the invoke workflow rules on updates mode for the current rules
    * engine execution environment.
    * <p>
    * This setting is used by insert or update operations that are initiated by
    * rule scripts. By setting it to false, you can prevent the Suite
    * rules engine (during a subsequent insert or update operation) from running
    * workflow rules.
    * </p>
    */
   public static void setInvokeWorkflowRulesOnUpdates( boolean newValue )
   {
      if ( Util.hasRuleContext() )
         Util.getRuleContext().setInvokeWorkflowRulesOnUpdates( newValue );
   }

   /**
    * Returns a regular expression that can be used to locate the UserField
    * input parameter associated with this rule (by obtaining the collection of
    * input parameters using the <code>getInputParameters()</code> method on a
    * suite object and searching that collection for a regex match)
    */
   public static String userFieldParamRegex( Integer ufpId ) throws Exception
   {
      return userFieldParamRegex( ufpId, "userFieldValue" );
   }

   /**
    * Returns a regular expression that can be used to locate the UserField
    * input parameter associated with this rule (by obtaining the collection of
    * input parameters using the <code>getInputParameters()</code> method on a
    * suite object and searching that collection for a regex match)
    */
   public static String userFieldParamRegex( Integer ufpId, String field )
            throws Exception
   {
      // For ufpId 12 and field "userFieldValue" this yields saveInfo\$.*\$12\$userFieldValue,
      // which matches a key such as "saveInfo$x$12$userFieldValue". The field text is appended
      // unescaped, so regex metacharacters in it take effect.
      String retValue = null;

      Log.beginLibTrace( ufpId );

      try
      {
         // Check rule parameters
         Util.check( ufpId, "UserField Profile ID" );

         // Construct a regex to obtain the input parameter starting with
         // "saveInfo"
         StringBuilder result = new StringBuilder( "saveInfo\\$" );

         // Append any text followed by the profile id and the field name,
         // each separated by '$'
         result.append( ".*\\$" ).append( ufpId ).append( "\\$" ).append(
                  field );

         // Construction successful
         retValue = result.toString();
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Gets the value of the UserField associated with a specified UserField
    * Profile ID based on the values of the method call's collection of input
    * parameters
    * 
    * @throws Exception
    */
   public static String getUserFieldValueFromInputParameters( Integer ufpId )
            throws Exception
   {
      return (String) getUserFieldFieldFromInputParameters( ufpId,
               "userFieldValue" );
   }

   /**
    * Gets the value of the UserField associated with a specified UserField
    * Profile ID based on the values of the method call's collection of input
    * parameters
    * 
    * @throws Exception
    */
   public static Object getUserFieldFieldFromInputParameters( Integer ufpId,
            String field ) throws Exception
   {
      Object retValue = null;

      Log.beginLibTrace( new StringBuilder( "UserFieldProfile Id: " ).append(
               ufpId ).append( ", Field: " ).append( field ).toString() );

      try
      {
         Util.check( ufpId, "UserFieldProfile Id" );

         // Get generic regular expression that can be used to locate the
         // UserField input parameter
         String paramRegex = userFieldParamRegex( ufpId, field );

         if ( !Util.isEmpty( paramRegex ) )
         {
            // getLogicCreator() must be non-null here; without a rule context the call below
            // throws NullPointerException.
            Pattern pattern = Pattern.compile( paramRegex );

            // Now that we have a way of locating the UserField input parameter,
            // we can go ahead and get the collection of input parameters from
            // our logic creator object
            Map<?, ?> inputParams = getLogicCreator().getInputParameters();

            // Just loop through the map till we find an input parameter that
            // matches our regular expression.
            for ( Iterator<?> iterator = inputParams.keySet().iterator(); iterator
                     .hasNext(); )
            {
               String key = (String) iterator.next();
               // matches() must cover the whole key. When several keys match, the map's iteration
               // order decides which one wins.
               if ( pattern.matcher( key ).matches() )
               {
                  // Input parameter found; get the value
                  retValue = inputParams.get( key );
                  break;
               }
            }
         }
         else
         {
            Log.ruleError( "Unable to get userfield parameter regex" );
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Obtains the UserField object based on the matter's collection of input
    * parameters
    * 
    * @throws Exception
    */
   public static UserField getUserFieldFromInputParameters( Integer ufpId )
            throws Exception
   {
      UserField retValue = null;

      Log.beginLibTrace( ufpId );

      try
      {
         Util.check( ufpId, "UserFieldProfile Id" );

         // Get the UserFieldProfile object associated with the passed-in id
         UserFieldProfile ufp = DbBase.retrieveUserFieldProfileById( ufpId );

         // If no profile exists for the id, the method returns null. Data types without a case
         // below get only the common fields.
         if ( ufp != null )
         {
            // Create a new instance
            retValue = new UserField();

            // Populate from UFP instance
            retValue.setUserFieldProfile_id( ufpId );
            retValue.setDataType( ufp.getDataType() );
            retValue.setModule_id( ufp.getModule_id() );
            retValue.setTab_id( ufp.getTab_id() );
            retValue.setRequired( ufp.getRequired() );
            retValue.setUserEditMask( ufp.getUserEditMask() );
            retValue.setLookupCategory( ufp.getLookupCategory() );

            // Now get field values from the input parameters collection.
            // String "userFieldValue" is available on all UserField objects,
            // so begin with that -- and cache its value for later use
            UserFieldType type = UserFieldType.create( ufp.getDataType() );
            String field = "userFieldValue";
            // The raw value is kept for the type-specific fields below. userFieldValue itself gets
            // the trimmed form, with null becoming "".
            String ufValue = (String) getUserFieldFieldFromInputParameters(
                     ufpId, field );
            String strValue = Util.trimToEmpty( ufValue );
            BeanUtils.setSimpleProperty( retValue, field, strValue );

            // Get more properties from the collection of input parameters
            field = "sequence";
            strValue = (String) getUserFieldFieldFromInputParameters( ufpId,
                     field );
            // Integer-valued fields are set only when the text parses as an integer; otherwise
            // they keep their defaults.
            if ( Util.isInteger( strValue ) )
               BeanUtils.setSimpleProperty( retValue, field, Convert
                        .toInteger( strValue ) );

            field = "userField_id";
            strValue = (String) getUserFieldFieldFromInputParameters( ufpId,
                     field );
            if ( Util.isInteger( strValue ) )
               BeanUtils.setSimpleProperty( retValue, field, Convert
                        .toInteger( strValue ) );

            field = "row_id";
            strValue = (String) getUserFieldFieldFromInputParameters( ufpId,
                     field );
            if ( Util.isInteger( strValue ) )
               BeanUtils.setSimpleProperty( retValue, field, Convert
                        .toInteger( strValue ) );

            // The rest depends on the UserField's data type
            switch ( type )
            {
            case STRING:
               field = "stringField";
               // String fields get the untrimmed raw value, which may be null.
               BeanUtils.setSimpleProperty( retValue, field, ufValue );
               break;

            case LOGICAL:
               field = "logicalField";
               // Only the first character is stored, so "Yes" becomes "Y".
               if ( !Util.isEmpty( ufValue ) )
                  BeanUtils.setSimpleProperty( retValue, field, ufValue
                           .substring( 0, 1 ) );
               break;

            case DATETIME:
               field = "dateField";
               if ( !Util.isEmpty( ufValue ) )
                  BeanUtils.setSimpleProperty( retValue, field, DarUtil
                           .getFormattedDate( ufValue ) );
               break;

            case NUMBER:
               field = "numberField";
               if ( !Util.isEmpty( ufValue ) )
               {
                  // A non-decimal value leaves numberField unset rather than failing. The
                  // conversion to double may round values that BigDecimal held exactly.
                  if ( !Util.isDecimal( ufValue ) )
                     break;

                  // Create a BigDecimal from the string and then cast it to a
                  // double value as per the UserField object spec
                  Double value = Convert.toBigDecimal( ufValue ).doubleValue();

                  BeanUtils.setSimpleProperty( retValue, field, value );
               }
               break;

            case HYPERLINK:
               // Hyperlink and entity values come from their own input parameters, not from
               // userFieldValue.
               field = "urlfield";
               strValue = (String) getUserFieldFieldFromInputParameters( ufpId,
                        field );
               if ( !Util.isEmpty( strValue ) )
                  BeanUtils.setSimpleProperty( retValue, field, strValue );
               break;

            // Entity and person user fields share the entity_eid property.
            case ENTITY:
            case PERSON:
               field = "entity_eid";
               strValue = (String) getUserFieldFieldFromInputParameters( ufpId,
                        field );
               if ( Util.isInteger( strValue ) )
                  BeanUtils.setSimpleProperty( retValue, field, Convert
                           .toInteger( strValue ) );
               break;

            case MATTER:
               field = "matterNumber_id";
               strValue = (String) getUserFieldFieldFromInputParameters( ufpId,
                        field );
               if ( Util.isInteger( strValue ) )
                  BeanUtils.setSimpleProperty( retValue, field, Convert
                           .toInteger( strValue ) );
               break;

            }
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Adds new custom property or updates existing one
    */
   public static Serializable putCustomParam( String paramName,
            Serializable paramValue )
   {
      Serializable retValue = null;

      Log.beginLibTrace( new StringBuilder( "Param " ).append( paramName )
               .append( " = " ).append( paramValue ).toString() );
      try
      {
         // Nothing is stored when the name is empty or there is no rule context; null is then
         // returned.
         if ( !Util.isEmpty( paramName ) && getUserData() != null )
         {
            retValue = getCustomParam( paramName );

            // Since the to-be-saved parameter value MUST be non-null, supply
            // null proxy object in place of an actual null reference
            if ( paramValue == null )
               paramValue = nullProxyString;

            // A null value is stored as nullProxyString because the saved value must be non-null.
            // getCustomParam turns it back into null, so a real value equal to "%%%null%%%" also
            // reads back as null. The return value is the previous value, after the same proxy
            // translation.
            getUserData().putCustomParam( paramName, paramValue );
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Returns value of custom property or null if property does not exist
    */
   public static Serializable getCustomParam( String paramName )
   {
      Serializable retValue = null;

      Log.beginLibTrace( paramName );

      try
      {
         if ( !Util.isEmpty( paramName ) && getUserData() != null )
         {
            // The stored proxy string stands for a null assignment and is reported as null. The
            // parameter is still present, so customParamExists reports true for it.
            retValue = (Serializable) getUserData().getCustomParam( paramName );

            // If the value is the null proxy object, set the return value to
            // null
            if ( retValue instanceof String
                     && retValue.equals( nullProxyString ) )
               retValue = null;
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Determines if custom parameter exists
    * 
    * @return true if exists; otherwise, return false
    */
   public static boolean customParamExists( String paramName )
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         // This reads the raw stored value without the proxy translation, so a parameter that was
         // set to null still counts as existing. It needs a rule context, because getUserData() is
         // dereferenced without a null check.
         Object value = getUserData().getCustomParam( paramName );

         if ( value != null )
            retValue = true;
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Removes a custom parameter
    * 
    * @return The parameter's value as a Java Object instance. If the parameter
    *         is not set, then the method call will return null.
    */
   public static Serializable removeCustomParam( String paramName )
   {
      Serializable retValue = null;

      if ( !Util.isEmpty( paramName ) && getUserData() != null )
      {
         // The previous value is read before removal so that it can be returned.
         retValue = getCustomParam( paramName );

         getUserData().removeCustomParam( paramName );
      }

      return retValue;
   }

   /**
    * Gets the collection of rule parameters
    * <p>
    * This is really only useful for ParameterCollection rules but is available
    * to all rule types.
    * </p>
    * 
    * @return The collection of rule parameters; empty if no rule profile is
    *         available
    */
   public static Collection<ScriptParameter> getRuleParameterDefinitions()
   {
      return getParameterDefinitions( getRuleProfile() );
   }

   /**
    * Group 1 is greedy, so it keeps any spaces before the last "-", and group 2 must be exactly
    * three letters in either case. For example, "US Dollar - USD" gives "US Dollar " and "USD",
    * and "Euro - eur" gives "Euro " and "eur" unchanged.
    */
   public static final String currencyCodeRegex = "\\s*(.*)\\s*-\\s*([a-z]{3})\\s*";
   public static final Pattern currencyCodePattern = Pattern.compile(
            currencyCodeRegex, Pattern.CASE_INSENSITIVE );

   // Used internally to allow assignment of null values to saved custom
   // parameters
   private static final String nullProxyString = "%%%null%%%";

   /**
    * Formats invoice link based on specified parameters
    * 
    * @return If successful, the URL string is returned. Otherwise, an empty
    *         string is returned.
    */
   public static String formatInvoiceLink( Integer invoiceId, boolean asHtmlLink )
   {
      String retValue = "";

      try
      {
         // Only create the link if a base URL has been set
         if ( !Util.isEmpty( getApplicationBaseUrl() ) )
         {
            // The base URL only gates link creation; DarUtil.appAccesLink builds the URL from the
            // user data. Any exception, including one from getApplicationBaseUrl, yields "".
            if ( invoiceId != null )
            {
               // Create the URL
               retValue = DarUtil.appAccesLink( invoiceId.toString(),
                        getUserData(), "link1001" );

               // If it is an HTML link, embed our URL string with the html
               // link text
               if ( !Util.isEmpty( retValue ) && asHtmlLink )
               {
                  retValue = new StringBuilder( "<a href='" ).append( retValue )
                           .append( "' style='text-decoration:none'>" ).append(
                                    htmlInvoiceLinkText ).append( "</a>" )
                           .toString();
               }
            }
            else
            {
               Log.debug( "Invoice Id is null; Unable to generate link URL" );
            }
         }
         else
         {
            Log.debug( "Application Base URL not set; Unable to generate link URL" );
         }
      }
      catch ( Exception e )
      {
         retValue = "";
         Log.exception( e );
      }

      return retValue;
   }

   /**
    * Text of the HTML invoice link generated by formatInvoiceLink()
    */
   public static final String htmlInvoiceLinkText = "Click Here To Open Invoice";

   /**
    * Formats matter link based on specified parameters
    * 
    * @return If successful, the URL string is returned. Otherwise, an empty
    *         string is returned.
    */
   public static String formatMatterLink( Integer matterId, URL baseUrl,
            String dbNum, boolean asHtmlLink )
   {
      String retValue = "";

      try
      {
         // Only create the link if a base URL has been set
         if ( !Util.isEmpty( baseUrl ) )
         {
            if ( matterId != null )
            {
               String app = "eCounsel";

               // Create the URL
               if ( baseUrl != null )
               {
                  // With a base URL from getApplicationBaseUrl, which always ends in "/", this
                  // yields "…/app//servlet/…". The "//" step below collapses that to a single
                  // slash. The appstamp value is "eCounsel" followed by the current milliseconds,
                  // so each generated link differs.
                  String tmp = new StringBuilder()
                           .append(baseUrl)
                           .append(
                                    "/servlet/com.ixtenor.servlets.AdminServlet?cmd=about&xslPropFile=loginprompt.xsl")
                           .append(
                                    "&homePageUrl=../servlet/com.ixtenor.servlets.MatterServletURLQUEcmdURLEQUALSmattersummaryURLAMPidValueURLEQUALS")
                           .append( matterId ).append("&useDb=").append(dbNum)
                           .append( "&app=" ).append( app ).append(
                                    "&appstamp=" ).append( app ).append(
                                    new Date().getTime() ).toString();
                  
                  // Splitting on "://" keeps the scheme separator away from the "//" collapse. If
                  // the text holds a second "://" there are more than two parts, only an error is
                  // logged, and the result stays "".
                  String[] parts = tmp.split( "://" );
                  if ( parts.length == 2 )
                  {
                     // Get rid of double slashes (just in case)
                     parts[ 1 ] = parts[ 1 ].replaceAll( "//", "/" );
                     retValue = new StringBuilder( parts[ 0 ] )
                              .append( "://" ).append( parts[ 1 ] ).toString();
                  }
                  else
                  {
                     Log.error( "Invalid format for URL" );
                  }

                  // If it is an HTML link, embed our URL string with the html
                  // link text
                  if ( !Util.isEmpty( retValue ) && asHtmlLink )
                  {
                     retValue = new StringBuilder( "<a href='" ).append(
                              retValue )
                              .append( "' style='text-decoration:none'>" )
                              .append( htmlMatterLinkText ).append( "</a>" )
                              .toString();
                  }
               }
               else
               {
                  Log.debug( "App URL is null; Unable to generate link URL" );
               }
            }
            else
            {
               Log.debug( "Matter Id is null; Unable to generate link URL" );
            }
         }
         else
         {
            Log.debug( "Application Base URL not set; Unable to generate link URL" );
         }
      }
      catch ( Exception e )
      {
         retValue = "";
         Log.exception( e );
      }

      return retValue;
   }

   /**
    * This method may be used by rules to generate URLs that take users directly
    * to matters in the system (used mainly for alerts). The matter summary page
    * will be displayed after login.
    * 
    * @return If successful, the URL string is returned. Otherwise, an empty
    *         string is returned.
    */
   public static String formatMatterLink( Integer matterId, boolean asHtmlLink )
            throws Exception
   {
      // This needs a rule context: getDbInfo() is dereferenced outside any try block, and URL
      // errors from getApplicationBaseUrl propagate.
      return formatMatterLink( matterId, getApplicationBaseUrl(),
               getDbInfo().getDbNum(), asHtmlLink );
   }

   /**
    * Text of the HTML matter link generated by formatMatterLink()
    */
   public static final String htmlMatterLinkText = "Click Here To Open Matter";

   /**
    * Determines if rule profile is a scheduled rule
    */
   public static boolean isScheduledRule( RulesEngineProfile profile )
   {
      boolean retValue = false;

      // Only workflow and alert profiles can be scheduled. Audit rule profiles and null count as
      // triggered.
      if ( profile instanceof WorkflowProfile )
      {
         retValue = Convert
                  .toBoolean( ( (WorkflowProfile) profile ).getIsScheduled() );
      }
      else if ( profile instanceof AlertProfile )
      {
         retValue = Convert.toBoolean( ( (AlertProfile) profile )
                  .getIsScheduled() );
      }

      return retValue;
   }

   /**
    * Determines if rule profile is a triggered rule
    */
   public static boolean isTriggeredRule( RulesEngineProfile profile )
   {
      return !isScheduledRule( profile );
   }

   /**
    * Determines the Program ID associated with a Rule Profile. It defaults to
    * Program 1 if the Rule Profile is not a type of those we expect.
    * 
    * @return The programID associated with profile
    */
   public static int getProgramId( RulesEngineProfile profile )
   {
      // For null or unrecognised profiles the result is 1.
      int retValue = 1; // Default to Program 1

      if ( profile instanceof WorkflowProfile )
      {
         WorkflowProfile prof = (WorkflowProfile) profile;
         retValue = prof.getProgram_id();
      }
      else if ( profile instanceof AuditRuleProfile )
      {
         AuditRuleProfile prof = (AuditRuleProfile) profile;
         retValue = prof.getProgram_id();
      }
      else if ( profile instanceof AlertProfile )
      {
         AlertProfile prof = (AlertProfile) profile;
         retValue = prof.getProgram_id();
      }

      return retValue;
   }

   /**
    * Determines if rule is running within the context of the eCounsel app
    * 
    * @return Boolean value
    */
   public static boolean isEcounsel()
   {
      // With no rule context the program id is -1, so both isEcounsel and isSecretariat return
      // false.
      if ( getProgramId() == 1 )
         return true;
      else
         return false;
   }

   /**
    * Determines if rule is running within the context of the Secretariat app
    * 
    * @return Boolean value
    */
   public static boolean isSecretariat()
   {
      if ( getProgramId() == 2 )
         return true;
      else
         return false;
   }

   /**
    * Retrieves an alert/workflow rule's parameters
    */
   public static String getParameters( RulesEngineProfile prof )
            throws RuleConfigurationError
   {
      String retValue = null;

      Log.beginLibTrace();

      try
      {
         // A null or unrecognised profile throws RuleConfigurationError rather than returning
         // null.
         if ( prof instanceof WorkflowProfile )
            retValue = ( (WorkflowProfile) prof ).getParameters();
         else if ( prof instanceof AuditRuleProfile )
            retValue = ( (AuditRuleProfile) prof ).getParameters();
         else if ( prof instanceof AlertProfile )
            retValue = ( (AlertProfile) prof ).getParameters();
         else
            throw new RuleConfigurationError( "Invalid profile object" );
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Retrieves an alert/workflow rule's parameter definitions
    * 
    * <pre>
    * Note: 
    * Most users will not need to call this method but should call
    * {@see getRuleParameterDefinitions()} instead, which will call this method automatically.
    * </pre>
    */
   public static Collection<ScriptParameter> getParameterDefinitions(
            RulesEngineProfile prof )
   {
      Collection<ScriptParameter> retValue = new ArrayList<ScriptParameter>();

      Log.beginLibTrace();

      try
      {
         if ( prof != null )
         {
            RuleType ruleType = Util.getRuleType();
            // The branch is chosen by the current rule type, not by the profile's class. The
            // profile must therefore match the running rule's type, or the cast throws
            // ClassCastException. Rule types not listed return the empty list.
            switch ( ruleType )
            {
            case WORKFLOW:
               retValue = ( (WorkflowProfile) prof ).getParameterCollection();
               break;

            case ALERT:
               retValue = ( (AlertProfile) prof ).getParameterCollection();
               break;

            case VALIDATION:
               retValue = ( (AuditRuleProfile) prof ).getParameterCollection();
               break;

            case INVOICEAUDIT:
               // Invoice audit rules ignore prof and copy the parameters from IarUtil's collection
               // in index order.
               ParameterCollection pc = IarUtil.getParameterCollection();
               int paramCnt = pc.getSize();
               // The list is sized one above the parameter count before the copy.
               retValue = new ArrayList<ScriptParameter>( paramCnt + 1 );

               for ( int i = 0; i < paramCnt; i++ )
                  retValue.add( pc.getParam( i ) );
               break;
            }
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Determines if the executed rule is a scheduled rule
    */
   public static boolean isScheduledRule()
   {
      return isScheduledRule( getRuleProfile() );
   }

   /**
    * Determines if the executed rule is a triggered rule
    */
   public static boolean isTriggeredRule()
   {
      return isTriggeredRule( getRuleProfile() );
   }

   /**
    * Determines if profiling capability is enabled (for debugging purposes)
    */
   public static boolean isProfilingEnabled()
   {
      return !Util.hasRuleContext() ? false : Util.getRuleContext()
               .isProfilingEnabled();
   }

   /**
    * Determines if a matter is being deleted
    */
   public static boolean isMatterDeleteProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( MatterDelete.class );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if an invoice is being imported
    */
   public static boolean isInvoiceImportProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( GenericInvoiceImport.class );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if an Invoice is being deleted
    */
   public static boolean isInvoiceDeleteProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( InvoiceDelete.class );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if an Invoice rollup calculation is being performed
    */
   public static boolean isInvoiceRollupProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( InvoiceDetailRollupAmountCalculator.class );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if an invoice allocation recalculation is being performed
    */
   public static boolean isInvoiceAllocationRecalcProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( InvoiceAllocationRecalculator.class );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if a global-assign action is being performed
    */
   public static boolean isGlobalAssignWizardProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( GlobalAssignUpdate.class, "doGlobalAssign" );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if a global-reassign action is being performed
    */
   public static boolean isGlobalReassignWizardProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( GlobalAssignUpdate.class,
                  "doGlobalReassign" );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if a global-unassign action is being performed
    */
   public static boolean isGlobalUnassignWizardProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( GlobalAssignUpdate.class,
                  "doGlobalUnassign" );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if a new matter import wizard process is being run
    */
   public static boolean isNewMatterWizardProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util
                  .calledBy( MatterRecordBuilder.class, "processRecord" );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if the copy matter process is being performed
    */
   public static boolean isCopyMatterProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         retValue = Util.calledBy( CopyLogic.class, "processLogic" );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Determines if an object is being deleted
    */
   public static boolean isObjectDeleteProcess()
   {
      boolean retValue = false;

      Log.beginLibTrace();

      try
      {
         // Every isInsert/isUpdate/isDelete call goes through this call-stack test.
         retValue = Util.calledBy( DeleteCommand.class );
      }
      finally
      {
         Log.endLibTrace( Boolean.valueOf( retValue ) );
      }

      return retValue;
   }

   /**
    * Gets the Java Object associated with a specific key from the collection of
    * input parameters
    * 
    * @param key The key
    * @return The value of the named input parameter or null if not found
    */
   public static Object getInputParameterObject( String key )
   {
      Object retValue = null;

      Log.beginLibTrace( key );

      try
      {
         // An empty key or a missing logic creator gives null. Exceptions are logged, and any
         // failure also reads as null.
         if ( !Util.isEmpty( key ) )
         {
            // Get the collection of input parameters from the logic creator
            // object
            @SuppressWarnings( "unchecked" )
            Map<String, Object> params = getLogicCreator()
                     .getInputParameters();

            if ( params != null )
               retValue = params.get( key );
            else
               Log.ruleError( "Input parameters is null" );
         }
         else
         {
            Log.ruleError( "Key is null or empty" );
         }
      }
      catch ( Exception e )
      {
         Log.exception( e );
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Get String value of a specific key from the collection of input parameters
    * 
    * @param key The key
    * @return The value of the named input parameter or an empty string if not
    *         found or if an error occurs
    */
   public static String getInputParameter( String key )
   {
      String retValue = "";

      try
      {
         Object obj = getInputParameterObject( key );

         // Never null: a missing value gives "", and values that are not Strings go through
         // toString().
         if ( obj instanceof String )
            retValue = (String) obj;
         else if ( obj != null )
            retValue = obj.toString();
      }
      catch ( Exception ignore )
      {
      }

      return retValue;
   }

   /**
    * Adds a string suitable to be displayed on a UI view form as a validation
    * error
    * 
    * <pre>
    *    This method is intended for Validation rules only.
    *    
    *    If parameter is a collection, a RuleErrorList or a single object, then
    *    the method call will generate an appropriately formatted string suitable
    *    for HTML display. When there is more than one error, each individual
    *    error is wrapped in an "<li>" tag. 
    *    
    *    Also, when formatting the return string, the method call will
    *    ignore objects for which Util.isEmpty() returns true.
    *    
    *    Quite commonly, this method will be called using a Java List ...
    *    
    *    {
    *        ...
    *        List&lt;String&gt; rlist = new ArrayList&lt;String&gt;();
    *        
    *        ...
    *        if (error condition) {
    *            rlist.add("error message");
    *        }
    *        
    *        SuiteUtil.addValidationError(rlist);
    *    }
    *    
    *    </pre>
    */
   public static void addValidationError( Object obj )
   {
      if ( obj != null )
      {
         // Make sure the rule is indeed a validation rule
         RulesEngine engine = getRuleEngine();
         // Only validation (audit rule) engines collect errors; for other engines this just logs a
         // rule error.
         if ( engine instanceof AuditRuleEngine )
         {
            Collection objects = null;

            if ( obj instanceof Collection )
            {
               objects = (Collection) obj;
            }
            else if ( obj instanceof RuleErrorList )
            {
               RuleErrorList rel = (RuleErrorList) obj;
               objects = rel.getErrors();
            }
            else
            {
               // Create the collection
               objects = new ArrayList<Object>();

               objects.add( obj );
            }

            StringBuilder sb = new StringBuilder();
            for ( Object errorObj : objects )
            {
               if ( !Util.isEmpty( errorObj ) )
               {
                  String msg = errorObj.toString();
                  // Items are wrapped in <li> only when the collection has more than one element,
                  // counting empty ones. So ["a", ""] gives "<li>a</li>", and a single item is
                  // added as bare text.
                  if ( objects.size() > 1 )
                     msg = new StringBuilder( "<li>" ).append( msg ).append(
                              "</li>" ).toString();
                  sb.append( msg );
               }
            }

            // Empty objects add no error.
            if ( sb.length() > 0 )
               engine.addError( sb.toString() );
         }
         else
         {
            Log.ruleError( "Util.addValidationError() called, but the rule is not a validation rule" );
         }
      }
   }

   /**
    * Creates a system user data instance from a specified database info instance
    * <p>
    * This particular user data instance will be specified in all cases to have
    * a user ID of one.
    * </p>
    * 
    * @param dbi DatabaseInfo instance representing the database to associate
    *            with the UserData instance
    * @param appname Application name to be associated with the UserData
    *           instance
    * @return UserData instance or null if fails
    * @throws com.ixtenor.techserv.tsutil.error.RuleError
    */
   public static UserData createSystemUserData( DatabaseInfo dbi, String appname )
            throws RuleError
   {
      UserData retValue = null;

      // Check parameters
      Util.check( dbi, "Database Info" );
      Util.check( appname, "Application Name" );

      // Util.check failures above propagate as RuleError. An exception thrown after the UserData
      // is constructed is only logged, and the partly populated instance is still returned.
      try
      {
         // Create the UserData instance
         retValue = new UserData();

         // Set database information
         retValue.setDbInfo( dbi );

         // Create and provide the data instance which services security
         // and assign them to the userdata instance member vars
         ApplicationSecurityService securityService = new ApplicationSecurityServiceImpl();
         retValue.setSecurityService( securityService );

         ApplicationViewService viewService = new ApplicationViewServiceImpl();
         retValue.setViewService( viewService );

         SystemSettingService systemSettingService = new SystemSettingServiceImpl();
         retValue.setSystemSettingService( systemSettingService );

         PreferenceService preferenceService = new PreferenceServiceImpl();
         retValue.setPreferenceService( preferenceService );

         // Set some other UserData properties
         retValue.setUserID( SYSTEM_USERID );
         retValue.setLoginName( SYSTEM_USERNAME );
         retValue.setLoginTime( new Timestamp( System.currentTimeMillis() ) );
         retValue.setUserFullName( SYSTEM_USERNAME );
         retValue.setProgramName( appname );
         retValue.setAppName( appname );
         retValue.setUserAgent( "none" );
         retValue.setIpAddress( "localhost" );
      }
      catch ( Exception e )
      {
         Log.exception( e );
      }

      return retValue;
   }

   /**
    * System user name
    */
   public static final String SYSTEM_USERNAME = "system";

   /**
    * System user id
    */
   public static final int SYSTEM_USERID = 1;

   /**
    * Creates a logic creator instance from a specified database info instance
    * and application name
    * <p>
    * Note that this method will create a system-based user data instance if
    * one is not provided.
    * </p>
    * 
    * @param dbi DatabaseInfo instance representing the database to associate
    *            with the UserData instance
    * @param userData User Data
    * @param appName Application name
    * @return LogicCreator instance
    * @throws Exception
    */
   public static LogicCreator createLogicCreator( DatabaseInfo dbi,
            UserData userData, String appName ) throws Exception
   {
      // Caches are initialised with the new logic creator, so it must exist and carry the user
      // data first.
      MiscInitLogic retValue = null;

      try
      {
         // Create a UserData instance if one is not specified
         if ( userData == null )
            userData = createSystemUserData( dbi, appName );

         // Check user data instance
         Util.check( userData, "User Data not set or creation failed" );

         // Create the logic creator suite logic command object
         retValue = (MiscInitLogic) createLogicClass( MiscInitLogic.class,
                  userData );

         // Check logic creator
         Util.check( retValue, "Logic Creator creation failed" );

         // Set user data and system operator flag
         retValue.setUserData( userData );
         retValue.setSystemOp( true );

         // Initialize caches using logic creator
         userData.initSystemSettingCache( retValue );
         userData.initSecurityCache( retValue );
         userData.initPreferenceCache( retValue );
         userData.initViewCache( retValue );

         // Set input parameters
         Hashtable<String, Object> params = retValue.getEssentialInputParams();
         retValue.setInputParameters( params );
         params.put( "applicationName", appName );

         // Set the logs folder used by the logger
         String logsFolder = DarUtil.getLogFolder( userData );
         Util.check( logsFolder, "Unable to determine log folder" );
         // The logs folder must be in the request cache before execute(), which initialises the
         // logger. The service locator is registered last. Any failure is printed and rethrown.
         RequestLevelCache.getInstance().put( "logsFolder", logsFolder );

         // Make sure logger is initialized by executing command here
         retValue.execute();

         // Initialize the Service Locator
         serviceLocatorInit();
      }
      catch ( Exception e )
      {
         e.printStackTrace();
         throw e;
      }

      return retValue;
   }

   /**
    * Method to format base currency values of all digits
    * 
    * @throws Exception
    */
   public static String formatBaseCurrencyValue( BigDecimal value,
            boolean incCurrencySymbol ) throws Exception
   {
      String retValue = null;

      Log.beginLibTrace( value );

      try
      {
         Util.check( value, "Value" );

         UserData userData = getUserData();

         // Check for null
         Util.check( userData, "User Data" );

         retValue = DarUtil.getFormattedCurrency( value, userData );

         if ( incCurrencySymbol && getBaseCurrencyInfo() != null )
         {
            String currencySym = getBaseCurrencyInfo().getCurrencySpecifier();

            if ( currencySym != null )
            {
               // The symbol is prefixed with no separator, so "$" and "10.00" give "$10.00".
               retValue = new StringBuilder( currencySym ).append( retValue )
                        .toString();
            }
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Method to format a base currency value with a currency symbol
    * 
    * @throws Exception
    */
   public static String formatBaseCurrencyValue( BigDecimal value )
            throws Exception
   {
      return formatBaseCurrencyValue( value, true );
   }

   /**
    * Method to format a base currency value with a currency symbol
    * 
    * @throws Exception
    */
   public static String formatBaseCurrencyValue( double value ) throws Exception
   {
      // The double is boxed and converted to BigDecimal before formatting, so its binary value
      // carries through.
      return formatBaseCurrencyValue( Convert.toBigDecimal( Double.valueOf( value ) ) );
   }

   /**
    * Method to return the currency info for the dbnum used in the format method
    */
   public static CurrencyInfo getBaseCurrencyInfo()
   {
      return getUserData() == null ? null : getUserData().getCurrencyInfo();
   }

   /**
    * Method to return the currency symbol if available
    */
   public static String getBaseCurrencySymbol()
   {
      String retValue = null;

      CurrencyInfo info = getBaseCurrencyInfo();

      if ( info != null )
      {
         retValue = info.getCurrencySpecifier();
      }

      return retValue;
   }

   public static String getBaseCurrency()
   {
      return getBaseCurrencyInfo() == null ? null : getBaseCurrencyInfo()
               .getBaseCurrency();
   }

   public static String[] parseCurrency( String eCounselCurrencyCode )
   {
      String[] retValue = null;

      Log.beginLibTrace( eCounselCurrencyCode );

      try
      {
         // If the input string is null or empty, assume the user's base
         // currency
         if ( Util.isEmpty( eCounselCurrencyCode ) )
            eCounselCurrencyCode = getBaseCurrency();

         // Empty input falls back to the base currency. If that is also null, or a string does
         // not match, the result is null.
         Matcher m = currencyCodePattern.matcher( eCounselCurrencyCode != null ? eCounselCurrencyCode : "" );
         if ( m.matches() )
         {
            retValue = new String[] { m.group( 1 ), m.group( 2 ) };
         }
         else
         {
            Log.debug( new StringBuilder()
                     .append("Not a valid eCounsel currency code: \"")
                     .append(eCounselCurrencyCode).append("\"").toString());
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Method to return the currency code expected by the invoice table
    */
   public static String getCurrencyISOCode( String suiteCurrencyCode )
   {
      // If the text does not match, the original argument is returned unchanged, even when the
      // base currency was substituted for it.
      String retValue = suiteCurrencyCode;

      Log.beginLibTrace( suiteCurrencyCode );

      try
      {
         // If the input string is null or empty, assume the user's base
         // currency
         if ( Util.isEmpty( suiteCurrencyCode ) )
            suiteCurrencyCode = getBaseCurrency();

         // "US Dollar - USD" yields "USD".
         Matcher m = currencyCodePattern.matcher( suiteCurrencyCode );
         if ( m.matches() )
         {
            retValue = m.group( 2 );
         }
         else
         {
            Log.debug( new StringBuilder().append( "Not a valid currency code: \"" )
                     .append( suiteCurrencyCode ).append("\"").toString());
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   public static String getBaseCurrencyISOCode()
   {
      return getCurrencyISOCode( getBaseCurrency() );
   }

   public static boolean isBaseCurrency( String suiteCurrencyCode )
   {
      // The full suite code is compared without regard to case. A non-empty argument needs base
      // currency info, because getBaseCurrency() is dereferenced.
      if ( !Util.isEmpty( suiteCurrencyCode )
               && getBaseCurrency().equalsIgnoreCase( suiteCurrencyCode ) )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Adds a rule parameter to the collection unless one with the same name
    * already exists
    */
   public static void addRuleParameter( ParameterCollection params,
            String paramName, String paramDesc, String paramType )
   {
      // Check for valid parameters
      if ( Util.isEmpty( paramName ) || Util.isEmpty( paramDesc )
               || Util.isEmpty( paramType ) )
      {
         Log.ruleError( "Invalid parameters" );
      }
      else
      {
         // Make sure no parameter exists having the same name
         if ( params.getParam( paramName ) == null )
         {
            // A duplicate name is rejected and only logged. The message shows the description, not
            // the name.
            params.add( paramName, paramDesc, paramType );
         }
         else
         {
            Log.ruleError( new StringBuilder().append("Unable to add rule parameter \"")
                     .append(paramDesc).append("\" because of name conflict").toString());
         }
      }
   }

   /**
    * Method to determine if profiling is enabled for a module
    * (AuditRules,Alerts,Workflow) based on system settings
    * 
    * @param eng The rules engine
    * @return true if profiling is enabled for the engine's module
    */
   public static boolean isProfilingEnabled( RulesEngine eng )
   {
      boolean retValue = false;

      try
      {
         String propName = null;

         // Engines other than these three never report profiling enabled. Setting lookup failures
         // also give false.
         if ( eng instanceof AuditRuleEngine )
            propName = "ENABLE AUDIT RULES MODULE PROFILING";
         else if ( eng instanceof WorkflowEngine )
            propName = "ENABLE WORKFLOW MODULE PROFILING";
         else if ( eng instanceof AlertEngine )
            propName = "ENABLE ALERTS MODULE PROFILING";

         if ( propName != null )
         {
            String value = SuiteUtil.getSuiteSystemSetting( propName );
            retValue = Convert.toBoolean( value );
         }
      }
      catch ( Exception ignore )
      {
      }

      return retValue;
   }

   /**
    * Method to refresh all server-based settings (server-based retrieve caches,
    * server-based tasks, etc.)
    * 
    * @throws Exception
    */
   public static void refreshAllServerSettings() throws Exception
   {
      Log.beginLibTrace();

      try
      {
         // This needs a rule context; without one, userData is null and the first refresh throws.
         LogicCreator lc = getLogicCreator();
         UserData userData = getUserData();

         // Refresh view and metadata caches
         userData.getViewService().refreshViewProfileModuleCacheForUser( lc );
         userData.getViewService().refreshMetadataCacheForUser( lc );
         userData.getViewService().refreshMetadataCacheForRule( lc );
         userData.getViewService().refreshRuleProfile_LookupCodeCache( lc );

         // Refresh lookup categories (clear cache and reload)
         LookupCategoryCache.getInstance().clearCache( userData );
         // Each cache is cleared before the matching list command is executed to reload it, so
         // this order matters. Error texts are only cleared and load again on demand. Registered
         // tasks are cleared for this database number only.
         LookupCodeCategoryList lccList = (LookupCodeCategoryList) lc
                  .initLogicClass( LookupCodeCategoryList.class );
         lccList.execute();

         // Refresh lookup codes (clear cache and reload)
         LookupCache.getInstance().clearCache( userData );
         LookupCodeList lcList = (LookupCodeList) lc
                  .initLogicClass( LookupCodeList.class );
         lcList.execute();

         // Refresh system settings
         userData.getSystemSettingService().refreshSettings( lc );

         // Refresh errors (clear everything and let it load on-demand)
         ErrorService.getInstance().clearCache( userData );

         // Refresh tasks
         TaskManagerFactory.getTaskManager().clearRegisteredTasks(
                  userData.getDbInfo().getDbNum() );
      }
      finally
      {
         Log.endLibTrace();
      }
   }

   /**
    * Gets the rule type associated with a specific engine instance
    * 
    * <pre>
    * Returns RuleType enum value INVOICEAUDIT if eng is null.
    * </pre>
    * 
    * @param eng The engine whose rule type is to be retrieved
    * @return RuleType enum value (null if undetermined)
    */
   public static RuleType getRuleTypeForEngine( RulesEngine eng )
   {
      RuleType retValue = null;

      // A null engine maps to INVOICEAUDIT; any other engine class maps to null.
      if ( eng instanceof AlertEngine )
         retValue = RuleType.ALERT;
      else if ( eng instanceof AuditRuleEngine )
         retValue = RuleType.VALIDATION;
      else if ( eng instanceof WorkflowEngine )
         retValue = RuleType.WORKFLOW;
      else if (eng == null)
         retValue = RuleType.INVOICEAUDIT;

      return retValue;
   }

   /**
    * Gets the rule type associated with a specific service class
    * 
    * @param svc The service class whose rule type is to be retrieved
    * @return RuleType enum value (null if undetermined)
    */
   public static RuleType getRuleTypeForService(
            Class<? extends RuleService> svc )
   {
      RuleType retValue = null;

      // Classes are compared by identity, so a subclass maps to null. This variant has no
      // INVOICEAUDIT mapping, unlike the name-based one below.
      if ( svc == AlertService.class )
         retValue = RuleType.ALERT;
      else if ( svc == AuditRuleService.class )
         retValue = RuleType.VALIDATION;
      else if ( svc == WorkflowService.class )
         retValue = RuleType.WORKFLOW;

      return retValue;
   }

   /**
    * Gets the rule type associated with a specific service class
    * 
    * @param svcClassName The name of the service class whose rule type is to
    *           be retrieved
    * @return RuleType enum value (null if undetermined)
    */
   public static RuleType getRuleTypeService( String svcClassName )
   {
      RuleType retValue = null;

      // svcClassName must be non-null.
      if ( svcClassName.equals( AlertService.class.getName() ) )
         retValue = RuleType.ALERT;
      else if ( svcClassName.equals( AuditRuleService.class.getName() ) )
         retValue = RuleType.VALIDATION;
      else if ( svcClassName.equals( WorkflowService.class.getName() ) )
         retValue = RuleType.WORKFLOW;
      else if ( svcClassName.equals( InvoiceAuditRuleService.class.getName() ) )
         retValue = RuleType.INVOICEAUDIT;

      return retValue;
   }

   /**
    * Returns the name of the rule associated with the profile instance
    */
   public static String getRuleName( RulesEngineProfile profile )
   {
      // Null or unrecognised profiles give "unknown", whereas getRuleDescription gives null.
      String retValue = "unknown";

      if ( profile instanceof WorkflowProfile )
      {
         retValue = ( (WorkflowProfile) profile ).getName();
      }
      else if ( profile instanceof AuditRuleProfile )
      {
         retValue = ( (AuditRuleProfile) profile ).getName();
      }
      else if ( profile instanceof AlertProfile )
      {
         retValue = ( (AlertProfile) profile ).getName();
      }

      return retValue;
   }

   /**
    * Returns the name of the trigger table associated with the rule profile
    */
   public static String getTriggerTable( RulesEngineProfile profile )
   {
      String retValue = "unknown";

      if ( profile instanceof WorkflowProfile )
      {
         retValue = ( (WorkflowProfile) profile ).getTableName();
      }
      else if ( profile instanceof AuditRuleProfile )
      {
         retValue = ( (AuditRuleProfile) profile ).getTableName();
      }
      else if ( profile instanceof AlertProfile )
      {
         retValue = ( (AlertProfile) profile ).getTableName();
      }

      return retValue;
   }

   /**
    * Convenience method to return the name of the TriggerTable for the
    * currently-executing rule.
    * 
    * @see #getTriggerTable( RulesEngineProfile )
    */
   public static String getTriggerTable()
   {
      return getTriggerTable( getRuleProfile() );
   }

   /**
    * Registers services with the Service Locator; called when a logic creator
    * is created
    */
   static void serviceLocatorInit()
   {
      // Class.forName forces the static initialisers of these classes to run now. A missing class
      // is only printed. Exceptions from register propagate.
      try
      {
         // Register the lobby data provider
         ServiceLocator.instance().register( ILobbyDataProvider.class.getName(),
                  LobbyDataProvider.class );

         // Add the IJdbcDataSourceProvider as a Service
         ServiceLocator.instance().register(
                  IJdbcDataSourceProvider.class.getName(),
                  JdbcDataSourceProviderImpl.class );

         // Try loading immediate static module dependencies
         Class.forName( ConnectionKeeper.class.getName() );
         Class.forName( InvoiceNotification.class.getName() );
      }
      catch ( ClassNotFoundException e )
      {
         e.printStackTrace();
      }
   }

   static BaseLogic<?> createLogicClass( Class<?> aLogicClass,
            UserData userData ) throws Exception
   {
      // Constant and local var definitions
      Class<?>[] pTypes =
      {
         UserData.class
      };
      // The logic class must have a public constructor taking exactly UserData, or
      // NoSuchMethodException is thrown.
      Constructor<?> lConstructor = aLogicClass.getConstructor( pTypes );

      // Call the constructor to create the logic command object
      Object[] objs =
      {
         userData
      };
      BaseLogic<?> logicObject = (BaseLogic<?>) lConstructor.newInstance( objs );

      // Return the created logic command object
      return logicObject;
   }

   public static String getRuleDescription( RulesEngineProfile ruleProfile )
   {
      String retValue = null;

      if ( ruleProfile instanceof WorkflowProfile )
      {
         retValue = ( (WorkflowProfile) ruleProfile ).getDescription();
      }
      else if ( ruleProfile instanceof AuditRuleProfile )
      {
         retValue = ( (AuditRuleProfile) ruleProfile ).getDescription();
      }
      else if ( ruleProfile instanceof AlertProfile )
      {
         retValue = ( (AlertProfile) ruleProfile ).getDescription();
      }

      return retValue;
   }

   /**
    * This routine can be used to get a list of the contents of the specified
    * field from the collection of data instances, optionally unique.
    * 
    * @param dataObjects Collection of data object instances
    * @param fieldName Name of field whose value is to be extracted
    * @param uniqueValues Whether only unique values are to be returned
    * 
    * @return Collection of values (hash set if unique, otherwise array list)
    * 
    * @throws Exception Thrown if parameters are invalid
    */
   public static Collection extractFields( Collection dataObjects,
            String fieldName, boolean uniqueValues ) throws Exception
   {
      Collection retValue = uniqueValues ? new HashSet() : new ArrayList();

      Log.beginLibTrace();

      try
      {
         // Check parms
         Util.check( dataObjects, "Data Objects" );
         Util.check( fieldName, "Field Name" );

         for ( Iterator i = dataObjects.iterator(); i.hasNext(); )
         {
            Object obj = i.next();
            // Objects that are not BaseDataClass instances, and empty field values, are skipped
            // silently.
            if ( obj instanceof BaseDataClass )
            {
               BaseDataClass bd = (BaseDataClass) obj;
               Object value = bd.getValue( fieldName );

               // Add field value if it is valid and unique (if required)
               if ( !Util.isEmpty( value ) )
               {
                  // For unique Strings the comparison ignores case, and the first spelling seen is
                  // kept, so "Smith" then "SMITH" gives ["Smith"]. Unique results come from a
                  // HashSet and have no order; non-unique results keep duplicates in input order.
                  if ( !uniqueValues
                           || ( ( value instanceof String ) ? !Util
                                    .containsIgnoreCase( retValue,
                                             (String) value ) : !retValue
                                    .contains( value ) ) )
                  {
                     retValue.add( value );
                  }
               }
            }
         }
      }
      finally
      {
         Log.endLibTrace();
      }

      return retValue;
   }

   /**
    * Method to return the date format associated with the current suite
    * database
    * 
    * @throws Exception
    */
   public static String getSuiteDateFormat() throws Exception
   {
      return DarUtil.getDateFormat( getUserData() );
   }

   /**
    * Method to return the time format associated with the current suite
    * database
    * 
    * @throws Exception
    */
   public static String getSuiteTimeFormat() throws Exception
   {
      return DarUtil.getTimeFormat( getUserData() );
   }

   /**
    * Method to return the date/time format associated with the current suite
    * database
    * 
    * @throws Exception
    */
   public static String getSuiteDateTimeFormat() throws Exception
   {
      return DarUtil.getDateTimeFormat( getUserData() );
   }

   /**
    * Returns the name of the logical group pointed to by a logical group id
    * 
    * @throws Exception
    */
   public static String retrieveLogicalGroupDescription( Integer logicalGroupId )
            throws Exception
   {
      String retValue = null;

      Log.beginLibTrace();

      try
      {
         Util.check( logicalGroupId, "Logical Group Id" );

         String sql = "SELECT :COLNAMES: FROM :TQ:LogicalGroup WHERE (logicalGroup_id = ?)";
         Object[] params =
         {
            logicalGroupId
         };
         String[] colNames =
         {
            "description"
         };

         retValue = Sql.selectUnique( sql, params, colNames, String.class );
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Returns the long matter name associated with a specific matter instance
    * 
    * @throws Exception
    */
   public static LongComments retrieveLongMatterName( Integer matterId )
            throws Exception
   {
      LongComments retValue = null;

      Log.beginLibTrace();

      try
      {
         Util.check( matterId, "Matter Id" );

         String sql = "SELECT :COLNAMES: FROM :TQ:Matter m WHERE (MatterNumber_ID = ?)";
         Object[] params =
         {
            matterId
         };
         String[] colNames =
         {
            "LongMatterName_ID"
         };

         Integer commentsId = Sql.selectUnique( sql, params, colNames,
                  Integer.class );

         // Without a LongMatterName_ID the result is null. Otherwise only the comments text is
         // filled in.
         if ( commentsId != null )
         {
            retValue = new LongComments();

            // Retrieve the long matter name
            retValue.setComments( DbBase.retrieveComments( commentsId ) );
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Returns a string in one of two possible formats representing the
    * description of an object's task instance
    * 
    * @throws Exception
    */
   public static String retrieveTaskName( Integer taskId, boolean useSuiteFormat )
            throws Exception
   {
      String retValue = null;

      Log.beginLibTrace();

      try
      {
         String sql = "SELECT :COLNAMES: FROM :TQ:Task WHERE (Task_ID = ?)";
         Object[] params =
         {
            taskId
         };
         String[] colNames =
         {
            "taskName", "acca"
         };

         Task task = Sql.selectUnique( sql, params, colNames, Task.class );

         // The suite format is "acca - name", so acca "A100" and name "Drafting" give "A100 -
         // Drafting".
         if ( task != null )
         {
            if ( useSuiteFormat )
               retValue = new StringBuilder().append( task.getAcca() ).append(
                        " - " ).append( task.getTaskName() ).toString();
            else
               retValue = task.getTaskName();
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Returns a string in one of two possible formats representing the
    * description of an object's phase instance
    * 
    * @throws Exception
    */
   public static String retrievePhaseName( Integer phaseId, boolean useSuiteFormat )
            throws Exception
   {
      String retValue = null;

      Log.beginLibTrace();

      try
      {
         String sql = "SELECT :COLNAMES: FROM :TQ:Phase WHERE (Phase_ID = ?)";
         Object[] params =
         {
            phaseId
         };
         String[] colNames =
         {
            "phaseName", "acca"
         };

         Phase phase = Sql.selectUnique( sql, params, colNames, Phase.class );

         if ( phase != null )
         {
            if ( useSuiteFormat )
               retValue = new StringBuilder().append( phase.getAcca() ).append(
                        " - " ).append( phase.getPhaseName() ).toString();
            else
               retValue = phase.getPhaseName();
         }
      }
      finally
      {
         Log.endLibTrace( retValue );
      }

      return retValue;
   }

   /**
    * Maximum length of script names
    */
   public static final int maxRuleNameLength = 50;

   /**
    * Maximum length of script descriptions
    */
   public static final int maxRuleDescriptionLength = 255;

   /**
    * Maximum length of a script tag
    */
   public static final int maxRuleTagLength = 20;

   /**
    * Returns the program ID of the current rule context or -1 if there is none
    */
   private static int getProgramId()
   {
      return !Util.hasRuleContext() ? -1 : Util.getRuleContext().getProgramId();
   }

   /**
    * Name of the variable used to ignore tab read-only settings
    */
   public static final String ignoreTabReadOnlyVariable = "ignoreTabReadOnly";

}
