/* Stand-in for the suite server's com.ixtenor.util.BSIMSSqlConnectionPoolManagerImpl: the SQL-Server connection pool manager (tsutil host stand-in). */
package com.ixtenor.util;

public class BSIMSSqlConnectionPoolManagerImpl extends ConnectionPoolManager {
}
