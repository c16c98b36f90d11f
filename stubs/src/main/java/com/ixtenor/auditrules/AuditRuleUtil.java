/* Stand-in for the suite server's com.ixtenor.auditrules.AuditRuleUtil: the validation rule module's helper class (tsutil host stand-in). */
package com.ixtenor.auditrules;

public class AuditRuleUtil {

	private AuditRuleUtil() {
	}
}
