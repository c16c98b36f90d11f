/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.RulesEngineProfile: the common part of the rule profile beans (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public abstract class RulesEngineProfile extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer program_id;
	private String name;
	private String description;
	private String tableName;
	private String parameters;
	private String isScript;
	private String isScheduled;
	private transient com.ixtenor.util.scripting.ParameterCollection parameterCollection = new com.ixtenor.util.scripting.ParameterCollection();

	public Integer getProgram_id() {
		return program_id;
	}

	public void setProgram_id(Integer program_id) {
		this.program_id = program_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getIsScript() {
		return isScript;
	}

	public void setIsScript(String isScript) {
		this.isScript = isScript;
	}

	public String getIsScheduled() {
		return isScheduled;
	}

	public void setIsScheduled(String isScheduled) {
		this.isScheduled = isScheduled;
	}

	public com.ixtenor.util.scripting.ParameterCollection getParameterCollection() {
		return parameterCollection;
	}

	public void setParameterCollection(com.ixtenor.util.scripting.ParameterCollection pc) {
		parameterCollection = pc;
	}

	/** The profile's key. */
	public Integer getId() {
		Object v = getPropertyValue(com.ixtenor.dataclasses.BeanProperties.of(getClass()).names().get(0));
		return v == null ? null : Integer.valueOf(v.toString());
	}
}
