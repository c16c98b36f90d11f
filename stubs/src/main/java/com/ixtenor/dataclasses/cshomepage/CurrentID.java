/* Stand-in for the suite server's com.ixtenor.dataclasses.cshomepage.CurrentID: data bean of the CurrentId table (tsutil host stand-in). */
package com.ixtenor.dataclasses.cshomepage;

import com.ixtenor.dataclasses.BaseDataClass;

public class CurrentID extends BaseDataClass {
	private static final long serialVersionUID = 1L;

	private String tableName;
	private Integer next_id;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Integer getNext_id() {
		return next_id;
	}

	public void setNext_id(Integer next_id) {
		this.next_id = next_id;
	}
}
