/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.AlertProfile: data bean of the AlertProfile table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

public class AlertProfile extends RulesEngineProfile {
	private static final long serialVersionUID = 1L;

	private Integer alertProfile_id;
	private String alertService;

	public Integer getAlertProfile_id() {
		return alertProfile_id;
	}

	public void setAlertProfile_id(Integer alertProfile_id) {
		this.alertProfile_id = alertProfile_id;
	}

	public String getAlertService() {
		return alertService;
	}

	public void setAlertService(String alertService) {
		this.alertService = alertService;
	}
}
