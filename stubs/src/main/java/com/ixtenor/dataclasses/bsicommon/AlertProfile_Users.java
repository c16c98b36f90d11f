/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.AlertProfile_Users: data bean of the AlertProfile_Users table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class AlertProfile_Users extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer alertProfile_users_id;
	private Integer alertProfile_id;
	private Integer user_id;

	public Integer getAlertProfile_users_id() {
		return alertProfile_users_id;
	}

	public void setAlertProfile_users_id(Integer alertProfile_users_id) {
		this.alertProfile_users_id = alertProfile_users_id;
	}

	public Integer getAlertProfile_id() {
		return alertProfile_id;
	}

	public void setAlertProfile_id(Integer alertProfile_id) {
		this.alertProfile_id = alertProfile_id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
}
