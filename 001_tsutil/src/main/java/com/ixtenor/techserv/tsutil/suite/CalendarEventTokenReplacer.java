/*
 * Fills a token replacer with the fields of one calendar event, so a template such as the one in
 * main can have @EventStartDate@ and similar tokens expanded. The no-argument constructor
 * registers the twelve token names plus the EventSubject alias. The other constructors then load
 * values, either from a Calendar object or by reading one row by id from the CalendarEvent table.
 * Each field passes through a setter that stores it with the base class's string, date or
 * date-time put method, and replaceTokens does the substitution.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.util.CurrencyInfo;

import java.sql.Timestamp;
import java.util.Date;

/**
 * TokenReplacer for calendar event information.
 */
public class CalendarEventTokenReplacer extends BaseTokenReplacer 
{
	// calendar event token names
	
	public static final String eventDescriptionToken = "EventDescription";
	public static final String eventCategoryToken = "EventCategory";
	public static final String eventTypeToken = "EventType";
	public static final String eventStartDateToken = "EventStartDate";
	public static final String eventEndDateToken = "EventEndDate";
	public static final String eventStartTimeToken = "EventStartTime";
	public static final String eventEndTimeToken = "EventEndTime";
	public static final String eventLocationToken = "EventLocation";
	public static final String eventPriorityToken = "EventPriority";
	public static final String eventTakenDateToken = "EventTakenDate";
	public static final String eventCompletedDateToken = "EventCompletedDate";
	public static final String eventCommentsToken = "EventComments";
	
	// calendar event token names
	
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
	
	// alias token names
	
	public static final String eventSubjectToken = "EventSubject";
	
	/**
	 * Constructor. Registers tokens.
	 * 
	 * @throws Exception
	 */
	public CalendarEventTokenReplacer() throws Exception
	{
		// Tokens are registered before the alias that points at EventDescription, so the alias has
		// a registered target.
		super();
		registerTokens(tokens);
		registerAlias(eventDescriptionToken, eventSubjectToken);
	}
	
	/**
	 * Constructor. Registers tokens and populates with values
	 * in the given CalendarEvent.
	 * 
	 * @throws Exception
	 */
	public CalendarEventTokenReplacer(Calendar cal) throws Exception
	{
		// Chained to the no-argument constructor, so registration is done before any value is set.
		this();
		setCalendarEvent(cal);
	}
	
	/**
	 * Constructor. Registers tokens and populates with values
	 * in the CalendarEvent with the given event id.
	 * 
	 * @throws Exception
	 */
	public CalendarEventTokenReplacer(Integer eventId) throws Exception
	{
		this();
		setCalendarEvent(eventId);
	}

	/**
	 * Populates tokens with values in the given calendar event.
	 * 
	 */
	public void setCalendarEvent(Calendar cal) throws Exception
	{
		// A null event sets nothing, leaving every token as the constructor registered it.
		if (cal != null)
		{
			setEventDescription(cal.getEventDescription());
			setEventCategory(cal.getEventCategory_cd());
			setEventType(cal.getEventType_cd());
			// EventStart and EventEnd each feed two tokens: a date-only one through putDateValue
			// and a date-time one through putDateTimeValue.
			setEventStartDate(cal.getEventStart());
			setEventStartTime(cal.getEventStart());
			setEventEndDate(cal.getEventEnd());
			setEventEndTime(cal.getEventEnd());
			setEventLocation(cal.getLocation());
			setEventPriority(cal.getPriority());
			setEventTakenDate(cal.getTakenDate());

			// Comment text is stored separately; Comments_ID is resolved to text through
			// retrieveEventComments.
			setEventComments(retrieveEventComments(cal.getComments_id()));

			// completed date may be a java.sql.Date or a Timestamp
			Date date = null;
			// A java.sql.Date is already a java.util.Date and is used as is; a Timestamp is
			// rebuilt from getTime(), dropping its nanosecond field; any other value, null
			// included, leaves the completed date null.
			Object obj = cal.getCompletedDate();
			if (obj instanceof java.sql.Date)
				date = (java.sql.Date) obj;
			else if (obj instanceof Timestamp)
				date = new Date(((Timestamp) obj).getTime());
			setEventCompletedDate(date);
		}
	}
	
