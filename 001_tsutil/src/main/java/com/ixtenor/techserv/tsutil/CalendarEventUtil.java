/*
 * Static database helpers for calendar events, built on DbBase, that create an event, copy an
 * existing one with new dates, list an event's invitee user ids and add invitees. Creating and
 * copying follow the same steps. They start from getEssentialInputParams, put one parameter per
 * Calendar field, stamp last-change values with the current rule tag, and insert the object.
 * Adding invitees first reads the current invitee ids, registers a new CalendarEventUser in one
 * unit of work for each id not yet invited, and commits once.
 */
package com.ixtenor.techserv.tsutil;

import TOPLink.Public.Sessions.UnitOfWork;

import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.dataclasses.calendar.CalendarEventUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Provides a set of common calendar event utilities.
 */

public class CalendarEventUtil
	extends DbBase
{
	/**
	 * Creates a new calendar event.
	 */
	
	public static Calendar createCalendarEvent(Integer matterId, String eventType,
		String eventCategory, String description, Date eventStart, Date eventEnd, String[] userIds)
			throws Exception
	{
		Calendar retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			// Only the matter id is checked and put with putParam; the other fields go through
			// putParamNull.
			Util.check(matterId, "Matter Id");
			
			Class dataClass   = Calendar.class;
			Hashtable params  = getEssentialInputParams();
			
			putParam(dataClass, params, "matterNumber_id", matterId);
			putParamNull(dataClass, params, "eventCategory_cd", eventCategory);
			putParamNull(dataClass, params, "eventType_cd", eventType);
			putParamNull(dataClass, params, "eventDescription", description);
			putParamNull(dataClass, params, "eventStart", eventStart);
			putParamNull(dataClass, params, "eventEnd", eventEnd);
			
			// The user id list is put only when it is non-empty, so an empty or absent list adds
			// no userIds parameter.
			if (!Util.isEmpty(userIds))
			{
				putParam(dataClass, params, "userIds", userIds);
			}
			
			putLastChangeValues(dataClass, params, Util.getRuleTag());
			retValue = (Calendar)insertDataObject(dataClass, params);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Creates a copy of the specified calendar event.
	 */
	
	public static Calendar copyCalendarEvent(Calendar cal, Date eventStart, Date eventEnd,
		Date reminderDate, String[] userIds)
			throws Exception
	{
		Calendar retValue = null;
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(cal, "Calendar Event to copy");
			Log.debug("Copying Calendar Event...");
			
			Class dataClass = Calendar.class;
			Hashtable params  = getEssentialInputParams();
			
			// Most fields are copied from the source event, but the start, end and reminder dates
			// come from the arguments, and the comments come from the current request's "comments"
			// input parameter rather than from the source event.
			putParam(dataClass, params, "matterNumber_id", cal.getMatterNumber_id());
			putParamNull(dataClass, params, "entity_eid", cal.getEntity_eid());
			putParamNull(dataClass, params, "entry_id", cal.getEntry_id());
			putParamNull(dataClass, params, "eventDescription", cal.getEventDescription());
			putParamNull(dataClass, params, "eventType_cd", cal.getEventType_cd());
			putParamNull(dataClass, params, "eventCategory_cd", cal.getEventCategory_cd());
			putParamNull(dataClass, params, "integrationType", cal.getIntegrationType());
			putParamNull(dataClass, params, "location", cal.getLocation());
			putParamNull(dataClass, params, "priority", cal.getPriority());
			putParamNull(dataClass, params, "allDayEvent", cal.getAllDayEvent());
			putParamNull(dataClass, params, "reminder", cal.getReminder());
			putParamNull(dataClass, params, "reminderMinutes", cal.getReminderMinutes());
			putParamNull(dataClass, params, "takenDate", cal.getTakenDate());
			putParamNull(dataClass, params, "private_event", cal.getPrivate_event());
			putParamNull(dataClass, params, "amountDue", cal.getAmountDue());
			putParamNull(dataClass, params, "paid", cal.getPaid());
			putParamNull(dataClass, params, "filingTask", cal.getFilingTask());
			putParamNull(dataClass, params, "jurisdiction_id", cal.getJurisdiction_id());
			putParamNull(dataClass, params, "fee", cal.getFee());
			putParamNull(dataClass, params, "penalty", cal.getPenalty());
			putParamNull(dataClass, params, "filingType_cd", cal.getFilingType_cd());
			putParamNull(dataClass, params, "responsibleArea_cd", cal.getResponsibleArea_cd());
			putParamNull(dataClass, params, "filingFormat_cd", cal.getFilingFormat_cd());
			putParamNull(dataClass, params, "isGmt", cal.getIsGMT());
			putParamNull(dataClass, params, "completedDate", "");
			putParamNull(dataClass, params, "percentComplete", "");
			
			putParamNull(dataClass, params, "eventStart", eventStart);
			putParamNull(dataClass, params, "eventEnd", eventEnd);
			putParamNull(dataClass, params, "reminderDate", reminderDate);
			
			String comments = Util.getInputParameter("comments");
			
			putParamNull(dataClass, params, "comments", comments);
			
			// As in createCalendarEvent, user ids are passed on only when the array is non-empty.
			if (!Util.isEmpty(userIds))
			{
				putParamNull(dataClass, params, "userIds", userIds);
			} 
			
			putLastChangeValues(dataClass, params, Util.getRuleTag());
			retValue = (Calendar)insertDataObject(dataClass, params);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Selects all invitee user ids for the specified calendar event.
	 */

	public static Collection<Integer> retrieveCalendarEventInviteeUserIds(Integer eventId)
		throws Exception
	{
		// Starts as an empty list, so the trace in the finally block logs an empty result if the
		// query throws.
		Collection<Integer> retValue = Collections.emptyList();
		
		Log.beginLibTrace();
		
		try
		{
			Util.check(eventId, "Event Id");
			
			String sql =
				"SELECT :COLNAMES: FROM :TQ:CalendarEvent_Users WHERE (CalendarEvent_ID = ?)";
			
			Object[] params = { eventId };
			String[] colNames = { "user_id" };
			retValue = Sql.select(sql, params, colNames, Integer.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Adds invitees to an existing calendar event.
	 */
	
	public static Collection<Integer> addCalendarEventInvitees(Integer eventId, Collection<Integer> userIds)
		throws Exception
	{
		Collection retValue = new ArrayList<Integer>();
		
		Log.beginLibTrace();
		
		try
		{
			// Returns the existing invitee ids followed by any ids this call adds; an empty or
			// null input returns just the existing ones without opening a unit of work.
			Util.check(eventId, "Calendar Event");
			
			// Acquire the current invitations to the event.
			
			retValue.addAll(retrieveCalendarEventInviteeUserIds(eventId));
			
			if (!Util.isEmpty(userIds))
			{
				List<Integer> newInvitees  = new ArrayList<Integer>();
				// The unit of work is acquired from the client session, and every new invitee row
				// is registered in it, so all of them are written by the single commit after the
				// loop.
				UnitOfWork uow = Util.getLogicCreator().getClientSession().acquireUnitOfWork();
				
				// Add the user ids to the internal collection.

				HashSet<Integer> idSet = new HashSet<Integer>(userIds);
				
				// Iterating a HashSet of the input drops repeated ids. For example, with existing
				// invitee 5 and input [5, 7, 7], the set is {5, 7}, 5 is skipped and one row is
				// created for 7, so the result is [5, 7].
				for (Integer userId : idSet)
				{
					// Don't perform any actions if the user is already invited to the event
					
					if (retValue.contains(userId))
					{
						Log.debug("User id " + userId + " is already an invitee.");
						continue;
					}
					
					// Creating a new user forces the invitee to be added.
					
					CalendarEventUser userClone = new CalendarEventUser();
					// Changes have to be made on the registered copy that registerObject returns,
					// so that copy replaces the local reference before the fields are set.
					userClone = (CalendarEventUser)uow.registerObject(userClone);
					
					userClone.setCalendarEvent_id(eventId);
					userClone.setUser_id(userId);
					userClone.setLastChange(new Timestamp((new Date()).getTime()));
					userClone.setChangeBy(Util.getRuleTag());
					
					newInvitees.add(userId);
				}
				
				// Save the updated Calendar Event information to the database.
				
				uow.commit();
				// New ids are added to the result only after the commit returns, so a failed
				// commit never reports them as invitees.
				retValue.addAll(newInvitees);
			}
			else
			{
				Log.debug("No new user ids to be added");
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		
		return retValue;
	}
	
	/**
	 * Wraps the array in a list and discards the combined id collection that the list overload
	 * returns.
	 */
	public static void addCalendarEventInvitees(Integer eventId, Integer[] userIds)
		throws Exception
	{
		addCalendarEventInvitees(eventId, Arrays.asList(userIds));
	}
	
	public static void addCalendarEventInvitee(Integer eventId, Integer userId)
		throws Exception
	{
		// Adds one user by passing a one-element array to the array overload.
		addCalendarEventInvitees(eventId, new Integer[] { userId });
	}
}
