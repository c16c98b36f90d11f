/*
 * Stand-in for the suite server's com.ixtenor.control.DeleteCommand: deletes a record, running the
 * rules triggered by the delete. Rules run from here see this command on the call stack
 * (tsutil host stand-in).
 */
package com.ixtenor.control;

import java.io.File;

import com.ixtenor.common.RulesEngine;

public class DeleteCommand {

	private final RulesEngine engine;

	public DeleteCommand(RulesEngine engine) {
		this.engine = engine;
	}

	/** Runs the rule script for the deletion of the record (the engine's original item). */
	public Object execute(Object deletedItem, File ruleScript) throws Exception {
		engine.setOriginalItem(deletedItem);
		engine.setNewItem(null);
		engine.setDelete(true);
		return engine.runScript(ruleScript);
	}
}