	/**
	 * Populates tokens with values in the calendar event
	 * with the given eventId.
	 * 
	 */
	public void setCalendarEvent(Integer eventId) throws Exception
	{
		Log.beginLibTrace(eventId);
		
		try
		{
			// Only a found event reaches setCalendarEvent(Calendar); a null id or a missing row is
			// logged and sets no values.
			if (eventId != null)
			{
				Calendar event = retrieveCalendarEvent(eventId);
				
				if (event != null)
					setCalendarEvent(event);
				else
					Log.error("No calendar event found for event id: " + eventId);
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
	
	/**
	 * Retrieves the CalendarEvent with the given event id.
	 * 
	 */
	protected Calendar retrieveCalendarEvent(Integer eventId) throws Exception
	{
		Calendar retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(eventId, "Event Id");
			
			// Reads exactly the ten columns that setCalendarEvent(Calendar) uses; Comments_ID is
			// fetched so the comment text can be looked up in a second step.
			String sql = "SELECT :COLNAMES: FROM :TQ:CalendarEvent WHERE (CalendarEvent_ID = ?)";
			Object[] params = new Object[] {eventId};
			String[] colNames = new String[] {
					"EventDescription", 
					"EventType_CD",
					"EventCategory_CD",
					"Location",
					"Priority",
					"EventStart",
					"EventEnd",
					"TakenDate",
					"CompletedDate",
					"Comments_ID"};
			
			// The caller treats a null result as no event found for the id.
			retValue = (Calendar) Sql.selectUnique(sql, params, colNames, Calendar.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}

	/**
	 * Kept as a separate protected method around DbBase.retrieveComments so a subclass can
	 * override where comment text comes from.
	 */
	protected String retrieveEventComments(Integer commentsId)
	{
		return DbBase.retrieveComments(commentsId);
	}
	
	/*
	 * Token setter methods 
	 */
	
	public void setEventDescription(String value) throws Exception
	{
		putStringValue(eventDescriptionToken, value);
	}

	public void setEventCategory(String value) throws Exception
	{
		putStringValue(eventCategoryToken, value);
	}

	public void setEventType(String value) throws Exception
	{
		putStringValue(eventTypeToken, value);
	}

	/**
	 * Start, end, taken and completed dates are stored date-only; only the two time tokens use
	 * putDateTimeValue on the same Date values.
	 */
	public void setEventStartDate(Date value) throws Exception
	{
		putDateValue(eventStartDateToken, value);
	}

	public void setEventEndDate(Date value) throws Exception
	{
		putDateValue(eventEndDateToken, value);
	}

	public void setEventStartTime(Date value) throws Exception
	{
		putDateTimeValue(eventStartTimeToken, value);
	}

	public void setEventEndTime(Date value) throws Exception
	{
		putDateTimeValue(eventEndTimeToken, value);
	}

	public void setEventLocation(String value) throws Exception
	{
		putStringValue(eventLocationToken, value);
	}

	public void setEventPriority(String value) throws Exception
	{
		putStringValue(eventPriorityToken, value);
	}

	public void setEventTakenDate(Date value) throws Exception
	{
		putDateValue(eventTakenDateToken, value);
	}

	public void setEventCompletedDate(Date value) throws Exception
	{
		putDateValue(eventCompletedDateToken, value);
	}

	public void setEventComments(String value) throws Exception
	{
		putStringValue(eventCommentsToken, value);
	}

	/*
	 * Setter methods for aliased tokens
	 */

	public void setEventSubject(String value) throws Exception
	{
		// EventSubject has no stored value of its own; setting it overwrites the EventDescription
		// value.
		setEventDescription(value);
	}
	
	// -------------------------------
	// UNIT TEST METHOD
	// -------------------------------
	
	public static void main(String[] args) throws Exception
	{
		// Add this to the Rule context to allow UserData to be accessed
		
		UserData userData = new UserData();
		CurrencyInfo ci = new CurrencyInfo();
		userData.setCurrencyInfo(ci);
		
		RuleContext rc = RuleContext.create();
		rc.setUserData(userData);
		
		// Some setup
		
		Date today = Dates.today();
		Date now = Dates.now();
		
		// Each string token is set to its own name, so the printed output shows which token
		// produced each line; dates use today and times use now.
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
		// Set last, this overwrites EventDescription, so the EventDescription line of the output
		// prints "EventSubject".
		tr.setEventSubject(eventSubjectToken);
		
		String test = "EventDescription: @EventDescription@\n" +
		"EventCategory: @EventCategory@\n" +
		"EventType: @EventType@\n" +
		"EventStartDate: @EventStartDate@\n" +
		"EventEndDate: @EventEndDate@\n" +
		"EventStartTime: @EventStartTime@\n" +
		"EventEndTime: @EventEndTime@\n" +
		"EventLocation: @EventLocation@\n" +
		"EventPriority: @EventPriority@\n" +
		"EventTakenDate: @EventTakenDate@\n" +
		"EventCompletedDate: @EventCompletedDate@\n" +
		"EventComments: @EventComments@\n" +
		"EventSubject: @EventSubject@\n" ;
		
		System.out.println(tr.replaceTokens(test));
	}
}
