package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.techserv.tsutil.Dates;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleContext;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.sql.Timestamp;

/**
 * Replaces calendar event information tokens with values.
 */
public class CalendarEventTokenReplacer extends BaseTokenReplacer {

    public final static String eventDescriptionToken = "EventDescription";
    public final static String eventCategoryToken = "EventCategory";
    public final static String eventTypeToken = "EventType";
    public final static String eventStartDateToken = "EventStartDate";
    public final static String eventEndDateToken = "EventEndDate";
    public final static String eventStartTimeToken = "EventStartTime";
    public final static String eventEndTimeToken = "EventEndTime";
    public final static String eventLocationToken = "EventLocation";
    public final static String eventPriorityToken = "EventPriority";
    public final static String eventTakenDateToken = "EventTakenDate";
    public final static String eventCompletedDateToken = "EventCompletedDate";
    public final static String eventCommentsToken = "EventComments";

    /**
     * Every value token must be listed here to be registered in the constructor. EventSubject is
     * left out on purpose and handled as an alias.
     */
    private final String[] tokens = { eventDescriptionToken, eventCategoryToken, eventTypeToken, eventStartDateToken,
            eventEndDateToken, eventStartTimeToken, eventEndTimeToken, eventLocationToken, eventPriorityToken,
            eventTakenDateToken, eventCompletedDateToken, eventCommentsToken };

    public final static String eventSubjectToken = "EventSubject";

    /**
     * The other constructors chain through this(), so tokens are always registered before any
     * event values are set.
     */
    public CalendarEventTokenReplacer() throws Exception {
        super();
        registerTokens(tokens);
        // EventSubject is tied to EventDescription. setEventSubject writes the description value,
        // so whichever of the two setters runs last wins.
        registerAlias(eventDescriptionToken, eventSubjectToken);
    }

    public CalendarEventTokenReplacer(Calendar cal) throws Exception {
        this();
        setCalendarEvent(cal);
    }

    public CalendarEventTokenReplacer(Integer eventId) throws Exception {
        this();
        setCalendarEvent(eventId);

    }

    public void setCalendarEvent(Calendar cal) throws Exception {
        // A null calendar sets nothing and raises no error.
        if (cal != null) {
            setEventDescription(cal.getEventDescription());
            setEventCategory(cal.getEventCategory_cd());
            setEventType(cal.getEventType_cd());
            // The start and end timestamps each feed two tokens: a date-only token and a date-time
            // token.
            setEventStartDate(cal.getEventStart());
            setEventStartTime(cal.getEventStart());
            setEventEndDate(cal.getEventEnd());
            setEventEndTime(cal.getEventEnd());
            setEventLocation(cal.getLocation());
            setEventPriority(cal.getPriority());
            setEventTakenDate(cal.getTakenDate());
            // Comments need a separate lookup by comments id, so each event costs one more read.
            setEventComments(retrieveEventComments(cal.getComments_id()));

            // The completed date may come back as a java.sql.Date or as a Timestamp
            java.util.Date date = null;
            Object obj = cal.getCompletedDate();
            // java.sql.Date already is a java.util.Date. A Timestamp is copied into a plain Date
            // by its milliseconds. A null or any other type leaves the token null.
            if (obj instanceof java.sql.Date) {
                date = (java.sql.Date) obj;
            } else if (obj instanceof Timestamp) {
                date = new java.util.Date(((Timestamp) obj).getTime());
            }
            setEventCompletedDate(date);
        }
    }

