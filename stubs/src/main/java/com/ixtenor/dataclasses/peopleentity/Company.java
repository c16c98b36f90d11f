/* Stand-in for the suite server's com.ixtenor.dataclasses.peopleentity.Company: data bean of the Company table (tsutil host stand-in). */
package com.ixtenor.dataclasses.peopleentity;

import com.ixtenor.dataclasses.BaseDataClass;

public class Company extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer company_id;
	private Integer entity_eid;

	public Integer getCompany_id() {
		return company_id;
	}

	public void setCompany_id(Integer company_id) {
		this.company_id = company_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}
}
