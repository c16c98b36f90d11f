/* Stand-in for the suite server's com.ixtenor.dataclasses.matter.Matter: data bean of the Matter table (tsutil host stand-in). */
package com.ixtenor.dataclasses.matter;

import com.ixtenor.dataclasses.BaseDataClass;

public class Matter extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer matterNumber_id;
	private String matterNumber;
	private String matterName;
	private Integer longMatterName_id;
	private String matter_cd;
	private String matterStatus_cd;
	private String law_cd;
	private String legalSection_cd;
	private Integer logicalGroup_id;
	private String productService_cd;
	private String region_cd;
	private java.sql.Timestamp openDate;
	private java.sql.Timestamp closeDate;
	private java.sql.Timestamp reOpenDate;
	private java.sql.Timestamp targetDate;
	private Integer comments_id;
	private String changeBy;
	private java.sql.Timestamp lastChange;
	private String comments;
	private com.ixtenor.dataclasses.bsicommon.LongComments longMatterName;
	private LogicalGroup logicalGroup;

	public Integer getMatterNumber_id() {
		return matterNumber_id;
	}

	public void setMatterNumber_id(Integer matterNumber_id) {
		this.matterNumber_id = matterNumber_id;
	}

	public String getMatterNumber() {
		return matterNumber;
	}

	public void setMatterNumber(String matterNumber) {
		this.matterNumber = matterNumber;
	}

	public String getMatterName() {
		return matterName;
	}

	public void setMatterName(String matterName) {
		this.matterName = matterName;
	}

	public Integer getLongMatterName_id() {
		return longMatterName_id;
	}

	public void setLongMatterName_id(Integer longMatterName_id) {
		this.longMatterName_id = longMatterName_id;
	}

	public String getMatter_cd() {
		return matter_cd;
	}

	public void setMatter_cd(String matter_cd) {
		this.matter_cd = matter_cd;
	}

	public String getMatterStatus_cd() {
		return matterStatus_cd;
	}

	public void setMatterStatus_cd(String matterStatus_cd) {
		this.matterStatus_cd = matterStatus_cd;
	}

	public String getLaw_cd() {
		return law_cd;
	}

	public void setLaw_cd(String law_cd) {
		this.law_cd = law_cd;
	}

	public String getLegalSection_cd() {
		return legalSection_cd;
	}

	public void setLegalSection_cd(String legalSection_cd) {
		this.legalSection_cd = legalSection_cd;
	}

	public Integer getLogicalGroup_id() {
		return logicalGroup_id;
	}

	public void setLogicalGroup_id(Integer logicalGroup_id) {
		this.logicalGroup_id = logicalGroup_id;
	}

	public String getProductService_cd() {
		return productService_cd;
	}

	public void setProductService_cd(String productService_cd) {
		this.productService_cd = productService_cd;
	}

	public String getRegion_cd() {
		return region_cd;
	}

	public void setRegion_cd(String region_cd) {
		this.region_cd = region_cd;
	}

	public java.sql.Timestamp getOpenDate() {
		return openDate;
	}

	public void setOpenDate(java.sql.Timestamp openDate) {
		this.openDate = openDate;
	}

	public java.sql.Timestamp getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(java.sql.Timestamp closeDate) {
		this.closeDate = closeDate;
	}

	public java.sql.Timestamp getReOpenDate() {
		return reOpenDate;
	}

	public void setReOpenDate(java.sql.Timestamp reOpenDate) {
		this.reOpenDate = reOpenDate;
	}

	public java.sql.Timestamp getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(java.sql.Timestamp targetDate) {
		this.targetDate = targetDate;
	}

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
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

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public com.ixtenor.dataclasses.bsicommon.LongComments getLongMatterName() {
		return longMatterName;
	}

	public void setLongMatterName(com.ixtenor.dataclasses.bsicommon.LongComments longMatterName) {
		this.longMatterName = longMatterName;
	}

	public LogicalGroup getLogicalGroup() {
		return logicalGroup;
	}

	public void setLogicalGroup(LogicalGroup logicalGroup) {
		this.logicalGroup = logicalGroup;
	}
}
