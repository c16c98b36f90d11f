package com.ixtenor.techserv.tsutil;

/**
 * Base class for used with rules checking to throw various exceptions.
 */
public class RuleException extends Exception
{

	private static final long serialVersionUID = -5680747699586500393L;
	protected final String methodName;

	public RuleException()
	{
		this(null);
	}

	public RuleException(String msg)
	{
		super(msg);
		// Records the method current when the exception is constructed, for getMethod.
		methodName = Util.getCurrentMethod();
	}

	public String getMethod()
	{
		return methodName;
	}
}
