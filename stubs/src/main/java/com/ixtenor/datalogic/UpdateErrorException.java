/* Stand-in for the suite server's com.ixtenor.datalogic.UpdateErrorException: an update refused, with its field errors (ErrorInfo objects) (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.util.ArrayList;
import java.util.Collection;

public class UpdateErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	private final Collection<Object> updateErrors = new ArrayList<Object>();

	public UpdateErrorException(String message) {
		super(message);
	}

	public UpdateErrorException(String message, Collection<?> errors) {
		super(message);
		if (errors != null)
			updateErrors.addAll(errors);
	}

	public Collection<Object> getUpdateErrors() {
		return updateErrors;
	}
}
