package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.DarUtil;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date-related utility methods.
 */
public class Dates {

   /**
    * The number of milliseconds in one minute.
    */
   public final static long msPerMin = 1000 * 60;

   /**
    * The number of milliseconds in one hour.
    */
   public final static long msPerHour = msPerMin * 60;

   /**
    * The number of milliseconds in one day.
    */
   public final static long msPerDay = msPerHour * 24;

   /**
    * Protected constructor to prevent instantiation from other classes.
    */
   protected Dates() {
   }

// DATE FORMATTING

   /**
    * Formats the given date to the given format.
    *
    * @param date   The date to format (the time portion is ignored)
    * @param format The format to use (if <code>null</code> or blank, the user's site format is
    *               used)
    * @return The formatted date string
    */
   public static String formatDate(Date date, String format) {
      // Returns null for a null date and also whenever formatting fails, because every exception
      // is logged and swallowed below.
      String retValue = null;
      Log.beginLibTrace();
      if (Log.libTrace()) {
         Log.libTrace("Date: " + LogUtils.toString(date) + ", Format: " + format);
      }

      try {
         // Non-null date? [Set hours and lower levels to zero just to be sure]
         if (date != null) {
            // The calendar and the formatter keep the JVM default zone, so the printed day is the
            // date's own day, as createDate, today and discardTimeComponents give it.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
            date = cal.getTime();

            // Date format not specified? Use default
            if (Util.isEmpty(format)) {
               format = DarUtil.getDateFormat(Util.getUserData(), true);
               Log.libTrace("Format not specified. Using system format: " + format);
            }

            Log.libTrace("Date to format: " + LogUtils.toString(date));

            SimpleDateFormat sdf = new SimpleDateFormat(format);
            retValue = sdf.format(date);
         }
      } catch (Exception e) {
         // An unknown pattern letter makes the SimpleDateFormat constructor throw
         // IllegalArgumentException. It ends up here, and the method returns null rather than
         // failing.
         Log.exception(e);
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Formats the given date to the default date format.
    */
   public static String formatDate(Date date) {
      return formatDate(date, null);
   }

   /**
    * Formats the given date/time to the given format and time zone.
    *
    * @param dateTime The date/time to format (if <code>null</code>, the current date/time is used)
    * @param format   The format to use (if <code>null</code> or blank, the default date/time
    *                 format is used)
    * @param timeZone The time zone to use (if <code>null</code>, the default time zone is used)
    * @return The formatted date/time string
    */
   public static String formatDateTime(Date dateTime, String format, TimeZone timeZone) {
      String retValue = null;
      Log.beginLibTrace();
      if (Log.libTrace()) {
         Log.libTrace("DateTime: " + LogUtils.toString(dateTime) + ", Format: " + format +
                      ", TimeZone: " + timeZone);
      }

      try {
         // Value not given? Use now.
         if (dateTime == null) {
            // A null date/time prints the current instant rather than returning null, unlike
            // formatDate.
            dateTime = Dates.now();
         }

         // Date format not specified? Use default date/time format
         if (Util.isEmpty(format)) {
            format = DarUtil.getDateTimeFormat(null, true);
         }

         // Format the date object and return the string
         SimpleDateFormat sdf = new SimpleDateFormat(format);
         // Without an explicit zone the formatter keeps the JVM default time zone it was created
         // with.
         if (timeZone != null) {
            sdf.setTimeZone(timeZone);
         }
         retValue = sdf.format(dateTime);
      } catch (Exception e) {
         // Failures, including an invalid pattern, are logged here and yield null.
         Log.exception(e);
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Formats the given date/time to the given format in the default time zone.
    *
    * @param dateTime The date/time to format
    * @param format   The format to use (if <code>null</code> or blank, the default date/time
    *                 format is used)
    * @return The formatted date/time string
    */
   public static String formatDateTime(Date dateTime, String format) {
      return formatDateTime(dateTime, format, null);
   }

   /**
    * Formats the given date/time to the default date/time format and time zone.
    */
   public static String formatDateTime(Date dateTime) {
      return formatDateTime(dateTime, null, null);
   }

   /**
    * Returns the current date/time.
    *
    * @return The current date/time
    */
   public static Date now() {
      // Same instant as new Date(); the calendar's zone does not affect getTime().
      return Calendar.getInstance().getTime();
   }

   /**
    * Returns a date object for today with the time at 12 AM.
    */
   public static Date today() {
      Date retValue = null;
      Log.beginLibTrace();
      try {
         Calendar cal = Calendar.getInstance();
         // HOUR_OF_DAY is the 24-hour field; setting the 12-hour HOUR field to 0 would leave an
         // afternoon time at noon. Midnight is computed in the JVM default zone.
         cal.set(Calendar.HOUR_OF_DAY, 0);
         cal.set(Calendar.MINUTE, 0);
         cal.set(Calendar.SECOND, 0);
         cal.set(Calendar.MILLISECOND, 0);
         retValue = cal.getTime();
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Parses a date string to an object of type <code>java.util.Date</code>.
    *
    * @param dateString The string of text to parse
    * @param format     The format to use to parse the string
    * @return The given date string parsed into its component parts<br>
    *         Will return <code>null</code> if the string is empty
    * @exception RuleError if the string value and the given format do not match
    *                      <br>
    *                      RuleError if the given format is invalid
    */
   public static Date parseDate(String dateString, String format)
   throws RuleError {
      Date retValue = null;
      Log.beginLibTrace("String: " + dateString + ", Format: " + format);
      try {
         Util.check(format, "Format");
         if (!Util.isEmpty(dateString)) {
            // Parse the date string, performing strict parsing
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Strict parsing rejects out-of-range values such as a 13th month or February 30
            // instead of rolling them over into the next month or year.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // This overload does not throw on a mismatch. It returns null and sets the error
            // index, which the check below turns into a RuleError.
            retValue = sdf.parse(dateString, pos);

            // Date pattern does not match
            if (!(pos.getIndex() == dateString.length() &&
                  pos.getErrorIndex() == -1)) {
               throw new RuleError("Date value (" + dateString + ") does not " +
                                   "match expected format (" + format + ").");
            }
         } else {
            // An empty or null string is not an error; the method returns null without parsing.
            Log.debug("Date string is empty");
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Determines whether a date is a valid date embedded in a String, regardless of an exception
    * being thrown.
    *
    * @param dateString The string of text to parse
    * @param format     The format to use to parse the string
    * @return <code>true</code> if the string is a valid date<br>
    *         <code>false</code> if the string is not a valid date
    */
   public static boolean isValidDate(String dateString, String format) {
      boolean retValue = false;

      try {
         // If the parse succeeds, then return true
         if (parseDate(dateString, format) != null) {
            retValue = true;
         }
      } catch (Exception e) {
         //retValue is already false
      }
      return retValue;
   }

// DATE MANIPULATION FUNCTIONS

   /**
    * Adds the given value to the specified field of the given date. <p>
    * <p/>
    * Examples:
    * <pre>
    *    // Add 10 years to current date
    *    add(Dates.now(), Calendar.YEAR, 10) --> [FUTURE DATE]
    *    // Subtract three months from December 31, 2005
    *    add(new GregorianCalendar(2005, 11,  31,  0, 0, 0).getTime(),
    *        Calendar.MONTH, -3);  --> September 30, 2005
    * </pre>
    *
    * @param dateTime The date/time to which the value will be added
    * @param field    The field in the date/time that will receive the given value (should specify
    *                 only java.util.Date fields, such as <code>Calendar.YEAR</code>,
    *                 <code>Calendar.MONTH</code>, etc.)
    * @param amount   The value to add to the date (may be positive or negative) -- cannot be empty
    * @return The given date with the specified value added to it
    * @exception RuleError if the given date/time is empty
    */
   public static Date add(Date dateTime, int field, int amount)
   throws RuleError {
      // Starting from the input lets the exit trace show it if the check throws.
      Date retValue = dateTime;
      Log.beginLibTrace();
      if (Log.libTrace()) {
         Log.libTrace("DateTime: " + LogUtils.toString(dateTime) + ", Field: " +
                      field + ", Amount: " + amount);
      }
      try {
         Util.check(dateTime, "Date");

         // Get the date as a Calendar and add the value to the date
         Calendar cal = Calendar.getInstance();
         cal.setTime(dateTime);
         // Calendar.add carries into larger fields and clamps the day to the target month's
         // length: December 31 minus 3 months gives September 30. It works in the JVM default
         // zone, so adding days keeps the wall-clock time across a daylight-saving change.
         cal.add(field, amount);
         retValue = cal.getTime();
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Subtracts the given value from the specified field of the given date. <p>
    * <p/>
    * Examples:
    * <pre>
    *    // Subtract three hours from the current time
    *    subtract(Dates.now(), Calendar.HOUR_OF_DAY, 3) --> [TIME IN THE PAST]
    *    // Subtract one day from January 31, 2010
    *    subtract(new GregorianCalendar(2010, 0,  31,  0, 0, 0).getTime(),
    *             Calendar.DATE, 1) --> January 30, 2010
    * </pre>
    *
    * @param dateTime The date/time from which the value will be subtracted
    * @param field    The field in the date/time that will receive the given value (should specify
    *                 only java.util.Date fields, such as <code>Calendar.YEAR</code>,
    *                 <code>Calendar.MONTH</code>, etc.)
    * @param amount   The value to subtract from the date (may be positive or negative) -- cannot be
    *                 empty
    * @return The given date with the specified value subtracted from it
    * @exception RuleError if the given date/time is empty
    */
   public static Date subtract(Date dateTime, int field, int amount)
   throws RuleError {
      return add(dateTime, field, -amount);
   }

   /**
    * Convenience method for adding the given number of days to the given date/time.
    *
    * @param dateTime   The date/time to which the days will be added
    * @param numOfDays  The number of days to add to the date (may be positive or negative)
    * @return The given date with the days added to it
    * @exception RuleError if the given date/time is empty
    */
   public static Date addDays(Date dateTime, int numOfDays)
   throws RuleError {
      return Dates.add(dateTime, Calendar.DATE, numOfDays);
   }

   /**
    * Convenience method for subtracting the given number of days from the given date/time.
    *
    * @param dateTime   The date/time from which the days will be subtracted
    * @param numOfDays  The number of days to subtract from the date (may be positive or negative)
    * @return The given date with the days subtracted from it
    * @exception RuleError Empty date
    */
   public static Date subtractDays(Date dateTime, int numOfDays)
   throws RuleError {
      return Dates.add(dateTime, Calendar.DATE, -numOfDays);
   }

   /**
    * Returns the number of days between the 2 given dates.
    *
    * @param date1 The first date
    * @param date2 The second date
    * @return The difference in days
    * @throws RuleError if either date is empty
    */
   public static Long diffDays(Date date1, Date date2)
   throws RuleError {
      Long retValue = null;
      Log.beginLibTrace();
      if (Log.libTrace()) {
         Log.libTrace("Date 1: " + LogUtils.toString(date1) + ", Date 2: " + LogUtils.toString(date2));
      }
      try {
         Util.check(date1, "Date 1");
         Util.check(date2, "Date 2");
         long t1 = date1.getTime();
         long t2 = date2.getTime();
         // The order of the dates does not matter. The count is of whole elapsed 24-hour periods,
         // truncated: 47 hours gives 1, and a day shortened to 23 hours by a daylight-saving
         // change counts as 0.
         long diff = Math.abs(t1 - t2);
         retValue = diff / msPerDay;
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Truncates the given date by setting the hours, minutes, seconds, and milliseconds to zero.
    *
    * @param dateTime The date/time to truncate
    * @return The truncated date/time
    * @exception RuleError The given date/time is empty
    */
   public static Date discardTimeComponents(Date dateTime)
   throws RuleError {
      Date retValue = null;
      Log.beginLibTrace(dateTime);
      try {
         Util.check(dateTime, "Date");

         Calendar cal = Calendar.getInstance();
         cal.setTime(dateTime);
         // Midnight in the JVM default zone, using the 24-hour field.
         cal.set(Calendar.HOUR_OF_DAY, 0);
         cal.set(Calendar.MINUTE, 0);
         cal.set(Calendar.SECOND, 0);
         cal.set(Calendar.MILLISECOND, 0);
         retValue = cal.getTime();
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Creates a date at 12 AM from its parts.
    *
    * @param year  The year
    * @param month The 0-based month (JAN is 0); 12 rolls into January of the next year
    * @param day   The day of the month
    * @return The date
    */
   public static Date createDate(int year, int month, int day) {
      Calendar cal = Calendar.getInstance();
      cal.clear();
      cal.set(year, month, day);
      return cal.getTime();
   }

   /**
    * Returns the 0-based month (JAN is 0) of the given date.
    */
   public static int getMonth(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal.get(Calendar.MONTH);
   }

   /**
    * Returns the year of the given date.
    */
   public static int getYear(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal.get(Calendar.YEAR);
   }

   /**
    * Increments the given date/time by one day.
    *
    * @param date The date to increment by a day
    * @return The incremented date/time
    * @exception RuleError if the given date is empty
    */
   public static Date incrementDate(Date date)
   throws RuleError {
      return addDays(date, 1);
   }

   /**
    * Returns the user's time zone.
    */
   public static TimeZone getUserTimeZone()
   throws Exception {
      return DarUtil.getUserTimeZone(Util.getUserData());
   }

   /**
    * Converts the given date/time from user time to GMT, factoring in the user's daylight savings
    * time settings (if applicable).
    */
   public static Date convertUserTimeToGMT(Date dateTime)
   throws Exception {
      Date retValue = null;
      Log.beginLibTrace(dateTime);
      try {
         // A null dateTime throws NullPointerException here, before any conversion.
         Timestamp ts = new Timestamp(dateTime.getTime());
         ts = DarUtil.getTimestampInTimeZone(ts, getUserTimeZone(), DarUtil.TIME_ZONE_GMT);
         retValue = new Date(ts.getTime());
      } finally {
         Log.endLibTrace(retValue);
      }
      return retValue;
   }

   /**
    * Converts the given date/time from GMT to user time, factoring in the user's daylight savings
    * time settings (if applicable).
    */
   public static Date convertGMTToUserTime(Date dateTime)
   throws Exception {
      Date retValue = null;
      Log.beginLibTrace(dateTime);
      try {
         // A null dateTime throws NullPointerException here, before any conversion.
         Timestamp ts = new Timestamp(dateTime.getTime());
         ts = DarUtil.getTimestampInTimeZone(ts, DarUtil.TIME_ZONE_GMT, getUserTimeZone());
         retValue = new Date(ts.getTime());
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Returns true if the format pattern is valid.
    *
    * @param format - the format to check
    * @return boolean
    */
   public static boolean isValidFormatPattern(String format) {
      boolean retValue = true;
      Log.beginLibTrace(format);
      try {
         // The constructor is used only for its validation. A null pattern throws
         // NullPointerException and an illegal letter throws IllegalArgumentException; both are
         // caught as Throwable below.
         new SimpleDateFormat(format);
      } catch (Throwable e) {
         retValue = false;
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }
}
