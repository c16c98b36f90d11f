/*
 * A RuleError subclass for installer failures that carries only a message.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.error.RuleError;

public class InstallerError extends RuleError {
	private static final long serialVersionUID = 153557055158606612L;

	public InstallerError(String message) {
		super(message);
	}
}
