/* Stand-in for the suite server's com.ixtenor.dataclasses.invoice.CostManagementEmail: data bean of the CostManagementEmail table (tsutil host stand-in). */
package com.ixtenor.dataclasses.invoice;

import com.ixtenor.dataclasses.BaseDataClass;

public class CostManagementEmail extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer costManagementEmail_id;
	private Integer entity_eid;
	private String email;
	private String notifyType;

	public Integer getCostManagementEmail_id() {
		return costManagementEmail_id;
	}

	public void setCostManagementEmail_id(Integer costManagementEmail_id) {
		this.costManagementEmail_id = costManagementEmail_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}
}
