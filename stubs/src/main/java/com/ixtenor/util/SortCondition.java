/* Stand-in for the suite server's com.ixtenor.util.SortCondition: a sort field and direction (1 ascending, 2 descending) (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.Serializable;

public class SortCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;

	private final String fieldName;
	private final int direction;

	/** "field" or "field desc" / "field asc". */
	public SortCondition(String spec) {
		String[] parts = spec.trim().split("\\s+");
		this.fieldName = parts[0];
		this.direction = parts.length > 1 && parts[1].toLowerCase().startsWith("desc") ? DESCENDING : ASCENDING;
	}

	public SortCondition(String fieldName, int direction) {
		this.fieldName = fieldName;
		this.direction = direction;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getDirection() {
		return direction;
	}

	public boolean isDescending() {
		return direction == DESCENDING;
	}

	@Override
	public String toString() {
		return fieldName + (isDescending() ? " desc" : " asc");
	}
}
