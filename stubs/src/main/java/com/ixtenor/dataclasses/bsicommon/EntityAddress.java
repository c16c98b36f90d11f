/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.EntityAddress: data bean of the EntityAddress table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class EntityAddress extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer entityAddress_id;
	private Integer entity_eid;
	private Integer address_id;
	private String addressType_cd;

	public Integer getEntityAddress_id() {
		return entityAddress_id;
	}

	public void setEntityAddress_id(Integer entityAddress_id) {
		this.entityAddress_id = entityAddress_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public Integer getAddress_id() {
		return address_id;
	}

	public void setAddress_id(Integer address_id) {
		this.address_id = address_id;
	}

	public String getAddressType_cd() {
		return addressType_cd;
	}

	public void setAddressType_cd(String addressType_cd) {
		this.addressType_cd = addressType_cd;
	}
}
