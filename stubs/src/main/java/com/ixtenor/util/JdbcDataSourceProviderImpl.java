/* Stand-in for the suite server's com.ixtenor.util.JdbcDataSourceProviderImpl: the JDBC data source service, giving connections to the suite database (tsutil host stand-in). */
package com.ixtenor.util;

import java.sql.Connection;
import java.sql.SQLException;

import com.bridgeway.suite.search.fulltext.api.IJdbcDataSourceProvider;

public class JdbcDataSourceProviderImpl implements IJdbcDataSourceProvider {
	public Connection getConnection(DatabaseInfo dbi) throws SQLException {
		return DarUtil.getConnectionFromCommonPool(dbi);
	}
}
