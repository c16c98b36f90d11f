package com.ixtenor.techserv.tsutil;

/**
 * Token replacer used for substituting the values in a {@link Statistics} object. The tokens
 * recognized are SuccessCount and FailureCount.
 *
 */
public class StatisticsTokenReplacer extends DateTimeTokenReplacer
{
	public final static String successCountToken = "SuccessCount";
	public final static String failureCountToken = "FailureCount";

	/**
	 * Constructs and initializes a StatisticsTokenReplacer.
	 * @throws Exception
	 */
	public StatisticsTokenReplacer() throws Exception
	{
		// Tokens are registered without any values.
		registerToken(successCountToken);
		registerToken(failureCountToken);
	}

	/**
	 * Constructs and initializes a StatisticsTokenReplacer to contain the statistics from
	 * the given Stats object.
	 *
	 * @param stats
	 *            Statistics to be encapsulated
	 * @throws Exception
	 */
	public StatisticsTokenReplacer(Statistics stats) throws Exception
	{
		// this() registers both tokens before any values are put.
		this();
		// stats must be non-null. Its counts are copied once, so later updates to stats are not
		// seen.
		this.setSuccessCount(stats.getSuccessCount());
		this.setFailureCount(stats.getFailureCount());
	}

	/**
	 * Associates a value with the {@link #successCountToken} token.
	 *
	 * @param value
	 *            value to substitute in place of SuccessCount token
	 * @throws Exception
	 */
	public void setSuccessCount(int value) throws Exception
	{
		// Stores the value as an integer under the SuccessCount token name.
		this.putIntegerValue(successCountToken, value);
	}

	/**
	 * Associates a value with the {@link #failureCountToken} token.
	 *
	 * @param value
	 *            value to substitute in place of FailureCount token
	 * @throws Exception
	 */
	public void setFailureCount(int value) throws Exception
	{
		this.putIntegerValue(failureCountToken, value);
	}
}