    /**
     * A null id or a missing event is only logged and does not throw. Values from earlier calls
     * are not cleared.
     */
    public void setCalendarEvent(Integer eventId) throws Exception {
        Log.beginLibTrace(eventId);
        try {
            if (eventId != null) {
                Calendar event = retrieveCalendarEvent(eventId);
                if (event != null) {
                    setCalendarEvent(event);
                } else {
                    Log.error("No calendar event found for event id: " + eventId);
                }
            } else {
                Log.debug("Event id is null; No values set");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    protected Calendar retrieveCalendarEvent(Integer eventId) throws Exception {
        Calendar retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(eventId, "Event Id");
            String sql = "SELECT :COLNAMES: FROM :TQ:CalendarEvent WHERE (CalendarEvent_ID = ?)";
            Object[] params = new Object[] { eventId };
            // This list must include every field that setCalendarEvent reads, or that field is not
            // loaded for the tokens.
            String[] colNames = new String[] { "EventDescription", "EventType_CD", "EventCategory_CD", "Location",
                    "Priority", "EventStart", "EventEnd", "TakenDate", "CompletedDate", "Comments_ID" };
            retValue = (Calendar) Sql.selectUnique(sql, params, colNames, Calendar.class);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Subclasses may override this to get comments another way.
     */
    protected String retrieveEventComments(Integer commentsId) {
        return DbBase.retrieveComments(commentsId);
    }

    /**
     * Sets the EventDescription token value
     * 
     * @param value the new value for the token
     */
    public void setEventDescription(String value) throws Exception {
        putStringValue(eventDescriptionToken, value);
    }

    /**
     * Sets the EventCategory token value
     * 
     * @param value the new value for the token
     */
    public void setEventCategory(String value) throws Exception {
        putStringValue(eventCategoryToken, value);
    }

    /**
     * Sets the EventType token value
     * 
     * @param value the new value for the token
     */
    public void setEventType(String value) throws Exception {
        putStringValue(eventTypeToken, value);
    }

    /**
     * Sets the EventStartDate token value
     * 
     * @param value the new value for the token
     */
    public void setEventStartDate(java.util.Date value) throws Exception {
        putDateValue(eventStartDateToken, value);
    }

    /**
     * Sets the EventEndDate token value
     * 
     * @param value the new value for the token
     */
    public void setEventEndDate(java.util.Date value) throws Exception {
        putDateValue(eventEndDateToken, value);
    }

    /**
     * Sets the EventStartTime token value
     * 
     * @param value the new value for the token
     */
    public void setEventStartTime(java.util.Date value) throws Exception {
        putDateTimeValue(eventStartTimeToken, value);
    }

    /**
     * Sets the EventEndTime token value
     * 
     * @param value the new value for the token
     */
    public void setEventEndTime(java.util.Date value) throws Exception {
        putDateTimeValue(eventEndTimeToken, value);
    }

    /**
     * Sets the EventLocation token value
     * 
     * @param value the new value for the token
     */
    public void setEventLocation(String value) throws Exception {
        putStringValue(eventLocationToken, value);
    }

    /**
     * Sets the EventPriority token value
     * 
     * @param value the new value for the token
     */
    public void setEventPriority(String value) throws Exception {
        putStringValue(eventPriorityToken, value);
    }

    /**
     * Sets the EventTakenDate token value
     * 
     * @param value the new value for the token
     */
    public void setEventTakenDate(java.util.Date value) throws Exception {
        putDateValue(eventTakenDateToken, value);
    }

    /**
     * Sets the EventCompletedDate token value
     * 
     * @param value the new value for the token
     */
    public void setEventCompletedDate(java.util.Date value) throws Exception {
        putDateValue(eventCompletedDateToken, value);
    }

    /**
     * Sets the EventComments token value
     * 
     * @param value the new value for the token
     */
    public void setEventComments(String value) throws Exception {
        putStringValue(eventCommentsToken, value);
    }

    /**
     * Sets the EventSubject token value
     * 
     * @param value the new value for the token
     */
    public void setEventSubject(String value) throws Exception {
        // The subject has no value of its own and is stored as the description.
        setEventDescription(value);
    }

    /**
     * Standalone run: builds a RuleContext with user data, fills every token with sample values
     * and prints the replaced template.
     */
    public static void main(String args[]) throws Exception {

        com.ixtenor.control.UserData userData = new com.ixtenor.control.UserData();
        com.ixtenor.util.CurrencyInfo ci = new com.ixtenor.util.CurrencyInfo();
        userData.setCurrencyInfo(ci);
        RuleContext rc = RuleContext.create();
        rc.setUserData(userData);

        java.util.Date today = Dates.today();
        java.util.Date now = Dates.now();

        CalendarEventTokenReplacer tr = new CalendarEventTokenReplacer();
        tr.setEventDescription("EventDescription");
        tr.setEventCategory("EventCategory");
        tr.setEventType("EventType");
        tr.setEventStartDate(today);
        tr.setEventEndDate(today);
        tr.setEventStartTime(now);
        tr.setEventEndTime(now);
        tr.setEventLocation("EventLocation");
        tr.setEventPriority("EventPriority");
        tr.setEventTakenDate(today);
        tr.setEventCompletedDate(today);
        tr.setEventComments("EventComments");
        // This runs after setEventDescription and overwrites it, so @EventDescription@ prints
        // "EventSubject".
        tr.setEventSubject("EventSubject");

        // Tokens are written in the template as @Name@.
        String test = "EventDescription: @EventDescription@\n" + "EventCategory: @EventCategory@\n"
                + "EventType: @EventType@\n" + "EventStartDate: @EventStartDate@\n" + "EventEndDate: @EventEndDate@\n"
                + "EventStartTime: @EventStartTime@\n" + "EventEndTime: @EventEndTime@\n"
                + "EventLocation: @EventLocation@\n" + "EventPriority: @EventPriority@\n"
                + "EventTakenDate: @EventTakenDate@\n" + "EventCompletedDate: @EventCompletedDate@\n"
                + "EventComments: @EventComments@\n" + "EventSubject: @EventSubject@\n";

        System.out.println(tr.replaceTokens(test));

    }

}
