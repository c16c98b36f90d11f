/*
 * Stand-in for the suite server's com.ixtenor.control.admin.ImportInvoiceAuditRuleCommand: imports
 * an invoice audit rule script. The stand-in "imports" the script by running it through the rules
 * engine, so code the script calls sees this command on the call stack (tsutil host stand-in).
 */
package com.ixtenor.control.admin;

import java.io.File;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.util.scripting.ParameterCollection;

public class ImportInvoiceAuditRuleCommand {

	private final RulesEngine engine;

	public ImportInvoiceAuditRuleCommand(RulesEngine engine) {
		this.engine = engine;
	}

	/**
	 * Imports the invoice audit rule script: runs it in the engine and returns the parameter
	 * definitions that it handed to the host, empty when none.
	 */
	public ParameterCollection execute(File scriptFile) throws Exception {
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
