package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

/**
 * An enum for matter status values
 * 
 */
public enum MatterStatus 
{
	/**
	 * A status indicating the Matter is open/active
	 */
	ACTIVE
	(
		"Active"
	),

	/**
	 * A status indicating the Matter is closed
	 */
	CLOSED
	(
		"Closed"
	),

	/**
	 * A status indicating the Matter is disposed
	 */
	DISPOSED
	(
		"Disposed"
	),

	/**
	 * A status indicating the Matter hasn't been assigned any status
	 * An empty status means the same thing => Matter has no status
	 */
	NONE
	(
		""
	);

	private String statusCode;

	private MatterStatus(String code)
	{
		statusCode = code;
	}
	
	public String toString()
	{
		return statusCode;
	}

	/**
	 * This overloads equals(Object) rather than overriding it. It ignores case, returns false for
	 * null, and is only chosen when the argument's static type is String.
	 */
	public boolean equals(String code)
	{
		if (code != null && statusCode.equalsIgnoreCase(code))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Create a MatterStatus from the string value
	 * 
	 * @param code
	 * 		The status code, compared ignoring case and surrounding whitespace
	 * @return
	 * 		The matching MatterStatus, or null if there is none
	 */
	public static MatterStatus create(String code)
	{
		MatterStatus retValue = null;
		
		Log.beginLibTrace(code);
		
		try
		{
			// Null or empty input returns null, not NONE.
			if (!Util.isEmpty(code))
			{
				// Trimmed so that " closed " matches CLOSED.
				code = code.trim();
				
				for(MatterStatus status : MatterStatus.values())
				{
					if (status.equals(code))
					{
						retValue = status;
						break;
					}
				}			
			}
			else
			{
				Log.debug("Code is null or empty");
			}
		}		
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}
}
