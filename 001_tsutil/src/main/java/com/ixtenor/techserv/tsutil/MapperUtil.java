/*
 * Lets a mapper script start or join a RuleContext. The first call for a rule service creates a
 * context through ruleInit and marks it with mapperScriptTag. Later calls, while that context is
 * still current, find the mark and reuse the context instead of starting a new one.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.common.AppLogger;
import com.ixtenor.common.LogicCreator;

public abstract class MapperUtil extends Util {
	/**
	 * Key in RuleContext.data whose presence marks a context as created by mapperScriptInit.
	 */
	public final static String mapperScriptTag = "isMapperScript";
	
	public RuleContext mapperScriptInit(LogicCreator logicCreator, AppLogger logger, String ruleService, String ruleName, String ruleTag, String ruleVersion, boolean runRulesOnUpdates) throws Exception {
		RuleContext retValue = null; 

		// Reuse happens only if the current rule belongs to this service and carries the tag. A
		// current context started some other way gets a fresh one.
		if (!isInitialized(ruleService)) {
			retValue = ruleInit(null, logicCreator, logicCreator.getUserData(), logger, ruleService, ruleName, ruleTag, ruleVersion, null, runRulesOnUpdates, false);
			retValue.data.put(mapperScriptTag,true);
			Log.debug("New RuleContext added for script: " + ruleService);
		}
		else {
			retValue = RuleContext.getCurrent();
			Log.debug("Reusing existing RuleContext for script: " + ruleService);
		}
	    return retValue;	    
	}
	
	public void mapperScriptEnd() {
		ruleEnd();
	}

	public static boolean isInitialized(String ruleService) {
		boolean retValue = false;

		if (RuleContext.isCurrentRule(Util.ruleClassName(ruleService))) {
			RuleContext rc = RuleContext.getCurrent();
			if (rc.data.get(mapperScriptTag) != null) {
				retValue = true;
			}
		}
		return retValue;
	}

	/**
	 * Tells the rule framework that rules started from mapper scripts may not recurse.
	 */
	@Override
	public boolean rulesCanRecurse() {
		return false;
	}
}
