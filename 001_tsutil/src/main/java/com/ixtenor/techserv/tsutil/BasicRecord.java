/*
 * Keeps values in a field-definition array that subclasses install, addressed by 1-based field
 * number; setField and getField convert the number to an index, reject out-of-range numbers with
 * RuleError, and trace each call.
 */
package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.positional.BasicField;
import com.ixtenor.techserv.tsutil.error.RuleError;
@Deprecated
public class BasicRecord
{
	/**
	 * Starts empty, so any field number fails until definitions are set.
	 */
	private BasicField[] fieldDefinitions = new BasicField[0];

	public void setField(int fieldNum, Object value) throws RuleError
	{
		Log.beginLibTrace("FieldNum: " + fieldNum + ", Value: " + value);
		try
		{
			// Example: field 3 becomes index 2, and the error message adds 1 back.
			fieldNum = fieldNum - 1;
			if (fieldNum >= fieldDefinitions.length || fieldNum < 0)
				throw new RuleError("Invalid field number: " + String.valueOf(fieldNum + 1));
			fieldDefinitions[fieldNum].setFieldValue(value);
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	public Object getField(int fieldNum) throws RuleError
	{
		Object retValue = null;
		Log.beginLibTrace();
		try
		{
			fieldNum = fieldNum - 1;
			if (fieldNum >= fieldDefinitions.length || fieldNum < 0)
				throw new RuleError("Invalid field number: " + String.valueOf(fieldNum + 1));
			retValue = fieldDefinitions[fieldNum].getFieldValue();
		}
		finally
		{
			// Logs null when the lookup throws.
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	protected BasicField[] getFieldDefinitions()
	{
		return fieldDefinitions;
	}

	protected void setFieldDefinitions(BasicField[] newValue)
	{
		fieldDefinitions = newValue;
	}
}
