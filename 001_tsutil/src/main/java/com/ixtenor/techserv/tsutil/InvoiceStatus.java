/*
 * Lists the invoice statuses, each carrying a display code that toString returns. create maps a
 * code back to its status by a case-insensitive match and gives null for empty or unknown codes.
 */
package com.ixtenor.techserv.tsutil;

public enum InvoiceStatus
{
	IMPORTED("Imported"),
	IN_PROCESS("In Process"),
	ON_HOLD("On Hold"),	
	PAID("Paid"),
	POSTED("Posted"),
	REJECTED("Rejected");

	private String statusCode;

	private InvoiceStatus(String code)
	{
		this.statusCode = code;
	}

	@Override
	public String toString()
	{
		return this.statusCode;
	}

	/**
	 * This overloads rather than overrides Object.equals; for example, "on hold" matches ON_HOLD,
	 * and null gives false.
	 */
	public boolean equals(String code)
	{
		boolean retValue = false;
		if (code != null && statusCode.equalsIgnoreCase(code))
		{
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Factory method to create from a string value
	 */
	public static InvoiceStatus create(String code)
	{
		InvoiceStatus retValue = null;

		Log.beginLibTrace(code);

		try
		{
			if (!Util.isEmpty(code))
			{
				// The first match wins; "paid" gives PAID, while "Pending" finds nothing and
				// leaves null.
				for (InvoiceStatus is : InvoiceStatus.values())
				{
					if (is.equals(code))
					{
						retValue = is;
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
