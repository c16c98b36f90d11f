/* Stand-in for the suite server's com.bridgeway.utilities.SysInfo: holds the web application's deployment folder (tsutil host stand-in). */
package com.bridgeway.utilities;

public class SysInfo {

	private static SysInfo instance;

	private final String contextPath;

	private SysInfo(String contextPath) {
		this.contextPath = contextPath;
	}

	/** Sets the deployment folder and returns the instance for it. */
	public static synchronized SysInfo getInstance(String contextPath) {
		if (instance == null || (contextPath != null && !contextPath.equals(instance.contextPath)))
			instance = new SysInfo(contextPath);
		return instance;
	}

	public static synchronized void setContextPath(String contextPath) {
		instance = new SysInfo(contextPath);
	}

	/** The deployment folder set last, or null when none was set. */
	public static synchronized String getContextPath() {
		return instance == null ? null : instance.contextPath;
	}
}
