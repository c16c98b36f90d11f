/* Stand-in for the suite server's com.ixtenor.util.ConnectionPoolManagerHolder: the registry of connection pool managers by name (tsutil host stand-in). */
package com.ixtenor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionPoolManagerHolder {
	private static final ConnectionPoolManagerHolder instance = new ConnectionPoolManagerHolder();

	private final Map<String, ConnectionPoolManager> managers = new ConcurrentHashMap<String, ConnectionPoolManager>();

	public static ConnectionPoolManagerHolder getInstance() {
		return instance;
	}

	public ConnectionPoolManager getConnectionPoolManager(String name) {
		return managers.get(name);
	}

	public void addConnectionPoolManager(String name, ConnectionPoolManager cpm) {
		managers.put(name, cpm);
	}

	public void removeConnectionPoolManager(String name) {
		managers.remove(name);
	}
}
