/* Stand-in for the suite server's com.ixtenor.common.RuleService: a rule written as a Java class, run by a rules engine (tsutil host stand-in). */
package com.ixtenor.common;

public interface RuleService {

	/** Runs the rule in the engine (its profile, parameters and record are the engine's). */
	void execute(RulesEngine engine) throws Exception;
}
