package com.ixtenor.techserv.tsutil.text;

import com.ixtenor.control.UserData;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.util.CurrencyInfo;

import java.util.Date;

/**
 * Provides substitution text for tokens that are "Today", "Date", "Now", "DateTime", "Timestamp", "RunDate" and "RunDateTime".
 * Tokens "Today" and "Date" are replaced with the date/time value formatted with getDateFormat(). Tokens "Now", "DateTime"
 * and "Timestamp" are replaced with the date/time value set by setDateTimeValue() (or the current date/time if not set). Token "RunDate" is replaced with
 * date value from setRunDateTimeValue() with time set to midnight; "RunDateTime" is replaced with timestamp from setRunDateTimeValue().
 *
 */

public class DateTimeTokenReplacer extends BaseTokenReplacer {

	/**
	 * Tokens registered here receive values only in replaceTokens(Object, Date); "Today" and "Now"
	 * are aliases and never get values of their own.
	 */
	public static final String currentDateToken    = "Date";
	public static final String todayToken          = "Today";
	public static final String currentDateTimeToken= "DateTime";
	public static final String nowToken            = "Now";
	public static final String currentTimestampToken="Timestamp";
	public static final String runDateToken        = "RunDate";
	public static final String runDateTimeToken    = "RunDateTime";

	protected String dateFormat;			// format for "Date" and "Today" tokens
	protected String dateTimeFormat;		// format for "DateTime" and "Now" tokens
	protected String timeStampFormat;		// format for "Timestamp" token
	protected Date   dateTimeValue;			// actual Date/time value for current date/time tokens ("Date", "DateTime", and "Timestamp")
	protected Date	runDateTimeValue;		// actual Date/time value for run date/time tokens ("RunDate" and "RunDateTime")

	/**
	 * Constructs a new object that supplies replacement text for "Today", "Date", "Now", "DateTime", "Timestamp", "RunDate" and "RunDateTime" tokens.
	 * <ul>
	 * <li> Token "Date" (alias: "Today") is replaced with the date/time value formatted with getDateFormat().</li>
	 * <li> Token "DateTime" (alias: "Now") is replaced with the date/time value set by setDateTimeValue() (or the current date/time if not set).</li>
	 * <li> Token "Timestamp" is replaced with the date/time value set by setDateTimeValue() (or the current date/time if not set).</li>
     * <li> Token "RunDate" is replaced with what is set by setRunDateTimeValue(); actual value will be updated to midnight.<li>
     * <li> Token "RunDateTime" is replaced with what is set by setRunDateTimeValue().<li>
     *</ul>
	 * @throws Exception if a token or alias cannot be registered.
	 */

	public DateTimeTokenReplacer() throws Exception {
		registerToken(currentDateToken);
		registerToken(currentDateTimeToken);
		registerToken(currentTimestampToken);
		registerToken(runDateToken);
		registerToken(runDateTimeToken);
		// Each alias names a token registered above, so "Today" shows the "Date" value and "Now"
		// the "DateTime" value.
		registerAlias(currentDateToken,     todayToken);
		registerAlias(currentDateTimeToken, nowToken);
	}

	/**
	 * Same as {@link #replaceTokens(Object, Date)} with replaceTime parameter set to getDateTimeValue().
	 */
	@Override
	public String replaceTokens(Object text) {
		// The field may be null, in which case the overload substitutes Dates.now(), so each call
		// without a set value gets a fresh instant.
		return replaceTokens(text, getDateTimeValue());
	}

