/* Stand-in for the suite server's com.bridgeway.SimpleStringWrapper: a custom object holding one string value (tsutil host stand-in). */
package com.bridgeway;

import java.io.Serializable;

public class SimpleStringWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String stringValue;

	public SimpleStringWrapper(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	@Override
	public String toString() {
		return stringValue;
	}
}
