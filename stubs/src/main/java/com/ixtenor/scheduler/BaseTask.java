/* Stand-in for the suite server's com.ixtenor.scheduler.BaseTask: a scheduled task, the logic creator of the rules it runs, with its parameter table (tsutil host stand-in). */
package com.ixtenor.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.BaseLogic;

public class BaseTask extends BaseLogic<Object> {
	private static final long serialVersionUID = 1L;

	private final Map<String, TaskParameter> parameterTable = new LinkedHashMap<String, TaskParameter>();

	public BaseTask(UserData userData) {
		super(userData);
	}

	/** The task's parameters by name; the scheduler fills it from the task's definition. */
	public Map<String, TaskParameter> parameterTable() {
		return parameterTable;
	}
}
