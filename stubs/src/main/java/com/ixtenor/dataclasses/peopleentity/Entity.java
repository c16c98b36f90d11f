/* Stand-in for the suite server's com.ixtenor.dataclasses.peopleentity.Entity: data bean of the Entity table (tsutil host stand-in). */
package com.ixtenor.dataclasses.peopleentity;

import com.ixtenor.dataclasses.BaseDataClass;

public class Entity extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer entity_eid;
	private String name;
	private String shortName;
	private String entityNumber;
	private String entityType_cd;
	private String loginName;
	private String changeBy;
	private java.sql.Timestamp lastChange;

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityType_cd() {
		return entityType_cd;
	}

	public void setEntityType_cd(String entityType_cd) {
		this.entityType_cd = entityType_cd;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getChangeBy() {
		return changeBy;
	}

	public void setChangeBy(String changeBy) {
		this.changeBy = changeBy;
	}

	public java.sql.Timestamp getLastChange() {
		return lastChange;
	}

	public void setLastChange(java.sql.Timestamp lastChange) {
		this.lastChange = lastChange;
	}
}
