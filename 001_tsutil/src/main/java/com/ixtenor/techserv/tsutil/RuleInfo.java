package com.ixtenor.techserv.tsutil;

/**
 * Thrown when a rule should abort its processing, but not be considered an error. For
 * example, if a workflow rule does not meet a set of criteria, an error does not
 * exist; the rule just does not apply.
 */
public class RuleInfo extends RuleException
{

	private static final long serialVersionUID = 1220329746495614985L;

	public RuleInfo()
	{
		// Delegates with a null message, so methodName is still recorded.
		this(null);
	}

	public RuleInfo(String msg)
	{
		super(msg);
	}

}
