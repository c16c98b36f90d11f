/* Stand-in for the suite server's com.ixtenor.auditrules.AuditRuleValidationException: a validation rule's refusal of a record (tsutil host stand-in). */
package com.ixtenor.auditrules;

public class AuditRuleValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuditRuleValidationException(String message) {
		super(message);
	}
}
