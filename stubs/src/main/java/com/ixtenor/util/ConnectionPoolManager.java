/* Stand-in for the suite server's com.ixtenor.util.ConnectionPoolManager: hands out connections to a named database (tsutil host stand-in). */
package com.ixtenor.util;

import java.sql.Connection;
import java.sql.DriverManager;

public abstract class ConnectionPoolManager {
	private String dbId;

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getDbId() {
		return dbId;
	}

	/** A new connection to the URL with the user and password. */
	public Connection getConnection(String url, String dbName, String port, String server, String user, String password,
			String tableQualifier) throws Exception {
		return DriverManager.getConnection(url, user, password);
	}
}
