/* Stand-in for the suite server's com.ixtenor.dataclasses.peopleentity.CourtPerson: data bean of the CourtPerson table (tsutil host stand-in). */
package com.ixtenor.dataclasses.peopleentity;

import com.ixtenor.dataclasses.BaseDataClass;

public class CourtPerson extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer courtPerson_id;
	private Integer entity_eid;

	public Integer getCourtPerson_id() {
		return courtPerson_id;
	}

	public void setCourtPerson_id(Integer courtPerson_id) {
		this.courtPerson_id = courtPerson_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}
}
