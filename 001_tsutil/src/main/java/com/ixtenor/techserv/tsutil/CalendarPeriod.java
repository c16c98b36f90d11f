/*
 * Parses a comma-separated period such as "1 Year, 6 Months" into optional year, month and day
 * counts and adds them to dates. parse splits the text on runs of commas and passes each phrase to
 * parsePhrase. A phrase must match one whole unit pattern, and each unit may be set only once.
 * addPeriodToDate adds years, then months, then days, skipping units that were not given.
 */
package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.error.RuleError;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarPeriod implements Serializable {
	private static final long serialVersionUID = -6586005711939023202L;
	/**
	 * Each pattern must match the whole phrase, ignoring case. Leading spaces and spaces before
	 * the unit are allowed and the plural s is optional, but trailing spaces are not, so the
	 * phrase "2 Months " in "2 Months ,1 Day" is rejected.
	 */
	private static final Pattern yearPattern = Pattern.compile("\\s*(\\d+)\\s*Year(s)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern monthPattern = Pattern.compile("\\s*(\\d+)\\s*Month(s)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern dayPattern = Pattern.compile("\\s*(\\d+)\\s*Day(s)?", Pattern.CASE_INSENSITIVE);
	private static final String separatorRegex = ",+";
	private Integer years;
	private Integer months;
	private Integer days;

	/**
	 * Text that trims to empty yields a period with no units set. "1 Year,,2 Days" parses because
	 * a run of commas counts as one separator.
	 */
	public static CalendarPeriod parse( String text ) throws RuleError {
		CalendarPeriod retValue = new CalendarPeriod();
		Log.beginLibTrace();
		try {
			text = Util.trimToEmpty( text );
			String[] phrases = text.split( separatorRegex );
			for ( int i = 0; i < phrases.length; i++ ) {
				retValue.parsePhrase( phrases[i] );
			}
		}
		finally {
			Log.endLibTrace( retValue );
		}
		return retValue;
	}

	/**
	 * Tests if the calendar period is valid/parseable
	 * 
	 * @param value
	 * @return <code>true</code> if calendar period is valid, <code>false</code> otherwise
	 */
	public static boolean isValidCalendarPeriod(String value) {
		// Only a RuleError counts as invalid. A digit run too long for an int makes
		// Integer.valueOf throw NumberFormatException, which is not caught here.
		boolean retValue = false;
		
		try {
			parse( value);
			retValue = true;
		} catch ( RuleError e ) {
			// just return false
		}
		
		return retValue;
	}
	
	public Integer getYears() {
		return years;
	}

	public void setYears( Integer years ) {
		this.years = years;
	}

	public Integer getMonths() {
		return months;
	}

	public void setMonths( Integer months ) {
		this.months = months;
	}

	public Integer getDays() {
		return days;
	}

	public void setDays( Integer days ) {
		this.days = days;
	}

	public String toString() {
		return "CalendarPeriod [years=" + years + ", months=" + months + ", days=" + days + "]";
	}

	private void parsePhrase( String text ) throws RuleError {
		Log.beginLibTrace();
		try {
			if ( Util.isEmpty( text )) {
				return;
			}
			
			Matcher m;
			// Phrases are tried as years, then months, then days; anything else, such as "3
			// Weeks", is a RuleError.
			if ((m= yearPattern.matcher( text )) .matches() == true ) {
				setYearsIfNull( Integer.valueOf( m.group( 1 )));
			} else if ((m= monthPattern.matcher( text )) .matches() == true) {
				setMonthsIfNull( Integer.valueOf( m.group( 1 )));
			} else if ((m= dayPattern.matcher( text )) .matches() == true) {
				setDaysIfNull( Integer.valueOf( m.group( 1 )));
			} else {
				throw new RuleError( "Unparseable calendar period: \"" + text + "\"" );
			}
		}
		finally {
			Log.endLibTrace();
		}
	}

	/**
	 * A second amount for the same unit is rejected: "1 Year, 2 Years" fails.
	 */
	private void setYearsIfNull( Integer value ) throws RuleError {
		if ( getYears() != null ) {
			throw new RuleError( "Unparseable calendar period. Multiple year amounts specified.");
		}
		setYears( value );
	}

	private void setMonthsIfNull( Integer value ) throws RuleError  {
		if ( getMonths() != null ) {
			throw new RuleError( "Unparseable calendar period. Multiple month amounts specified.");
		}
		setMonths( value );
	}

	private void setDaysIfNull( Integer value ) throws RuleError  {
		if ( getDays() != null ) {
			throw new RuleError( "Unparseable calendar period. Multiple day amounts specified.");
		}
		setDays( value );
	}

	public Date addToDate( Date date ) throws RuleError {
		return addPeriodToDate( date, this );
	}

	/**
	 * Returns date unchanged when the date or the period is null. Units that are null are skipped,
	 * and each addition starts from the result of the previous one.
	 */
	public static Date addPeriodToDate( Date date, CalendarPeriod period ) throws RuleError {
		Date retValue = date;
		if ( date != null && period != null ) {
			Integer value = period.getYears();
			if ( value != null ) {
				retValue = Dates.add( retValue, Calendar.YEAR, value );
			}
			value = period.getMonths();
			if ( value != null ) {
				retValue = Dates.add( retValue, Calendar.MONTH, value );
			}
			value = period.getDays();
			if ( value != null ) {
				retValue = Dates.add( retValue, Calendar.DAY_OF_MONTH, value );
			}
		}
		return retValue;
	}
}
