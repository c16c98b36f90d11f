/* Stand-in for the suite server's com.ixtenor.dataclasses.admin.LookupCodeCategory: data bean of the LookupCodeCategory table (tsutil host stand-in). */
package com.ixtenor.dataclasses.admin;

import com.ixtenor.dataclasses.BaseDataClass;

public class LookupCodeCategory extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer lookupCodeCategory_id;
	private String categoryName;
	private String attribute;
	private Integer module_id;

	public Integer getLookupCodeCategory_id() {
		return lookupCodeCategory_id;
	}

	public void setLookupCodeCategory_id(Integer lookupCodeCategory_id) {
		this.lookupCodeCategory_id = lookupCodeCategory_id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public Integer getModule_id() {
		return module_id;
	}

	public void setModule_id(Integer module_id) {
		this.module_id = module_id;
	}
}
