/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.Communication: data bean of the Communication table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class Communication extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer communication_id;
	private Integer entity_eid;
	private String communicationType_cd;
	private String communication;
	private String commNumber;
	private String isPrimary;

	public Integer getCommunication_id() {
		return communication_id;
	}

	public void setCommunication_id(Integer communication_id) {
		this.communication_id = communication_id;
	}

	public Integer getEntity_eid() {
		return entity_eid;
	}

	public void setEntity_eid(Integer entity_eid) {
		this.entity_eid = entity_eid;
	}

	public String getCommunicationType_cd() {
		return communicationType_cd;
	}

	public void setCommunicationType_cd(String communicationType_cd) {
		this.communicationType_cd = communicationType_cd;
	}

	public String getCommunication() {
		return communication;
	}

	public void setCommunication(String communication) {
		this.communication = communication;
	}

	public String getCommNumber() {
		return commNumber;
	}

	public void setCommNumber(String commNumber) {
		this.commNumber = commNumber;
	}

	public String getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(String isPrimary) {
		this.isPrimary = isPrimary;
	}
}
