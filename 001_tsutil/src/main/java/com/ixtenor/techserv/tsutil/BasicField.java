/*
 * Pairs a field name with an untyped value; the name goes through Util.check on each set, while
 * the value is stored as given.
 */
package com.ixtenor.techserv.tsutil;

public class BasicField
{
	private String fieldName;
	private Object fieldValue;

	/**
	 * Leaves fieldName null until setFieldName is called.
	 */
	public BasicField()
	{
	}

	public BasicField(String name) throws RuleError
	{
		setFieldName(name);
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String newValue) throws RuleError
	{
		Util.check(newValue, "Field Name cannot be null or empty");
		fieldName = newValue;
	}

	public Object getFieldValue()
	{
		return fieldValue;
	}

	public void setFieldValue(Object newValue)
	{
		fieldValue = newValue;
	}
}
