/* Stand-in for the suite server's com.ixtenor.util.BSIOracleConnectionPoolManagerImpl: the Oracle connection pool manager (tsutil host stand-in). */
package com.ixtenor.util;

public class BSIOracleConnectionPoolManagerImpl extends ConnectionPoolManager {
}
