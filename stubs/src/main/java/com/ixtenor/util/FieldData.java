/* Stand-in for the suite server's com.ixtenor.util.FieldData: a data class field's name and type code (1 number, 2 text, 3 date, 4 time, 5 timestamp, 6 boolean, 0 other) (tsutil host stand-in). */
package com.ixtenor.util;

public class FieldData {
	public String FieldName;
	public int FieldType;
	public Class<?> FieldClass;

	public FieldData(String name, Class<?> type) {
		FieldName = name;
		FieldClass = type;
		if (type == String.class || type == Character.class || type == char.class)
			FieldType = 2;
		else if (type == java.sql.Date.class)
			FieldType = 3;
		else if (type == java.sql.Time.class)
			FieldType = 4;
		else if (java.util.Date.class.isAssignableFrom(type))
			FieldType = 5;
		else if (type == Boolean.class || type == boolean.class)
			FieldType = 6;
		else if (Number.class.isAssignableFrom(type) || type.isPrimitive())
			FieldType = 1;
		else
			FieldType = 0;
	}

	@Override
	public String toString() {
		return FieldName + "(" + FieldType + ")";
	}
}
