/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.LogicalGroup: data bean of the LogicalGroup table (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.BaseDataClass;

public class LogicalGroup extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer logicalGroup_id;
	private String description;

	public Integer getLogicalGroup_id() {
		return logicalGroup_id;
	}

	public void setLogicalGroup_id(Integer logicalGroup_id) {
		this.logicalGroup_id = logicalGroup_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
