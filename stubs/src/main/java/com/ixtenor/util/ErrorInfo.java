/* Stand-in for the suite server's com.ixtenor.util.ErrorInfo: one field error of a failed update (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.Serializable;

public class ErrorInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String errorFieldName;
	private final String errorMessage;

	public ErrorInfo(String errorFieldName, String errorMessage) {
		this.errorFieldName = errorFieldName;
		this.errorMessage = errorMessage;
	}

	public String getErrorFieldName() {
		return errorFieldName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorFieldName + ": " + errorMessage;
	}
}
