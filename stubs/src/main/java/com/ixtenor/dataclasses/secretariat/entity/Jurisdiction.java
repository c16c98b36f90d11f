/* Stand-in for the suite server's com.ixtenor.dataclasses.secretariat.entity.Jurisdiction: data bean of the Jurisdiction table (tsutil host stand-in). */
package com.ixtenor.dataclasses.secretariat.entity;

import com.ixtenor.dataclasses.BaseDataClass;

public class Jurisdiction extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer jurisdiction_id;
	private String name;

	public Integer getJurisdiction_id() {
		return jurisdiction_id;
	}

	public void setJurisdiction_id(Integer jurisdiction_id) {
		this.jurisdiction_id = jurisdiction_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
