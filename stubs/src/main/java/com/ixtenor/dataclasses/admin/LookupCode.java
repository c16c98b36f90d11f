/* Stand-in for the suite server's com.ixtenor.dataclasses.admin.LookupCode: data bean of the LookupCode table (tsutil host stand-in). */
package com.ixtenor.dataclasses.admin;

import com.ixtenor.dataclasses.BaseDataClass;

public class LookupCode extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer lookupCode_id;
	private Integer lookupCodeCategory_id;
	private String codeName;
	private String description;
	private String inactive;

	public Integer getLookupCode_id() {
		return lookupCode_id;
	}

	public void setLookupCode_id(Integer lookupCode_id) {
		this.lookupCode_id = lookupCode_id;
	}

	public Integer getLookupCodeCategory_id() {
		return lookupCodeCategory_id;
	}

	public void setLookupCodeCategory_id(Integer lookupCodeCategory_id) {
		this.lookupCodeCategory_id = lookupCodeCategory_id;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInactive() {
		return inactive;
	}

	public void setInactive(String inactive) {
		this.inactive = inactive;
	}
}
