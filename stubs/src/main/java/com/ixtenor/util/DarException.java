/* Stand-in for the suite server's com.ixtenor.util.DarException: a server error with user and technical descriptions (tsutil host stand-in). */
package com.ixtenor.util;

public class DarException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String userDescription;
	private final String technicalDescription;
	private final String sourceClassName;
	private final String sourceMethodName;

	public DarException(String userDescription, String technicalDescription, String sourceClassName, String sourceMethodName, Throwable cause) {
		super(userDescription, cause);
		this.userDescription = userDescription;
		this.technicalDescription = technicalDescription;
		this.sourceClassName = sourceClassName;
		this.sourceMethodName = sourceMethodName;
	}

	public DarException(String userDescription, Throwable cause) {
		this(userDescription, cause == null ? null : cause.toString(), null, null, cause);
	}

	public String getUserDescription() {
		return userDescription;
	}

	public String getTechnicalDescription() {
		return technicalDescription;
	}

	public String getExceptionSourceClassName() {
		return sourceClassName;
	}

	public String getExceptionSourceMethodName() {
		return sourceMethodName;
	}
}
