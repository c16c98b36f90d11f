/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.Phase: data bean of the Phase table (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.BaseDataClass;

public class Phase extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer phase_id;
	private String acca;
	private String phaseName;
	private String description;

	public Integer getPhase_id() {
		return phase_id;
	}

	public void setPhase_id(Integer phase_id) {
		this.phase_id = phase_id;
	}

	public String getAcca() {
		return acca;
	}

	public void setAcca(String acca) {
		this.acca = acca;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
