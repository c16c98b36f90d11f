package com.ixtenor.techserv.tsutil;

import java.util.Date;

/**
 * The DateTimeTokenReplacer is a BaseTokenReplacer that adds tokens for Dates and Times.
 * The following tokens are added:
 * <ol>
 * <li>%Date% (alias %Today%)<br>
 * The date, formatted with the date format</li>
 * 
 * <li>%DateTime% (alias %Now%)<br>
 * The date/time, formatted with the date/time format</li>
 * 
 * <li>%Timestamp%<br>
 * The date/time, formatted with the timestamp format</li>
 * </ol>
 */
public class DateTimeTokenReplacer extends BaseTokenReplacer {

	// Token Names
	public static final String currentDateToken = "Date";
	public static final SubstitutionToken currentDate = new SubstitutionToken(currentDateToken);
	public static final String todayToken = "Today";
	
	public static final String currentDateTimeToken = "DateTime";
	public static final SubstitutionToken currentDateTimestamp = new SubstitutionToken(currentDateTimeToken);
	public static final String nowToken = "Now";
	
	public static final String currentTimestampToken = "Timestamp";
	public static final SubstitutionToken currentTimestamp = new SubstitutionToken(currentTimestampToken);
	
	
	/**
	 * The three formats are null until set and are passed to Dates as they stand.
	 */
	protected String dateFormat;
	protected String dateTimeFormat;
	protected String timeStampFormat;
	
	/**
	 * Constructor
	 * @throws Exception
	 */
	public DateTimeTokenReplacer() throws Exception {
		// Today and Now are aliases of Date and DateTime. Timestamp has no alias.
		registerToken(currentDateToken);
		registerToken(currentDateTimeToken);
		registerToken(currentTimestampToken);
		
		registerAlias(currentDateToken, todayToken);
		registerAlias(currentDateTimeToken, nowToken);
		
	}
	
	@Override
	public String replaceTokens(Object text) {
		// Uses the current time.
		return replaceTokens(text, null);
	}
	
	/**
	 * Replace the tokens in the specified string.
	 * @param text String to search
	 * @param date the date to use. Set to null to use Now
	 * @return string with replaced tokens. 
	 */
	public String replaceTokens(Object text, Date date){
		// All three tokens come from the same date, so they agree within one call. They are
		// recomputed on every call, so a new date takes effect at once.
		String retValue = null; 
		
		Log.beginLibTrace();
		
		try {
			if(date == null)
				date = Dates.now();
			
			// Perform before-the-fact replacements
			putValue(currentDateToken, Dates.formatDate(date, dateFormat));
			
			// Generate the date/time values
			putValue(currentDateTimeToken, Dates.formatDateTime(date, dateTimeFormat));
			
			putValue(currentTimestampToken, Dates.formatDateTime(date, timeStampFormat));
					
			// Perform standard token replacements
			retValue = super.replaceTokens(text);
		}catch (Exception e) {
			// Any failure is logged, and the method returns null.
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
		
		return retValue;
	}

	/**
	 * Returns the dateFormat.
	 * @return Returns the dateFormat.
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * The dateFormat to set.
	 * @param dateFormat The dateFormat to set.
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Returns the dateTimeFormat.
	 * @return Returns the dateTimeFormat.
	 */
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	/**
	 * The dateTimeFormat to set.
	 * @param dateTimeFormat The dateTimeFormat to set.
	 */
	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	/**
	 * Returns the timeStampFormat.
	 * @return Returns the timeStampFormat.
	 */
	public String getTimeStampFormat() {
		return timeStampFormat;
	}

	/**
	 * The timeStampFormat to set.
	 * @param timeStampFormat The timeStampFormat to set.
	 */
	public void setTimeStampFormat(String timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}
		
}
