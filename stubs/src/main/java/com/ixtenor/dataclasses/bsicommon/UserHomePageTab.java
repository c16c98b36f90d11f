/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserHomePageTab: data bean of the UserHomePageTab table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class UserHomePageTab extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer userHomePageTab_id;
	private Integer user_id;
	private Integer tab_id;

	public Integer getUserHomePageTab_id() {
		return userHomePageTab_id;
	}

	public void setUserHomePageTab_id(Integer userHomePageTab_id) {
		this.userHomePageTab_id = userHomePageTab_id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public Integer getTab_id() {
		return tab_id;
	}

	public void setTab_id(Integer tab_id) {
		this.tab_id = tab_id;
	}
}
