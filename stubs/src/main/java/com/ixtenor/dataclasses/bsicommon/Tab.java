/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.Tab: data bean of the Tabs table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class Tab extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer tab_id;
	private String description;
	private Integer module_id;
	private Integer parentTab_id;
	private String allowMultipleRecords;
	private String guidString;

	public Integer getTab_id() {
		return tab_id;
	}

	public void setTab_id(Integer tab_id) {
		this.tab_id = tab_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getModule_id() {
		return module_id;
	}

	public void setModule_id(Integer module_id) {
		this.module_id = module_id;
	}

	public Integer getParentTab_id() {
		return parentTab_id;
	}

	public void setParentTab_id(Integer parentTab_id) {
		this.parentTab_id = parentTab_id;
	}

	public String getAllowMultipleRecords() {
		return allowMultipleRecords;
	}

	public void setAllowMultipleRecords(String allowMultipleRecords) {
		this.allowMultipleRecords = allowMultipleRecords;
	}

	public String getGuidString() {
		return guidString;
	}

	public void setGuidString(String guidString) {
		this.guidString = guidString;
	}
}
