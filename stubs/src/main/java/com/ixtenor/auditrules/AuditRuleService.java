/* Stand-in for the suite server's com.ixtenor.auditrules.AuditRuleService: a validation rule written as a Java class (tsutil host stand-in). */
package com.ixtenor.auditrules;

import com.ixtenor.common.RuleService;

public interface AuditRuleService extends RuleService {
}
