/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.BOVersionInfo: data bean of the BOVersionInfo table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class BOVersionInfo extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer bOVersionInfo_id;
	private String boReleaseVersion;

	public Integer getBOVersionInfo_id() {
		return bOVersionInfo_id;
	}

	public void setBOVersionInfo_id(Integer bOVersionInfo_id) {
		this.bOVersionInfo_id = bOVersionInfo_id;
	}

	public String getBoReleaseVersion() {
		return boReleaseVersion;
	}

	public void setBoReleaseVersion(String boReleaseVersion) {
		this.boReleaseVersion = boReleaseVersion;
	}
}
