/*
 * Stand-in for the suite server's com.ixtenor.alerts.AlertEngine: runs alert rules and sends their
 * alerts to the subscribed users (rows of AlertProfile_Users). The stand-in delivers an alert by
 * logging it and keeping it in the engine's list of sent alerts (getSentAlerts) (tsutil host stand-in).
 */
package com.ixtenor.alerts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.common.RulesEngine;
import com.ixtenor.dataclasses.bsicommon.AlertProfile;
import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;
import com.ixtenor.util.DarUtil;

public class AlertEngine extends RulesEngine {

	/** One alert sent to one user. */
	public static class SentAlert {
		private final Integer alertProfileId;
		private final Integer userId;
		private final Integer objectId;
		private final String message;
		private final String url;

		SentAlert(Integer alertProfileId, Integer userId, Integer objectId, String message, String url) {
			this.alertProfileId = alertProfileId;
			this.userId = userId;
			this.objectId = objectId;
			this.message = message;
			this.url = url;
		}

		public Integer getAlertProfileId() {
			return alertProfileId;
		}

		public Integer getUserId() {
			return userId;
		}

		public Integer getObjectId() {
			return objectId;
		}

		public String getMessage() {
			return message;
		}

		/** The link of the alert: the base URL with the URL parameters, or null. */
		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return "Alert to user " + userId + ": " + message + (url == null ? "" : " (" + url + ")");
		}
	}

	private final List<SentAlert> sentAlerts = new ArrayList<SentAlert>();

	public AlertEngine(LogicCreator logicCreator) throws Exception {
		super(logicCreator);
	}

	@Override
	protected void init() {
		logFile = "alerts.log";
		enablerPreference = "ENABLE ALERTS MODULE LOGGING";
	}

	/** Sends the alert to every user subscribed to the alert profile. */
	@SuppressWarnings("rawtypes")
	public void alertAllSubscribers(AlertProfile profile, Integer objectId, String message, String baseUrl,
			Hashtable urlParams) throws Exception {
		Integer profileId = profileId(profile);
		List<Integer> users = new ArrayList<Integer>();
		try (Connection con = DarUtil.getConnectionFromCommonPool(getUserData());
				PreparedStatement ps = con.prepareStatement(
					"SELECT User_ID FROM AlertProfile_Users WHERE AlertProfile_ID = ? ORDER BY User_ID")) {
			ps.setObject(1, profileId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					users.add(Integer.valueOf(rs.getInt(1)));
			}
		}
		String url = url(baseUrl, urlParams);
		for (Integer userId : users)
			send(profileId, userId, objectId, message, url);
	}

	/** Sends the alert to the user of the subscription. */
	@SuppressWarnings("rawtypes")
	public void alertUser(AlertProfile profile, AlertProfile_Users userProfile, Integer objectId, String message,
			String baseUrl, Hashtable urlParams) throws Exception {
		if (userProfile == null || userProfile.getUser_id() == null)
			throw new IllegalArgumentException("The user alert profile has no user");
		send(profileId(profile), userProfile.getUser_id(), objectId, message, url(baseUrl, urlParams));
	}

	/** The user's subscription (AlertProfile_Users row) to the alert profile, or null. */
	public AlertProfile_Users userSubscribesToAlert(Integer userId, AlertProfile profile) throws Exception {
		try (Connection con = DarUtil.getConnectionFromCommonPool(getUserData());
				PreparedStatement ps = con.prepareStatement(
					"SELECT * FROM AlertProfile_Users WHERE AlertProfile_ID = ? AND User_ID = ?")) {
			ps.setObject(1, profileId(profile));
			ps.setObject(2, userId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? toBean(rs, AlertProfile_Users.class) : null;
			}
		}
	}

	/** The alerts sent by this engine, in order. */
	public List<SentAlert> getSentAlerts() {
		return Collections.unmodifiableList(sentAlerts);
	}

	private void send(Integer profileId, Integer userId, Integer objectId, String message, String url) {
		SentAlert alert = new SentAlert(profileId, userId, objectId, message, url);
		sentAlerts.add(alert);
		logger.info(alert.toString());
	}

	private static Integer profileId(AlertProfile profile) {
		if (profile == null || profile.getAlertProfile_id() == null)
			throw new IllegalArgumentException("The alert profile has no id");
		return profile.getAlertProfile_id();
	}

	/** The base URL with the parameters appended in name order, e.g. "page?a=1&b=2". */
	@SuppressWarnings("rawtypes")
	private static String url(String baseUrl, Hashtable urlParams) {
		if (baseUrl == null || baseUrl.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder(baseUrl);
		if (urlParams != null && !urlParams.isEmpty()) {
			Map<String, Object> sorted = new TreeMap<String, Object>();
			for (Object o : urlParams.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				sorted.put(String.valueOf(e.getKey()), e.getValue());
			}
			char sep = baseUrl.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, Object> e : sorted.entrySet()) {
				sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
				sep = '&';
			}
		}
		return sb.toString();
	}
}
