/* Stand-in for the suite server's com.ixtenor.auditrules.AuditRuleEngine: runs validation rules; their errors are collected by addError (tsutil host stand-in). */
package com.ixtenor.auditrules;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.RulesEngine;

public class AuditRuleEngine extends RulesEngine {

	public AuditRuleEngine(LogicCreator logicCreator) throws Exception {
		super(logicCreator);
	}

	@Override
	protected void init() {
		logFile = "auditrules.log";
		enablerPreference = "ENABLE AUDIT RULES MODULE LOGGING";
	}
}
