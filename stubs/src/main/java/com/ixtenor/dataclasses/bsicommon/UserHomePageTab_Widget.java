/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserHomePageTab_Widget: data bean of the UserHomePageTab_Widget table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class UserHomePageTab_Widget extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer userHomePageTab_Widget_id;
	private Integer userHomePageTab_id;

	public Integer getUserHomePageTab_Widget_id() {
		return userHomePageTab_Widget_id;
	}

	public void setUserHomePageTab_Widget_id(Integer userHomePageTab_Widget_id) {
		this.userHomePageTab_Widget_id = userHomePageTab_Widget_id;
	}

	public Integer getUserHomePageTab_id() {
		return userHomePageTab_id;
	}

	public void setUserHomePageTab_id(Integer userHomePageTab_id) {
		this.userHomePageTab_id = userHomePageTab_id;
	}
}
