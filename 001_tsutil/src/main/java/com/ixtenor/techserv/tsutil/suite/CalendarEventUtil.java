/*
 * Static helpers that create calendar events and manage their invitee lists. createCalendarEvent
 * and copyCalendarEvent both build a parameter table through DbBase, stamp it with last-change
 * values tagged by the current rule, and insert it with DbBase.insertDataObject. The invitee
 * methods read CalendarEvent_Users by event id and register any new link rows in one unit of work.
 * The array and single-id overloads funnel into the collection version.
 */
package com.ixtenor.techserv.tsutil.suite;

import TOPLink.Public.Sessions.UnitOfWork;

import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.dataclasses.calendar.CalendarEventUser;
import com.ixtenor.techserv.tsutil.DbBase;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Sql;
import com.ixtenor.techserv.tsutil.Util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class CalendarEventUtil
{
	// ====================
	// Public methods
	// ====================

	public static Calendar createCalendarEvent(Integer matterId, String eventType, String eventCategory, String description, Date eventStart,
			Date eventEnd, String[] userIds) throws Exception
	{
		Calendar retValue = null;

		Log.beginLibTrace();

		try
		{
			// matterId is the only argument checked; the other fields go through putParamNull
			// rather than putParam.
			Util.check(matterId, "Matter Id");

			// Create a hashtable of values for the data object
			Class dataClass = Calendar.class;
			Hashtable params = DbBase.createInputParameters();

			DbBase.putParam(dataClass, params, "matterNumber_id", matterId);
			DbBase.putParamNull(dataClass, params, "eventCategory_cd", eventCategory);
			DbBase.putParamNull(dataClass, params, "eventType_cd", eventType);
			DbBase.putParamNull(dataClass, params, "eventDescription", description);
			DbBase.putParamNull(dataClass, params, "eventStart", eventStart);
			DbBase.putParamNull(dataClass, params, "eventEnd", eventEnd);

			// When userIds is empty the userIds key is left out of the parameters.
			if (!Util.isEmpty(userIds))
				DbBase.putParam(dataClass, params, "userIds", userIds);

			// Add values required by all data objects to the parameters
			// in preparation for inserting the new record.
			DbBase.putLastChangeValues(dataClass, params, Util.getRuleTag());

			// Insert the record and assign the new object to the retValue
			// variable to be returned to caller.
			retValue = (Calendar) DbBase.insertDataObject(dataClass, params);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	public static Calendar copyCalendarEvent(Calendar cal, Date eventStart, Date eventEnd, Date reminderDate, String[] calendarUsers)
			throws Exception
	{
		Calendar retValue = null;

		Log.beginLibTrace();

		try
		{
			// Only the source event is validated here.
			Util.check(cal, "Calendar Event to copy");

			Log.debug("Copying Calendar Event...");

			// Create a hashtable of values for the data object
			Class dataClass = Calendar.class;
			Hashtable params = DbBase.createInputParameters();

			// Most fields are copied from the source event; start, end and reminder dates come
			// from the arguments instead, and invitees come from calendarUsers.
			DbBase.putParam(dataClass, params, "matterNumber_id", cal.getMatterNumber_id());

			DbBase.putParamNull(dataClass, params, "entity_eid", cal.getEntity_eid());

			DbBase.putParamNull(dataClass, params, "entry_id", cal.getEntry_id());

			DbBase.putParamNull(dataClass, params, "eventDescription", cal.getEventDescription());

			DbBase.putParamNull(dataClass, params, "eventType_cd", cal.getEventType_cd());

			DbBase.putParamNull(dataClass, params, "eventCategory_cd", cal.getEventCategory_cd());

			DbBase.putParamNull(dataClass, params, "integrationType", cal.getIntegrationType());

			DbBase.putParamNull(dataClass, params, "location", cal.getLocation());

			DbBase.putParamNull(dataClass, params, "priority", cal.getPriority());

			DbBase.putParamNull(dataClass, params, "allDayEvent", cal.getAllDayEvent());

			DbBase.putParamNull(dataClass, params, "reminder", cal.getReminder());

			DbBase.putParamNull(dataClass, params, "reminderMinutes", cal.getReminderMinutes());

			DbBase.putParamNull(dataClass, params, "takenDate", cal.getTakenDate());

			DbBase.putParamNull(dataClass, params, "private_event", cal.getPrivate_event());

			DbBase.putParamNull(dataClass, params, "amountDue", cal.getAmountDue());

			DbBase.putParamNull(dataClass, params, "paid", cal.getPaid());

			DbBase.putParamNull(dataClass, params, "filingTask", cal.getFilingTask());

			DbBase.putParamNull(dataClass, params, "jurisdiction_id", cal.getJurisdiction_id());

			DbBase.putParamNull(dataClass, params, "fee", cal.getFee());

			DbBase.putParamNull(dataClass, params, "penalty", cal.getPenalty());

			DbBase.putParamNull(dataClass, params, "filingType_cd", cal.getFilingType_cd());

			DbBase.putParamNull(dataClass, params, "responsibleArea_cd", cal.getResponsibleArea_cd());

			DbBase.putParamNull(dataClass, params, "filingFormat_cd", cal.getFilingFormat_cd());

			DbBase.putParamNull(dataClass, params, "isGmt", cal.getIsGMT());

			// The copy starts without a completed date or percent complete.
			DbBase.putParamNull(dataClass, params, "completedDate", "");
			DbBase.putParamNull(dataClass, params, "percentComplete", "");

			DbBase.putParamNull(dataClass, params, "eventStart", eventStart);

			DbBase.putParamNull(dataClass, params, "eventEnd", eventEnd);

			DbBase.putParamNull(dataClass, params, "reminderDate", reminderDate);

			// Comments are not copied from the source event but read from the rule's input
			// parameter named "comments".
			String comments = Util.getInputParameter("comments");
			DbBase.putParamNull(dataClass, params, "comments", comments);

			// Unlike createCalendarEvent, invitees are added here through putParamNull.
			if (!Util.isEmpty(calendarUsers))
				DbBase.putParamNull(dataClass, params, "userIds", calendarUsers);

			// Add values required by all data objects to the parameters
			// in preparation for inserting the new record.
			DbBase.putLastChangeValues(dataClass, params, Util.getRuleTag());

			// Insert the record and assign the new object to the retValue
			// variable to be returned to caller.
			retValue = (Calendar) DbBase.insertDataObject(dataClass, params);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Retrieves the user ids of the invitees to the given calendar event.
	 *
	 */
	public static Collection<Integer> retrieveCalendarEventInviteeUserIds(Integer eventId) throws Exception
	{
		Collection<Integer> retValue = new ArrayList<Integer>();

		Log.beginLibTrace();

		try
		{
			Util.check(eventId, "Event Id");

	        // Selects one user_id column per invitee row, each mapped to an Integer.
	        String sql = "SELECT :COLNAMES: FROM :TQ:CalendarEvent_Users WHERE (CalendarEvent_ID = ?)";
	        Object[] params = new Object[] { eventId };
	        String[] colNames = new String[] { "user_id" };
	        
	        retValue = (Collection<Integer>) Sql.select(sql, params, colNames, Integer.class);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Adds the given users to the list of invitees for the given calendar
	 * event.
	 *
	 */
	public static Collection<Integer> addCalendarEventInvitees(Integer eventId, Collection<Integer> userIds) throws Exception
	{
		// Holds the existing invitees first, then the ids added by this call, so the result is the
		// full invitee list afterwards.
		Collection<Integer> retValue = new ArrayList<Integer>();

		Log.beginLibTrace();

		try
		{
			Util.check(eventId, "Calendar Event");

			// Retrieve existing invitees
			retValue.addAll(retrieveCalendarEventInviteeUserIds(eventId));

			if (!Util.isEmpty(userIds))
			{
				List<Integer> newInvitees = new ArrayList<Integer>();

				UnitOfWork uow = Util.getLogicCreator().getClientSession().acquireUnitOfWork();

				// Copying into a HashSet drops duplicate input ids, so each user gets at most one
				// new row; for example ids [5, 5, 7] with 7 already invited add only 5. The order
				// in which new ids are added follows the set, not the input.
				HashSet<Integer> idSet = new HashSet<Integer>(userIds);

				for (Integer userId : idSet)
				{
					// If the user is already in the list of invitees, skip adding
					// it.
					if (retValue.contains(userId))
					{
						Log.debug("User id " + userId + " is already an invitee.");
						continue;
					}

					// The object is registered before its fields are set, so the fields are
					// written on the registered clone that the unit of work returns, and that
					// clone is what the commit writes.
					CalendarEventUser userClone = (CalendarEventUser) uow.registerObject(new CalendarEventUser());
					userClone.setCalendarEvent_id(eventId);
					userClone.setUser_id(userId);
					// Last-change values are set by hand here, while the insert methods use
					// DbBase.putLastChangeValues.
					userClone.setLastChange(new Timestamp(new Date().getTime()));
					userClone.setChangeBy(Util.getRuleTag());

					newInvitees.add(userId);
				}

				// One commit writes all new rows; the new ids join the result only after commit
				// returns.
				uow.commit();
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
	 * Arrays.asList needs a non-null array; this overload discards the returned invitee list.
	 */
	public static void addCalendarEventInvitees(Integer eventId, Integer[] userIds) throws Exception
	{
		addCalendarEventInvitees(eventId, Arrays.asList(userIds));
	}

	public static void addCalendarEventInvitee(Integer eventId, Integer userId) throws Exception
	{
		// Wraps the single id in a one-element array, so it passes through both overloads.
		addCalendarEventInvitees(eventId, new Integer[] { userId });
	}
}
