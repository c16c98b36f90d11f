/* Stand-in for the suite server's com.bridgeway.jdbc.ConnectionKeeper: keeps the in-memory suite database open while the JVM runs (tsutil host stand-in). */
package com.bridgeway.jdbc;

import java.sql.Connection;

import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

public class ConnectionKeeper {
	private static Connection kept;

	static {
		try {
			kept = DarUtil.getConnectionFromCommonPool((DatabaseInfo) null);
		} catch (Exception e) {
			kept = null;
		}
	}

	public static boolean isKeeping() {
		return kept != null;
	}
}
