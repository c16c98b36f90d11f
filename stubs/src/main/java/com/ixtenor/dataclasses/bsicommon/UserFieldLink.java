/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserFieldLink: data bean of the UserFieldLink table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class UserFieldLink extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer userFieldLink_id;
	private Integer userField_id;
	private String lookupCode;

	public Integer getUserFieldLink_id() {
		return userFieldLink_id;
	}

	public void setUserFieldLink_id(Integer userFieldLink_id) {
		this.userFieldLink_id = userFieldLink_id;
	}

	public Integer getUserField_id() {
		return userField_id;
	}

	public void setUserField_id(Integer userField_id) {
		this.userField_id = userField_id;
	}

	public String getLookupCode() {
		return lookupCode;
	}

	public void setLookupCode(String lookupCode) {
		this.lookupCode = lookupCode;
	}
}
