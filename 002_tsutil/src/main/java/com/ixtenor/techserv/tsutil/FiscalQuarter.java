package com.ixtenor.techserv.tsutil;

/**
 * A quarter of a fiscal year, as computed by {@link FiscalPeriodCalculator}.
 */
public class FiscalQuarter
{
	private final int fiscalYear;
	private final Quarter quarter;

	public FiscalQuarter( int fiscalYear, Quarter quarter )
	{
		this.fiscalYear = fiscalYear;
		this.quarter = quarter;
	}

	public int getFiscalYear()
	{
		return fiscalYear;
	}

	public Quarter getQuarter()
	{
		return quarter;
	}
}
