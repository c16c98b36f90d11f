/* Part of the stand-in for the suite server's list logic: the user filter of a dataset (tsutil host stand-in). */
package com.ixtenor.datalogic;

import com.ixtenor.control.UserData;

public class DataFilter {
	private UserData userData;

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public UserData getUserData() {
		return userData;
	}
}
