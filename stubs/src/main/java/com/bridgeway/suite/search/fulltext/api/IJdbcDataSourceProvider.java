/* Stand-in for the suite server's com.bridgeway.suite.search.fulltext.api.IJdbcDataSourceProvider: the service interface for JDBC data sources (tsutil host stand-in). */
package com.bridgeway.suite.search.fulltext.api;

public interface IJdbcDataSourceProvider {
}
