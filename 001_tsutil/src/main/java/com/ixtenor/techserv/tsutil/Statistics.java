package com.ixtenor.techserv.tsutil;

/**
 * Simple class for keeping track of successful and failed operations.
 *
 */
public class Statistics
{
	/**
	 * These are plain int counters with no synchronization.
	 */
	protected int successCount;
	protected int failureCount;

	public int getSuccessCount()
	{
		return successCount;
	}

	public void setSuccessCount(int successCount)
	{
		this.successCount = successCount;
	}

	/**
	 * Increments the operation success count.
	 */
	public void incSuccessCount()
	{
		++successCount;
	}

	public int getFailureCount()
	{
		return failureCount;
	}

	public void setFailureCount(int failureCount)
	{
		this.failureCount = failureCount;
	}

	/**
	 * Increments the operation failure count.
	 */
	public void incFailureCount()
	{
		++failureCount;
	}

	/**
	 * Adds an item to be counted.
	 *
	 * @param isSuccess
	 *            <tt>true</tt> if operation completed without error, <tt>false</tt>
	 *            otherwise
	 */
	public void addItem(boolean isSuccess)
	{
		// Routes through the inc methods, so overrides of them also apply here.
		if(isSuccess)
		{
			incSuccessCount();
		}
		else
		{
			incFailureCount();
		}
	}

	/**
	 * Generates and returns a StatisticsTokenReplacer holding these statistics.
	 *
	 * @return StatisticsTokenReplacer
	 * @throws Exception
	 */
	public StatisticsTokenReplacer getTokenReplacer() throws Exception
	{
		// The replacer copies the current counts. Later changes to this object are not reflected
		// in it.
		return new StatisticsTokenReplacer(this);
	}

	@Override
	public String toString()
	{
		return "Statistics [successCount=" + successCount + ", failureCount=" + failureCount + "]";
	}
}
