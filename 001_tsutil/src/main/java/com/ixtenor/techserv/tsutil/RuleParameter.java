/*
 * Pairs a parameter name with its description in two final fields.
 */
package com.ixtenor.techserv.tsutil;

public class RuleParameter
{
	public final String name;
	public final String description;

	public RuleParameter(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
}
