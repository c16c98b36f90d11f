/* Stand-in for the suite server's com.ixtenor.util.DatabaseFileParser: the databases the server knows; here the single suite database, by its number (1) or name ("suite") (tsutil host stand-in). */
package com.ixtenor.util;

import java.util.Collection;
import java.util.Collections;

public class DatabaseFileParser {
	private static final DatabaseFileParser instance = new DatabaseFileParser();

	public static DatabaseFileParser getInstance() {
		return instance;
	}

	public Collection<DatabaseInfo> getDBCollection() {
		return Collections.singletonList(new DatabaseInfo());
	}

	/** The database with the number or name; an exception when unknown. */
	public DatabaseInfo getDBAtIndex(String dbName) throws DarException {
		for (DatabaseInfo d : getDBCollection())
			if (d.getDbNum().equals(dbName) || d.getDatasourceName().equalsIgnoreCase(dbName))
				return d;
		throw new DarException("Unknown database " + dbName, null);
	}
}
