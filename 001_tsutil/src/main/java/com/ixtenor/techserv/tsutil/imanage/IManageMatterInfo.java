/*
 * Holds the fields of one matter read for export, with plain getters and setters and no checks, so
 * any field may be null. getTokenReplacer wraps the matter for filling message and log templates,
 * and toString lists all eight fields for debug output.
 */
package com.ixtenor.techserv.tsutil.imanage;

public class IManageMatterInfo {
	private Integer matterId;
	private String matterNumber;
	private String matterName;
	private String matterType;
	/**
	 * Protected, unlike the other fields, so subclasses can read and set it directly.
	 */
	protected String matterStatus;
	private String legalSection;
	private String logicalGroup;
	private String workspaceOwnerName;
	
	
	public IManageMatterInfo() {
		
	}
	

	public Integer getMatterId() {
		return matterId;
	}
	public void setMatterId(Integer value) {
		matterId = value;
	}
	public String getMatterNumber() {
		return matterNumber;
	}
	public void setMatterNumber(String value) {
		matterNumber = value;
	}
	public String getMatterName() {
		return matterName;
	}
	public void setMatterName(String value) {
		matterName = value;
	}
	public String getMatterType() {
		return matterType;
	}
	public void setMatterType(String value) {
		matterType = value;
	}

	public String getMatterStatus() {
        return matterStatus;
    }

    public void setMatterStatus(String matterStatus) {
        this.matterStatus = matterStatus;
    }

    public String getLegalSection() {
		return legalSection;
	}
	public void setLegalSection(String value) {
		legalSection = value;
	}
	public String getLogicalGroup() {
		return logicalGroup;
	}
	public void setLogicalGroup(String value) {
		logicalGroup = value;
	}
	public String getWorkspaceOwnerName() {
		return workspaceOwnerName;
	}
	public void setWorkspaceOwnerName(String workspaceOwnerName) {
		this.workspaceOwnerName = workspaceOwnerName;
	}
	
	
	/**
	 * Returns a new replacer on each call; only the matter ID is handed to it, so the other fields
	 * here do not feed the replacer.
	 */
	public IManageMatterInfoTokenReplacer getTokenReplacer() throws Exception {
		return new IManageMatterInfoTokenReplacer(this);
	}

	
	@Override
	public String toString() {
		return "IManageMatterInfo [matterId=" + matterId + ", matterNumber=" + matterNumber + ", matterName=" + matterName
			+ ", matterType=" + matterType + ", matterStatus=" + matterStatus + ", legalSection=" + legalSection 
			+ ", logicalGroup=" + logicalGroup + ", workspaceOwnerName=" + workspaceOwnerName + "]";
	}
	
}
