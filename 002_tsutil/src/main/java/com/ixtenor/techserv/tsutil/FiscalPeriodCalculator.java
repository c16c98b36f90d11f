/*
 * Maps dates to fiscal years and quarters, and fiscal quarters back to their start and end dates,
 * for a fiscal year that begins in a configurable month. Months are 0-based, with JAN as 0. A
 * fiscal year is named after the calendar year in which it ends, except that a January start makes
 * fiscal and calendar years equal. Quarter start months are found by stepping three months per
 * quarter from the start month, and calendar years and end dates are derived from those start
 * months.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.Date;

public class FiscalPeriodCalculator
{
	public enum Month
	{
		JAN( 0 ),
		FEB( 1 ),
		MAR( 2 ),
		APR( 3 ),
		MAY( 4 ),
		JUN( 5 ),
		JUL( 6 ),
		AUG( 7 ),
		SEP( 8 ),
		OCT( 9 ),
		NOV( 10 ),
		DEC( 11 )
		;
		
		/**
		 * 0-based month number, the same numbering used by fiscalYearStartMonth and by the quarter
		 * month arithmetic.
		 */
		private int value;
		private Month( int value )
		{
			this.value = value;
		}
		public int getValue()
		{
			return value;
		}
	}
	private final int fiscalYearStartMonth;

	public FiscalPeriodCalculator( FiscalPeriodCalculator.Month fiscalYearStartMonth ) throws RuleError
	{
		Util.check( fiscalYearStartMonth, "Fiscal Year Start Month" );
		this.fiscalYearStartMonth = fiscalYearStartMonth.getValue();
	}
	
	public Date getFiscalQuarterStartDate( int fiscalYear, Quarter quarter )
	{
		Date ret = null;		
		// A null quarter yields null rather than an exception.
		if ( quarter != null )
		{
			final int calendarYear = this.getCalendarYearForFiscalQuarter( fiscalYear, quarter );			
			ret = Dates.createDate( calendarYear, this.getFiscalQuarterStartMonth( quarter ), 1 );
		}
		return ret;
	}
	
	/**
	 * fq must be non-null; its fields are read without a check.
	 */
	public Date getFiscalQuarterStartDate( FiscalQuarter fq )
	{
		return this.getFiscalQuarterStartDate( fq.getFiscalYear(), fq.getQuarter() );
	}
		
	public Date getFiscalQuarterEndDate( int fiscalYear, Quarter quarter ) throws RuleError
	{
		Date ret = null;
		if ( quarter != null )
		{
			Integer calendarYear = this.getCalendarYearForFiscalQuarter( fiscalYear, quarter );
			final int endMonth = this.getFiscalQuarterEndMonth( quarter );
			// With a start of NOV (10), the quarter at ordinal 0 runs from month 10 to (10+2)%12 =
			// 0, so its end month falls in the following calendar year.
			if ( endMonth < this.getFiscalQuarterStartMonth( quarter ) )
			{
				// quarter runs into the next calendar year
				calendarYear = calendarYear + 1;
			}
			// Takes the first day of the month after the end month and steps back one day, which
			// gives the last day of the end month without computing month lengths.
			ret = Dates.createDate( calendarYear, endMonth+1, 1 );
			ret = Dates.subtractDays( ret, 1 );
		}
		return ret;
	}

	/**
	 * fq must be non-null; its fields are read without a check.
	 */
	public Date getFiscalQuarterEndDate( FiscalQuarter fq ) throws RuleError
	{
		return this.getFiscalQuarterEndDate( fq.getFiscalYear(), fq.getQuarter() );
	}

 
	public Date getFiscalYearStartDate( int fiscalYear )
	{
		return this.getFiscalQuarterStartDate( fiscalYear, Quarter.Q1 );
	}
	
	public Date getFiscalYearEndDate( int fiscalYear ) throws RuleError
	{
		return this.getFiscalQuarterEndDate( fiscalYear, Quarter.Q4 );
	}
	  

	public FiscalQuarter getPreviousFiscalQuarter( FiscalQuarter fiscalQuarter )
	{
		FiscalQuarter ret = null;
		if ( fiscalQuarter != null )
		{
			final Quarter quarter = fiscalQuarter.getQuarter();
			final int fiscalYear = fiscalQuarter.getFiscalYear();
			if ( quarter != null )
			{
				switch ( quarter )
				{
					case Q1: 
						// Q1 steps back into Q4 of the previous fiscal year; in
						// getNextFiscalQuarter, Q4 likewise steps forward into Q1 of the next
						// year.
						ret = new FiscalQuarter( fiscalYear-1, Quarter.Q4 );
						break;
					case Q2: 
						ret = new FiscalQuarter( fiscalYear, Quarter.Q1 );
						break;
					case Q3: 
						ret = new FiscalQuarter( fiscalYear, Quarter.Q2 );
						break;
					case Q4: 
						ret = new FiscalQuarter( fiscalYear, Quarter.Q3 );
						break;
				}
			}
		}
		return ret;
	}

	public FiscalQuarter getNextFiscalQuarter( FiscalQuarter fiscalQuarter )
	{
		FiscalQuarter ret = null;
		if ( fiscalQuarter != null )
		{
			final Quarter quarter = fiscalQuarter.getQuarter();
			final int fiscalYear = fiscalQuarter.getFiscalYear();
			if ( quarter != null )
			{
				switch ( quarter )
				{
					case Q1: 
						ret = new FiscalQuarter( fiscalYear, Quarter.Q2 );
						break;
					case Q2: 
						ret = new FiscalQuarter( fiscalYear, Quarter.Q3 );
						break;
					case Q3: 
						ret = new FiscalQuarter( fiscalYear, Quarter.Q4 );
						break;
					case Q4: 
						ret = new FiscalQuarter( fiscalYear+1, Quarter.Q1 );
						break;
				}
			}
		}
		return ret;
	}

	public Integer getFiscalQuarterStartMonth( Quarter quarter )
	{
		Integer ret = null;
		if ( quarter != null )
		{
			// Steps three months per quarter ordinal from the start month and wraps at 12: with a
			// start of OCT (9), ordinal 1 gives (9+3)%12 = 0, January.
			ret = ( this.fiscalYearStartMonth + quarter.ordinal() * 3 ) % 12; 
		}		
		return ret;
	}

	public Integer getFiscalQuarterEndMonth( Quarter quarter )
	{
		Integer ret = null;
		if ( quarter != null )
		{
			ret = ( this.getFiscalQuarterStartMonth( quarter ) + 2 ) % 12; 
		}		
		return ret;
	}

	public FiscalQuarter getFiscalQuarterForDate( Date date )
	{
		FiscalQuarter ret = null;
		if ( date != null )
		{
			final int fiscalYear = this.getFiscalYearForDate( date );
			final int month = Dates.getMonth( date );
			for ( final Quarter quarter : Quarter.values() )
			{
				final int startMonth = this.getFiscalQuarterStartMonth( quarter );
				final int endMonth = this.getFiscalQuarterEndMonth( quarter );
				// a quarter may wrap past December
				final boolean inQuarter = ( startMonth <= endMonth )
						? ( ( month >= startMonth ) && ( month <= endMonth ) )
						: ( ( month >= startMonth ) || ( month <= endMonth ) );
				// With a start of NOV (10), January (0) matches the quarter running 10..0 through
				// the wrap branch, because 0 <= endMonth even though 0 < startMonth.
				if ( inQuarter )
				{
					ret = new FiscalQuarter( fiscalYear, quarter );
					break;
				}
			}
		}
		return ret;
	}
	
	public Integer getFiscalYearForDate( Date date )
	{
		Integer ret = null;
		if ( date != null )
		{
			final Integer referenceYear = Dates.getYear( date );
			final Integer referenceMonth = Dates.getMonth( date );
			Integer fiscalYear = referenceYear;
			final int startMonth = this.getFiscalYearStartMonth();
			// Months at or after the start month belong to the fiscal year that ends in the next
			// calendar year: with a start of OCT (9), a date in November 2023 (10) gives fiscal
			// year 2024. A JAN start never shifts the year.
			if ( ( startMonth != 0 ) && ( referenceMonth >= startMonth ) )
			{
				fiscalYear = referenceYear+1;
			}
			ret = fiscalYear;
		}
		return ret;
	}
	
	public Integer getCalendarYearForFiscalQuarter( int fiscalYear, Quarter quarter )
	{
		Integer ret = null;
		if ( quarter != null )
		{
			final int quarterStartMonth = this.getFiscalQuarterStartMonth( quarter );
			// Quarters starting at or after the fiscal start month begin in the calendar year
			// before the fiscal year's number. With a start of OCT and fiscal 2024, a quarter
			// starting in October (9) lies in 2023 and one starting in January (0) lies in 2024.
			if (( this.getFiscalYearStartMonth() != 0 ) && ( quarterStartMonth >= this.getFiscalYearStartMonth() ))
			{
				ret = fiscalYear - 1;
			}
			else
			{
				ret = fiscalYear;
			}
		}
		return ret;
	}
	
	/**
	 * fq must be non-null; its fields are read without a check.
	 */
	public Integer getCalendarYearForFiscalQuarter( FiscalQuarter fq )
	{
		return this.getCalendarYearForFiscalQuarter( fq.getFiscalYear(), fq.getQuarter() );
	}

	public int getFiscalYearStartMonth()
	{
		return fiscalYearStartMonth;
	}
}
