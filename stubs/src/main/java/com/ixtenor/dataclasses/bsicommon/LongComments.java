/* Stand-in for the suite server's com.ixtenor.dataclasses.bsicommon.LongComments: data bean of the LongComments table (tsutil host stand-in). */
package com.ixtenor.dataclasses.bsicommon;

import com.ixtenor.dataclasses.BaseDataClass;

public class LongComments extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private Integer comments_id;
	private String originTableName;
	private String originColumnName;
	private String comments;
	private String changeBy;
	private java.sql.Timestamp lastChange;

	public Integer getComments_id() {
		return comments_id;
	}

	public void setComments_id(Integer comments_id) {
		this.comments_id = comments_id;
	}

	public String getOriginTableName() {
		return originTableName;
	}

	public void setOriginTableName(String originTableName) {
		this.originTableName = originTableName;
	}

	public String getOriginColumnName() {
		return originColumnName;
	}

	public void setOriginColumnName(String originColumnName) {
		this.originColumnName = originColumnName;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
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
