/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.Users: data bean of the Users table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class Users extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer user_id;
	private String loginName;
	private String userName;
	private String inactive;
	private String lockedOut;
	private java.sql.Timestamp expirationDate;
	private java.sql.Timestamp lastLoginDate;
	private String changeBy;
	private java.sql.Timestamp lastChange;

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getInactive() {
		return inactive;
	}

	public void setInactive(String inactive) {
		this.inactive = inactive;
	}

	public String getLockedOut() {
		return lockedOut;
	}

	public void setLockedOut(String lockedOut) {
		this.lockedOut = lockedOut;
	}

	public java.sql.Timestamp getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(java.sql.Timestamp expirationDate) {
		this.expirationDate = expirationDate;
	}

	public java.sql.Timestamp getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(java.sql.Timestamp lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public String getChangeBy() {
		return changeBy;
	}

	public void setChangeBy(String changeBy) {
		this.changeBy = changeBy;
	}

	public java.sql.Timestamp getLastChange() {
		return lastChange;
	}

	public void setLastChange(java.sql.Timestamp lastChange) {
		this.lastChange = lastChange;
	}
}
