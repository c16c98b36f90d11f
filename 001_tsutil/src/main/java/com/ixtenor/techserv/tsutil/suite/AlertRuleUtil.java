package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.alerts.AlertEngine;
import com.ixtenor.control.ecounsel.eCounselControlHelper;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

import java.util.Hashtable;

/**
 * Every alert call needs the current rule engine to be an AlertEngine and the rule profile to be
 * an AlertProfile. Otherwise it fails with "Not an Alert Rule".
 */
public class AlertRuleUtil extends Util
{
	// Url to matter document list page
	private static final String matterDocumentListURL = "../servlet/com.ixtenor.servlets.MatterServlet?cmd=matterdocumentlist";

	/**
	 * Sends a generic alert message to all subscribers of the alert profile.
	 * This call will retrieve the summary page URL based on the module id and
	 * alert profile.
	 *
	 * @param message
	 *            the message to be sent to all subscribers
	 * @param moduleId
	 *            the module id of the alert profile
	 * @param objectId
	 *            the object id of the subject of the alert
	 */
	public static void alertAllSubscribers(String message, Integer moduleId, Integer objectId) throws Exception
	{
		// Get the URL for the given module
		String baseUrl = getSummaryPageUrl(moduleId);

		// Get the parameters
		Hashtable urlParams = new Hashtable();

		// Hashtable rejects null values, so a null object id just leaves idValue out of the URL
		// parameters.
		if (objectId != null)
			urlParams.put("idValue", objectId);

		// Unlike alertUser, no arguments are checked and no subscription test is made here.
		getEngine().alertAllSubscribers(getProfile(), objectId, message, baseUrl, urlParams);
	}

	/**
	 * Sends a generic alert message to given subscriber of the alert profile.
	 * <p>
	 * This call will retrieve the summary page URL based on the module id and
	 * alert profile. If the given user is not a subscriber of the rule alert
	 * profile, no alert message will be sent.
	 *
	 * @param userId
	 *            the id of the user to be alerted
	 * @param message
	 *            the message to be sent to the alert profile
	 * @param moduleId
	 *            the module id of the alert profile
	 * @param objectId
	 *            the object id of the subject of the alert
	 */
	public static void alertUser(Integer userId, String message, Integer moduleId, Integer objectId) throws Exception
	{
		Log.beginLibTrace();

		try
		{
			Util.check(userId, "User Id");
			Util.check(message, "Message");
			Util.check(moduleId, "Module Id");

			// Users without a record for this profile are skipped with a debug message, not an
			// error.
			if (userSubscribesToThisAlert(userId))
			{
				Hashtable urlParams = new Hashtable();

				if (objectId != null)
					urlParams.put("idValue", objectId);

				AlertProfile_Users uaProfile = getUserAlertProfile(userId);
				
				String baseUrl = getSummaryPageUrl(moduleId);
	
				getEngine().alertUser(getProfile(), uaProfile, objectId, message, baseUrl, urlParams);
			}
			else
			{
				Log.debug("User does not subscribe to this alert. Will not be sent.");
				// this isn't an error, the user just didn't want to see this alert
			}
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	/**
	 * Returns the URL to the summary page for the given module id.
	 * 
	 */
	public static String getSummaryPageUrl(Integer moduleId) throws Exception
	{
		String retValue = null;

		Log.beginLibTrace();

		try
		{
			eCounselControlHelper helper = new eCounselControlHelper();

			retValue = helper.getSummaryPageUrl(getLogicCreator(), moduleId, null);

			// No summary page found; fall back to the matter document list
			// for matter rules triggered by the DOCUMENT table.
			if (isEmpty(retValue))
			{
				String triggerTable = SuiteUtil.getTriggerTable();

				// moduleId must not be null here, because comparing it with 1 unboxes it.
				if (moduleId == 1 && triggerTable.equalsIgnoreCase("DOCUMENT"))
				{
					retValue = matterDocumentListURL;
				}
			}
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		// May be null when no summary page exists and the DOCUMENT fallback does not apply.
		return retValue;
	}

	/**
	 * Returns FALSE if the alert profile related to this rule is not selected
	 * by the given user; returns TRUE otherwise.
	 * 
	 */
	public static boolean userSubscribesToThisAlert(Integer userId) throws Exception
	{
		boolean retValue = false;

		Log.beginLibTrace();

		try
		{
			// Subscribed means the engine returned a profile-user record for this user.
			retValue = getUserAlertProfile(userId) != null;
		}
		finally
		{
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	// ---------------------------------
	// Private methods
	// ---------------------------------

	private static AlertProfile_Users getUserAlertProfile(Integer userId) throws Exception
	{
		return getEngine().userSubscribesToAlert(userId, getProfile());
	}

	private static AlertEngine getEngine() throws RuleError
	{
		// Checked before the cast, so a non-alert rule fails with a RuleError instead of a
		// ClassCastException.
		Util.check(getRuleEngine() instanceof AlertEngine, "Not an Alert Rule");
		return (AlertEngine) getRuleEngine();
	}

	private static AlertProfile getProfile() throws RuleError
	{
		Util.check(getRuleProfile() instanceof AlertProfile, "Not an Alert Rule");
		return (AlertProfile) getRuleProfile();
	}
}
