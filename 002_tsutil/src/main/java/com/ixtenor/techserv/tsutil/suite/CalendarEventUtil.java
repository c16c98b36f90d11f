/*
 * Creates and copies calendar events and manages their invitees. Both create and copy fill a
 * parameter table keyed by Calendar field names, stamp it with last-change values tagged with the
 * rule tag, and insert it through DbBase. Invitees are read from CalendarEvent_Users by SQL. New
 * invitee rows are written as CalendarEventUser objects registered in a TopLink unit of work and
 * saved with one commit. The array and single-id overloads of addCalendarEventInvitees funnel into
 * the collection version and drop its result.
 */
package com.ixtenor.techserv.tsutil.suite;

import TOPLink.Public.Sessions.UnitOfWork;

import com.ixtenor.dataclasses.calendar.Calendar;
import com.ixtenor.dataclasses.calendar.CalendarEventUser;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.DbBase;
import com.ixtenor.techserv.tsutil.db.Sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class CalendarEventUtil {

    /**
     * Creates a Calendar Event for the related record
     * 
     * @param matterId
     * @param eventType
     * @param eventCategory
     * @param description
     * @param eventStart
     * @param eventEnd
     * @param userIds
     * @return
     * @throws Exception
     */
    public static Calendar createCalendarEvent(Integer matterId, String eventType, String eventCategory,
            String description, Date eventStart, Date eventEnd, String[] userIds) throws Exception {
        Calendar retValue = null;
        Log.beginLibTrace();
        try {
            // Only the matter id is checked; type, category, description and dates go through
            // putParamNull and may be absent.
            Util.check(matterId, "Matter Id");
            Class dataClass = Calendar.class;
            Hashtable params = DbBase.createInputParameters();
            DbBase.putParam(dataClass, params, "matterNumber_id", matterId);
            DbBase.putParamNull(dataClass, params, "eventCategory_cd", eventCategory);
            DbBase.putParamNull(dataClass, params, "eventType_cd", eventType);
            DbBase.putParamNull(dataClass, params, "eventDescription", description);
            DbBase.putParamNull(dataClass, params, "eventStart", eventStart);
            DbBase.putParamNull(dataClass, params, "eventEnd", eventEnd);
            // A null or empty userIds array adds no userIds parameter, so this call inserts the
            // event without invitees.
            if (!Util.isEmpty(userIds)) {
                DbBase.putParam(dataClass, params, "userIds", userIds);
            }
            // Stamps the change-tracking fields with the current rule tag before the insert.
            DbBase.putLastChangeValues(dataClass, params, Util.getRuleTag());
            // Returns the inserted Calendar object as produced by DbBase. If the insert throws,
            // retValue stays null and the trace still logs it.
            retValue = (Calendar) DbBase.insertDataObject(dataClass, params);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Performs a full copy of the calendar event supplied, and adds in the supplied information
     * 
     * @param cal
     * @param reminderDate
     * @param eventStart
     * @param eventEnd
     * @param userIds
     * @return
     * @throws Exception
     */
    public static Calendar copyCalendarEvent(Calendar cal, Date eventStart, Date eventEnd, Date reminderDate,
            String[] userIds) throws Exception {
        Calendar retValue = null;
        Log.beginLibTrace();
        try {
            // The source event must be present because every field read below comes from it.
            Util.check(cal, "Calendar Event to copy");
            Log.debug("Copying Calendar Event...");
            Class dataClass = Calendar.class;
            Hashtable params = DbBase.createInputParameters();
            // Matter id is the one field copied with putParam; all the others, including null
            // ones, go through putParamNull.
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
            DbBase.putParamNull(dataClass, params, "completedDate", ""); // We do not fill in the completed date
            DbBase.putParamNull(dataClass, params, "percentComplete", "");
            // The new dates replace the source's start and end, and reminderDate is taken from the
            // argument rather than copied.
            DbBase.putParamNull(dataClass, params, "eventStart", eventStart);
            DbBase.putParamNull(dataClass, params, "eventEnd", eventEnd);
            DbBase.putParamNull(dataClass, params, "reminderDate", reminderDate);
            // Comments are taken from the rule's input parameters
            String comments = Util.getInputParameter("comments");
            DbBase.putParamNull(dataClass, params, "comments", comments);

            // Unlike createCalendarEvent, the copy passes userIds through putParamNull. The source
            // event's invitees are not read here, so only the ids given are attached.
            if (!Util.isEmpty(userIds)) {
                DbBase.putParamNull(dataClass, params, "userIds", userIds);
            }
            DbBase.putLastChangeValues(dataClass, params, Util.getRuleTag());
            retValue = (Calendar) DbBase.insertDataObject(dataClass, params);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Returns the Collection of User Ids that are associated with the Calendar event
     * 
     * @param eventId
     * @return
     * @throws Exception
     */
    public static Collection<Integer> retrieveCalendarEventInviteeUserIds(Integer eventId) throws Exception {
        // Starts as an empty list, so the trace in finally has a value even when the check or
        // query throws.
        Collection<Integer> retValue = new ArrayList<Integer>();
        Log.beginLibTrace();
        try {
            Util.check(eventId, "Event Id");
            String sql = "SELECT :COLNAMES: FROM :TQ:CalendarEvent_Users WHERE (CalendarEvent_ID = ?)";
            Object[] params = new Object[] { eventId };
            String[] colNames = new String[] { "user_id" };
            // The user_id column of each row becomes one Integer of the result.
            retValue = Sql.select(sql, params, colNames, Integer.class);
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Adds the given users as invitees of the calendar event, skipping those that are already invitees
     * 
     * @param eventId
     * @param userIds
     * @return Collection<Integer> A list of all invitee user Ids, including those that were already invitees
     * @throws Exception
     */
    public static Collection<Integer> addCalendarEventInvitees(Integer eventId, Collection<Integer> userIds)
            throws Exception {
        // Collects the existing invitee ids first and then the ids added here; it is the return
        // value on every path.
        Collection retValue = new ArrayList();
        Log.beginLibTrace();
        try {
            Util.check(eventId, "Calendar Event");
            // Obtain the current user Ids
            retValue.addAll(retrieveCalendarEventInviteeUserIds(eventId));
            if (!Util.isEmpty(userIds)) {
                List<Integer> newInvitees = new ArrayList<Integer>();
                // The unit of work is acquired once per call, and every new CalendarEventUser
                // below is registered in it, so all new rows are saved together by the single
                // commit.
                UnitOfWork uow = Util.getLogicCreator().getClientSession().acquireUnitOfWork();
                // Eliminate all duplicates;
                HashSet<Integer> idSet = new HashSet(userIds);
                // HashSet iteration order is unspecified, so new ids are appended without regard
                // to input order. Example: existing invitees [5, 7] and input [7, 9, 9] give the
                // set {7, 9}; 7 is skipped, 9 is registered, and the result is [5, 7, 9].
                for (Integer userId : idSet) {
                    // Checked only against ids already stored. New ids wait in newInvitees until
                    // after the commit, so the set alone keeps them free of duplicates.
                    if (!retValue.contains(userId)) {
                        // Add the new entry
                        CalendarEventUser userClone = (CalendarEventUser) uow.registerObject(new CalendarEventUser());
                        userClone.setCalendarEvent_id(eventId);
                        userClone.setUser_id(userId);
                        // Each row gets its own timestamp, taken when it is registered.
                        userClone.setLastChange(new Timestamp(new Date().getTime()));
                        userClone.setChangeBy(Util.getRuleTag());
                        // Create the list of new invitees
                        newInvitees.add(userId);
                    } else {
                        Log.debug("User id " + userId + " is already an invitee.");
                    }
                }
                // Runs even when no id was new. If the commit throws, newInvitees is never
                // appended and the exception propagates after the trace.
                uow.commit();
                retValue.addAll(newInvitees);
            } else {
                Log.debug("No new user ids to be added");
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Arrays.asList wraps the array without copying, and the list returned by the collection
     * version is discarded.
     */
    public static void addCalendarEventInvitees(Integer eventId, Integer[] userIds) throws Exception {
        addCalendarEventInvitees(eventId, Arrays.asList(userIds));
    }

    /**
     * Wraps the id in a one-element array so a single id goes through the same duplicate and
     * existing-invitee checks.
     */
    public static void addCalendarEventInvitee(Integer eventId, Integer userId) throws Exception {
        addCalendarEventInvitees(eventId, new Integer[] { userId });
    }

}
