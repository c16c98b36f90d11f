/* Stand-in for the suite server's com.ixtenor.datalogic.admin.LookupCategoryCache: the server's cache of lookup code categories, per database (tsutil host stand-in). */
package com.ixtenor.datalogic.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ixtenor.control.UserData;

public class LookupCategoryCache {
	private static final LookupCategoryCache instance = new LookupCategoryCache();

	private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<String, Map<Object, Object>>();

	public static LookupCategoryCache getInstance() {
		return instance;
	}

	public Map<Object, Object> getCache(UserData ud) {
		return caches.computeIfAbsent(key(ud), k -> new ConcurrentHashMap<Object, Object>());
	}

	public void clearCache(UserData ud) {
		caches.remove(key(ud));
	}

	private static String key(UserData ud) {
		return ud == null || ud.getDbInfo() == null ? "" : String.valueOf(ud.getDbInfo().getDbNum());
	}
}
