/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.SecurityAttribute: data bean of the SecurityAttribute table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class SecurityAttribute extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer securityAttribute_id;
	private String name;

	public Integer getSecurityAttribute_id() {
		return securityAttribute_id;
	}

	public void setSecurityAttribute_id(Integer securityAttribute_id) {
		this.securityAttribute_id = securityAttribute_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
