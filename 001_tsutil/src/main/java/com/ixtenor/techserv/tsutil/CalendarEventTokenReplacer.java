/*
 * Fills a set of named text-replacement tokens with the fields of one calendar event, so that text
 * holding those token names can be filled in through the inherited replaceTokens. The no-argument
 * constructor registers the twelve token names and an alias, and the other constructors run it
 * before loading values. Values come either from a Calendar object already in hand or from an
 * event id, which is read from the CalendarEvent table. Its comments are then read from the
 * LongComments table. Each setter writes one token through the base class's string, date or
 * date-time put method, and the date and time tokens for an event's start share one source value,
 * as do those for its end.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.util.CurrencyInfo;

import java.sql.Timestamp;
import java.util.Date;

public class CalendarEventTokenReplacer
	extends BaseTokenReplacer
{
	/** Event description. */
	public static final String eventDescriptionToken = "EventDescription";
	/** Event category. */
	public static final String eventCategoryToken    = "EventCategory";
	/** Event type. */
	public static final String eventTypeToken        = "EventType";
	/** Event start date. */
	public static final String eventStartDateToken   = "EventStartDate";
	/** Event end date. */
	public static final String eventEndDateToken     = "EventEndDate";
	/** Event start time. */
	public static final String eventStartTimeToken   = "EventStartTime";
	/** Event end time. */
	public static final String eventEndTimeToken     = "EventEndTime";
	/** Event location. */
	public static final String eventLocationToken    = "EventLocation";
	/** Event priority. */
	public static final String eventPriorityToken    = "EventPriority";
	/** Event taken date. */
	public static final String eventTakenDateToken   = "EventTakenDate";
	/** Event completed date. */
	public static final String eventCompletedDateToken = "EventCompletedDate";
	/** Event comments. */
	public static final String eventCommentsToken = "EventComments";
	
	/**
	 * Token names registered by the constructor; the subject token is left out because it is
	 * registered only as an alias of the description token.
	 */
	private static final String[] tokens =
	{
		eventDescriptionToken,
		eventCategoryToken,
		eventTypeToken,
		eventStartDateToken,
		eventEndDateToken,
		eventStartTimeToken,
		eventEndTimeToken,
		eventLocationToken,
		eventPriorityToken,
		eventTakenDateToken,
		eventCompletedDateToken,
		eventCommentsToken
	};
	
	public static final String eventSubjectToken = "EventSubject";
	
	//-------------------------------------------------------------------------
	
	public CalendarEventTokenReplacer()
		throws Exception
	{
		// Registration happens in the no-argument constructor, so the other constructors call
		// this() first and the tokens exist before any value is put.
		registerTokens(tokens);
		registerAlias(eventDescriptionToken, eventSubjectToken);
	}
	
	/**
	 * Registers the tokens and then copies the given event's fields; a null event leaves every
	 * token unset.
	 */
	public CalendarEventTokenReplacer(Calendar cal)
		throws Exception
	{
		this();
		setCalendarEvent(cal);
	}
	
	/**
	 * Initializes all event tokens for the specified calendar event.
	 */
	
	public CalendarEventTokenReplacer(Integer eventId)
		throws Exception
	{
		this();
		setCalendarEvent(eventId);
	}
	
	/**
	 * Does nothing for a null event. Each start or end timestamp is used twice, once for the
	 * date-only token and once for the date-and-time token.
	 */
	public void setCalendarEvent(Calendar cal)
		throws Exception
	{
		if (cal != null)
		{
			setEventDescription(cal.getEventDescription());
			setEventCategory(cal.getEventCategory_cd());
			setEventType(cal.getEventType_cd());
			setEventStartDate(cal.getEventStart());
			setEventStartTime(cal.getEventStart());
			setEventEndDate(cal.getEventEnd());
			setEventEndTime(cal.getEventEnd());
			setEventLocation(cal.getLocation());
			setEventPriority(cal.getPriority());
			setEventTakenDate(cal.getTakenDate());
			
			// Load the comments from the LongComments table.
			
			setEventComments(cal.getComments_id() != null ? retrieveEventComments(cal.getComments_id()) : null);
			
			// The completed date may come back either as a java.sql.Date or as a Timestamp;
			// convert it to a generic Java Date.
			
			Date date = null;
			// A java.sql.Date is already a java.util.Date and is kept as is, while a Timestamp is
			// turned into a plain Date from its milliseconds; any other value, including null,
			// leaves the completed date unset.
			Object obj = cal.getCompletedDate();
			
			if (obj instanceof java.sql.Date)
			{
				date = (java.sql.Date)obj;
			}
			else if (obj instanceof Timestamp)
			{
				date = new Date(((Timestamp)obj).getTime());
			}
			
			setEventCompletedDate(date);
		}
	}
	
	public void setCalendarEvent(Integer eventId)
		throws Exception
	{
		// The trace is closed in the finally block, so it ends even when the lookup throws.
		Log.beginLibTrace(eventId);
		
		try
		{
			// A null id and an id with no matching row both leave the tokens untouched; the first
			// is logged as debug and the second as an error.
			if (eventId != null)
			{
				Calendar event = retrieveCalendarEvent(eventId);
				
				if (event != null)
				{
					setCalendarEvent(event);
				}
				else
				{
					Log.error("No calendar event found for event id: " + eventId);
				}
			}
			else
			{
				Log.debug("Event id is null; No values set");
			}
		}
		finally
		{
			Log.endLibTrace();
		}
	}
	
	protected Calendar retrieveCalendarEvent(Integer eventId)
		throws Exception
	{
		Calendar retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(eventId, "Event Id");
			
			// Reads one event row by id; the column list below names the fields copied into the
			// returned Calendar, with the description token's text reused as the description
			// column name.
			String sql      = "SELECT :COLNAMES: FROM :TQ:CalendarEvent WHERE (CalendarEvent_ID = ?)";
			Object[] params = { eventId };
			
			String[] colNames =
			{
				eventDescriptionToken,
				"EventType_CD",
				"EventCategory_CD",
				"Location",
				"Priority",
				"EventStart",
				"EventEnd",
				"TakenDate",
				"CompletedDate",
				"Comments_ID"
			};
			
			retValue = Sql.selectUnique(sql, params, colNames, Calendar.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	protected String retrieveEventComments(Integer commentsId)
		throws Exception
	{
		String retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(commentsId, "Comments Id");
			
			// Reads the single comments column for the given id from LongComments as a plain
			// String.
			String sql      = "SELECT :COLNAMES: FROM :TQ:LongComments WHERE (Comments_ID = ?)";
			Object[] params = { commentsId };
			String[] colNames =
			{
				"comments"
			};
			
			retValue = Sql.selectUnique(sql, params, colNames, String.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	public void setEventDescription(String value)
		throws Exception
	{
		putStringValue(eventDescriptionToken, value);
	}
	
	public void setEventCategory(String value)
		throws Exception
	{
		putStringValue(eventCategoryToken, value);
	}
	
	public void setEventType(String value)
		throws Exception
	{
		putStringValue(eventTypeToken, value);
	}
	
	public void setEventStartDate(Date value)
		throws Exception
	{
		putDateValue(eventStartDateToken, value);
	}
	
	public void setEventEndDate(Date value)
		throws Exception
	{
		putDateValue(eventEndDateToken, value);
	}
	
	public void setEventStartTime(Date value)
		throws Exception
	{
		putDateTimeValue(eventStartTimeToken, value);
	}
	
	public void setEventEndTime(Date value)
		throws Exception
	{
		putDateTimeValue(eventEndTimeToken, value);
	}
	
	public void setEventLocation(String value)
		throws Exception
	{
		putStringValue(eventLocationToken, value);
	}
	
	public void setEventPriority(String value)
		throws Exception
	{
		putStringValue(eventPriorityToken, value);
	}
	
	public void setEventTakenDate(Date value)
		throws Exception
	{
		putDateValue(eventTakenDateToken, value);
	}
	
	public void setEventCompletedDate(Date value)
		throws Exception
	{
		putDateValue(eventCompletedDateToken, value);
	}
	
	public void setEventComments(String value)
		throws Exception
	{
		putStringValue(eventCommentsToken, value);
	}
	
	/**
	 * Writes to the description token rather than a separate value, since the subject token is
	 * only an alias of it.
	 */
	public void setEventSubject(String value)
		throws Exception
	{
		setEventDescription(value);
	}
	
	//-------------------------------------------------------------------------
	
	public static void main(String[] args)
		throws Exception
	{
		// Sets up a UserData with a CurrencyInfo and a RuleContext before the replacer is used,
		// then fills every token with its own name or with today's date or time.
		UserData userData = new UserData();
		CurrencyInfo ci   = new CurrencyInfo();
		userData.setCurrencyInfo(ci);
		RuleContext rc    = RuleContext.create();
		rc.setUserData(userData);
		
		Date today = Dates.today();
		Date now   = Dates.now();
		
		CalendarEventTokenReplacer tr = new CalendarEventTokenReplacer();
		
		tr.setEventDescription(eventDescriptionToken);
		tr.setEventCategory(eventCategoryToken);
		tr.setEventType(eventTypeToken);
		tr.setEventStartDate(today);
		tr.setEventEndDate(today);
		tr.setEventStartTime(now);
		tr.setEventEndTime(now);
		tr.setEventLocation(eventLocationToken);
		tr.setEventPriority(eventPriorityToken);
		tr.setEventTakenDate(today);
		tr.setEventCompletedDate(today);
		tr.setEventComments(eventCommentsToken);
		// Because this calls setEventDescription, it overwrites the earlier "EventDescription"
		// value, so the description token ends up holding "EventSubject".
		tr.setEventSubject(eventSubjectToken);
		
		// Each line pairs a label with its token wrapped in @ signs, so the printed result shows
		// each token's filled-in value beside its name.
		String test =
			eventDescriptionToken + ": @" + eventDescriptionToken + "@\n" +
			eventCategoryToken    + ": @" + eventCategoryToken    + "@\n" +
			eventTypeToken        + ": @" + eventTypeToken        + "@\n" +
			eventStartDateToken   + ": @" + eventStartDateToken   + "@\n" +
			eventEndDateToken     + ": @" + eventEndDateToken     + "@\n" +
			eventStartTimeToken   + ": @" + eventStartTimeToken   + "@\n" +
			eventEndTimeToken     + ": @" + eventEndTimeToken     + "@\n" +
			eventLocationToken    + ": @" + eventLocationToken    + "@\n" +
			eventPriorityToken    + ": @" + eventPriorityToken    + "@\n" +
			eventTakenDateToken   + ": @" + eventTakenDateToken   + "@\n" +
			eventCompletedDateToken + ": @" + eventCompletedDateToken + "@\n" +
			eventCommentsToken    + ": @" + eventCommentsToken    + "@\n" +
			eventSubjectToken     + ": @" + eventSubjectToken     + "@\n";
		
		System.out.println(tr.replaceTokens(test));
	}
}
