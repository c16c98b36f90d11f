/*
 * Two encryption strengths, each with a readable description for messages.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.EnumUtil;
import com.ixtenor.techserv.tsutil.error.RuleError;

public enum EncryptionLevel
{
	STANDARD("Standard Encryption"),
	UNLIMITED("Unlimited Encryption");

	private String description;

	private EncryptionLevel(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Converts a string to a level through EnumUtil, which may throw RuleError.
	 */
	public static EncryptionLevel create(String value) throws RuleError
	{
		return EnumUtil.getEnumForString(EncryptionLevel.class, value);
	}

}
