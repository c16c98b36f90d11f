/*
 * Sends alerts through the AlertEngine of the rule that is currently running, after checking that
 * both the rule engine and its profile are alert types. Each send builds a link: getSummaryPageUrl
 * resolves the summary page for a module, and when an object id is given, that id is passed as the
 * "idValue" URL parameter. alertUser first asks the engine for the user's subscription record and
 * sends only when one exists.
 */
package com.ixtenor.techserv.tsutil.suite;

import com.ixtenor.alerts.AlertEngine;
import com.ixtenor.control.ecounsel.eCounselControlHelper;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.Hashtable;

public class AlertRuleUtil extends Util {

    /**
     * Fallback link that getSummaryPageUrl uses when no summary page is configured for module 1 on
     * a DOCUMENT trigger.
     */
    private final static String matterDocumentListURL = "../servlet/com.ixtenor.servlets.MatterServlet?cmd=matterdocumentlist";

    public static void alertAllSubscribers(String message, Integer moduleId, Integer objectId) throws Exception {
        String baseUrl = getSummaryPageUrl(moduleId);
        Hashtable urlParams = new Hashtable();
        if (objectId != null) {
            // With a null object id the parameter table stays empty, so the link carries no
            // idValue.
            urlParams.put("idValue", objectId);
        }
        getEngine().alertAllSubscribers(getProfile(), objectId, message, baseUrl, urlParams);
    }

    public static void alertUser(Integer userId, String message, Integer moduleId, Integer objectId) throws Exception {
        Log.beginLibTrace();
        try {
            Util.check(userId, "User Id");
            Util.check(message, "Message");
            Util.check(moduleId, "Module Id");

            // A user with no AlertProfile_Users record for this profile is skipped, and only a
            // debug line is logged.
            if (userSubscribesToThisAlert(userId)) {
                Hashtable urlParams = new Hashtable();
                if (objectId != null) {
                    urlParams.put("idValue", objectId);
                }
                AlertProfile_Users uaProfile = getUserAlertProfile(userId);
                String baseUrl = getSummaryPageUrl(moduleId);
                getEngine().alertUser(getProfile(), uaProfile, objectId, message, baseUrl, urlParams);
            } else {
                Log.debug("User does not subscribe to this alert. Will not be sent.");
            }
        } finally {
            Log.endLibTrace();
        }
    }

    public static String getSummaryPageUrl(Integer moduleId) throws Exception {
        String retValue = null;
        Log.beginLibTrace();
        try {
            eCounselControlHelper helper = new eCounselControlHelper();
            retValue = helper.getSummaryPageUrl(Util.getLogicCreator(), moduleId, null);
            // Example: the helper returns nothing for module 1 while the trigger table is
            // "document"; the case-insensitive match then gives the matter document list link. For
            // module 2 the empty or null result is returned as it is.
            if (isEmpty(retValue)) {
                // Document triggers on module 1 fall back to the matter document list
                String triggerTable = SuiteUtil.getTriggerTable();
                if (moduleId.intValue() == 1 && triggerTable.equalsIgnoreCase("DOCUMENT")) {
                    retValue = matterDocumentListURL;
                }
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public static boolean userSubscribesToThisAlert(Integer userId) throws Exception {
        boolean retValue = false;
        Log.beginLibTrace();
        try {
            // The engine returns the user's subscription record for the current profile, or null
            // when there is none.
            retValue = getUserAlertProfile(userId) != null;
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    private static AlertProfile_Users getUserAlertProfile(Integer userId) throws Exception {
        return getEngine().userSubscribesToAlert(userId, getProfile());
    }

    private static AlertEngine getEngine() throws RuleError {
        // Fails with "Not an Alert Rule" when the running rule's engine is not an AlertEngine, so
        // the cast below is only reached for alert rules.
        Util.check(getRuleEngine() instanceof AlertEngine, "Not an Alert Rule");
        return (AlertEngine) getRuleEngine();
    }

    private static AlertProfile getProfile() throws RuleError {
        Util.check(getRuleProfile() instanceof AlertProfile, "Not an Alert Rule");
        return (AlertProfile) getRuleProfile();
    }

}
