package com.ixtenor.techserv.tsutil;

/**
 * Thrown when one or more rule should abort, halting further processing. This can be
 * during rule deployment or during rule execution.
 */
public class RuleError extends RuleException
{

	private static final long serialVersionUID = 4512522887613809457L;

	public RuleError()
	{
		super();
	}

	public RuleError(String errorMessage)
	{
		super(errorMessage);
	}

	public RuleError(Throwable e)
	{
		super(Util.getMessage(e));
	}

	@Override
	public String toString()
	{
		String message = getLocalizedMessage();
		// Falls back to the class name when the message is null or empty, so toString never
		// returns blank text.
		return (message == null || message.length() == 0) ? this.getClass().getName() : message;
	}
}
