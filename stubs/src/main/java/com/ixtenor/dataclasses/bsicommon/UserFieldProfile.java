/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.UserFieldProfile: data bean of the UserFieldProfile table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class UserFieldProfile extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer userFieldProfile_id;
	private Integer tab_id;
	private Integer module_id;
	private String description;
	private String dataType;
	private String lookupCategory;
	private String required;
	private String userEditMask;
	private String editMaskLabel;
	private Tab tab;

	public Integer getUserFieldProfile_id() {
		return userFieldProfile_id;
	}

	public void setUserFieldProfile_id(Integer userFieldProfile_id) {
		this.userFieldProfile_id = userFieldProfile_id;
	}

	public Integer getTab_id() {
		return tab_id;
	}

	public void setTab_id(Integer tab_id) {
		this.tab_id = tab_id;
	}

	public Integer getModule_id() {
		return module_id;
	}

	public void setModule_id(Integer module_id) {
		this.module_id = module_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLookupCategory() {
		return lookupCategory;
	}

	public void setLookupCategory(String lookupCategory) {
		this.lookupCategory = lookupCategory;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getUserEditMask() {
		return userEditMask;
	}

	public void setUserEditMask(String userEditMask) {
		this.userEditMask = userEditMask;
	}

	public String getEditMaskLabel() {
		return editMaskLabel;
	}

	public void setEditMaskLabel(String editMaskLabel) {
		this.editMaskLabel = editMaskLabel;
	}

	public Tab getTab() {
		return tab;
	}

	public void setTab(Tab tab) {
		this.tab = tab;
	}
}
