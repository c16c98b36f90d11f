package com.ixtenor.techserv.tsutil.text;

import com.ixtenor.techserv.tsutil.BaseStatistics;

/**
 * Class StatisticsTokenReplacer supplies the number of successfully processed items ("SuccessCount" token) and
 * the number of items that didn't process successfully ("FailureCount" token).
 *
 */

public class StatisticsTokenReplacer extends DateTimeTokenReplacer {

	// public constants

	/** Success token string. */
	public static final String successCountToken = "SuccessCount";

	/** Failure token string. */
	public static final String failureCountToken = "FailureCount";

	/**
	 * Constructs a new object that supplies values for items.
	 * @throws Exception if an item cannot be registered.
	 */
	public StatisticsTokenReplacer() throws Exception {
		// The superclass constructor runs first, so the date/time tokens are also available here.
		registerToken(successCountToken);
		registerToken(failureCountToken);
	}

	/**
	 * Constructs a new object that supplies values for items.
	 * @param stats a BaseStatistics object containing item values.
	 * @throws Exception if an item cannot be registered.
	 */
	public StatisticsTokenReplacer(BaseStatistics stats) throws Exception {
		// this() must run first so both count tokens are registered before their values are put.
		this();
		// The counts are copied once here; later changes to stats are not reflected, and a null
		// stats throws NullPointerException.
		setSuccessCount(stats.getSuccessCount());
		setFailureCount(stats.getFailureCount());
	}

	// public methods

	public void setSuccessCount(int value) throws Exception {
		putIntegerValue(successCountToken, value);
	}

	public void setFailureCount(int value) throws Exception {
		putIntegerValue(failureCountToken, value);
	}
}
