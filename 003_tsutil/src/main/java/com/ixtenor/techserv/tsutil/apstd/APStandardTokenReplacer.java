/*
 * Replaces the literal :TQ: and :INV_ID placeholders in SQL text with the table prefix and the
 * current invoice id. Unset values become empty strings, so their placeholders are simply removed.
 */
package com.ixtenor.techserv.tsutil.apstd;

import com.ixtenor.techserv.tsutil.Util;

import java.util.regex.Pattern;

public class APStandardTokenReplacer
{
	public static final String tableQualifierToken = ":TQ:";
	public static final String invoiceIdToken = ":INV_ID";
	
	private String tableQualifier;
	private String invoiceId;
	
	public APStandardTokenReplacer()
	{
		setTableQualifier(Util.getTablePrefix());
	}
	
	public String getTableQualifier() {
		return (tableQualifier != null ? tableQualifier : "");
	}
	
	public void setTableQualifier(String value) {
		this.tableQualifier = value;
	}
	
	public String getInvoiceId() 
	{
		return (invoiceId != null ? invoiceId : "");
	}
	
	public void setInvoiceId(Integer invoiceId) {
		// Stored as text; null clears it.
		this.invoiceId = (invoiceId != null ? invoiceId.toString() : null);
	}

	public String replaceTokens(String text)
	{
		String retValue = text;
		if (!Util.isEmpty(text)) {
			// Pattern.quote keeps the tokens literal; :TQ: is replaced before :INV_ID.
			retValue = retValue.replaceAll(Pattern.quote(tableQualifierToken), getTableQualifier());
			retValue = retValue.replaceAll(Pattern.quote(invoiceIdToken), getInvoiceId());
		}
		return retValue;
	}
}
