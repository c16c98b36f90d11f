/*
 * Stand-in for the suite server's com.ixtenor.control.admin.ImportRuleScriptCommand: imports an
 * alert, validation or workflow rule script. The stand-in "imports" the script by running it
 * through the rules engine, so code the script calls sees this command (extProcessCommand) on the
 * call stack, as at install time. As in a request of the suite, the session's log folder is in the
 * request cache ("logsFolder"); an encrypted rule file (.bsi) is decrypted with the rule script key
 * before it runs (tsutil host stand-in).
 */
package com.ixtenor.control.admin;

import java.io.File;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.RequestLevelCache;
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
		return importScript(engine, scriptFile, RulesEngine.ruleScriptKeyPhrase);
	}

	/** Runs the (decrypted, for a .bsi file) script and returns the parameters it handed over. */
	static ParameterCollection importScript(RulesEngine engine, File scriptFile, String keyPhrase) throws Exception {
		RequestLevelCache.getInstance().put("logsFolder", DarUtil.getLogFolder(engine.getUserData()));
		String script = RulesEngine.readScript(scriptFile, keyPhrase);
		ParameterCollection.takeEnvironment();
		try {
			engine.runScript(script);
		} catch (Exception e) {
			ParameterCollection.takeEnvironment();
			throw e;
		}
		ParameterCollection params = ParameterCollection.takeEnvironment();
		return params == null ? new ParameterCollection() : params;
	}
}
