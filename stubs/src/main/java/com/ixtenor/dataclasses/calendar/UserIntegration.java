/* Stand-in for the suite server's com.ixtenor.dataclasses.calendar.UserIntegration: data bean of the UserIntegration table (tsutil host stand-in). */
package com.ixtenor.dataclasses.calendar;

import com.ixtenor.dataclasses.BaseDataClass;

public class UserIntegration extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer userIntegration_id;
	private Integer user_id;
	private String integrationType;

	public Integer getUserIntegration_id() {
		return userIntegration_id;
	}

	public void setUserIntegration_id(Integer userIntegration_id) {
		this.userIntegration_id = userIntegration_id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public String getIntegrationType() {
		return integrationType;
	}

	public void setIntegrationType(String integrationType) {
		this.integrationType = integrationType;
	}
}
