/* Stand-in for the suite server's com.bridgeway.utilities.ErrorService: the cache of error texts per database (tsutil host stand-in). */
package com.bridgeway.utilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ixtenor.control.UserData;

public class ErrorService {

	private static final ErrorService instance = new ErrorService();

	/** Cached error texts, keyed by database id and then by error code. */
	private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<String, Map<String, String>>();

	private ErrorService() {
	}

	public static ErrorService getInstance() {
		return instance;
	}

	/** Drops the cached error texts of the user's database; they load again when needed. */
	public void clearCache(UserData userData) {
		String db = userData == null ? null : userData.getDatabaseId();
		cache.remove(db == null ? "" : db);
	}
}
