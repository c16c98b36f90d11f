/* Stand-in for the suite server's com.ixtenor.util.DatabaseInfo: describes the single in-process H2 database of the tsutil host stand-in. */
package com.ixtenor.util;

import java.io.Serializable;

public class DatabaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_URL = "jdbc:h2:mem:suite;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=TRUE;NON_KEYWORDS=VALUE";

	private String url;
	private String userId = "sa";
	private String password = "";
	private String displayName = "suite";
	private String datasourceName = "suite";
	private final int dbNum = 1;

	public DatabaseInfo() {
		url = System.getProperty("tsutil.stub.dbUrl", DEFAULT_URL);
	}

	public boolean isSqlServer() {
		return true;
	}

	public boolean isOracle() {
		return false;
	}

	public String getTableQualifier() {
		return "";
	}

	public String getTableQualifierPrefix() {
		return "";
	}

	/** The database's number as the server's database list names it ("1"). */
	public String getDbNum() {
		return String.valueOf(dbNum);
	}

	public String getCatalog() {
		return null;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String authGetPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public boolean getDatasource() {
		return false;
	}

	public String getDriver() {
		return "org.h2.Driver";
	}

	public String getHost() {
		return "localhost";
	}

	public String getPort() {
		return "";
	}

	@Override
	public String toString() {
		return displayName + " (" + url + ")";
	}
}
