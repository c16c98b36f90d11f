/* Stand-in for the suite server's com.ixtenor.dataclasses.peopleentity.Person: data bean of the Person table (tsutil host stand-in). */
package com.ixtenor.dataclasses.peopleentity;

import com.ixtenor.dataclasses.BaseDataClass;

public class Person extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer person_id;
	private Integer entity_eid;
	private String firstName;
	private String middleName;
	private String lastName;

	public Integer getPerson_id() {
		return person_id;
	}

	public void setPerson_id(Integer person_id) {
		this.person_id = person_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
