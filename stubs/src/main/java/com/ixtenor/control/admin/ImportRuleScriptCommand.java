/*
 * Stand-in for the suite server's com.ixtenor.control.admin.ImportRuleScriptCommand: imports an
 * alert, validation or workflow rule script. The stand-in "imports" the script by running it
 * through the rules engine, so code the script calls sees this command (extProcessCommand) on the
 * call stack, as at install time (tsutil host stand-in).
 */
package com.ixtenor.control.admin;

import java.io.File;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.util.scripting.ParameterCollection;

public class ImportRuleScriptCommand {

	private final RulesEngine engine;

	public ImportRuleScriptCommand(RulesEngine engine) {
		this.engine = engine;
	}

	/**
	 * Imports the rule script: runs it in the engine and returns the parameter definitions that
	 * it handed to the host (ParameterCollection.addToParmsToEnvironment), empty when none.
	 */
	public ParameterCollection extProcessCommand(File scriptFile) throws Exception {
		ParameterCollection.takeEnvironment();
		try {
			engine.runScript(scriptFile);
		} catch (Exception e) {
			ParameterCollection.takeEnvironment();
			throw e;
		}
		ParameterCollection params = ParameterCollection.takeEnvironment();
		return params == null ? new ParameterCollection() : params;
	}
}