	/**
	 * Replaces tokens in String(s) specified by text with values as follows:
	 * <ul>
	 * <li> Token "Date" (alias: "Today") is replaced with replaceTime formatted with getDateFormat().</li>
	 * <li> Token "DateTime" (alias: "Now") is replaced with replaceTime.</li>
	 * <li> Token "Timestamp" is replaced with replaceTime.</li>
	 * <li> Token "RunDate" is replaced with what is set by setRunDateTimeValue();  actual value will be updated to midnight.
	 * If setRunDateTimeValue is not set (null) token "RunDate" is not replaced.<li>
	 * <li> Token "RunDateTime" is replaced with what is set by setRunDateTimeValue().
	 * If setRunDateTimeValue is not set (null) token "RunDateTime" is not replaced.<li>
	 *</ul>
	 *
	 * @param text string or array or list of strings that contain tokens to be replaced.
	 * @param replaceTime value to be used to replace the current date/time tokens; if null the current date/time is used.
	 * @return the text with substitutions made, or null if an error occurred.
	 */
	public String replaceTokens(Object text, Date replaceTime) {
		String retValue = null;
		Log.beginLibTrace();
		try {
			// Default the time once so that Date, DateTime and Timestamp all format the same
			// instant within one call.
			if (replaceTime == null)
				replaceTime = Dates.now();
			// All values are recomputed on every call before delegating, so they always reflect
			// replaceTime rather than an earlier call.
			putStringValue(currentDateToken,      Dates.formatDateTime(replaceTime, getDateFormat()));
			putStringValue(currentDateTimeToken,  Dates.formatDateTime(replaceTime, getDateTimeFormat()));
			putStringValue(currentTimestampToken, Dates.formatDateTime(replaceTime, getTimeStampFormat()));
			// With no run value set, nothing is put for RunDate or RunDateTime.
			if (getRunDateTimeValue() != null) {
				 // RunDate drops the time part and uses the date format, while RunDateTime keeps
				 // the time and uses the date-time format.
				 String value = Dates.formatDateTime(Dates.discardTimeComponents(getRunDateTimeValue()), getDateFormat());
				 putStringValue(runDateToken, value);
				 value = Dates.formatDateTime(getRunDateTimeValue(), getDateTimeFormat());
				 putStringValue(runDateTimeToken, value);
			}
			// Values must be put before delegating, because the base class substitutes from the
			// stored values.
			retValue = super.replaceTokens(text);
		} catch (Exception e) {
			// Any failure is logged and the method returns null instead of throwing, so callers
			// must check for null.
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * Returns the format to use for the Date/Today substitution values.
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Sets the format to use for the Date/Today substitution values.
	 * @param dateFormat a format string suitable for java.text.SimpleDateFormat.
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Returns the format to use for the Now/DateTime substitution values.
	 */
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	/**
	 * Sets the format to use for the DateTime/Now substitution values.
	 * @param dateTimeFormat a format string suitable for java.text.SimpleDateFormat.
	 */
	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	/**
	 * Returns the format (if any) to use for the timestamp (date/time stamp) substitution value.
	 */
	public String getTimeStampFormat() {
		return timeStampFormat;
	}

	/**
	 * Sets the format to use for the timestamp (date/time stamp) substitution values.
	 * @param timeStampFormat a format string suitable for java.text.SimpleDateFormat.
	 */
	public void setTimeStampFormat(String timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	/**
	 * Set the date/time value of this utility class. The value is used to produce substitution values for:
	 * "Today", "Date", "Now", "DateTime", and "Timestamp" tokens.
	 * @param dateTimeValue actual date/time value for current date/time tokens ("Date", "DateTime", and "Timestamp")
	 */
	public void setDateTimeValue(Date dateTimeValue) {
		this.dateTimeValue = dateTimeValue;
	}

	/**
	 * Returns the date/time value of this utility class, presumably set by setDateTimeValue().
	 */
	public Date getDateTimeValue() {
		return dateTimeValue;
	}
	
	/**
	 * Returns the run date/time value of this utility class, presumably set by setRunDateTimeValue().
	 */
	public Date getRunDateTimeValue() {
		return runDateTimeValue;
	}

	/**
	 * Set the run date/time value of this utility class. The value is used to produce substitution values for:
	 * "RunDate" and "RunDateTime" tokens.
	 * @param runDateTimeValue actual date/time value for run date/time tokens ("RunDate" and "RunDateTime")
	 */
	public void setRunDateTimeValue(Date runDateTimeValue) {
		this.runDateTimeValue = runDateTimeValue;
	}
	
	/**
	 * Main method to support simple testing.
	 * @param args not used.
	 * @throws Exception if a problem occurs.
	 */

	public static void main(String[] args) throws Exception {

		UserData userData = new UserData();
		CurrencyInfo ci = new CurrencyInfo();
		userData.setCurrencyInfo(ci);
		RuleContext rc = RuleContext.create();
		rc.setUserData(userData);

		DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
		Date now = Dates.now();
		tr.setDateTimeValue(now);
		// Both values are the same instant, so RunDate shows the same day as Date but at midnight.
		tr.setRunDateTimeValue(now);
        // This pattern yields eight date digits, an underscore, then hours, minutes, seconds and
        // three millisecond digits.
        tr.setTimeStampFormat("yyyyMMdd_HHmmssSSS");
		String test =
			"Date: @Date@\n" +
			"Today: @Today@\n" +
			"DateTime: @DateTime@\n" +
			"Now: @Now@\n" +
			"Timestamp: @Timestamp@\n" +
			"RunDate: @RunDate@\n" +
			"RunDateTime: @RunDateTime@\n"
		;
		System.out.println(
				tr.replaceTokens(test)
		);
	}
}
