/* Stand-in for the suite server's com.ixtenor.dataclasses.wizards.CorpTask: data bean of the CorpTask table (tsutil host stand-in). */
package com.ixtenor.dataclasses.wizards;

import com.ixtenor.dataclasses.BaseDataClass;

public class CorpTask extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer corpTask_id;
	private String description;

	public Integer getCorpTask_id() {
		return corpTask_id;
	}

	public void setCorpTask_id(Integer corpTask_id) {
		this.corpTask_id = corpTask_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
