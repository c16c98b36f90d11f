/* Stand-in for the suite server's com.ixtenor.util.RequestLevelCache: a cache for the current request (thread) (tsutil host stand-in). */
package com.ixtenor.util;

import java.util.HashMap;
import java.util.Map;

public class RequestLevelCache {
	private static final RequestLevelCache instance = new RequestLevelCache();
	private final ThreadLocal<Map<String, Object>> cache = new ThreadLocal<Map<String, Object>>();

	public static RequestLevelCache getInstance() {
		return instance;
	}

	public Map<String, Object> getMyCache() {
		return cache.get();
	}

	public void initMyCache() {
		cache.set(new HashMap<String, Object>());
	}

	public Object get(String key) {
		Map<String, Object> m = cache.get();
		return m == null ? null : m.get(key);
	}

	public void put(String key, Object value) {
		if (cache.get() == null)
			initMyCache();
		cache.get().put(key, value);
	}
}
