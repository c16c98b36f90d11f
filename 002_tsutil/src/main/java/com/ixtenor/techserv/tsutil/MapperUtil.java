package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;

/**
 * This class provides utilities specifically for creating mapper rule scripts.
 */
public abstract class MapperUtil extends Util
   {


   /**
    * Reserved key in the rule context data that marks the context as belonging to a mapper script.<br>
    */
   static public final String mapperScriptTag = "isMapperScript";



   /**
    * Initializes the rule context for a Mapper rule script, or reuses the existing one if the
    * script has already been initialized. Call mapperScriptEnd() rather than ruleEnd() to end
    * the script.<br>
    * @param  logicCreator        The rules logicCreator.
    * @param  logger              The application logger.
    * @param  ruleService         The rule service (script) name.
    * @param  ruleName            The rule name.
    * @param  ruleTag             The rule's tag.
    * @param  ruleVersion         Optionally identifies the version of the mapped rule.
    * @param  runRulesOnUpdates   True to run rules on updates.
    * @return                     The new or reused rule context.
    * @throws  Exception          Thrown if the rule context cannot be initialized.
    */
   public RuleContext mapperScriptInit(
      LogicCreator         logicCreator,
      AppLogger            logger,
      String               ruleService,
      String               ruleName,
      String               ruleTag,
      String               ruleVersion,
      boolean              runRulesOnUpdates)
      throws Exception
   {
      RuleContext              retValue      = null;

      // The tag check in isInitialized lets a second call from the same script reuse its context
      // instead of starting a new one.
      if( !isInitialized( ruleService ) )
      {
         retValue = ruleInit( null, logicCreator, logicCreator.getUserData(), logger,
            ruleService, ruleName,
            ruleTag, ruleVersion, null, runRulesOnUpdates, false );
         // isInitialized only tests that this key is present, so any non-null value marks the
         // context as a mapper context.
         retValue.data.put( mapperScriptTag, Boolean.valueOf( true ) );
         Log.debug( "New RuleContext added for script: " + ruleService );
      }
      else
      {
         // Reached only when the current rule matches ruleService and the current context already
         // carries the mapper tag.
         retValue = Util.getRuleContext(  );
         Log.debug( "Reusing existing RuleContext for script: " + ruleService );
      }
      return retValue;
   }

   /**
    * This must be the last statement in the \@endScript() method for Mapper rule scripts.
    * It calls ruleEnd.
    * <p>
    */
   public void mapperScriptEnd(  )
   {
      // Pairs with mapperScriptInit; all the ending work is delegated to ruleEnd.
      ruleEnd(  );
   }

   /**
    * This tests for whether the mapper script has been opened.<br>
    *
    * @param ruleClassName  The name of the calling rule.
    * @return True If the rule is a the current rule context, and the mapper script is open,
    * otherwise false.
    */
   static public boolean isInitialized( String ruleClassName )
      {
      boolean          retValue  = false;
      // Both the current-rule match and an existing context are needed; a context left by another
      // rule does not count.
      if( RuleContext.isCurrentRule( Util.ruleClassName( ruleClassName ) ) &&
          Util.hasRuleContext(  )      )
         {
         RuleContext              rc  = Util.getRuleContext(  );
         if( rc.data.get( mapperScriptTag ) != null )
            {
            retValue   = true;
            }
         }
      return retValue;
      }

   /**
    * Mapper scripts do not recurse thus this method always returns false.<br>
    * @return  False.
    */
   @Override
   public boolean rulesCanRecurse(  )
   {
      return false;
   }
   }
