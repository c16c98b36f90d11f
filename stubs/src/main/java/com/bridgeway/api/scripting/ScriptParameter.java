/* Stand-in for the suite server's com.bridgeway.api.scripting.ScriptParameter: one rule parameter definition (name, labels, type, lookups) and its value (tsutil host stand-in). */
package com.bridgeway.api.scripting;

import java.io.Serializable;

public class ScriptParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_STRING = "String";
	public static final String TYPE_INT = "Integer";
	public static final String TYPE_FLOAT = "Float";

	private final String name;
	private final String descName;
	private final String desc;
	private final String type;
	private final String lookups;
	private Object value;

	public ScriptParameter(String name, String descName, String desc, String type) {
		this(name, descName, desc, type, null);
	}

	public ScriptParameter(String name, String descName, String desc, String type, String lookups) {
		this.name = name;
		this.descName = descName;
		this.desc = desc;
		this.type = type;
		this.lookups = lookups;
	}

	public String getName() {
		return name;
	}

	public String getDescName() {
		return descName;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}

	public String getLookups() {
		return lookups;
	}

	public Object getValue() {
		return value;
	}

	/** Set by the host when the rule runs with a value for this parameter. */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
