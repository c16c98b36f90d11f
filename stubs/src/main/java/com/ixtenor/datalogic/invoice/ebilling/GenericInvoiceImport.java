/* Stand-in for the suite server's com.ixtenor.datalogic.invoice.ebilling.GenericInvoiceImport: the BaseLogic of Invoice that imports an invoice; runAuditRule runs an invoice-audit rule script (BeanShell) during the import (tsutil host stand-in). */
package com.ixtenor.datalogic.invoice.ebilling;

import java.util.List;

import bsh.Interpreter;

import com.ixtenor.datalogic.BaseLogic;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.scripting.ParameterCollection;

public class GenericInvoiceImport extends BaseLogic<com.ixtenor.dataclasses.invoice.Invoice> {
	private static final long serialVersionUID = 1L;

	/**
	 * Runs an invoice-audit rule script as the import does: the script sees parameters
	 * (ParameterCollection), dbInfo (DatabaseInfo), messageList (the import's messages, to which
	 * the rule adds its errors) and the given items (name, value, ...), and returns its status.
	 */
	public Object runAuditRule(String script, ParameterCollection parameters, DatabaseInfo dbInfo,
			List<String> messageList, Object... items) throws Exception {
		Interpreter bsh = new Interpreter();
		bsh.set("parameters", parameters);
		bsh.set("dbInfo", dbInfo);
		bsh.set("messageList", messageList);
		for (int i = 0; i + 1 < items.length; i += 2)
			bsh.set(items[i].toString(), items[i + 1]);
		return bsh.eval(script);
	}
}
