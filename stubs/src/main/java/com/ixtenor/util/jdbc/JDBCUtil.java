/* Stand-in for the suite server's com.ixtenor.util.jdbc.JDBCUtil: runs SQL on one connection to the shared H2
   database (from DarUtil.getConnectionFromCommonPool), and pings a database by URL (tsutil host stand-in). */
package com.ixtenor.util.jdbc;

import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCUtil
{
	private final String databaseId;
	private final Connection connection;

	/** Opens a connection to the database; there is one database, whatever the id. */
	public JDBCUtil(String databaseId) throws SQLException
	{
		this.databaseId = databaseId;
		this.connection = DarUtil.getConnectionFromCommonPool(new DatabaseInfo());
	}

	/** Runs a query; the caller releases the result set (and its statement) with clearDBResources. */
	public ResultSet runQuery(String sql) throws SQLException
	{
		Statement statement = connection.createStatement();
		try
		{
			return statement.executeQuery(sql);
		}
		catch (SQLException e)
		{
			statement.close();
			throw new SQLException(e.getMessage() + " [database " + databaseId + "; SQL: " + sql + "]", e);
		}
	}

	/** Runs an insert/update/delete and returns the number of rows changed. */
	public int runUpdate(String sql) throws SQLException
	{
		try (Statement statement = connection.createStatement())
		{
			return statement.executeUpdate(sql);
		}
	}

	/** Closes the result set and, when closeStatement is true, its statement; errors are ignored. */
	public static void clearDBResources(ResultSet resultSet, boolean closeStatement)
	{
		if (resultSet == null)
		{
			return;
		}
		Statement statement = null;
		try
		{
			statement = resultSet.getStatement();
		}
		catch (SQLException e)
		{
			// closed already
		}
		try
		{
			resultSet.close();
		}
		catch (SQLException e)
		{
			// ignored
		}
		if (closeStatement && statement != null)
		{
			try
			{
				statement.close();
			}
			catch (SQLException e)
			{
				// ignored
			}
		}
	}

	/** True when a connection to the URL can be opened with the credentials and answers a query. */
	public static boolean pingDB(String url, String userId, String password) throws SQLException
	{
		try (Connection con = DriverManager.getConnection(url, userId, password);
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT 1"))
		{
			return rs.next();
		}
	}
}
