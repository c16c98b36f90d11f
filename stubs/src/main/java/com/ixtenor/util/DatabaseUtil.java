/* Stand-in for the suite server's com.ixtenor.util.DatabaseUtil: the tables and columns of a database from its JDBC metadata (tsutil host stand-in). */
package com.ixtenor.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseUtil {
	private final Connection connection;

	public DatabaseUtil(Connection connection) {
		this.connection = connection;
	}

	/** Table name -> its column names (names case-insensitive), of the user tables in the schema (null/"" = all). */
	public Map<String, Collection<String>> getDbTablesAndColumns(String catalog, String schema) throws SQLException {
		Map<String, Collection<String>> out = new TreeMap<String, Collection<String>>(String.CASE_INSENSITIVE_ORDER);
		DatabaseMetaData md = connection.getMetaData();
		String sch = schema == null || schema.isEmpty() ? null : schema.toUpperCase();
		try (ResultSet rs = md.getColumns(catalog, sch, null, null)) {
			while (rs.next()) {
				String s = rs.getString("TABLE_SCHEM");
				if ("INFORMATION_SCHEMA".equalsIgnoreCase(s))
					continue;
				out.computeIfAbsent(rs.getString("TABLE_NAME"), k -> new ArrayList<String>()).add(rs.getString("COLUMN_NAME"));
			}
		}
		return out;
	}
}
