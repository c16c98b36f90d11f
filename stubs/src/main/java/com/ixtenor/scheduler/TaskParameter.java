/* Stand-in for the suite server's com.ixtenor.scheduler.TaskParameter: one typed parameter of a scheduled task (tsutil host stand-in). */
package com.ixtenor.scheduler;

import java.io.Serializable;

public class TaskParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_STRING = "String";
	public static final String TYPE_INT = "Integer";
	public static final String TYPE_FLOAT = "Float";

	private final String type;
	private final Object value;

	public TaskParameter(String type, Object value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
