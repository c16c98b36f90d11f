/*
 * Stand-in for the suite server's com.ixtenor.control.admin.ImportInvoiceAuditRuleCommand: imports
 * an invoice audit rule script. The stand-in "imports" the script by running it through the rules
 * engine, so code the script calls sees this command on the call stack; an encrypted rule file
 * (.bsi) is decrypted with the invoice audit rule key first (see ImportRuleScriptCommand)
 * (tsutil host stand-in).
 */
package com.ixtenor.control.admin;

import java.io.File;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.util.scripting.ParameterCollection;

public class ImportInvoiceAuditRuleCommand {

	/** The key phrase of invoice audit rule files (.bsi), either strength. */
	static final String invoiceAuditRuleKeyPhrase = "<INVOICE_AUDIT_RULE_KEY>";

	private final RulesEngine engine;

	public ImportInvoiceAuditRuleCommand(RulesEngine engine) {
		this.engine = engine;
	}

	/**
	 * Imports the invoice audit rule script: runs it in the engine and returns the parameter
	 * definitions that it handed to the host, empty when none.
	 */
	public ParameterCollection execute(File scriptFile) throws Exception {
		return ImportRuleScriptCommand.importScript(engine, scriptFile, invoiceAuditRuleKeyPhrase);
	}
}
